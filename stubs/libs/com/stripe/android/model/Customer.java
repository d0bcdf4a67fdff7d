// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// a customer.
package com.stripe.android.model;

public class Customer {
    private final String id;

    public Customer(String id) {
        this.id = id;
    }
}

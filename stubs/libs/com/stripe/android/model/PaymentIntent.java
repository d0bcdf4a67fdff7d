// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// a payment intent, after a confirmation.
package com.stripe.android.model;

public class PaymentIntent implements StripeIntent {
    private final Status status;

    public PaymentIntent(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** The method that paid; none, as nothing is ever paid here. */
    public PaymentMethod getPaymentMethod() {
        return null;
    }
}

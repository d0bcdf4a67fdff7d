// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// a payment intent's state.
package com.stripe.android.model;

public interface StripeIntent {
    enum Status {
        RequiresPaymentMethod,
        Succeeded
    }

    Status getStatus();
}

// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// what the customer chose in a payment session: no payment method is ever chosen here.
package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

public class PaymentSessionData {
    public PaymentMethod getPaymentMethod() {
        return null;
    }
}

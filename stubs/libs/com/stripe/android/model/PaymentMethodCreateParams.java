// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// the card entered for a payment.
package com.stripe.android.model;

public class PaymentMethodCreateParams {
    private final String number;
    private final int expiryMonth;
    private final int expiryYear;
    private final String cvc;

    private PaymentMethodCreateParams(String number, int expiryMonth, int expiryYear, String cvc) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    public static PaymentMethodCreateParams createCard(String number, int expiryMonth, int expiryYear, String cvc) {
        return new PaymentMethodCreateParams(number, expiryMonth, expiryYear, cvc);
    }
}

// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// what a payment session asks the customer for.
package com.stripe.android;

public class PaymentSessionConfig {
    final boolean shippingInfoRequired;
    final boolean shippingMethodsRequired;

    private PaymentSessionConfig(boolean shippingInfoRequired, boolean shippingMethodsRequired) {
        this.shippingInfoRequired = shippingInfoRequired;
        this.shippingMethodsRequired = shippingMethodsRequired;
    }

    public static class Builder {
        private boolean shippingInfoRequired = true;
        private boolean shippingMethodsRequired = true;

        public Builder setShippingInfoRequired(boolean required) {
            shippingInfoRequired = required;
            return this;
        }

        public Builder setShippingMethodsRequired(boolean required) {
            shippingMethodsRequired = required;
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(shippingInfoRequired, shippingMethodsRequired);
        }
    }
}

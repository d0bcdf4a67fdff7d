// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// told, on each change of a card input, whether the card is complete and which fields are not.
package com.stripe.android.view;

import java.util.Set;

public interface CardValidCallback {
    enum Fields {
        Number,
        Expiry,
        Cvc
    }

    void onInputChanged(boolean isValid, Set<? extends Fields> invalidFields);
}

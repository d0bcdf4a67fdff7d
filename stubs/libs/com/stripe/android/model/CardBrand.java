// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// the brand of a card.
package com.stripe.android.model;

public enum CardBrand {
    Unknown("Unknown");

    private final String displayName;

    CardBrand(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

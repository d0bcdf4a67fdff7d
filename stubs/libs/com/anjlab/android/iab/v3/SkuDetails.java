// Stand-in for android-inapp-billing-v3 (com.anjlab.android.iab.v3, needs a billing client that is not served):
// a product of the store, as the store lists it.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String productId;
    public final String title;
    public final String currency;
    public final Double priceValue;
    public final String priceText;

    public SkuDetails(String productId, String title, String currency, Double priceValue, String priceText) {
        this.productId = productId;
        this.title = title;
        this.currency = currency;
        this.priceValue = priceValue;
        this.priceText = priceText;
    }
}

// Stand-in for android-inapp-billing-v3 (com.anjlab.android.iab.v3, needs a billing client that is not served):
// what the store says of a purchase.
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public final String productId;
    public final String purchaseToken;
    public final String developerPayload;

    public PurchaseData(String productId, String purchaseToken, String developerPayload) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
    }
}

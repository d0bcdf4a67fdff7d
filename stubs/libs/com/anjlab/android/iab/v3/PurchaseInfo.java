// Stand-in for android-inapp-billing-v3 (com.anjlab.android.iab.v3, needs a billing client that is not served):
// a purchase as the store reports it.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}

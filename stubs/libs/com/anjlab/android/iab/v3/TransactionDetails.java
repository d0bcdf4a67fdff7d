// Stand-in for android-inapp-billing-v3 (com.anjlab.android.iab.v3, needs a billing client that is not served):
// a completed purchase. The stand-in store makes none.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}

// Stand-in for android-inapp-billing-v3's BillingProcessor (com.anjlab.android.iab.v3, needs a billing client that
// is not served). No store is reached, and it answers unpaid: it connects and asks its Store what the store lists
// and has as paid; the stand-in's own Store lists the parent subscriptions of its small catalogue (the products and
// prices that the stand-in server sends) and has no purchase, and only test code puts another Store in its place.
// A purchase cannot be made here and is reported to the handler as a billing-unavailable error.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingProcessor {
    /** The store's code for "billing is not available". */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** What the store knows for this device. This one lists the subscriptions of its catalogue and has no purchase as paid. */
    public static class Store {
        /** The subscriptions the store sells, with their prices in EUR: those of the stand-in server (stubs/server Accounts). */
        private static final Map<String, Double> CATALOGUE = Map.of("klass.month.1", 3.99, "klass.year.1", 29.99,
                "klass.month.1.plus", 5.99, "klass.year.1.plus", 49.99, "klass.month.1.family", 7.99, "klass.year.1.family", 69.99);

        /** The store's listings of these subscription products (those it sells). */
        public List<SkuDetails> subscriptionListings(List<String> productIds) {
            List<SkuDetails> found = new ArrayList<>();
            for (String id : productIds) {
                Double price = CATALOGUE.get(id);
                if (price != null) found.add(new SkuDetails(id, id, "EUR", price, String.format(Locale.ROOT, "%.2f €", price)));
            }
            return found;
        }

        /** The subscriptions that the store has as paid, by product ID. */
        public Map<String, TransactionDetails> paidSubscriptions() {
            return Collections.emptyMap();
        }
    }

    /** The store that every processor asks; only test code replaces it. */
    public static Store store = new Store();

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onQueryPurchasesSuccess();

        void onQueryPurchasesError();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBillingHandler billingHandler;
    private boolean connected;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler billingHandler) {
        this.billingHandler = billingHandler;
        handler.post(() -> {
            connected = true;
            if (billingHandler != null) {
                billingHandler.onBillingInitialized();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean loadOwnedPurchasesFromGoogle(IPurchasesResponseListener listener) {
        if (listener != null) {
            handler.post(listener::onQueryPurchasesSuccess);
        }
        return connected;
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(store.paidSubscriptions().keySet());
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return store.paidSubscriptions().get(productId);
    }

    public void getSubscriptionsListingDetailsAsync(List<String> productIds, ISkuDetailsResponseListener listener) {
        handler.post(() -> listener.onSkuDetailsResponse(store.subscriptionListings(productIds)));
    }

    public void getSubscriptionListingDetailsAsync(String productId, ISkuDetailsResponseListener listener) {
        handler.post(() -> listener.onSkuDetailsResponse(store.subscriptionListings(Collections.singletonList(productId))));
    }

    public boolean subscribe(Activity activity, String productId, String developerPayload, Bundle extraParams) {
        return unavailable();
    }

    public boolean updateSubscription(Activity activity, String oldProductId, String productId, String developerPayload) {
        return unavailable();
    }

    private boolean unavailable() {
        handler.post(() -> {
            if (billingHandler != null) {
                billingHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    /** No purchase flow is ever started, so no result is the processor's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

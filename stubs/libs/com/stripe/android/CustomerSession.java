// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// the signed-in customer. Starting the session asks the provider (the app's server) for an ephemeral key; once one
// comes, the customer it names is the cached customer.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Customer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSession {
    /** The Stripe API version the ephemeral key is asked for. */
    public static final String API_VERSION = "2020-03-02";

    private static CustomerSession instance;
    private Customer cachedCustomer;

    public static void initCustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        final CustomerSession session = new CustomerSession();
        instance = session;
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stripeResponseJson) {
                session.cachedCustomer = new Customer(customerId(stripeResponseJson));
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                session.cachedCustomer = null;
            }
        });
    }

    public static CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CustomerSession was not initialized");
        }
        return instance;
    }

    /** The customer, once an ephemeral key has come; else null. */
    public Customer getCachedCustomer() {
        return cachedCustomer;
    }

    /** The id of the customer object the key is for, when the key says. */
    private static String customerId(String key) {
        try {
            JSONArray objects = new JSONObject(key).optJSONArray("associated_objects");
            JSONObject first = objects != null ? objects.optJSONObject(0) : null;
            return first != null ? first.optString("id", null) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}

/*
 * Holds one shared Stripe helper that gets Stripe ephemeral keys and payment intents from the
 * app's backend through KRClient. As EphemeralKeyProvider it asks the backend for a key and passes
 * the result, or a failure, to the listener Stripe supplies. createPaymentIntent sends the product
 * and payment choices. It stores any returned balance on the current user and hands the client
 * secret to the caller.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import org.json.JSONObject;

public class KRStripe extends KRObject implements EphemeralKeyProvider {
    private static volatile KRStripe instance = null;

    /**
     * The check makes a second construction fail, for example through reflection, once the single
     * instance exists.
     */
    private KRStripe() {
        if(instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside the lock stops two threads from each creating an instance.
     */
    public static KRStripe getInstance() {
        if (instance == null) {
            synchronized (KRClient.class) {
                if (instance == null) {
                    instance = new KRStripe();
                }
            }
        }
        return instance;
    }

    @Override
    public void createEphemeralKey(final String apiVersion, final EphemeralKeyUpdateListener ephemeralKeyUpdateListener) {
        RequestParams params = new RequestParams();
        // The request carries no parameters, and the apiVersion Stripe passes in is not forwarded.
        KRClient.getInstance().postAPI("stripe.ephemeral_key", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without "key" is reported to Stripe as a failure with status 500 and
                // the message "no key". Transport errors below are reported with the same status.
                if (response.has("key"))    ephemeralKeyUpdateListener.onKeyUpdate(response.optString("key"));
                else ephemeralKeyUpdateListener.onKeyUpdateFailure(500,"no key");
            }
            @Override
            public void onError(KRException ex) {
                ephemeralKeyUpdateListener.onKeyUpdateFailure(500,ex.getLocalizedMessage());
            }
        });
    }

    /**
     * A null params is replaced with an empty set, and the product ID, payment choice and
     * gift-card flag are added to whatever the caller put in. The card identifier is sent under
     * the key "type".
     */
    public void createPaymentIntent(KRProduct product, String cardID, RequestParams params, boolean useGiftCard, final KRApiHandler<String> handler){
        if (params==null) params = new RequestParams();
        params.put("productID",product.getId());
        params.put("type",cardID);
        params.put("useGiftCard",Boolean.valueOf(useGiftCard));
        KRClient.getInstance().postAPI("stripe.create_payment_intent", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The balance is written to the current user before the secret is checked, so it
                // updates even when the call then ends in an error.
                if (response.has("balance"))    KRClient.getInstance().getUser().setBalance(response.optDouble("balance"));
                if (response.has("secret")) {
                    if (handler!=null) handler.onSuccess(response.optString("secret"));
                } else {
                    // A success response with no secret is turned into an error for the caller.
                    if (handler!=null) handler.onError(new KRException("No secret"));
                }
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }
}

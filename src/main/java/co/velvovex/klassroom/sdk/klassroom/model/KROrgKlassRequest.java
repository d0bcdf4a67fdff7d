/*
 * Holds a request record built from JSON and lets the caller accept it with link or reject it with
 * reject, each posting to the API through the shared KRClient. On success both methods remove the
 * request from the client's cached requests, lower the user's request count once, fire
 * counts_updated and join_request_processed, and then call the caller's handler. On failure they
 * only forward the error. The id must be set, by build or a setter, before either call, because it
 * is the value that names the request to the server.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONObject;

public class KROrgKlassRequest extends KRJoinRequest {

    public KROrgKlassRequest() {
        super();
    }

    /**
     * Each key is copied only when present, so any field the JSON leaves out keeps the value the
     * superclass constructor set.
     */
    public KROrgKlassRequest(JSONObject jsonObject) {
        super();
        build(jsonObject);
    }

    @Override
    public void build(JSONObject jsonObject) {

        if (jsonObject.has("id")) {
            setId(jsonObject.optString("id"));
        }
        if (jsonObject.has("klassID")) {
            setKlassID(jsonObject.optString("klassID"));
        }
        if (jsonObject.has("user_thumb_image_url")) {
            setUserThumbImageUrl(jsonObject.optString("user_thumb_image_url"));
        }
        if (jsonObject.has("description")) {
            setDescription(jsonObject.optString("description"));
        }
        // created_at is read as milliseconds since the epoch; a value that is not a number falls
        // back to 0, which gives the epoch itself.
        if (jsonObject.has("created_at")) {
            setCreatedAt(new Date(jsonObject.optLong("created_at", 0)));
        }
    }

    @Override
    public String displayDescription() {
        return getDescription();
    }

    /**
     * When klassID is null, only the id parameter is posted.
     */
    public void link(String klassID, final KRApiHandler resultHandler) {

        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        if (klassID != null) {
            params.put("klassID", klassID);
        }

        // Post to API
        KRClient.getInstance().postAPI("klassboard/org_klass_request.accept", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                // The containsKey guard stops the count from dropping twice: if the request is
                // already gone from the cache, the count stays as it is, but both events still
                // fire.
                if (KRClient.getInstance().getRequests().containsKey(getId())) {
                    KRClient.getInstance().getRequests().remove(getId());
                    KRClient.getInstance().getUser().updateRequestCount(-1);
                }

                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                KRClient.getInstance().triggerEvent(KREvent.join_request_processed);

                // Notify
                if (resultHandler != null) {
                    resultHandler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (resultHandler != null) {
                    resultHandler.onError(error);
                }
            }
        });
    }

    /**
     * reason is optional and is sent only when it is non-null; the success and error paths work
     * exactly as in link.
     */
    public void reject(String reason, final KRApiHandler resultHandler) {

        RequestParams params = new RequestParams();
        params.put("id", this.getId());

        if (reason != null) {
            params.put("reason", reason);
        }

        // Post to API
        KRClient.getInstance().postAPI("klassboard/org_klass_request.reject", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (KRClient.getInstance().getRequests().containsKey(getId())) {
                    KRClient.getInstance().getRequests().remove(getId());
                    KRClient.getInstance().getUser().updateRequestCount(-1);
                }

                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                KRClient.getInstance().triggerEvent(KREvent.join_request_processed);

                // Notify
                if (resultHandler != null) {
                    resultHandler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (resultHandler != null) {
                    resultHandler.onError(error);
                }
            }
        });
    }
}

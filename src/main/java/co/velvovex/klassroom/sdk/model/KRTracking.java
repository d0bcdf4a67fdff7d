/*
 * Sends an analytics event to the app.track API through the KlassroomClient singleton, with the
 * optional properties serialized as a JSON string and omitted when null.
 */
package co.velvovex.klassroom.sdk.model;

import co.velvovex.klassroom.sdk.KlassroomClient;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class KRTracking extends KRObject {

    public static void add(String event, JSONObject properties) {
        RequestParams params = new RequestParams();
        params.put("event", event);
        if (properties != null) {
            params.put("properties", properties.toString());
        }
        KlassroomClient.getInstance().postAPI("app.track", params, null);
    }

}

/*
 * Posts an analytics event to the "app.track" endpoint through the KRClient singleton, with any
 * properties sent as one serialized JSON string and no response callback.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class KRTracking extends KRObject {

    public static void add(String event, JSONObject properties) {
        RequestParams params = new RequestParams();
        params.put("event", event);
        if (properties != null)
            params.put("properties", properties.toString());
        KRClient.getInstance().postAPI("app.track", params, null);
    }
}

/*
 * Provides no-op callbacks for an API call's success, progress, error and final step, so a caller
 * overrides only those it needs.
 */
package co.velvovex.klassroom.sdk.klassroom.handler;

import co.velvovex.klassroom.sdk.klassroom.exception.KRException;

import java.util.HashMap;

import org.json.JSONObject;

public class KRApiHandler<T> {
    public void onSuccess(){}
    /**
     * T erases to Object, so the overload that runs depends on the caller's static argument type:
     * a JSONObject argument goes to onSuccess(JSONObject), not here.
     */
    public void onSuccess(T data){}
    public void onSuccess(HashMap data){}
    public void onSuccess(JSONObject data){}
    public void onProgress(long progress, long max, JSONObject data){}
    public void onProgress(long progress, long max){}
    public void onError(KRException e){}
    public void onFinally(){}
}

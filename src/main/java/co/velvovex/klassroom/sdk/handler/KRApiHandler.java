/*
 * Callback base for API calls whose methods are all empty defaults, so a caller overrides only the
 * progress, success or error callbacks it needs; T types the object result.
 */
package co.velvovex.klassroom.sdk.handler;

import co.velvovex.klassroom.sdk.exception.KRException;

import java.util.HashMap;

import org.json.JSONObject;

public class KRApiHandler<T>
{
    public void onProgress(long bytesWritten, long totalSize, JSONObject upload)
    {

    }

    public void onProgress(long bytesWritten, long totalSize)
    {

    }

    public void onSuccess(JSONObject response)
    {

    }

    public void onSuccess(HashMap map)
    {

    }

    public void onSuccess(T object)
    {

    }

    public void onSuccess()
    {

    }

    public void onError(KRException e)
    {

    }

}

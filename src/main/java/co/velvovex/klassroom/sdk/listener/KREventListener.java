/*
 * Callback that receives an event type plus a map of that event's named values.
 */
package co.velvovex.klassroom.sdk.listener;

import co.velvovex.klassroom.sdk.enumeration.KREvent;

import java.util.HashMap;

public interface KREventListener
{
    void onKREvent(KREvent eventType, HashMap<String, Object> object);
}

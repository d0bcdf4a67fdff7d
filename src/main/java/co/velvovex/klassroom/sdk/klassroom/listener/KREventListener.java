/*
 * Receives an event along with a map of named values, whose keys and contents vary with the event.
 */
package co.velvovex.klassroom.sdk.klassroom.listener;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;

import java.util.HashMap;

public interface KREventListener {
     void onKREvent(KREvent event, HashMap<String,Object> data);
}

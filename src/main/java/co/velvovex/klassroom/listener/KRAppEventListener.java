package co.velvovex.klassroom.listener;

import java.util.HashMap;

import co.velvovex.klassroom.model.KRAppEvent;

/**
 * App-wide event, dispatched by KlassroomManager to every registered listener.
 */
public interface KRAppEventListener {
    void onAppEvent(KRAppEvent event, HashMap<String, Object> params);
}

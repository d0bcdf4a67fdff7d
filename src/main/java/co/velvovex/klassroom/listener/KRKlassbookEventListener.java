package co.velvovex.klassroom.listener;

import java.util.HashMap;

import co.velvovex.klassroom.model.klassbook.KRBookEvent;

/**
 * Klassbook editor event, dispatched by KRBookManager to every registered listener.
 */
public interface KRKlassbookEventListener {
    void onBookEvent(KRBookEvent event, HashMap<String, Object> params);
}

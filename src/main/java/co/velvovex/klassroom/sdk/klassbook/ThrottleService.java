/*
 * Serializes book saves so at most one runs at a time and a burst of requests collapses to its
 * newest entry. Each scheduleUpdate call appends an entry with a rising sequence number to a
 * history holding the last 10. _processUpdate then sends the newest entry if no save is in flight
 * and it is newer than the last persisted one; a successful save records that number, fires the
 * event and rechecks the history.
 */
package co.velvovex.klassroom.sdk.klassbook;

import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThrottleService {
    private static final int historySize = 10;
    private static final int throttleInterval = 500;

    private Update pendingUpdate = null;
    /**
     * Sequence number of the last successful save; -1 means none yet.
     */
    private int persistedIndex = -1;

    private int historyIndex = 0;
    private List<Update> history = new ArrayList<>();

    public void scheduleUpdate(KRBook book, final boolean publish, final KRBookEvent event, final HashMap<String, Object> args) {
        Update update = new Update();
        update.book = book;
        update.publish = publish;
        update.event = event;
        update.args = args;
        update.historyIndex = historyIndex;
        // Oldest entries are dropped at the cap, but historyIndex keeps rising, so sequence
        // numbers stay unique.
        if (history.size() < historySize) {
            history.add(update);
        } else {
            history.remove(0);
            history.add(update);
        }
        historyIndex++;

        _processUpdate(event, args, publish);
    }

    private void _processUpdate(final KRBookEvent event, final HashMap<String, Object> args, final boolean publish) {
        // While a save is in flight the new entry stays in history without being sent; the newest
        // entry is sent once that save succeeds, or by a later scheduleUpdate call.
        if (pendingUpdate != null) {
            return;
        }

        final Update lastUpdate = history.get(history.size() - 1);

        if (persistedIndex == -1 || lastUpdate.historyIndex > persistedIndex) {
            pendingUpdate = lastUpdate;

            _sendUpdate(lastUpdate.book, publish, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    persistedIndex = lastUpdate.historyIndex;
                    pendingUpdate = null;

                    // The event fired is the one passed to this call, so entries skipped during a
                    // save never fire theirs.
                    if (event != null) {
                        KRBookManager.getInstance().triggerEvent(event, args);
                    }

                    final Update newest = history.get(history.size() - 1);
                    // Sends again only if an entry was added during this save; otherwise the index
                    // check ends the chain.
                    _processUpdate(newest.event, newest.args, newest.publish);
                }

                @Override
                public void onError(KRException exception) {
                    // Not retried; the next scheduleUpdate call sends whatever is newest then.
                    pendingUpdate = null;
                }
            });
        }
    }

    private void _sendUpdate(KRBook book, boolean publish, KRApiHandler handler) {
        book.save(publish, handler);
    }

    class Update {
        public KRBook book;
        public int historyIndex;
        public boolean publish;
        public KRBookEvent event;
        public HashMap<String, Object> args;
    }
}

// Stand-in for the app's backend server (HTTP API + XMPP): what the app records about the user's
// doings. app.track keeps events with their properties (an offer viewed marks it viewed, see Offers);
// user.add_action adds a dot-joined action to the user's actions, for "remind" days when it is
// given (then it lapses and the app asks again), as KRClient.addAction and user.counts read them.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Tracking {

    private Tracking() {
    }

    static final class State {
        /** Tracked events: user ID, event, properties, time. */
        final List<Map<String, Object>> events = new ArrayList<>();
        /** When a user's reminded actions lapse, by user ID and action. */
        final Map<String, Map<String, Long>> lapses = new HashMap<>();
    }

    static void register(Api.Table t) {
        t.user("app.track", Tracking::track);
        t.user("user.add_action", Tracking::addAction);
    }

    static Object track(Api.Call c) throws Api.Error {
        String event = c.required("event", "The event has no name.");
        Object properties = c.param("properties") == null ? Json.obj() : c.object("properties");
        c.store.tracking.events.add(Json.obj("userID", c.user.id, "event", event, "properties", properties, "at", System.currentTimeMillis()));
        return Json.obj();
    }

    /** The events a user tracked under this name, oldest first. */
    static List<Map<String, Object>> events(Store store, String userId, String event) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : store.tracking.events) {
            if (userId.equals(e.get("userID")) && event.equals(e.get("event"))) found.add(e);
        }
        return found;
    }

    static Object addAction(Api.Call c) throws Api.Error {
        String action = c.required("event", "The action has no name.");
        int remind;
        try {
            remind = Integer.parseInt(c.param("remind", "0"));
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_remind", "The reminder delay is not valid.");
        }
        Map<String, Long> lapses = c.store.tracking.lapses.computeIfAbsent(c.user.id, k -> new HashMap<>());
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> lapse : new ArrayList<>(lapses.entrySet())) {
            if (lapse.getValue() <= now) {
                c.user.actions.remove(lapse.getKey());
                lapses.remove(lapse.getKey());
            }
        }
        if (!c.user.actions.contains(action)) c.user.actions.add(action);
        if (remind > 0) lapses.put(action, now + remind * 24L * 60 * 60 * 1000);
        else lapses.remove(action);
        return Json.obj("actions", c.user.actions);
    }
}

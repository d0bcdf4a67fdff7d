// Stand-in for the app's backend server (HTTP API + XMPP): the push side. app.add_notification keeps
// each device's push token for its user (a token moves to the user who registers it last); the
// stand-in sends no push (no outside push service is reached) and only logs what it keeps.
// auth.web_token hands out a short-lived token that names the user to the web pages.
package stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Notifications {

    private Notifications() {
    }

    /** Web tokens last an hour. */
    private static final long WEB_TOKEN_LIFE = 60 * 60 * 1000L;

    static final class State {
        /** Push tokens: the user and the device that registered them. */
        final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<>();
        /** Web tokens: the user and when the token expires. */
        final Map<String, Object[]> webTokens = new HashMap<>();
    }

    static void register(Api.Table t) {
        t.user("app.add_notification", Notifications::addNotification);
        t.user("auth.web_token", Notifications::webToken);
    }

    static Object addNotification(Api.Call c) throws Api.Error {
        String token = c.required("notification_token", "The device has no push token.");
        c.store.notifications.pushTokens.put(token, Json.obj("userID", c.user.id, "platform", c.param("platform", ""),
                "model", c.param("model", ""), "version", c.param("kVersion", ""), "device", c.param("device", "")));
        StandInServer.log("push token of " + c.user.id + " (" + c.param("platform", "") + ", " + c.param("model", "") + ") kept");
        return Json.obj();
    }

    static Object webToken(Api.Call c) {
        long now = System.currentTimeMillis();
        c.store.notifications.webTokens.values().removeIf(v -> (Long) v[1] < now);
        String token = Store.hex(20);
        c.store.notifications.webTokens.put(token, new Object[]{c.user.id, now + WEB_TOKEN_LIFE});
        return Json.obj("token", token);
    }
}

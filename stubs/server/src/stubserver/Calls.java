// Stand-in for the app's backend server (HTTP API + XMPP): video calls of a klass. A teacher, admin or
// owner creates a call for chosen members (now, or scheduled for later); the room name (uuid) is what
// the video-conference side joins. A call starts with its first join and ends when its creator
// terminates it or the last connected member leaves. Calls are answered per viewer (KRCall.build:
// status, member_status, member_device) and the other members hear of a start or an end over XMPP
// (call_started / call_ended with the call, as KRClient.processStanza reads them).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Calls {

    private Calls() {
    }

    static final class State {
        final Map<String, Call> calls = new LinkedHashMap<>();
    }

    static final class Call {
        String id;
        String klassId;
        String title;
        String description;
        String uuid;
        String createdBy;
        long createdAt = System.currentTimeMillis();
        Long scheduledAt;
        Long startedAt;
        Long endedAt;
        /** Member user IDs: invited, connected or disconnected, and the device they joined from. */
        final Map<String, String> status = new LinkedHashMap<>();
        final Map<String, String> device = new LinkedHashMap<>();

        String status() {
            if (endedAt != null) return "ended";
            if (startedAt != null) return "started";
            return scheduledAt != null ? "scheduled" : "ready";
        }
    }

    static void register(Api.Table t) {
        t.user("call.list", c -> Json.obj("calls", ofUser(c.store, c.user.id)));
        t.user("call.create", Calls::create);
        t.user("call.load", c -> Json.obj("call", toJson(c.store, call(c), c.user.id)));
        t.user("call.join", Calls::join);
        t.user("call.leave", Calls::leave);
        t.user("call.terminate", Calls::terminate);
        t.user("call.delete", Calls::delete);
    }

    static Map<String, Object> toJson(Store store, Call call, String viewerId) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (String userId : call.status.keySet()) {
            if (!store.users.containsKey(userId)) continue;
            members.put(userId, Json.obj("id", userId, "userID", userId, "callID", call.id, "user", store.users.get(userId).toJson()));
        }
        Map<String, Object> json = Json.obj("id", call.id, "klassID", call.klassId, "title", call.title, "uuid", call.uuid,
                "status", call.status(), "member_status", call.status.getOrDefault(viewerId, "invited"),
                "created_by", call.createdBy, "created_at", call.createdAt,
                "members", members);
        if (store.users.containsKey(call.createdBy)) json.put("creator", store.users.get(call.createdBy).toJson());
        if (call.description != null) json.put("description", call.description);
        if (call.device.containsKey(viewerId)) json.put("member_device", call.device.get(viewerId));
        if (call.scheduledAt != null) json.put("scheduled_at", call.scheduledAt);
        if (call.startedAt != null) json.put("started_at", call.startedAt);
        if (call.endedAt != null) json.put("ended_at", call.endedAt);
        return json;
    }

    /** The calls the user takes part in that have not ended, by ID (app.connect, call.list). */
    static Map<String, Object> ofUser(Store store, String userId) {
        Map<String, Object> calls = new LinkedHashMap<>();
        for (Call call : store.calls.calls.values()) {
            if (reaches(store, call, userId) && call.endedAt == null) calls.put(call.id, toJson(store, call, userId));
        }
        return calls;
    }

    /** A member of the call who is still a member of its klass (a deleted klass or account ends its calls). */
    private static boolean reaches(Store store, Call call, String userId) {
        Klasses.Klass k = store.klasses.get(call.klassId);
        return call.status.containsKey(userId) && k != null && k.members.containsKey(userId);
    }

    private static Call call(Api.Call c) throws Api.Error {
        Call call = c.store.calls.calls.get(c.param("callID", ""));
        if (call == null || !reaches(c.store, call, c.user.id)) throw Api.notFound("call");
        return call;
    }

    private static void notifyOthers(Api.Call c, Call call, String event) {
        for (String userId : call.status.keySet()) {
            if (userId.equals(c.user.id)) continue;
            c.server.notifyUsers(List.of(userId), Json.obj("event", event, "call", toJson(c.store, call, userId)));
        }
    }

    // ---- methods ----

    static Object create(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        Klasses.Member self = k.members.get(c.user.id);
        if (!"teacher".equals(self.type) && !"owner".equals(self.role) && !"admin".equals(self.role)) {
            throw Api.forbidden("Only the klass's teachers can start a call.");
        }
        if (k.closed) throw Api.forbidden("This klass is closed.");
        String title = c.required("title", "Please give the call a subject.");
        List<String> invited = new ArrayList<>();
        try {
            for (Object o : (List<?>) Json.parse(c.required("members", "Please choose who to call."))) {
                String id = String.valueOf(o);
                if (!k.members.containsKey(id)) throw Api.refused("not_member", "One of the people chosen is not a member of this klass.");
                if (!id.equals(c.user.id)) invited.add(id);
            }
        } catch (RuntimeException e) {
            throw Api.refused("invalid_members", "The members of the call are not valid.");
        }
        if (invited.isEmpty()) throw Api.refused("missing_members", "Please choose who to call.");
        Call call = new Call();
        call.id = Store.newId();
        call.klassId = k.id;
        call.title = title;
        call.description = c.param("description");
        call.uuid = "klass-" + k.id + "-" + UUID.randomUUID();
        call.createdBy = c.user.id;
        String scheduled = c.param("scheduled_at");
        if (scheduled != null) {
            try {
                call.scheduledAt = Long.parseLong(scheduled);
            } catch (NumberFormatException e) {
                throw Api.refused("invalid_date", "The date of the call is not valid.");
            }
            if (call.scheduledAt <= System.currentTimeMillis()) throw Api.refused("invalid_date", "A call can only be scheduled in the future.");
        }
        call.status.put(c.user.id, "invited");
        for (String id : invited) call.status.put(id, "invited");
        c.store.calls.calls.put(call.id, call);
        StandInServer.log("call " + call.id + " \"" + title + "\" in klass " + k.id + " (" + call.status() + ")");
        return Json.obj("call", toJson(c.store, call, c.user.id));
    }

    /** The member is connected; the first join starts the call, and the others hear of it. */
    static Object join(Api.Call c) throws Api.Error {
        Call call = call(c);
        if (call.endedAt != null) throw Api.refused("call_ended", "This call has ended.");
        if (call.startedAt == null && call.scheduledAt != null && !call.createdBy.equals(c.user.id)) {
            throw Api.refused("call_not_started", "This call has not started yet.");
        }
        call.status.put(c.user.id, "connected");
        call.device.put(c.user.id, c.param("device", ""));
        if (call.startedAt == null) call.startedAt = System.currentTimeMillis();
        notifyOthers(c, call, "call_started");
        return Json.obj("call", toJson(c.store, call, c.user.id));
    }

    /** The member is disconnected; when nobody is left connected, the call ends. */
    static Object leave(Api.Call c) throws Api.Error {
        Call call = call(c);
        if (call.endedAt == null && "connected".equals(call.status.get(c.user.id))) {
            call.status.put(c.user.id, "disconnected");
            if (!call.status.containsValue("connected")) {
                call.endedAt = System.currentTimeMillis();
                notifyOthers(c, call, "call_ended");
            }
        }
        return Json.obj("call", toJson(c.store, call, c.user.id));
    }

    static Object terminate(Api.Call c) throws Api.Error {
        Call call = call(c);
        if (!call.createdBy.equals(c.user.id)) throw Api.forbidden("Only the person who started this call can end it.");
        if (call.endedAt == null) {
            call.endedAt = System.currentTimeMillis();
            if (call.startedAt == null) call.startedAt = call.endedAt;
            for (Map.Entry<String, String> m : call.status.entrySet()) if (m.getValue().equals("connected")) m.setValue("disconnected");
            notifyOthers(c, call, "call_ended");
        }
        return Json.obj();
    }

    /** A scheduled call that the creator cancels. */
    static Object delete(Api.Call c) throws Api.Error {
        Call call = call(c);
        if (!call.createdBy.equals(c.user.id)) throw Api.forbidden("Only the person who planned this call can cancel it.");
        if (call.startedAt != null && call.endedAt == null) throw Api.refused("call_started", "This call has started: end it instead.");
        c.store.calls.calls.remove(call.id);
        if (call.endedAt == null) {
            call.endedAt = System.currentTimeMillis();
            // KRCall.build reports a call with scheduled_at and no started_at as scheduled.
            if (call.startedAt == null) call.startedAt = call.endedAt;
            notifyOthers(c, call, "call_ended");
        }
        return Json.obj();
    }
}

// Stand-in for the app's backend server (HTTP API + XMPP): joining a klass. A user asks to join by the
// klass key (join_request.check / send) with the children the request is for; the klass's admins
// accept it (the user becomes a member of the asked type, with those children) or reject it; the
// asker may cancel it. Each side hears of it over XMPP (join_request_received, klass_joined...).
// Admins invite by e-mail (klass_invite.*; the e-mail it would send is printed to its log).
// Organisations (klassboard) ask a teacher to link a klass: such requests are added through
// StandInServer.addOrgKlassRequest, as the klassboard site would, and answered in the app.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Joins {

    private Joins() {
    }

    static final List<String> TYPES = List.of("student", "parentrelative", "teacher", "administration", "other");

    static final class State {
        final Map<String, Request> requests = new LinkedHashMap<>();
        final Map<String, OrgRequest> orgRequests = new LinkedHashMap<>();
        final Map<String, Invite> invites = new LinkedHashMap<>();
    }

    static final class Request {
        String id;
        String klassId;
        String userId;
        String type;
        String position;
        List<String> students;
        long createdAt = System.currentTimeMillis();
    }

    static final class OrgRequest {
        String id;
        String userId;
        String klassId;
        String organization;
        long createdAt = System.currentTimeMillis();
    }

    static final class Invite {
        String id;
        String klassId;
        String email;
        /** As KRKlassInvite.displayStatus reads it: 2 invited, 5 joined. */
        int status = 2;
        long createdAt = System.currentTimeMillis();
    }

    static void register(Api.Table t) {
        t.user("join_request.check", Joins::check);
        t.user("join_request.send", Joins::send);
        t.user("join_request.list", Joins::list);
        t.user("join_request.accept", Joins::accept);
        t.user("join_request.reject", Joins::reject);
        t.user("join_request.cancel", Joins::cancel);
        t.user("klassboard/org_klass_request.accept", Joins::linkKlass);
        t.user("klassboard/org_klass_request.reject", Joins::rejectLink);
        t.user("klass_invite.list", Joins::invites);
        t.user("klass_invite.send", Joins::invite);
        t.user("klass_invite.cancel", Joins::cancelInvite);
    }

    // ---- JSON as KRJoinRequest, KROrgKlassRequest and KRKlassInvite read it ----

    static Map<String, Object> toJson(Store store, Request r) {
        Klasses.Klass k = store.klasses.get(r.klassId);
        Store.User u = store.users.get(r.userId);
        List<Object> described = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String id : r.students) {
            Students.Child ch = store.students.children.get(id);
            if (ch == null) continue;
            String name = ch.firstName + " " + ch.lastName;
            described.add(Json.obj("name", name, "relationship", ch.relations.getOrDefault(r.userId, "guardian")));
            names.add(name);
        }
        Map<String, Object> json = Json.obj("id", r.id, "klassID", r.klassId, "klass_key", k.key, "klass_natural_name", k.name,
                "username", u.id, "user_fullname", u.fullName(), "position", r.position, "type", r.type,
                "description", String.join(", ", names), "created_at", r.createdAt,
                "students", r.students, "studentsdes", described);
        // the row hands these URLs to Picasso as they are, which refuses an empty one: sent only when there is a picture
        if (k.coverUrl != null && !k.coverUrl.isEmpty()) json.put("klass_cover_thumb_url", k.coverUrl);
        if (u.thumbImageUrl != null && !u.thumbImageUrl.isEmpty()) json.put("user_thumb_image_url", u.thumbImageUrl);
        return json;
    }

    static Map<String, Object> toJson(OrgRequest o) {
        Map<String, Object> json = Json.obj("id", o.id, "created_at", o.createdAt,
                "description", o.organization + " asks you to link " + (o.klassId == null ? "one of your klasses" : "your klass") + " to it.");
        if (o.klassId != null) json.put("klassID", o.klassId);
        return json;
    }

    private static Map<String, Object> toJson(Invite i) {
        return Json.obj("id", i.id, "klassID", i.klassId, "email", i.email, "status", i.status, "created_at", i.createdAt);
    }

    // ---- join requests ----

    /** The open klass of this key (not a demo klass), which the user may ask to join. */
    private static Klasses.Klass joinable(Api.Call c) throws Api.Error {
        String key = c.required("key", "Please enter the klass key.").toLowerCase(Locale.ROOT);
        Klasses.Klass found = null;
        for (Klasses.Klass k : c.store.klasses.values()) {
            if (k.sandboxOf == null && key.equalsIgnoreCase(k.key)) found = k;
        }
        if (found == null) throw Api.refused("invalid_key", "No klass has the key \"" + key + "\". Please check the key and try again.");
        if (found.closed) throw Api.refused("klass_closed", "This klass is closed and takes no new members.");
        if (found.members.containsKey(c.user.id)) throw Api.refused("already_member", "You are already a member of this klass.");
        for (Request r : c.store.joins.requests.values()) {
            if (r.klassId.equals(found.id) && r.userId.equals(c.user.id)) {
                throw Api.refused("already_requested", "You have already asked to join this klass. The teacher has not answered yet.");
            }
        }
        if (!TYPES.contains(c.param("type", ""))) throw Api.refused("invalid_type", "Please choose who you are in this klass.");
        return found;
    }

    static Object check(Api.Call c) throws Api.Error {
        Klasses.Klass k = joinable(c);
        Store.User owner = c.store.users.get(k.createdBy);
        return Json.obj("check", "Do you want to join the klass \"" + k.name + "\" of " + (owner == null ? "its teacher" : owner.fullName()) + "?");
    }

    static Object send(Api.Call c) throws Api.Error {
        Klasses.Klass k = joinable(c);
        Request r = new Request();
        r.id = Store.newId();
        r.klassId = k.id;
        r.userId = c.user.id;
        r.type = c.param("type");
        r.position = c.param("position", "").trim();
        r.students = new ArrayList<>();
        for (String id : c.param("students", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            Students.Child ch = c.store.students.children.get(id.trim());
            if (ch == null || !ch.relations.containsKey(c.user.id)) throw Api.notFound("student");
            r.students.add(ch.id);
        }
        if (r.type.equals("parentrelative") && r.students.isEmpty()) {
            throw Api.refused("missing_students", "Please choose the child you join the klass for.");
        }
        c.store.joins.requests.put(r.id, r);
        StandInServer.log("join request " + r.id + " from " + c.user.id + " to klass " + k.id);
        Map<String, Object> json = toJson(c.store, r);
        c.server.notifyUsers(admins(k, null), Json.obj("event", "join_request_received", "request", json));
        return Json.obj("request", json);
    }

    /** The requests the user sent and those to the klasses the user administers, and the organisations' requests. */
    static Object list(Api.Call c) {
        List<Object> requests = new ArrayList<>();
        for (Request r : c.store.joins.requests.values()) {
            Klasses.Klass k = c.store.klasses.get(r.klassId);
            if (r.userId.equals(c.user.id) || Klasses.isAdmin(k.members.get(c.user.id))) requests.add(toJson(c.store, r));
        }
        List<Object> orgRequests = new ArrayList<>();
        for (OrgRequest o : c.store.joins.orgRequests.values()) {
            if (o.userId.equals(c.user.id)) orgRequests.add(toJson(o));
        }
        return Json.obj("requests", requests, "org_requests", orgRequests);
    }

    /** The number of requests join_request.list answers (the user's "requests" count). */
    static int count(Store store, String userId) {
        int n = 0;
        for (Request r : store.joins.requests.values()) {
            if (r.userId.equals(userId) || Klasses.isAdmin(store.klasses.get(r.klassId).members.get(userId))) n++;
        }
        for (OrgRequest o : store.joins.orgRequests.values()) if (o.userId.equals(userId)) n++;
        return n;
    }

    private static Request adminsRequest(Api.Call c) throws Api.Error {
        Request r = c.store.joins.requests.get(c.param("id", ""));
        if (r == null) throw Api.notFound("request");
        if (!Klasses.isAdmin(c.store.klasses.get(r.klassId).members.get(c.user.id))) {
            throw Api.forbidden("Only the klass's admins can answer this request.");
        }
        return r;
    }

    /** The asker becomes a member of the asked type, with the children of the request. */
    static Object accept(Api.Call c) throws Api.Error {
        Request r = adminsRequest(c);
        Klasses.Klass k = c.store.klasses.get(r.klassId);
        Klasses.Member m = new Klasses.Member();
        m.userId = r.userId;
        m.type = r.type;
        m.role = r.type.equals("teacher") || r.type.equals("administration") ? "admin" : r.type.equals("other") ? "ghost" : "member";
        m.position = r.position;
        for (String id : r.students) {
            Students.Child ch = c.store.students.children.get(id);
            if (ch != null && ch.relations.containsKey(r.userId)) m.students.put(id, ch.relations.get(r.userId));
        }
        k.members.put(m.userId, m);
        c.store.joins.requests.remove(r.id);
        String email = c.store.users.get(r.userId).email;
        for (Invite i : c.store.joins.invites.values()) {
            if (i.klassId.equals(k.id) && !email.isEmpty() && i.email.equalsIgnoreCase(email)) i.status = 5;
        }
        StandInServer.log("join request " + r.id + " accepted: " + r.userId + " is a member of klass " + k.id);
        c.server.notifyUsers(List.of(r.userId), Json.obj("event", "klass_joined",
                "users", Klasses.usersAround(c.store, r.userId), "klass", Klasses.toJson(c.store, k, r.userId)));
        c.server.notifyUsers(List.of(r.userId), Json.obj("event", "join_request_accepted", "requestID", r.id));
        c.server.notifyUsers(admins(k, c.user.id), Json.obj("event", "join_request_processed", "requestID", r.id));
        for (String memberId : k.members.keySet()) {
            if (memberId.equals(c.user.id) || memberId.equals(r.userId)) continue;
            c.server.notifyUsers(List.of(memberId), Json.obj("event", "klass_edited",
                    "users", Klasses.usersAround(c.store, memberId), "klass", Klasses.toJson(c.store, k, memberId)));
        }
        return Json.obj("users", Klasses.usersAround(c.store, c.user.id), "klass", Klasses.toJson(c.store, k, c.user.id));
    }

    static Object reject(Api.Call c) throws Api.Error {
        Request r = adminsRequest(c);
        c.store.joins.requests.remove(r.id);
        Klasses.Klass k = c.store.klasses.get(r.klassId);
        c.server.notifyUsers(List.of(r.userId), Json.obj("event", "join_request_rejected", "requestID", r.id));
        c.server.notifyUsers(admins(k, c.user.id), Json.obj("event", "join_request_processed", "requestID", r.id));
        return Json.obj();
    }

    static Object cancel(Api.Call c) throws Api.Error {
        Request r = c.store.joins.requests.get(c.param("id", ""));
        if (r == null || !r.userId.equals(c.user.id)) throw Api.notFound("request");
        c.store.joins.requests.remove(r.id);
        c.server.notifyUsers(admins(c.store.klasses.get(r.klassId), null), Json.obj("event", "join_request_cancelled", "requestID", r.id));
        return Json.obj();
    }

    /** The klass's owners and admins, but one. */
    private static List<String> admins(Klasses.Klass k, String but) {
        List<String> ids = new ArrayList<>();
        for (Klasses.Member m : k.members.values()) {
            if (Klasses.isAdmin(m) && !m.userId.equals(but)) ids.add(m.userId);
        }
        return ids;
    }

    /** Drops the requests of a klass (deleted) or of a user (gone). */
    static void forget(Store store, String klassId, String userId) {
        store.joins.requests.values().removeIf(r -> r.klassId.equals(klassId) || r.userId.equals(userId));
        store.joins.invites.values().removeIf(i -> i.klassId.equals(klassId));
        store.joins.orgRequests.values().removeIf(o -> o.userId.equals(userId) || klassId.equals(o.klassId));
    }

    // ---- organisations' requests ----

    /** An organisation's request to the user of this phone (see StandInServer.addOrgKlassRequest). */
    static String addOrgRequest(StandInServer server, String phone, String organization, String klassId) {
        Store.User user = server.store.users.get(server.store.userByPhone.getOrDefault(phone.replace("+", ""), ""));
        if (user == null) throw new IllegalArgumentException("No account has the phone " + phone);
        OrgRequest o = new OrgRequest();
        o.id = Store.newId();
        o.userId = user.id;
        o.klassId = klassId;
        o.organization = organization;
        server.store.joins.orgRequests.put(o.id, o);
        server.notifyUsers(List.of(user.id), Json.obj("event", "join_request_received", "org_request", toJson(o)));
        return o.id;
    }

    private static OrgRequest orgRequest(Api.Call c) throws Api.Error {
        OrgRequest o = c.store.joins.orgRequests.get(c.param("id", ""));
        if (o == null || !o.userId.equals(c.user.id)) throw Api.notFound("request");
        return o;
    }

    /** Links the klass of the request (or the chosen one) to the organisation. */
    static Object linkKlass(Api.Call c) throws Api.Error {
        OrgRequest o = orgRequest(c);
        Klasses.Klass k = c.store.klasses.get(o.klassId != null ? o.klassId : c.param("klassID", ""));
        if (k == null || k.sandboxOf != null || !k.members.containsKey(c.user.id)) throw Api.refused("missing_klass", "Please choose the klass to link.");
        if (!Klasses.isAdmin(k.members.get(c.user.id))) throw Api.forbidden("Only the klass's admins can link it.");
        k.organization = o.organization;
        c.store.joins.orgRequests.remove(o.id);
        Klasses.notifyEdited(c, k);
        StandInServer.log("klass " + k.id + " linked to " + o.organization);
        return Json.obj();
    }

    static Object rejectLink(Api.Call c) throws Api.Error {
        OrgRequest o = orgRequest(c);
        c.store.joins.orgRequests.remove(o.id);
        StandInServer.log("org request " + o.id + " of " + o.organization + " rejected" + (c.param("reason") == null ? "" : ": " + c.param("reason")));
        return Json.obj();
    }

    // ---- invites ----

    static Object invites(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        List<Object> invites = new ArrayList<>();
        for (Invite i : c.store.joins.invites.values()) if (i.klassId.equals(k.id)) invites.add(toJson(i));
        return Json.obj("invites", invites);
    }

    static Object invite(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        String email = c.required("email", "Please enter an e-mail address.").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Api.refused("invalid_email", "This e-mail address is not valid.");
        for (Invite i : c.store.joins.invites.values()) {
            if (i.klassId.equals(k.id) && i.email.equals(email)) throw Api.refused("already_invited", email + " has already been invited.");
        }
        for (String memberId : k.members.keySet()) {
            if (email.equalsIgnoreCase(c.store.users.get(memberId).email)) throw Api.refused("already_member", email + " is already a member of this klass.");
        }
        Invite i = new Invite();
        i.id = Store.newId();
        i.klassId = k.id;
        i.email = email;
        c.store.joins.invites.put(i.id, i);
        StandInServer.log("e-mail to " + email + ": " + c.user.fullName() + " invites you to the klass \"" + k.name
                + "\"; join it in the app with the key " + k.key);
        return Json.obj("invite", toJson(i));
    }

    static Object cancelInvite(Api.Call c) throws Api.Error {
        Invite i = c.store.joins.invites.get(c.param("id", ""));
        if (i == null) throw Api.notFound("invite");
        Klasses.Klass k = c.store.klasses.get(i.klassId);
        Klasses.Member m = k.members.get(c.user.id);
        if (!Klasses.isStaff(m)) throw Api.forbidden("Only the klass's teachers can cancel its invites.");
        c.store.joins.invites.remove(i.id);
        return Json.obj();
    }
}

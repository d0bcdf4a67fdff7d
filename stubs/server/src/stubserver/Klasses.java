// Stand-in for the app's backend server (HTTP API + XMPP): klasses, their members and schools.
// A klass is kept with the infos, settings and admin info that the app sends (KRKlass.save), and
// answered per viewer: the is_owner / is_admin / is_member... flags come from the viewer's member
// role. Members that should hear of a change get the klass_edited event over XMPP. Owners close,
// reopen and delete a klass; admins set its cover, change roles and remove members; a member mutes
// or leaves it. The demo klass (app.start_sandbox) is a klass of its own per user, with two demo
// parents and their children, seen only through the sandbox URL (/sandbox/...).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Klasses {

    private Klasses() {
    }

    static final class Klass {
        String id;
        String key;
        String name;
        String organization = "";
        String organizationZip = "";
        long capacity;
        String language;
        Object infos = Json.obj();
        Object settings = Json.obj();
        Object adminInfo = Json.obj();
        Long startDate;
        Long endDate;
        String schoolId;
        String createdBy;
        long createdAt = System.currentTimeMillis();
        long lastActivityDate = createdAt;
        boolean closed;
        final String plan = "free";
        final Map<String, Member> members = new LinkedHashMap<>();
        String coverUrl = "";
        /** The user whose demo klass this is (app.start_sandbox); null for a real klass. */
        String sandboxOf;
        final Map<String, Students.KlassStudent> roster = new LinkedHashMap<>();
        final Map<String, Students.Group> groups = new LinkedHashMap<>();
        final Map<String, Attendance.Sheet> attendances = new LinkedHashMap<>();
    }

    static final class Member {
        String userId;
        String role;
        String type;
        boolean mute;
        long createdAt = System.currentTimeMillis();
        String position = "";
        /** The member's children in this klass, with the member's relationship. */
        final Map<String, String> students = new LinkedHashMap<>();
    }

    static final class School {
        String id;
        String name;
        String street;
        String city;
        String zip;
        String countryId;
        String stateId;

        Map<String, Object> toJson() {
            Map<String, Object> json = Json.obj("id", id, "name", name);
            if (street != null) json.put("street", street);
            if (city != null) json.put("city", city);
            if (zip != null) json.put("zip", zip);
            if (countryId != null) json.put("country_id", countryId);
            if (stateId != null) json.put("state_id", stateId);
            return json;
        }
    }

    static void register(Api.Table t) {
        t.user("klass.list", Klasses::list);
        t.user("klass.check_key", Klasses::checkKey);
        t.user("klass.insert", Klasses::insert);
        t.user("klass.update", Klasses::update);
        t.user("klass.get_klass_information", Klasses::information);
        t.user("app.search_schools", Klasses::searchSchools);
        t.user("app.add_school", Klasses::addSchool);
        t.user("klass.open", c -> openOrClose(c, false));
        t.user("klass.close", c -> openOrClose(c, true));
        t.user("klass.delete", Klasses::delete);
        t.user("klass.leave", Klasses::leave);
        t.user("klass.mute", Klasses::mute);
        t.user("klass.generate_letter", Klasses::generateLetter);
        t.user("klass.set_cover_image", Klasses::setCover);
        t.user("klass.remove_cover", Klasses::setCover);
        t.user("klass.change_role", Klasses::changeRole);
        t.user("klass.remove_member", Klasses::removeMember);
        t.user("app.start_sandbox", Klasses::startSandbox);
        t.user("app.stop_sandbox", c -> Json.obj());
        t.user("app.delete_sandbox", c -> {
            dropSandbox(c.store, c.user.id);
            return Json.obj();
        });
    }

    // ---- JSON as KRKlass.build and KRMember.build read it ----

    static Map<String, Object> toJson(Store store, Klass k, String viewerId) {
        Member viewer = k.members.get(viewerId);
        String role = viewer == null ? "" : viewer.role;
        Map<String, Object> members = new LinkedHashMap<>();
        for (Member m : k.members.values()) {
            members.put(m.userId, Json.obj("id", m.userId, "username", m.userId, "klassID", k.id, "role", m.role, "type", m.type,
                    "is_mute", m.mute, "created_at", m.createdAt, "position", m.position, "students", m.students));
        }
        Map<String, Object> json = Json.obj(
                "id", k.id,
                "key", k.key,
                "natural_name", k.name,
                "organization", k.organization,
                "organization_zip", k.organizationZip,
                "infos", k.infos,
                "settings", k.settings,
                "admin_info", k.adminInfo,
                "created_at", k.createdAt,
                "created_by", k.createdBy,
                "language", k.language,
                "last_activity_date", k.lastActivityDate,
                "is_owner", role.equals("owner"),
                "is_admin", role.equals("owner") || role.equals("admin"),
                "is_moderator", role.equals("moderator"),
                "is_member", role.equals("member"),
                "is_ghost", role.equals("ghost"),
                "is_disabled", role.equals("disabled"),
                "is_closed", k.closed,
                "plan", k.plan,
                "licence_status", "none",
                "capacity", k.capacity,
                "cover_url", k.coverUrl,
                "cover_thumb_url", k.coverUrl,
                "students", Students.ofKlass(store, k, viewerId),
                "lists", Students.groups(k),
                "members", members);
        if (isStaff(viewer)) {
            Map<String, Object> roster = new LinkedHashMap<>();
            for (Students.KlassStudent s : k.roster.values()) roster.put(s.id, Students.toJson(s));
            json.put("list_students", roster);
        }
        if (k.startDate != null) json.put("start_date", k.startDate);
        if (k.endDate != null) json.put("end_date", k.endDate);
        School school = k.schoolId == null ? null : store.schools.get(k.schoolId);
        if (school != null) json.put("school", school.toJson());
        Yearbook.addClassPhoto(store, k, json);
        json.putAll(Posts.klassJson(store, k, viewerId));
        Plans.addLicence(store, k, json);
        return json;
    }

    /** The user's klasses, as app.connect and klass.list answer them (the demo klass only through the sandbox URL). */
    static Map<String, Object> ofUser(Api.Call c) {
        return ofUser(c.store, c.user.id, c.sandbox);
    }

    static Map<String, Object> ofUser(Store store, String userId) {
        return ofUser(store, userId, false);
    }

    private static Map<String, Object> ofUser(Store store, String userId, boolean sandbox) {
        Map<String, Object> klasses = new LinkedHashMap<>();
        for (Klass k : store.klasses.values()) {
            if (seenBy(k, userId, sandbox)) klasses.put(k.id, toJson(store, k, userId));
        }
        return klasses;
    }

    private static boolean seenBy(Klass k, String userId, boolean sandbox) {
        return k.members.containsKey(userId) && (sandbox ? userId.equals(k.sandboxOf) : k.sandboxOf == null);
    }

    /** The user and everyone who shares a klass with them, by ID. */
    static Map<String, Object> usersAround(Api.Call c) {
        return usersAround(c.store, c.user.id, c.sandbox);
    }

    static Map<String, Object> usersAround(Store store, String userId) {
        return usersAround(store, userId, false);
    }

    private static Map<String, Object> usersAround(Store store, String userId, boolean sandbox) {
        Map<String, Object> users = new LinkedHashMap<>();
        users.put(userId, store.users.get(userId).toJson());
        for (Klass k : store.klasses.values()) {
            if (!seenBy(k, userId, sandbox)) continue;
            for (String memberId : k.members.keySet()) users.put(memberId, store.users.get(memberId).toJson());
        }
        return users;
    }

    static boolean isAdmin(Member m) {
        return m != null && (m.role.equals("owner") || m.role.equals("admin"));
    }

    /** Owners, admins and moderators: who takes attendance, keeps the roster, groups and invites. */
    static boolean isStaff(Member m) {
        return isAdmin(m) || m != null && m.role.equals("moderator");
    }

    static Klass staffKlass(Api.Call c, String idParam) throws Api.Error {
        Klass k = klass(c, idParam);
        if (!isStaff(k.members.get(c.user.id))) throw Api.forbidden("Only the klass's teachers can do this.");
        return k;
    }

    private static Klass adminKlass(Api.Call c, String idParam) throws Api.Error {
        Klass k = klass(c, idParam);
        if (!isAdmin(k.members.get(c.user.id))) throw Api.forbidden("Only the klass's admins can do this.");
        return k;
    }

    private static Klass ownerKlass(Api.Call c, String idParam) throws Api.Error {
        Klass k = klass(c, idParam);
        if (!k.members.get(c.user.id).role.equals("owner")) throw Api.forbidden("Only the klass's owner can do this.");
        return k;
    }

    /** Keeps an uploaded file (multipart field) under the path prefix and answers its URL. */
    static String upload(Api.Call c, String field, String prefix) throws Api.Error {
        Api.Upload file = c.files.get(field);
        if (file == null || file.data.length == 0) throw Api.refused("missing_" + field, "Please choose a photo.");
        String path = prefix + "-" + Store.hex(4) + ".jpg";
        c.store.files.put(path, new Store.StoredFile("image/jpeg", file.data));
        return c.server.url(path);
    }

    static Klass klass(Api.Call c, String idParam) throws Api.Error {
        Klass k = c.store.klasses.get(c.param(idParam, ""));
        if (k == null || !k.members.containsKey(c.user.id)) throw Api.notFound("klass");
        return k;
    }

    /** Sends each other member its own view of the klass (klass_edited, as processStanza reads it). */
    static void notifyEdited(Api.Call c, Klass k) {
        for (String memberId : k.members.keySet()) {
            if (memberId.equals(c.user.id)) continue;
            c.server.notifyUsers(List.of(memberId), Json.obj("event", "klass_edited",
                    "users", usersAround(c.store, memberId), "klass", toJson(c.store, k, memberId)));
        }
    }

    // ---- methods ----

    static Object list(Api.Call c) {
        return Json.obj("users", usersAround(c), "klasses", ofUser(c));
    }

    static Object checkKey(Api.Call c) throws Api.Error {
        freeKey(c, c.param("key", ""));
        return Json.obj();
    }

    private static String freeKey(Api.Call c, String key) throws Api.Error {
        key = key.trim().toLowerCase(Locale.ROOT);
        if (!key.matches("[a-z0-9]{4,20}")) {
            throw Api.refused("invalid_key", "A klass key has 4 to 20 letters or digits.");
        }
        for (Klass k : c.store.klasses.values()) {
            if (key.equals(k.key)) throw Api.refused("key_taken", "This key is already used by another klass.");
        }
        return key;
    }

    static Object insert(Api.Call c) throws Api.Error {
        Map<String, Object> json = c.object("klass");
        Klass k = new Klass();
        k.id = Store.newId();
        String key = (String) json.get("key");
        if (key == null || key.isEmpty()) {
            do {
                key = Store.hex(3);
            } while (!keyIsFree(c.store, key));
        }
        k.key = freeKey(c, key);
        k.createdBy = c.user.id;
        apply(c, k, json);
        Member owner = new Member();
        owner.userId = c.user.id;
        owner.role = "owner";
        owner.type = "teacher";
        k.members.put(owner.userId, owner);
        c.store.klasses.put(k.id, k);
        StandInServer.log("klass " + k.id + " \"" + k.name + "\" (key " + k.key + ") by " + c.user.id);
        return Json.obj("users", usersAround(c.store, c.user.id), "klass", toJson(c.store, k, c.user.id));
    }

    static Object update(Api.Call c) throws Api.Error {
        Klass k = klass(c, "id");
        String role = k.members.get(c.user.id).role;
        if (!role.equals("owner") && !role.equals("admin")) throw Api.forbidden("Only the klass's admins can change it.");
        Map<String, Object> json = c.object("klass");
        Object key = json.get("key");
        if (key instanceof String && !((String) key).isEmpty() && !((String) key).equalsIgnoreCase(k.key)) k.key = freeKey(c, (String) key);
        apply(c, k, json);
        notifyEdited(c, k);
        return Json.obj("users", usersAround(c.store, c.user.id), "klass", toJson(c.store, k, c.user.id));
    }

    private static boolean keyIsFree(Store store, String key) {
        for (Klass k : store.klasses.values()) if (key.equals(k.key)) return false;
        return true;
    }

    /** The fields of KRKlass.save. */
    private static void apply(Api.Call c, Klass k, Map<String, Object> json) throws Api.Error {
        Object name = json.get("natural_name");
        if (!(name instanceof String) || ((String) name).trim().isEmpty()) {
            throw Api.refused("missing_name", "Please enter the klass name.");
        }
        k.name = ((String) name).trim();
        if (json.get("organization") instanceof String) k.organization = (String) json.get("organization");
        if (json.get("organization_zip") instanceof String) k.organizationZip = (String) json.get("organization_zip");
        if (json.get("capacity") instanceof Number) k.capacity = ((Number) json.get("capacity")).longValue();
        if (json.get("language") instanceof String) k.language = (String) json.get("language");
        if (json.get("infos") instanceof Map) k.infos = json.get("infos");
        if (json.get("settings") instanceof Map) k.settings = json.get("settings");
        if (json.get("admin_info") instanceof Map) k.adminInfo = json.get("admin_info");
        if (json.get("start_date") instanceof Number) k.startDate = ((Number) json.get("start_date")).longValue();
        if (json.get("end_date") instanceof Number) k.endDate = ((Number) json.get("end_date")).longValue();
        if (k.startDate != null && k.endDate != null && k.endDate < k.startDate) {
            throw Api.refused("invalid_dates", "The klass must end after it starts.");
        }
        Object schoolId = json.get("school_id");
        if (schoolId instanceof String) {
            if (!c.store.schools.containsKey(schoolId)) throw Api.notFound("school");
            k.schoolId = (String) schoolId;
        }
    }

    /**
     * Absences and delays of the roll calls, and the survey summary (KRKlassInformation) of a klass: how many of its
     * children were answered for ("total") and, per tag, how many of them were given it as a like, dislike, strength
     * or weakness.
     */
    static Object information(Api.Call c) throws Api.Error {
        Klass k = klass(c, "klassID");
        int[] counts = Attendance.counts(k, null);
        Map<String, Object> summary = Json.obj("klassID", k.id);
        int total = 0;
        for (String childId : Students.childIds(k)) {
            Map<String, Object> answers = c.store.yearbook.information.get(childId);
            if (answers == null) continue;
            total++;
            for (String key : List.of("likes", "dislike", "strength", "weakness")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> tally = (Map<String, Object>) summary.computeIfAbsent(key, x -> new LinkedHashMap<String, Object>());
                for (Object tag : new LinkedHashSet<>((List<?>) answers.getOrDefault(key, List.of()))) {
                    tally.merge(String.valueOf(tag), 1, (a, b) -> (Integer) a + 1);
                }
            }
        }
        summary.put("total", total);
        return Json.obj("absences", counts[0], "delays", counts[1], "klass_information", summary);
    }

    /** Schools of the country whose name, zip or city contains the search text. */
    static Object searchSchools(Api.Call c) {
        String text = c.param("zip", "").trim().toLowerCase(Locale.ROOT);
        String country = c.param("countryID", "");
        List<Object> found = new ArrayList<>();
        for (School s : c.store.schools.values()) {
            if (!country.equalsIgnoreCase(s.countryId)) continue;
            String all = (s.name + " " + s.zip + " " + s.city).toLowerCase(Locale.ROOT);
            if (all.contains(text)) found.add(s.toJson());
        }
        return Json.obj("schools", found);
    }

    static Object addSchool(Api.Call c) throws Api.Error {
        Map<String, Object> json = c.object("school");
        Object name = json.get("name");
        if (!(name instanceof String) || ((String) name).trim().isEmpty()) {
            throw Api.refused("missing_name", "Please enter the school's name.");
        }
        School s = new School();
        s.id = Store.newId();
        s.name = ((String) name).trim();
        s.street = json.get("street") instanceof String ? (String) json.get("street") : null;
        s.city = json.get("city") instanceof String ? (String) json.get("city") : null;
        s.zip = json.get("zip") instanceof String ? (String) json.get("zip") : null;
        s.countryId = json.get("country_id") instanceof String ? (String) json.get("country_id") : null;
        s.stateId = json.get("state_id") instanceof String ? (String) json.get("state_id") : null;
        c.store.schools.put(s.id, s);
        return Json.obj("school", s.toJson());
    }

    // ---- managing a klass ----

    static Object openOrClose(Api.Call c, boolean close) throws Api.Error {
        Klass k = ownerKlass(c, "id");
        k.closed = close;
        for (String memberId : k.members.keySet()) {
            if (!memberId.equals(c.user.id)) c.server.notifyUsers(List.of(memberId), Json.obj("event", close ? "klass_closed" : "klass_open", "klass", k.id));
        }
        return Json.obj();
    }

    static Object delete(Api.Call c) throws Api.Error {
        delete(c, ownerKlass(c, "id"));
        return Json.obj();
    }

    /** Removes the klass, its requests and invites; the other members hear klass_deleted. */
    static void delete(Api.Call c, Klass k) {
        c.store.klasses.remove(k.id);
        Joins.forget(c.store, k.id, "");
        for (String memberId : k.members.keySet()) {
            if (!memberId.equals(c.user.id)) c.server.notifyUsers(List.of(memberId), Json.obj("event", "klass_deleted", "klass", k.id));
        }
        StandInServer.log("klass " + k.id + " deleted");
    }

    static Object leave(Api.Call c) throws Api.Error {
        Klass k = klass(c, "id");
        if (k.members.get(c.user.id).role.equals("owner")) {
            boolean otherOwner = false;
            for (Member m : k.members.values()) otherOwner |= !m.userId.equals(c.user.id) && m.role.equals("owner");
            if (!otherOwner) throw Api.refused("last_owner", "You are the klass's only owner: make another member owner, or delete the klass.");
        }
        removeMember(c, k, c.user.id, "klass_leave");
        return Json.obj();
    }

    /** Takes the user out of the klass; the other members hear the event ("user" and "klass" as processStanza reads them). */
    static void removeMember(Api.Call c, Klass k, String userId, String event) {
        k.members.remove(userId);
        List<String> others = new ArrayList<>(k.members.keySet());
        if (event.equals("member_removed")) others.add(userId);
        others.remove(c.user.id);
        c.server.notifyUsers(others, Json.obj("event", event, "klass", k.id, "user", userId));
    }

    static Object mute(Api.Call c) throws Api.Error {
        Klass k = klass(c, "klassID");
        k.members.get(c.user.id).mute = c.bool("mute", false);
        return Json.obj("klass", toJson(c.store, k, c.user.id));
    }

    /** The letter for the parents (the klass key and how to join), kept as a file and e-mailed to the admin. */
    static Object generateLetter(Api.Call c) throws Api.Error {
        Klass k = adminKlass(c, "id");
        String letter = "Dear parents,\n\n" + c.user.fullName() + " invites you to the klass \"" + k.name + "\""
                + (k.organization.isEmpty() ? "" : " (" + k.organization + ")") + ".\nInstall the app, choose \"Join a klass\" and enter the key: "
                + k.key + "\n";
        String path = "/files/letters/letter-" + k.id + "-" + Store.hex(3) + ".txt";
        c.store.files.put(path, new Store.StoredFile("text/plain; charset=utf-8", letter.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        StandInServer.log("e-mail to " + (c.user.email.isEmpty() ? "(no address, user " + c.user.id + ")" : c.user.email)
                + ": letter for the parents of \"" + k.name + "\": " + c.server.url(path));
        return Json.obj();
    }

    /** klass.set_cover_image (multipart "cover") and klass.remove_cover. */
    static Object setCover(Api.Call c) throws Api.Error {
        Klass k = adminKlass(c, "id");
        k.coverUrl = c.method.equals("klass.remove_cover") ? "" : upload(c, "cover", "/files/covers/" + k.id);
        notifyEdited(c, k);
        return Json.obj("klass", toJson(c.store, k, c.user.id));
    }

    static Object changeRole(Api.Call c) throws Api.Error {
        Klass k = adminKlass(c, "id");
        Member m = otherMember(c, k);
        String role = c.param("role", "");
        if (!List.of("owner", "admin", "moderator", "member", "ghost", "disabled").contains(role)) {
            throw Api.refused("invalid_role", "This role does not exist.");
        }
        boolean owner = k.members.get(c.user.id).role.equals("owner");
        if (!owner && (role.equals("owner") || m.role.equals("owner"))) throw Api.forbidden("Only an owner can give or take the owner role.");
        m.role = role;
        List<String> others = new ArrayList<>(k.members.keySet());
        others.remove(c.user.id);
        c.server.notifyUsers(others, Json.obj("event", "member_role_changed", "klassID", k.id, "user", m.userId, "role", role));
        return Json.obj();
    }

    static Object removeMember(Api.Call c) throws Api.Error {
        Klass k = adminKlass(c, "id");
        Member m = otherMember(c, k);
        if (m.role.equals("owner") && !k.members.get(c.user.id).role.equals("owner")) throw Api.forbidden("Only an owner can remove an owner.");
        removeMember(c, k, m.userId, "member_removed");
        return Json.obj();
    }

    private static Member otherMember(Api.Call c, Klass k) throws Api.Error {
        Member m = k.members.get(c.param("username", ""));
        if (m == null) throw Api.notFound("member");
        if (m.userId.equals(c.user.id)) throw Api.refused("self", "You can't do this to yourself.");
        return m;
    }

    // ---- the demo klass ----

    /** A fresh demo klass of the user (owner, teacher) with two demo parents, their children and the roster. */
    static Object startSandbox(Api.Call c) {
        dropSandbox(c.store, c.user.id);
        Klass k = new Klass();
        k.id = Store.newId();
        do {
            k.key = Store.hex(3);
        } while (!keyIsFree(c.store, k.key));
        k.name = "Demo klass";
        k.sandboxOf = c.user.id;
        k.createdBy = c.user.id;
        k.capacity = 25;
        k.language = c.user.culture;
        k.startDate = k.createdAt;
        k.endDate = k.createdAt + 300L * 24 * 3600 * 1000;
        Member owner = new Member();
        owner.userId = c.user.id;
        owner.role = "owner";
        owner.type = "teacher";
        k.members.put(owner.userId, owner);
        String[][] demo = {{"Anna", "Martin", "mother", "Lucas", "m"}, {"Paul", "Bernard", "father", "Emma", "f"}};
        for (String[] d : demo) {
            Store.User parent = new Store.User();
            parent.id = Store.newId();
            parent.firstName = d[0];
            parent.lastName = d[1];
            c.store.users.put(parent.id, parent);
            Students.Child child = new Students.Child();
            child.id = Store.newId();
            child.firstName = d[3];
            child.lastName = d[1];
            child.gender = d[4];
            child.relations.put(parent.id, d[2]);
            c.store.students.children.put(child.id, child);
            Member m = new Member();
            m.userId = parent.id;
            m.role = "member";
            m.type = "parentrelative";
            m.students.put(child.id, d[2]);
            k.members.put(m.userId, m);
            Students.KlassStudent s = new Students.KlassStudent();
            s.id = Store.newId();
            s.klassId = k.id;
            s.parentId = child.id;
            s.firstName = child.firstName;
            s.lastName = child.lastName;
            s.gender = child.gender;
            k.roster.put(s.id, s);
        }
        c.store.klasses.put(k.id, k);
        StandInServer.log("demo klass " + k.id + " for " + c.user.id);
        return Json.obj();
    }

    /** Forgets the user's demo klass with its demo parents and their children. */
    static void dropSandbox(Store store, String userId) {
        for (Klass k : new ArrayList<>(store.klasses.values())) {
            if (!userId.equals(k.sandboxOf)) continue;
            store.klasses.remove(k.id);
            for (Member m : k.members.values()) {
                if (m.userId.equals(userId)) continue;
                store.users.remove(m.userId);
                store.students.children.keySet().removeAll(m.students.keySet());
            }
        }
    }
}

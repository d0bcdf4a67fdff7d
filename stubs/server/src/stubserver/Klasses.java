// Stand-in for the app's backend server (HTTP API + XMPP): klasses, their members and schools.
// A klass is kept with the infos, settings and admin info that the app sends (KRKlass.save), and
// answered per viewer: the is_owner / is_admin / is_member... flags come from the viewer's member
// role. Members that should hear of a change get the klass_edited event over XMPP.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
        String plan = "free";
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Member {
        String userId;
        String role;
        String type;
        boolean mute;
        long createdAt = System.currentTimeMillis();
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
    }

    // ---- JSON as KRKlass.build and KRMember.build read it ----

    static Map<String, Object> toJson(Store store, Klass k, String viewerId) {
        Member viewer = k.members.get(viewerId);
        String role = viewer == null ? "" : viewer.role;
        Map<String, Object> members = new LinkedHashMap<>();
        for (Member m : k.members.values()) {
            members.put(m.userId, Json.obj("id", m.userId, "username", m.userId, "klassID", k.id, "role", m.role, "type", m.type,
                    "is_mute", m.mute, "created_at", m.createdAt, "students", Json.obj()));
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
                "is_member", viewer != null,
                "is_ghost", role.equals("ghost"),
                "is_disabled", role.equals("disabled"),
                "is_closed", k.closed,
                "plan", k.plan,
                "licence_status", "none",
                "capacity", k.capacity,
                "members", members);
        if (k.startDate != null) json.put("start_date", k.startDate);
        if (k.endDate != null) json.put("end_date", k.endDate);
        School school = k.schoolId == null ? null : store.schools.get(k.schoolId);
        if (school != null) json.put("school", school.toJson());
        return json;
    }

    /** The user's klasses, as app.connect and klass.list answer them. */
    static Map<String, Object> ofUser(Store store, String userId) {
        Map<String, Object> klasses = new LinkedHashMap<>();
        for (Klass k : store.klasses.values()) {
            if (k.members.containsKey(userId)) klasses.put(k.id, toJson(store, k, userId));
        }
        return klasses;
    }

    /** The user and everyone who shares a klass with them, by ID. */
    static Map<String, Object> usersAround(Store store, String userId) {
        Map<String, Object> users = new LinkedHashMap<>();
        users.put(userId, store.users.get(userId).toJson());
        for (Klass k : store.klasses.values()) {
            if (!k.members.containsKey(userId)) continue;
            for (String memberId : k.members.keySet()) users.put(memberId, store.users.get(memberId).toJson());
        }
        return users;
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
        return Json.obj("users", usersAround(c.store, c.user.id), "klasses", ofUser(c.store, c.user.id));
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

    /** Attendance counts (none recorded yet) and the survey summary (KRKlassInformation) of a klass. */
    static Object information(Api.Call c) throws Api.Error {
        Klass k = klass(c, "klassID");
        return Json.obj("absences", 0, "delays", 0, "klass_information", Json.obj("klassID", k.id, "total", 0));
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
}

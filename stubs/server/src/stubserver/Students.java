// Stand-in for the app's backend server (HTTP API + XMPP): students. A parent's children
// (KRStudent, the user.* methods) are kept once per child with each related user's relationship, so
// a second parent can find and link the same child (user.check_student / user.link_student). A
// member's children join the klass with the member (member "students"). A klass also has its roster
// (KRKlassStudent, klass.* methods, "list_students"), whose entries a teacher links to a member's
// child, and groups of children (KRKlassList, "lists").
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Students {

    private Students() {
    }

    static final List<String> RELATIONSHIPS = List.of("self", "father", "mother", "brother", "sister", "grandmother",
            "grandfather", "cousinm", "cousinf", "stepmother", "stepfather", "guardian");

    static final class State {
        final Map<String, Child> children = new LinkedHashMap<>();
    }

    /** A child, with the relationship of each user related to it. */
    static final class Child {
        String id;
        String firstName;
        String lastName;
        String dob = "";
        String gender = "m";
        String mainImageUrl = "";
        String thumbImageUrl = "";
        final Map<String, String> relations = new LinkedHashMap<>();
    }

    /** An entry of a klass's roster; parentId is the linked child, if any. */
    static final class KlassStudent {
        String id;
        String klassId;
        String parentId;
        String firstName;
        String lastName;
        String dob = "";
        String gender = "m";
        String mainImageUrl = "";
        String thumbImageUrl = "";
    }

    /** A group of a klass's children (KRKlassList). */
    static final class Group {
        String id;
        String name;
        boolean isPrivate;
        List<String> members = new ArrayList<>();
    }

    static void register(Api.Table t) {
        t.user("user.load_students", Students::load);
        t.user("user.check_student", Students::check);
        t.user("user.add_student", Students::addChild);
        t.user("user.update_student", Students::updateChild);
        t.user("user.delete_student", Students::deleteChild);
        t.user("user.link_student", Students::linkChild);
        t.user("user.set_student_picture", c -> childPhoto(c, "picture"));
        t.user("user.set_student_avatar", c -> childPhoto(c, "avatar"));
        t.user("user.remove_student_photo", c -> childPhoto(c, "remove"));
        t.user("user.get_student_information", Students::childInformation);
        t.user("klass.add_student", Students::saveStudent);
        t.user("klass.update_student", Students::saveStudent);
        t.user("klass.delete_student", Students::deleteStudent);
        t.user("klass.set_student_picture", c -> studentPhoto(c, "picture"));
        t.user("klass.set_student_avatar", c -> studentPhoto(c, "avatar"));
        t.user("klass.remove_student_photo", c -> studentPhoto(c, "remove"));
        t.user("klass.link_student", Students::link);
        t.user("klass.unlink_student", Students::unlink);
        t.user("klass.import_students", Students::importChildren);
        t.user("klass.sync_students", Students::sync);
        t.user("klass.get_student_information", Students::studentInformation);
        t.user("klass.load_lists", c -> Json.obj("lists", groups(Klasses.klass(c, "klassID"))));
        t.user("klass.load_list", Students::loadGroup);
        t.user("klass.add_list", Students::saveGroup);
        t.user("klass.edit_list", Students::saveGroup);
        t.user("klass.delete_list", Students::deleteGroup);
    }

    // ---- JSON as KRStudent, KRKlassStudent and KRKlassList read it ----

    /** A child as the viewer sees it: its relationship to the viewer, else who it is related to. */
    static Map<String, Object> toJson(Store store, Child ch, String viewerId) {
        Map<String, Object> json = Json.obj("id", ch.id, "first_name", ch.firstName, "last_name", ch.lastName,
                "dob", ch.dob, "gender", ch.gender, "main_image_url", ch.mainImageUrl, "thumb_image_url", ch.thumbImageUrl);
        if (ch.thumbImageUrl.isEmpty()) {
            // No photo: no URL (Picasso refuses an empty path).
            json.remove("main_image_url");
            json.remove("thumb_image_url");
        }
        if (ch.relations.containsKey(viewerId)) json.put("relationship", ch.relations.get(viewerId));
        for (String userId : ch.relations.keySet()) {
            Store.User other = store.users.get(userId);
            if (userId.equals(viewerId) || other == null) continue;
            json.put("related", other.fullName());
            json.put("related_first_name", other.firstName);
            json.put("related_last_name", other.lastName);
            break;
        }
        return json;
    }

    static Map<String, Object> toJson(KlassStudent s) {
        Map<String, Object> json = Json.obj("id", s.id, "klassID", s.klassId, "first_name", s.firstName, "last_name", s.lastName,
                "dob", s.dob, "gender", s.gender, "main_image_url", s.mainImageUrl, "thumb_image_url", s.thumbImageUrl);
        if (s.thumbImageUrl.isEmpty()) {
            // No photo: no URL (Picasso refuses an empty path).
            json.remove("main_image_url");
            json.remove("thumb_image_url");
        }
        if (s.parentId != null) json.put("parentID", s.parentId);
        return json;
    }

    static Map<String, Object> groups(Klasses.Klass k) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Group g : k.groups.values()) json.put(g.id, toJson(g));
        return json;
    }

    private static Map<String, Object> toJson(Group g) {
        return Json.obj("id", g.id, "name", g.name, "is_private", g.isPrivate, "members", g.members);
    }

    /** The children of the klass's members (klass "students"). */
    static Map<String, Object> ofKlass(Store store, Klasses.Klass k, String viewerId) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (String id : childIds(k)) {
            Child ch = store.students.children.get(id);
            if (ch != null) json.put(id, toJson(store, ch, viewerId));
        }
        return json;
    }

    static Set<String> childIds(Klasses.Klass k) {
        Set<String> ids = new LinkedHashSet<>();
        for (Klasses.Member m : k.members.values()) ids.addAll(m.students.keySet());
        return ids;
    }

    // ---- a user's children ----

    static Object load(Api.Call c) {
        List<Object> students = new ArrayList<>();
        for (Child ch : c.store.students.children.values()) {
            if (ch.relations.containsKey(c.user.id)) students.add(toJson(c.store, ch, c.user.id));
        }
        return Json.obj("students", students);
    }

    /** Children of other users with the same names (and birth date, when both have one). */
    static Object check(Api.Call c) {
        String first = c.param("first_name", "").trim();
        String last = c.param("last_name", "").trim();
        String dob = c.param("dob", "").trim();
        List<Object> students = new ArrayList<>();
        for (Child ch : c.store.students.children.values()) {
            if (ch.relations.containsKey(c.user.id) || ch.relations.isEmpty()) continue;
            if (!ch.firstName.equalsIgnoreCase(first) || !ch.lastName.equalsIgnoreCase(last)) continue;
            if (!dob.isEmpty() && !ch.dob.isEmpty() && !dob.equals(ch.dob)) continue;
            students.add(toJson(c.store, ch, c.user.id));
        }
        return Json.obj("students", students);
    }

    static Object addChild(Api.Call c) throws Api.Error {
        Map<String, Object> json = c.object("student");
        Child ch = new Child();
        ch.id = Store.newId();
        names(json, ch, null);
        ch.relations.put(c.user.id, relationship(json));
        c.store.students.children.put(ch.id, ch);
        return Json.obj("student", toJson(c.store, ch, c.user.id));
    }

    static Object updateChild(Api.Call c) throws Api.Error {
        Map<String, Object> json = c.object("student");
        Child ch = child(c, json.get("id") instanceof String ? (String) json.get("id") : "");
        names(json, ch, null);
        String relationship = relationship(json);
        ch.relations.put(c.user.id, relationship);
        for (Klasses.Klass k : c.store.klasses.values()) {
            Klasses.Member m = k.members.get(c.user.id);
            if (m == null || !m.students.containsKey(ch.id)) continue;
            m.students.put(ch.id, relationship);
            Klasses.notifyEdited(c, k);
        }
        return Json.obj("student", toJson(c.store, ch, c.user.id));
    }

    /** Unrelates the child from the user (and from the user's klasses); a child nobody is related to is gone. */
    static Object deleteChild(Api.Call c) throws Api.Error {
        Child ch = child(c, c.param("id", ""));
        forget(c, ch, c.user.id);
        return Json.obj();
    }

    static void forget(Api.Call c, Child ch, String userId) {
        ch.relations.remove(userId);
        for (Klasses.Klass k : c.store.klasses.values()) {
            Klasses.Member m = k.members.get(userId);
            if (m != null && m.students.remove(ch.id) != null) Klasses.notifyEdited(c, k);
        }
        if (!ch.relations.isEmpty()) return;
        c.store.students.children.remove(ch.id);
        for (Klasses.Klass k : c.store.klasses.values()) {
            for (KlassStudent s : k.roster.values()) if (ch.id.equals(s.parentId)) s.parentId = null;
            for (Group g : k.groups.values()) g.members.remove(ch.id);
        }
    }

    /** Relates the user to another user's child ("id"), found through user.check_student. */
    static Object linkChild(Api.Call c) throws Api.Error {
        Child ch = c.store.students.children.get(c.param("id", ""));
        if (ch == null) throw Api.notFound("student");
        if (ch.relations.containsKey(c.user.id)) throw Api.refused("already_linked", "This child is already in your list.");
        ch.relations.put(c.user.id, relationship(c.object("student")));
        return Json.obj("student", toJson(c.store, ch, c.user.id));
    }

    static Object childPhoto(Api.Call c, String how) throws Api.Error {
        Child ch = child(c, c.param("studentID", ""));
        String url = how.equals("picture") ? Klasses.upload(c, "photo", "/files/photos/" + ch.id)
                : how.equals("avatar") ? avatar(c) : "";
        ch.mainImageUrl = url;
        ch.thumbImageUrl = url;
        return Json.obj("student", toJson(c.store, ch, c.user.id));
    }

    /** Absences and delays of the child in the klass (or in all its klasses), from the roll calls. */
    static Object childInformation(Api.Call c) throws Api.Error {
        Child ch = child(c, c.param("studentID", ""));
        String klassId = c.param("klassID");
        int[] counts = new int[2];
        for (Klasses.Klass k : c.store.klasses.values()) {
            if (klassId != null && !klassId.equals(k.id)) continue;
            for (KlassStudent s : k.roster.values()) {
                if (!ch.id.equals(s.parentId)) continue;
                int[] n = Attendance.counts(k, s.id);
                counts[0] += n[0];
                counts[1] += n[1];
            }
        }
        Map<String, Object> json = Json.obj("absences", counts[0], "delays", counts[1]);
        Yearbook.addChildInformation(c.store, ch.id, json);
        return json;
    }

    private static Child child(Api.Call c, String id) throws Api.Error {
        Child ch = c.store.students.children.get(id);
        if (ch == null || !ch.relations.containsKey(c.user.id)) throw Api.notFound("student");
        return ch;
    }

    private static String relationship(Map<String, Object> json) throws Api.Error {
        Object relationship = json.get("relationship");
        if (!RELATIONSHIPS.contains(relationship)) throw Api.refused("invalid_relationship", "Please choose how you are related to this child.");
        return (String) relationship;
    }

    /** The names, birth date and gender of KRUser.saveStudent / KRKlass.saveStudent. */
    private static void names(Map<String, Object> json, Child ch, KlassStudent s) throws Api.Error {
        String first = json.get("first_name") instanceof String ? ((String) json.get("first_name")).trim() : "";
        String last = json.get("last_name") instanceof String ? ((String) json.get("last_name")).trim() : "";
        if (first.isEmpty() || last.isEmpty()) throw Api.refused("missing_name", "Please enter the student's first and last name.");
        String dob = json.get("dob") instanceof String ? ((String) json.get("dob")).trim() : "";
        String gender = "f".equals(json.get("gender")) ? "f" : "m";
        if (ch != null) {
            ch.firstName = first;
            ch.lastName = last;
            ch.dob = dob;
            ch.gender = gender;
        } else {
            s.firstName = first;
            s.lastName = last;
            s.dob = dob;
            s.gender = gender;
        }
    }

    private static String avatar(Api.Call c) throws Api.Error {
        String avatar = c.required("avatar", "Please choose an avatar.");
        String path = avatar.startsWith(c.server.url("/")) ? avatar.substring(c.server.url("").length()) : avatar;
        if (!path.startsWith("/files/avatars/") || !c.store.files.containsKey(path)) {
            throw Api.refused("invalid_avatar", "This avatar does not exist.");
        }
        return avatar;
    }

    // ---- a klass's roster ----

    static Object saveStudent(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        Map<String, Object> json = c.object("student");
        KlassStudent s;
        if (c.method.equals("klass.add_student")) {
            s = new KlassStudent();
            s.id = Store.newId();
            s.klassId = k.id;
        } else {
            s = k.roster.get(json.get("id") instanceof String ? (String) json.get("id") : "");
            if (s == null) throw Api.notFound("student");
        }
        names(json, null, s);
        k.roster.put(s.id, s);
        Klasses.notifyEdited(c, k);
        return Json.obj("student", toJson(s));
    }

    static Object deleteStudent(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        if (k.roster.remove(c.param("id", "")) == null) throw Api.notFound("student");
        Klasses.notifyEdited(c, k);
        return Json.obj();
    }

    static Object studentPhoto(Api.Call c, String how) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        KlassStudent s = rosterEntry(k, c.param("studentID", ""));
        String url = how.equals("picture") ? Klasses.upload(c, "photo", "/files/photos/" + s.id)
                : how.equals("avatar") ? avatar(c) : "";
        s.mainImageUrl = url;
        s.thumbImageUrl = url;
        Klasses.notifyEdited(c, k);
        return Json.obj("student", toJson(s));
    }

    /** Links a roster entry to a child of the klass's members. */
    static Object link(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        KlassStudent s = rosterEntry(k, c.param("klassStudentID", ""));
        String childId = c.param("studentID", "");
        if (!childIds(k).contains(childId)) throw Api.notFound("student");
        for (KlassStudent other : k.roster.values()) {
            if (other != s && childId.equals(other.parentId)) {
                throw Api.refused("already_linked", "This child is already linked to " + other.firstName + " " + other.lastName + ".");
            }
        }
        s.parentId = childId;
        return changed(c, k);
    }

    static Object unlink(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        rosterEntry(k, c.param("klassStudentID", "")).parentId = null;
        return changed(c, k);
    }

    /** Adds the chosen children of the klass's members to the roster, linked to them. */
    static Object importChildren(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        List<String> ids = idList(c, "students");
        Set<String> linked = new LinkedHashSet<>();
        for (KlassStudent s : k.roster.values()) if (s.parentId != null) linked.add(s.parentId);
        Set<String> inKlass = childIds(k);
        for (String id : ids) {
            Child ch = c.store.students.children.get(id);
            if (ch == null || !inKlass.contains(id) || linked.contains(id)) continue;
            KlassStudent s = new KlassStudent();
            s.id = Store.newId();
            s.klassId = k.id;
            s.parentId = ch.id;
            s.firstName = ch.firstName;
            s.lastName = ch.lastName;
            s.dob = ch.dob;
            s.gender = ch.gender;
            s.mainImageUrl = ch.mainImageUrl;
            s.thumbImageUrl = ch.thumbImageUrl;
            k.roster.put(s.id, s);
            linked.add(id);
        }
        return changed(c, k);
    }

    static Object sync(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        List<Object> students = new ArrayList<>();
        for (KlassStudent s : k.roster.values()) students.add(toJson(s));
        return Json.obj("students", students);
    }

    static Object studentInformation(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        KlassStudent s = rosterEntry(k, c.param("studentID", ""));
        int[] counts = Attendance.counts(k, s.id);
        Map<String, Object> json = Json.obj("absences", counts[0], "delays", counts[1]);
        if (s.parentId != null) Yearbook.addChildInformation(c.store, s.parentId, json);
        return json;
    }

    private static KlassStudent rosterEntry(Klasses.Klass k, String id) throws Api.Error {
        KlassStudent s = k.roster.get(id);
        if (s == null) throw Api.notFound("student");
        return s;
    }

    private static Object changed(Api.Call c, Klasses.Klass k) {
        Klasses.notifyEdited(c, k);
        return Json.obj("klass", Klasses.toJson(c.store, k, c.user.id));
    }

    private static List<String> idList(Api.Call c, String name) throws Api.Error {
        List<String> ids = new ArrayList<>();
        try {
            for (Object id : (List<?>) Json.parse(c.param(name, "[]"))) if (id instanceof String) ids.add((String) id);
        } catch (RuntimeException e) {
            throw Api.refused("invalid_" + name, "The request's " + name + " is not valid.");
        }
        return ids;
    }

    // ---- groups ----

    static Object loadGroup(Api.Call c) throws Api.Error {
        Group g = Klasses.klass(c, "klassID").groups.get(c.param("listID", ""));
        if (g == null) throw Api.notFound("group");
        return Json.obj("list", toJson(g));
    }

    static Object saveGroup(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        Group g;
        if (c.method.equals("klass.add_list")) {
            g = new Group();
            g.id = Store.newId();
        } else {
            g = k.groups.get(c.param("listID", ""));
            if (g == null) throw Api.notFound("group");
        }
        g.name = c.required("name", "Please enter the group's name.");
        g.isPrivate = c.bool("isPrivate", g.isPrivate);
        List<String> members = idList(c, "members");
        members.retainAll(childIds(k));
        g.members = members;
        k.groups.put(g.id, g);
        return Json.obj("lists", groups(k));
    }

    static Object deleteGroup(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        if (k.groups.remove(c.param("listID", "")) == null) throw Api.notFound("group");
        return Json.obj("lists", groups(k));
    }
}

// Stand-in for the app's backend server (HTTP API + XMPP): the class photo and what parents keep of
// a child's school years. A teacher sets the klass's class photo (class_photo_url in the klass); a
// parent keeps one photo of the child per school year and answers the student survey (likes,
// dislikes, strengths, weaknesses and more), which the child's information then shows to the parent
// (user.get_student_information) and to the teachers of a klass where the child is linked
// (klass.get_student_information).
package stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Yearbook {

    private Yearbook() {
    }

    static final class State {
        /** Class photo URL by klass ID. */
        final Map<String, String> classPhotos = new HashMap<>();
        /** Year photo URLs by child ID and year. */
        final Map<String, Map<Integer, String>> yearPhotos = new HashMap<>();
        /** Survey answers by child ID (KRStudentInformation). */
        final Map<String, Map<String, Object>> information = new HashMap<>();
    }

    static void register(Api.Table t) {
        t.user("klass.set_class_photo", Yearbook::setClassPhoto);
        t.user("user.get_student_year_photo", Yearbook::getYearPhoto);
        t.user("user.set_student_year_photo", Yearbook::setYearPhoto);
        t.user("user.remove_student_year_photo", Yearbook::removeYearPhoto);
        t.user("user.set_student_information", Yearbook::setInformation);
    }

    /** The class photo of a klass (KRKlass.build). */
    static void addClassPhoto(Store store, Klasses.Klass k, Map<String, Object> json) {
        String url = store.yearbook.classPhotos.get(k.id);
        if (url == null) return;
        json.put("class_photo_url", url);
        json.put("class_photo_thumb_url", url);
    }

    /** A child's year photos ("photos", by year) and survey answers ("student_information"). */
    static void addChildInformation(Store store, String childId, Map<String, Object> json) {
        Map<String, Object> photos = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> p : new TreeMap<>(store.yearbook.yearPhotos.getOrDefault(childId, Map.of())).entrySet()) {
            photos.put(String.valueOf(p.getKey()), p.getValue());
        }
        json.put("photos", photos);
        Map<String, Object> information = store.yearbook.information.get(childId);
        if (information != null) json.put("student_information", information);
    }

    private static Students.Child child(Api.Call c) throws Api.Error {
        Students.Child ch = c.store.students.children.get(c.param("studentID", ""));
        if (ch == null || !ch.relations.containsKey(c.user.id)) throw Api.notFound("student");
        return ch;
    }

    private static int year(Api.Call c) throws Api.Error {
        try {
            int year = Integer.parseInt(c.required("year", "Please choose the school year."));
            if (year >= 1900 && year <= 2200) return year;
        } catch (NumberFormatException ignored) {
        }
        throw Api.refused("invalid_year", "This school year is not valid.");
    }

    static Object setClassPhoto(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "id");
        c.store.yearbook.classPhotos.put(k.id, Klasses.upload(c, "classphoto", "/files/classphotos/" + k.id));
        Klasses.notifyEdited(c, k);
        return Json.obj("klass", Klasses.toJson(c.store, k, c.user.id));
    }

    static Object getYearPhoto(Api.Call c) throws Api.Error {
        Students.Child ch = child(c);
        String url = c.store.yearbook.yearPhotos.getOrDefault(ch.id, Map.of()).get(year(c));
        return url == null ? Json.obj() : Json.obj("photo", url);
    }

    static Object setYearPhoto(Api.Call c) throws Api.Error {
        Students.Child ch = child(c);
        int year = year(c);
        String url = Klasses.upload(c, "photo", "/files/yearphotos/" + ch.id + "-" + year);
        c.store.yearbook.yearPhotos.computeIfAbsent(ch.id, k -> new HashMap<>()).put(year, url);
        return Json.obj("photo", url, "student", Students.toJson(c.store, ch, c.user.id));
    }

    static Object removeYearPhoto(Api.Call c) throws Api.Error {
        Students.Child ch = child(c);
        int year = year(c);
        if (c.store.yearbook.yearPhotos.getOrDefault(ch.id, new HashMap<>()).remove(year) == null) throw Api.notFound("photo");
        return Json.obj();
    }

    static Object setInformation(Api.Call c) throws Api.Error {
        Students.Child ch = child(c);
        Map<String, Object> information = new LinkedHashMap<>();
        for (String key : List.of("likes", "dislike", "strength", "weakness")) {
            Object tags;
            try {
                tags = Json.parse(c.param(key, "[]"));
            } catch (RuntimeException e) {
                throw Api.refused("invalid_" + key, "The answers are not valid.");
            }
            if (!(tags instanceof List)) throw Api.refused("invalid_" + key, "The answers are not valid.");
            information.put(key, tags);
        }
        String more = c.param("moreInfo", "").trim();
        if (!more.isEmpty()) information.put("moreInfo", more);
        c.store.yearbook.information.put(ch.id, information);
        return Json.obj("student", Students.toJson(c.store, ch, c.user.id));
    }
}

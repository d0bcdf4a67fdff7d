// Stand-in for the app's backend server (HTTP API + XMPP): klasswork. A teacher sets klasswork
// (instructions, subject, groups, due date, score, attachments under /files/klassworks/, draft or
// scheduled) for the klass's children; each child's progress is a "work" (KRKlassworkStudentWork):
// the last status, its history, the work the family hands in and the teacher's correction. The
// klass's subjects, the klasswork comments and the klasswork badge counts are here too. Members hear
// of changes over XMPP: klasswork, klasswork_update, klasswork_deleted, klasswork_comment,
// klasswork_comment_deleted, as KRClient.processStanza reads them.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Klassworks {

    private Klassworks() {
    }

    static final List<String> POINTS_TYPES = List.of("none", "letters", "numbers");
    /** Last statuses with which the child still has the klasswork to do. */
    static final List<String> TO_DO = List.of("none", "viewed", "draft");

    static final class State {
        final Map<String, Klasswork> klassworks = new LinkedHashMap<>();
        final Map<String, Subject> subjects = new LinkedHashMap<>();
        /** "klassID/userID" -> when the user last read the klasswork comments (klass.mark_notification_klasswork). */
        final Map<String, Long> commentsMarked = new HashMap<>();
        /** "klassID/userID" -> when the user set aside the klasswork to do (klass.ignore_notification_klasswork). */
        final Map<String, Long> ignored = new HashMap<>();
    }

    static final class Subject {
        String id;
        String klassId;
        String name;
        String color;

        Map<String, Object> toJson() {
            return Json.obj("id", id, "name", name, "color", color);
        }
    }

    static final class Klasswork {
        String id;
        String klassId;
        String userId;
        String title;
        String text = "";
        String formattedText;
        String subjectId;
        String status = "confirmed";
        String pointsType = "none";
        double points;
        long date;
        Long scheduledAt;
        Long dueDate;
        Long editedAt;
        String editedBy;
        boolean requireReply;
        Map<String, String> lists = new LinkedHashMap<>();
        List<String> students = new ArrayList<>();
        final Map<String, Posts.Attachment> attachments = new LinkedHashMap<>();
        final Map<String, Long> views = new LinkedHashMap<>();
        final Map<String, Work> works = new LinkedHashMap<>();

        boolean scheduled(long now) {
            return scheduledAt != null && scheduledAt > now;
        }

        Work work(String studentId) {
            return works.computeIfAbsent(studentId, id -> new Work());
        }

        String last(String studentId) {
            Work work = works.get(studentId);
            return work == null ? "none" : work.lastStatus;
        }
    }

    /** One child's progress on a klasswork. */
    static final class Work {
        String lastStatus = "none";
        final List<Entry> history = new ArrayList<>();
        Entry work;
        Entry correction;
    }

    /** A status change, the handed-in work or the correction (KRKlassworkStudent). */
    static final class Entry {
        String id = Store.newId();
        String klassworkId;
        String userId;
        String studentId;
        String type;
        String status;
        String text = "";
        String formattedText;
        String points = "";
        long date = System.currentTimeMillis();
        Long editedAt;
        String editedBy;
        final Map<String, Posts.Attachment> attachments = new LinkedHashMap<>();

        Map<String, Object> toJson(Store store) {
            Map<String, Object> json = Json.obj("id", id, "klassworkID", klassworkId, "userID", userId, "user", store.users.get(userId).toJson(),
                    "studentID", studentId, "type", type, "status", status, "text", text, "points", points, "date", date,
                    "attachments_count", attachments.size(), "is_edited", editedAt != null, "attachments", Posts.attachmentsJson(attachments));
            if (formattedText != null) json.put("formatted_text", formattedText);
            if (editedAt != null) {
                json.put("edited_at", editedAt);
                json.put("edited_by", editedBy);
            }
            return json;
        }
    }

    static void register(Api.Table t) {
        t.user("klass.klassworks", Klassworks::history);
        t.user("klass.load_klasswork", Klassworks::load);
        t.user("klasswork.send", Klassworks::send);
        t.user("klasswork.update", Klassworks::send);
        t.user("klasswork.delete", Klassworks::delete);
        t.user("klasswork.view", Klassworks::view);
        t.user("klasswork.views", Klassworks::views);
        t.user("klasswork.remind", Klassworks::remind);
        t.user("klasswork.load_work", Klassworks::loadWork);
        t.user("klasswork.mark_status", c -> status(c, true));
        t.user("klasswork.undo_status", c -> status(c, false));
        t.user("klasswork.add_work", Klassworks::saveWork);
        t.user("klasswork.edit_work", Klassworks::saveWork);
        t.user("klasswork.add_comment", Klassworks::addComment);
        t.user("klasswork.edit_comment", Klassworks::editComment);
        t.user("klasswork.delete_comment", Klassworks::deleteComment);
        t.user("klasswork.comments", c -> Json.obj("comments", Posts.page(c, klassOf(c, klasswork(c, "id")), c.param("id"), "klasswork", "all")));
        t.user("klasswork.translate", c -> Posts.translation(c, klasswork(c, "klassworkID").text));
        t.user("klass.klasswork_comments", c -> Json.obj("comments", Posts.page(c, Klasses.klass(c, "id"), null, "klasswork", c.param("filter", "all"))));
        t.user("klass.mark_notification_klasswork", c -> mark(c, c.store.klassworks.commentsMarked));
        t.user("klass.ignore_notification_klasswork", c -> mark(c, c.store.klassworks.ignored));
        t.user("klass.load_subjects", c -> Json.obj("subjects", subjects(c.store, Klasses.klass(c, "klassID"))));
        t.user("klass.add_subject", Klassworks::saveSubject);
        t.user("klass.edit_subject", Klassworks::saveSubject);
        t.user("klass.delete_subject", Klassworks::deleteSubject);
        t.user("user.counts_klasswork", c -> {
            Map<String, Object> details = new LinkedHashMap<>();
            counts(c.store, c.user.id, details);
            return Json.obj("count_details", details);
        });
    }

    // ---- klasswork as KRKlasswork.build reads it, per viewer ----

    static boolean visible(Klasses.Klass k, Klasswork w, String userId, long now) {
        if (!k.members.containsKey(userId)) return false;
        if (w.userId.equals(userId)) return true;
        return w.status.equals("confirmed") && !w.scheduled(now) && Posts.reaches(k, w.lists.keySet(), userId);
    }

    /** The author and the klass's teachers see every child's work; a parent their own children's. */
    static boolean seesWork(Klasses.Klass k, Klasswork w, String studentId, String userId) {
        return w.userId.equals(userId) || Posts.moderates(k, userId) || Posts.children(k, userId).contains(studentId);
    }

    static Map<String, Object> counts(Klasswork w, Store store) {
        int sent = 0, done = 0, not = 0, corrected = 0;
        for (Work work : w.works.values()) {
            switch (work.lastStatus) {
                case "corrected": case "view_corrected": corrected++; sent++; break;
                case "sent": sent++; break;
                case "done": done++; break;
                case "notdo": not++; break;
                default: break;
            }
        }
        return Json.obj("views_count", w.views.size(), "comments_count", Posts.validComments(store, w.id), "attachments_count", w.attachments.size(),
                "sent_count", sent, "done_count", done, "not_count", not, "corrected_count", corrected);
    }

    static Map<String, Object> workJson(Store store, Work work) {
        List<Object> history = new ArrayList<>();
        for (Entry e : work.history) history.add(e.toJson(store));
        Map<String, Object> json = Json.obj("last_status", work.lastStatus, "status_history", history);
        if (work.work != null) json.put("work", work.work.toJson(store));
        if (work.correction != null) json.put("correction", work.correction.toJson(store));
        return json;
    }

    static Map<String, Object> toJson(Store store, Klasswork w, String viewerId) {
        Klasses.Klass k = store.klasses.get(w.klassId);
        Map<String, Object> works = new LinkedHashMap<>();
        for (Map.Entry<String, Work> e : w.works.entrySet()) {
            if (seesWork(k, w, e.getKey(), viewerId)) works.put(e.getKey(), workJson(store, e.getValue()));
        }
        Map<String, Object> json = Json.obj("id", w.id, "klassID", w.klassId, "userID", w.userId, "user", store.users.get(w.userId).toJson(),
                "title", w.title, "text", w.text, "date", w.date, "status", w.status, "points_type", w.pointsType, "points", w.points,
                "require_reply", w.requireReply, "is_scheduled", w.scheduled(System.currentTimeMillis()), "is_edited", w.editedAt != null,
                "lists", w.lists, "students", w.students, "works", works, "attachments", Posts.attachmentsJson(w.attachments));
        json.putAll(counts(w, store));
        if (w.formattedText != null) json.put("formatted_text", w.formattedText);
        Subject subject = w.subjectId == null ? null : store.klassworks.subjects.get(w.subjectId);
        if (subject != null) json.put("subject", subject.toJson());
        if (w.dueDate != null) json.put("due_date", w.dueDate);
        if (w.scheduledAt != null) json.put("scheduled_at", w.scheduledAt);
        if (w.editedAt != null) {
            json.put("edited_at", w.editedAt);
            json.put("edited_by", w.editedBy);
        }
        double sum = 0;
        int scored = 0;
        for (Work work : w.works.values()) {
            if (!w.pointsType.equals("numbers") || work.correction == null || !work.lastStatus.contains("corrected")) continue;
            try {
                sum += Double.parseDouble(work.correction.points.replace(',', '.'));
                scored++;
            } catch (NumberFormatException ignored) {
                // a correction without a score
            }
        }
        if (scored > 0) json.put("average_score", sum / scored);
        return json;
    }

    static Klasswork klasswork(Api.Call c, String idParam) throws Api.Error {
        Klasswork w = c.store.klassworks.klassworks.get(c.param(idParam, ""));
        Klasses.Klass k = w == null ? null : c.store.klasses.get(w.klassId);
        if (k == null || !visible(k, w, c.user.id, System.currentTimeMillis())) throw Api.notFound("klasswork");
        return w;
    }

    static Klasses.Klass klassOf(Api.Call c, Klasswork w) {
        return c.store.klasses.get(w.klassId);
    }

    /** Sends each member who sees the klasswork (but the one acting) the event built for them; null sends nothing. */
    static void notifyKlasswork(Api.Call c, Klasswork w, java.util.function.Function<String, Map<String, Object>> event) {
        Klasses.Klass k = klassOf(c, w);
        long now = System.currentTimeMillis();
        for (String memberId : k.members.keySet()) {
            if (memberId.equals(c.user.id) || !visible(k, w, memberId, now)) continue;
            Map<String, Object> json = event.apply(memberId);
            if (json != null) c.server.notifyUsers(List.of(memberId), json);
        }
    }

    static void notifyWork(Api.Call c, Klasswork w, String studentId) {
        Klasses.Klass k = klassOf(c, w);
        Map<String, Object> counts = counts(w, c.store);
        Map<String, Object> work = workJson(c.store, w.work(studentId));
        notifyKlasswork(c, w, memberId -> seesWork(k, w, studentId, memberId) ? Json.obj("event", "klasswork_update", "klassID", w.klassId,
                "klassworkID", w.id, "studentID", studentId, "counts", counts, "work", work) : null);
    }

    // ---- reading ----

    static Object history(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        String filter = c.param("filter", "all");
        String subjectId = c.param("subjectID");
        long from = Posts.from(c), now = System.currentTimeMillis();
        List<Klasswork> found = new ArrayList<>();
        for (Klasswork w : c.store.klassworks.klassworks.values()) {
            if (!w.klassId.equals(k.id) || !visible(k, w, c.user.id, now)) continue;
            if (subjectId != null && !subjectId.equals(w.subjectId)) continue;
            if (!filter.equals("scheduled") && w.date >= from) continue;
            if (matches(k, w, filter, c.user.id, now)) found.add(w);
        }
        found.sort(Comparator.comparingLong((Klasswork w) -> w.date).reversed());
        Map<String, Object> klassworks = new LinkedHashMap<>();
        for (Klasswork w : found) {
            if (klassworks.size() == Posts.PAGE && !filter.equals("scheduled")) break;
            klassworks.put(w.id, toJson(c.store, w, c.user.id));
        }
        return Json.obj("klassworks", klassworks);
    }

    private static boolean matches(Klasses.Klass k, Klasswork w, String filter, String userId, long now) {
        boolean published = w.status.equals("confirmed") && !w.scheduled(now);
        switch (filter) {
            case "draft": return w.status.equals("draft") && w.userId.equals(userId);
            case "scheduled": return w.status.equals("confirmed") && w.scheduled(now) && w.userId.equals(userId);
            case "read": return published && !w.userId.equals(userId) && !w.views.containsKey(userId);
            case "correct": return published && Posts.moderates(k, userId) && w.works.values().stream().anyMatch(x -> x.lastStatus.equals("sent"));
            case "todo": return published && toDo(k, w, userId) > 0;
            default: return published;
        }
    }

    /** How many of the user's children still have this klasswork to do. */
    static int toDo(Klasses.Klass k, Klasswork w, String userId) {
        int n = 0;
        for (String child : Posts.children(k, userId)) {
            if (w.students.contains(child) && TO_DO.contains(w.last(child))) n++;
        }
        return n;
    }

    static Object load(Api.Call c) throws Api.Error {
        Klasses.klass(c, "klassID");
        return Json.obj("klasswork", toJson(c.store, klasswork(c, "klassworkID"), c.user.id));
    }

    static Object mark(Api.Call c, Map<String, Long> marks) throws Api.Error {
        marks.put(Klasses.klass(c, "id").id + "/" + c.user.id, System.currentTimeMillis());
        return Json.obj();
    }

    // ---- setting klasswork ----

    /** klasswork.send and klasswork.update (KRKlasswork.send). */
    static Object send(Api.Call c) throws Api.Error {
        boolean isNew = c.method.equals("klasswork.send");
        Klasswork w;
        Klasses.Klass k;
        if (isNew) {
            k = Klasses.klass(c, "klassID");
            Posts.checkCanPost(k, c.user.id);
            w = new Klasswork();
            w.id = Store.newId();
            w.klassId = k.id;
            w.userId = c.user.id;
        } else {
            w = klasswork(c, "klassworkID");
            k = klassOf(c, w);
            if (k.closed || !w.userId.equals(c.user.id)) throw Api.forbidden("Only the author can change this klasswork.");
        }
        String title = c.param("title", "");
        String subjectId = c.param("subjectID");
        if (subjectId != null) {
            Subject subject = c.store.klassworks.subjects.get(subjectId);
            if (subject == null || !subject.klassId.equals(k.id)) throw Api.notFound("subject");
        }
        String status = c.param("status", "confirmed");
        if (!status.equals("draft") && !status.equals("confirmed")) throw Api.refused("invalid_status", "This klasswork status does not exist.");
        String pointsType = c.param("points_type", "none");
        if (!POINTS_TYPES.contains(pointsType)) throw Api.refused("invalid_points_type", "This kind of score does not exist.");
        double points;
        try {
            points = Double.parseDouble(c.param("points", "0"));
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_points", "The score is not a number.");
        }
        if (pointsType.equals("numbers") && !(points > 0)) throw Api.refused("invalid_points", "Please enter the highest score.");
        boolean requireReply = c.bool("require_reply", false);
        if (requireReply) Posts.checkRule(k, "klasswork_student_work", "Asking for the students' work");
        Map<String, String> lists = Posts.lists(c, k);
        Map<String, Posts.Attachment> attachments = new LinkedHashMap<>(w.attachments);
        Posts.attach(c, k, "klassworks", attachments);

        long now = System.currentTimeMillis();
        boolean wasVisible = !isNew && w.status.equals("confirmed") && !w.scheduled(now);
        w.title = title;
        w.text = c.param("text", "").trim();
        w.formattedText = c.param("formatted_text");
        w.subjectId = subjectId;
        w.status = status;
        w.pointsType = pointsType;
        w.points = pointsType.equals("none") ? 0 : points;
        w.requireReply = requireReply;
        w.dueDate = Posts.time(c, "due_date");
        w.lists = lists;
        w.attachments.clear();
        w.attachments.putAll(attachments);
        // The children it is for: all of the klass's, or those of its groups.
        w.students = new ArrayList<>();
        for (String child : Students.childIds(k)) {
            boolean inGroups = lists.isEmpty();
            for (String listId : lists.keySet()) inGroups |= k.groups.get(listId).members.contains(child);
            if (inGroups) w.students.add(child);
        }
        if (isNew || !wasVisible) {
            Long scheduledAt = Posts.time(c, "scheduled_at");
            w.scheduledAt = scheduledAt != null && scheduledAt > now ? scheduledAt : null;
            w.date = w.scheduledAt != null ? w.scheduledAt : now;
        }
        if (wasVisible) {
            w.editedAt = now;
            w.editedBy = c.user.id;
        }
        c.store.klassworks.klassworks.put(w.id, w);
        if (w.status.equals("confirmed") && !w.scheduled(now)) {
            k.lastActivityDate = Math.max(k.lastActivityDate, w.date);
            notifyKlasswork(c, w, memberId -> Json.obj("event", "klasswork", "klassID", w.klassId, "klassworkID", w.id,
                    "new", !wasVisible, "klasswork", toJson(c.store, w, memberId)));
        }
        StandInServer.log("klasswork " + w.id + " (" + w.status + ", " + w.students.size() + " students) in klass " + k.id + " by " + c.user.id);
        return Json.obj("klasswork", toJson(c.store, w, c.user.id));
    }

    static Object delete(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Klasses.Klass k = klassOf(c, w);
        if (k.closed || !(w.userId.equals(c.user.id) || Posts.administers(k, c.user.id))) {
            throw Api.forbidden("Only the author or the klass's admins can delete this klasswork.");
        }
        notifyKlasswork(c, w, memberId -> Json.obj("event", "klasswork_deleted", "klassID", w.klassId, "klassworkID", w.id));
        c.store.klassworks.klassworks.remove(w.id);
        c.store.posts.comments.values().removeIf(cm -> cm.objectId.equals(w.id));
        Posts.forget(c.store, w.attachments);
        for (Work work : w.works.values()) {
            if (work.work != null) Posts.forget(c.store, work.work.attachments);
            if (work.correction != null) Posts.forget(c.store, work.correction.attachments);
        }
        return Json.obj();
    }

    // ---- views and reminders ----

    /** The reader has seen it; for a parent, each of their children that had not started moves to "viewed". */
    static Object view(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Klasses.Klass k = klassOf(c, w);
        if (!w.userId.equals(c.user.id)) {
            w.views.putIfAbsent(c.user.id, System.currentTimeMillis());
            for (String child : Posts.children(k, c.user.id)) {
                if (!w.students.contains(child) || !w.last(child).equals("none")) continue;
                addStatus(c, w, child, "viewed");
                notifyWork(c, w, child);
            }
        }
        return Json.obj("count", w.views.size());
    }

    static Object views(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        if (!w.userId.equals(c.user.id) && !Posts.administers(klassOf(c, w), c.user.id)) {
            throw Api.forbidden("Only the author can see who viewed this klasswork.");
        }
        Map<String, Object> users = new LinkedHashMap<>();
        for (String userId : w.views.keySet()) users.put(userId, c.store.users.get(userId).toJson());
        return Json.obj("klasswork", toJson(c.store, w, c.user.id), "views", w.views, "replies", Json.obj(), "views2", users);
    }

    /** The stand-in sends no push notification: it answers how many children still have it to do. */
    static Object remind(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        if (!w.userId.equals(c.user.id) && !Posts.administers(klassOf(c, w), c.user.id)) throw Api.forbidden("Only the author can send a reminder.");
        int toDo = 0;
        for (String child : w.students) if (TO_DO.contains(w.last(child))) toDo++;
        StandInServer.log("reminder for klasswork " + w.id + " about " + toDo + " students");
        return Json.obj("count", toDo);
    }

    // ---- a child's work ----

    private static String student(Api.Call c, Klasswork w) throws Api.Error {
        String studentId = c.required("studentID", "Please choose a student.");
        if (!w.students.contains(studentId)) throw Api.notFound("student");
        if (!seesWork(klassOf(c, w), w, studentId, c.user.id)) throw Api.forbidden("This is not your child's work.");
        return studentId;
    }

    private static Entry addStatus(Api.Call c, Klasswork w, String studentId, String status) {
        Entry e = new Entry();
        e.klassworkId = w.id;
        e.userId = c.user.id;
        e.studentId = studentId;
        e.type = "status";
        e.status = status;
        Work work = w.work(studentId);
        work.history.add(e);
        work.lastStatus = status;
        return e;
    }

    private static Object workAnswer(Api.Call c, Klasswork w, String studentId) {
        notifyWork(c, w, studentId);
        return Json.obj("studentID", studentId, "work", workJson(c.store, w.work(studentId)), "counts", counts(w, c.store));
    }

    static Object loadWork(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        return Json.obj("work", workJson(c.store, w.works.getOrDefault(student(c, w), new Work())));
    }

    /** mark_status sets done, not to do, viewed or "correction seen"; undo_status takes the last such mark back. */
    static Object status(Api.Call c, boolean mark) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Klasses.Klass k = klassOf(c, w);
        String studentId = student(c, w);
        String status = c.required("status", "Please choose a status.");
        Work work = w.work(studentId);
        if (k.closed) throw Api.forbidden("This klass is closed.");
        if (mark) {
            boolean parent = Posts.children(k, c.user.id).contains(studentId);
            switch (status) {
                case "done":
                    if (w.requireReply) throw Api.refused("work_required", "This klasswork asks for the student's work.");
                    break;
                case "notdo": case "viewed":
                    break;
                case "view_corrected":
                    if (!parent || !work.lastStatus.equals("corrected")) throw Api.refused("not_corrected", "This work has not been corrected yet.");
                    break;
                default:
                    throw Api.refused("invalid_status", "This status can't be set here.");
            }
            addStatus(c, w, studentId, status);
        } else {
            if (!work.lastStatus.equals(status) || work.history.isEmpty()) throw Api.refused("nothing_to_undo", "There is nothing to undo.");
            work.history.remove(work.history.size() - 1);
            work.lastStatus = work.history.isEmpty() ? "none" : work.history.get(work.history.size() - 1).status;
        }
        return workAnswer(c, w, studentId);
    }

    /** add_work / edit_work: the family hands in work ("work"), or a teacher corrects it ("correction"); either as a draft or done. */
    static Object saveWork(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Klasses.Klass k = klassOf(c, w);
        String studentId = student(c, w);
        Work work = w.work(studentId);
        String type = c.param("type", "work");
        boolean draft = c.param("status", "done").equals("draft");
        if (k.closed) throw Api.forbidden("This klass is closed.");
        Entry e;
        if (type.equals("work")) {
            if (!Posts.children(k, c.user.id).contains(studentId)) throw Api.forbidden("Only the student's family can hand in this work.");
            if (!w.requireReply) throw Api.refused("no_work_asked", "This klasswork does not ask for the student's work: mark it done instead.");
            if (work.lastStatus.contains("corrected")) throw Api.refused("already_corrected", "This work has already been corrected.");
            e = work.work;
        } else if (type.equals("correction")) {
            if (!Posts.moderates(k, c.user.id)) throw Api.forbidden("Only the klass's teachers can correct work.");
            e = work.correction;
        } else {
            throw Api.refused("invalid_type", "This kind of work does not exist.");
        }
        String workId = c.param("workID");
        if (c.method.equals("klasswork.edit_work") && (e == null || !e.id.equals(workId))) throw Api.notFound("work");
        String text = c.param("text", "").trim();
        String points = c.param("points", "").trim();
        if (type.equals("correction") && !draft && w.pointsType.equals("numbers") && !points.isEmpty()) {
            double score;
            try {
                score = Double.parseDouble(points.replace(',', '.'));
            } catch (NumberFormatException x) {
                throw Api.refused("invalid_score", "The score must be a number.");
            }
            if (score < 0 || score > w.points) {
                throw Api.refused("invalid_score", "The score must be between 0 and " + (w.points == Math.rint(w.points) ? String.valueOf((long) w.points) : String.valueOf(w.points)) + ".");
            }
        }
        Map<String, Posts.Attachment> attachments = new LinkedHashMap<>();
        if (e != null) attachments.putAll(e.attachments);
        if (type.equals("work") && !draft && text.isEmpty() && attachments.isEmpty() && c.uploads("files").isEmpty()) {
            throw Api.refused("empty_work", "Please write a note or add the work as an attachment.");
        }
        Posts.attach(c, k, "works", attachments);
        if (e == null) {
            e = new Entry();
            e.klassworkId = w.id;
            e.studentId = studentId;
            e.type = type;
        } else {
            e.editedAt = System.currentTimeMillis();
            e.editedBy = c.user.id;
        }
        e.userId = c.user.id;
        e.text = text;
        e.formattedText = c.param("formatted_text");
        e.points = type.equals("correction") ? points : "";
        e.attachments.clear();
        e.attachments.putAll(attachments);
        if (type.equals("work")) {
            e.status = draft ? "draft" : "sent";
            work.work = e;
            if (!draft || !work.lastStatus.equals("draft")) addStatus(c, w, studentId, e.status);
        } else {
            e.status = draft ? "draft" : "corrected";
            work.correction = e;
            if (!draft) addStatus(c, w, studentId, "corrected");
        }
        return workAnswer(c, w, studentId);
    }

    // ---- comments (Posts.Comment with the object type "klasswork") ----

    static void notifyComment(Api.Call c, Klasswork w, Posts.Comment cm, boolean isNew) {
        int count = Posts.validComments(c.store, w.id);
        notifyKlasswork(c, w, memberId -> Json.obj("event", "klasswork_comment", "klassID", w.klassId, "klassworkID", w.id,
                "commentID", cm.id, "comments_count", count, "new", isNew, "comment", cm.toJson(c.store)));
    }

    static Object addComment(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Klasses.Klass k = klassOf(c, w);
        Posts.checkCanComment(k, c.user.id);
        Posts.Comment cm = new Posts.Comment();
        cm.id = Store.newId();
        cm.klassId = k.id;
        cm.objectId = w.id;
        cm.objectType = "klasswork";
        cm.userId = c.user.id;
        cm.text = Posts.commentText(c);
        c.store.posts.comments.put(cm.id, cm);
        notifyComment(c, w, cm, true);
        return Json.obj("comment", cm.toJson(c.store), "comments_count", Posts.validComments(c.store, w.id));
    }

    static Object editComment(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Posts.Comment cm = Posts.comment(c, c.param("commentID"), w.id);
        if (!cm.userId.equals(c.user.id) || klassOf(c, w).closed) throw Api.forbidden("Only its author can change this comment.");
        cm.text = Posts.commentText(c);
        notifyComment(c, w, cm, false);
        return Json.obj("comment", cm.toJson(c.store), "comments_count", Posts.validComments(c.store, w.id));
    }

    static Object deleteComment(Api.Call c) throws Api.Error {
        Klasswork w = klasswork(c, "klassworkID");
        Klasses.Klass k = klassOf(c, w);
        Posts.Comment cm = Posts.comment(c, c.param("commentID"), w.id);
        if (k.closed || !(cm.userId.equals(c.user.id) || Posts.moderates(k, c.user.id))) {
            throw Api.forbidden("Only its author or the klass's teachers can delete this comment.");
        }
        c.store.posts.comments.remove(cm.id);
        int count = Posts.validComments(c.store, w.id);
        notifyKlasswork(c, w, memberId -> Json.obj("event", "klasswork_comment_deleted", "klassID", w.klassId, "klassworkID", w.id,
                "commentID", cm.id, "comments_count", count));
        return Json.obj("comments_count", count);
    }

    // ---- subjects ----

    static Map<String, Object> subjects(Store store, Klasses.Klass k) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Subject s : store.klassworks.subjects.values()) if (s.klassId.equals(k.id)) json.put(s.id, s.toJson());
        return json;
    }

    static Object saveSubject(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        Posts.checkCanPost(k, c.user.id);
        Subject s;
        if (c.method.equals("klass.add_subject")) {
            s = new Subject();
            s.id = Store.newId();
            s.klassId = k.id;
        } else {
            s = c.store.klassworks.subjects.get(c.param("subjectID", ""));
            if (s == null || !s.klassId.equals(k.id)) throw Api.notFound("subject");
        }
        String name = c.required("name", "Please enter the subject's name.");
        String color = c.param("color", "#7F8C8D").trim();
        if (!color.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) throw Api.refused("invalid_color", "Please choose a colour.");
        for (Subject other : c.store.klassworks.subjects.values()) {
            if (other != s && other.klassId.equals(k.id) && other.name.equalsIgnoreCase(name)) {
                throw Api.refused("subject_exists", "This klass already has a subject with this name.");
            }
        }
        s.name = name;
        s.color = color;
        c.store.klassworks.subjects.put(s.id, s);
        return Json.obj("subjects", subjects(c.store, k), "subject", s.toJson());
    }

    static Object deleteSubject(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        Posts.checkCanPost(k, c.user.id);
        Subject s = c.store.klassworks.subjects.get(c.param("subjectID", ""));
        if (s == null || !s.klassId.equals(k.id)) throw Api.notFound("subject");
        c.store.klassworks.subjects.remove(s.id);
        for (Klasswork w : c.store.klassworks.klassworks.values()) if (s.id.equals(w.subjectId)) w.subjectId = null;
        return Json.obj("subjects", subjects(c.store, k));
    }

    // ---- counts ----

    static void counts(Store store, String userId, Map<String, Object> details) {
        long now = System.currentTimeMillis();
        for (Klasses.Klass k : store.klasses.values()) {
            if (!k.members.containsKey(userId)) continue;
            long ignored = store.klassworks.ignored.getOrDefault(k.id + "/" + userId, 0L);
            long commentsMarked = store.klassworks.commentsMarked.getOrDefault(k.id + "/" + userId, 0L);
            int toDo = 0, correct = 0, read = 0, drafts = 0, scheduled = 0, comments = 0;
            for (Klasswork w : store.klassworks.klassworks.values()) {
                if (!w.klassId.equals(k.id) || !visible(k, w, userId, now)) continue;
                if (w.userId.equals(userId) && w.status.equals("draft")) drafts++;
                else if (w.userId.equals(userId) && w.scheduled(now)) scheduled++;
                if (!matches(k, w, "all", userId, now)) continue;
                if (w.date > ignored && toDo(k, w, userId) > 0) toDo++;
                if (matches(k, w, "correct", userId, now)) correct++;
                if (matches(k, w, "read", userId, now)) read++;
            }
            for (Posts.Comment cm : store.posts.comments.values()) {
                if (!cm.klassId.equals(k.id) || !cm.objectType.equals("klasswork") || cm.userId.equals(userId) || cm.date <= commentsMarked) continue;
                Klasswork w = store.klassworks.klassworks.get(cm.objectId);
                if (w != null && visible(k, w, userId, now)) comments++;
            }
            Posts.count(details, "do_klasswork", k.id, toDo);
            Posts.count(details, "correct_klasswork", k.id, correct);
            Posts.count(details, "read_klasswork", k.id, read);
            Posts.count(details, "draft_klasswork", k.id, drafts);
            Posts.count(details, "scheduled_klasswork", k.id, scheduled);
            Posts.count(details, "unread_klasswork_comments", k.id, comments);
        }
    }
}

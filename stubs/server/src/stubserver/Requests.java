// Stand-in for the app's backend server (HTTP API + XMPP): requests between families and teachers
// (absence, lateness, care, question, appointment) and the teachers' time slots for appointments.
// A family asks for an appointment in a free slot of a teacher (confirmed at once) or without one
// (pending); the teacher then suggests slots (awaiting the family's answer), the family picks one
// or asks for others; either side may cancel. A slot taken by a live appointment is not offered.
// Requests are answered per viewer (KRRequest.build, "is_viewed"); the parties hear of changes over
// XMPP (request, request_deleted) as KRClient.processStanza reads them.
package stubserver;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Requests {

    private Requests() {
    }

    static final List<String> TYPES = List.of("absence", "lateness", "care", "appointment", "question", "information");
    /** Statuses of an appointment that still holds its slot. */
    static final List<String> LIVE = List.of("pending", "approved", "awaitingresponse");

    static final class State {
        final Map<String, Request> requests = new LinkedHashMap<>();
        final Map<String, Availability> availabilities = new LinkedHashMap<>();
    }

    static final class Request {
        String id;
        String klassId;
        String userId;
        String type;
        String text = "";
        String status = "pending";
        int urgency;
        long date = System.currentTimeMillis();
        Long startDate;
        Long endDate;
        String availabilityId;
        String response = "";
        Long respondedAt;
        String respondedBy = "";
        String cancelMessage = "";
        Long cancelledAt;
        String cancelledBy = "";
        Long editedAt;
        String editedBy = "";
        List<String> recipients = new ArrayList<>();
        List<String> students = new ArrayList<>();
        final Map<String, Long> views = new LinkedHashMap<>();

        boolean isParty(String userId) {
            return this.userId.equals(userId) || recipients.contains(userId);
        }
    }

    /** A teacher's time slot: free for any family (no request), or suggested for one request. */
    static final class Availability {
        String id;
        String klassId;
        String userId;
        String requestId;
        long start;
        long end;
        long day;

        Map<String, Object> toJson() {
            Map<String, Object> json = Json.obj("id", id, "klassID", klassId, "userID", userId, "day", day, "start", start, "end", end,
                    "duration", (int) ((end - start) / 60000));
            if (requestId != null) json.put("requestID", requestId);
            return json;
        }
    }

    static void register(Api.Table t) {
        t.user("klass.requests", Requests::history);
        t.user("klass.load_request", c -> Json.obj("request", toJson(request(c), c.user.id)));
        t.user("request.send", Requests::send);
        t.user("request.update", Requests::send);
        t.user("request.view", Requests::view);
        t.user("request.confirm", Requests::confirm);
        t.user("request.confirm_date", Requests::confirmDate);
        t.user("request.suggest_date", Requests::suggestDate);
        t.user("request.cancel", Requests::cancel);
        t.user("request.delete", Requests::delete);
        t.user("request.load_availabilities", Requests::requestAvailabilities);
        t.user("klass.load_availabilities", Requests::availabilities);
        t.user("klass.add_availabilities_new", Requests::addAvailabilities);
        t.user("klass.remove_availabilities", Requests::removeAvailabilities);
        t.user("klass.remove_availability", Requests::removeAvailability);
        t.user("user.counts_requests", c -> {
            Map<String, Object> details = new LinkedHashMap<>();
            counts(c.store, c.user.id, details);
            return Json.obj("count_details", details);
        });
    }

    // ---- requests as KRRequest.build reads them ----

    static Map<String, Object> toJson(Request r, String viewerId) {
        Map<String, Object> json = Json.obj("id", r.id, "klassID", r.klassId, "userID", r.userId, "type", r.type, "text", r.text,
                "status", r.status, "urgency", r.urgency, "date", r.date, "recipients", r.recipients, "students", r.students,
                "response", r.response, "responded_by", r.respondedBy, "cancel_message", r.cancelMessage, "cancelled_by", r.cancelledBy,
                "is_edited", r.editedAt != null, "edited_by", r.editedBy,
                "is_viewed", r.userId.equals(viewerId) || r.views.containsKey(viewerId));
        if (r.views.containsKey(viewerId)) json.put("viewed_at", r.views.get(viewerId));
        if (r.startDate != null) json.put("start_date", r.startDate);
        if (r.endDate != null) json.put("end_date", r.endDate);
        if (r.availabilityId != null) json.put("availabilityID", r.availabilityId);
        if (r.respondedAt != null) json.put("responded_at", r.respondedAt);
        if (r.cancelledAt != null) json.put("cancelled_at", r.cancelledAt);
        if (r.editedAt != null) json.put("edited_at", r.editedAt);
        return json;
    }

    static boolean visible(Klasses.Klass k, Request r, String userId) {
        return k.members.containsKey(userId) && (r.isParty(userId) || Posts.administers(k, userId));
    }

    /** The teacher's side of a request: a teacher who is one of its parties, or a klass admin. */
    static boolean teacherSide(Klasses.Klass k, Request r, String userId) {
        return Posts.moderates(k, userId) && (r.isParty(userId) || Posts.administers(k, userId));
    }

    static Request request(Api.Call c) throws Api.Error {
        Request r = c.store.requests.requests.get(c.param("requestID", ""));
        Klasses.Klass k = r == null ? null : c.store.klasses.get(r.klassId);
        if (k == null || !visible(k, r, c.user.id)) throw Api.notFound("request");
        return r;
    }

    static void notifyParties(Api.Call c, Request r, boolean isNew) {
        for (String userId : parties(r)) {
            if (userId.equals(c.user.id)) continue;
            c.server.notifyUsers(List.of(userId), Json.obj("event", "request", "klassID", r.klassId, "requestID", r.id, "new", isNew,
                    "request", toJson(r, userId)));
        }
    }

    private static Set<String> parties(Request r) {
        Set<String> parties = new LinkedHashSet<>();
        parties.add(r.userId);
        parties.addAll(r.recipients);
        return parties;
    }

    private static Object answer(Api.Call c, Request r, boolean isNew) {
        notifyParties(c, r, isNew);
        return Json.obj("request", toJson(r, c.user.id));
    }

    // ---- reading ----

    static Object history(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        String filter = c.param("filter", "all");
        long from = Posts.from(c), now = System.currentTimeMillis();
        List<Request> found = new ArrayList<>();
        for (Request r : c.store.requests.requests.values()) {
            if (!r.klassId.equals(k.id) || !visible(k, r, c.user.id) || r.date >= from) continue;
            if (matches(k, r, filter, c.user.id, now)) found.add(r);
        }
        found.sort(Comparator.comparingLong((Request r) -> r.date).reversed());
        Map<String, Object> requests = new LinkedHashMap<>();
        for (Request r : found.subList(0, Math.min(Posts.PAGE, found.size()))) requests.put(r.id, toJson(r, c.user.id));
        return Json.obj("requests", requests);
    }

    private static boolean matches(Klasses.Klass k, Request r, String filter, String userId, long now) {
        boolean appointment = r.type.equals("appointment");
        switch (filter) {
            case "unprocessed": return r.status.equals("pending") && teacherSide(k, r, userId);
            case "unread": return !r.userId.equals(userId) && r.recipients.contains(userId) && !r.views.containsKey(userId);
            case "appointment_upcoming": return appointment && r.status.equals("approved") && r.startDate != null && r.startDate >= now;
            case "appointment_past": return appointment && r.status.equals("approved") && r.startDate != null && r.startDate < now;
            case "appointment_pending": return appointment && (r.status.equals("pending") || r.status.equals("awaitingresponse"));
            case "all": return true;
            default: return r.type.equals(filter);
        }
    }

    // ---- sending and answering ----

    /** request.send and request.update (KRRequest.send). */
    static Object send(Api.Call c) throws Api.Error {
        boolean isNew = c.method.equals("request.send");
        Request r;
        Klasses.Klass k;
        if (isNew) {
            k = Klasses.klass(c, "klassID");
            r = new Request();
            r.id = Store.newId();
            r.klassId = k.id;
            r.userId = c.user.id;
        } else {
            r = request(c);
            k = c.store.klasses.get(r.klassId);
            if (!r.userId.equals(c.user.id) || !r.status.equals("pending")) throw Api.forbidden("Only its author can change a request, while it is pending.");
        }
        boolean parent = Posts.isParent(k, c.user.id), teacher = Posts.moderates(k, c.user.id);
        if (k.closed || !(parent || teacher)) throw Api.forbidden("You can't send requests in this klass.");
        String type = c.param("type", "");
        if (!TYPES.contains(type)) throw Api.refused("invalid_type", "This kind of request does not exist.");
        String text = c.param("text", "").trim();
        List<String> recipients = ids(c, "recipients"), students = ids(c, "students");
        if (recipients.isEmpty()) throw Api.refused("missing_recipients", "Please choose who the request is for.");
        for (String id : recipients) {
            if (!k.members.containsKey(id) || id.equals(c.user.id)) throw Api.refused("invalid_recipient", "Please choose members of the klass.");
            if (parent && !Posts.moderates(k, id)) throw Api.refused("invalid_recipient", "A request goes to the klass's teachers.");
        }
        Set<String> allowed = parent ? Posts.children(k, c.user.id) : Students.childIds(k);
        for (String id : students) if (!allowed.contains(id)) throw Api.refused("invalid_student", "Please choose your child.");
        if (students.isEmpty() && !type.equals("question") && !type.equals("information")) {
            throw Api.refused("missing_students", "Please choose the student this request is about.");
        }
        if (text.isEmpty() && (type.equals("question") || type.equals("information"))) throw Api.refused("missing_text", "Please write your question.");
        Long start = Posts.time(c, "start_date"), end = Posts.time(c, "end_date");
        if (type.equals("absence") || type.equals("care") || type.equals("lateness")) {
            if (start == null) throw Api.refused("missing_start_date", "Please choose the date.");
            if (end != null && end < start) throw Api.refused("invalid_dates", "The end must be after the start.");
        }
        String availabilityId = c.param("availabilityID");
        List<long[]> suggested = suggestedTimes(c);
        Availability slot = null;
        if (type.equals("appointment") && availabilityId != null) {
            slot = c.store.requests.availabilities.get(availabilityId);
            if (slot == null || !slot.klassId.equals(k.id) || slot.requestId != null || !recipients.contains(slot.userId)) throw Api.notFound("time slot");
            if (slot.start < System.currentTimeMillis() || takenBy(c.store, slot, r.id) != null) {
                throw Api.refused("slot_taken", "This time slot is no longer free. Please choose another one.");
            }
        }
        r.type = type;
        r.text = text;
        try {
            r.urgency = Integer.parseInt(c.param("urgency", "0").trim());
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_urgency", "The urgency is not valid.");
        }
        r.recipients = recipients;
        r.students = students;
        r.startDate = type.equals("appointment") ? null : start;
        r.endDate = type.equals("appointment") || type.equals("lateness") ? null : end;
        if (!isNew) {
            r.editedAt = System.currentTimeMillis();
            r.editedBy = c.user.id;
        }
        if (slot != null) {
            book(r, slot);
        } else if (type.equals("appointment") && teacher && !suggested.isEmpty()) {
            suggest(c, k, r, suggested);
            r.status = "awaitingresponse";
        }
        c.store.requests.requests.put(r.id, r);
        StandInServer.log("request " + r.id + " (" + r.type + ", " + r.status + ") in klass " + k.id + " by " + c.user.id);
        return answer(c, r, isNew);
    }

    private static List<String> ids(Api.Call c, String name) throws Api.Error {
        List<String> ids = new ArrayList<>();
        String value = c.param(name, "[]");
        try {
            for (Object id : (List<?>) Json.parse(value)) ids.add(String.valueOf(id));
        } catch (RuntimeException e) {
            throw Api.refused("invalid_" + name, "The request's " + name + " are not valid.");
        }
        return ids;
    }

    /** "suggested_times": [{start_date, day, end_date}] (KRAvailability.toJSON). */
    private static List<long[]> suggestedTimes(Api.Call c) throws Api.Error {
        List<long[]> times = new ArrayList<>();
        String value = c.param("suggested_times");
        if (value == null || value.trim().isEmpty()) return times;
        try {
            for (Object o : (List<?>) Json.parse(value)) {
                Map<?, ?> time = (Map<?, ?>) o;
                long start = ((Number) time.get("start_date")).longValue();
                long end = time.get("end_date") instanceof Number ? ((Number) time.get("end_date")).longValue() : start + 30 * 60000L;
                if (end <= start) throw Api.refused("invalid_time", "A time slot must end after it starts.");
                times.add(new long[]{start, end});
            }
        } catch (RuntimeException e) {
            throw Api.refused("invalid_suggested_times", "The suggested times are not valid.");
        }
        return times;
    }

    /** The teacher's suggested slots replace the request's earlier ones. */
    private static void suggest(Api.Call c, Klasses.Klass k, Request r, List<long[]> times) {
        c.store.requests.availabilities.values().removeIf(a -> r.id.equals(a.requestId));
        String teacher = Posts.moderates(k, c.user.id) ? c.user.id : r.recipients.get(0);
        for (long[] time : times) add(c, k, teacher, r.id, time[0], time[1]);
    }

    private static void book(Request r, Availability slot) {
        r.availabilityId = slot.id;
        r.startDate = slot.start;
        r.endDate = slot.end;
        r.status = "approved";
    }

    /** The live appointment holding a free slot, other than the given request. */
    static Request takenBy(Store store, Availability slot, String exceptRequestId) {
        for (Request r : store.requests.requests.values()) {
            if (slot.id.equals(r.availabilityId) && LIVE.contains(r.status) && !r.id.equals(exceptRequestId)) return r;
        }
        return null;
    }

    static Object view(Api.Call c) throws Api.Error {
        Request r = request(c);
        if (!r.userId.equals(c.user.id)) r.views.putIfAbsent(c.user.id, System.currentTimeMillis());
        Map<String, Object> details = new LinkedHashMap<>();
        counts(c.store, c.user.id, details);
        return Json.obj("unread_requests", details.get("unread_requests"));
    }

    /** The teacher accepts the request; for an appointment, by suggesting time slots (or with the one the family chose). */
    static Object confirm(Api.Call c) throws Api.Error {
        Request r = request(c);
        Klasses.Klass k = c.store.klasses.get(r.klassId);
        if (k.closed || !teacherSide(k, r, c.user.id)) throw Api.forbidden("Only the klass's teachers can answer this request.");
        if (!r.status.equals("pending") && !r.status.equals("awaitingresponse")) throw Api.refused("already_answered", "This request has already been answered.");
        if (r.type.equals("appointment")) {
            List<long[]> suggested = suggestedTimes(c);
            if (!suggested.isEmpty()) {
                suggest(c, k, r, suggested);
                r.status = "awaitingresponse";
            } else if (r.availabilityId != null && r.startDate != null) {
                r.status = "approved";
            } else {
                throw Api.refused("missing_suggested_times", "Please suggest at least one time slot.");
            }
        } else {
            r.status = "approved";
        }
        respond(c, r);
        return answer(c, r, false);
    }

    private static void respond(Api.Call c, Request r) {
        String response = c.param("response", "").trim();
        if (!response.isEmpty()) r.response = response;
        r.respondedAt = System.currentTimeMillis();
        r.respondedBy = c.user.id;
    }

    /** Either side fixes the appointment in one of the suggested slots, or in a free slot of its teacher. */
    static Object confirmDate(Api.Call c) throws Api.Error {
        Request r = request(c);
        Klasses.Klass k = c.store.klasses.get(r.klassId);
        if (k.closed || !r.isParty(c.user.id)) throw Api.forbidden("You can't answer this request.");
        if (!r.type.equals("appointment") || !LIVE.contains(r.status)) throw Api.refused("not_open", "This appointment can't be confirmed.");
        Availability slot = c.store.requests.availabilities.get(c.param("availabilityID", ""));
        if (slot == null || !slot.klassId.equals(k.id)) throw Api.refused("missing_slot", "Please choose a time slot.");
        boolean suggested = r.id.equals(slot.requestId), free = slot.requestId == null && parties(r).contains(slot.userId);
        if (!suggested && !free) throw Api.notFound("time slot");
        if (free && takenBy(c.store, slot, r.id) != null) throw Api.refused("slot_taken", "This time slot is no longer free. Please choose another one.");
        book(r, slot);
        respond(c, r);
        return answer(c, r, false);
    }

    /** The family asks for other slots: the suggested ones are dropped and the teacher gets the request again. */
    static Object suggestDate(Api.Call c) throws Api.Error {
        Request r = request(c);
        Klasses.Klass k = c.store.klasses.get(r.klassId);
        if (k.closed || !r.isParty(c.user.id) || teacherSide(k, r, c.user.id)) throw Api.forbidden("You can't answer this request.");
        if (!r.type.equals("appointment") || !r.status.equals("awaitingresponse")) throw Api.refused("not_open", "This appointment is not waiting for your answer.");
        c.store.requests.availabilities.values().removeIf(a -> r.id.equals(a.requestId));
        r.status = "pending";
        respond(c, r);
        return answer(c, r, false);
    }

    static Object cancel(Api.Call c) throws Api.Error {
        Request r = request(c);
        Klasses.Klass k = c.store.klasses.get(r.klassId);
        if (!r.isParty(c.user.id) && !Posts.administers(k, c.user.id)) throw Api.forbidden("You can't cancel this request.");
        if (r.status.equals("cancelled") || r.status.equals("rejected")) throw Api.refused("already_cancelled", "This request is already cancelled.");
        r.status = "cancelled";
        r.cancelMessage = c.param("text", "").trim();
        r.cancelledAt = System.currentTimeMillis();
        r.cancelledBy = c.user.id;
        c.store.requests.availabilities.values().removeIf(a -> r.id.equals(a.requestId));
        return answer(c, r, false);
    }

    static Object delete(Api.Call c) throws Api.Error {
        Request r = request(c);
        c.store.requests.requests.remove(r.id);
        c.store.requests.availabilities.values().removeIf(a -> r.id.equals(a.requestId));
        for (String userId : parties(r)) {
            if (!userId.equals(c.user.id)) c.server.notifyUsers(List.of(userId), Json.obj("event", "request_deleted", "klassID", r.klassId, "requestID", r.id));
        }
        return Json.obj();
    }

    // ---- time slots ----

    private static ZoneId zone(Api.Call c) {
        try {
            return ZoneId.of(c.param("tz", ZoneId.systemDefault().getId()));
        } catch (DateTimeException e) {
            return ZoneId.systemDefault();
        }
    }

    private static Availability add(Api.Call c, Klasses.Klass k, String userId, String requestId, long start, long end) {
        Availability a = new Availability();
        a.id = Store.newId();
        a.klassId = k.id;
        a.userId = userId;
        a.requestId = requestId;
        a.start = start;
        a.end = end;
        a.day = Instant.ofEpochMilli(start).atZone(zone(c)).toLocalDate().atStartOfDay(zone(c)).toInstant().toEpochMilli();
        c.store.requests.availabilities.put(a.id, a);
        return a;
    }

    private static Map<String, Object> json(List<Availability> list) {
        list.sort(Comparator.comparingLong(a -> a.start));
        Map<String, Object> json = new LinkedHashMap<>();
        for (Availability a : list) json.put(a.id, a.toJson());
        return json;
    }

    /** A klass's free slots between from_date and to_date (of one teacher with userID); a slot an appointment holds is left out. */
    static Object availabilities(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        String userId = c.param("userID"), requestId = c.param("requestID");
        Long from = Posts.time(c, "from_date"), to = Posts.time(c, "to_date");
        long now = System.currentTimeMillis();
        List<Availability> found = new ArrayList<>();
        for (Availability a : c.store.requests.availabilities.values()) {
            if (!a.klassId.equals(k.id) || a.requestId != null || (userId != null && !userId.equals(a.userId))) continue;
            if ((from != null && a.start < from) || (to != null && a.start > to)) continue;
            if (!a.userId.equals(c.user.id) && a.start < now) continue;
            if (takenBy(c.store, a, requestId) == null) found.add(a);
        }
        return Json.obj("availabilities", json(found));
    }

    /** The slots suggested for a request. */
    static Object requestAvailabilities(Api.Call c) throws Api.Error {
        Request r = request(c);
        List<Availability> found = new ArrayList<>();
        for (Availability a : c.store.requests.availabilities.values()) if (r.id.equals(a.requestId)) found.add(a);
        return Json.obj("availabilities", json(found));
    }

    private static List<Integer> days(Api.Call c) throws Api.Error {
        List<Integer> days = new ArrayList<>();
        try {
            for (Object d : (List<?>) Json.parse(c.param("days", "[]"))) days.add(((Number) d).intValue());
        } catch (RuntimeException e) {
            throw Api.refused("invalid_days", "The days are not valid.");
        }
        return days;
    }

    /** Sunday 0 ... Saturday 6, as the app sends the days of a repetition. */
    private static int weekday(ZonedDateTime t) {
        return t.getDayOfWeek().getValue() % 7;
    }

    /**
     * One slot from from_date to to_date, or the same hours on each chosen weekday ("days") until
     * repetitionEnds (else the klass's end, else a year); slots that overlap the teacher's others
     * are not added ("conflicted").
     */
    static Object addAvailabilities(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        if (k.closed || !Posts.moderates(k, c.user.id)) throw Api.forbidden("Only the klass's teachers can offer time slots.");
        Long from = Posts.time(c, "from_date"), to = Posts.time(c, "to_date");
        if (from == null || to == null) throw Api.refused("missing_dates", "Please choose when the time slot starts and ends.");
        if (to <= from) throw Api.refused("invalid_dates", "The time slot must end after it starts.");
        if (to < System.currentTimeMillis()) throw Api.refused("past_dates", "A time slot can't be in the past.");
        List<Integer> days = days(c);
        ZoneId zone = zone(c);
        ZonedDateTime first = Instant.ofEpochMilli(from).atZone(zone);
        List<long[]> slots = new ArrayList<>();
        if (days.isEmpty()) {
            slots.add(new long[]{from, to});
        } else {
            Long until = Posts.time(c, "repetitionEnds");
            if (until == null) until = k.endDate != null ? k.endDate : first.plusYears(1).toInstant().toEpochMilli();
            LocalDate last = Instant.ofEpochMilli(until).atZone(zone).toLocalDate();
            for (ZonedDateTime t = first; !t.toLocalDate().isAfter(last) && slots.size() < 400; t = t.plusDays(1)) {
                if (days.contains(weekday(t))) slots.add(new long[]{t.toInstant().toEpochMilli(), t.toInstant().toEpochMilli() + (to - from)});
            }
        }
        int added = 0, conflicted = 0;
        for (long[] slot : slots) {
            boolean overlaps = false;
            for (Availability a : c.store.requests.availabilities.values()) {
                if (a.klassId.equals(k.id) && a.userId.equals(c.user.id) && a.start < slot[1] && slot[0] < a.end) overlaps = true;
            }
            if (overlaps) {
                conflicted++;
            } else {
                add(c, k, c.user.id, null, slot[0], slot[1]);
                added++;
            }
        }
        StandInServer.log(added + " time slots added (" + conflicted + " conflicted) in klass " + k.id + " by " + c.user.id);
        return Json.obj("added", added, "conflicted", conflicted);
    }

    /** Removes the user's free slots starting between from_date and to_date (on the chosen weekdays); booked ones stay. */
    static Object removeAvailabilities(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        Long from = Posts.time(c, "from_date"), to = Posts.time(c, "to_date");
        if (from == null || to == null) throw Api.refused("missing_dates", "Please choose the dates.");
        List<Integer> days = days(c);
        ZoneId zone = zone(c);
        int removed = 0;
        for (Availability a : new ArrayList<>(c.store.requests.availabilities.values())) {
            if (!a.klassId.equals(k.id) || !a.userId.equals(c.user.id) || a.requestId != null || a.start < from || a.start > to) continue;
            if (!days.isEmpty() && !days.contains(weekday(Instant.ofEpochMilli(a.start).atZone(zone)))) continue;
            if (takenBy(c.store, a, null) != null) continue;
            c.store.requests.availabilities.remove(a.id);
            removed++;
        }
        return Json.obj("removed", removed);
    }

    static Object removeAvailability(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        Availability a = c.store.requests.availabilities.get(c.param("id", ""));
        if (a == null || !a.klassId.equals(k.id)) throw Api.notFound("time slot");
        if (!a.userId.equals(c.user.id) && !Posts.administers(k, c.user.id)) throw Api.forbidden("Only its teacher can remove this time slot.");
        if (takenBy(c.store, a, null) != null) throw Api.refused("slot_taken", "An appointment is booked in this time slot: cancel it first.");
        c.store.requests.availabilities.remove(a.id);
        return Json.obj();
    }

    // ---- counts ----

    static void counts(Store store, String userId, Map<String, Object> details) {
        long now = System.currentTimeMillis();
        for (Klasses.Klass k : store.klasses.values()) {
            if (!k.members.containsKey(userId)) continue;
            int unprocessed = 0, unread = 0, upcoming = 0, pending = 0;
            for (Request r : store.requests.requests.values()) {
                if (!r.klassId.equals(k.id) || !visible(k, r, userId)) continue;
                if (matches(k, r, "unprocessed", userId, now)) unprocessed++;
                if (matches(k, r, "unread", userId, now)) unread++;
                if (!r.isParty(userId)) continue;
                if (matches(k, r, "appointment_upcoming", userId, now)) upcoming++;
                if (matches(k, r, "appointment_pending", userId, now)) pending++;
            }
            Posts.count(details, "unprocessed_requests", k.id, unprocessed);
            Posts.count(details, "unread_requests", k.id, unread);
            Posts.count(details, "upcoming_appointments", k.id, upcoming);
            Posts.count(details, "pending_appointments", k.id, pending);
        }
    }
}

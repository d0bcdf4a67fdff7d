// Stand-in for the app's backend server (HTTP API + XMPP): attendance. A klass's teachers take roll
// calls (one in the morning and one later per day) of the klass's roster, each student present,
// late, or absent with or without excuse. Counts, students' absences and the attendance report are
// computed from the stored roll calls; the report is a CSV file that it would e-mail to the teacher
// (the e-mail is printed to its log, the file is served under /files/reports/).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Attendance {

    private Attendance() {
    }

    static final List<String> STATUSES = List.of("present", "late", "justified", "unjustified");

    /** One roll call of a klass: its day (yyyy-MM-dd), morning or not, and an item per roster student. */
    static final class Sheet {
        String id;
        String klassId;
        String day;
        boolean morning;
        long savedAt;
        final Map<String, Item> items = new LinkedHashMap<>();
    }

    static final class Item {
        String id;
        String studentId;
        String status;
        String note;
    }

    static void register(Api.Table t) {
        t.user("klass.load_attendance", Attendance::load);
        t.user("klass.insert_attendance", Attendance::insert);
        t.user("klass.delete_attendance", Attendance::delete);
        t.user("klass.load_attendance_items", Attendance::items);
        t.user("klass.sync_attendance_items", Attendance::sync);
        t.user("klass.attendance_report", Attendance::report);
    }

    // ---- JSON as KRKlassAttendance and KRKlassAttendanceItem read it ----

    private static Map<String, Object> toJson(Sheet s) {
        Map<String, Object> json = Json.obj("id", s.id, "klassID", s.klassId, "day", s.day, "is_done", true, "is_morning", s.morning);
        for (String status : STATUSES) json.put(status, 0);
        for (Item i : s.items.values()) json.put(i.status, (Integer) json.get(i.status) + 1);
        return json;
    }

    private static List<Object> toJson(Iterable<Item> items) {
        List<Object> json = new ArrayList<>();
        for (Item i : items) {
            Map<String, Object> item = Json.obj("id", i.id, "studentID", i.studentId, "status", i.status);
            if (i.note != null) item.put("note", i.note);
            json.add(item);
        }
        return json;
    }

    /** Absences (with or without excuse) and delays of one roster student, or of all with null. */
    static int[] counts(Klasses.Klass k, String studentId) {
        int[] counts = new int[2];
        for (Sheet s : k.attendances.values()) {
            for (Item i : s.items.values()) {
                if (studentId != null && !studentId.equals(i.studentId)) continue;
                if (i.status.equals("justified") || i.status.equals("unjustified")) counts[0]++;
                if (i.status.equals("late")) counts[1]++;
            }
        }
        return counts;
    }

    // ---- methods ----

    static Object load(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "id");
        String day = day(c);
        List<Object> sheets = new ArrayList<>();
        for (Sheet s : k.attendances.values()) if (s.day.equals(day)) sheets.add(toJson(s));
        return Json.obj("attendances", sheets);
    }

    /** Saves a roll call: the one named by attendanceID, else the one of that day and half, else a new one. */
    @SuppressWarnings("unchecked")
    static Object insert(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        String day = day(c);
        boolean morning = c.bool("is_morning", true);
        Sheet sheet = c.param("attendanceID") == null ? null : k.attendances.get(c.param("attendanceID"));
        if (c.param("attendanceID") != null && sheet == null) throw Api.notFound("roll call");
        for (Sheet s : k.attendances.values()) {
            if (sheet == null && s.day.equals(day) && s.morning == morning) sheet = s;
        }
        List<Object> items;
        try {
            items = (List<Object>) Json.parse(c.param("items", "[]"));
        } catch (RuntimeException e) {
            throw Api.refused("invalid_items", "The roll call is not valid.");
        }
        if (items.isEmpty()) throw Api.refused("missing_items", "There is no student to call. Please add the klass's students first.");
        Map<String, Item> saved = new LinkedHashMap<>();
        for (Object o : items) {
            Map<String, Object> json = o instanceof Map ? (Map<String, Object>) o : Map.of();
            Item item = new Item();
            item.id = Store.newId();
            item.studentId = json.get("studentID") instanceof String ? (String) json.get("studentID") : "";
            item.status = json.get("status") instanceof String ? (String) json.get("status") : "";
            item.note = json.get("note") instanceof String ? (String) json.get("note") : null;
            if (!k.roster.containsKey(item.studentId)) throw Api.notFound("student");
            if (!STATUSES.contains(item.status)) throw Api.refused("invalid_status", "Please mark each student present, late or absent.");
            saved.put(item.studentId, item);
        }
        if (sheet == null) {
            sheet = new Sheet();
            sheet.id = Store.newId();
            sheet.klassId = k.id;
        }
        sheet.day = day;
        sheet.morning = morning;
        sheet.savedAt = System.currentTimeMillis();
        sheet.items.clear();
        sheet.items.putAll(saved);
        k.attendances.put(sheet.id, sheet);
        if (k.settings instanceof Map) ((Map<String, Object>) k.settings).put("has_attendance", true);
        return Json.obj("attendance", toJson(sheet));
    }

    static Object delete(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "klassID");
        if (k.attendances.remove(c.param("attendanceID", "")) == null) throw Api.notFound("roll call");
        return Json.obj();
    }

    static Object items(Api.Call c) throws Api.Error {
        Sheet s = Klasses.staffKlass(c, "id").attendances.get(c.param("attendanceID", ""));
        if (s == null) throw Api.notFound("roll call");
        return Json.obj("attendances", toJson(s.items.values()));
    }

    /** What is already known of the day (from..to, epoch ms): the absences and delays of its last roll call. */
    static Object sync(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "id");
        String from, to;
        try {
            from = format(Long.parseLong(c.param("from", "")));
            to = format(Long.parseLong(c.param("to", "")));
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_period", "The period is not valid.");
        }
        Sheet last = null;
        for (Sheet s : k.attendances.values()) {
            if (s.day.compareTo(from) >= 0 && s.day.compareTo(to) <= 0 && (last == null || s.savedAt > last.savedAt)) last = s;
        }
        List<Item> known = new ArrayList<>();
        if (last != null) for (Item i : last.items.values()) if (!i.status.equals("present")) known.add(i);
        return Json.obj("attendances", toJson(known));
    }

    /** The report of a day ("day") or of whole months ("from".."to", yyyy-MM), as a CSV file sent by e-mail. */
    static Object report(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.staffKlass(c, "id");
        String from, to;
        if (c.param("day") != null) {
            from = to = day(c);
        } else {
            from = c.required("from", "Please choose the period.");
            to = c.required("to", "Please choose the period.");
            if (!from.matches("\\d{4}-\\d{2}") || !to.matches("\\d{4}-\\d{2}")) throw Api.refused("invalid_period", "The period is not valid.");
            if (from.compareTo(to) > 0) throw Api.refused("invalid_period", "The period must end after it starts.");
        }
        Map<String, int[]> rows = new LinkedHashMap<>();
        for (Students.KlassStudent s : k.roster.values()) rows.put(s.id, new int[4]);
        int calls = 0;
        for (Sheet s : k.attendances.values()) {
            String key = from.length() == 7 ? s.day.substring(0, 7) : s.day;
            if (key.compareTo(from) < 0 || key.compareTo(to) > 0) continue;
            calls++;
            for (Item i : s.items.values()) {
                int[] row = rows.get(i.studentId);
                if (row != null) row[STATUSES.indexOf(i.status)]++;
            }
        }
        StringBuilder csv = new StringBuilder("Klass,\"" + k.name.replace("\"", "\"\"") + "\"\nPeriod," + from + "," + to
                + "\nRoll calls," + calls + "\n\nStudent,Present,Late,Absent (excused),Absent (unexcused)\n");
        for (Map.Entry<String, int[]> row : rows.entrySet()) {
            Students.KlassStudent s = k.roster.get(row.getKey());
            int[] n = row.getValue();
            csv.append('"').append((s.firstName + " " + s.lastName).replace("\"", "\"\"")).append('"');
            for (int x : n) csv.append(',').append(x);
            csv.append('\n');
        }
        String path = "/files/reports/attendance-" + k.id + "-" + from + "-" + to + "-" + Store.hex(3) + ".csv";
        c.store.files.put(path, new Store.StoredFile("text/csv", csv.toString().getBytes(StandardCharsets.UTF_8)));
        StandInServer.log("e-mail to " + (c.user.email.isEmpty() ? "(no address, user " + c.user.id + ")" : c.user.email)
                + ": attendance report of \"" + k.name + "\" (" + from + " to " + to + "): " + c.server.url(path));
        return Json.obj();
    }

    private static String day(Api.Call c) throws Api.Error {
        String day = c.required("day", "Please choose a day.");
        if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) throw Api.refused("invalid_day", "This day is not valid.");
        return day;
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }
}

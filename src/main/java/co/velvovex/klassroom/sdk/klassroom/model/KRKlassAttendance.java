/*
 * Holds one class's attendance summary for a day, with per-status counts, a done flag and a
 * morning flag. build reads the summary fields from server JSON. save posts the day, class,
 * session flag and a JSON array of per-student items, then rebuilds this object from the returned
 * "attendance" object and marks the cached KRKlass as having attendance. delete removes the record
 * by class and attendance id, and results reach the caller through an optional KRApiHandler.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRKlassAttendance extends KRObject {
    private String klassID = null;
    private Date day = null;
    private int present = 0;
    private int late = 0;
    private int justified = 0;
    private int unjustified = 0;
    /**
     * Set from "is_done". isMorning starts true, but build sets it from "is_morning", which
     * optBoolean reads as false when the key is absent.
     */
    private boolean isDone = false;
    private boolean isMorning = true;


    /**
     * Neither build nor save touches this list; save takes its items as an argument.
     */
    private ArrayList<KRKlassAttendanceItem> items = new ArrayList<>();

    public KRKlassAttendance() {

    }

    public KRKlassAttendance(JSONObject json) {
        this.build(json);
    }

    /**
     * Absences are the two absence counts added together, so 2 justified and 3 unjustified give 5;
     * late students are not included.
     */
    public int getAbsent() {
        return this.justified + this.unjustified;
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    /**
     * Uses the same pattern that setDayString parses, so a day set from a string formats back to
     * that same string.
     */
    public String getDayString() {
        if (this.getDay() == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(this.getDay());
    }

    /**
     * A parsed day is midnight at the start of that date in the default time zone.
     */
    public void setDayString(String day) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            this.setDay(format.parse(day));
        } catch (ParseException e) {

        }
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getLate() {
        return late;
    }

    public void setLate(int late) {
        this.late = late;
    }

    public int getJustified() {
        return justified;
    }

    public void setJustified(int justified) {
        this.justified = justified;
    }

    public int getUnjustified() {
        return unjustified;
    }

    public void setUnjustified(int unjustified) {
        this.unjustified = unjustified;
    }

    public boolean isDone() {
        return isDone;
    }

    public boolean isMorning() {
        return isMorning;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public void setMorning(boolean morning) {
        isMorning = morning;
    }

    public ArrayList<KRKlassAttendanceItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<KRKlassAttendanceItem> items) {
        this.items = items;
    }

    /**
     * Missing numbers read as 0 and missing booleans as false. The id becomes an empty string when
     * absent, while klassID becomes null. The items list is left as it was.
     */
    public void build(JSONObject json) {
        try {
            this.setId(json.optString("id"));
            this.setKlassID(json.optString("klassID", null));
            if (json.has("day")) {
                this.setDayString(json.optString("day"));
            }
            this.setPresent(json.optInt("present"));
            this.setLate(json.optInt("late"));
            this.setJustified(json.optInt("justified"));
            this.setUnjustified(json.optInt("unjustified"));
            this.setDone(json.optBoolean("is_done"));
            this.setMorning(json.optBoolean("is_morning"));
        } catch (Exception e) {

        }
    }

    /**
     * Posts the class id and this record's id; the handler's onSuccess receives no data.
     */
    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", this.getKlassID());
        params.put("attendanceID", this.getId());

        KRClient.getInstance().postAPI("klass.delete_attendance", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap data) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    /**
     * The record's day, klassID and isMorning must be set before saving, since they are sent as
     * they stand.
     */
    public void save(ArrayList<KRKlassAttendanceItem> items, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("day", this.getDayString());
        params.put("klassID", this.getKlassID());
        params.put("is_morning", this.isMorning());
        // An attendanceID is sent only for a record that already has a non-empty id; a record
        // without one sends none.
        if (this.getId() != null && !this.getId().isEmpty()) {
            params.put("attendanceID", this.getId());
        }
        JSONArray itemsArr = new JSONArray();
        for (KRKlassAttendanceItem item : items) {
            JSONObject json = new JSONObject();
            try {
                // org.json drops a key whose value is null, so an item with a null note is sent
                // without a "note" entry.
                json.put("studentID", item.getStudentID());
                json.put("note", item.getNote());
                json.put("status", item.getStatus().name());
                itemsArr.put(json);
            } catch (JSONException e) {

            }
        }
        // The whole array goes as one JSON text parameter, for example
        // [{"studentID":"s1","status":"present"}].
        params.put("items", itemsArr.toString());

        KRClient.getInstance().postAPI("klass.insert_attendance", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap data) {
                // The returned attendance replaces this object's fields through build, so a record
                // saved without an id takes the server's id; the class is then looked up by the
                // rebuilt klassID.
                if (data.containsKey("attendance")) {
                    JSONObject json = (JSONObject) data.get("attendance");
                    build(json);
                    KRKlass klass = KRClient.getInstance().getKlasses().get(klassID);
                    if (klass != null) {
                        klass.setHasAttendance(true);
                    }
                }


                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });

    }
}

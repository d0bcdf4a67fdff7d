/*
 * Groups one student's work on a klasswork: the latest status, the history of status entries, and
 * the student's work and its correction, each held as a KRKlassworkStudent. build fills them from
 * server JSON, and each nested object is parsed by KRKlassworkStudent's own build.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRKlassworkStudentWork extends KRObject {

    public KRKlassworkStudentWork() {
    }

    /**
     * The field initializers run before this body, so statusHistory already exists when build
     * fills it.
     */
    public KRKlassworkStudentWork(JSONObject jsonObject) {
        build(jsonObject);
    }

    /**
     * Variable Initialization
     ***/

    private KRKlassworkStudentStatus lastStatus = KRKlassworkStudentStatus.none;
    private ArrayList<KRKlassworkStudent> statusHistory = new ArrayList<>();
    private KRKlassworkStudent correction = null;
    private KRKlassworkStudent work = null;


    public KRKlassworkStudentStatus getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(KRKlassworkStudentStatus lastStatus) {
        this.lastStatus = lastStatus;
    }

    public ArrayList<KRKlassworkStudent> getStatusHistory() {
        return statusHistory;
    }

    public void setStatusHistory(ArrayList<KRKlassworkStudent> statusHistory) {
        this.statusHistory = statusHistory;
    }

    public KRKlassworkStudent getCorrection() {
        return correction;
    }

    public void setCorrection(KRKlassworkStudent correction) {
        this.correction = correction;
    }

    public KRKlassworkStudent getWork() {
        return work;
    }

    public void setWork(KRKlassworkStudent work) {
        this.work = work;
    }

    /**
     * last_status changes only when the key is present. A name that is not an enum constant
     * throws, and the catch then skips every key after it. status_history replaces the list in the
     * order received, dropping items that are not JSON objects. correction and work become new
     * objects each time they are present and keep their previous values otherwise.
     */
    public void build(JSONObject jsonObject) {
        try {
            if (jsonObject.has("last_status")) {
                setLastStatus(KRKlassworkStudentStatus.valueOf(jsonObject.optString("last_status", KRKlassworkStudentStatus.none.name())));
            }
            if (jsonObject.has("status_history")) {
                statusHistory.clear();
                JSONArray jsonStatusHistory = jsonObject.optJSONArray("status_history");
                for (int i = 0; i < jsonStatusHistory.length(); i++) {
                    try {
                        KRKlassworkStudent status = new KRKlassworkStudent(jsonStatusHistory.getJSONObject(i));
                        statusHistory.add(status);
                    } catch (JSONException e) {
                    }
                }
            }
            if (jsonObject.has("correction")) {
                setCorrection(new KRKlassworkStudent(jsonObject.getJSONObject("correction")));
            }
            if (jsonObject.has("work")) {
                setWork(new KRKlassworkStudent(jsonObject.getJSONObject("work")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

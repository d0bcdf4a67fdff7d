/*
 * Holds one student's attendance entry: a student id, a status, an optional note and an optional
 * linked KRKlassStudent. build reads the id, studentID, note and status from JSON. The attendance
 * id and the student object are set only through their setters.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassAttendanceStatus;

import org.json.JSONObject;

public class KRKlassAttendanceItem extends KRObject{
    private String AttendanceID = null;
    private String studentID = null;
    /**
     * A new item starts as present until a status is set or built.
     */
    private KRKlassAttendanceStatus status = KRKlassAttendanceStatus.present;
    private String note = null;

    private KRKlassStudent student =  null;

    public  KRKlassAttendanceItem(){

    }

    public  KRKlassAttendanceItem(JSONObject json){
        this.build(json);
    }

    public String getAttendanceID() {
        return AttendanceID;
    }

    public void setAttendanceID(String attendanceID) {
        this.AttendanceID = attendanceID;
    }

    public String getStudentID() {
        return studentID;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
    }

    public KRKlassAttendanceStatus getStatus() {
        return status;
    }

    public void setStatus(KRKlassAttendanceStatus status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public KRKlassStudent getStudent() {
        return student;
    }

    public void setStudent(KRKlassStudent student) {
        this.student = student;
    }

    /**
     * studentID and note become null when absent, and a missing status falls back to "present";
     * any status string given must match a KRKlassAttendanceStatus constant name.
     */
    public void build(JSONObject json) {
        try {
            this.setId(json.optString("id"));
            this.setStudentID(json.optString("studentID", null));
            this.setNote(json.optString("note", null));
            this.setStatus(KRKlassAttendanceStatus.valueOf(json.optString("status", "present")));
        } catch (Exception e) {

        }
    }
}

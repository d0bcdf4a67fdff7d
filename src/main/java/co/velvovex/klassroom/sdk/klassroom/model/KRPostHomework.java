/*
 * Holds a homework attached to a post: title, assignment text, due date, estimated minutes, and
 * lists of attachments, files and ids to remove. build fills the scalar fields from JSON and
 * empties the three lists; toJSON writes the same scalar fields back, so the lists never pass
 * through JSON. A Parcel carries only the title, assignment and due date, so after unparceling,
 * minutes is 0 and the lists are new and empty. getDefaultTitle reads app string resources through
 * the KRClient singleton, which must hold an Application whenever the method is called.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class KRPostHomework implements Parcelable {

    String title = null;
    String assignment = null;
    Date dueDate = null;
    int minutes = 0;

    ArrayList<KRAttachment> attachments = new ArrayList<>();
    ArrayList<KRFile> files = new ArrayList<>();
    ArrayList<String> toRemove = new ArrayList<>();

    public KRPostHomework(){}

    /**
     * The Application is fetched before the title check, so KRClient is needed even when a title
     * is set. A null or "" title returns the kr_homework resource string; any other title is
     * returned unchanged.
     */
    public String getDefaultTitle(){
        Application app = KRClient.getInstance().getApplication();

        if(this.title == null || this.title.isEmpty()){
            return app.getString(R.string.kr_homework);
        }

        return title;
    }

    public String getTitle() {
        return title;
    }

    public String getAssignment() {
        return assignment;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setFiles(ArrayList<KRFile> files) {
        this.files = files;
    }

    public void setAssignment(String assignment) {
        this.assignment = assignment;
    }

    public KRPostHomework(JSONObject json){
        this.build(json);
    }

    /**
     * optString returns "" for a missing key, so after build the title is never null, and a
     * missing title makes getDefaultTitle use the default. Missing minutes gives 0.
     */
    public void build(JSONObject json){
        try{
            this.title = json.optString("title");
            this.assignment = json.optString("assignment");
            this.minutes = json.optInt("minutes", 0);

            // due_date is read as epoch milliseconds; when the key is absent, dueDate keeps
            // whatever value it held before build.
            if(json.has("due_date")){
                this.dueDate = new Date(json.optLong("due_date"));
            }

            // The lists are cleared in place, so any list reference obtained from the getters or
            // passed to the setters is emptied too.
            attachments.clear();
            files.clear();
            toRemove.clear();
        }catch (Exception ex){
        }

    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /**
     * Writes the same keys that build reads. due_date is written as getTime() milliseconds so
     * build turns it back into the same Date, and it is left out when dueDate is null.
     */
    public JSONObject toJSON(){
        JSONObject object = new JSONObject();

        try {

            object.put("title", getTitle());
            object.put("minutes", getMinutes());
            object.put("assignment", this.assignment);

            if(this.dueDate != null){
                object.put("due_date", this.dueDate.getTime());
            }


        }catch (Exception ex){
        }

        return object;
    }

    public ArrayList<KRFile> getFiles() {
        return files;
    }

    public ArrayList<KRAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<KRAttachment> attachments) {
        this.attachments = attachments;
    }

    public ArrayList<String> getToRemove() {
        return toRemove;
    }

    public void setToRemove(ArrayList<String> toRemove) {
        this.toRemove = toRemove;
    }


    /**
     * Reads in the order writeToParcel writes: title, assignment, then dueDate. Changing one side
     * without the other shifts every field.
     */
    protected KRPostHomework(Parcel in) {
        title = in.readString();
        assignment = in.readString();
        dueDate = (java.util.Date) in.readSerializable();
    }

    public static final Creator<KRPostHomework> CREATOR = new Creator<KRPostHomework>() {
        @Override
        public KRPostHomework createFromParcel(Parcel in) {
            return new KRPostHomework(in);
        }

        @Override
        public KRPostHomework[] newArray(int size) {
            return new KRPostHomework[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(assignment);
        parcel.writeSerializable(dueDate);
    }
}

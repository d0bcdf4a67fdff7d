/*
 * Models a student, or the user themself when the relationship is self, as seen by the current
 * user. It holds profile fields, the related members, per-year photos, attendance counts and extra
 * information. build maps server JSON onto the fields. Each network method posts through KRClient
 * and, on success, merges the response back into this same instance. Most of them also put the
 * instance into the current user's students map under its id, so other screens see the same
 * object. Year photos are cached in photos and read from the cache before any request.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KRStudent extends KRObject {

    private String username=null;
    private String firstName=null;
    private String lastName=null;
    private Date dob=null;

    private KRRelationship relationship;
    /**
     * Gender defaults to "m" until the server sends a value.
     */
    private String gender="m";
    private String relatedFirstName=null;
    private String relatedLastName=null;
    private String related=null;
    private String mainImageUrl=null;
    private String thumbImageUrl=null;
    private boolean isPrime=false;
    /**
     * Members are keyed by the keys of the server's "members" object. build replaces the whole map
     * only when that key is present.
     */
    private HashMap<String, KRMember> members = new HashMap<String, KRMember>();

    private KRKlass klass=null;

    /**
     * Photo strings from the server keyed by year. getYearPhoto reads it as a cache, and the other
     * year-photo methods and getStudentInformation keep it up to date.
     */
    private HashMap<Integer,String> photos = new HashMap<Integer,String>();

    /**
     * Starts as an empty information object so callers never get null before the first fetch.
     */
    private KRStudentInformation information = new KRStudentInformation();

    /**
     * Attendance counts are filled by getStudentInformation and stay 0 until then.
     */
    private int absences=0;

    private int delays=0;

    private int lastPictureYear =0;

    private Date lastInfoUpdate = null;

    public KRStudent(){

    }

    public KRStudent(JSONObject obj){
        build(obj);
    }

    public KRStudentInformation getInformation() {
        return information;
    }

    public void setInformation(KRStudentInformation information) {
        this.information = information;
    }

    public int getAbsences() {
        return absences;
    }

    public void setAbsences(int absences) {
        this.absences = absences;
    }

    public int getDelays() {
        return delays;
    }

    public void setDelays(int delays) {
        this.delays = delays;
    }

    public Date getLastInfoUpdate() {
        return lastInfoUpdate;
    }

    public void setLastInfoUpdate(Date lastInfoUpdate) {
        this.lastInfoUpdate = lastInfoUpdate;
    }

    public HashMap<Integer, String> getPhotos() {
        return photos;
    }

    public void setPhotos(HashMap<Integer, String> photos) {
        this.photos = photos;
    }

    public int getLastPictureYear() {
        return lastPictureYear;
    }

    public void setLastPictureYear(int lastPictureYear) {
        this.lastPictureYear = lastPictureYear;
    }

    public HashMap<String, KRMember> getMembers() {
        return members;
    }

    public void setMembers(HashMap<String, KRMember> members) {
        this.members = members;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public KRRelationship getRelationship() {
        return relationship;
    }

    public void setRelationship(KRRelationship relationship) {
        this.relationship = relationship;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public boolean isPrime() {
        return isPrime;
    }

    public void setPrime(boolean prime) {
        isPrime = prime;
    }

    /**
     * Formats the date of birth as year-month-day digits, or returns null when no date is set.
     */
    public String getDOBString(){
        if (getDob()==null) return null;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(getDob());
    }

    /**
     * Input that does not match year-month-day leaves the current date of birth unchanged, because
     * the parse failure is swallowed. A null str would throw rather than clear the date.
     */
    public void setDOBString(String str){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dobDate=df.parse(str);
            setDob(dobDate);
        } catch (ParseException e) {
        }
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRelatedFirstName() {
        return relatedFirstName;
    }

    public void setRelatedFirstName(String relatedFirstName) {
        this.relatedFirstName = relatedFirstName;
    }

    public String getRelatedLastName() {
        return relatedLastName;
    }

    public void setRelatedLastName(String relatedLastName) {
        this.relatedLastName = relatedLastName;
    }

    public String getRelated() {
        return related;
    }

    public void setRelated(String related) {
        this.related = related;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public String getThumbImageUrl() {
        return thumbImageUrl;
    }

    public void setThumbImageUrl(String thumbImageUrl) {
        this.thumbImageUrl = thumbImageUrl;
    }

    public void setKlass(KRKlass klass) {
        this.klass=klass;
    }

    public KRKlass getKlass() {
        return klass;
    }

    /**
     * Only keys present in obj are applied, so a partial response updates just those fields. The
     * whole body shares one catch, so the first failure stops the pass. For example, a
     * relationship string that is not a KRRelationship constant makes valueOf throw, and dob,
     * gender, images and members then keep their old values.
     */
    public void build(JSONObject obj){
        try {
            if (obj.has("id"))   setId(obj.getString("id"));
            if (obj.has("username"))   setUsername(obj.getString("username"));
            if (obj.has("first_name"))   setFirstName(obj.getString("first_name"));
            if (obj.has("last_name"))   setLastName(obj.getString("last_name"));
            if (obj.has("relationship"))   setRelationship(KRRelationship.valueOf(obj.getString("relationship")));
            if (obj.has("dob"))   setDOBString(obj.getString("dob"));
            if (obj.has("related_first_name"))   setRelatedFirstName(obj.getString("related_first_name"));
            if (obj.has("related_last_name"))   setRelatedLastName(obj.getString("related_last_name"));
            if (obj.has("related"))   setRelated(obj.getString("related"));
            if (obj.has("gender"))   setGender(obj.getString("gender"));
            if (obj.has("main_image_url"))   setMainImageUrl(obj.getString("main_image_url"));
            if (obj.has("thumb_image_url"))   setThumbImageUrl(obj.getString("thumb_image_url"));
            if (obj.has("is_prime"))   setPrime(obj.getBoolean("is_prime"));
            if (obj.has("last_picture_year"))   setLastPictureYear(obj.getInt("last_picture_year"));
            // The number is taken as milliseconds since the epoch. optLong gives 0 for a value
            // that cannot be read as a number, which yields the epoch date.
            if (obj.has("last_info_update"))   setLastInfoUpdate(new Date(obj.optLong("last_info_update")));
            if (obj.has("members")) {
                // The map is replaced, not merged, so members missing from the new object are
                // dropped.
                members = new HashMap<String, KRMember>();
                JSONObject membersObj = obj.getJSONObject("members");
                Iterator keys = membersObj.keys();
                while (keys.hasNext()) {
                    // The inner catch skips just one malformed member entry and keeps the rest.
                    try {
                        String key = (String) keys.next();
                        members.put(key,new KRMember(membersObj.getJSONObject(key)));
                    } catch (JSONException e) {
                    }
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Joins first and last name with a single space, skipping a missing part. "Ana" and "Ruiz"
     * give "Ana Ruiz", only "Ruiz" gives "Ruiz", and both null give null rather than an empty
     * string.
     */
    public String getFullName(){
        String str=null;
        if (firstName!=null) str=firstName;
        if (lastName!=null) {
            if (str!=null) str+=" ";
            else str="";
            str+=lastName;
        }
        return str;
    }

    public boolean isSelf(){
        return getRelationship() == KRRelationship.self;
    }

    /**
     * The bitmap is compressed to JPEG at quality 80 in memory and uploaded as a stream named from
     * the student id. On success the returned student is merged in and re-registered with the
     * current user.
     */
    public void setPhoto(Bitmap image, final KRApiHandler handler){
        RequestParams params = new RequestParams();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        InputStream is = new ByteArrayInputStream(stream.toByteArray());
        params.put("photo", is, "avatar" + getId() + ".jpg");
        params.put("studentID",id);
        KRClient.getInstance().postAPI("user.set_student_picture", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap map) {
                if (map.containsKey("student")) {
                    KRStudent.this.build((JSONObject) map.get("student"));
                    KRClient.getInstance().getUser().getStudents().put(KRStudent.this.id,KRStudent.this);
                }
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

    /**
     * A successful response clears the photo for this student, and the returned student is merged
     * in.
     */
    public void removePhoto(final KRApiHandler handler){
        RequestParams params = new RequestParams();
        params.put("studentID",id);
        KRClient.getInstance().postAPI("user.remove_student_photo", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap map) {
                if (map.containsKey("student")) {
                    KRStudent.this.build((JSONObject) map.get("student"));
                    // The URLs are cleared after build so that image URLs still present in the
                    // response cannot bring the removed photo back.
                    mainImageUrl=null;
                    thumbImageUrl=null;
                    KRClient.getInstance().getUser().getStudents().put(KRStudent.this.id,KRStudent.this);
                }
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

    /**
     * Sends the chosen avatar value for this student. On success the returned student is merged in
     * and the instance is stored in the current user's students.
     */
    public void setAvatar(String avatar,final KRApiHandler handler){
        RequestParams params = new RequestParams();
        params.put("studentID",id);
        params.put("avatar",avatar);
        KRClient.getInstance().postAPI("user.set_student_avatar", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap map) {
                if (map.containsKey("student")) {
                    KRStudent.this.build((JSONObject) map.get("student"));
                    KRClient.getInstance().getUser().getStudents().put(KRStudent.this.id,KRStudent.this);
                }
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

    /**
     * A cached year is handed back at once, before this method returns, with no request. On a miss
     * the photo is fetched and cached. If the response has no "photo", the handler gets onSuccess
     * with no value and nothing is cached, so the next call asks the server again.
     */
    public void getYearPhoto(final int year, final KRApiHandler<String> handler){

        if (photos.containsKey(year)) {
            if (handler!=null) handler.onSuccess(photos.get(year));
        }
        else {
            RequestParams params = new RequestParams();
            params.put("studentID", id);
            params.put("year", year);
            KRClient.getInstance().postAPI("user.get_student_year_photo", params, new KRApiHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response.has("photo")) {
                        photos.put(year, response.optString("photo"));
                        if (handler != null) handler.onSuccess(photos.get(year));
                    }
                    else if (handler != null) handler.onSuccess();
                }

                @Override
                public void onError(KRException ex) {
                    if (handler!=null) handler.onError(ex);
                }
            });
        }

    }

    /**
     * The cached entry is dropped whenever the server call succeeds, whatever the response
     * contains.
     */
    public void removeYearPhoto(final int year, final KRApiHandler handler){
        RequestParams params = new RequestParams();
        params.put("studentID",id);
        params.put("year",year);
        KRClient.getInstance().postAPI("user.remove_student_year_photo", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                photos.remove(year);
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }
    /**
     * Uploads the bitmap like setPhoto, but for a given year. The returned photo is cached under
     * that year, and any returned student is merged in and re-registered.
     */
    public void setYearPhoto(Bitmap image, final int year, final KRApiHandler handler){
        RequestParams params = new RequestParams();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        InputStream is = new ByteArrayInputStream(stream.toByteArray());
        params.put("photo", is, "avatar" + getId() + ".jpg");
        params.put("studentID",id);
        params.put("year",year);
        KRClient.getInstance().postAPI("user.set_student_year_photo", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap map) {
                if (map.containsKey("photo")) photos.put(year,(String)map.get("photo"));
                if (map.containsKey("student")) {
                    KRStudent.this.build((JSONObject) map.get("student"));
                    KRClient.getInstance().getUser().getStudents().put(KRStudent.this.id,KRStudent.this);
                }
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

    /**
     * klassID and year are sent only together. When klassID is null just the studentID goes out
     * and year is ignored.
     */
    public void getStudentInformation(String klassID, int year, final KRApiHandler<String> handler){
        RequestParams params = new RequestParams();
        params.put("studentID", id);
        if(klassID!=null) {
            params.put("klassID",klassID);
            params.put("year", year);
        }
        KRClient.getInstance().postAPI("user.get_student_information", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("photos")) {
                    JSONObject photosObj = response.optJSONObject("photos");
                    Iterator keys = photosObj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Keys are read as integers so they match the year keys used by the photos
                        // cache. Entries are added or overwritten, never cleared.
                        photos.put(Integer.valueOf(key),photosObj.optString(key));
                    }
                }
                // optInt gives 0 for a missing count, so a response without absences or delays
                // resets them to zero.
                KRStudent.this.setAbsences(response.optInt("absences"));
                KRStudent.this.setDelays(response.optInt("delays"));
                if (response.has("student_information")) {
                    // The information object is replaced only when the response has one, so an
                    // earlier value survives otherwise.
                    information = new KRStudentInformation(response.optJSONObject("student_information"));
                }
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

    /**
     * The four lists are each sent as a JSON array string, and moreInfo as plain text. The given
     * object is adopted locally only after the server confirms with a student in its response.
     */
    public void setStudentInformation(final KRStudentInformation information, final KRApiHandler<String> handler){
        RequestParams params = new RequestParams();
        params.put("studentID", id);
        params.put("likes",KRUtils.toJSONArray(information.likes).toString());
        params.put("dislike",KRUtils.toJSONArray(information.dislike).toString());
        params.put("strength",KRUtils.toJSONArray(information.strength).toString());
        params.put("weakness",KRUtils.toJSONArray(information.weakness).toString());
        params.put("moreInfo",information.moreInfo);
        KRClient.getInstance().postAPI("user.set_student_information", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("student")) {
                    KRStudent.this.build(response.optJSONObject("student"));
                    KRClient.getInstance().getUser().getStudents().put(KRStudent.this.id,KRStudent.this);
                    // The local information is swapped for the submitted object only in this
                    // branch. A success response without "student" leaves the old information in
                    // place while the handler is still told the call succeeded.
                    KRStudent.this.information=information;
                }
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

    /**
     * Uses the full name, so a student with no names set prints as null.
     */
    @Override
    public String toString() {
        return getFullName();
    }

}

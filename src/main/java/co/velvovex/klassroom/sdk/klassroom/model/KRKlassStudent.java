/*
 * Models a student of a klass: names, birth date, gender, image URLs and parent link, plus
 * absence, delay and extra information fetched on demand. build fills fields from server JSON. The
 * photo, avatar and information methods post to KRClient asynchronously, rebuild this object from
 * the reply and then call the optional handler. After the photo and avatar calls, the object is
 * stored again in the student list of the cached KRKlass under its id, so code reading that list
 * sees the updated URLs. The birth date travels as a yyyy-MM-dd string and is held as a Date.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class KRKlassStudent extends KRObject {


    /*****************************************************************************************************
     *                                    Variable Initialization
     *****************************************************************************************************/
    private String firstName = null;
    private String lastName = null;
    private Date dob = null;
    /**
     * Defaults to "m" when neither build nor setGender supplies a value.
     */
    private String gender = "m";
    private String mainImageUrl = null;
    private String thumbImageUrl = null;
    private String klassID = null;
    private String parentID = null;
    private KRKlass klass = null;
    /**
     * Starts as an empty KRStudentInformation. getStudentInformation replaces it only when the
     * reply carries student_information.
     */
    private KRStudentInformation information = new KRStudentInformation();
    /**
     * Absence and delay counts are filled by getStudentInformation. They stay 0 until then, or
     * when the reply lacks the key.
     */
    private int absences = 0;
    private int delays = 0;

    public KRKlassStudent() {

    }

    public KRKlassStudent(JSONObject jsonObject) {
        build(jsonObject);
    }

    /*****************************************************************************************************
     *                                           Getter - Setter
     *****************************************************************************************************/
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

    public KRStudentInformation getInformation() {
        return information;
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

    /**
     * Formats dob as yyyy-MM-dd in the default time zone, e.g. midnight on 5 March 2010 gives
     * 2010-03-05. Returns null when no date is set.
     */
    public String getDOBString() {
        if (getDob() == null) {
            return null;
        }
        String format = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(getDob());
    }

    /**
     * Parses in the default time zone, so 2010-03-05 becomes local midnight on that day. Text that
     * does not parse leaves dob unchanged, with no error reported.
     */
    public void setDOBString(String dob) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = format.parse(dob);
            setDob(date);
        } catch (ParseException e) {
        }
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }


    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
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
        this.klass = klass;
    }

    public KRKlass getKlass() {
        return klass;
    }

    /**
     * Copies only keys present in the JSON. Any exception ends the build quietly and leaves the
     * remaining fields as they were. dob goes through setDOBString, so a malformed date is ignored
     * rather than failing the build.
     */
    public void build(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                setId(jsonObject.getString("id"));
            }
            if (jsonObject.has("klassID")) {
                setKlassID(jsonObject.getString("klassID"));
            }
            if (jsonObject.has("parentID")) {
                setParentID(jsonObject.getString("parentID"));
            }
            if (jsonObject.has("first_name")) {
                setFirstName(jsonObject.getString("first_name"));
            }
            if (jsonObject.has("last_name")) {
                setLastName(jsonObject.getString("last_name"));
            }
            if (jsonObject.has("dob")) {
                setDOBString(jsonObject.getString("dob"));
            }
            if (jsonObject.has("gender")) {
                setGender(jsonObject.getString("gender"));
            }

            if (jsonObject.has("main_image_url")) {
                setMainImageUrl(jsonObject.getString("main_image_url"));
            }
            if (jsonObject.has("thumb_image_url")) {
                setThumbImageUrl(jsonObject.getString("thumb_image_url"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * A student counts as linked once any parent id is set, whatever its value.
     */
    public boolean isLinked() {
        if (parentID != null) {
            return true;
        }
        return false;
    }

    /**
     * Joins first and last name with one space. A missing part appears as the text null by string
     * concatenation, e.g. "Ana null".
     */
    public String getFullName() {
        return this.firstName + " " + this.getLastName();
    }

    /**
     * Compresses the bitmap in memory to JPEG at quality 80. It uploads it with the student and
     * klass ids as a file named avatar plus the id plus .jpg, e.g. avatar42.jpg for id 42.
     */
    public void setPhoto(Bitmap photo, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        byte[] byteArray = bytes.toByteArray();
        params.put("photo", new ByteArrayInputStream(byteArray), "avatar" + getId() + ".jpg");
        params.put("studentID", id);
        params.put("klassID", klassID);
        KRClient.getInstance().postAPI("klass.set_student_picture", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap objResponse) {
                // When the reply map holds the updated student object, this object is rebuilt from
                // it and put back into the cached klass's student list, replacing any entry under
                // the same id. The handler runs whether or not the key was there.
                if (objResponse.containsKey("student")) {
                    JSONObject jsonObject = (JSONObject) objResponse.get("student");
                    build(jsonObject);
                    KRClient.getInstance().getKlasses().get(klassID).getListStudents().put(id, KRKlassStudent.this);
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

    public void removePhoto(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("studentID", id);
        params.put("klassID", klassID);
        KRClient.getInstance().postAPI("klass.remove_student_photo", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap objResponse) {
                if (objResponse.containsKey("student")) {
                    JSONObject jsonObject = (JSONObject) objResponse.get("student");
                    build(jsonObject);
                    // The URLs are cleared after build, so the local object shows no photo even if
                    // the reply still carried image URLs.
                    mainImageUrl = null;
                    thumbImageUrl = null;
                    KRClient.getInstance().getKlasses().get(klassID).getListStudents().put(id, KRKlassStudent.this);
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

    /**
     * Sends the chosen avatar value. The reply is applied the same way as for setPhoto.
     */
    public void setAvatar(String avatar, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("studentID", id);
        params.put("klassID", klassID);
        params.put("avatar", avatar);
        KRClient.getInstance().postAPI("klass.set_student_avatar", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap objResponse) {
                if (objResponse.containsKey("student")) {
                    JSONObject jsonObject = (JSONObject) objResponse.get("student");
                    build(jsonObject);
                    KRClient.getInstance().getKlasses().get(klassID).getListStudents().put(id, KRKlassStudent.this);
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

    public String toString() {
        return getFullName();
    }

    /**
     * Posts the student and klass ids, then stores the returned absence and delay counts, using 0
     * when a key is missing. When present, it also stores a new KRStudentInformation. The handler
     * is told only that the call finished; callers read the values back from this object.
     */
    public void getStudentInformation(final KRApiHandler<String> handler) {
        RequestParams params = new RequestParams();
        params.put("studentID", id);
        params.put("klassID", klassID);
        KRClient.getInstance().postAPI("klass.get_student_information", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                setAbsences(jsonObject.optInt("absences"));
                setDelays(jsonObject.optInt("delays"));
                if (jsonObject.has("student_information")) {
                    information = new KRStudentInformation(jsonObject.optJSONObject("student_information"));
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

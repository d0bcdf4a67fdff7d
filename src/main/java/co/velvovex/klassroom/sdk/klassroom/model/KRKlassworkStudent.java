/*
 * Models one entry posted by a user about a student's klasswork, such as a status change with
 * text, points and attachments, built from server JSON. build copies the fields and registers the
 * author in the KRClient users cache. It then rebuilds the attachment map keyed by the JSON keys,
 * and initAttachments splits the attachments into per-type lists sorted by position. Because the
 * shared users cache is read and written here, the first KRUser stored for a userID is the one
 * every later entry with that userID gets. Edit and delete metadata is kept alongside the content.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KRKlassworkStudent extends KRObject {

    private String klassworkID;
    private String userID;
    private String studentID;
    private String text;
    private Date date;
    /**
     * Stays none until build reads a status. build also falls back to none when the JSON has no
     * status key.
     */
    private KRKlassworkStudentStatus status = KRKlassworkStudentStatus.none;
    private String points;
    private long attachmentsCount;
    private boolean isTranslated;
    private JSONObject formattedText;
    private boolean isEdited;
    private Date editedAt;
    private String editedBy;
    private boolean isDeleted;
    private Date deletedAt;
    private String deletedBy;
    /**
     * Set to the creation time of this object; build does not change it.
     */
    private Date createdAt = new Date();
    private KRUser user;
    /**
     * Keyed by the keys of the attachments JSON object. The four lists below hold the same objects
     * grouped by type and are refreshed by initAttachments.
     */
    private HashMap<String, KRAttachment> attachments = new HashMap<>();
    private ArrayList<KRAttachment> videos = new ArrayList<>();
    private ArrayList<KRAttachment> images = new ArrayList<>();
    private ArrayList<KRAttachment> audios = new ArrayList<>();
    private ArrayList<KRAttachment> documents = new ArrayList<>();

    /**
     * Package-private, with a default of status. build falls back to it when the JSON has no type
     * key.
     */
    KRKlassworkStudentType type = KRKlassworkStudentType.status;
    private ArrayList<String> toRemove = new ArrayList<>();

    public KRKlassworkStudent() {

    }

    public KRKlassworkStudent(JSONObject jsonObject) {
        build(jsonObject);
    }

    public void setUser(KRUser user) {
        this.user = user;
    }

    public ArrayList<KRAttachment> getAudios() {
        return audios;
    }

    public ArrayList<KRAttachment> getDocuments() {
        return documents;
    }

    public ArrayList<KRAttachment> getImages() {
        return images;
    }

    public ArrayList<KRAttachment> getVideos() {
        return videos;
    }

    public String getUserID() {
        return userID;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public KRKlassworkStudentStatus getStatus() {
        return status;
    }

    public void setStatus(KRKlassworkStudentStatus status) {
        this.status = status;
    }

    public long getAttachmentsCount() {
        return attachmentsCount;
    }

    public void setAttachmentsCount(long attachmentsCount) {
        this.attachmentsCount = attachmentsCount;
    }

    public JSONObject getFormattedText() {
        return formattedText;
    }

    public void setFormattedText(JSONObject formattedText) {
        this.formattedText = formattedText;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    public Date getEditedAt() {
        return editedAt;
    }

    public void setEditedAt(Date editedAt) {
        this.editedAt = editedAt;
    }

    public String getEditedBy() {
        return editedBy;
    }

    public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public HashMap<String, KRAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(HashMap<String, KRAttachment> attachments) {
        this.attachments = attachments;
    }

    public ArrayList<String> getToRemove() {
        return toRemove;
    }

    public void setToRemove(ArrayList<String> toRemove) {
        this.toRemove = toRemove;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setVideos(ArrayList<KRAttachment> videos) {
        this.videos = videos;
    }

    public void setImages(ArrayList<KRAttachment> images) {
        this.images = images;
    }

    public void setAudios(ArrayList<KRAttachment> audios) {
        this.audios = audios;
    }

    public void setDocuments(ArrayList<KRAttachment> documents) {
        this.documents = documents;
    }

    /**
     * Compares the signed-in user's id with userID, ignoring case. A null userID gives false.
     */
    public boolean isOwner() {
        return KRClient.getInstance().getUser().id.equalsIgnoreCase(userID);
    }

    /**
     * Without an assigned user, the shared cache is the source, which may give null for an unknown
     * userID. With an assigned user, that user is also put into the cache when the id has no entry
     * yet. The assigned user is returned even if the cache holds a different object.
     */
    public KRUser getUser() {
        if (user == null) {
            return KRClient.getInstance().getUsers().get(userID);
        }

        if (KRClient.getInstance().getUsers().get(userID) == null) {
            KRClient.getInstance().getUsers().put(userID, user);
        }
        return user;
    }

    public KRKlassworkStudentType getType() {
        return type;
    }

    public String getKlassworkID() {
        return klassworkID;
    }

    public String getStudentID() {
        return studentID;
    }

    public void setKlassworkID(String klassworkID) {
        this.klassworkID = klassworkID;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
    }

    public void setType(KRKlassworkStudentType type) {
        this.type = type;
    }

    /**
     * Most fields are set on every build. Missing id, studentID, text, points and edited_by become
     * empty strings, missing klassworkID and userID become null, a missing count becomes 0 and a
     * missing is_edited becomes false. Translation is reset to false each time. Any exception,
     * such as a status or type name that is not an enum constant, is printed, and the fields after
     * it keep their previous values.
     */
    public void build(JSONObject jsonObject) {
        try {
            setId(jsonObject.optString("id"));
            setKlassworkID(jsonObject.optString("klassworkID",null));
            setUserID(jsonObject.optString("userID",null));
            setStudentID(jsonObject.optString("studentID"));
            setText(jsonObject.optString("text"));
            // formatted_text arrives as a string holding JSON and is parsed into its own object.
            // Text that is not valid JSON throws and ends the build.
            if(jsonObject.optString("formatted_text",null)!=null){
                setFormattedText(new JSONObject(jsonObject.getString("formatted_text")));
            }
            if (jsonObject.has("date")) {
                // date and edited_at are milliseconds since the epoch.
                setDate(new Date(jsonObject.optLong("date")));
            }

            setStatus(KRKlassworkStudentStatus.valueOf(jsonObject.optString("status", KRKlassworkStudentStatus.none.name())));
            setType(KRKlassworkStudentType.valueOf(jsonObject.optString("type", KRKlassworkStudentType.status.name())));
            setPoints(jsonObject.optString("points"));
            setAttachmentsCount(jsonObject.optLong("attachments_count"));
            setTranslated(false);
            setEdited(jsonObject.optBoolean("is_edited"));
            if (jsonObject.has("edited_at")) {
                setEditedAt(new Date(jsonObject.optLong("edited_at")));
            }
            setEditedBy(jsonObject.optString("edited_by"));
            if (jsonObject.has("user")) {
                // The user JSON becomes a KRUser only when the cache has none for userID.
                // Otherwise the cached user is reused and the JSON copy is ignored.
                if (!KRClient.getInstance().getUsers().containsKey(userID)) {
                    KRClient.getInstance().getUsers().put(userID, new KRUser(jsonObject.optJSONObject("user")));
                }
                setUser(KRClient.getInstance().getUsers().get(userID));
            }
            if (jsonObject.has("attachments")) {
                // The map is emptied before reading, so attachments missing from the new JSON are
                // dropped. An entry that fails to parse is skipped without stopping the others.
                attachments.clear();
                JSONObject jsonAttachments = jsonObject.getJSONObject("attachments");
                Iterator<String> keys = jsonAttachments.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        KRAttachment attachment = attachments.get(key);
                        if (attachment != null) {
                            attachment.build(jsonAttachments.getJSONObject(key));
                        } else {
                            attachment = new KRAttachment(jsonAttachments.getJSONObject(key));
                            attachments.put(key, attachment);
                        }
                    } catch (JSONException e) {

                    }
                }
                initAttachments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the image, video, audio and document lists from the attachment map. An attachment
     * of any other type stays only in the map. Each list ends sorted by ascending position, e.g.
     * positions 2, 0, 1 come out as 0, 1, 2. Call it after changing the map directly, because the
     * lists are not updated otherwise.
     */
    public void initAttachments() {
        images.clear();
        videos.clear();
        documents.clear();
        audios.clear();
        for (KRAttachment attachment : getAttachments().values()) {
            switch (attachment.getType()) {
                case image:
                    images.add(attachment);
                    break;
                case video:
                    videos.add(attachment);
                    break;
                case audio:
                    audios.add(attachment);
                    break;
                case document:
                    documents.add(attachment);
                    break;
            }
            Comparator comparator = new Comparator<KRAttachment>() {
                @Override
                public int compare(KRAttachment attachment, KRAttachment t1) {
                    return Integer.compare(attachment.getPosition(), t1.getPosition());
                }
            };
            Collections.sort(images, comparator);
            Collections.sort(videos, comparator);
            Collections.sort(audios, comparator);
            Collections.sort(documents, comparator);
        }
    }
}

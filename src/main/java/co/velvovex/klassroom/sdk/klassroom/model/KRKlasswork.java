/*
 * Holds one klasswork post in memory: its content, counters, attachments, comments and the
 * per-student works, filled from server JSON by build and kept current by the action methods. Each
 * action posts a request through the shared KRClient singleton. On success it changes this
 * object's fields or maps, then fires a client event so listeners can refresh. The client's user
 * and klass maps are shared state: build and getViews add users to the user map, insertOrUpdate
 * keeps one instance per id in the klass's klasswork map, and delete removes it. Attachments must
 * be fully put in the map before initAttachments sorts them into the four typed lists.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.text.TextUtils;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPointsType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.TextUtil;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable post record. Maps and lists are handed out by reference from the getters, so callers
 * that change them change this object.
 */
public class KRKlasswork extends KRObject {

    /**
     * Starts as draft, and build also falls back to draft when the JSON has no status. send posts
     * the enum name.
     */
    private KRKlassworkStatus status = KRKlassworkStatus.draft;
    /**
     * Set only by view() after the server reports a changed view count; once true, view() sends
     * nothing.
     */
    private boolean isViewed = false;
    private long viewsCount;
    private long commentsCount;
    private long attachmentsCount;
    /**
     * These four counters, like the three above, are overwritten from "counts" objects by
     * buildCount after each student-work action.
     */
    private long sentCount;
    private long doneCount;
    private long notCount;
    private long correctedCount;
    /**
     * send posts this as a string, so 10 becomes "10.0".
     */
    private double points;
    private double averageScore;
    private boolean requireReply;
    private boolean isScheduled;
    private Date scheduledAt;
    private boolean isEdited;
    private Date editedAt;
    private String editedBy;
    private boolean isDeleted;
    private Date deletedAt;
    private String deletedBy;
    private String text;
    private Date date;
    private Date createdAt;
    private Date dueDate;
    private Date lastCommentDate;
    /**
     * Arrives as a JSON string that build parses; send posts it back as its toString form.
     */
    private JSONObject formattedText;
    /**
     * Starts as an empty object, so getProperties gives non-null until a caller sets null.
     */
    private JSONObject properties = new JSONObject();
    private String klassID;
    private String userID;
    private String listID;
    private boolean isTranslated;
    /**
     * Keyed by attachment id. It is the source for the images, videos, audios and documents lists,
     * which initAttachments rebuilds from it.
     */
    private HashMap<String,KRAttachment> attachments;
    private ArrayList<KRAttachment> videos;
    private ArrayList<KRAttachment> images;
    private ArrayList<KRAttachment> audios;
    private ArrayList<KRAttachment> documents;
    /**
     * Ids joined with "|" into the to_remove parameter by both send and sendWork. Nothing in this
     * class clears the list after a send.
     */
    private ArrayList<String> toRemove;
    private HashMap<String, KRComment> comments;
    private HashMap<String, KRKlassworkStudentWork> works;
    /**
     * Package-private. When non-null, send adds its name as the "remind" parameter.
     */
    KRPostType remindType = null;
    /**
     * Set by build to the shared instance in the client's user map; getUser falls back to that map
     * when this is null.
     */
    private KRUser user;
    /**
     * Only the keys are used by send, joined with "|" as the lists parameter.
     */
    private HashMap<String,String> lists;
    private ArrayList<String> studentIDs;
    /**
     * Starts non-null so send can read getSubject().id without a null check on a fresh post.
     */
    private KRKlassSubject subject = new KRKlassSubject();
    private KRPointsType pointsType = KRPointsType.none;

    private String title;

    /**
     * Default Constructor
     */
    public KRKlasswork() {
        // Every collection is created here so build, initAttachments and the send methods never
        // meet a null map or list. createdAt is the construction time, and build does not
        // overwrite it.
        this.toRemove = new ArrayList<>();
        this.createdAt = new Date();
        this.attachments = new HashMap<>();
        this.videos = new ArrayList<>();
        this.images = new ArrayList<>();
        this.audios = new ArrayList<>();
        this.documents = new ArrayList<>();
        this.comments = new HashMap<>();
        // Null means no comment has been seen yet; getComments then takes the first comment date
        // it meets.
        lastCommentDate = null;
        works = new HashMap<>();
        lists = new HashMap<>();
        studentIDs = new ArrayList<String>();
    }

    /**
     * Constructor
     */
    public KRKlasswork(JSONObject object) {
        // The no-arg constructor must run first because build clears and fills the maps it
        // creates.
        this();
        build(object);
    }

    public void setUser(KRUser user){
        this.user = user;
    }

    public HashMap<String, KRKlassworkStudentWork> getWorks() {
        return works;
    }

    /**
     * Returns the stored work, or a new empty one that is not put into the map, so the caller
     * always gets non-null but changes to that empty work are not kept.
     */
    public KRKlassworkStudentWork getWorksForStudent(String studentID) {
        if (works.get(studentID) != null)
            return works.get(studentID);
        else
            return new KRKlassworkStudentWork();
    }

    public JSONObject getFormattedText() {
        return formattedText;
    }

    public void setFormattedText(JSONObject formattedText) {
        this.formattedText = formattedText;
    }

    public void setWorks(HashMap<String, KRKlassworkStudentWork> works) {
        this.works = works;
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

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        this.isViewed = viewed;
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public String getUserID() {
        return userID;
    }

    public HashMap<String, KRComment> getComments() {
        return comments;
    }

    public void setComments(HashMap<String, KRComment> comments) {
        this.comments = comments;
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

    public KRKlassworkStatus getStatus() {
        return status;
    }

    public void setStatus(KRKlassworkStatus status) {
        this.status = status;
    }

    public long getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(long viewsCount) {
        this.viewsCount = viewsCount;
    }

    public long getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(long commentsCount) {
        this.commentsCount = commentsCount;
    }

    public long getAttachmentsCount() {
        return attachmentsCount;
    }

    public void setAttachmentsCount(long attachmentsCount) {
        this.attachmentsCount = attachmentsCount;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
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

    public Date getLastCommentDate() {
        return lastCommentDate;
    }

    public void setLastCommentDate(Date lastCommentDate) {
        this.lastCommentDate = lastCommentDate;
    }

    public KRPostType getRemindType() {
        return remindType;
    }

    public void setRemindType(KRPostType remindType) {
        this.remindType = remindType;
    }

    public ArrayList<String> getToRemove() {
        return toRemove;
    }

    public void setToRemove(ArrayList<String> toRemove) {
        this.toRemove = toRemove;
    }

    public void setRequireReply(boolean requireReply) {
        this.requireReply = requireReply;
    }

    public boolean isRequireReply() {
        return requireReply;
    }

    public String getTitle() {
        return title;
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

    public long getSentCount() {
        return sentCount;
    }

    public void setSentCount(long sentCount) {
        this.sentCount = sentCount;
    }

    public long getDoneCount() {
        return doneCount;
    }

    public long getNotCount() {
        return notCount;
    }

    public void setNotCount(long notCount) {
        this.notCount = notCount;
    }

    public void setDoneCount(long doneCount) {
        this.doneCount = doneCount;
    }

    public long getCorrectedCount() {
        return correctedCount;
    }

    public void setCorrectedCount(long correctedCount) {
        this.correctedCount = correctedCount;
    }

    public KRKlassSubject getSubject() {
        return subject;
    }

    public void setSubject(KRKlassSubject subject) {
        this.subject = subject;
    }

    public KRPointsType getPointsType() {
        return pointsType;
    }

    public void setPointsType(KRPointsType pointsType) {
        this.pointsType = pointsType;
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public double getAverageScore() {
        return averageScore;
    }

    public void setAverageScore(double averageScore) {
        this.averageScore = averageScore;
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
     * Compares the current client user's id with userID, ignoring case, so it relies on the client
     * having a current user.
     */
    public boolean isOwner() {
        return KRClient.getInstance().getUser().id.equalsIgnoreCase(userID);
    }

    /**
     * With no local user, looks up userID in the client's user map, which may give null. With a
     * local user, it registers that user in the map only when the map has no entry for userID,
     * then returns the local instance even if the map holds a different one.
     */
    public KRUser getUser() {
        if(user == null)
            return KRClient.getInstance().getUsers().get(userID);
        else {
            if (KRClient.getInstance().getUsers().get(userID) == null)
                KRClient.getInstance().getUsers().put(userID, user);
            return user;
        }
    }

    /**
     * Null when the klass is not in the client's klass map.
     */
    public KRKlass getKlass() {
        return KRClient.getInstance().getKlasses().get(klassID);
    }

    /**
     * Reads the server JSON into this object. Keys that are absent mostly leave the old value,
     * except where a default is written below. optString with no default gives an empty string for
     * a missing key, so id, title, text and edited_by become empty rather than null. Any exception
     * thrown part way stops the rest of the fields from being read, and it is caught at the end.
     */
    public void build(JSONObject object) {
        try {
            setId(object.optString("id"));
            // Unlike id, these two stay null when the key is missing.
            setKlassID(object.optString("klassID", null));
            setUserID(object.optString("userID", null));
            setTitle(object.optString("title"));
            setText(object.optString("text"));
            // The value is a JSON-encoded string, not a nested object, so it is parsed again; a
            // malformed string throws and ends the build here.
            if (object.optString("formatted_text", null) != null) {
                setFormattedText(new JSONObject(object.getString("formatted_text")));
            }
            // Dates are epoch milliseconds; for example 0 maps to the epoch start.
            if (object.has("date"))
                setDate(new Date(object.optLong("date")));
            // valueOf throws for a status name the enum lacks, which skips every field below.
            setStatus(KRKlassworkStatus.valueOf(object.optString("status", KRKlassworkStatus.draft.name())));

            if (object.has("subject"))
                setSubject(new KRKlassSubject(object.optJSONObject("subject")));

            // Same rule as status: an unknown name aborts the rest of the build.
            setPointsType(KRPointsType.valueOf(object.optString("points_type", KRPointsType.none.name())));
            // If the key holds something that is not a number, the current points are kept as the
            // fallback.
            if (object.has("points"))
                setPoints(object.optDouble("points", getPoints()));
            // Without a fallback, a missing key gives NaN, not 0.
            setAverageScore(object.optDouble("average_score"));

            // Missing counters become 0 here, unlike buildCount, which leaves them alone.
            setViewsCount(object.optLong("views_count"));
            setCommentsCount(object.optLong("comments_count"));
            setAttachmentsCount(object.optLong("attachments_count"));
            setSentCount(object.optLong("sent_count"));
            setDoneCount(object.optLong("done_count"));
            setNotCount(object.optLong("not_count"));
            setCorrectedCount(object.optLong("corrected_count"));

            // Also a JSON-encoded string that must be parsed.
            if (object.has("properties"))
                setProperties(new JSONObject(object.getString("properties")));

            // Missing flags read as false.
            setRequireReply(object.optBoolean("require_reply"));

            if (object.has("due_date"))
                setDueDate(new Date(object.optLong("due_date")));

            // The text was just reloaded from the server, replacing any translation, so translate
            // must be allowed again.
            setTranslated(false);

            setScheduled(object.optBoolean("is_scheduled"));
            if (object.has("scheduled_at"))
                setScheduledAt(new Date(object.optLong("scheduled_at")));
            setEdited(object.optBoolean("is_edited"));
            if (object.has("edited_at"))
                setEditedAt(new Date(object.optLong("edited_at")));
            setEditedBy(object.optString("edited_by"));

            // The lists map is replaced only when the key exists. If the value is not an object,
            // the result is an empty map; for example, {"a":"x","b":"y"} gives a map of two
            // entries.
            if (object.has("lists")) {
                HashMap<String,String> tmp = new HashMap<>();
                JSONObject listsObject = object.optJSONObject("lists");
                if (listsObject != null) {
                    Iterator<String> it = listsObject.keys();
                    while(it.hasNext()) {
                        String key = it.next();
                        tmp.put(key, listsObject.getString(key));
                    }
                }
                setLists(tmp);
            }

            // Each array element becomes a string id in order, so ["s1","s2"] gives [s1, s2]. A
            // value that is not an array gives an empty list.
            if (object.has("students")) {
                ArrayList<String> tmp = new ArrayList<>();
                JSONArray studentsObject = object.optJSONArray("students");
                if (studentsObject != null) {
                    for (int i=0; i < studentsObject.length(); i++) {
                        tmp.add(studentsObject.optString(i));
                    }
                }
                setStudentIDs(tmp);
            }

            // Works are replaced wholesale. An entry that is not a JSON object throws inside the
            // inner try and is skipped, so one bad student work does not drop the others.
            if (object.has("works")) {
                works.clear();
                JSONObject worksObject = object.getJSONObject("works");
                Iterator<String> it = worksObject.keys();
                while (it.hasNext()) {
                    try {
                        String key = it.next();
                        KRKlassworkStudentWork work = new KRKlassworkStudentWork(worksObject.getJSONObject(key));
                        works.put(key, work);
                    } catch (JSONException ignored) {
                    }
                }
            }

            // The first user seen for an id stays in the shared map and is not rebuilt from this
            // JSON. This object then points at that shared instance.
            if(object.has("user")){
                if (!KRClient.getInstance().getUsers().containsKey(userID))
                    KRClient.getInstance().getUsers().put(userID, new KRUser(object.optJSONObject("user")));
                setUser(KRClient.getInstance().getUsers().get(userID));
            }

            // The attachment map is rebuilt from the response. Entries that fail to parse are
            // skipped one by one, as with works.
            if (object.has("attachments")) {
                attachments.clear();
                JSONObject attachmentsObject = object.getJSONObject("attachments");
                Iterator<String> it = attachmentsObject.keys();
                while (it.hasNext()) {
                    try {
                        String key = it.next();
                        KRAttachment attachment = getAttachments().get(key);
                        if (attachment != null) {
                            attachment.build(attachmentsObject.getJSONObject(key));
                        } else {
                            attachment = new KRAttachment(attachmentsObject.getJSONObject(key));
                            getAttachments().put(key, attachment);
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // Runs only after the map is complete, so the typed lists match it.
                initAttachments();
            }

        } catch (Exception e) {
            // The object may be left half-built; callers get no signal that parsing failed.
            e.printStackTrace();
        }
    }

    /**
     * Partial counter update: only keys present in the object are written, and null does nothing.
     * For example, {"done_count":3} changes doneCount and keeps the others.
     */
    public void buildCount(JSONObject object) {
        if (object != null) {
            try {
                if (object.has("views_count"))
                    setViewsCount(object.optLong("views_count"));
                if (object.has("comments_count"))
                    setCommentsCount(object.optLong("comments_count"));
                if (object.has("attachments_count"))
                    setAttachmentsCount(object.optLong("attachments_count"));
                if (object.has("sent_count"))
                    setSentCount(object.optLong("sent_count"));
                if (object.has("done_count"))
                    setDoneCount(object.optLong("done_count"));
                if (object.has("not_count"))
                    setNotCount(object.optLong("not_count"));
                if (object.has("corrected_count"))
                    setCorrectedCount(object.optLong("corrected_count"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the four typed lists from the attachment map. They are cleared first so repeated
     * calls do not duplicate entries. An attachment whose type matches none of the four cases
     * stays only in the map.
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
            // Orders each list by ascending position, so positions 2, 0, 1 end up as 0, 1, 2.
            Comparator<KRAttachment> comparator = new Comparator<KRAttachment>() {
                @Override
                public int compare(KRAttachment a1, KRAttachment a2) {
                    // Integer.compare avoids the overflow that subtracting two positions could
                    // cause.
                    return Integer.compare(a1.getPosition(), a2.getPosition());
                }
            };
            Collections.sort(images, comparator);
            Collections.sort(videos, comparator);
            Collections.sort(audios, comparator);
            Collections.sort(documents, comparator);
        }
    }

    /**
     * Keeps one instance per klasswork id inside the klass. An existing instance is rebuilt in
     * place, so references held elsewhere see the new data. The klass must already be in the
     * client's klass map.
     */
    public static KRKlasswork insertOrUpdate(String klassID, String klasworkID, JSONObject object) {
        KRKlasswork klasswork = KRClient.getInstance().getKlasses().get(klassID).getKlassworks().get(klasworkID);
        if (klasswork == null) {
            klasswork = new KRKlasswork(object);
            KRClient.getInstance().getKlasses().get(klassID).getKlassworks().put(klasworkID, klasswork);
        } else
            klasswork.build(object);
        return klasswork;
    }

    /**
     * Asks the server to send a reminder. The response body is ignored, and the handler gets a
     * no-argument success.
     */
    public void remind(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());

        // call the api
        KRClient.getInstance().postAPI("klasswork.remind", params, new KRApiHandler() {

            // on Success
            @Override
            public void onSuccess(JSONObject object) {

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onSuccess();
            }

            // on Error
            @Override
            public void onError(KRException exception) {

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Replaces the stored work for the requested studentID with the server's "work" object and
     * passes that same instance to the handler.
     */
    public void loadStudentWork(final String studentID, final KRApiHandler<KRKlassworkStudentWork> handler) {

        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("studentID", studentID);

        // call the api
        KRClient.getInstance().postAPI("klasswork.load_work", params, new KRApiHandler() {

            // on Success
            @Override
            public void onSuccess(JSONObject object) {

                KRKlassworkStudentWork work = new KRKlassworkStudentWork(object.optJSONObject("work"));
                getWorks().put(studentID, work);

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onSuccess(work);
            }

            // on Error
            @Override
            public void onError(KRException exception) {

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Sends the student's new status. On success it stores the returned work under studentID and
     * refreshes the counters from "counts". It fires klasswork_update with this object and its id
     * before the caller's handler runs, so listeners see the new counts first.
     */
    public void markStatus(final String studentID, KRKlassworkStudentStatus status, final KRApiHandler<KRKlassworkStudentWork> handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("studentID", studentID);
        params.put("status", status.name());

        // call the api
        KRClient.getInstance().postAPI("klasswork.mark_status", params, new KRApiHandler() {

            // on Success
            @Override
            public void onSuccess(JSONObject object) {

                // Keyed by the studentID that was sent, not by anything in the response.
                KRKlassworkStudentWork work = new KRKlassworkStudentWork(object.optJSONObject("work"));
                getWorks().put(studentID, work);
                buildCount(object.optJSONObject("counts"));

                HashMap<String, Object> result = new HashMap<>();
                result.put("klasswork", KRKlasswork.this);
                result.put("klassworkID", KRKlasswork.this.getId());
                KRClient.getInstance().triggerEvent(KREvent.klasswork_update, result);

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onSuccess(work);
            }

            // on Error
            @Override
            public void onError(KRException exception) {

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Same flow as markStatus against the undo endpoint: the work is stored, counters refreshed,
     * and the update event fires before the handler.
     */
    public void undoStatus(final String studentID, KRKlassworkStudentStatus status, final KRApiHandler<KRKlassworkStudentWork> handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("studentID", studentID);
        params.put("status", status.name());

        // call the api
        KRClient.getInstance().postAPI("klasswork.undo_status", params, new KRApiHandler() {

            // on Success
            @Override
            public void onSuccess(JSONObject object) {

                KRKlassworkStudentWork work = new KRKlassworkStudentWork(object.optJSONObject("work"));
                getWorks().put(studentID, work);
                buildCount(object.optJSONObject("counts"));

                HashMap<String, Object> result = new HashMap<>();
                result.put("klasswork", KRKlasswork.this);
                result.put("klassworkID", KRKlasswork.this.getId());
                KRClient.getInstance().triggerEvent(KREvent.klasswork_update, result);

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onSuccess(work);
            }

            // on Error
            @Override
            public void onError(KRException exception) {

                // if a handler is defined, call the handler
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Records a view at most once per object. If already viewed, it returns at once and the
     * handler is never called.
     */
    public void view(final KRApiHandler handler) {
        if (isViewed()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());

        KRClient.getInstance().postAPI("klasswork.view", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                // The view counts as new only when the server count differs from the local one.
                // For example, 4 becoming 5 sets viewed and fires klasswork_viewed. A response
                // with the same count or no "count" leaves the flag unset, so a later call posts
                // again.
                long oldViews = getViewsCount();
                if (object.has("count")) {
                    setViewsCount(object.optInt("count"));
                }
                if (oldViews != getViewsCount()) {
                    setViewed(true);
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("klasswork", KRKlasswork.this);
                    KRClient.getInstance().triggerEvent(KREvent.klasswork_viewed, result);
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * Fetches who viewed and replied. It rebuilds this object from the "klasswork" part and
     * collects the views as dates from milliseconds and the replies as strings. Users in "views2"
     * go into the client map without overwriting existing entries. The handler gets a two-item
     * list: index 0 the views map, index 1 the replies map.
     */
    public void getViews(final KRApiHandler<ArrayList<Object>> handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("klassID", getKlassID());

        KRClient.getInstance().postAPI("klasswork.views", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                build(object.optJSONObject("klasswork"));
                HashMap<String, Date> views = new HashMap<>();
                JSONObject viewsObject = object.optJSONObject("views");
                Iterator<String> it = viewsObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    views.put(key, new Date(viewsObject.optLong(key)));
                }
                HashMap<String, String> replies = new HashMap<>();
                JSONObject repliesObject = object.optJSONObject("replies");
                it = repliesObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    replies.put(key, repliesObject.optString(key));
                }
                // Only users missing from the shared map are created, so instances already held
                // elsewhere stay the same.
                JSONObject usersObject = object.optJSONObject("views2");
                it = usersObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!KRClient.getInstance().getUsers().containsKey(key))
                        KRClient.getInstance().getUsers().put(key, new KRUser(usersObject.optJSONObject(key)));
                }
                ArrayList<Object> result = new ArrayList<>();
                result.add(views);
                result.add(replies);
                if (handler != null)
                    handler.onSuccess(result);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * On success the returned comment is stored under its own id. commentsCount is replaced by the
     * server value, which is 0 if the key is absent. klasswork_comment fires with the comment and
     * both ids.
     */
    public void addComment(String commentText, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("comment", commentText);

        KRClient.getInstance().postAPI("klasswork.add_comment", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                KRComment comment = new KRComment(object.optJSONObject("comment"));
                getComments().put(comment.getId(), comment);
                commentsCount = object.optInt("comments_count");
                HashMap<String, Object> result = new HashMap<>();
                result.put("klassworkID", getId());
                result.put("klassID", getKlassID());
                result.put("comment", comment);
                KRClient.getInstance().triggerEvent(KREvent.klasswork_comment, result);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * Removes the comment locally and takes the server's count. The deleted event fires only if
     * the comment was known locally, but the handler is called either way.
     */
    public void deleteComment(final String commentID, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("commentID", commentID);

        KRClient.getInstance().postAPI("klasswork.delete_comment", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                KRComment comment = getComments().get(commentID);
                getComments().remove(commentID);
                commentsCount = object.optInt("comments_count");
                HashMap<String, Object> result = new HashMap<>();
                if (comment != null) {
                    result.put("klassworkID", getId());
                    result.put("klassID", getKlassID());
                    result.put("commentID", commentID);
                    KRClient.getInstance().triggerEvent(KREvent.klasswork_comment_deleted, result);
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * The new text is trimmed before sending, so newComment must not be null. Only a comment
     * already in the map is rebuilt in place; an unknown id is not added, and no event fires for
     * it.
     */
    public void editComment(final String commentID, String newComment, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("commentID", commentID);
        params.put("comment", newComment.trim());

        KRClient.getInstance().postAPI("klasswork.edit_comment", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                KRComment comment = getComments().get(commentID);
                if (comment != null)
                    comment.build(object.optJSONObject("comment"));
                commentsCount = object.optInt("comments_count");
                HashMap<String, Object> result = new HashMap<>();
                if (comment != null) {
                    result.put("klassworkID", getId());
                    result.put("klassID", getKlassID());
                    result.put("comment", comment);
                    KRClient.getInstance().triggerEvent(KREvent.klasswork_comment, result);
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * Loads a page of comments starting at the given date, or at the current time when date is
     * null, sent as epoch milliseconds. The handler's success value is a Boolean: true when the
     * response held more than 10 comments.
     */
    public void getComments(Date date, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id", getId());
        if (date == null)
            date = new Date();
        params.put("from", date.getTime());

        KRClient.getInstance().postAPI("klasswork.comments", params, new KRApiHandler<HashMap>() {

            // Success
            @Override
            public void onSuccess(HashMap object) {
                boolean more = false;
                if (object.containsKey("comments")) {
                    // This handler receives a HashMap whose "comments" value is cast to a
                    // JSONObject; an entry that fails to parse is skipped.
                    JSONObject comments = (JSONObject) object.get("comments");
                    Iterator<String> it = comments.keys();
                    while (it.hasNext()) {
                        try {
                            more = comments.length() > 10;
                            String commentID = it.next();
                            KRComment comment = KRComment.insertOrUpdate(KRKlasswork.this, commentID, comments.getJSONObject(commentID));
                            // Keeps the earliest date seen. For example, comments at 100, 80 and
                            // 90 leave lastCommentDate at 80, which a caller can pass as the next
                            // "from".
                            if (getLastCommentDate() == null || comment.getDate().getTime() < getLastCommentDate().getTime())
                                setLastCommentDate(comment.getDate());
                        } catch (JSONException ignored) {
                        }
                    }
                }
                if (handler != null)
                    handler.onSuccess(more);
            }

            // Error
            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Replaces text with the server translation and marks the post translated, which makes
     * canTranslate return false. A later build resets both the text and the flag.
     */
    public void translate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());
        params.put("klassID", getKlassID());

        KRClient.getInstance().postAPI("klasswork.translate", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                if (object.has("translation")) {
                    setText(object.optString("translation"));
                    setTranslated(true);
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * On success it removes this post from its klass's klasswork map and fires klasswork_deleted
     * with the id. This needs getKlass to be non-null at that time.
     */
    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassworkID", getId());

        KRClient.getInstance().postAPI("klasswork.delete", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                getKlass().getKlassworks().remove(getId());
                HashMap<String, Object> result = new HashMap<>();
                result.put("klassworkID", getId());
                KRClient.getInstance().triggerEvent(KREvent.klasswork_deleted, result);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

    /**
     * Creates or updates the post on the server. Any exception while the parameters are built is
     * swallowed, and the request still goes out with the parameters added so far.
     */
    public void send(ArrayList<KRFile> files, final KRApiHandler handler) {
        RequestParams params = new RequestParams();

        try {
            params.put("title", getTitle());
            params.put("text", getText());
            if (getFormattedText() != null)
                params.put("formatted_text", getFormattedText().toString());
            params.put("klassID", getKlassID());

            // List keys come from a HashMap key set, so their order is unspecified; keys a and b
            // give "a|b" or "b|a".
            if (getLists().size() > 0) {
                ArrayList<String> listNames = new ArrayList<>(getLists().keySet());
                params.put("lists", TextUtils.join("|", listNames));
            }
            if (getSubject() != null && getSubject().id != null)
                params.put("subjectID", getSubject().id);
            params.put("status", getStatus().name());
            if (isScheduled() && getScheduledAt() != null)
                params.put("scheduled_at", getScheduledAt().getTime());
            if (getDueDate() != null)
                params.put("due_date", getDueDate().getTime());
            // Sent only when true; false is left to the server's default.
            if (isRequireReply())
                params.put("require_reply", isRequireReply());
            params.put("points", String.valueOf(getPoints()));
            params.put("points_type", getPointsType().name());
            if (toRemove.size() > 0) {
                params.put("to_remove", TextUtils.join("|", toRemove));
            }

            if (files != null && files.size() > 0) {
                File[] toSend = new File[files.size()];
                for (int i=0; i< files.size(); i++) {
                    KRFile asset = files.get(i);
                    // Renames the caller's KRFile objects so every upload uses the form field
                    // "files".
                    asset.setName("files");
                    toSend[i] = asset.toFile();
                }
                params.put("files", toSend);
            }

        } catch (Exception ignored) {
        }

        String action;
        // A null id means a new post and calls klasswork.send. Any other id, including the empty
        // string build sets when the key is missing, calls klasswork.update.
        if (getId() != null) {
            params.put("klassworkID", getId());
            action = "klasswork.update";
        } else
            action = "klasswork.send";

        if (remindType != null)
            params.put("remind", remindType.name());

        KRClient.getInstance().postAPI(action, params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                // Building this object first gives it the server's id and klassID, so a new post
                // gets its id before insertOrUpdate registers it. If the klass already cached an
                // instance with that id, that instance is rebuilt and used for the event instead
                // of this one.
                build(object.optJSONObject("klasswork"));
                KRKlasswork klasswork = insertOrUpdate(getKlassID(), getId(), object.optJSONObject("klasswork"));

                // The klass's last activity date is taken from the post date the server returned.
                getKlass().setLastActivityDate(klasswork.getDate());
                HashMap<String, Object> result = new HashMap<>();
                result.put("klasswork", klasswork);
                KRClient.getInstance().triggerEvent(KREvent.klasswork, result);

                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }

            // Upload progress is passed straight through so the caller can show file upload state.
            @Override
            public void onProgress(long uploaded, long total) {
                if (handler != null)
                    handler.onProgress(uploaded, total);
            }
        });
    }

    /**
     * True only when all of these hold: the text is not empty, the klass is loaded and has a
     * language, the current user has a post language that differs from it (ignoring case), the
     * post is not already translated, and userID does not match the current user's username. For
     * example, a klass in "en" read by a user posting in "fr" passes that check.
     */
    public boolean canTranslate() {
        return !TextUtil.isNullOrEmpty(getText()) && getKlass() != null && getKlass().getLanguage() != null && KRClient.getInstance().getUser().getPostLanguage() != null && !getKlass().getLanguage().equalsIgnoreCase(KRClient.getInstance().getUser().getPostLanguage()) && !isTranslated && !getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    /**
     * A closed klass blocks deletion for everyone. Otherwise the author, matched by username, or a
     * klass owner or admin may delete.
     */
    public boolean canDelete() {
        if (getKlass().isClosed())
            return false;
        return getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()) || getKlass().isOwner() || getKlass().isAdmin();
    }

    /**
     * A closed klass blocks editing; otherwise only the author, matched by username against
     * userID, may edit.
     */
    public boolean canEdit() {
        if (getKlass().isClosed())
            return false;
        return getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    /**
     * Sets the date to now rather than null, so the first comment older than now loaded by
     * getComments replaces it.
     */
    public void resetComments() {
        comments.clear();
        lastCommentDate = new Date();
    }

    /**
     * Submits or edits one student's work with optional files. A non-null work id calls
     * klasswork.edit_work with workID; otherwise it calls klasswork.add_work. Parameter errors are
     * swallowed as in send. It shares this post's toRemove list.
     */
    public void sendWork(KRKlassworkStudent work, ArrayList<KRFile> files, final KRApiHandler handler) {
        RequestParams params = new RequestParams();

        try {

            params.put("text", work.getText());
            if (work.getFormattedText() != null)
                params.put("formatted_text", work.getFormattedText().toString());
            params.put("studentID", work.getStudentID());
            params.put("klassworkID", getId());
            params.put("status", work.getStatus().name());
            params.put("type", work.getType().name());
            params.put("points", work.getPoints());
            if (toRemove.size() > 0) {
                params.put("to_remove", TextUtils.join("|", toRemove));
            }

            if (files != null && files.size() > 0) {
                File[] toSend = new File[files.size()];
                for (int i=0; i< files.size(); i++) {
                    KRFile asset = files.get(i);
                    asset.setName("files");
                    toSend[i] = asset.toFile();
                }
                params.put("files", toSend);
            }

        } catch (Exception ignored) {
        }

        String action;
        if (work.getId() != null) {
            params.put("workID", work.getId());
            action = "klasswork.edit_work";
        } else
            action = "klasswork.add_work";

        KRClient.getInstance().postAPI(action, params, new KRApiHandler<KRKlassworkStudentWork>() {
            @Override
            public void onSuccess(JSONObject object) {
                KRKlassworkStudentWork work = new KRKlassworkStudentWork(object.optJSONObject("work"));
                // Stored under the studentID the response returns, not the one sent, and then the
                // counters and klasswork_update event follow as in markStatus.
                getWorks().put(object.optString("studentID"), work);
                buildCount(object.optJSONObject("counts"));

                HashMap<String, Object> result = new HashMap<>();
                result.put("klasswork", KRKlasswork.this);
                result.put("klassworkID", KRKlasswork.this.getId());
                KRClient.getInstance().triggerEvent(KREvent.klasswork_update, result);

                if (handler != null)
                    handler.onSuccess(work);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }

            @Override
            public void onProgress(long uploaded, long total) {
                if (handler != null)
                    handler.onProgress(uploaded, total);
            }
        });
    }

    public HashMap<String, String> getLists() {
        return lists;
    }

    public void setLists(HashMap<String, String> lists) {
        this.lists = lists;
    }

    public ArrayList<String> getStudentIDs() {
        return studentIDs;
    }

    public void setStudentIDs(ArrayList<String> studentIDs) {
        this.studentIDs = studentIDs;
    }
}

/*
 * Holds one klass post parsed from server JSON and wraps the post.* API actions that read or
 * change it. build fills the fields from a JSON object, and initAttachments then sorts the
 * attachment map into per-kind lists ordered by position. insertOrUpdate keeps one shared instance
 * per post ID inside the cached klass. Each API method sends its params through
 * KlassroomClient.postAPI; on success most of them rebuild the post from the returned "post"
 * object, apply the local choice on top, fire a KREvent carrying the post and then call the
 * caller's handler. Users, klasses and posts are read from and added to the client singleton's
 * shared caches.
 */
package co.velvovex.klassroom.sdk.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.util.TextUtil;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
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
 * Mutable model: insertOrUpdate stores instances in the klass's post map and rebuilds existing
 * ones in place, so a change made through one reference shows through every other reference to the
 * same post.
 */
public class KRPost extends KRObject {

    private String klassID;
    private String userID;
    private String campaignID;
    private String text;

    private Date date;
    /**
     * Default status before build runs; build always overwrites it with optInt, which gives 0 when
     * the key is absent.
     */
    private int status = 2;
    /**
     * The type defaults to message; build replaces it with the value parsed from the JSON type
     * string.
     */
    private KRPostType type = KRPostType.message;
    /**
     * When set, send adds its name as the remind param for both new posts and updates; null sends
     * no remind param.
     */
    private KRPostType remindType = null;
    /**
     * Reaction data is kept as raw JSON; build replaces it only when the reactions key holds a
     * value.
     */
    private JSONObject reactions = new JSONObject();
    /**
     * Counts come from the server's *_count keys on each build; the comment methods also take
     * commentsCount from their responses, and view updates viewsCount.
     */
    private long viewsCount, commentsCount, reactionsCount, attachmentsCount;
    private JSONObject properties = new JSONObject();
    private boolean isPinned;
    private boolean isMute;
    private boolean isFavorite;
    private boolean requireSignature;
    private boolean requireReply;
    private boolean isScheduled;
    private Date scheduledAt;
    private boolean isEdited;
    private boolean isDeleted;
    private Date editedAt;
    private String editedBy;
    private Date deletedAt;
    private String deletedBy;
    /**
     * Starts at construction time; build never sets it.
     */
    private Date createdAt = new Date();
    /**
     * Once true, view returns without calling the server. build sets it only when is_viewed is
     * present and never sets it back to false.
     */
    private boolean isViewed = false;
    private Date viewedAt;
    private boolean isTranslated;
    private Date startDate;

    /**
     * The current user's reaction to this post, or null for none.
     */
    private KRReaction userReaction = null;
    /**
     * The option ID the current user voted for; 0 means no vote, which is the value vote stores
     * when a vote is removed.
     */
    private int userPoll = 0;
    private String userText = null;
    private KRPostUrl url = null;
    private KRPostEvent event = null;
    private KRPostLocation location = null;
    private KRPostHomework homework = null;
    private KRPostChecklist checklist = null;
    private KRPostPoll poll = null;
    /**
     * Attachments keyed by their JSON key. The four lists below are derived from this map by
     * initAttachments, which clears and refills them on each call.
     */
    private HashMap<String, KRAttachment> attachments = new HashMap<>();
    private ArrayList<KRAttachment> videos = new ArrayList<>();
    private ArrayList<KRAttachment> images = new ArrayList<>();
    private ArrayList<KRAttachment> audios = new ArrayList<>();
    private ArrayList<KRAttachment> documents = new ArrayList<>();
    /**
     * Strings that send joins with '|' into the to_remove param; for a homework post, send
     * replaces this list with the homework's own.
     */
    private ArrayList<String> toRemove = new ArrayList<>();
    /**
     * Comments keyed by comment ID, filled by addComment and by getComments through
     * KRComment.insertOrUpdate.
     */
    private HashMap<String, KRComment> comments = new HashMap<>();
    /**
     * The earliest comment date seen by getComments, or the time of the last resetComments; null
     * until either runs.
     */
    private Date lastCommentDate = null;

    public KRPost() {
        super();
    }

    /**
     * Runs the no-arg constructor first so every field default is in place before build overwrites
     * some of them.
     */
    public KRPost(JSONObject json) {
        this();
        this.build(json);
    }

    /**
     * Each of these four getters returns the live list rather than a copy, so callers see the next
     * initAttachments refill, and any change they make alters this post.
     */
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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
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

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUrl(KRPostUrl url) {
        this.url = url;
    }

    public KRPostUrl getUrl() {
        return url;
    }

    public HashMap<String, KRComment> getComments() {
        return comments;
    }

    public void setComments(HashMap<String, KRComment> comments) {
        this.comments = comments;
    }

    public String getCampaignID() {
        return campaignID;
    }

    public void setCampaignID(String campaignID) {
        this.campaignID = campaignID;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setEvent(KRPostEvent event) {
        this.event = event;
    }

    public KRPostEvent getEvent() {
        return event;
    }

    public KRPostLocation getLocation() {
        return location;
    }

    public void setLocation(KRPostLocation location) {
        this.location = location;
    }

    public KRPostChecklist getChecklist() {
        return checklist;
    }

    public void setChecklist(KRPostChecklist checklist) {
        this.checklist = checklist;
    }

    public KRPostHomework getHomework() {
        return homework;
    }

    public void setHomework(KRPostHomework homework) {
        this.homework = homework;
    }

    public KRPostPoll getPoll() {
        return poll;
    }

    public void setPoll(KRPostPoll poll) {
        this.poll = poll;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public KRPostType getType() {
        return type;
    }

    public void setType(KRPostType type) {
        this.type = type;
    }

    public JSONObject getReactions() {
        return reactions;
    }

    public void setReactions(JSONObject reactions) {
        this.reactions = reactions;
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

    public long getReactionsCount() {
        return reactionsCount;
    }

    public void setReactionsCount(long reactionsCount) {
        this.reactionsCount = reactionsCount;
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

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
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

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    public Date getViewedAt() {
        return viewedAt;
    }

    public void setViewedAt(Date viewedAt) {
        this.viewedAt = viewedAt;
    }

    public KRReaction getUserReaction() {
        return userReaction;
    }

    public void setUserReaction(KRReaction userReaction) {
        this.userReaction = userReaction;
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

    public boolean isMute() {
        return isMute;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isRequireSignature() {
        return requireSignature;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setRequireSignature(boolean requireSignature) {
        this.requireSignature = requireSignature;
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

    public int getUserPoll() {
        return userPoll;
    }

    public void setUserPoll(int userPoll) {
        this.userPoll = userPoll;
    }

    public String getUserText() {
        return userText;
    }

    public void setUserText(String userText) {
        this.userText = userText;
    }

    public void setRequireReply(boolean requireReply) {
        this.requireReply = requireReply;
    }

    public boolean isRequireReply() {
        return requireReply;
    }

    /**
     * Compares the current user's id with this post's userID, ignoring case. A null userID gives
     * false, but the current user must be non-null.
     */
    public boolean isOwner() {
        return KlassroomClient.getInstance().getUser().id.equalsIgnoreCase(userID);
    }

    /**
     * Looks the author up in the client's user cache and returns null when the user is not cached;
     * build and the list methods below add users to that cache.
     */
    public KRUser getUser() {
        return KlassroomClient.getInstance().getUsers().get(userID);
    }

    /**
     * Returns null when the klass is not in the client cache. canDelete, canEdit, delete, send and
     * processText call methods on the result, so they need the klass to be cached.
     */
    public KRKlass getKlass() {
        return KlassroomClient.getInstance().getKlasses().get(klassID);
    }

    /*************/
    /** METHODS **/
    /*************/

    public void build(JSONObject object) {

        // Reads each field from the JSON object in turn. Any exception on the way, such as valueOf
        // on an unknown type string, is caught at the end and stops the rest of the build, leaving
        // the later fields with their previous values. Fields guarded by has() keep their prior
        // values when the key is absent, while plain opt* setters overwrite them with the opt
        // default such as false or 0.
        try {
            this.setId(object.optString("id"));
            // The null fallback stores an absent klassID, userID or campaignID as null rather than
            // optString's default.
            this.setKlassID(object.optString("klassID", null));
            this.setUserID(object.optString("userID", null));
            this.setCampaignID(object.optString("campaignID", null));
            this.setText(object.optString("text"));
            // Dates arrive as epoch milliseconds and become Date objects; without the key the
            // previous date is kept.
            if (object.has("date")) this.setDate(new Date(object.optLong("date")));
            this.setStatus(object.optInt("status"));
            // valueOf throws for a string that names no KRPostType, which ends the build in the
            // catch below.
            this.setType(KRPostType.valueOf(object.optString("type")));
            // The reactions value is read as a string and parsed into a new JSONObject; nothing
            // changes when the key is missing or null.
            if (object.optString("reactions", null) != null) this.setReactions(new JSONObject(object.getString("reactions")));
            this.setViewsCount(object.optLong("views_count"));
            this.setCommentsCount(object.optLong("comments_count"));
            this.setReactionsCount(object.optLong("reactions_count"));
            this.setAttachmentsCount(object.optLong("attachments_count"));
            // properties is parsed from its string form into a new JSONObject in the same way, and
            // only when the key exists.
            if (object.has("properties")) this.setProperties(new JSONObject(object.getString("properties")));
            this.setPinned(object.optBoolean("is_pinned"));
            this.setFavorite(object.optBoolean("is_favorite"));
            this.setMute(object.optBoolean("is_mute"));
            this.setRequireSignature(object.optBoolean("require_signature"));
            this.setRequireReply(object.optBoolean("require_reply"));
            this.setUserPoll(object.optInt("user_poll", 0));
            this.setUserText(object.optString("user_text"));
            // Every build clears the translated flag, because the text has just been reset from
            // the server's version.
            this.setTranslated(false);
            this.setScheduled(object.optBoolean("is_scheduled"));
            if (object.has("scheduled_at")) this.setScheduledAt(new Date(object.optLong("scheduled_at")));
            if (object.has("start_date")) this.setStartDate(new Date(object.optLong("start_date")));
            this.setEdited(object.optBoolean("is_edited"));
            if (object.has("edited_at")) this.setEditedAt(new Date(object.optLong("edited_at")));
            this.setEditedBy(object.optString("edited_by"));
            // The reaction is set only when the key has a value. A missing key leaves the previous
            // reaction in place, which is why removeReaction clears it after building.
            if (object.optString("user_reaction", null) != null) this.setUserReaction(KRReaction.valueOf(object.optString("user_reaction")));
            // Nested objects are rebuilt only when present; an absent key keeps whatever url,
            // event, homework, poll, checklist or location was set before.
            if (object.has("url")) this.setUrl(new KRPostUrl(object.optJSONObject("url")));
            if (object.has("event")) this.setEvent(new KRPostEvent(object.optJSONObject("event")));
            if (object.has("homework")) this.setHomework(new KRPostHomework(object.optJSONObject("homework")));
            if (object.has("poll")) this.setPoll(new KRPostPoll(object.optJSONObject("poll")));
            if (object.has("checklist")) this.setChecklist(new KRPostChecklist(object.optJSONObject("checklist")));
            if (object.has("location")) this.setLocation(new KRPostLocation(object.optJSONObject("location")));
            // Caches the embedded author only when no user with this userID is cached yet, so an
            // existing KRUser instance is never replaced.
            if (object.has("user") && !KlassroomClient.getInstance().getUsers().containsKey(this.userID)) KlassroomClient.getInstance().getUsers().put(this.userID, new KRUser(object.optJSONObject("user")));
            // The key's presence alone marks the post viewed, whatever its value is.
            if (object.has("is_viewed")) this.setViewed(true);

            //attachments
            if (object.has("attachments")) {

                // Clearing first drops attachments that the server no longer lists, so the map
                // holds exactly the keys in this response.
                this.attachments.clear();

                JSONObject json = object.getJSONObject("attachments");
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    // A malformed entry is skipped on its own, without aborting the remaining
                    // attachments or the build.
                    try {
                        String key = it.next();
                        KRAttachment temp = this.attachments.get(key);
                        if (temp != null) temp.build(json.getJSONObject(key));
                        else {
                            temp = new KRAttachment(json.getJSONObject(key));
                            this.attachments.put(key, temp);
                        }

                    } catch (JSONException e) {

                    }
                }

                // Regroups the refreshed map into the per-kind lists; when the response has no
                // attachments key, the map and the lists stay as they were.
                this.initAttachments();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills the image, video, audio and document lists from the attachment map. A homework post
     * leaves all four lists empty. An attachment of any other type goes into no list. Each list
     * ends sorted by ascending position: images at positions 2, 0 and 1 come out in the order 0,
     * 1, 2.
     */
    public void initAttachments() {

        this.images.clear();
        this.videos.clear();
        this.documents.clear();
        this.audios.clear();

        if (this.getHomework() == null) {

            //attachments
            for (KRAttachment att : this.getAttachments().values()) {

                switch (att.getType()) {
                    case image:
                        this.images.add(att);
                        break;
                    case video:
                        this.videos.add(att);
                        break;
                    case audio:
                        this.audios.add(att);
                        break;
                    case document:
                        this.documents.add(att);
                        break;
                }

                // Integer.compare orders by position without the overflow that subtracting two
                // positions could cause.
                Comparator<KRAttachment> comparator = new Comparator<KRAttachment>() {
                    @Override
                    public int compare(KRAttachment a1, KRAttachment a2) {
                        return Integer.compare(a1.getPosition(), a2.getPosition());
                    }
                };

                // All four lists are re-sorted after each insertion, so they are ordered once the
                // loop ends; an empty map leaves them empty.
                Collections.sort(this.images, comparator);
                Collections.sort(this.videos, comparator);
                Collections.sort(this.audios, comparator);
                Collections.sort(this.documents, comparator);
            }
        }
    }

    /**
     * Keeps one instance per post ID in the klass's post map. A post that is not yet stored is
     * built and put in the map; an existing one is rebuilt in place so references held elsewhere
     * see the update. The klass must already be in the client cache.
     */
    public static KRPost insertOrUpdate(String klassID, String postID, JSONObject json) {
        KRPost temp = KlassroomClient.getInstance().getKlasses().get(klassID).getPosts().get(postID);
        if (temp == null) {
            temp = new KRPost(json);
            KlassroomClient.getInstance().getKlasses().get(klassID).getPosts().put(postID, temp);
        } else {
            temp.build(json);
        }
        return temp;
    }

    /***************/
    /** API CALLS **/
    /***************/

    public void remind(final KRApiHandler handler) {

        // Posts this post's ID to post.remind. The response body is ignored, nothing changes
        // locally, and the handler gets a bare onSuccess.
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.remind", params, apiHandler);
    }

    public void view(final KRApiHandler handler) {

        // When the post is already viewed, the method returns without sending a request and
        // without calling the handler at all.
        if (isViewed()) return;

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        // A non-empty userText is sent trimmed as text; when it is null or empty, only the post ID
        // is sent.
        if (this.getUserText() != null && !this.getUserText().isEmpty()) {
            params.put("text", this.getUserText().trim());
        }

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                // count is optional; without it the view count stays as it was.
                if (json.has("count")) KRPost.this.setViewsCount(json.optInt("count"));
                // The post is marked viewed and post_viewed fires once the server accepts the
                // view, whether or not the count changed, so later calls send nothing.
                if (!KRPost.this.isViewed()) {
                    KRPost.this.setViewed(true);

                    HashMap<String, Object> info = new HashMap<>();
                    info.put("post", KRPost.this);
                    KlassroomClient.getInstance().triggerEvent(KREvent.post_viewed, info);
                }

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.view", params, apiHandler);
    }

    /**
     * Fetches the post's views and replies. On success the post is rebuilt, and the handler gets a
     * two-item list: index 0 maps user ID to view Date, and index 1 maps user ID to reply text.
     * Users described in views2 are added to the client cache when missing. The response must hold
     * views, replies and views2 objects.
     */
    public void getViews(final KRApiHandler<ArrayList<Object>> handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));

                HashMap<String, Date> views = new HashMap<String, Date>();

                JSONObject objViews = json.optJSONObject("views");
                for (Iterator<String> it = objViews.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // View times arrive as epoch milliseconds under each user key.
                    views.put(key, new Date(objViews.optLong(key)));
                }

                HashMap<String, String> replies = new HashMap<String, String>();

                JSONObject objReplies = json.optJSONObject("replies");
                for (Iterator<String> it = objReplies.keys(); it.hasNext(); ) {
                    String key = it.next();
                    replies.put(key, objReplies.optString(key));
                }

                JSONObject users = json.optJSONObject("views2");
                for (Iterator<String> it = users.keys(); it.hasNext(); ) {

                    String key = it.next();
                    // Users already cached are kept; only unknown IDs get a new KRUser.
                    if (!KlassroomClient.getInstance().getUsers().containsKey(key)) {
                        KlassroomClient.getInstance().getUsers().put(key, new KRUser(users.optJSONObject(key)));
                    }
                }

                ArrayList<Object> list = new ArrayList<>();
                list.add(views);
                list.add(replies);

                if (handler != null) handler.onSuccess(list);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.views", params, apiHandler);
    }

    /**
     * Hands the handler a map from each poll option number to the IDs of the users who chose it.
     * For example, key "3" holding ["a","b"] gives 3 mapped to [a, b]. A key whose value is not an
     * array maps to an empty list. The response must hold votes and votes2 objects.
     */
    public void getVotes(final KRApiHandler<HashMap<Integer, ArrayList<String>>> handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));

                HashMap<Integer, ArrayList<String>> votes = new HashMap<>();

                JSONObject objVotes = json.optJSONObject("votes");
                for (Iterator<String> it = objVotes.keys(); it.hasNext(); ) {
                    // Option keys must be decimal integer strings for Integer.valueOf.
                    Integer option = Integer.valueOf(it.next());
                    ArrayList<String> users = new ArrayList<>();

                    JSONArray arr = objVotes.optJSONArray(option.toString());
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            users.add(arr.optString(i));
                        }
                    }

                    votes.put(option, users);
                }

                // votes2 nests one object per option, each mapping user ID to user JSON; each user
                // found there is cached if missing.
                JSONObject objVotes2 = json.optJSONObject("votes2");
                for (Iterator<String> it = objVotes2.keys(); it.hasNext(); ) {

                    objVotes = objVotes2.optJSONObject(it.next());
                    for (Iterator<String> it2 = objVotes.keys(); it2.hasNext(); ) {
                        String key = it2.next();
                        if (!KlassroomClient.getInstance().getUsers().containsKey(key)) {
                            KlassroomClient.getInstance().getUsers().put(key, new KRUser(objVotes.optJSONObject(key)));
                        }
                    }
                }

                if (handler != null) handler.onSuccess(votes);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.votes", params, apiHandler);
    }

    /**
     * Works in the same way as getVotes, but keys the result by KRReaction. Each key must equal
     * the name of a KRReaction constant, because valueOf throws otherwise. The response must hold
     * reactions and reactions2 objects.
     */
    public void getReactionsList(final KRApiHandler<HashMap<KRReaction, ArrayList<String>>> handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));

                HashMap<KRReaction, ArrayList<String>> reactions = new HashMap<KRReaction, ArrayList<String>>();

                JSONObject objReactions = json.optJSONObject("reactions");
                for (Iterator<String> it = objReactions.keys(); it.hasNext(); ) {
                    KRReaction reaction = KRReaction.valueOf(it.next());
                    ArrayList<String> users = new ArrayList<String>();

                    JSONArray arr = objReactions.optJSONArray(reaction.name());
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            users.add(arr.optString(i));
                        }
                    }

                    reactions.put(reaction, users);
                }

                // reactions2 nests user objects per reaction; unknown users are added to the cache
                // and cached ones are kept.
                JSONObject objReactions2 = json.optJSONObject("reactions2");
                for (Iterator<String> it = objReactions2.keys(); it.hasNext(); ) {

                    objReactions = objReactions2.optJSONObject(it.next());
                    for (Iterator<String> it2 = objReactions.keys(); it2.hasNext(); ) {
                        String key = it2.next();
                        if (!KlassroomClient.getInstance().getUsers().containsKey(key)) {
                            KlassroomClient.getInstance().getUsers().put(key, new KRUser(objReactions.optJSONObject(key)));
                        }
                    }
                }

                if (handler != null) handler.onSuccess(reactions);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.reactions", params, apiHandler);
    }

    /**
     * reaction must be non-null, because its name is read while the request params are built.
     */
    public void addReaction(final KRReaction reaction, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("reaction", reaction.name());
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));
                // Applied after build, so the chosen reaction holds even when the returned post
                // lacks user_reaction.
                KRPost.this.setUserReaction(reaction);

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post_reaction, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.add_reaction", params, apiHandler);
    }

    public void removeReaction(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));
                // build never clears userReaction when user_reaction is absent, so it is reset
                // here explicitly.
                KRPost.this.setUserReaction(null);

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                // Fires the same post_reaction event as addReaction; listeners read the new state
                // from the post's userReaction.
                KlassroomClient.getInstance().triggerEvent(KREvent.post_reaction, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.remove_reaction", params, apiHandler);
    }

    public void addComment(final String text, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("comment", text);

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                // The new comment is stored under its own ID. commentsCount takes the server's
                // figure, which is 0 when comments_count is missing.
                KRComment temp = new KRComment(json.optJSONObject("comment"));
                KRPost.this.getComments().put(temp.getId(), temp);
                KRPost.this.commentsCount = json.optInt("comments_count");

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                info.put("comment", temp);
                // post_comment carries both the post and the comment, so listeners can tell which
                // comment changed.
                KlassroomClient.getInstance().triggerEvent(KREvent.post_comment, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.add_comment", params, apiHandler);
    }

    public void deleteComment(final String commentID, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("commentID", commentID);

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                // The comment is fetched before removal so the event can still carry it. If it was
                // never cached, no event fires, but the count and the handler are still updated.
                KRComment temp = KRPost.this.getComments().get(commentID);
                KRPost.this.getComments().remove(commentID);
                KRPost.this.commentsCount = json.optInt("comments_count");

                HashMap<String, Object> info = new HashMap<>();
                if (temp != null) {
                    info.put("post", KRPost.this);
                    info.put("comment", temp);
                    KlassroomClient.getInstance().triggerEvent(KREvent.post_comment, info);
                }

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.delete_comment", params, apiHandler);
    }

    public void editComment(final String commentID, final String text, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("commentID", commentID);
        // text must be non-null, because it is trimmed before sending.
        params.put("comment", text.trim());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRComment temp = KRPost.this.getComments().get(commentID);
                // Only a cached comment is rebuilt and announced. For an uncached one, only the
                // count changes and the map stays as it is.
                if (temp != null) temp.build(json.optJSONObject("comment"));
                KRPost.this.commentsCount = json.optInt("comments_count");

                HashMap<String, Object> info = new HashMap<>();
                if (temp != null) {
                    info.put("post", KRPost.this);
                    info.put("comment", temp);
                    KlassroomClient.getInstance().triggerEvent(KREvent.post_comment, info);
                }

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.edit_comment", params, apiHandler);
    }

    /**
     * Requests comments starting from afterDate, or from now when it is null, and merges each one
     * into the comment map through KRComment.insertOrUpdate. Unlike the other calls, the callback
     * here receives a HashMap. The handler gets a Boolean that is true when the response held at
     * least one comment key.
     */
    public void getComments(Date afterDate, final KRApiHandler handler) {

        if (afterDate == null) afterDate = new Date();

        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        // from is sent as epoch milliseconds.
        params.put("from", afterDate.getTime());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {

                boolean found = false;

                if (data.containsKey("comments")) {

                    JSONObject comments = (JSONObject) data.get("comments");
                    for (Iterator<String> it = comments.keys(); it.hasNext(); ) {
                        // Set on the first key, even if that entry then fails to parse.
                        found = true;

                        try {
                            String id = it.next();
                            KRComment temp = KRComment.insertOrUpdate(KRPost.this, id, comments.getJSONObject(id));
                            // Keeps the earliest date seen. For example, comments at 5000 ms and
                            // 3000 ms leave 3000 ms, whatever the order they arrive in.
                            if (KRPost.this.getLastCommentDate() == null || temp.getDate().getTime() < KRPost.this.getLastCommentDate().getTime())
                                KRPost.this.setLastCommentDate(temp.getDate());
                        } catch (JSONException e) {

                        }
                    }
                }

                // Errors from single entries were swallowed above, so success here reports only
                // whether any key arrived.
                if (handler != null) handler.onSuccess(new Boolean(found));
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.comments", params, apiHandler);
    }

    /**
     * Sends the post and klass IDs. On success the translation replaces the text, with mentions
     * converted by processText, and the post is marked translated, which makes canTranslate return
     * false. A response without translation leaves the text unchanged but still calls onSuccess.
     * The next build restores the server text and clears the flag.
     */
    public void translate(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("klassID", this.getKlassID());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                if (json.has("translation")) {
                    KRPost.this.setText(KRPost.this.processText(json.optString("translation")));
                    KRPost.this.setTranslated(true);
                }

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.translate", params, apiHandler);
    }

    /**
     * build runs before the pinned flag is set, so the requested value wins over what the returned
     * post says; a post event then tells listeners.
     */
    public void pin(final boolean pin, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("pin", pin);

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));
                KRPost.this.setPinned(pin);

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.pin", params, apiHandler);
    }

    /**
     * Follows the same order as pin: rebuild first, then force isFavorite to the requested value.
     */
    public void favorite(final boolean favorite, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("favorite", favorite);

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));
                KRPost.this.setFavorite(favorite);

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.favorite", params, apiHandler);
    }

    /**
     * With add true, optionID is recorded as the user's vote; with add false, userPoll goes back
     * to 0, the no-vote value.
     */
    public void vote(final int optionID, final boolean add, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("vote", optionID);
        params.put("add", add);

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));

                if (add) KRPost.this.setUserPoll(optionID);
                else KRPost.this.setUserPoll(0);

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.vote", params, apiHandler);
    }

    /**
     * Follows the same order as pin, applied to the mute flag.
     */
    public void mute(final boolean mute, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", this.getId());
        params.put("mute", mute);

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.build(json.optJSONObject("post"));
                KRPost.this.setMute(mute);

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.mute", params, apiHandler);
    }

    /**
     * On success, removes this post from its klass's post map by ID and fires post_deleted with
     * the removed instance. getKlass must resolve to a cached klass, or the removal throws.
     */
    public void delete(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("postID", this.getId());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                KRPost.this.getKlass().getPosts().remove(KRPost.this.getId());

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", KRPost.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post_deleted, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }
        };

        KlassroomClient.getInstance().postAPI("post.delete", params, apiHandler);
    }

    /**
     * Builds one multipart request for a new post or an edit. A homework post ignores the files
     * argument and uses the homework's files and removal list instead. Any exception while
     * building the params is reported to the handler as a KRException, and no request is sent.
     */
    public void send(ArrayList<KRFile> files, final KRApiHandler handler) {

        RequestParams params = new RequestParams();

        try {
            // Mentions are converted to tags before sending, which needs the klass to be in the
            // cache.
            params.put("text", this.processText(this.getText()));
            params.put("klassID", this.getKlassID());
            params.put("type", this.getType().name());

            // scheduled_at is sent as epoch milliseconds, and only when the post is scheduled and
            // a time is set.
            if (this.isScheduled() && this.getScheduledAt() != null) params.put("scheduled_at", this.getScheduledAt().getTime());
            // The two flags are sent only when true; false values are left out of the request.
            if (this.isRequireSignature()) params.put("require_signature", this.isRequireSignature());
            if (this.isRequireReply()) params.put("require_reply", this.isRequireReply());

            //location interface
            if (this.getLocation() != null) {
                params.put("location", this.getLocation().toJSON().toString());
            }

            //checklist interface
            if (this.getChecklist() != null) {
                params.put("checklist", this.getChecklist().toJSON().toString());
            }

            //homework interface
            if (this.getHomework() != null) {
                params.put("homework", this.getHomework().toJSON().toString());

                // Replaces the caller's list and this post's toRemove, so later sends of this post
                // keep using the homework's list.
                files = this.getHomework().files;
                this.toRemove = this.getHomework().toRemove;
            }

            //poll interface
            if (this.getPoll() != null) {
                params.put("poll", this.getPoll().toJSON().toString());
            }

            //event interface
            if (this.getEvent() != null) {
                params.put("event", this.getEvent().toJSON().toString());
                if (this.getEvent().getCoverImage() != null) {

                    ByteArrayOutputStream tmpBS = new ByteArrayOutputStream();
                    // The cover bitmap is encoded to JPEG at quality 80 in memory and sent as a
                    // file under the cover param.
                    this.getEvent().getCoverImage().compress(Bitmap.CompressFormat.JPEG, 80, tmpBS);

                    KRFile cover = new KRFile();
                    cover.setData(tmpBS.toByteArray());
                    cover.setFileName("eventCover.jpg");
                    cover.setName("cover");
                    cover.setMimeType("image/jpeg");

                    params.put("cover", cover.toFile());
                }
            }

            if (this.toRemove.size() > 0) {
                // The entries are joined with '|': a list of a and b becomes "a|b".
                params.put("to_remove", TextUtils.join("|", this.toRemove));
            }

            if (files != null && files.size() > 0) {

                File[] tmpFiles = new File[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    // Every file gets the same param name, so they all go up together under the
                    // one files key.
                    files.get(i).setName("files");
                    tmpFiles[i] = files.get(i).toFile();
                }

                params.put("files", tmpFiles);
            }
        } catch (Exception e) {
            if (handler != null) handler.onError(new KRException(e.getMessage()));
            return;
        }

        String action;
        // A post with an ID is an edit, sent to post.update with its postID; otherwise it is new
        // and goes to post.send.
        if (this.getId() != null) {
            params.put("postID", this.getId());
            action = "post.update";

        } else {
            action = "post.send";
        }

        if (this.remindType != null) params.put("remind", this.remindType.name());

        KRApiHandler apiHandler = new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                // This instance is rebuilt first so it holds the server's ID and klassID; then the
                // cached copy is inserted or updated under that ID. For a new post the cache gets
                // a separate instance, while for an edit of the cached instance both references
                // are the same object.
                KRPost.this.build(json.optJSONObject("post"));
                KRPost temp = KRPost.insertOrUpdate(KRPost.this.getKlassID(), KRPost.this.getId(), json.optJSONObject("post"));
                // The author's own post is marked viewed, so a later view() call sends nothing.
                temp.setViewed(true);
                // Uses the post date from the response as the klass's latest activity date.
                KRPost.this.getKlass().setLastActivityDate(temp.getDate());

                HashMap<String, Object> info = new HashMap<>();
                info.put("post", temp);
                KlassroomClient.getInstance().triggerEvent(KREvent.post, info);

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) handler.onError(e);
            }

            @Override
            public void onProgress(long loaded, long total) {
                // Upload progress is passed straight through to the caller's handler.
                if (handler != null) handler.onProgress(loaded, total);
            }
        };

        KlassroomClient.getInstance().postAPI(action, params, apiHandler);
    }

    //UTILITIES

    public boolean canTranslate() {
        // True only when the text is non-empty, the klass and user post languages are both known
        // and differ ignoring case, the post is not yet translated, and the author is not the
        // current user's username. This post's userID must be non-null.
        return !TextUtil.isNullOrEmpty(this.getText()) && this.getKlass() != null && this.getKlass().getLanguage() != null &&
                KlassroomClient.getInstance().getUser().getPostLanguage() != null &&
                !this.getKlass().getLanguage().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getPostLanguage()) && !this.isTranslated &&
                !this.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername());
    }

    public boolean canDelete() {

        // In a closed klass nobody may delete; the klass must be cached.
        if (this.getKlass().isClosed()) return false;

        // The author, matched by username ignoring case, the klass owner or a klass admin may
        // delete the post.
        return this.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername()) ||
                this.getKlass().isOwner() || this.getKlass().isAdmin();
    }

    public boolean canEdit() {

        if (this.getKlass().isClosed()) return false;

        // Only the author may edit; owners and admins cannot, unlike in canDelete.
        return this.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername());
    }

    public void resetComments() {
        // Resets lastCommentDate to now, so getComments lowers it again from the present as
        // comments are loaded.
        this.comments.clear();
        this.lastCommentDate = new Date();
    }

    // Turns "@Name" mentions of klass members and students into "<id|Name>" tags
    private String processText(String text) {

        // A null text passes through as null; otherwise the result is trimmed.
        if (text == null) return null;

        String newText = text.trim();

        // Each member's name is replaced everywhere it follows '@'. With member m1 named Ana, "hi
        // @Ana" becomes "hi <m1|Ana>". Any exception for one member skips only that member.
        for (KRMember member : this.getKlass().getMembers().values()) {

            try {
                newText = newText.replace("@" + member.getUser().getName(), "<" + member.getId() + "|" + member.getUser().getName() + ">");
            } catch (Exception e) {}
        }

        // Students are handled after members, matched by full name and tagged in the same form; a
        // failing student is skipped alone.
        for (KRStudent student : this.getKlass().getStudents().values()) {

            try {
                newText = newText.replace("@" + student.getFullName(), "<" + student.getId() + "|" + student.getFullName() + ">");
            } catch (Exception e) {}
        }

        return newText;
    }
}

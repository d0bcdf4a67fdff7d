/*
 * Models one klass post and keeps it in step with the server. build copies a JSON payload into the
 * fields and nested post parts. Each action method sends a named request through the KRClient
 * singleton; on success it usually rebuilds from the returned post object, adjusts a local flag
 * and fires a KREvent. KRClient's shared maps are read and written here: users is filled from
 * payloads and read by getUser, and klasses holds each klass's cached posts, which insertOrUpdate
 * and delete change. Every request wraps the caller's optional KRApiHandler, and a null handler is
 * allowed. The requests read the ID and klassID, which come from build or the setters.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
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
 * The id field, getId and setId come from KRObject. send treats a null ID as a new post and any
 * other value, including an empty string, as an existing one.
 */
public class KRPost extends KRObject {
    /**
     * build refreshes these flags from the is_ and require_ keys, with false for a missing key.
     * isTranslated is the exception: build always resets it to false, and only translate sets it
     * to true.
     */
    private boolean isPinned, isFavorite, isScheduled, isEdited;
    private boolean isDeleted, isViewed, isTranslated, isMute, requireSignature, requireReply;
    /**
     * createdAt is the construction time, and build never changes it. The other dates stay null
     * until build finds their key or a setter runs. build reads each one as epoch milliseconds
     * through new Date(long). lastCommentDate is lowered by getComments and reset to now by
     * resetComments.
     */
    private Date date, createdAt = new Date(), viewedAt, lastCommentDate, scheduledAt, editedAt, deletedAt;
    private long viewsCount, commentsCount, reactionsCount, attachmentsCount;
    /**
     * userPoll is the option number the current user voted for: vote sets it, and it drops to 0
     * when a vote is removed. status starts at 2, but build overwrites it with optInt, which gives
     * 0 when the key is absent.
     */
    private int userPoll, status = 2;
    private String text, userID, editedBy, deletedBy;
    private String klassID, campaignID, albumID, albumName, parentID;
    private KRUser user;
    /**
     * build parses this from the formatted_text value, and send posts it back as its string form
     * when it is non-null.
     */
    private JSONObject formattedText;

    private Date startDate;

    /**
     * type defaults to message. build replaces it through KRPostType.valueOf, which throws for a
     * missing or unknown name; that ends build at that point, leaving the later fields unchanged.
     * remindType is sent by send as the remind parameter only when it is non-null.
     */
    private KRPostType type = KRPostType.message, remindType = null;
    /**
     * view sends this with post.view when it is non-empty. build sets it from user_text, and
     * optString without a fallback gives an empty string when the key is missing.
     */
    private String userText = null;

    /**
     * addReaction and removeReaction set this after their calls. build sets it only when
     * user_reaction is present and non-null, and otherwise leaves it as it was.
     */
    private KRReaction userReaction = null;

    /**
     * build replaces either object only when the payload has its key, parsing the key's string
     * form. Until then each stays an empty object rather than null.
     */
    private JSONObject reactions = new JSONObject(), properties = new JSONObject();
    /**
     * build constructs each nested part only when its key exists, and a later payload without the
     * key keeps the old part. send serializes each non-null part with toJSON.
     */
    private KRPostUrl url = null;
    private KRPostEvent event = null;
    private KRPostLocation location = null;
    private KRPostChecklist checklist = null;
    private KRPostKlassbook klassbook = null;
    private KRPostPoll poll = null;

    /**
     * Keyed by the attachment key from the payload. build empties it and refills it whenever the
     * payload has an attachments object.
     */
    private HashMap<String, KRAttachment> attachments = new HashMap<>();
    /**
     * initAttachments derives these from attachments by type and keeps each ordered by position.
     */
    private ArrayList<KRAttachment> videos = new ArrayList<>(), images = new ArrayList<>(), audios = new ArrayList<>(), documents = new ArrayList<>();
    /**
     * Attachment IDs that send joins with a pipe into to_remove, so [a, b] is sent as "a|b". The
     * list is sent only when it is non-empty.
     */
    private ArrayList<String> toRemove = new ArrayList<>();

    /**
     * Keyed by comment ID. addComment adds, deleteComment removes, editComment rebuilds in place,
     * getComments inserts or updates through KRComment.insertOrUpdate, and resetComments clears.
     */
    private HashMap<String, KRComment> comments = new HashMap<>();
    /**
     * Maps list keys to values taken from the payload's lists object. send sends only the keys.
     */
    private HashMap<String, String> lists = new HashMap<>();

    /**
     * Keeps the field defaults, including a null ID, so send creates the post with post.send.
     */
    public KRPost() {
    }

    /**
     * build catches its own exceptions. A partly bad payload therefore gives a partly filled post
     * rather than an exception here.
     */
    public KRPost(JSONObject res) {
        build(res);
    }

    public void setUser(KRUser user) {
        this.user = user;
    }

    /**
     * Returns the live list itself, which initAttachments clears and refills. A caller holding it
     * sees each regrouping.
     */
    @SuppressWarnings("unused") public ArrayList<KRAttachment> getAudios() {
        return audios;
    }

    @SuppressWarnings("unused") public ArrayList<KRAttachment> getDocuments() {
        return documents;
    }

    @SuppressWarnings("unused") public ArrayList<KRAttachment> getImages() {
        return images;
    }

    @SuppressWarnings("unused") public ArrayList<KRAttachment> getVideos() {
        return videos;
    }

    @SuppressWarnings("unused") public Date getStartDate() {
        return startDate;
    }

    @SuppressWarnings("unused") public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SuppressWarnings("unused") public String getKlassID() {
        return klassID;
    }

    @SuppressWarnings("unused") public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    @SuppressWarnings("unused") public JSONObject getFormattedText() {
        return formattedText;
    }

    @SuppressWarnings("unused") public void setFormattedText(JSONObject formattedText) {
        this.formattedText = formattedText;
    }

    @SuppressWarnings("unused") public String getUserID() {
        return userID;
    }

    @SuppressWarnings("unused") public void setUrl(KRPostUrl url) {
        this.url = url;
    }

    @SuppressWarnings("unused") public KRPostUrl getUrl() {
        return url;
    }

    /**
     * Returns the live map that the comment requests update. This no-argument getter is distinct
     * from the getComments(Date, handler) request further down.
     */
    @SuppressWarnings("unused") public HashMap<String, KRComment> getComments() {
        return comments;
    }

    /**
     * Replaces the whole map. Later addComment, deleteComment and getComments calls write into the
     * map given here.
     */
    @SuppressWarnings("unused") public void setComments(HashMap<String, KRComment> comments) {
        this.comments = comments;
    }

    @SuppressWarnings("unused") public String getCampaignID() {
        return campaignID;
    }

    @SuppressWarnings("unused") public void setCampaignID(String campaignID) {
        this.campaignID = campaignID;
    }

    @SuppressWarnings("unused") public String getAlbumID() {
        return albumID;
    }

    @SuppressWarnings("unused") public String getAlbumName() {
        return albumName;
    }

    @SuppressWarnings("unused") public void setAlbumID(String albumID) {
        this.albumID = albumID;
    }

    @SuppressWarnings("unused") public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    @SuppressWarnings("unused") public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    @SuppressWarnings("unused") public boolean isTranslated() {
        return isTranslated;
    }

    @SuppressWarnings("unused") public void setEvent(KRPostEvent event) {
        this.event = event;
    }

    @SuppressWarnings("unused") public KRPostEvent getEvent() {
        return event;
    }

    @SuppressWarnings("unused") public KRPostLocation getLocation() {
        return location;
    }

    @SuppressWarnings("unused") public void setLocation(KRPostLocation location) {
        this.location = location;
    }

    @SuppressWarnings("unused") public KRPostChecklist getChecklist() {
        return checklist;
    }

    @SuppressWarnings("unused") public void setChecklist(KRPostChecklist checklist) {
        this.checklist = checklist;
    }

    @SuppressWarnings("unused") public KRPostPoll getPoll() {
        return poll;
    }

    @SuppressWarnings("unused") public void setPoll(KRPostPoll poll) {
        this.poll = poll;
    }

    @SuppressWarnings("unused") public void setUserID(String userID) {
        this.userID = userID;
    }

    @SuppressWarnings("unused") public String getText() {
        return text;
    }

    @SuppressWarnings("unused") public void setText(String text) {
        this.text = text;
    }

    @SuppressWarnings("unused") public Date getDate() {
        return date;
    }

    @SuppressWarnings("unused") public void setDate(Date date) {
        this.date = date;
    }

    @SuppressWarnings("unused") public int getStatus() {
        return status;
    }

    @SuppressWarnings("unused") public void setStatus(int status) {
        this.status = status;
    }

    @SuppressWarnings("unused") public KRPostType getType() {
        return type;
    }

    @SuppressWarnings("unused") public void setType(KRPostType type) {
        this.type = type;
    }

    @SuppressWarnings("unused") public JSONObject getReactions() {
        return reactions;
    }

    @SuppressWarnings("unused") public void setReactions(JSONObject reactions) {
        this.reactions = reactions;
    }

    @SuppressWarnings("unused") public long getViewsCount() {
        return viewsCount;
    }

    @SuppressWarnings("unused") public void setViewsCount(long viewsCount) {
        this.viewsCount = viewsCount;
    }

    @SuppressWarnings("unused") public long getCommentsCount() {
        return commentsCount;
    }

    @SuppressWarnings("unused") public void setCommentsCount(long commentsCount) {
        this.commentsCount = commentsCount;
    }

    @SuppressWarnings("unused") public long getReactionsCount() {
        return reactionsCount;
    }

    @SuppressWarnings("unused") public void setReactionsCount(long reactionsCount) {
        this.reactionsCount = reactionsCount;
    }

    @SuppressWarnings("unused") public long getAttachmentsCount() {
        return attachmentsCount;
    }

    @SuppressWarnings("unused") public void setAttachmentsCount(long attachmentsCount) {
        this.attachmentsCount = attachmentsCount;
    }

    @SuppressWarnings("unused") public JSONObject getProperties() {
        return properties;
    }

    @SuppressWarnings("unused") public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    @SuppressWarnings("unused") public boolean isPinned() {
        return isPinned;
    }

    @SuppressWarnings("unused") public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    @SuppressWarnings("unused") public boolean isScheduled() {
        return isScheduled;
    }

    @SuppressWarnings("unused") public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    @SuppressWarnings("unused") public Date getScheduledAt() {
        return scheduledAt;
    }

    @SuppressWarnings("unused") public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    @SuppressWarnings("unused") public boolean isEdited() {
        return isEdited;
    }

    @SuppressWarnings("unused") public void setEdited(boolean edited) {
        isEdited = edited;
    }

    @SuppressWarnings("unused") public Date getEditedAt() {
        return editedAt;
    }

    @SuppressWarnings("unused") public void setEditedAt(Date editedAt) {
        this.editedAt = editedAt;
    }

    @SuppressWarnings("unused") public String getEditedBy() {
        return editedBy;
    }

    @SuppressWarnings("unused") public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    @SuppressWarnings("unused") public boolean isDeleted() {
        return isDeleted;
    }

    @SuppressWarnings("unused") public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    @SuppressWarnings("unused") public Date getDeletedAt() {
        return deletedAt;
    }

    @SuppressWarnings("unused") public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    @SuppressWarnings("unused") public String getDeletedBy() {
        return deletedBy;
    }

    @SuppressWarnings("unused") public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    @SuppressWarnings("unused") public Date getCreatedAt() {
        return createdAt;
    }

    @SuppressWarnings("unused") public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @SuppressWarnings("unused") public boolean isViewed() {
        return isViewed;
    }

    @SuppressWarnings("unused") public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    @SuppressWarnings("unused") public Date getViewedAt() {
        return viewedAt;
    }

    @SuppressWarnings("unused") public void setViewedAt(Date viewedAt) {
        this.viewedAt = viewedAt;
    }

    @SuppressWarnings("unused") public KRReaction getUserReaction() {
        return userReaction;
    }

    @SuppressWarnings("unused") public void setUserReaction(KRReaction userReaction) {
        this.userReaction = userReaction;
    }

    @SuppressWarnings("unused") public HashMap<String, KRAttachment> getAttachments() {
        return attachments;
    }

    /**
     * Replaces the map that initAttachments reads through getAttachments. The typed lists stay as
     * they were until initAttachments runs again.
     */
    @SuppressWarnings("unused") public void setAttachments(HashMap<String, KRAttachment> attachments) {
        this.attachments = attachments;
    }

    @SuppressWarnings("unused") public Date getLastCommentDate() {
        return lastCommentDate;
    }

    @SuppressWarnings("unused") public void setLastCommentDate(Date lastCommentDate) {
        this.lastCommentDate = lastCommentDate;
    }

    @SuppressWarnings("unused") public boolean isMute() {
        return isMute;
    }

    @SuppressWarnings("unused") public boolean isFavorite() {
        return isFavorite;
    }

    @SuppressWarnings("unused") public boolean isRequireSignature() {
        return requireSignature;
    }

    @SuppressWarnings("unused") public void setMute(boolean mute) {
        isMute = mute;
    }

    @SuppressWarnings("unused") public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    @SuppressWarnings("unused") public void setRequireSignature(boolean requireSignature) {
        this.requireSignature = requireSignature;
    }

    @SuppressWarnings("unused") public KRPostType getRemindType() {
        return remindType;
    }

    @SuppressWarnings("unused") public void setRemindType(KRPostType remindType) {
        this.remindType = remindType;
    }

    /**
     * Returns the live list, so IDs a caller adds here are included in the next send.
     */
    @SuppressWarnings("unused") public ArrayList<String> getToRemove() {
        return toRemove;
    }

    @SuppressWarnings("unused") public void setToRemove(ArrayList<String> toRemove) {
        this.toRemove = toRemove;
    }

    @SuppressWarnings("unused") public int getUserPoll() {
        return userPoll;
    }

    @SuppressWarnings("unused") public void setUserPoll(int userPoll) {
        this.userPoll = userPoll;
    }

    @SuppressWarnings("unused") public String getUserText() {
        return userText;
    }

    @SuppressWarnings("unused") public void setUserText(String userText) {
        this.userText = userText;
    }

    @SuppressWarnings("unused") public void setRequireReply(boolean requireReply) {
        this.requireReply = requireReply;
    }

    @SuppressWarnings("unused") public boolean isRequireReply() {
        return requireReply;
    }

    /**
     * Compares the signed-in user's id with userID, ignoring case. It needs KRClient to have a
     * current user, because that user's id is read directly. A null userID gives false, since
     * equalsIgnoreCase(null) is false.
     */
    @SuppressWarnings("unused") public boolean isOwner() {
        return KRClient.getInstance().getUser().id.equalsIgnoreCase(userID);
    }

    /**
     * Returns the field when it is set and otherwise falls back to the client's users cache, which
     * gives null for an unknown userID. When the field is set but the cache has no entry under
     * userID, the field's user is stored there so later lookups find it. An existing cache entry
     * is never overwritten here.
     */
    public KRUser getUser() {
        if (user == null) {
            return KRClient.getInstance().getUsers().get(userID);
        } else {
            if (KRClient.getInstance().getUsers().get(userID) == null) {
                KRClient.getInstance().getUsers().put(userID, user);
            }
            return user;
        }
    }

    /**
     * Looks the klass up in KRClient's cache by klassID and gives null when it is not cached.
     * delete, send's callback, canDelete and canEdit call methods on this result directly.
     */
    @SuppressWarnings("unused") public KRKlass getKlass() {
        return KRClient.getInstance().getKlasses().get(klassID);
    }

    @SuppressWarnings("unused") public void setKlassbook(KRPostKlassbook klassbook) {
        this.klassbook = klassbook;
    }

    @SuppressWarnings("unused") public KRPostKlassbook getKlassbook() {
        return klassbook;
    }

    /**
     * Copies a server payload into this post. Missing ID keys become null, but missing text,
     * user_text and edited_by become empty strings, because optString without a fallback returns
     * "". Numeric and boolean keys fall back to 0 and false, so a partial payload resets them. The
     * date and nested-part keys are applied only when present. Any exception stops the remaining
     * steps, keeps what was already set, and is only printed.
     */
    public void build(JSONObject res) {
        try {
            // The ID is read without a null fallback, so a payload without id leaves an empty
            // string rather than null. send then takes the update path.
            setId(res.optString("id"));
            setKlassID(res.optString("klassID", null));
            setUserID(res.optString("userID", null));
            setCampaignID(res.optString("campaignID", null));
            setAlbumName(res.optString("album_name", null));
            setAlbumID(res.optString("albumID", null));

            // A present lists key always replaces the map. If its value is not an object,
            // optJSONObject returns null and the new map stays empty.
            if (res.has("lists")) {
                HashMap<String, String> lists = new HashMap<>();
                JSONObject listsObj = res.optJSONObject("lists");
                if (listsObj != null) {
                    Iterator<String> iter = listsObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        lists.put(key, listsObj.getString(key));
                    }
                }
                setLists(lists);
            }

            setText(res.optString("text"));
            // The fallback gives null only when the key is missing. A present value is parsed as
            // JSON object text, and if parsing fails an exception ends build here.
            if (res.optString("formatted_text", null) != null) {
                setFormattedText(new JSONObject(res.getString("formatted_text")));
            }
            // This and the other dates are set only when their key exists, so a missing key keeps
            // the earlier date instead of clearing it.
            if (res.has("date")) setDate(new Date(res.optLong("date")));
            // optInt gives 0 when status is missing, so the initial 2 does not survive a build
            // without the key.
            setStatus(res.optInt("status"));
            // An unknown or missing type name makes valueOf throw, so every field after this line
            // is left as it was.
            setType(KRPostType.valueOf(res.optString("type")));
            if (res.optString("reactions", null) != null) setReactions(new JSONObject(res.getString("reactions")));
            setViewsCount(res.optLong("views_count"));
            setCommentsCount(res.optLong("comments_count"));
            setReactionsCount(res.optLong("reactions_count"));
            setAttachmentsCount(res.optLong("attachments_count"));
            if (res.has("properties")) setProperties(new JSONObject(res.getString("properties")));
            setPinned(res.optBoolean("is_pinned"));
            setFavorite(res.optBoolean("is_favorite"));
            setMute(res.optBoolean("is_mute"));
            setRequireSignature(res.optBoolean("require_signature"));
            setRequireReply(res.optBoolean("require_reply"));
            // An explicit 0 fallback, the same value vote leaves after a vote is removed.
            setUserPoll(res.optInt("user_poll", 0));
            setUserText(res.optString("user_text"));
            // Reset on every build, so the text taken from the payload above and this flag agree.
            setTranslated(false);
            setScheduled(res.optBoolean("is_scheduled"));
            if (res.has("scheduled_at")) setScheduledAt(new Date(res.optLong("scheduled_at")));
            if (res.has("start_date")) setStartDate(new Date(res.optLong("start_date")));
            setEdited(res.optBoolean("is_edited"));
            if (res.has("edited_at")) setEditedAt(new Date(res.optLong("edited_at")));
            setEditedBy(res.optString("edited_by"));
            // isNull is true both for a missing key and for JSON null, so the reaction is parsed
            // only when a real value is present. An unknown reaction name throws and ends build.
            if (!res.isNull("user_reaction"))
                setUserReaction(KRReaction.valueOf(res.optString("user_reaction")));
            // optJSONObject gives null when the value is not an object, and the part constructor
            // then receives that null.
            if (res.has("url")) setUrl(new KRPostUrl(res.optJSONObject("url")));
            if (res.has("event")) setEvent(new KRPostEvent(res.optJSONObject("event")));
            if (res.has("poll")) setPoll(new KRPostPoll(res.optJSONObject("poll")));
            if (res.has("checklist")) setChecklist(new KRPostChecklist(res.optJSONObject("checklist")));
            if (res.has("klassbook")) setKlassbook(new KRPostKlassbook(res.optJSONObject("klassbook")));
            if (res.has("location")) setLocation(new KRPostLocation(res.optJSONObject("location")));
            // The cache wins: a user already cached under userID is kept, and the payload's user
            // object is ignored. Either way the field ends up pointing at the cached instance.
            if (res.has("user")) {
                if (!KRClient.getInstance().getUsers().containsKey(userID)) {
                    KRClient.getInstance().getUsers().put(userID, new KRUser(res.optJSONObject("user")));
                }
                setUser(KRClient.getInstance().getUsers().get(userID));
            }
            // The payload value sets the viewed flag, so a false value clears it.
            if (res.has("is_viewed")) {
                setViewed(res.optBoolean("is_viewed"));
            }

            // When present, the map is emptied and rebuilt from the object's keys, so attachments
            // missing from the payload drop out. A single entry that fails to parse is skipped
            // without ending build.
            if (res.has("attachments")) {
                attachments.clear();
                JSONObject jsonAttchs = res.getJSONObject("attachments");
                Iterator<String> iterator = jsonAttchs.keys();
                while (iterator.hasNext()) {
                    try {
                        String key = iterator.next();
                        KRAttachment attachment = attachments.get(key);
                        if (attachment != null) {
                            attachment.build(jsonAttchs.getJSONObject(key));
                        } else {
                            attachment = new KRAttachment(jsonAttchs.getJSONObject(key));
                            attachments.put(key, attachment);
                        }
                    } catch (JSONException e) {
                    }
                }
                // The typed lists are regrouped only when attachments came in. A payload without
                // the key leaves both the map and the lists as they were.
                initAttachments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Regroups the attachments map into the four typed lists, each in ascending position. Types
     * other than image, video, audio and document go into none of the lists. For example, images
     * at positions 3 and 1 end as [position 1, position 3]. Collections.sort is stable and runs
     * after each add, so attachments with equal positions keep the map's iteration order.
     */
    public void initAttachments() {
        images.clear();
        videos.clear();
        documents.clear();
        audios.clear();
        for (KRAttachment attach : getAttachments().values()) {
            switch (attach.getType()) {
                case image:
                    images.add(attach);
                    break;
                case video:
                    videos.add(attach);
                    break;
                case audio:
                    audios.add(attach);
                    break;
                case document:
                    documents.add(attach);
                    break;
            }

            // Integer.compare orders by position without the overflow that subtracting two large
            // ints could give.
            Comparator<KRAttachment> attachmentComparator = new Comparator<KRAttachment>() {
                @Override
                public int compare(KRAttachment o1, KRAttachment o2) {
                    return Integer.compare(o1.getPosition(), o2.getPosition());
                }
            };

            Collections.sort(images, attachmentComparator);
            Collections.sort(videos, attachmentComparator);
            Collections.sort(audios, attachmentComparator);
            Collections.sort(documents, attachmentComparator);
        }
    }

    /**
     * Finds the post in the cached klass by ID. When it is absent, a new post is built from the
     * response and stored; otherwise the cached instance is rebuilt in place, so anyone holding it
     * sees the new fields. The klass must already be in KRClient's klasses map, because the lookup
     * result is used directly.
     */
    public static KRPost insertOrUpdate(String klassID, String postId, final JSONObject res) {
        KRPost post = KRClient.getInstance().getKlasses().get(klassID).getPosts().get(postId);
        if (post == null) {
            post = new KRPost(res);
            KRClient.getInstance().getKlasses().get(klassID).getPosts().put(postId, post);
        } else {
            post.build(res);
        }
        return post;
    }

    /**
     * Sends post.remind and changes no local state. The handler's no-argument onSuccess runs on
     * success.
     */
    public void remind(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        // klassID is sent only when it is known; otherwise the request carries postID alone. Most
        // of the requests below follow the same rule.
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.remind", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * When the post is already viewed this does nothing, sends no request, and never calls the
     * handler.
     */
    public void view(final KRApiHandler handler) {
        if (!isViewed()) {
            RequestParams params = new RequestParams();
            params.put("postID", getId());
            // The text is checked for emptiness before trimming. Whitespace-only text such as "  "
            // therefore passes the check and is sent as an empty string.
            if (getUserText() != null && !getUserText().isEmpty()) params.put("text", getUserText().trim());
            if (klassID != null) params.put("klassID", klassID);
            KRClient.getInstance().postAPI("post.view", params, new KRApiHandler() {
                @Override
                public void onSuccess(JSONObject res) {
                    // The post is marked viewed and the event fires once the server accepts the
                    // view, whether or not the count changed, so later calls send nothing.
                    if (res.has("count")) setViewsCount(res.optInt("count"));
                    // Checked again in the callback, so when two view calls overlap only the first
                    // success fires post_viewed.
                    if (!isViewed()) {
                        setViewed(true);
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("klassID", getKlassID());
                        data.put("postID", getId());
                        KRClient.getInstance().triggerEvent(KREvent.post_viewed, data);
                    }
                    if (handler != null) handler.onSuccess();
                }

                @Override
                public void onError(KRException error) {
                    if (handler != null) handler.onError(error);
                }
            });
        }
    }

    /**
     * Rebuilds the post from the response's post object, then passes the handler a two-element
     * list. Index 0 maps user ID to view Date, and index 1 maps user ID to reply text. Users in
     * views2 are cached only when not already present. The views, replies and views2 objects must
     * all be in the response, because their keys are iterated directly.
     */
    public void getViews(final KRApiHandler<ArrayList<Object>> handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.views", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                HashMap<String, Date> viewsHash = new HashMap<>();
                JSONObject views = res.optJSONObject("views");
                Iterator<String> iterator = views.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each view value is read as epoch milliseconds and falls back to 0 when it is
                    // not a number.
                    viewsHash.put(key, new Date(views.optLong(key)));
                }
                HashMap<String, String> repliesHash = new HashMap<>();
                JSONObject replies = res.optJSONObject("replies");
                iterator = replies.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    repliesHash.put(key, replies.optString(key));
                }
                views = res.optJSONObject("views2");
                iterator = views.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!KRClient.getInstance().getUsers().containsKey(key)) {
                        KRClient.getInstance().getUsers().put(key, new KRUser(views.optJSONObject(key)));
                    }
                }
                // Callers rely on this fixed order: the views map first, then the replies map.
                ArrayList<Object> result = new ArrayList<>();
                result.add(viewsHash);
                result.add(repliesHash);
                if (handler != null) handler.onSuccess(result);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Passes the handler a map from option number to voter IDs. The post is rebuilt first, so the
     * isMultiple check reads the poll build just refreshed, and that poll must be non-null. The
     * votes and votes2 objects must both be in the response.
     */
    public void getVotes(final KRApiHandler<HashMap<Integer, ArrayList<String>>> handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.votes", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                HashMap<Integer, ArrayList<String>> result = new HashMap<>();
                JSONObject votes = res.optJSONObject("votes");
                Iterator<String> iterator = votes.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // In a multiple-choice poll each character of a vote key is a separate option
                    // number. For example, key "13" with ["a","b"] adds users a and b under both
                    // option 1 and option 3. A single-choice key is one option number, such as 12.
                    // A non-digit character makes parseInt throw.
                    String[] keys = getPoll().isMultiple() ? key.split("") : new String[]{key};
                    for (String key2 : keys) {
                        // Skips empty or whitespace-only pieces, such as an empty element produced
                        // by splitting, so parseInt is not given a blank string.
                        if (key2.trim().isEmpty()) continue;
                        int v_key = Integer.parseInt(key2);
                        // A list is created the first time an option is seen and appended to after
                        // that. An option reached from several keys therefore gathers voters from
                        // all of them: keys "1" with [a] and "13" with [b] give 1 → [a, b] and 3 →
                        // [b].
                        if (!result.containsKey(v_key)) {
                            result.put(v_key, new ArrayList<String>());
                        }
                        ArrayList<String> vals = new ArrayList<>();
                        JSONArray jsonVals = votes.optJSONArray(key);
                        if (jsonVals != null) {
                            for (int i = 0; i < jsonVals.length(); i++) {
                                result.get(v_key).add(jsonVals.optString(i));
                            }
                        }
                    }
                }
                // votes2 maps each option key to an object of user ID to user JSON. Only users not
                // yet cached are added, and the handler receives only the option map built above.
                votes = res.optJSONObject("votes2");
                iterator = votes.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject val = votes.optJSONObject(key);
                    Iterator<String> iterator2 = val.keys();
                    while (iterator2.hasNext()) {
                        String key2 = iterator2.next();
                        if (!KRClient.getInstance().getUsers().containsKey(key2)) {
                            KRClient.getInstance().getUsers().put(key2, new KRUser(val.optJSONObject(key2)));
                        }
                    }
                }
                if (handler != null) handler.onSuccess(result);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Passes the handler a map from each reaction to the IDs of users who chose it, after
     * rebuilding the post. Users in reactions2 are cached when unseen. The reactions and
     * reactions2 objects must both be in the response.
     */
    public void getReactionsList(final KRApiHandler<HashMap<KRReaction, ArrayList<String>>> handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.reactions", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                HashMap<KRReaction, ArrayList<String>> result = new HashMap<>();
                JSONObject reactionsJSON = res.optJSONObject("reactions");
                Iterator<String> iterator = reactionsJSON.keys();
                while (iterator.hasNext()) {
                    // valueOf throws for a key that names no KRReaction. That ends this callback
                    // before the handler is called.
                    KRReaction reactionKey = KRReaction.valueOf(iterator.next());
                    ArrayList<String> userIDs = new ArrayList<>();
                    // Reads the array back by name(), which is the same key that was just parsed.
                    JSONArray jsonVals = reactionsJSON.optJSONArray(reactionKey.name());
                    if (jsonVals != null) {
                        for (int i = 0; i < jsonVals.length(); i++) {
                            userIDs.add(jsonVals.optString(i));
                        }
                    }
                    // A reaction whose value is not an array still appears, with an empty list.
                    result.put(reactionKey, userIDs);
                }
                reactionsJSON = res.optJSONObject("reactions2");
                iterator = reactionsJSON.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject val = reactionsJSON.optJSONObject(key);
                    Iterator<String> iterator2 = val.keys();
                    while (iterator2.hasNext()) {
                        String key2 = iterator2.next();
                        if (!KRClient.getInstance().getUsers().containsKey(key2)) {
                            KRClient.getInstance().getUsers().put(key2, new KRUser(val.optJSONObject(key2)));
                        }
                    }
                }
                if (handler != null) handler.onSuccess(result);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    public void addReaction(final KRReaction reaction, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("reaction", reaction.name());
        params.put("postID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.add_reaction", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                // Set after build because build keeps the old reaction when the returned post has
                // no user_reaction. The chosen reaction is therefore what remains locally.
                setUserReaction(reaction);
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post_reaction, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    public void removeReaction(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.remove_reaction", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                // Cleared explicitly because build never sets a null reaction. Without this line a
                // missing or null user_reaction would leave the removed reaction in place.
                setUserReaction(null);
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post_reaction, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * The comment text is sent untrimmed, whereas editComment trims its text. On success the new
     * comment is stored under its own ID, and post_comment carries it together with the post and
     * klass IDs.
     */
    public void addComment(final String commentStr, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("comment", commentStr);
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.add_comment", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                KRComment comment = new KRComment(res.optJSONObject("comment"));
                getComments().put(comment.getId(), comment);
                // optInt falls back to 0, so a response without comments_count zeroes the local
                // count.
                commentsCount = res.optInt("comments_count");
                HashMap<String, Object> data = new HashMap<>();
                data.put("postID", getId());
                data.put("klassID", getKlassID());
                data.put("comment", comment);
                KRClient.getInstance().triggerEvent(KREvent.post_comment, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    public void deleteComment(final String commentID, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("commentID", commentID);
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.delete_comment", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                KRComment comment = getComments().get(commentID);
                getComments().remove(commentID);
                commentsCount = res.optInt("comments_count");
                HashMap<String, Object> data = new HashMap<>();
                // post_comment_deleted fires only when the comment was cached. The handler is told
                // of success either way.
                if (comment != null) {
                    data.put("postID", getId());
                    data.put("klassID", getKlassID());
                    data.put("commentID", comment.getId());
                    KRClient.getInstance().triggerEvent(KREvent.post_comment_deleted, data);
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Sends no klassID. commentStr is trimmed before the request, so a null commentStr throws here
     * and nothing is sent.
     */
    public void editComment(final String commentID, String commentStr, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("commentID", commentID);
        params.put("comment", commentStr.trim());
        KRClient.getInstance().postAPI("post.edit_comment", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                KRComment comment = getComments().get(commentID);
                commentsCount = res.optInt("comments_count");
                HashMap<String, Object> data = new HashMap<>();
                if (comment != null) {
                    // An uncached comment is not added. Only the count is updated, and the handler
                    // still gets success.
                    comment.build(res.optJSONObject("comment"));
                    data.put("postID", getId());
                    data.put("klassID", getKlassID());
                    data.put("comment", comment);
                    KRClient.getInstance().triggerEvent(KREvent.post_comment, data);
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Requests a page of comments with the post ID as id and from in epoch milliseconds. This
     * callback overrides the HashMap variant of onSuccess and reads a comments JSONObject from
     * that map. Each comment goes through KRComment.insertOrUpdate, and lastCommentDate is lowered
     * to the earliest comment date seen. The handler receives a Boolean.
     */
    public void getComments(Date from, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());
        // A null from means now, the same point resetComments sets lastCommentDate to.
        if (from == null) from = new Date();
        params.put("from", from.getTime());
        KRClient.getInstance().postAPI("post.comments", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                boolean more = false;
                if (data.containsKey("comments")) {
                    JSONObject jsonComments = (JSONObject) data.get("comments");
                    Iterator<String> iterator = jsonComments.keys();
                    while (iterator.hasNext()) {
                        try {
                            // more depends only on the object's size. With 11 comments it is true,
                            // with 10 it is false, and with an empty object the loop never runs,
                            // so it stays false.
                            more = jsonComments.length() > 10;
                            String key = iterator.next();
                            KRComment comment = KRComment.insertOrUpdate(KRPost.this, key, jsonComments.getJSONObject(key));
                            // A null lastCommentDate or an older comment replaces it. For example,
                            // a stored 5000 ms and a comment at 3000 ms leave 3000 ms.
                            if (getLastCommentDate() == null || comment.getDate().getTime() < getLastCommentDate().getTime()) {
                                setLastCommentDate(comment.getDate());
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }
                // The flag is boxed as a Boolean because the handler's onSuccess here takes an
                // object.
                if (handler != null) handler.onSuccess(new Boolean(more));
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * On success, text is replaced with the server's translation after mention processing, and the
     * post is marked translated. A response without translation changes nothing but still reports
     * success. The next build restores the payload text and clears the flag.
     */
    public void translate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.translate", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res.has("translation")) {
                    // processText turns @name mentions in the translation into the same member and
                    // student tokens that send uses.
                    setText(processText(res.optString("translation")));
                    setTranslated(true);
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Sends the requested pin state, rebuilds from the returned post, and fires the generic post
     * event.
     */
    public void pin(final boolean pin, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("pin", pin);
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.pin", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                // Forced after build, which reads a missing is_pinned as false. The local flag
                // thus follows the request.
                setPinned(pin);
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Same flow as pin, for the favorite flag.
     */
    public void favorite(final boolean favorite, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("favorite", favorite);
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.favorite", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                // Forced after build for the same reason as the pin flag: a missing is_favorite
                // would otherwise read as false.
                setFavorite(favorite);
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Sends the option number with add to record or withdraw it, then rebuilds and fires the post
     * event.
     */
    public void vote(final int vote, final boolean add, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("vote", vote);
        params.put("add", add);
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.vote", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                // With add false, userPoll becomes 0 whatever vote was. So vote(2, true) leaves 2,
                // and vote(2, false) leaves 0.
                if (add) setUserPoll(vote);
                else setUserPoll(0);
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Same flow as pin, for the mute flag.
     */
    public void mute(final boolean mute, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        params.put("mute", mute);
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("post.mute", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                build(res.optJSONObject("post"));
                // Forced after build, which reads a missing is_mute as false.
                setMute(mute);
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Sends only postID. On success the post is dropped from its klass's cached posts and
     * post_deleted carries this object. The klass must be cached, because getKlass() is used
     * directly.
     */
    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("postID", getId());
        KRClient.getInstance().postAPI("post.delete", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                getKlass().getPosts().remove(getId());
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRPost.this);
                KRClient.getInstance().triggerEvent(KREvent.post_deleted, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Creates the post when it has no ID (post.send) or updates it (post.update). An exception
     * while building the parameters, such as an upload file that can't be opened, goes to the
     * handler's onError and nothing is sent.
     */
    public void send(ArrayList<KRFile> files, final KRApiHandler handler) {
        // Starts as a create call and switches to post.update once the parameters are built, if an
        // ID is set.
        String api = "post.send";
        RequestParams params = new RequestParams();
        try {
            // Mentions are rewritten into tokens before sending. A null text stays null.
            params.put("text", processText(getText()));
            if (getFormattedText() != null) {
                params.put("formatted_text", getFormattedText().toString());
            }
            params.put("klassID", getKlassID());
            params.put("albumID", getAlbumID());
            // parentID goes only with a new post, one whose id is still null.
            if (id == null && parentID != null) params.put("parentID", parentID);
            // Only the list keys are sent, joined with a pipe in HashMap order; keys x and y give
            // "x|y" or "y|x".
            if (getLists() != null && getLists().size() > 0) params.put("lists", TextUtils.join("|", new ArrayList<>(getLists().keySet())));
            params.put("type", getType().name());
            // Both the flag and a date are needed; a scheduled post without a date is sent without
            // scheduled_at.
            if (isScheduled() && getScheduledAt() != null) params.put("scheduled_at", getScheduledAt().getTime());
            // These flags are sent only when true. On an update that turns them off, nothing is
            // sent for them.
            if (isRequireSignature()) params.put("require_signature", isRequireSignature());
            if (isRequireReply()) params.put("require_reply", isRequireReply());
            if (getLocation() != null) params.put("location", getLocation().toJSON().toString());
            if (getChecklist() != null) params.put("checklist", getChecklist().toJSON().toString());
            if (getKlassbook() != null) params.put("klassbook", getKlassbook().toJSON().toString());
            if (getPoll() != null) params.put("poll", getPoll().toJSON().toString());
            if (getEvent() != null) {
                params.put("event", getEvent().toJSON().toString());
                // The cover Bitmap is encoded synchronously on the calling thread and wrapped in a
                // KRFile under the part name cover.
                if (getEvent().getCoverImage() != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 80 on Bitmap.compress's 0 to 100 scale.
                    getEvent().getCoverImage().compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    KRFile krFile = new KRFile();
                    krFile.setData(stream.toByteArray());
                    krFile.setFileName("eventCover.jpg");
                    krFile.setPath(getEvent().getCoverFilePath());
                    krFile.setName("cover");
                    krFile.setMimeType("image/jpeg");
                    params.put("cover", krFile.toFile());
                }
            }
            if (toRemove.size() > 0) params.put("to_remove", TextUtils.join("|", toRemove));
            if (files != null && files.size() > 0) {
                File[] data = new File[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    // Every file is renamed files before conversion, so the caller's KRFile
                    // objects are changed. If toFile throws, the catch below reports the error and
                    // nothing is sent.
                    files.get(i).setName("files");
                    data[i] = files.get(i).toFile();
                }
                // All files go as one array under the single files key.
                params.put("files", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) handler.onError(new KRException(e.getMessage()));
            return;
        }
        if (getId() != null) {
            api = "post.update";
            params.put("postID", getId());
        }
        // The reminder kind is sent on both create and update whenever it is set.
        if (remindType != null) {
            params.put("remind", remindType.name());
        }
        KRClient.getInstance().postAPI(api, params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                // This instance is built first, so getKlassID and getId below carry the server's
                // values, including the ID a new post.send assigns.
                build(res.optJSONObject("post"));
                // The cached copy is then inserted or refreshed. When no copy was cached, this
                // creates a separate instance from this one. The event carries the cached
                // instance.
                KRPost post = KRPost.insertOrUpdate(getKlassID(), getId(), res.optJSONObject("post"));
                // Marked viewed locally, so a later view() on the cached post sends nothing.
                post.setViewed(true);
                // Moves the klass's last activity to the post's server date. The klass must be
                // cached.
                getKlass().setLastActivityDate(post.getDate());
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", post);
                KRClient.getInstance().triggerEvent(KREvent.post, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }

            // Only send forwards upload progress. The other requests here pass on success and
            // error alone.
            @Override
            public void onProgress(long written, long total) {
                if (handler != null) handler.onProgress(written, total);
            }
        });
    }

    /**
     * True only when the post has text, the klass language and the user's post language are both
     * known and differ ignoring case, the post is not already translated, and userID differs from
     * the current username. Example: klass "en", user "fr", untranslated text by another user
     * gives true. The checks short-circuit in order, so userID is read last.
     */
    @SuppressWarnings("unused") public boolean canTranslate() {
        return !TextUtil.isNullOrEmpty(getText()) && getKlass() != null && getKlass().getLanguage() != null
                && KRClient.getInstance().getUser() != null && KRClient.getInstance().getUser().getPostLanguage() != null
                && !getKlass().getLanguage().equalsIgnoreCase(KRClient.getInstance().getUser().getPostLanguage())
                && !isTranslated && !getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    /**
     * A closed klass blocks deletion for everyone. Otherwise the author, found by matching userID
     * to the current username ignoring case, may delete, as may anyone for whom the klass's
     * isOwner or isAdmin returns true.
     */
    @SuppressWarnings("unused") public boolean canDelete() {
        if (getKlass().isClosed()) return false;
        return getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername())
                || getKlass().isOwner() || getKlass().isAdmin();
    }

    /**
     * Only the author can edit, matched by username ignoring case, and only while the klass is not
     * closed.
     */
    @SuppressWarnings("unused") public boolean canEdit() {
        if (getKlass().isClosed()) return false;
        return getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    /**
     * Empties the comment map and sets lastCommentDate to now, the same point getComments starts
     * from when from is null.
     */
    @SuppressWarnings("unused") public void resetComments() {
        comments.clear();
        lastCommentDate = new Date();
    }

    private String processText(String text) {
        if (text == null) return null;
        else {
            text = text.trim();
            // Each replacement runs in its own try, so a member or student whose lookup throws is
            // skipped and the others are still processed.
            if (getKlass() != null) {
                // process members
                for (KRMember member : getKlass().getMembers().values()) {
                    try {
                        // The name is matched as plain text, so regex characters in it are
                        // taken literally.
                        text = text.replace("@" + member.getUser().getName(), "<" + member.getId() + "|" + member.getUser().getName() + ">");
                    } catch (Exception ignored) {
                    }
                }
                // process students
                for (KRStudent student : getKlass().getStudents().values()) {
                    try {
                        // Students are matched by getFullName, whereas members are matched by
                        // their user's getName, and students are processed after all members.
                        text = text.replace("@" + student.getFullName(), "<" + student.getId() + "|" + student.getFullName() + ">");
                    } catch (Exception ignored) {
                    }
                }
            }
            return text;
        }
    }

    /**
     * send reads the keys through this getter; build replaces the whole map through setLists.
     */
    public HashMap<String, String> getLists() {
        return lists;
    }

    @SuppressWarnings("unused") public void setLists(HashMap<String, String> lists) {
        this.lists = lists;
    }
}

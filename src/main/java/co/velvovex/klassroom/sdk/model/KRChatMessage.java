/*
 * Models one chat message and keeps it in step with the server. build fills the object from a JSON
 * post and also refreshes an existing one. That lets insertOrUpdate either create a message in the
 * owning chat's message map, held in the shared KlassroomClient, or rebuild the cached one in
 * place. build regroups the keyed attachments into four position-sorted lists by type, which
 * getShortDescription reads to pick a summary line. The network methods post to chat.* endpoints
 * and, inside their success callbacks, update fields and client caches, fire client events, then
 * pass success or error to the caller's optional handler.
 */
package co.velvovex.klassroom.sdk.model;

import android.content.Context;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.util.TextUtil;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KRChatMessage extends KRObject {
    private String userID;
    private String chatID;
    private long viewsCount;
    private long attachmentsCount;
    private String text;
    private Date date = null;
    /**
     * Starts at 2 until build runs; build then overwrites it with the server "status", which
     * becomes 0 when that key is absent.
     */
    private int status = 2;
    /**
     * Default type; build keeps it when the server sends a name that KRPostType does not define.
     */
    private KRPostType type = KRPostType.message;
    private JSONObject properties = new JSONObject();
    private boolean isEdited;
    private Date editedAt;
    private String editedBy;
    private boolean isDeleted;
    private Date deletedAt;
    private String deletedBy;
    /**
     * Stamped with the time of construction; build never assigns it.
     */
    private Date createdAt = new Date();
    private boolean isViewed = false;
    private Date viewedAt;
    private KRPostUrl url = null;
    private KRPostLocation location = null;
    /**
     * Attachments keyed by the server's attachment key; the four typed lists below hold the same
     * objects and are rebuilt only by initAttachments.
     */
    private HashMap<String, KRAttachment> attachments = new HashMap<>();
    private ArrayList<KRAttachment> videos = new ArrayList<>();
    private ArrayList<KRAttachment> images = new ArrayList<>();
    private ArrayList<KRAttachment> audios = new ArrayList<>();
    private ArrayList<KRAttachment> documents = new ArrayList<>();
    /**
     * Not filled by build; only setComments replaces it.
     */
    private HashMap<String, KRComment> comments = new HashMap<>();
    private boolean isTranslated;
    private Date lastCommentDate = null;

    public KRChatMessage() {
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

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public String getChatID() {
        return chatID;
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    public String getUserID() {
        return userID;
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

    public KRPostLocation getLocation() {
        return location;
    }

    public void setLocation(KRPostLocation location) {
        this.location = location;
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

    public long getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(long viewsCount) {
        this.viewsCount = viewsCount;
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

    /**
     * Looks the author up in the client's shared user cache, so this is null until that user has
     * been loaded there.
     */
    public KRUser getUser() {
        return KlassroomClient.getInstance().getUsers().get(userID);
    }

    /**
     * Resolves the chat through the client's chat cache; delete, send, processText and
     * canTranslate all depend on it being present.
     */
    public KRChat getChat() {
        return KlassroomClient.getInstance().getChats().get(chatID);
    }

    /**
     * Equivalent to a default instance followed by build, so any field build fails to reach keeps
     * its initial value.
     */
    public KRChatMessage(JSONObject json) {
        build(json);
    }

    /**
     * Fills or refills this object from server JSON, so it can run on an existing instance. Scalar
     * fields are overwritten and attachments are merged by key. An unknown "type" or malformed
     * "properties" keeps the previous value of that field only. Any other exception silently stops
     * the remaining steps.
     */
    public void build(JSONObject json) {
        try {
            //properties
            setId(json.optString("id"));
            // optString yields an empty string for a missing key, so a partial JSON blanks these
            // fields instead of leaving them unchanged.
            setChatID(json.optString("chatID"));
            setUserID(json.optString("userID"));
            setText(json.optString("text"));
            // The date is replaced only when the key is present and is read as milliseconds since
            // the epoch; editedAt below follows the same rule.
            if (json.has("date")) {
                setDate(new Date(json.optLong("date")));
            }
            setStatus(json.optInt("status"));
            try {
                setType(KRPostType.valueOf(json.optString("type")));
            } catch (IllegalArgumentException e) {
            }
            // A missing count key sets the count to 0 rather than keeping the old value.
            setViewsCount(json.optLong("views_count"));
            setAttachmentsCount(json.optLong("attachments_count"));
            if (json.has("properties")) {
                // The value is read as text and then parsed, so it may arrive as an encoded JSON
                // string. A parse failure keeps the previous properties.
                try {
                    setProperties(new JSONObject(json.getString("properties")));
                } catch (JSONException e) {
                }
            }
            // optBoolean yields false for a missing key, so a refresh without "is_edited" clears
            // the flag.
            setEdited(json.optBoolean("is_edited"));
            if (json.has("edited_at")) {
                setEditedAt(new Date(json.optLong("edited_at")));
            }
            setEditedBy(json.optString("edited_by"));
            //is_viewed
            if (json.has("is_viewed")) {
                this.setViewed(true);
            }

            // url and location are replaced only when their keys are present; otherwise the
            // previous objects stay.
            if (json.has("url")) {
                this.setUrl(new KRPostUrl(json.optJSONObject("url")));
            }

            if (json.has("location")) {
                this.setLocation(new KRPostLocation(json.optJSONObject("location")));
            }

            //attachments
            if (json.has("attachments")) {
                JSONObject atts = json.getJSONObject("attachments");
                Iterator<String> keys = atts.keys();
                // Each attachment is parsed in its own try, so one malformed entry is skipped
                // without stopping the rest; keys absent from this JSON keep their existing
                // attachments.
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        // An existing attachment is rebuilt in place, so references already held
                        // elsewhere, such as in the typed lists, see the new values.
                        KRAttachment att = attachments.get(key);
                        if (att != null) {
                            att.build(atts.getJSONObject(key));
                        } else {
                            att = new KRAttachment(atts.getJSONObject(key));
                            attachments.put(key, att);
                        }
                    } catch (JSONException e) {
                    }
                }
                // Init attachments by types
                initAttachments();

            }
            // Every rebuild clears the translated state, because text has just been overwritten
            // with the server's value.
            setTranslated(false);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds images, videos, audios and documents from the attachments map. The lists are
     * cleared first so repeated calls do not duplicate entries. Attachments of any other type go
     * into none of them. Each list ends in ascending getPosition order; for example images at
     * positions 2, 0, 1 end as 0, 1, 2. An empty map leaves all four lists empty.
     */
    public void initAttachments() {
        //Init attachments by types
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
                default:
                    break;
            }
            // Orders by ascending position; Integer.compare gives the sign without the overflow
            // that subtracting two ints could hit.
            Comparator<KRAttachment> sorter = new Comparator<KRAttachment>() {
                @Override
                public int compare(KRAttachment first, KRAttachment second) {

                    return Integer.compare(first.getPosition(), second.getPosition());
                }
            };
            Collections.sort(images, sorter);
            Collections.sort(videos, sorter);
            Collections.sort(audios, sorter);
            Collections.sort(documents, sorter);
        }
    }

    /**
     * Returns the cached message for msgID in the given chat, rebuilding it from json, or creates
     * one from json and stores it under msgID. The chat must already be in the client's chat
     * cache. The map key is msgID as passed, not the id read from json.
     */
    public static KRChatMessage insertOrUpdate(String chatID, String msgID, JSONObject json) {
        KRChatMessage msg = KlassroomClient.getInstance().getChats().get(chatID).getMessages().get(msgID);
        if (msg == null) {
            msg = new KRChatMessage(json);
            KlassroomClient.getInstance().getChats().get(chatID).getMessages().put(msgID, msg);
        } else {
            msg.build(json);
        }
        return msg;
    }

    /**
     * Reports this message as viewed to the server; when it is already marked viewed nothing is
     * sent and the handler is never called.
     */
    public void view(final KRApiHandler<Void> handler) {
        if (!isViewed()) {
            RequestParams params = new RequestParams();
            params.put("messageID", getId());
            KlassroomClient.getInstance().postAPI("chat.view", params, new KRApiHandler<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    long oldVieCount = getViewsCount();
                    if (result.has("count")) {
                        setViewsCount(result.optInt("count"));
                    }
                    // The flag and the chat_message_viewed event follow a change in the count. For
                    // example, 3 before and 4 in the reply marks it viewed and fires the event. An
                    // unchanged or missing count leaves it unviewed, so a later call posts again,
                    // though the handler still gets success.
                    if (oldVieCount != getViewsCount()) {
                        KRChatMessage.this.setViewed(true);
                        HashMap<String, Object> props = new HashMap<>();
                        props.put("message", KRChatMessage.this);
                        KlassroomClient.getInstance().triggerEvent(KREvent.chat_message_viewed, props);
                    }
                    if (handler != null)
                        handler.onSuccess();
                }

                @Override
                public void onError(KRException error) {
                    if (handler != null)
                        handler.onError(error);
                }
            });
        }
    }

    /**
     * Fetches who viewed this message. The handler receives a one-element list whose only item
     * maps each user name to a view time, converted from milliseconds to Date.
     */
    public void getViews(final KRApiHandler<ArrayList<Object>> handler) {
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KlassroomClient.getInstance().postAPI("chat.views", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                HashMap<String, Date> views = new HashMap<>();
                JSONObject viewsObj = result.optJSONObject("views");
                Iterator<String> keys = viewsObj.keys();
                while (keys.hasNext()) {
                    String username = keys.next();
                    Date date = new Date(viewsObj.optLong(username));
                    views.put(username, date);
                }
                // "views2" carries user objects; each is added to the shared user cache only if it
                // is not there yet, so existing entries are not refreshed.
                JSONObject viewsObj2 = result.optJSONObject("views2");
                Iterator<String> keys2 = viewsObj2.keys();
                while (keys2.hasNext()) {
                    String username = keys2.next();
                    if (!KlassroomClient.getInstance().getUsers().containsKey(username)) {
                        KRUser user = new KRUser(viewsObj2.optJSONObject(username));
                        KlassroomClient.getInstance().getUsers().put(username, user);
                    }
                }
                ArrayList<Object> result2 = new ArrayList<>();
                result2.add(views);
                if (handler != null)
                    handler.onSuccess(result2);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null)
                    handler.onError(error);
            }
        });
    }

    /**
     * Deletes on the server; only after success is the message removed from its chat's message map
     * and post_deleted fired with this object under "post".
     */
    public void delete(final KRApiHandler<Void> handler) {
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KlassroomClient.getInstance().postAPI("chat.delete_message", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                getChat().getMessages().remove(getId());
                HashMap<String, Object> props = new HashMap<>();
                props.put("post", KRChatMessage.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.post_deleted, props);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null)
                    handler.onError(error);
            }
        });
    }

    /**
     * Posts a new message or, when this object already has an id, edits it; files go up as
     * attachments and upload progress is forwarded to the handler.
     */
    public void send(ArrayList<KRFile> files, final KRApiHandler<Void> handler) {
        RequestParams params = new RequestParams();
        try {
            // Mentions are converted by processText before sending, which needs getChat() and its
            // class to be loaded.
            params.put("text", processText(getText()));
            params.put("chatID", getChatID());
            params.put("type", getType().name());
            if (getLocation() != null) {
                params.put("location", getLocation().toJSON().toString());
            }
            if (files != null && files.size() > 0) {
                File[] atts = new File[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    // Every file's name is overwritten with "files", the same key they are posted
                    // under; toFile itself writes using fileName.
                    files.get(i).setName("files");
                    atts[i] = files.get(i).toFile();
                }
                params.put("files", atts);
            }
        } catch (Exception e) {
        }

        // Any exception while filling the parameters above is swallowed, so the request still goes
        // out with whatever was added before it.
        String api;
        // A non-null id selects the edit endpoint and is sent as messageID; otherwise a new
        // message is posted.
        if (getId() != null) {
            params.put("messageID", getId());
            api = "chat.edit_message";
        } else {
            api = "chat.send_message";
        }
        KlassroomClient.getInstance().postAPI(api, params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // This object is rebuilt from the returned post first, so getChatID and getId
                // below carry the server's values. insertOrUpdate then stores or refreshes the
                // cached copy, which may be a different instance from this one.
                build(result.optJSONObject("post"));
                KRChatMessage msg = KRChatMessage.insertOrUpdate(getChatID(), getId(), result.optJSONObject("post"));
                // The sender's own message counts as viewed, and the chat's last activity and last
                // message come from the cached instance before chat_message fires.
                msg.setViewed(true);
                getChat().setLastActivityDate(msg.getDate());
                getChat().setLastMessage(msg);
                HashMap<String, Object> props = new HashMap<>();
                props.put("message", msg);
                KlassroomClient.getInstance().triggerEvent(KREvent.chat_message, props);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null)
                    handler.onError(error);
            }

            @Override
            public void onProgress(long cur, long total) {
                if (handler != null)
                    handler.onProgress(cur, total);
            }
        });
    }

    /**
     * Compares the author id with the current user's username, ignoring case; canEdit applies the
     * same rule.
     */
    public boolean canDelete() {
        return getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername());
    }

    public boolean canEdit() {
        return getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername());
    }

    // Turns "@Name" mentions into "<id|Name>" tokens
    private String processText(String text) {
        if (text == null)
            return null;
        // Example: with a member named "Ann Lee" whose id is m1, " @Ann Lee hi " becomes "<m1|Ann
        // Lee> hi". Every occurrence is replaced literally, members first and then students by
        // full name.
        String finalStr = text.trim();
        for (KRMember member : this.getChat().getKlass().getMembers().values()) {
            finalStr = finalStr.replace("@" + member.getUser().getName(), "<" + member.getId() + "|" + member.getUser().getName() + ">");
        }
        for (KRStudent std : this.getChat().getKlass().getStudents().values()) {
            finalStr = finalStr.replace("@" + std.getFullName(), "<" + std.getId() + "|" + std.getFullName() + ">");
        }
        return finalStr;
    }

    /**
     * Builds a one-line summary where the first matching case wins in this order: documents,
     * images, videos, audios, location, then plain text. Two or more images give the album string,
     * one gives the picture string. Own messages, whose userID equals the current username
     * ignoring case, use the "you" strings; their text case uses push_0_1 with userName replaced
     * by push_you.
     */
    public String getShortDescription(Context context) {
        // getUser must resolve, since the first name is read even when it is replaced below.
        String userName = getUser().getFirstName();
        if (getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername()))
            userName = context.getString(R.string.push_you);
        if (getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername())) {
            String descripiton = "";
            if (documents.size() > 0) {
                descripiton = context.getString(R.string.push_you_sent_a_file);
            } else if (images.size() > 0) {
                if (images.size() > 1) {
                    descripiton = context.getString(R.string.push_you_sent_a_photo_album);
                } else {
                    descripiton = context.getString(R.string.push_you_sent_a_picture);
                }
            } else if (videos.size() > 0) {
                descripiton = context.getString(R.string.push_you_sent_a_video);
            } else if (audios.size() > 0) {
                descripiton = context.getString(R.string.push_you_sent_an_audio_message);
            } else if (location != null) {
                descripiton = context.getString(R.string.push_you_sent_a_new_location);
            } else {
                return context.getString(R.string.push_0_1, userName, getText());
            }
            return descripiton;
        }
        String descripiton = "";
        if (documents.size() > 0) {
            descripiton = context.getString(R.string.push_0_sent_a_file, userName);
        } else if (images.size() > 0) {
            if (images.size() > 1) {
                descripiton = context.getString(R.string.push_0_sent_a_photo_album, userName);
            } else {
                descripiton = context.getString(R.string.push_0_sent_a_picture, userName);
            }
        } else if (videos.size() > 0) {
            descripiton = context.getString(R.string.push_0_sent_a_video, userName);
        } else if (audios.size() > 0) {
            descripiton = context.getString(R.string.push_0_sent_an_audio_message, userName);
        } else if (location != null) {
            descripiton = context.getString(R.string.push_0_sent_a_new_location, userName);
        } else {
            descripiton = context.getString(R.string.push_0_1, userName, getText());
        }
        return descripiton;
    }

    /**
     * Compares the current user's id field, not the username, with userID, ignoring case.
     */
    public boolean isOwner() {
        return KlassroomClient.getInstance().getUser().id.equalsIgnoreCase(userID);
    }

    /**
     * True only when there is text, the chat has a class with a language, and the current user has
     * a post language that differs from it ignoring case. The message must also be untranslated
     * and by someone else by username. For example, class "fr" and user "en" on another user's
     * untranslated text allows it.
     */
    public boolean canTranslate() {
        KRKlass klass = getChat().getKlass();
        return !TextUtil.isNullOrEmpty(this.getText()) && klass != null && klass.getLanguage() != null && KlassroomClient.getInstance().getUser().getPostLanguage() != null && !klass.getLanguage().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getPostLanguage()) && !isTranslated && !getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername());
    }

    /**
     * Replaces text in place and marks it translated only when the reply has "translation";
     * without that key the handler still gets success. The next build restores the server text and
     * clears the flag.
     */
    public void translate(final KRApiHandler<Void> handler) {
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KlassroomClient.getInstance().postAPI("chat.translate", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.has("translation")) {
                    setText(result.optString("translation"));
                    setTranslated(true);
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null)
                    handler.onError(error);
            }
        });
    }
}

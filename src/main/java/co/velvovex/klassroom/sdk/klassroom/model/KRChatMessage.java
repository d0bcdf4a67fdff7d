/*
 * KRChatMessage holds one chat message's state, filled from server JSON by build and regrouped by
 * attachment type through initAttachments. Messages are kept in the owning chat's messages map
 * reached through KRClient, and insertOrUpdate reuses a cached instance so existing references see
 * new data. The actions view, getViews, delete, send and translate post to KRClient.postAPI with
 * the message's id. On success they update this object or the shared caches, fire KRClient events,
 * and then call the caller's handler. send edits the message instead of creating one when an id is
 * set. Permission, description and translation checks compare userID with KRClient's signed-in
 * user.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.content.Context;
import android.text.TextUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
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

import org.json.JSONException;
import org.json.JSONObject;

public class KRChatMessage extends KRObject {

    private String chatID;
    private String userID;
    private String parentID;
    private String text;
    private Date date;
    /**
     * Default until build runs. build always overwrites it, and a payload without a status key
     * gives 0 from optInt.
     */
    private int status = 2;
    /**
     * build keeps this value when the payload's type name matches no KRPostType constant.
     */
    private KRPostType type = KRPostType.message;
    private long viewsCount;
    private long attachmentsCount;
    private JSONObject properties = new JSONObject();
    private boolean isEdited;
    private Date editedAt;
    private String editedBy;
    private boolean isDeleted;
    private Date deletedAt;
    private String deletedBy;
    /**
     * build never sets this, so it keeps the construction time unless setCreatedAt is called.
     */
    private Date createdAt = new Date();
    /**
     * Set by build only when the payload has is_viewed, by view when the server count changes, and
     * on the cached instance by send.
     */
    private boolean isViewed = false;
    private Date viewedAt;
    private KRPostUrl url = null;
    private KRPostLocation location = null;
    /**
     * Keyed by the payload's attachment keys. This map is the source that initAttachments splits
     * into the four typed lists below.
     */
    private HashMap<String, KRAttachment> attachments = new HashMap<>();
    /**
     * The four typed lists are rebuilt from attachments by initAttachments and are sorted by
     * position, so they go stale if the map is changed without calling it.
     */
    private ArrayList<KRAttachment> videos = new ArrayList<>();
    private ArrayList<KRAttachment> images = new ArrayList<>();
    private ArrayList<KRAttachment> audios = new ArrayList<>();
    private ArrayList<KRAttachment> documents = new ArrayList<>();
    /**
     * Neither build nor the network actions here read or fill this map.
     */
    private HashMap<String, KRComment> comments = new HashMap<>();
    private Date lastCommentDate = null;
    /**
     * Ids that send joins with "|" into to_remove. Nothing here clears the list after a send.
     */
    private ArrayList<String> toRemove = new ArrayList<>();
    /**
     * build resets this because it reloads the server text. translate sets it after replacing the
     * text.
     */
    private boolean isTranslated;

    public KRChatMessage() {
        super();
    }

    /**
     * Same as the empty constructor followed by build(json).
     */
    public KRChatMessage(JSONObject json) {
        super();
        build(json);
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
        this.isTranslated = translated;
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

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getParentID() {
        return parentID;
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
     * Looks userID up in KRClient's users cache, so the result is null when that user isn't
     * cached. getShortDescription and canTranslate check for that.
     */
    public KRUser getUser() {
        return KRClient.getInstance().getUsers().get(userID);
    }

    /**
     * Looks chatID up in KRClient's chats cache. delete, send and processText use the result
     * without a null check, so they expect the chat to be cached.
     */
    public KRChat getChat() {
        return KRClient.getInstance().getChats().get(chatID);
    }

    public void build(JSONObject json) {
        // Any exception, such as from a null json, ends the build at that point and leaves the
        // fields set so far. Nothing is reported.
        try {
            // optString gives "" rather than null for a missing key, so id, chatID, userID, text
            // and editedBy become "" when absent.
            setId(json.optString("id"));
            setChatID(json.optString("chatID"));
            setUserID(json.optString("userID"));
            setText(json.optString("text"));
            // The date is replaced only when the key exists. The value is read as epoch
            // milliseconds.
            if (json.has("date"))
                setDate(new Date(json.optLong("date")));
            setStatus(json.optInt("status"));
            // valueOf needs the exact enum name. A missing type reads as "", and any unmatched
            // name keeps the current type.
            try {
                setType(KRPostType.valueOf(json.optString("type")));
            } catch (IllegalArgumentException e) {}
            // Missing counts read as 0 and overwrite the earlier values.
            setViewsCount(json.optLong("views_count"));
            setAttachmentsCount(json.optLong("attachments_count"));
            // getString accepts either a JSON string or a nested object; both are reparsed into a
            // new object. A parse failure keeps the previous properties.
            if (json.has("properties")) {
                try {
                    setProperties(new JSONObject(json.getString("properties")));
                } catch (JSONException e) {}
            }
            // A missing is_edited reads as false, which clears an earlier true.
            setEdited(json.optBoolean("is_edited"));
            if (json.has("edited_at"))
                setEditedAt(new Date(json.optLong("edited_at")));
            setEditedBy(json.optString("edited_by"));

            // The payload value sets the viewed flag, so a false value clears it.
            if (json.has("is_viewed"))
                setViewed(json.optBoolean("is_viewed"));
            // url and location change only when their keys exist, so build never resets them to
            // null.
            if (json.has("url"))
                setUrl(new KRPostUrl(json.optJSONObject("url")));
            if (json.has("location"))
                setLocation(new KRPostLocation(json.optJSONObject("location")));
            if (json.has("attachments")) {
                // An attachments key in the payload replaces the whole map. Without the key, the
                // map and the typed lists stay as they were.
                attachments.clear();
                // If the value isn't an object, getJSONObject throws into the outer catch. The map
                // is then left cleared, the lists are not rebuilt, and isTranslated is not reset.
                JSONObject jo = json.getJSONObject("attachments");
                Iterator<?> keys = jo.keys();
                while( keys.hasNext() ) {
                    // A bad entry is skipped here, so the remaining attachments still load.
                    try {
                        String key = (String)keys.next();
                        KRAttachment attachment = attachments.get(key);
                        if (attachment != null) {
                            attachment.build(jo.getJSONObject(key));
                        } else {
                            attachment = new KRAttachment(jo.getJSONObject(key));
                            attachments.put(key, attachment);
                        }
                    } catch (JSONException e) {}
                }
                initAttachments();
            }
            // Runs only when build reaches the end without an exception.
            setTranslated(false);
        } catch (Exception e) {}
    }

    /**
     * Clears the four lists and refills them from the map by attachment type. Types outside the
     * four cases stay only in the map. An empty map leaves all four lists empty.
     */
    public void initAttachments() {
        images.clear();
        videos.clear();
        documents.clear();
        audios.clear();
        for (KRAttachment attachment: getAttachments().values()) {
            // The last case needs no break. Any other type matches no case and is skipped.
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
            }
            // Orders by getPosition ascending. Images at positions 2, 0, 1 end up as 0, 1, 2.
            // Collections.sort is stable, so equal positions keep the map's iteration order.
            Comparator<KRAttachment> comp = new Comparator<KRAttachment>()
            {
                @Override
                public int compare(KRAttachment a, KRAttachment b)
                {
                    return Integer.compare(a.getPosition(), b.getPosition());
                }
            };
            Collections.sort(images,comp);
            Collections.sort(videos,comp);
            Collections.sort(audios,comp);
            Collections.sort(documents,comp);
        }
    }

    /**
     * The chat for chatID must already be cached. The new entry is stored under the messageID
     * argument, not the id inside json.
     */
    public static KRChatMessage insertOrUpdate(String chatID, String messageID, JSONObject json) {
        KRChatMessage oldMessage = KRClient.getInstance().getChats().get(chatID).getMessages().get(messageID);
        if (oldMessage == null) {
            oldMessage = new KRChatMessage(json);
            KRClient.getInstance().getChats().get(chatID).getMessages().put(messageID, oldMessage);
        } else {
            // Rebuilding in place keeps the same instance, so anyone holding it sees the new
            // fields.
            oldMessage.build(json);
        }
        return oldMessage;
    }
    
    public void view(final KRApiHandler handler) {
        // An already-viewed message returns at once, and the handler is not called.
        if (isViewed()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KRClient.getInstance().postAPI("chat.view", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                // Marks the message viewed only when the server count differs. With 4 stored and
                // "count": 5 returned, the count becomes 5, the flag is set and
                // chat_message_viewed fires. If 4 is returned, or count is missing, neither
                // happens, but the handler still gets onSuccess.
                long curCount = getViewsCount();
                if (res.has("count")) setViewsCount(res.optInt("count"));
                if (curCount != getViewsCount()) {
                    setViewed(true);
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("message", KRChatMessage.this);
                    KRClient.getInstance().triggerEvent(KREvent.chat_message_viewed, data);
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
     * On success, the handler gets a list whose single element is a map from user id to view time.
     */
    public void getViews(final KRApiHandler<ArrayList<Object>> handler) {
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KRClient.getInstance().postAPI("chat.views", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                HashMap<String,Date> views = new HashMap<String,Date>();
                // Each "views" value is read as epoch milliseconds.
                JSONObject jViews = res.optJSONObject("views");
                Iterator<?> iterator = jViews.keys();
                while (iterator.hasNext()) {
                    String userID = iterator.next().toString();
                    views.put(userID, new Date(jViews.optLong(userID)));
                }
                
                // Users from "views2" are added to the users cache only when missing. Cached users
                // are not rebuilt.
                JSONObject usersObject = res.optJSONObject("views2");
                Iterator<?> userIterator = usersObject.keys();
                while (userIterator.hasNext()) {
                    String userID = userIterator.next().toString();
                    if (!KRClient.getInstance().getUsers().containsKey(userID)) {
                        KRUser user = new KRUser(usersObject.optJSONObject(userID));
                        KRClient.getInstance().getUsers().put(userID, user);
                    }
                }
                ArrayList<Object> data = new ArrayList<>();
                data.add(views);
                if (handler != null) handler.onSuccess(data);
            }
            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KRClient.getInstance().postAPI("chat.delete_message", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                // Removes this message from its chat's map by id and then fires post_deleted under
                // the "post" key, unlike the "message" key that the other events use.
                getChat().getMessages().remove(getId());
                HashMap<String, Object> data = new HashMap<>();
                data.put("post", KRChatMessage.this);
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
     * Builds the request, then posts chat.edit_message when the message has an id and
     * chat.send_message when it doesn't. On success it reloads this message and the cached copy
     * from the response, updates the chat's last activity and last message, and fires
     * chat_message. Upload progress is passed to the handler.
     */
    public void send(final ArrayList<KRFile> attachments, final KRApiHandler handler) {
        final RequestParams params = new RequestParams();
        // An exception here, such as a file that can't be read, goes to the handler, and nothing
        // is sent.
        try {
            // The text goes through processText, which trims it and turns mentions into tagged
            // form.
            params.put("text", processText(getText()));
            params.put("chatID", getChatID());
            params.put("type", getType().name());
            // A parent is sent only for a new message. An edit never changes it.
            if (getId() == null && getParentID() !=null) params.put("parentID", getParentID());
            if (getLocation() !=null) params.put("location", getLocation().toJSON().toString());
            // Removal ids go out as one string, so ["a", "b"] becomes "a|b".
            if (toRemove.size() > 0) params.put("to_remove", TextUtils.join("|", toRemove));
            if (attachments !=null && attachments.size() >0) {
                File[] files = new File[attachments.size()];
                for (int i=0; i<attachments.size(); i++) {
                    // Each file is named "files", so all of them go in the single files parameter.
                    // toFile writes any in-memory bytes to disk first.
                    attachments.get(i).setName("files");
                    files[i] = attachments.get(i).toFile();
                }
                params.put("files", files);
            }
        } catch (Exception e) {
            if (handler != null) handler.onError(new KRException(e.getLocalizedMessage()));
            return;
        }
        String action = "chat.send_message";
        // With an id, the same request carries messageID and becomes an edit.
        if (getId() != null) {
            params.put("messageID", getId());
            action = "chat.edit_message";
        }
        KRClient.getInstance().postAPI(action, params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                // Prefers a "message" object in the response and falls back to "post".
                String key = "post";
                if (res.has("message")) key = "message";
                else if (res.has("post")) key = "post";
                build(res.optJSONObject(key));
                // Stores or rebuilds the cached copy for this chat and id. If none was cached, a
                // separate new instance is stored, and that instance, not this one, is marked
                // viewed and sent in the event.
                KRChatMessage message = insertOrUpdate(getChatID(), getId(), res.optJSONObject(key));
                message.setViewed(true);
                // The chat's last activity becomes the message's server date.
                getChat().setLastActivityDate(message.getDate());
                getChat().setLastMessage(message);
                HashMap<String, Object> data = new HashMap<>();
                data.put("message", message);
                KRClient.getInstance().triggerEvent(KREvent.chat_message, data);
                if (handler != null) handler.onSuccess();
            }
            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (handler != null) handler.onProgress(bytesWritten, totalSize);
            }
        });
    }

    public ArrayList<String> getToRemove() {
        return toRemove;
    }

    public void setToRemove(ArrayList<String> toRemove) {
        this.toRemove = toRemove;
    }

    /**
     * The signed-in user's username is compared with userID, ignoring case. canEdit applies the
     * same test, while isOwner compares against the user's id instead.
     */
    public boolean canDelete() {
        return getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    public boolean canEdit() {
        return getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    private String processText(String text) {
        if (text == null) return null;
        String result = text.trim();
        if (getChat().getKlass() != null) {
            for (KRMember item : getChat().getKlass().getMembers().values()) {
                result = result.replace("@" + item.getUser().getName(), "<" + item.getId() + "|" + item.getUser().getName() + ">");
            }
            for (KRStudent item : getChat().getKlass().getStudents().values()) {
                result = result.replace("@" + item.getFullName(), "<" + item.getId() + "|" + item.getFullName() + ">");
            }
        }
        return result;
    }

    public String getShortDescription(Context context) {
        String username = "";
        String description = "";
        // Authorship is judged by username here, as in canDelete.
        boolean imAuthor = userID.equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
        // Only one kind is described, in this order: documents, images, videos, audios, location,
        // text. A message with three images and a document reads as a file. Images alone give the
        // album string when there are two or more.
        if (imAuthor) {
            if (documents.size() > 0)
                description = context.getString(R.string.push_you_sent_a_file);
            else if (images.size() > 0)
                description = images.size() > 1 ? context.getString(R.string.push_you_sent_a_photo_album) : context.getString(R.string.push_you_sent_a_picture);
            else if (videos.size() > 0)
                description = context.getString(R.string.push_you_sent_a_video);
            else if (audios.size() > 0)
                description = context.getString(R.string.push_you_sent_an_audio_message);
            else if (location !=null)
                description = context.getString(R.string.push_you_sent_a_new_location);
            else
                description = context.getString(R.string.push_0_1, context.getString(R.string.push_you), getText());
        } else {
            // Falls back to the deleted-user string when the author isn't in the users cache.
            username = context.getString(R.string.str_user_deleted);
            if (getUser() !=null) username = getUser().getFirstName();
            if (documents.size() > 0) {
                description = context.getString(R.string.push_0_sent_a_file, username);
            } else if (images.size() > 0) {
                description = images.size() > 1 ? context.getString(R.string.push_0_sent_a_photo_album, username) : context.getString(R.string.push_0_sent_a_picture, username);
            } else if (videos.size() > 0) {
                description = context.getString(R.string.push_0_sent_a_video, username);
            } else if (audios.size() > 0) {
                description = context.getString(R.string.push_0_sent_an_audio_message, username);
            } else if (location != null) {
                description = context.getString(R.string.push_0_sent_a_new_location, username);
            } else {
                description = context.getString(R.string.push_0_1, username, getText());
            }
        }
        return description;
    }

    public boolean isOwner() {
        return KRClient.getInstance().getUser().id.equalsIgnoreCase(userID);
    }

    /**
     * Translation is offered only for a cached chat with non-empty text from another user. Both
     * users must have a post language, the two languages must differ ignoring case, and the
     * message must not be translated already.
     */
    public boolean canTranslate() {
        if (getChat() == null) return false;
        if (TextUtil.isNullOrEmpty(getText())) return false;
        if (isOwner()) return false;
        if (KRClient.getInstance().getUsers().get(userID) == null) return false;
        if (KRClient.getInstance().getUsers().get(userID).getPostLanguage() == null) return false;
        if (KRClient.getInstance().getUser().getPostLanguage() == null) return false;
        // Equal languages such as "en" and "EN" count as the same, so no translation is offered.
        if (KRClient.getInstance().getUsers().get(userID).getPostLanguage().equalsIgnoreCase(KRClient.getInstance().getUser().getPostLanguage())) return false;
        if (isTranslated) return false;
        return true;
    }

    /**
     * Replaces the text with the server translation and sets isTranslated. A later build restores
     * the server text and clears the flag.
     */
    public void translate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("messageID", getId());
        KRClient.getInstance().postAPI("chat.translate", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                // Without a translation key, the text and flag stay as they were, but the handler
                // still gets onSuccess.
                if (res.has("translation")) {
                    setText(res.optString("translation"));
                    setTranslated(true);
                }
                if (handler !=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }
}

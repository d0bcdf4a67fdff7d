/*
 * Holds one chat's state as parsed from server JSON and keeps it in the client-wide chats cache
 * reached through KRClient.getInstance(). build copies JSON fields onto the object, and
 * insertOrUpdate and insertOrUpdateAll use it to upsert chats into that shared cache. The action
 * methods post an API call; on success most of them update local state, several fire a KREvent,
 * and then they call the optional handler. The current user's membership sits in member, and every
 * other participant lives in members. A chat with id "temp" stands in for a one-to-one chat the
 * server has not created yet, until create or updateMembers drops it from the cache.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.text.TextUtils;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRChat extends KRObject {

    private String klassID = null;
    private String title = null;
    private String description = null;
    private String withUser = null;
    /**
     * Starts as an empty object rather than null; build replaces it as a whole when the payload
     * has "properties".
     */
    private JSONObject properties = new JSONObject();
    private Date createdAt = null;
    private String createdBy = null;
    private Date lastActivityDate = null;
    private boolean isClosed = false;
    private boolean isGroupChat = false;
    private String coverUrl = null;
    private String coverThumbUrl = null;
    /**
     * Keyed by the member key in the server payload. build never puts the current user here, so
     * the size counts only the other participants, which getName relies on.
     */
    private HashMap<String, KRChatMember> members = new HashMap<>();
    private HashMap<String, KRChatMessage> messages = new HashMap<>();
    /**
     * Lower bound of the loaded message history; it is null until a page of messages arrives and
     * again after resetMessages.
     */
    private Date lastMessageDate = null;
    private KRChatMessage lastMessage = null;
    /**
     * Change it through setUnreadMessages so that listeners hear about count changes.
     */
    private int unreadMessages = 0;

    /**
     * The current user's own membership, kept out of members; mute reads it to store the mute
     * flag.
     */
    private KRChatMember member;

    public KRChat() {
        super();
    }

    public void setMember(KRChatMember member) {

        this.member = member;
    }

    public KRChat(JSONObject data) {
        super();
        build(data);
    }

    @Override
    public boolean isNew() {
        // A chat still under the "temp" placeholder id also counts as new, so a chat from
        // findOrCreateIM is treated as unsaved until the server's chat replaces it.
        return super.isNew() || getId().equalsIgnoreCase("temp");
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWithUser() {
        return withUser;
    }

    public void setWithUser(String withUser) {
        this.withUser = withUser;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getLastActivityDate() {
        return lastActivityDate;
    }

    public void setLastActivityDate(Date lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    public boolean isGroupChat() {
        return isGroupChat;
    }

    public void setGroupChat(boolean groupChat) {
        isGroupChat = groupChat;
    }

    public String getCoverUrl() {
        // A blank or whitespace-only URL is returned as null, so callers only need a null check.
        // For example, " " gives null.
        if( coverUrl != null && coverUrl.trim().length() == 0 )
            return null;
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverThumbUrl() {
        // Same blank-to-null rule as getCoverUrl.
        if( coverThumbUrl != null && coverThumbUrl.trim().length() == 0 )
            return null;
        return coverThumbUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public HashMap<String, KRChatMember> getMembers() {
        return members;
    }

    public void setMembers(HashMap<String, KRChatMember> members) {
        this.members = members;
    }

    public HashMap<String, KRChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(HashMap<String, KRChatMessage> messages) {
        this.messages = messages;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public KRChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(KRChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        // counts_updated fires only when the value really changes. Setting 3 when the count is
        // already 3 fires nothing, while going from 3 to 0 fires once.
        int oldValue = this.unreadMessages;
        this.unreadMessages = unreadMessages;
        if( oldValue != unreadMessages )
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);

    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public KRUser getCreatedByUser() {
        // Resolved from the shared users cache, so it returns null while that user is not loaded.
        return KRClient.getInstance().getUsers().get(getCreatedBy());
    }

    public KRUser getUser() {
        return KRClient.getInstance().getUsers().get(withUser);
    }

    public KRKlass getKlass() {
        // Null until the klass with this id is in the client's klass cache.
        return KRClient.getInstance().getKlasses().get(klassID);
    }

    /**
     * Group chats show their title when set, otherwise a list of member names; one-to-one chats
     * show the other user's name, with "N/A" as the fallback.
     */
    public String getName() {

        String name = "N/A";

        if( isGroupChat() ) {
            if( title != null ) {
                return title;
            }
            int maxChars = 3;
            // The array holds at most three names plus one overflow slot. With 5 members the
            // length is min(4, 5) = 4; with 2 members it is 2.
            String[] users = new String[Math.min(maxChars + 1, members.size())];
            int i = 0;
            for (KRChatMember member : members.values()) {
                users[i] = (member.getUser() != null) ? member.getUser().getName() : "N/A";
                i++;
                // Trace with 5 members: after three names i is 3 and 5 > 3, so slot 3 gets "(+2)"
                // and the result reads "A, B, C, (+2)". With exactly 3 members the overflow branch
                // is skipped and the loop ends. The names follow HashMap iteration order, so that
                // order is not fixed.
                if (i == maxChars && members.size() > maxChars) {
                    users[i] = "(+" + String.valueOf(members.size() - 3) + ")";
                    break;
                }
            }
            return TextUtils.join(", ", users);
        } else {
            // Uses withUser, so a one-to-one chat whose partner is not in the users cache shows
            // "N/A".
            return (getUser() != null) ? getUser().getName() : name;
        }
    }


    public KRChatMember getMember() {
        return member;
    }

    /**
     * Only keys present in the payload overwrite a field, so partial payloads keep the earlier
     * values. The exception is the member map, which is rebuilt on every call.
     */
    public void build(JSONObject data) {
        // One bad field, such as a non-numeric "created_at", throws and skips every later step,
        // including the member rebuild. The exception is swallowed, so the object is left partly
        // updated.
        try {
            if( data.has("id") )
                setId(data.getString("id"));

            if( data.has("klassID") )
                setKlassID(data.getString("klassID"));

            if( data.has("title") )
                setTitle(data.getString("title"));

            if( data.has("with_user") )
                setWithUser(data.getString("with_user"));

            if( data.has("description") )
                setDescription(data.getString("description"));

            if( data.has("properties") )
                setProperties(data.getJSONObject("properties"));

            // The number is used directly as epoch milliseconds by the Date constructor.
            if( data.has("created_at") )
                setCreatedAt( new Date(data.getLong("created_at")));

            if( data.has("created_by") )
                setCreatedBy(data.getString("created_by"));

            if( data.has("last_activity_date") )
                setLastActivityDate(new Date(data.getLong("last_activity_date")));

            if( data.has("is_groupchat") )
                setGroupChat(data.getBoolean("is_groupchat"));

            if( data.has("is_closed") )
                setClosed(data.getBoolean("is_closed"));

            if( data.has("cover_url") )
                setCoverUrl(data.getString("cover_url"));

            if( data.has("cover_thumb_url") )
                setCoverThumbUrl(data.getString("cover_thumb_url"));

            // Cleared before parsing, so members missing from the payload disappear. An empty or
            // absent "members" key leaves the map empty.
            getMembers().clear();
            if( data.has("members") ) {
                JSONObject membersJSON = data.getJSONObject("members");
                Iterator<String> iter = membersJSON.keys();
                while (iter.hasNext()) {
                    // The try sits inside the loop, so a malformed entry skips only that member
                    // and the rest still load.
                    try {
                        String key = iter.next();

                        KRChatMember member = getMembers().get(key);
                        if( member != null ) {
                            member.build(membersJSON.getJSONObject(key));
                        } else {
                            member = new KRChatMember(membersJSON.getJSONObject(key));
                            // the current user is kept apart from the other members
                            if( !key.equalsIgnoreCase(KRClient.getInstance().getUser().getId()) ) {
                                getMembers().put(key, member);
                            } else {
                                // If the payload has no entry for the current user, the previously
                                // held own membership stays in place.
                                this.member = member;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            // A new message object is built each time, not merged into an existing one.
            if( data.has("last_message") )
                setLastMessage(new KRChatMessage(data.getJSONObject("last_message")));

        } catch (Exception e) {

        }
    }

    /**
     * The cache is keyed by the id argument, not by the id inside data. An existing chat is
     * rebuilt in place, so references held elsewhere keep seeing the updated state.
     */
    public static KRChat insertOrUpdate(String id, JSONObject data) {
        KRChat object = KRClient.getInstance().getChats().get(id);
        if( object == null ) {
            object = new KRChat(data);
            KRClient.getInstance().getChats().put(id, object);
        } else {
            object.build(data);
        }
        return object;
    }

    public static void insertOrUpdateAll(JSONObject array) {
        insertOrUpdateAll(array, true);
    }

    /**
     * Treats the payload as the full set of chats when clean is true. Example: cache {a, b, c},
     * payload {b, d} gives b updated, d added, and a and c removed.
     */
    public static void insertOrUpdateAll(JSONObject array, boolean clean) {

        Iterator<String> iter = array.keys();
        Set keys = new HashSet();
        // A snapshot of the keys taken before any insert, so newly added chats are never
        // candidates for removal.
        keys.addAll(KRClient.getInstance().getChats().keySet());
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                JSONObject data = array.getJSONObject(key);
                insertOrUpdate(key, data);
                // A chat whose JSON fails to parse is never removed from the snapshot, so with
                // clean set it is dropped from the cache. The same goes for a "temp" placeholder
                // the payload does not contain.
                keys.remove(key);

            } catch (JSONException e) {

            }
        }

        // remove Chats
        if( clean ) {
            // With clean false the cache only grows or updates, and stale chats stay.
            Iterator<String> iteratorRemove = keys.iterator();
            while (iteratorRemove.hasNext()) {
                String key = iteratorRemove.next();
                KRClient.getInstance().getChats().remove(key);
            }
        }
    }

    /**
     * The server gets the member's user id as "username" plus this chat's id. The local map
     * changes only after the server confirms, and the handler's error path receives API failures.
     */
    public void removeMember(final KRChatMember member, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("username", member.getUserID());
        params.put("id", getId());

        KRClient.getInstance().postAPI("chat.remove_member", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {

                if( data.containsKey("username") ) {
                    // Looks the entry up by the username the server echoes back, then removes it
                    // under that entry's own id.
                    KRChatMember chatMember = getMembers().get(data.get("username"));

                    members.remove(chatMember.getId());
                }

                if( handler != null ) {
                    handler.onSuccess();
                }

            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }


    /**
     * On success the chat leaves the shared cache before chat_deleted fires, so listeners that
     * reread the cache no longer find it.
     */
    public void delete(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("chat.delete", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                KRClient.getInstance().getChats().remove(getId());
                KRClient.getInstance().triggerEvent(KREvent.chat_deleted);

                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });
    }

    /**
     * Leaving is handled locally exactly like delete: cache removal, then chat_deleted.
     */
    public void leave(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("chat.leave", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                KRClient.getInstance().getChats().remove(getId());
                KRClient.getInstance().triggerEvent(KREvent.chat_deleted);

                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });
    }


    /**
     * The closed flag is set only after the server confirms, and before chat_closed fires so
     * listeners see the new state.
     */
    public void close(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("chat.close", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                setClosed(true);

                KRClient.getInstance().triggerEvent(KREvent.chat_closed);

                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });
    }

    /**
     * Mirror of close: the flag is cleared before chat_open fires.
     */
    public void open(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("chat.open", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                setClosed(false);

                KRClient.getInstance().triggerEvent(KREvent.chat_open);

                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });
    }

    /**
     * Returns the cached one-to-one chat whose partner username and klass both match, ignoring
     * case. Otherwise it creates and caches a local placeholder that has no server call behind it.
     */
    public static KRChat findOrCreateIM(KRMember member) {

        for (KRChat chat : KRClient.getInstance().getChats().values()) {

            if( !chat.isGroupChat() ) {
                if( chat.getWithUser().equalsIgnoreCase(member.getUsername()) ) {
                    if( chat.getKlassID().equalsIgnoreCase(member.getKlassID()) )
                        return chat;
                }
            }
        }

        // no existing IM: create a temporary chat until the server assigns an id
        KRChat chat = new KRChat();
        chat.setWithUser(member.getUsername());
        chat.setGroupChat(false);
        chat.setKlassID(member.getKlass().getId());
        // Every placeholder shares this id, so a second call for another member replaces the
        // earlier placeholder in the cache.
        chat.setId("temp");
        KRChatMember chatMember = new KRChatMember();
        chatMember.setUserID(member.getUsername());
        chatMember.setId(member.getId());
        chatMember.setChatID(chat.getId());

        // Keyed by the member's id, while build keys entries by the server's member key.
        chat.getMembers().put(member.getId(), chatMember);

        KRChatMember ownMember = new KRChatMember();
        ownMember.setUserID(KRClient.getInstance().getUser().getUsername());
        ownMember.setId(chatMember.getUserID());
        ownMember.setChatID(chat.getId());
        chat.setMember(ownMember);


        // Registered so that later lookups and create can find and drop it by "temp".
        KRClient.getInstance().getChats().put(chat.getId(), chat);

        return chat;
    }

    /**
     * Sends the new member list and an optional title for this chat. On success it replaces any
     * placeholder with the chat the server returns.
     */
    public void updateMembers(HashSet<KRMember> members, String title, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        JSONObject obj = new JSONObject();
        try {
            JSONArray a = new JSONArray();
            for( KRMember member : members ) {
                a.put(member.getUsername());
            }

            // Usernames go as a JSON array string, for example ["ann","bob"]; an empty set sends
            // [].
            params.put("members", a.toString());
            params.put("chatID", this.id);

            // A null or blank title is left out of the request rather than sent empty.
            if( title != null && !title.trim().isEmpty() ) {
                params.put("title", title);
            }

            KRClient.getInstance().postAPI("chat.update_members", params, new KRApiHandler() {

                @Override
                public void onSuccess(HashMap data) {
                    try {
                        // The placeholder is removed even when the response has no "chat", in
                        // which case the handler is not called either.
                        KRClient.getInstance().getChats().remove("temp");
                        if (data.containsKey("chat")) {
                            insertOrUpdate(((JSONObject) data.get("chat")).getString("id"), (JSONObject) data.get("chat"));

                            HashMap<String, Object> payload = new HashMap<>();
                            payload.put("chat", KRChat.this);
                            // The event payload carries this instance, whatever object
                            // insertOrUpdate stored under the returned id.
                            KRClient.getInstance().triggerEvent(KREvent.chat_edited, payload);
                            if( handler != null ) {
                                handler.onSuccess();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onError(KRException error) {
                    if( handler != null ) {
                        handler.onError(error);
                    }
                }

            });

        } catch (Exception e) {
        }
    }


    /**
     * Like updateMembers, but it creates a chat in the given klass and needs no existing instance.
     */
    public static void create(String klassID, HashSet<KRMember> members, String title, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        JSONObject obj = new JSONObject();
        try {
            JSONArray a = new JSONArray();
            for( KRMember member : members ) {
                a.put(member.getUsername());
            }

            params.put("members", a.toString());
            params.put("klassID", klassID);

            if( title != null && !title.trim().isEmpty() ) {
                params.put("title", title);
            }

            KRClient.getInstance().postAPI("chat.create", params, new KRApiHandler() {

                @Override
                public void onSuccess(HashMap data) {
                    try {
                        KRClient.getInstance().getChats().remove("temp");
                        if (data.containsKey("chat")) {
                            // The handler receives the cached instance, so later updates to that
                            // chat reach the same object.
                            KRChat chat = insertOrUpdate(((JSONObject) data.get("chat")).getString("id"), (JSONObject) data.get("chat"));
                            if( handler != null ) {
                                handler.onSuccess(chat);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onError(KRException error) {
                    if( handler != null ) {
                        handler.onError(error);
                    }

                }

            });

        } catch (Exception e) {
        }
    }



    /**
     * Leaves all local state, including unreadMessages, unchanged and only forwards success.
     */
    public void mark(final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("chat.mark", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });
    }

    /**
     * The local map changes only after the server confirms the delete.
     */
    public void deleteMessage(final String messageID, KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("chatID", getId());
        params.put("messageID", messageID);

        KRClient.getInstance().postAPI("chat.delete_message", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                // Read before removal so the chat_message_deleted payload carries the removed
                // message. It is null if that message was never loaded locally.
                KRChatMessage message = getMessages().get(messageID);

                getMessages().remove(messageID);

                HashMap<String, Object> payload = new HashMap<>();
                payload.put("message", message);
                KRClient.getInstance().triggerEvent(KREvent.chat_message_deleted, payload);

                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });

    }

    /**
     * The message is rebuilt from the server's reply, not from the text argument, so the local
     * copy matches what the server stored.
     */
    public void editMessage(final String messageID, String text, KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("chatID", getId());
        params.put("messageID", messageID);
        params.put("text", text);

        KRClient.getInstance().postAPI("chat.edit_message", params, new KRApiHandler() {

            @Override
            public void onSuccess(JSONObject data) {
                KRChatMessage message = getMessages().get(messageID);

                // Expects the message already loaded in this chat's map, since it is looked up by
                // messageID.
                message.build(data.optJSONObject("message"));

                HashMap<String, Object> payload = new HashMap<>();
                payload.put("message", message);
                KRClient.getInstance().triggerEvent(KREvent.chat_message, payload);

                if( handler != null ) {
                    handler.onSuccess();
                }

            }
        });

    }

    /**
     * Loads a page of messages starting at from. The handler gets true when the response contained
     * any message keys.
     */
    public void getMessages(Date from, final KRApiHandler<Boolean> handler) {

        // A null start means "from now", i.e. the newest page.
        if( from == null )
            from = new Date();

        RequestParams params = new RequestParams();
        params.put("id", getId());
        // Sent as epoch milliseconds.
        params.put("from", from.getTime() );

        KRClient.getInstance().postAPI("chat.messages", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                boolean hasNew = false;
                if (data.containsKey("messages")) {

                    JSONObject messagesJSON = (JSONObject) data.get("messages");
                    Iterator<String> iter = messagesJSON.keys();
                    while (iter.hasNext()) {
                        // Set before the entry is parsed, so a page whose entries all fail to
                        // parse still reports true.
                        hasNew = true;
                        try {
                            String key = iter.next();
                            JSONObject messageData = messagesJSON.getJSONObject(key);

                            // Each message goes through the message-level upsert, keyed by this
                            // chat's id and the message key.
                            KRChatMessage message = KRChatMessage.insertOrUpdate(getId(), key, messageData);

                            // keep the date of the oldest loaded message
                            if( getLastMessageDate() == null || message.getDate().getTime() < getLastMessageDate().getTime() ) {
                                setLastMessageDate(message.getDate());
                            }

                        } catch (JSONException e) {
                        }
                    }
                }

                if( handler != null ) {
                    handler.onSuccess(new Boolean(hasNew));
                }

            }

            @Override
            public void onError(KRException error) {
                if( handler != null ) {
                    handler.onError(error);
                }
            }

        });

    }


    /**
     * Compares the creator id with the current user's id, ignoring case.
     */
    public boolean isCreator() {

        return this.createdBy.equalsIgnoreCase(KRClient.getInstance().getUser().getId());
    }

    /**
     * Clearing both lets the oldest-date tracking in getMessages start again from the next page
     * loaded.
     */
    public void resetMessages() {

        messages.clear();
        setLastMessageDate(null);
    }

    /**
     * Sends the mute flag for this chat, then refreshes the chat from the "chat" object in the
     * reply.
     */
    public void mute(final boolean mute, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("mute", mute);
        params.put("chatID", this.getId());

        KRClient.getInstance().postAPI("chat.mute", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                // build replaces member with a freshly parsed object whenever the reply lists the
                // current user. For that reason the mute flag is set after this call, on the
                // object now held.
                KRChat.this.build((JSONObject) data.get("chat"));

                getMember().setMute(mute);

                HashMap<String, Object> payload = new HashMap<>();
                payload.put("chat", KRChat.this);
                KRClient.getInstance().triggerEvent(KREvent.chat_edited, payload);

                if( handler != null )
                    handler.onSuccess();

            }

            @Override
            public void onError(KRException error) {
                if( handler != null )
                    handler.onError(error);

            }
        });

    }

    public void updateTitle(final String title, final KRApiHandler handler ) {


        RequestParams params = new RequestParams();
        // The title is trimmed both in the request and locally, so the two stay equal. For
        // example, " Math " is stored as "Math".
        params.put("title", title.trim());
        params.put("chatID", this.getId());

        KRClient.getInstance().postAPI("chat.set_title", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                KRChat.this.setTitle(title.trim());

                HashMap<String, Object> payload = new HashMap<>();
                payload.put("chat", KRChat.this);
                KRClient.getInstance().triggerEvent(KREvent.chat_edited, payload);

                if( handler != null )
                    handler.onSuccess();

            }

            @Override
            public void onError(KRException error) {
                if( handler != null )
                    handler.onError(error);

            }
        });

    }
}

// Stand-in for the app's backend server (HTTP API + XMPP): chats between members of a klass. A chat
// is answered per viewer (KRChat.build: with_user, members, last_message); messages as KRChatMessage
// reads them, with their attachments stored under /files/chat/. The creator of a chat renames it,
// changes its members, closes, opens or deletes it; others may leave it. Who may start a chat with
// whom follows KRMember.canChat. Other members hear of each change over XMPP (chat_created,
// chat_message, chat_message_viewed, chat_message_deleted, chat_edited, chat_closed, chat_open,
// chat_leave, chat_left, chat_deleted), as KRClient.processStanza reads them.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chats {

    private Chats() {
    }

    /** Messages returned by one chat.messages call. */
    private static final int PAGE = 30;

    static final class State {
        final Map<String, Chat> chats = new LinkedHashMap<>();
    }

    static final class Chat {
        String id;
        String klassId;
        String title;
        String createdBy;
        long createdAt = System.currentTimeMillis();
        long lastActivity = createdAt;
        boolean group;
        boolean closed;
        /** Member user IDs: mute flag and the time they last read the chat. */
        final Map<String, Boolean> mute = new LinkedHashMap<>();
        final Map<String, Long> readAt = new LinkedHashMap<>();
        final Map<String, Message> messages = new LinkedHashMap<>();
    }

    static final class Message {
        String id;
        String userId;
        String text;
        String type;
        String parentId;
        Object location;
        long date = System.currentTimeMillis();
        boolean edited;
        long editedAt;
        final Map<String, Map<String, Object>> attachments = new LinkedHashMap<>();
        /** Viewers (other than the author) and when they viewed it. */
        final Map<String, Long> views = new LinkedHashMap<>();
    }

    static void register(Api.Table t) {
        t.user("chat.list", Chats::list);
        t.user("chat.create", Chats::create);
        t.user("chat.update_members", Chats::updateMembers);
        t.user("chat.remove_member", Chats::removeMember);
        t.user("chat.messages", Chats::messages);
        t.user("chat.send_message", Chats::sendMessage);
        t.user("chat.edit_message", Chats::editMessage);
        t.user("chat.delete_message", Chats::deleteMessage);
        t.user("chat.mark", Chats::mark);
        t.user("chat.view", Chats::view);
        t.user("chat.views", Chats::views);
        t.user("chat.translate", Chats::translate);
        t.user("chat.mute", Chats::mute);
        t.user("chat.open", c -> setClosed(c, false));
        t.user("chat.close", c -> setClosed(c, true));
        t.user("chat.leave", Chats::leave);
        t.user("chat.delete", Chats::delete);
        t.user("chat.set_title", Chats::setTitle);
        t.user("user.set_available", Chats::setAvailable);
    }

    // ---- JSON as KRChat.build and KRChatMessage.build read it ----

    static Map<String, Object> toJson(Store store, Chat chat, String viewerId) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> m : chat.mute.entrySet()) {
            if (!store.users.containsKey(m.getKey())) continue;
            members.put(m.getKey(), Json.obj("id", m.getKey(), "userID", m.getKey(), "chatID", chat.id, "is_mute", m.getValue()));
        }
        Map<String, Object> json = Json.obj("id", chat.id, "klassID", chat.klassId, "created_at", chat.createdAt,
                "created_by", chat.createdBy, "last_activity_date", chat.lastActivity, "is_groupchat", chat.group,
                "is_closed", chat.closed, "properties", Json.obj(), "members", members);
        if (chat.title != null) json.put("title", chat.title);
        if (!chat.group) {
            for (String memberId : chat.mute.keySet()) if (!memberId.equals(viewerId)) json.put("with_user", memberId);
        }
        Message last = lastMessage(chat);
        if (last != null) json.put("last_message", toJson(chat, last, viewerId));
        return json;
    }

    static Map<String, Object> toJson(Chat chat, Message m, String viewerId) {
        Map<String, Object> json = Json.obj("id", m.id, "chatID", chat.id, "userID", m.userId, "text", m.text, "date", m.date,
                "status", 2, "type", m.type, "views_count", m.views.size(), "attachments_count", m.attachments.size(),
                "is_edited", m.edited, "attachments", new LinkedHashMap<>(m.attachments));
        if (m.edited) {
            json.put("edited_at", m.editedAt);
            json.put("edited_by", m.userId);
        }
        if (m.location != null) json.put("location", m.location);
        // KRChatMessage marks a message viewed by the mere presence of "is_viewed".
        if (m.userId.equals(viewerId) || m.views.containsKey(viewerId)) json.put("is_viewed", true);
        return json;
    }

    private static Message lastMessage(Chat chat) {
        Message last = null;
        for (Message m : chat.messages.values()) if (last == null || m.date >= last.date) last = m;
        return last;
    }

    /** The viewer's chats by ID, for app.connect and chat.list. */
    static Map<String, Object> ofUser(Store store, String userId) {
        Map<String, Object> chats = new LinkedHashMap<>();
        for (Chat chat : store.chats.chats.values()) {
            if (reaches(store, chat, userId)) chats.put(chat.id, toJson(store, chat, userId));
        }
        return chats;
    }

    /** The unread messages of each of the user's chats ("unread_messages" of chat.list and user.counts). */
    static Map<String, Object> unread(Store store, String userId) {
        Map<String, Object> unread = new LinkedHashMap<>();
        for (Chat chat : store.chats.chats.values()) {
            if (reaches(store, chat, userId)) unread.put(chat.id, unread(chat, userId));
        }
        return unread;
    }

    private static int unread(Chat chat, String userId) {
        long readAt = chat.readAt.getOrDefault(userId, 0L);
        int count = 0;
        for (Message m : chat.messages.values()) if (!m.userId.equals(userId) && m.date > readAt) count++;
        return count;
    }

    // ---- lookups and rules ----

    /** A member of the chat who is still a member of its klass (a deleted klass or account ends its chats). */
    private static boolean reaches(Store store, Chat chat, String userId) {
        Klasses.Klass k = store.klasses.get(chat.klassId);
        return chat.mute.containsKey(userId) && k != null && k.members.containsKey(userId);
    }

    private static Chat chat(Api.Call c, String idParam) throws Api.Error {
        Chat chat = c.store.chats.chats.get(c.param(idParam, ""));
        if (chat == null || !reaches(c.store, chat, c.user.id)) throw Api.notFound("chat");
        return chat;
    }

    private static Chat ownChat(Api.Call c, String idParam) throws Api.Error {
        Chat chat = chat(c, idParam);
        if (!chat.createdBy.equals(c.user.id)) throw Api.forbidden("Only the person who started this chat can do this.");
        return chat;
    }

    private static Message message(Api.Call c, Chat chat) throws Api.Error {
        Message m = chat.messages.get(c.param("messageID", ""));
        if (m == null) throw Api.notFound("message");
        return m;
    }

    /** The chat holding a message, found by its ID alone (chat.view, chat.views, chat.translate...). */
    private static Chat chatOfMessage(Api.Call c) throws Api.Error {
        String messageId = c.param("messageID", "");
        for (Chat chat : c.store.chats.chats.values()) {
            if (chat.messages.containsKey(messageId) && reaches(c.store, chat, c.user.id)) return chat;
        }
        throw Api.notFound("message");
    }

    /** The usernames of a "members" parameter (a JSON array), each a member of the klass. */
    private static Set<String> members(Api.Call c, Klasses.Klass k) throws Api.Error {
        Object parsed;
        try {
            parsed = Json.parse(c.required("members", "Please choose who to chat with."));
        } catch (RuntimeException e) {
            throw Api.refused("invalid_members", "The members of the chat are not valid.");
        }
        if (!(parsed instanceof List)) throw Api.refused("invalid_members", "The members of the chat are not valid.");
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : (List<?>) parsed) {
            String id = String.valueOf(o);
            if (id.equals(c.user.id)) continue;
            if (!k.members.containsKey(id)) throw Api.refused("not_member", "One of the people chosen is not a member of this klass.");
            ids.add(id);
        }
        if (ids.isEmpty()) throw Api.refused("missing_members", "Please choose who to chat with.");
        return ids;
    }

    /** KRMember.canChat, from the viewer's side. */
    private static void checkCanChat(Api.Call c, Klasses.Klass k, String otherId) throws Api.Error {
        Klasses.Member self = k.members.get(c.user.id);
        Klasses.Member other = k.members.get(otherId);
        String cannot = "You can't start a chat with " + c.store.users.get(otherId).fullName() + " in this klass.";
        if ("ghost".equals(self.role)) throw Api.forbidden(cannot);
        if ("owner".equals(self.role) || "admin".equals(self.role) || "moderator".equals(self.role)) return;
        if (!"parentrelative".equals(other.type) && !"student".equals(other.type)) throw Api.forbidden(cannot);
        if ("moderator".equals(other.role)) return;
        Object membersChat = k.settings instanceof Map ? ((Map<?, ?>) k.settings).get("members_chat") : null;
        boolean allowed = !(membersChat instanceof Boolean) || (Boolean) membersChat;
        if (!allowed || !c.store.users.get(otherId).available) throw Api.forbidden(cannot);
    }

    private static void notify(Api.Call c, Chat chat, Map<String, Object> event) {
        List<String> others = new ArrayList<>();
        for (String memberId : chat.mute.keySet()) if (!memberId.equals(c.user.id)) others.add(memberId);
        c.server.notifyUsers(others, event);
    }

    /** chat_created for members who are new to the chat, chat_edited (their view) for the others. */
    private static void notifyMembers(Api.Call c, Chat chat, Set<String> newMembers) {
        for (String memberId : chat.mute.keySet()) {
            if (memberId.equals(c.user.id)) continue;
            Map<String, Object> json = toJson(c.store, chat, memberId);
            if (newMembers.contains(memberId)) {
                c.server.notifyUsers(List.of(memberId), Json.obj("event", "chat_created", "chat", json));
            } else {
                c.server.notifyUsers(List.of(memberId), Json.obj("event", "chat_edited", "chatID", chat.id, "chat", json));
            }
        }
    }

    // ---- methods ----

    static Object list(Api.Call c) {
        return Json.obj("chats", ofUser(c.store, c.user.id), "unread_messages", unread(c.store, c.user.id));
    }

    /** A chat of the viewer with the chosen klass members; a one-to-one chat that exists already is given back. */
    static Object create(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        if (k.closed) throw Api.forbidden("This klass is closed.");
        Set<String> others = members(c, k);
        for (String id : others) checkCanChat(c, k, id);
        String title = c.param("title", "").trim();
        boolean group = others.size() > 1 || !title.isEmpty();
        if (!group) {
            String other = others.iterator().next();
            for (Chat chat : c.store.chats.chats.values()) {
                if (!chat.group && chat.klassId.equals(k.id) && chat.mute.containsKey(c.user.id) && chat.mute.containsKey(other)) {
                    return Json.obj("chat", toJson(c.store, chat, c.user.id));
                }
            }
        }
        Chat chat = new Chat();
        chat.id = Store.newId();
        chat.klassId = k.id;
        chat.createdBy = c.user.id;
        chat.group = group;
        chat.title = title.isEmpty() ? null : title;
        chat.mute.put(c.user.id, false);
        for (String id : others) chat.mute.put(id, false);
        c.store.chats.chats.put(chat.id, chat);
        notifyMembers(c, chat, others);
        return Json.obj("chat", toJson(c.store, chat, c.user.id));
    }

    static Object updateMembers(Api.Call c) throws Api.Error {
        Chat chat = ownChat(c, "chatID");
        Klasses.Klass k = c.store.klasses.get(chat.klassId);
        Set<String> wanted = members(c, k);
        Set<String> added = new LinkedHashSet<>();
        for (String id : wanted) {
            if (chat.mute.containsKey(id)) continue;
            checkCanChat(c, k, id);
            added.add(id);
        }
        for (String id : new ArrayList<>(chat.mute.keySet())) {
            if (id.equals(c.user.id) || wanted.contains(id)) continue;
            chat.mute.remove(id);
            chat.readAt.remove(id);
            c.server.notifyUsers(List.of(id), Json.obj("event", "chat_left", "chat", chat.id));
        }
        for (String id : added) chat.mute.put(id, false);
        if (chat.mute.size() > 2) chat.group = true;
        String title = c.param("title", "").trim();
        if (!title.isEmpty()) chat.title = title;
        notifyMembers(c, chat, added);
        return Json.obj("chat", toJson(c.store, chat, c.user.id));
    }

    static Object removeMember(Api.Call c) throws Api.Error {
        Chat chat = ownChat(c, "id");
        String username = c.required("username", "Please choose the member to remove.");
        if (username.equals(c.user.id) || !chat.mute.containsKey(username)) throw Api.notFound("member");
        chat.mute.remove(username);
        chat.readAt.remove(username);
        c.server.notifyUsers(List.of(username), Json.obj("event", "chat_left", "chat", chat.id));
        notify(c, chat, Json.obj("event", "chat_leave", "chat", chat.id, "user", username));
        return Json.obj("username", username);
    }

    /** The messages older than "from" (epoch ms), newest first, at most PAGE of them. */
    static Object messages(Api.Call c) throws Api.Error {
        Chat chat = chat(c, "id");
        long from;
        try {
            from = Long.parseLong(c.param("from", String.valueOf(Long.MAX_VALUE)));
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_from", "The date of the messages to load is not valid.");
        }
        List<Message> older = new ArrayList<>();
        for (Message m : chat.messages.values()) if (m.date < from) older.add(m);
        older.sort(Comparator.comparingLong((Message m) -> m.date).reversed());
        Map<String, Object> json = new LinkedHashMap<>();
        for (Message m : older.subList(0, Math.min(PAGE, older.size()))) json.put(m.id, toJson(chat, m, c.user.id));
        return Json.obj("messages", json);
    }

    static Object sendMessage(Api.Call c) throws Api.Error {
        Chat chat = chat(c, "chatID");
        if (chat.closed && !chat.createdBy.equals(c.user.id)) throw Api.forbidden("This chat has been closed.");
        Message m = new Message();
        m.id = Store.newId();
        m.userId = c.user.id;
        m.parentId = c.param("parentID");
        fill(c, chat, m);
        if (m.text.isEmpty() && m.attachments.isEmpty() && m.location == null) {
            throw Api.refused("empty_message", "Please write a message.");
        }
        chat.messages.put(m.id, m);
        chat.lastActivity = m.date;
        chat.readAt.put(c.user.id, m.date);
        for (String memberId : chat.mute.keySet()) {
            if (memberId.equals(c.user.id)) continue;
            c.server.notifyUsers(List.of(memberId), Json.obj("event", "chat_message", "chatID", chat.id, "messageID", m.id,
                    "new", true, "userID", m.userId, "message", toJson(chat, m, memberId)));
        }
        return Json.obj("message", toJson(chat, m, c.user.id));
    }

    /** Text, type, location and attachments of a sent or edited message (KRChatMessage.send). */
    private static void fill(Api.Call c, Chat chat, Message m) throws Api.Error {
        m.text = c.param("text", "").trim();
        String type = c.param("type", "message");
        if (!List.of("message", "location").contains(type)) throw Api.refused("invalid_type", "This kind of message can't be sent in a chat.");
        m.type = type;
        String location = c.param("location");
        if (location != null) {
            try {
                m.location = Json.parse(location);
            } catch (RuntimeException e) {
                throw Api.refused("invalid_location", "The location is not valid.");
            }
        }
        String toRemove = c.param("to_remove");
        if (toRemove != null) for (String id : toRemove.split("\\|")) m.attachments.remove(id);
        for (Api.Upload upload : c.uploads("files")) {
            Media.Stored stored = Media.store(c, "chat", upload, m.attachments.size());
            stored.json.put("chatID", chat.id);
            m.attachments.put(stored.id, stored.json);
        }
    }

    static Object editMessage(Api.Call c) throws Api.Error {
        Chat chat = c.param("chatID") != null ? chat(c, "chatID") : chatOfMessage(c);
        Message m = message(c, chat);
        if (!m.userId.equals(c.user.id)) throw Api.forbidden("You can only edit your own messages.");
        fill(c, chat, m);
        if (m.text.isEmpty() && m.attachments.isEmpty() && m.location == null) {
            throw Api.refused("empty_message", "Please write a message.");
        }
        m.edited = true;
        m.editedAt = System.currentTimeMillis();
        for (String memberId : chat.mute.keySet()) {
            if (memberId.equals(c.user.id)) continue;
            c.server.notifyUsers(List.of(memberId), Json.obj("event", "chat_message", "chatID", chat.id, "messageID", m.id,
                    "new", false, "userID", m.userId, "message", toJson(chat, m, memberId)));
        }
        return Json.obj("message", toJson(chat, m, c.user.id));
    }

    static Object deleteMessage(Api.Call c) throws Api.Error {
        Chat chat = c.param("chatID") != null ? chat(c, "chatID") : chatOfMessage(c);
        Message m = message(c, chat);
        if (!m.userId.equals(c.user.id)) throw Api.forbidden("You can only delete your own messages.");
        chat.messages.remove(m.id);
        for (String memberId : chat.mute.keySet()) {
            if (memberId.equals(c.user.id)) continue;
            Map<String, Object> event = Json.obj("event", "chat_message_deleted", "chatID", chat.id, "messageID", m.id);
            Message last = lastMessage(chat);
            if (last != null) event.put("last_message", toJson(chat, last, memberId));
            c.server.notifyUsers(List.of(memberId), event);
        }
        return Json.obj();
    }

    static Object mark(Api.Call c) throws Api.Error {
        Chat chat = chat(c, "id");
        chat.readAt.put(c.user.id, System.currentTimeMillis());
        return Json.obj();
    }

    /** Records that the viewer saw a message; the author hears of the new count. */
    static Object view(Api.Call c) throws Api.Error {
        Chat chat = chatOfMessage(c);
        Message m = message(c, chat);
        if (!m.userId.equals(c.user.id) && !m.views.containsKey(c.user.id)) {
            m.views.put(c.user.id, System.currentTimeMillis());
            c.server.notifyUsers(List.of(m.userId), Json.obj("event", "chat_message_viewed", "chatID", chat.id,
                    "messageID", m.id, "count", m.views.size(), "userID", c.user.id));
        }
        return Json.obj("count", m.views.size());
    }

    static Object views(Api.Call c) throws Api.Error {
        Chat chat = chatOfMessage(c);
        Message m = message(c, chat);
        Map<String, Object> users = new LinkedHashMap<>();
        for (String userId : m.views.keySet()) if (c.store.users.containsKey(userId)) users.put(userId, c.store.users.get(userId).toJson());
        return Json.obj("views", new LinkedHashMap<>(m.views), "views2", users);
    }

    /** No translation service stands behind the stand-in: the text comes back as it was written. */
    static Object translate(Api.Call c) throws Api.Error {
        Chat chat = chatOfMessage(c);
        return Json.obj("translation", message(c, chat).text);
    }

    static Object mute(Api.Call c) throws Api.Error {
        Chat chat = chat(c, "chatID");
        chat.mute.put(c.user.id, c.bool("mute", false));
        return Json.obj("chat", toJson(c.store, chat, c.user.id));
    }

    static Object setClosed(Api.Call c, boolean closed) throws Api.Error {
        Chat chat = ownChat(c, "id");
        chat.closed = closed;
        notify(c, chat, Json.obj("event", closed ? "chat_closed" : "chat_open", "chat", chat.id));
        return Json.obj();
    }

    static Object leave(Api.Call c) throws Api.Error {
        Chat chat = chat(c, "id");
        chat.mute.remove(c.user.id);
        chat.readAt.remove(c.user.id);
        if (chat.mute.isEmpty()) c.store.chats.chats.remove(chat.id);
        else notify(c, chat, Json.obj("event", "chat_leave", "chat", chat.id, "user", c.user.id));
        return Json.obj();
    }

    static Object delete(Api.Call c) throws Api.Error {
        Chat chat = ownChat(c, "id");
        c.store.chats.chats.remove(chat.id);
        notify(c, chat, Json.obj("event", "chat_deleted", "chat", chat.id));
        return Json.obj();
    }

    static Object setTitle(Api.Call c) throws Api.Error {
        Chat chat = ownChat(c, "chatID");
        String title = c.required("title", "Please enter a title.");
        chat.title = title;
        for (String memberId : chat.mute.keySet()) {
            if (memberId.equals(c.user.id)) continue;
            c.server.notifyUsers(List.of(memberId), Json.obj("event", "chat_edited", "chatID", chat.id, "title", title, "chat", toJson(c.store, chat, memberId)));
        }
        return Json.obj();
    }

    /** Whether the user takes chats from members (KRMember.canChat reads it as "is_available"). */
    static Object setAvailable(Api.Call c) {
        c.user.available = c.bool("notif", c.user.available);
        return Json.obj("user", c.user.toSelfJson());
    }
}

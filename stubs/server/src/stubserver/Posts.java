// Stand-in for the app's backend server (HTTP API + XMPP): a klass's timeline. Posts (text, rich
// text, attachments stored under /files/posts/, poll, event, checklist, location, album, groups,
// scheduling), their views, replies, reactions, votes, pins, favourites, mutes and comments (with
// the teacher's approval where the klass asks for it), albums and attachment tags. Each post is
// answered per viewer (KRPost.build), and who may do what follows the member's role as KRKlass and
// KRPost decide it. The klass's plan gives its rules (KRRule: rich text, polls, groups, attachment
// limits, feed history); a free klass gets a free plan's, and the server keeps to them too.
// Members hear of changes over XMPP: post, post_deleted, post_viewed, post_reaction, post_comment,
// post_comment_deleted, as KRClient.processStanza reads them.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the timeline in the store's posts State, whose maps of posts, comments, albums, an
 * attachment index and read marks keyed "klassID/userID" are shared by the handlers that register
 * binds to API methods. Most handlers start from post(), which answers not found for a post the
 * caller may not see: visible lets members see their own posts, and a post from someone else only
 * when it is not scheduled for later and has no groups, or the caller is a teacher or the parent
 * of a child in one of them. After a change, notifyPost builds the XMPP event separately for each
 * member who can see the post and skips the member who acted. The plan limits from rules() are
 * checked in lists, attach and checkPoll before anything is stored.
 */
final class Posts {

    private Posts() {
    }

    /** Posts (and comments) returned by one klass.history (klass.comments, post.comments) call. */
    static final int PAGE = 20;

    static final List<String> REACTIONS = List.of("love", "smile", "lol", "clap", "cry", "thumbup", "blueheart", "thankyou",
            "waouh", "magic", "superklass");
    static final List<String> TYPES = List.of("message", "event", "assignment", "poll", "location", "checklist", "homework", "klassbook");

    static final class State {
        final Map<String, Post> posts = new LinkedHashMap<>();
        final Map<String, Album> albums = new LinkedHashMap<>();
        /** Every stored attachment (of posts, klassworks and works) by ID, for attachment.add_tag. */
        final Map<String, Attachment> attachments = new HashMap<>();
        final Map<String, Comment> comments = new LinkedHashMap<>();
        /** "klassID/userID" -> when the user last opened the klass (klass.mark). */
        final Map<String, Long> marked = new HashMap<>();
        /** "klassID/userID" -> when the user last read the klass's new comments (klass.mark_notification). */
        final Map<String, Long> commentsMarked = new HashMap<>();
    }

    static final class Post {
        String id;
        String klassId;
        String userId;
        String type = "message";
        String text = "";
        String formattedText;
        String albumId;
        String parentId;
        long date;
        Long scheduledAt;
        Long editedAt;
        String editedBy;
        boolean requireSignature;
        boolean requireReply;
        boolean pinned;
        Map<String, String> lists = new LinkedHashMap<>();
        Map<String, Object> poll;
        Map<String, Object> event;
        Map<String, Object> checklist;
        Map<String, Object> location;
        Map<String, Object> klassbook;
        final Map<String, Attachment> attachments = new LinkedHashMap<>();
        final Map<String, Long> views = new LinkedHashMap<>();
        final Map<String, String> replies = new LinkedHashMap<>();
        final Map<String, String> reactions = new LinkedHashMap<>();
        final Map<String, Long> votes = new LinkedHashMap<>();
        final Set<String> favorites = new HashSet<>();
        final Set<String> mutes = new HashSet<>();

        boolean scheduled(long now) {
            return scheduledAt != null && scheduledAt > now;
        }
    }

    static final class Album {
        String id;
        String klassId;
        String name;
        String description = "";
    }

    /** A stored upload as KRAttachment reads it, with its tags. */
    static final class Attachment {
        final Media.Stored stored;
        final String klassId;
        final List<String> tags = new ArrayList<>();

        Attachment(Media.Stored stored, String klassId) {
            this.stored = stored;
            this.klassId = klassId;
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>(stored.json);
            json.put("klassID", klassId);
            json.put("tag", tags);
            return json;
        }
    }

    /** A comment on a post or a klasswork (KRComment). */
    static final class Comment {
        String id;
        String klassId;
        String objectId;
        String objectType;
        String userId;
        String text;
        long date = System.currentTimeMillis();
        boolean valid = true;

        Map<String, Object> toJson(Store store) {
            return Json.obj("id", id, "text", text, "date", date, "userID", userId, "user", store.users.get(userId).toJson(),
                    "klassID", klassId, "objectID", objectId, "object_type", objectType, "is_valid", valid);
        }
    }

    static void register(Api.Table t) {
        t.user("klass.history", Posts::history);
        t.user("klass.load_post", Posts::loadPost);
        t.user("klass.mark", Posts::mark);
        t.user("klass.mark_notification", Posts::markNotification);
        t.user("post.send", Posts::send);
        t.user("post.update", Posts::send);
        t.user("post.delete", Posts::delete);
        t.user("post.view", Posts::view);
        t.user("post.views", Posts::views);
        t.user("post.remind", Posts::remind);
        t.user("post.vote", Posts::vote);
        t.user("post.votes", Posts::votes);
        t.user("post.add_reaction", c -> react(c, true));
        t.user("post.remove_reaction", c -> react(c, false));
        t.user("post.reactions", Posts::reactions);
        t.user("post.pin", Posts::pin);
        t.user("post.favorite", c -> flag(c, "favorite"));
        t.user("post.mute", c -> flag(c, "mute"));
        t.user("post.translate", c -> translation(c, post(c, "postID").text));
        t.user("post.add_comment", Posts::addComment);
        t.user("post.edit_comment", Posts::editComment);
        t.user("post.delete_comment", Posts::deleteComment);
        t.user("post.comments", Posts::comments);
        t.user("comment.translate", Posts::translateComment);
        t.user("klass.comments", Posts::klassComments);
        t.user("klass.approve_comment", Posts::approveComment);
        t.user("klass.load_albums", c -> Json.obj("albums", albums(c.store, Klasses.klass(c, "klassID"))));
        t.user("klass.add_album", Posts::saveAlbum);
        t.user("klass.edit_album", Posts::saveAlbum);
        t.user("klass.delete_album", Posts::deleteAlbum);
        t.user("attachment.add_tag", c -> tag(c, true));
        t.user("attachment.remove_tag", c -> tag(c, false));
    }

    // ---- roles and rules, as KRKlass decides them (also used by Klassworks and Requests) ----

    static String role(Klasses.Klass k, String userId) {
        Klasses.Member m = k.members.get(userId);
        return m == null ? "" : m.role;
    }

    static boolean administers(Klasses.Klass k, String userId) {
        String role = role(k, userId);
        return role.equals("owner") || role.equals("admin");
    }

    /** Owner, admin or moderator (KRKlass.canEditSoft, canPost): may post, pin and approve comments. */
    static boolean moderates(Klasses.Klass k, String userId) {
        return administers(k, userId) || role(k, userId).equals("moderator");
    }

    static void checkCanPost(Klasses.Klass k, String userId) throws Api.Error {
        if (k.closed) throw Api.forbidden("This klass is closed.");
        if (!moderates(k, userId)) throw Api.forbidden("Only the klass's teachers can post here.");
    }

    static boolean isParent(Klasses.Klass k, String userId) {
        Klasses.Member m = k.members.get(userId);
        return m != null && "parentrelative".equals(m.type);
    }

    /** The member's children in this klass (KRMember "students"). */
    static Set<String> children(Klasses.Klass k, String userId) {
        Klasses.Member m = k.members.get(userId);
        return m == null ? Set.of() : m.students.keySet();
    }

    static boolean setting(Klasses.Klass k, String name, boolean fallback) {
        Object value = k.settings instanceof Map ? ((Map<?, ?>) k.settings).get(name) : null;
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /** Whether a post or klasswork for these groups reaches the user: no groups, a teacher, or a parent of one in them. */
    static boolean reaches(Klasses.Klass k, Collection<String> listIds, String userId) {
        if (listIds.isEmpty() || moderates(k, userId)) return true;
        for (String listId : listIds) {
            Students.Group group = k.groups.get(listId);
            if (group == null) continue;
            for (String child : children(k, userId)) if (group.members.contains(child)) return true;
        }
        return false;
    }

    /** The klass rules (KRRule) of its plan: a free klass has no rich text, multiple-choice polls, groups, student work or feed history. */
    static Map<String, Object> rules(Klasses.Klass k) {
        boolean paid = !"free".equals(k.plan);
        return Json.obj("richtext_editor", paid, "poll_multichoice", paid, "klass_list", paid, "klasswork_student_work", paid,
                "klass_feed_history", paid, "max_documents", paid ? 32 : 10, "max_videos", paid ? 5 : 1,
                "max_video_duration", paid ? 10 : 3, "max_file_size", paid ? 100 : 20);
    }

    static int ruleInt(Klasses.Klass k, String name) {
        return ((Number) rules(k).get(name)).intValue();
    }

    static void checkRule(Klasses.Klass k, String name, String what) throws Api.Error {
        if (!(Boolean) rules(k).get(name)) throw Api.forbidden(what + " is not included in this klass's plan.");
    }

    /** What the klass JSON (Klasses.toJson) carries from the timeline: its rules and pinned posts. */
    static Map<String, Object> klassJson(Store store, Klasses.Klass k, String viewerId) {
        int pins = 0;
        long now = System.currentTimeMillis();
        for (Post p : store.posts.posts.values()) if (p.klassId.equals(k.id) && p.pinned && visible(k, p, viewerId, now)) pins++;
        return Json.obj("rules", rules(k), "pins_count", pins);
    }

    // ---- shared helpers ----

    static Long time(Api.Call c, String name) throws Api.Error {
        String value = c.param(name);
        if (value == null || value.trim().isEmpty() || value.equals("null")) return null;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_" + name, "The request's " + name + " is not valid.");
        }
    }

    static long from(Api.Call c) throws Api.Error {
        Long from = time(c, "from");
        return from == null ? Long.MAX_VALUE : from;
    }

    static Map<String, String> lists(Api.Call c, Klasses.Klass k) throws Api.Error {
        Map<String, String> lists = new LinkedHashMap<>();
        String value = c.param("lists", "").trim();
        if (value.isEmpty()) return lists;
        checkRule(k, "klass_list", "Sending to a group");
        for (String id : value.split("\\|")) {
            Students.Group group = k.groups.get(id);
            if (group == null) throw Api.notFound("group");
            lists.put(id, group.name);
        }
        return lists;
    }

    /**
     * Applies "to_remove" (attachment IDs joined by "|") and stores the uploaded "files" under
     * /files/FOLDER/, within the klass's limits (max_documents, max_videos, max_file_size in MB).
     */
    static void attach(Api.Call c, Klasses.Klass k, String folder, Map<String, Attachment> attachments) throws Api.Error {
        List<Api.Upload> uploads = c.uploads("files");
        List<String> remove = List.of(c.param("to_remove", "").split("\\|"));
        int count = 0, videos = 0, position = 0;
        for (Attachment a : attachments.values()) {
            if (remove.contains(a.stored.id)) continue;
            count++;
            if (a.stored.type.equals("video")) videos++;
            position = Math.max(position, ((Number) a.stored.json.get("position")).intValue() + 1);
        }
        int maxSize = ruleInt(k, "max_file_size");
        for (Api.Upload u : uploads) {
            count++;
            if (Media.type(Media.extension(u.fileName, u.data)).equals("video")) videos++;
            if (u.data.length > maxSize * 1024L * 1024L) {
                throw Api.forbidden("Files of more than " + maxSize + " MB are not included in this klass's plan.");
            }
        }
        if (count > ruleInt(k, "max_documents")) {
            throw Api.forbidden("More than " + ruleInt(k, "max_documents") + " attachments are not included in this klass's plan.");
        }
        if (videos > ruleInt(k, "max_videos")) {
            throw Api.forbidden("More than " + ruleInt(k, "max_videos") + " videos are not included in this klass's plan.");
        }
        for (String id : remove) {
            Attachment a = attachments.remove(id);
            if (a == null) continue;
            c.store.files.remove(a.stored.path);
            c.store.posts.attachments.remove(id);
        }
        for (Api.Upload u : uploads) {
            Attachment a = new Attachment(Media.store(c, folder, u, position++), k.id);
            attachments.put(a.stored.id, a);
            c.store.posts.attachments.put(a.stored.id, a);
        }
    }

    static Map<String, Object> attachmentsJson(Map<String, Attachment> attachments) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Attachment a : attachments.values()) json.put(a.stored.id, a.toJson());
        return json;
    }

    static void forget(Store store, Map<String, Attachment> attachments) {
        for (Attachment a : attachments.values()) {
            store.files.remove(a.stored.path);
            store.posts.attachments.remove(a.stored.id);
        }
    }

    /** A stand-in can't translate: the text comes back marked with the reader's post language. */
    static Object translation(Api.Call c, String text) {
        String language = c.user.postLanguage != null ? c.user.postLanguage : c.user.culture;
        return Json.obj("translation", "[" + language + "] " + text);
    }

    static Map<String, Object> parsed(Api.Call c, String name) throws Api.Error {
        return c.param(name) == null || c.param(name).trim().isEmpty() ? null : c.object(name);
    }

    // ---- posts as KRPost.build reads them, per viewer ----

    static boolean visible(Klasses.Klass k, Post p, String userId, long now) {
        if (!k.members.containsKey(userId)) return false;
        if (p.userId.equals(userId)) return true;
        return !p.scheduled(now) && reaches(k, p.lists.keySet(), userId);
    }

    static int validComments(Store store, String objectId) {
        int n = 0;
        for (Comment cm : store.posts.comments.values()) if (cm.objectId.equals(objectId) && cm.valid) n++;
        return n;
    }

    static Map<String, Object> toJson(Store store, Post p, String viewerId) {
        long now = System.currentTimeMillis();
        Map<String, Object> reactions = new LinkedHashMap<>();
        for (String r : p.reactions.values()) reactions.merge(r, 1, (a, b) -> (Integer) a + (Integer) b);
        Map<String, Object> json = Json.obj(
                "id", p.id, "klassID", p.klassId, "userID", p.userId, "user", store.users.get(p.userId).toJson(),
                "text", p.text, "date", p.date, "type", p.type, "reactions", reactions,
                "views_count", p.views.size(), "comments_count", validComments(store, p.id), "reactions_count", p.reactions.size(),
                "attachments_count", p.attachments.size(), "is_pinned", p.pinned, "is_favorite", p.favorites.contains(viewerId),
                "is_mute", p.mutes.contains(viewerId), "require_signature", p.requireSignature, "require_reply", p.requireReply,
                "user_poll", p.votes.getOrDefault(viewerId, 0L), "user_text", p.replies.getOrDefault(viewerId, ""),
                "is_scheduled", p.scheduled(now), "is_edited", p.editedAt != null, "lists", p.lists,
                "attachments", attachmentsJson(p.attachments));
        if (p.formattedText != null) json.put("formatted_text", p.formattedText);
        if (p.scheduledAt != null) json.put("scheduled_at", p.scheduledAt);
        if (p.editedAt != null) {
            json.put("edited_at", p.editedAt);
            json.put("edited_by", p.editedBy);
        }
        if (p.reactions.containsKey(viewerId)) json.put("user_reaction", p.reactions.get(viewerId));
        if (p.albumId != null && store.posts.albums.containsKey(p.albumId)) {
            json.put("albumID", p.albumId);
            json.put("album_name", store.posts.albums.get(p.albumId).name);
        }
        if (p.poll != null) {
            Map<String, Object> poll = new LinkedHashMap<>(p.poll);
            Map<String, Object> votes = new LinkedHashMap<>();
            for (Long vote : p.votes.values()) votes.merge(String.valueOf(vote), 1, (a, b) -> (Integer) a + (Integer) b);
            poll.put("votes", votes);
            json.put("poll", poll);
        }
        if (p.event != null) {
            json.put("event", p.event);
            // KRPost reads an event post's date from the top level (its events list sorts and files by it).
            json.put("start_date", p.event.get("start_date"));
        }
        if (p.checklist != null) json.put("checklist", p.checklist);
        if (p.location != null) json.put("location", p.location);
        if (p.klassbook != null) json.put("klassbook", p.klassbook);
        // KRPost.build marks the post viewed when the key is there at all.
        if (p.userId.equals(viewerId) || p.views.containsKey(viewerId)) json.put("is_viewed", true);
        return json;
    }

    static Post post(Api.Call c, String idParam) throws Api.Error {
        Post p = c.store.posts.posts.get(c.param(idParam, ""));
        Klasses.Klass k = p == null ? null : c.store.klasses.get(p.klassId);
        if (k == null || !visible(k, p, c.user.id, System.currentTimeMillis())) throw Api.notFound("post");
        return p;
    }

    /** Sends each member who sees the post (but the one acting) the event built for them. */
    static void notifyPost(Api.Call c, Post p, java.util.function.Function<String, Map<String, Object>> event) {
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        long now = System.currentTimeMillis();
        for (String memberId : k.members.keySet()) {
            if (memberId.equals(c.user.id) || !visible(k, p, memberId, now)) continue;
            Map<String, Object> json = event.apply(memberId);
            if (json != null) c.server.notifyUsers(List.of(memberId), json);
        }
    }

    static void notifyChanged(Api.Call c, Post p, boolean isNew) {
        notifyPost(c, p, memberId -> Json.obj("event", "post", "klassID", p.klassId, "postID", p.id, "userID", c.user.id,
                "new", isNew, "post", toJson(c.store, p, memberId)));
    }

    private static boolean matches(Store store, Post p, String filter, String viewerId, long now) {
        switch (filter) {
            case "scheduled":
                return p.userId.equals(viewerId) && p.scheduled(now);
            case "photo": return hasType(p, "image");
            case "video": return hasType(p, "video");
            case "audio": return hasType(p, "audio");
            case "document": return hasType(p, "document");
            case "event": return p.event != null;
            case "event_upcoming": return p.event != null && eventDate(p) >= now;
            case "event_past": return p.event != null && eventDate(p) < now;
            case "favorite": return p.favorites.contains(viewerId);
            case "pin": return p.pinned;
            case "signed": return p.requireSignature;
            case "poll": return p.poll != null;
            case "checklist": return p.checklist != null;
            case "location": return p.location != null;
            case "homework": case "homework_upcoming": case "homework_past": return p.type.equals("homework");
            default: return true;
        }
    }

    private static boolean hasType(Post p, String type) {
        for (Attachment a : p.attachments.values()) if (a.stored.type.equals(type)) return true;
        return false;
    }

    private static long eventDate(Post p) {
        Object end = p.event.get("end_date"), start = p.event.get("start_date");
        return end instanceof Number ? ((Number) end).longValue() : start instanceof Number ? ((Number) start).longValue() : p.date;
    }

    // ---- reading ----

    static Object history(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        String filter = c.param("filter", "all");
        String albumId = c.param("albumID");
        long from = from(c), now = System.currentTimeMillis();
        List<Post> found = new ArrayList<>();
        for (Post p : c.store.posts.posts.values()) {
            if (!p.klassId.equals(k.id) || !visible(k, p, c.user.id, now)) continue;
            if (albumId != null && !albumId.equals(p.albumId)) continue;
            // A scheduled post shows only in the author's "scheduled" list, all of them at once.
            if (p.scheduled(now) != filter.equals("scheduled")) continue;
            if (!filter.equals("scheduled") && p.date >= from) continue;
            if (matches(c.store, p, filter, c.user.id, now)) found.add(p);
        }
        found.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
        Map<String, Object> posts = new LinkedHashMap<>();
        for (Post p : found) {
            if (posts.size() == PAGE && !filter.equals("scheduled")) break;
            posts.put(p.id, toJson(c.store, p, c.user.id));
        }
        return Json.obj("posts", posts);
    }

    static Object loadPost(Api.Call c) throws Api.Error {
        Klasses.klass(c, "klassID");
        return Json.obj("post", toJson(c.store, post(c, "postID"), c.user.id));
    }

    static Object mark(Api.Call c) throws Api.Error {
        c.store.posts.marked.put(Klasses.klass(c, "id").id + "/" + c.user.id, System.currentTimeMillis());
        return Json.obj();
    }

    static Object markNotification(Api.Call c) throws Api.Error {
        c.store.posts.commentsMarked.put(Klasses.klass(c, "id").id + "/" + c.user.id, System.currentTimeMillis());
        return Json.obj();
    }

    // ---- posting ----

    /** post.send and post.update (KRPost.send). */
    static Object send(Api.Call c) throws Api.Error {
        boolean isNew = c.method.equals("post.send");
        Post p;
        Klasses.Klass k;
        if (isNew) {
            k = Klasses.klass(c, "klassID");
            checkCanPost(k, c.user.id);
            p = new Post();
            p.id = Store.newId();
            p.klassId = k.id;
            p.userId = c.user.id;
            p.parentId = c.param("parentID");
        } else {
            p = post(c, "postID");
            k = c.store.klasses.get(p.klassId);
            if (k.closed || !p.userId.equals(c.user.id)) throw Api.forbidden("Only the author can change this post.");
        }
        String text = c.param("text", "").trim();
        String albumId = c.param("albumID");
        if (albumId != null && !albumId.isEmpty()) {
            Album album = c.store.posts.albums.get(albumId);
            if (album == null || !album.klassId.equals(k.id)) throw Api.notFound("album");
        } else {
            albumId = null;
        }
        Map<String, String> lists = lists(c, k);
        Map<String, Object> poll = parsed(c, "poll"), event = parsed(c, "event"), checklist = parsed(c, "checklist");
        Map<String, Object> location = parsed(c, "location"), klassbook = parsed(c, "klassbook");
        if (poll != null) checkPoll(k, poll);
        if (event != null && !(event.get("start_date") instanceof Number)) throw Api.refused("invalid_event", "Please choose when the event starts.");
        if (checklist != null && (!(checklist.get("items") instanceof List) || ((List<?>) checklist.get("items")).isEmpty())) {
            throw Api.refused("invalid_checklist", "Please add at least one item to the list.");
        }
        List<String> remove = List.of(c.param("to_remove", "").split("\\|"));
        long kept = p.attachments.keySet().stream().filter(id -> !remove.contains(id)).count() + c.uploads("files").size();
        if (text.isEmpty() && kept == 0 && poll == null && event == null && checklist == null && location == null && klassbook == null) {
            throw Api.refused("empty_post", "Please write something or add an attachment.");
        }
        Map<String, Attachment> attachments = new LinkedHashMap<>(p.attachments);
        attach(c, k, "posts", attachments);
        if (event != null) {
            Api.Upload cover = c.files.get("cover");
            if (cover != null) {
                Media.Stored stored = Media.store(c, "posts", cover, 0);
                event.put("cover_url", stored.json.get("url"));
                event.put("cover_thumb_url", stored.json.get("url"));
            } else if (p.event != null && p.event.get("cover_url") != null) {
                event.put("cover_url", p.event.get("cover_url"));
                event.put("cover_thumb_url", p.event.get("cover_thumb_url"));
            }
        }
        long now = System.currentTimeMillis();
        Long scheduledAt = time(c, "scheduled_at");
        boolean wasVisible = !isNew && !p.scheduled(now);
        p.text = text;
        p.formattedText = c.param("formatted_text");
        p.albumId = albumId;
        p.lists = lists;
        p.poll = poll;
        p.event = event;
        p.checklist = checklist;
        p.location = location;
        p.klassbook = klassbook;
        p.requireSignature = c.bool("require_signature", false);
        p.requireReply = c.bool("require_reply", false);
        p.attachments.clear();
        p.attachments.putAll(attachments);
        String type = c.param("type", "message");
        if (!TYPES.contains(type)) throw Api.refused("invalid_type", "This kind of post does not exist.");
        // The app sends "message" for any post; the content tells what it is.
        p.type = !type.equals("message") ? type : poll != null ? "poll" : event != null ? "event" : checklist != null ? "checklist"
                : location != null ? "location" : klassbook != null ? "klassbook" : "message";
        if (isNew || p.scheduled(now)) {
            p.scheduledAt = scheduledAt != null && scheduledAt > now ? scheduledAt : null;
            p.date = p.scheduledAt != null ? p.scheduledAt : now;
        }
        if (!isNew) {
            p.editedAt = now;
            p.editedBy = c.user.id;
        }
        c.store.posts.posts.put(p.id, p);
        if (!p.scheduled(now)) {
            k.lastActivityDate = Math.max(k.lastActivityDate, p.date);
            notifyChanged(c, p, !wasVisible);
        }
        StandInServer.log("post " + p.id + " (" + p.type + ", " + p.attachments.size() + " attachments) in klass " + k.id + " by " + c.user.id);
        return Json.obj("post", toJson(c.store, p, c.user.id));
    }

    private static void checkPoll(Klasses.Klass k, Map<String, Object> poll) throws Api.Error {
        Object question = poll.get("question"), options = poll.get("options");
        if (!(question instanceof String) || ((String) question).trim().isEmpty()) {
            throw Api.refused("invalid_poll", "Please enter the poll's question.");
        }
        if (!(options instanceof List) || ((List<?>) options).size() < 2) {
            throw Api.refused("invalid_poll", "A poll needs at least two options.");
        }
        for (Object option : (List<?>) options) {
            if (!(option instanceof String) || ((String) option).trim().isEmpty()) throw Api.refused("invalid_poll", "Please fill in every option.");
        }
        if (!(poll.get("ends") instanceof Number)) throw Api.refused("invalid_poll", "Please choose when the poll ends.");
        if (Boolean.TRUE.equals(poll.get("is_multiple"))) checkRule(k, "poll_multichoice", "A multiple-choice poll");
    }

    static Object delete(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        if (k.closed || !(p.userId.equals(c.user.id) || administers(k, c.user.id))) {
            throw Api.forbidden("Only the author or the klass's admins can delete this post.");
        }
        notifyPost(c, p, memberId -> Json.obj("event", "post_deleted", "klassID", p.klassId, "postID", p.id));
        c.store.posts.posts.remove(p.id);
        c.store.posts.comments.values().removeIf(cm -> cm.objectId.equals(p.id));
        forget(c.store, p.attachments);
        return Json.obj();
    }

    // ---- views, votes, reactions, flags ----

    /** Marks the post seen by the user, with their reply when the post asks for one. */
    static Object view(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        String reply = c.param("text", "").trim();
        if (!p.userId.equals(c.user.id)) {
            if (!p.views.containsKey(c.user.id)) {
                p.views.put(c.user.id, System.currentTimeMillis());
                notifyPost(c, p, memberId -> Json.obj("event", "post_viewed", "klassID", p.klassId, "postID", p.id,
                        "userID", c.user.id, "count", p.views.size()));
            }
            if (p.requireReply && !reply.isEmpty()) p.replies.put(c.user.id, reply);
        }
        return Json.obj("count", p.views.size());
    }

    /** Who saw the post and their replies: for its author and the klass's admins. */
    static Object views(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        if (!p.userId.equals(c.user.id) && !administers(k, c.user.id)) throw Api.forbidden("Only the author can see who viewed this post.");
        Map<String, Object> users = new LinkedHashMap<>();
        for (String userId : p.views.keySet()) users.put(userId, c.store.users.get(userId).toJson());
        return Json.obj("post", toJson(c.store, p, c.user.id), "views", p.views, "replies", p.replies, "views2", users);
    }

    /** The stand-in sends no push notification: it records nothing and answers who has not seen the post yet. */
    static Object remind(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        if (!p.userId.equals(c.user.id) && !administers(k, c.user.id)) throw Api.forbidden("Only the author can send a reminder.");
        int unseen = 0;
        long now = System.currentTimeMillis();
        for (String memberId : k.members.keySet()) {
            if (!memberId.equals(p.userId) && visible(k, p, memberId, now) && !p.views.containsKey(memberId)) unseen++;
        }
        StandInServer.log("reminder for post " + p.id + " to " + unseen + " members");
        return Json.obj("count", unseen);
    }

    /** A vote is the chosen options' numbers (1-based) written one after the other, e.g. 13. */
    static Object vote(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        if (p.poll == null) throw Api.refused("not_a_poll", "This post has no poll.");
        if (((Number) p.poll.get("ends")).longValue() < System.currentTimeMillis()) throw Api.refused("poll_ended", "This poll has ended.");
        if (role(k, c.user.id).equals("ghost") || (p.userId.equals(c.user.id) && !Boolean.TRUE.equals(p.poll.get("self_participate")))) {
            throw Api.forbidden("You can't vote in this poll.");
        }
        String vote = c.param("vote", "").trim();
        int options = ((List<?>) p.poll.get("options")).size();
        boolean multiple = Boolean.TRUE.equals(p.poll.get("is_multiple"));
        if (!vote.matches("[1-9]+") || (!multiple && vote.length() > 1) || vote.chars().anyMatch(d -> d - '0' > options)) {
            throw Api.refused("invalid_vote", "Please choose an option of the poll.");
        }
        if (c.bool("add", true)) p.votes.put(c.user.id, Long.parseLong(vote));
        else p.votes.remove(c.user.id);
        notifyChanged(c, p, false);
        return Json.obj("post", toJson(c.store, p, c.user.id));
    }

    static Object votes(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Map<String, Object> votes = new LinkedHashMap<>(), users = new LinkedHashMap<>();
        // An anonymous poll tells how many voted for what, not who.
        if (p.poll != null && !Boolean.TRUE.equals(p.poll.get("is_anonymous"))) {
            for (Map.Entry<String, Long> e : p.votes.entrySet()) {
                String key = String.valueOf(e.getValue());
                @SuppressWarnings("unchecked") List<String> ids = (List<String>) votes.computeIfAbsent(key, x -> new ArrayList<String>());
                ids.add(e.getKey());
                @SuppressWarnings("unchecked") Map<String, Object> byUser = (Map<String, Object>) users.computeIfAbsent(key, x -> new LinkedHashMap<String, Object>());
                byUser.put(e.getKey(), c.store.users.get(e.getKey()).toJson());
            }
        }
        return Json.obj("post", toJson(c.store, p, c.user.id), "votes", votes, "votes2", users);
    }

    static Object react(Api.Call c, boolean add) throws Api.Error {
        Post p = post(c, "postID");
        if (add) {
            String reaction = c.required("reaction", "Please choose a reaction.");
            if (!REACTIONS.contains(reaction)) throw Api.refused("invalid_reaction", "This reaction does not exist.");
            p.reactions.put(c.user.id, reaction);
        } else {
            p.reactions.remove(c.user.id);
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String r : p.reactions.values()) counts.merge(r, 1, (a, b) -> (Integer) a + (Integer) b);
        notifyPost(c, p, memberId -> Json.obj("event", "post_reaction", "klassID", p.klassId, "postID", p.id, "userID", c.user.id,
                "reactions_count", p.reactions.size(), "reactions", counts));
        return Json.obj("post", toJson(c.store, p, c.user.id));
    }

    static Object reactions(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Map<String, Object> byReaction = new LinkedHashMap<>(), users = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.reactions.entrySet()) {
            @SuppressWarnings("unchecked") List<String> ids = (List<String>) byReaction.computeIfAbsent(e.getValue(), x -> new ArrayList<String>());
            ids.add(e.getKey());
            @SuppressWarnings("unchecked") Map<String, Object> byUser = (Map<String, Object>) users.computeIfAbsent(e.getValue(), x -> new LinkedHashMap<String, Object>());
            byUser.put(e.getKey(), c.store.users.get(e.getKey()).toJson());
        }
        return Json.obj("post", toJson(c.store, p, c.user.id), "reactions", byReaction, "reactions2", users);
    }

    static Object pin(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        if (k.closed || !moderates(k, c.user.id)) throw Api.forbidden("Only the klass's teachers can pin posts.");
        p.pinned = c.bool("pin", true);
        notifyChanged(c, p, false);
        return Json.obj("post", toJson(c.store, p, c.user.id));
    }

    /** The user's own favourite or mute of a post. */
    static Object flag(Api.Call c, String which) throws Api.Error {
        Post p = post(c, "postID");
        Set<String> set = which.equals("favorite") ? p.favorites : p.mutes;
        if (c.bool(which, true)) set.add(c.user.id);
        else set.remove(c.user.id);
        return Json.obj("post", toJson(c.store, p, c.user.id));
    }

    // ---- comments ----

    static void checkCanComment(Klasses.Klass k, String userId) throws Api.Error {
        String role = role(k, userId);
        if (k.closed || role.equals("ghost") || role.equals("disabled")) throw Api.forbidden("You can't comment in this klass.");
        if (!moderates(k, userId) && !setting(k, "comment", true)) throw Api.forbidden("Comments are turned off in this klass.");
    }

    /** Who sees a comment: all who see its object when it is valid, else its author and the klass's teachers. */
    static boolean sees(Klasses.Klass k, Comment cm, String userId) {
        return cm.valid || cm.userId.equals(userId) || moderates(k, userId);
    }

    static Comment comment(Api.Call c, String id, String objectId) throws Api.Error {
        Comment cm = c.store.posts.comments.get(id == null ? "" : id);
        if (cm == null || (objectId != null && !cm.objectId.equals(objectId))) throw Api.notFound("comment");
        return cm;
    }

    static String commentText(Api.Call c) throws Api.Error {
        return c.required("comment", "Please write a comment.");
    }

    static void notifyComment(Api.Call c, Post p, Comment cm, boolean isNew) {
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        int count = validComments(c.store, p.id);
        notifyPost(c, p, memberId -> sees(k, cm, memberId) ? Json.obj("event", "post_comment", "klassID", p.klassId, "postID", p.id,
                "commentID", cm.id, "comments_count", count, "new", isNew, "comment", cm.toJson(c.store)) : null);
    }

    static Object addComment(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        checkCanComment(k, c.user.id);
        Comment cm = new Comment();
        cm.id = Store.newId();
        cm.klassId = k.id;
        cm.objectId = p.id;
        cm.objectType = "post";
        cm.userId = c.user.id;
        cm.text = commentText(c);
        cm.valid = moderates(k, c.user.id) || !setting(k, "comment_validation", false);
        c.store.posts.comments.put(cm.id, cm);
        notifyComment(c, p, cm, true);
        return Json.obj("comment", cm.toJson(c.store), "comments_count", validComments(c.store, p.id));
    }

    static Object editComment(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Comment cm = comment(c, c.param("commentID"), p.id);
        if (!cm.userId.equals(c.user.id) || c.store.klasses.get(p.klassId).closed) throw Api.forbidden("Only its author can change this comment.");
        cm.text = commentText(c);
        notifyComment(c, p, cm, false);
        return Json.obj("comment", cm.toJson(c.store), "comments_count", validComments(c.store, p.id));
    }

    /** Deletes a comment, or rejects one awaiting approval (KRKlass.rejectComment). */
    static Object deleteComment(Api.Call c) throws Api.Error {
        Post p = post(c, "postID");
        Klasses.Klass k = c.store.klasses.get(p.klassId);
        Comment cm = comment(c, c.param("commentID"), p.id);
        if (k.closed || !(cm.userId.equals(c.user.id) || moderates(k, c.user.id))) {
            throw Api.forbidden("Only its author or the klass's teachers can delete this comment.");
        }
        c.store.posts.comments.remove(cm.id);
        int count = validComments(c.store, p.id);
        notifyPost(c, p, memberId -> sees(k, cm, memberId) ? Json.obj("event", "post_comment_deleted", "klassID", p.klassId, "postID", p.id,
                "commentID", cm.id, "comments_count", count) : null);
        return Json.obj("comments_count", count);
    }

    /** A post's comments older than "from", newest first. */
    static Object comments(Api.Call c) throws Api.Error {
        Post p = post(c, "id");
        return Json.obj("comments", page(c, c.store.klasses.get(p.klassId), p.id, "post", "all"));
    }

    /** Comments of one object (objectId) or of all the klass's posts or klassworks seen by the user, older than "from", newest first. */
    static Map<String, Object> page(Api.Call c, Klasses.Klass k, String objectId, String objectType, String filter) throws Api.Error {
        long from = from(c), now = System.currentTimeMillis();
        List<Comment> found = new ArrayList<>();
        for (Comment cm : c.store.posts.comments.values()) {
            if (!cm.klassId.equals(k.id) || !cm.objectType.equals(objectType) || cm.date >= from || !sees(k, cm, c.user.id)) continue;
            if (objectId != null ? !cm.objectId.equals(objectId) : !seesObject(c.store, k, cm, c.user.id, now)) continue;
            if (filter.equals("unprocessed") && cm.valid) continue;
            found.add(cm);
        }
        found.sort(Comparator.comparingLong((Comment cm) -> cm.date).reversed());
        Map<String, Object> json = new LinkedHashMap<>();
        for (Comment cm : found.subList(0, Math.min(PAGE, found.size()))) json.put(cm.id, cm.toJson(c.store));
        return json;
    }

    private static boolean seesObject(Store store, Klasses.Klass k, Comment cm, String userId, long now) {
        if (cm.objectType.equals("post")) {
            Post p = store.posts.posts.get(cm.objectId);
            return p != null && visible(k, p, userId, now);
        }
        Klassworks.Klasswork w = store.klassworks.klassworks.get(cm.objectId);
        return w != null && Klassworks.visible(k, w, userId, now);
    }

    static Object klassComments(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "id");
        return Json.obj("comments", page(c, k, null, "post", c.param("filter", "all")));
    }

    static Object approveComment(Api.Call c) throws Api.Error {
        Comment cm = comment(c, c.param("id"), null);
        Klasses.Klass k = c.store.klasses.get(cm.klassId);
        Post p = c.store.posts.posts.get(cm.objectId);
        if (k == null || p == null || !k.members.containsKey(c.user.id)) throw Api.notFound("comment");
        if (k.closed || !moderates(k, c.user.id)) throw Api.forbidden("Only the klass's teachers can approve comments.");
        boolean wasValid = cm.valid;
        cm.valid = true;
        // For the others the comment is new now.
        if (!wasValid) notifyComment(c, p, cm, true);
        return Json.obj("postID", p.id, "comments_count", validComments(c.store, p.id), "comment", cm.toJson(c.store));
    }

    static Object translateComment(Api.Call c) throws Api.Error {
        Comment cm = comment(c, c.param("commentID"), null);
        Klasses.Klass k = c.store.klasses.get(cm.klassId);
        if (k == null || !k.members.containsKey(c.user.id) || !sees(k, cm, c.user.id)) throw Api.notFound("comment");
        return translation(c, cm.text);
    }

    // ---- albums ----

    static Map<String, Object> albums(Store store, Klasses.Klass k) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Album a : store.posts.albums.values()) {
            if (!a.klassId.equals(k.id)) continue;
            int posts = 0;
            for (Post p : store.posts.posts.values()) if (a.id.equals(p.albumId)) posts++;
            json.put(a.id, Json.obj("id", a.id, "name", a.name, "description", a.description, "posts_count", posts));
        }
        return json;
    }

    static Object saveAlbum(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        checkCanPost(k, c.user.id);
        Album a;
        if (c.method.equals("klass.add_album")) {
            a = new Album();
            a.id = Store.newId();
            a.klassId = k.id;
        } else {
            a = c.store.posts.albums.get(c.param("albumID", ""));
            if (a == null || !a.klassId.equals(k.id)) throw Api.notFound("album");
        }
        String name = c.required("name", "Please enter the album's name.");
        for (Album other : c.store.posts.albums.values()) {
            if (other != a && other.klassId.equals(k.id) && other.name.equalsIgnoreCase(name)) {
                throw Api.refused("album_exists", "This klass already has an album with this name.");
            }
        }
        a.name = name;
        a.description = c.param("description", "").trim();
        c.store.posts.albums.put(a.id, a);
        return Json.obj("albums", albums(c.store, k));
    }

    static Object deleteAlbum(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        checkCanPost(k, c.user.id);
        Album a = c.store.posts.albums.get(c.param("albumID", ""));
        if (a == null || !a.klassId.equals(k.id)) throw Api.notFound("album");
        c.store.posts.albums.remove(a.id);
        for (Post p : c.store.posts.posts.values()) if (a.id.equals(p.albumId)) p.albumId = null;
        return Json.obj("albums", albums(c.store, k));
    }

    // ---- attachment tags ----

    static Object tag(Api.Call c, boolean add) throws Api.Error {
        Attachment a = c.store.posts.attachments.get(c.param("attachmentID", ""));
        Klasses.Klass k = a == null ? null : c.store.klasses.get(a.klassId);
        if (k == null || !k.members.containsKey(c.user.id)) throw Api.notFound("attachment");
        String tag = c.required("tag", "Please choose a tag.").toLowerCase(Locale.ROOT);
        if (add && !a.tags.contains(tag)) a.tags.add(tag);
        if (!add) a.tags.remove(tag);
        return Json.obj("attachment", a.toJson());
    }

    // ---- counts (user.counts "count_details") ----

    /** Everything the timeline, klasswork and requests add to the badge counts, per klass. */
    static Map<String, Object> countDetails(Store store, String userId) {
        Map<String, Object> details = new LinkedHashMap<>();
        counts(store, userId, details);
        Klassworks.counts(store, userId, details);
        Requests.counts(store, userId, details);
        return details;
    }

    static void count(Map<String, Object> details, String name, String klassId, int n) {
        @SuppressWarnings("unchecked") Map<String, Object> perKlass = (Map<String, Object>) details.computeIfAbsent(name, x -> new LinkedHashMap<String, Object>());
        perKlass.put(klassId, n);
    }

    static void counts(Store store, String userId, Map<String, Object> details) {
        long now = System.currentTimeMillis();
        for (Klasses.Klass k : store.klasses.values()) {
            if (!k.members.containsKey(userId)) continue;
            long marked = store.posts.marked.getOrDefault(k.id + "/" + userId, 0L);
            long commentsMarked = store.posts.commentsMarked.getOrDefault(k.id + "/" + userId, 0L);
            int unread = 0, scheduled = 0, unreadComments = 0, unprocessed = 0;
            for (Post p : store.posts.posts.values()) {
                if (!p.klassId.equals(k.id)) continue;
                if (p.userId.equals(userId) && p.scheduled(now)) scheduled++;
                else if (!p.userId.equals(userId) && visible(k, p, userId, now) && p.date > marked && !p.views.containsKey(userId)) unread++;
            }
            for (Comment cm : store.posts.comments.values()) {
                if (!cm.klassId.equals(k.id) || !cm.objectType.equals("post") || cm.userId.equals(userId)) continue;
                Post p = store.posts.posts.get(cm.objectId);
                if (p == null || !visible(k, p, userId, now)) continue;
                if (cm.valid && cm.date > commentsMarked) unreadComments++;
                if (!cm.valid && moderates(k, userId)) unprocessed++;
            }
            count(details, "unread_posts", k.id, unread);
            count(details, "scheduled_posts", k.id, scheduled);
            count(details, "unread_comments", k.id, unreadComments);
            count(details, "unprocessed_comments", k.id, unprocessed);
        }
    }
}

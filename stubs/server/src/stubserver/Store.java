// Stand-in for the app's backend server (HTTP API + XMPP): its state, in memory only. Accounts by
// phone, their verification codes and auth tokens, served files and the catalogues (avatars,
// products, offers). Each area class keeps its own records here and turns them into the JSON that
// the app's models read. All access holds the Store's lock (StandInServer and Xmpp take it).
package stubserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> userByPhone = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    /** The verification code last sent by SMS to each phone. */
    final Map<String, String> codes = new HashMap<>();
    /** Served files by path (avatars, uploaded photos...), see StandInServer.serveFile. */
    final Map<String, StoredFile> files = new HashMap<>();
    /** Avatar categories: name and the URLs of its images (user.avatars2). */
    final List<Map<String, Object>> avatars = new ArrayList<>();
    /** The products the app names (teacher plans, parent subscriptions, klassbook), by ID. */
    final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    final Map<String, Klasses.Klass> klasses = new LinkedHashMap<>();
    final Map<String, Klasses.School> schools = new LinkedHashMap<>();
    final Students.State students = new Students.State();
    final Joins.State joins = new Joins.State();
    final Profiles.State profiles = new Profiles.State();
    final Chats.State chats = new Chats.State();
    final Calls.State calls = new Calls.State();
    final Notifications.State notifications = new Notifications.State();
    final Tracking.State tracking = new Tracking.State();
    final Plans.State plans = new Plans.State();
    final Offers.State offerState = new Offers.State();
    final Yearbook.State yearbook = new Yearbook.State();
    final Books.State books = new Books.State();
    final Posts.State posts = new Posts.State();
    final Klassworks.State klassworks = new Klassworks.State();
    final Requests.State requests = new Requests.State();
    /** Partner offers by country code (prime_offer.active); see Offers.seed. */
    final Map<String, List<Map<String, Object>>> offers = new HashMap<>();

    static final class User {
        String id;
        String phone;
        String email = "";
        String firstName = "";
        String lastName = "";
        String culture = "en";
        String country;
        String postLanguage;
        String source;
        String passwordHash;
        boolean newsletter = true;
        boolean notifPush = true;
        boolean notifEmail = false;
        boolean available = true;
        boolean dndScheduled;
        boolean dndWeekends;
        Long dndStart;
        Long dndEnd;
        String mainImageUrl = "";
        String thumbImageUrl = "";
        final Map<String, Object> properties = new LinkedHashMap<>();
        final List<String> actions = new ArrayList<>();
        final List<Map<String, Object>> subscriptions = new ArrayList<>();

        String fullName() {
            return (firstName + " " + lastName).trim();
        }

        /** What other users see (KRUser.build). */
        Map<String, Object> toJson() {
            Map<String, Object> json = Json.obj(
                    "id", id,
                    "username", id,
                    "name", fullName(),
                    "first_name", firstName,
                    "last_name", lastName,
                    "main_image_url", mainImageUrl,
                    "thumb_image_url", thumbImageUrl,
                    "culture", culture,
                    "is_available", available);
            if (country != null) json.put("country", country);
            return json;
        }

        /** The signed-in user's own record (app.connect "self", user.register "user"...). */
        Map<String, Object> toSelfJson() {
            Map<String, Object> json = toJson();
            json.put("phone", phone);
            json.put("email", email);
            if (postLanguage != null) json.put("post_language", postLanguage);
            if (source != null) json.put("source", source);
            json.put("properties", properties);
            json.put("has_password", passwordHash != null);
            json.put("subscriptions", subscriptions);
            json.put("is_available", available);
            json.put("newsletter", newsletter);
            json.put("notif_push", notifPush);
            json.put("notif_email", notifEmail);
            json.put("dnd_scheduled", dndScheduled);
            json.put("dnd_we", dndWeekends);
            if (dndStart != null) json.put("dnd_start", dndStart);
            if (dndEnd != null) json.put("dnd_end", dndEnd);
            return json;
        }
    }

    /** An auth token, given to one device of one user at sign-in. */
    static final class Token {
        String value;
        String userId;
        String device;
        String appId;
    }

    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    static String newId() {
        return hex(6);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte x : digest) out.append(String.format("%02x", x));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Token newToken(User user, String device, String appId) {
        Token token = new Token();
        token.value = hex(20);
        token.userId = user.id;
        token.device = device;
        token.appId = appId;
        tokens.put(token.value, token);
        return token;
    }
}

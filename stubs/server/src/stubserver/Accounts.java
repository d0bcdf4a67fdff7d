// Stand-in for the app's backend server (HTTP API + XMPP): the start and the accounts. Sign-up and
// sign-in by phone with a verification code (the SMS it would send is printed to its log), auth
// tokens, app.connect, the profile photo or avatar, password and newsletter, the product catalogue
// and counts. A licence key is always refused (store receipts and offers: see Plans and Offers).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Accounts {

    private Accounts() {
    }

    static void register(Api.Table t) {
        t.open("app.country", Accounts::country);
        t.open("user.phone_verification", Accounts::phoneVerification);
        t.open("user.validate_phone", Accounts::validatePhone);
        t.open("user.register", Accounts::register);
        t.open("user.avatars2", Accounts::avatars);
        t.user("app.connect", Accounts::connect);
        t.user("auth.logout", Accounts::logout);
        t.user("user.products", Accounts::products);
        t.user("user.counts", Accounts::counts);
        t.user("klass.enter_licence", Accounts::enterLicence);
        t.user("user.set_avatar", Accounts::setAvatar);
        t.user("user.set_profile_picture", Accounts::setProfilePicture);
        t.user("user.remove_photo", Accounts::removePhoto);
        t.user("user.set_password", Accounts::setPassword);
        t.user("user.set_newsletter", Accounts::setNewsletter);
    }

    /** The catalogues a fresh server starts with: avatar images and the products the app names. */
    static void seed(StandInServer server) {
        Store store = server.store;
        int[][] colours = {{0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA}, {0x6D4C41, 0x00ACC1, 0xD81B60, 0x7CB342, 0x3949AB, 0x546E7A}};
        String[] categories = {"Circles", "Squares"};
        for (int c = 0; c < categories.length; c++) {
            List<String> paths = new ArrayList<>();
            for (int n = 0; n < colours[c].length; n++) {
                String path = "/files/avatars/" + categories[c].toLowerCase(Locale.ROOT) + "-" + (n + 1) + ".png";
                store.files.put(path, new Store.StoredFile("image/png", png(128, colours[c][n], c == 0)));
                paths.add(path);
            }
            store.avatars.add(Json.obj("name", categories[c], "position", c, "list", paths));
        }
        // Teacher plans (KRTeacherSubPlanActivity reads them by these IDs), the parent
        // subscriptions sold through the app store (KRClient.getProduct), and klassbook products.
        product(store, "klass.free", "Free", 0);
        product(store, "klass.starter", "Starter", 49);
        product(store, "klass.starter.comfort", "Starter Comfort", 69);
        product(store, "klass.standard", "Standard", 99);
        product(store, "klass.standard.comfort", "Standard Comfort", 129);
        product(store, "klass.plus", "Plus", 149);
        product(store, "klass.plus.comfort", "Plus Comfort", 189);
        product(store, "klass.full.comfort", "Full Comfort", 249);
        product(store, "klass.month.1", "Prime monthly", 3.99);
        product(store, "klass.year.1", "Prime yearly", 29.99);
        product(store, "klass.month.1.plus", "Plus monthly", 5.99);
        product(store, "klass.year.1.plus", "Plus yearly", 49.99);
        product(store, "klass.month.1.family", "Family monthly", 7.99);
        product(store, "klass.year.1.family", "Family yearly", 69.99);
        // Klassbook products: meta as DummyDataUtil reads it (shipping, price per page, minimum pages, discount).
        product(store, "kb.digital", "Digital klassbook", 9.99).put("meta", Json.obj("isDigital", true, "shipping", 0, "page", 0, "minPages", 24, "teacher_discount", 0));
        product(store, "kb.a5.soft", "Klassbook A5 soft cover", 19.99).put("meta", Json.obj("isDigital", false, "shipping", 5, "page", 0.5, "minPages", 24, "teacher_discount", 0.2, "format", "A5"));
        product(store, "kb.a4.soft", "Klassbook A4 soft cover", 29.99).put("meta", Json.obj("isDigital", false, "shipping", 5, "page", 0.5, "minPages", 24, "teacher_discount", 0.2, "format", "A4"));
        product(store, "kb.a4.hard", "Klassbook A4 hard cover", 39.99).put("meta", Json.obj("isDigital", false, "shipping", 5, "page", 0.5, "minPages", 24, "teacher_discount", 0.2, "format", "A4"));
        Offers.seed(store);
    }

    private static Map<String, Object> product(Store store, String id, String title, double price) {
        Map<String, Object> product = Json.obj("id", id, "name", id, "title", title, "price", price, "discount", price,
                "currency", "EUR", "localizedPrice", String.format(Locale.ROOT, "%.2f €", price), "localizedFormat", "||@|| €",
                "description", title, "isDeleted", false);
        store.products.put(id, product);
        return product;
    }

    // ---- sign-up and sign-in ----

    /** The country of the signed-in user, else that of this machine's locale. */
    static Object country(Api.Call c) {
        String country = c.user != null && c.user.country != null ? c.user.country : Locale.getDefault().getCountry();
        return Json.obj("country_code", country.isEmpty() ? "US" : country.toUpperCase(Locale.ROOT));
    }

    /** Sends (prints) a 6-digit code to the phone, given as digits in E.164 without "+". */
    static Object phoneVerification(Api.Call c) throws Api.Error {
        String phone = phone(c);
        String code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
        c.store.codes.put(phone, code);
        StandInServer.log("SMS to +" + phone + ": Your verification code is " + code);
        return Json.obj();
    }

    /** Checks the code; a known phone signs in (user and a new auth token), a new one goes on to user.register. */
    static Object validatePhone(Api.Call c) throws Api.Error {
        String phone = checkedPhone(c);
        String userId = c.store.userByPhone.get(phone);
        if (userId == null) return Json.obj();
        Store.User user = c.store.users.get(userId);
        return Json.obj("user", user.toSelfJson(), "auth_token", c.store.newToken(user, c.param("device"), c.param("app_id")).value);
    }

    /** Creates the account of a verified phone, or updates it when the phone has one. */
    static Object register(Api.Call c) throws Api.Error {
        String phone = checkedPhone(c);
        String firstName = c.required("first_name", "Please enter your first name.");
        String lastName = c.required("last_name", "Please enter your last name.");
        String email = c.param("email", "").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw Api.refused("invalid_email", "This e-mail address is not valid.");
        }
        Store.User user = c.store.users.get(c.store.userByPhone.getOrDefault(phone, ""));
        if (user == null) {
            user = new Store.User();
            user.id = Store.newId();
            user.phone = phone;
            c.store.users.put(user.id, user);
            c.store.userByPhone.put(phone, user.id);
            StandInServer.log("new account " + user.id + " for +" + phone);
        }
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        user.culture = c.param("culture", user.culture);
        user.country = c.param("country", user.country);
        user.postLanguage = c.param("post_language", user.postLanguage);
        user.source = c.param("source", user.source);
        user.notifEmail = c.bool("notif_email", user.notifEmail);
        user.notifPush = c.bool("notif_push", user.notifPush);
        return Json.obj("user", user.toSelfJson(), "auth_token", c.store.newToken(user, c.param("device"), c.param("app_id")).value);
    }

    private static String phone(Api.Call c) throws Api.Error {
        String phone = c.required("phone", "Please enter your phone number.").replace("+", "");
        if (!phone.matches("[0-9]{8,15}")) throw Api.refused("invalid_phone", "This phone number is not valid.");
        return phone;
    }

    private static String checkedPhone(Api.Call c) throws Api.Error {
        String phone = phone(c);
        String code = c.param("code", "").trim();
        if (code.isEmpty() || !code.equals(c.store.codes.get(phone))) {
            throw Api.refused("invalid_code", "The verification code is not correct.");
        }
        return phone;
    }

    static Object logout(Api.Call c) {
        c.store.tokens.remove(c.token.value);
        return Json.obj();
    }

    // ---- the start ----

    static Object connect(Api.Call c) {
        List<String> storeProducts = new ArrayList<>();
        for (String id : c.store.products.keySet()) {
            if (id.contains(".month.") || id.contains(".year.")) storeProducts.add(id);
        }
        // No "auth_token" here: KRClient.parseData would store any value of it as the token.
        return Json.obj(
                "self", c.user.toSelfJson(),
                "users", Klasses.usersAround(c),
                "klasses", Klasses.ofUser(c),
                "sandbox", true,
                "chats", Chats.ofUser(c.store, c.user.id),
                "calls", Calls.ofUser(c.store, c.user.id),
                "display_prime", !Offers.ofCountry(c.store, c.user.country).isEmpty(),
                "products", storeProducts);
    }

    static Object products(Api.Call c) {
        return Json.obj("products", c.store.products);
    }

    /** Badge counts: "counts" for the user, "count_details" per klass or chat ID. */
    static Object counts(Api.Call c) {
        Map<String, Object> details = Posts.countDetails(c.store, c.user.id);
        details.put("unread_messages", Chats.unread(c.store, c.user.id));
        return Json.obj("counts", Json.obj("requests", Joins.count(c.store, c.user.id)), "actions", c.user.actions, "count_details", details);
    }

    /** A licence key is always refused. */
    static Object enterLicence(Api.Call c) throws Api.Error {
        c.required("licenceID", "Please enter a licence key.");
        throw new Api.Error(403, "invalid_licence", "This licence key is not valid.");
    }

    // ---- profile ----

    static Object avatars(Api.Call c) {
        List<Object> categories = new ArrayList<>();
        for (Map<String, Object> category : c.store.avatars) {
            List<String> urls = new ArrayList<>();
            for (Object path : (List<?>) category.get("list")) urls.add(c.server.url((String) path));
            categories.add(Json.obj("name", category.get("name"), "position", category.get("position"), "list", urls));
        }
        return Json.obj("avatars", categories);
    }

    static Object setAvatar(Api.Call c) throws Api.Error {
        String avatar = c.required("avatar", "Please choose an avatar.");
        String path = avatar.startsWith(c.server.url("/")) ? avatar.substring(c.server.url("").length()) : avatar;
        if (!path.startsWith("/files/avatars/") || !c.store.files.containsKey(path)) {
            throw Api.refused("invalid_avatar", "This avatar does not exist.");
        }
        c.user.mainImageUrl = avatar;
        c.user.thumbImageUrl = avatar;
        return Json.obj("user", c.user.toSelfJson());
    }

    static Object setProfilePicture(Api.Call c) throws Api.Error {
        Api.Upload photo = c.files.get("photo");
        if (photo == null || photo.data.length == 0) throw Api.refused("missing_photo", "Please choose a photo.");
        String path = "/files/photos/" + c.user.id + "-" + Store.hex(4) + ".jpg";
        c.store.files.put(path, new Store.StoredFile("image/jpeg", photo.data));
        c.user.mainImageUrl = c.server.url(path);
        c.user.thumbImageUrl = c.user.mainImageUrl;
        return Json.obj("user", c.user.toSelfJson());
    }

    static Object removePhoto(Api.Call c) {
        c.user.mainImageUrl = "";
        c.user.thumbImageUrl = "";
        return Json.obj("user", c.user.toSelfJson());
    }

    static Object setPassword(Api.Call c) throws Api.Error {
        String password = c.required("password", "Please enter a password.");
        c.user.passwordHash = Store.hash(c.user.id + ":" + password);
        return Json.obj();
    }

    static Object setNewsletter(Api.Call c) {
        c.user.newsletter = c.bool("notif", c.user.newsletter);
        return Json.obj();
    }

    /** A size x size PNG: a solid circle (or square) of one colour on white. */
    static byte[] png(int size, int rgb, boolean circle) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double r = size / 2.0;
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                double dx = x + 0.5 - r, dy = y + 0.5 - r;
                boolean inside = !circle || dx * dx + dy * dy <= r * r;
                int colour = inside ? rgb : 0xFFFFFF;
                raw.write(colour >> 16 & 0xFF);
                raw.write(colour >> 8 & 0xFF);
                raw.write(colour & 0xFF);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(compressed)) {
            raw.writeTo(z);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

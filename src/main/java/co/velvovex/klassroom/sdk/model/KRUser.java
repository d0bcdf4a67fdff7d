/*
 * KRUser models one account holder built from server JSON and wraps the account-related API calls.
 * build() copies fields out of a JSON object. Each network method posts through the shared
 * KlassroomClient singleton. Its success callback then updates this object, the client's id-keyed
 * users map, its klasses or its culture, and afterwards passes the outcome to the caller's
 * handler, which may be null. Subscription queries combine the local subscription list with the
 * client's klass map and product list, and insertOrUpdate and insertOrUpdateAll keep the client's
 * users map in step with server payloads.
 */
package co.velvovex.klassroom.sdk.model;

import android.graphics.Bitmap;

import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRUser extends KRObject {
    private String username = null;
    private String email = null;
    private String phone = null;
    private String name = null;
    private String fullname = null;
    private String  firstName = null;
    private String culture = null;
    private String country = null;
    private String postLanguage = null;

    private String lastName = null;
    private String mainImageUrl = null;
    private String thumbImageUrl = null;
    /**
     * Holds named counters; the request and unread-klass helpers further down read and write keys
     * in it, so replacing it through setCounts or build swaps the counters they see.
     */
    private JSONObject properties = new JSONObject();
    private JSONObject counts = new JSONObject();

    /**
     * These defaults only hold for a user made with the no-arg constructor; build resets each of
     * them from the payload or from its own defaults.
     */
    private boolean isAvailable = true;
    private boolean notifPush = true;
    private boolean notifEmail = false;
    private boolean newsletter = true;

    private boolean hasPassword = false;
    /**
     * A user from the no-arg constructor starts at 1, while build sets 2 when chat_status is
     * absent, so a parsed user without the key reads 2.
     */
    private int chatStatus = 1;

    /**
     * Keyed by student id; loadStudents, saveStudent and linkStudent put entries, and
     * deleteStudent removes them after the server confirms.
     */
    private HashMap<String, KRStudent> students = new HashMap<>();

    /**
     * build and subscribe both clear and refill this list from a server response rather than
     * merging into it.
     */
    private ArrayList<KRSubscription> subscriptions = new ArrayList<>();

    public KRUser() {

    }

    /**
     * Delegates everything to build, so a malformed payload yields a partly filled user instead of
     * an exception.
     */
    public KRUser(JSONObject obj){
        build(obj);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMainImageUrl() {
        // A blank or whitespace-only URL is reported as null, so callers need only a null check;
        // for example "  " comes back as null.
        if (mainImageUrl != null && mainImageUrl.trim().length() == 0) return null;
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public String getThumbImageUrl() {
        // Same blank-to-null rule as the main image URL.
        if (thumbImageUrl != null && thumbImageUrl.trim().length() == 0) return null;
        return thumbImageUrl;
    }

    public String getCulture() {
        return culture;
    }

    public void setThumbImageUrl(String thumbImageUrl) {
        this.thumbImageUrl = thumbImageUrl;
    }

    public JSONObject getCounts() {
        return counts;
    }

    public void setCounts(JSONObject counts) {
        this.counts = counts;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setNotifPush(boolean notifPush) {
        this.notifPush = notifPush;
    }

    public void setNotifEmail(boolean notifEmail) {
        this.notifEmail = notifEmail;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isNotifPush() {
        return notifPush;
    }

    public boolean isNotifEmail() {
        return notifEmail;
    }

    public void setSubscriptions(ArrayList<KRSubscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getPostLanguage() {
        return postLanguage;
    }

    public void setPostLanguage(String postLanguage) {
        this.postLanguage = postLanguage;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public ArrayList<KRSubscription> getSubscriptions() {
        return subscriptions;
    }

    public HashMap<String, KRStudent> getStudents() {
        return students;
    }

    /**
     * Builds a new list, so a caller can change it without touching the students map; order
     * follows HashMap iteration.
     */
    public ArrayList<KRStudent> getStudentsWithoutSelf() {
        ArrayList<KRStudent> students2 = new ArrayList<>();
        for (KRStudent student: getStudents().values()) {
            if (student.getRelationship() != KRRelationship.self) {
                students2.add(student);
            }
        }
        return students2;
    }

    /**
     * Returns the first student with the self relationship in HashMap order, or null when there is
     * none; if several exist, which one is returned is not defined.
     */
    public KRStudent getSelfStudent() {
        for (KRStudent student: getStudents().values()) {
            if (student.getRelationship() == KRRelationship.self) {
                return student;
            }
        }
        return null;
    }



    public void setStudents(HashMap<String, KRStudent> students) {
        this.students = students;
    }

    /**
     * Keys guarded by has() overwrite a field only when present and otherwise keep its earlier
     * value. post_language, country, the subscriptions list and the trailing flags are reset on
     * every call. Any exception stops parsing at that key: fields set before it keep their new
     * values, later ones keep their old ones, and nothing is reported to the caller.
     */
    public void build(JSONObject obj) {
        try {
            if (obj.has("id")) setId(obj.getString("id"));
            if (obj.has("username")) setUsername(obj.getString("username"));
            // Assigned directly because setCulture in this class is the server call that takes a
            // handler.
            if (obj.has("culture")) culture = obj.getString("culture");
            if (obj.has("email")) setEmail(obj.getString("email"));
            if (obj.has("phone")) setPhone(obj.getString("phone"));
            if (obj.has("name")) setName(obj.getString("name"));
            if (obj.has("first_name")) setFirstName(obj.getString("first_name"));
            if (obj.has("last_name")) setLastName(obj.getString("last_name"));
            if (obj.has("main_image_url")) setMainImageUrl(obj.getString("main_image_url"));
            if (obj.has("thumb_image_url")) setThumbImageUrl(obj.getString("thumb_image_url"));
            if (obj.has("properties")) setProperties(obj.getJSONObject("properties"));
            if (obj.has("counts")) setCounts(obj.getJSONObject("counts"));
            // optString with a null fallback means a payload lacking these keys clears them,
            // unlike the has()-guarded fields above.
            setPostLanguage(obj.optString("post_language", null));
            setCountry(obj.optString("country", null));
            // has_password keeps its previous value when the key is absent.
            if (obj.has("has_password")) setHasPassword(obj.getBoolean("has_password"));

            // Clearing first makes a repeat build replace the list rather than append to it; when
            // the key is absent the list ends up empty.
            subscriptions.clear();
            if (obj.has("subscriptions")) {
                // If subscriptions is present but is not an array, optJSONArray returns null and
                // the length call throws. The catch below absorbs it, so the availability and
                // notification fields after the loop keep their earlier values.
                for (int i=0; i<obj.optJSONArray("subscriptions").length(); i++) {
                    subscriptions.add(new KRSubscription(obj.optJSONArray("subscriptions").optJSONObject(i)));
                }
            }
            // When absent, these fall back to available true, newsletter true, push true, email
            // false and chat status 2, overwriting whatever the object held.
            setAvailable(obj.optBoolean("is_available", true));
            setNewsletter(obj.optBoolean("newsletter", true));
            setNotifPush(obj.optBoolean("notif_push", true));
            setNotifEmail(obj.optBoolean("notif_email", false));
            setChatStatus(obj.optInt("chat_status", 2));

        } catch (Exception e) {
        }
    }

    /**
     * Matches on klass id without regard to case and ignores expiry, unlike
     * hasValidSubscriptionForKlass.
     */
    public boolean hasSubscriptionForKlass(String id) {
        for (KRSubscription subs : this.subscriptions) {
            if (subs.getKlassID().equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /**
     * True if any klass in the client's klass map is unlocked, or else if any subscription is not
     * expired; with both collections empty the result is false.
     */
    public boolean isPrime() {
        for (KRKlass klass: KlassroomClient.getInstance().getKlasses().values()) {
            if (klass.isUnlocked()) return true;

        }

        for (KRSubscription subs: getSubscriptions()) {
            if (!subs.isExpired()) return true;
        }
        return false;
    }

    /**
     * Matches by student, not by klass id: it collects the ids of the klass member's students and
     * returns the first non-expired subscription, in list order, whose student id is among them.
     * For example, with students a and b in the klass and subscriptions [b expired, b active], the
     * second is returned; subscriptions without a student id never match.
     */
    public KRSubscription getSubscriptionForKlass(String id) {
        ArrayList<String> studentIDs = getStudentsIDsInKlass(id);

        for (KRSubscription subs : this.subscriptions) {
            if (subs.getStudentID() != null && studentIDs.contains(subs.getStudentID()))  {
                if (!subs.isExpired()) return subs;
            }
        }
        return null;
    }

    /**
     * Same student-based test as getSubscriptionForKlass, reduced to a yes or no.
     */
    public boolean hasValidSubscriptionForKlass(String id) {
        ArrayList<String> studentIDs = getStudentsIDsInKlass(id);

        for (KRSubscription subs : this.subscriptions) {
            if (subs.getStudentID() != null && studentIDs.contains(subs.getStudentID()))  {
                if (!subs.isExpired()) return true;
            }
        }
        return false;
    }

    /**
     * Returns the platform of the first subscription that is neither expired nor disabled and
     * whose user id equals this user's id ignoring case, or null when none qualifies.
     */
    public String hasValidSubscription() {
        for (KRSubscription subs : this.subscriptions) {
            if (!subs.isExpired() && !subs.isDisabled() && subs.getUserID().equalsIgnoreCase(getId())) return subs.getPlatform();
        }
        return null;
    }

    /**
     * The klass id must be present in the client's klass map, because the lookup result is
     * dereferenced without a check. The returned list is a fresh copy of the member's student ids.
     */
    public ArrayList<String> getStudentsIDsInKlass(String id) {
        ArrayList<String> studentIDs = new ArrayList<>();

        KRKlass klass = KlassroomClient.getInstance().getKlasses().get(id);

        for (String studentID: klass.getMember().getStudents().keySet()) {
            studentIDs.add(studentID);
        }
        return studentIDs;
    }

    /**
     * Each member student id is resolved through the klass's own students map, so an id missing
     * there adds a null entry to the list.
     */
    public ArrayList<KRStudent> getStudentsInKlass(String id) {
        ArrayList<KRStudent> students = new ArrayList<>();

        KRKlass klass = KlassroomClient.getInstance().getKlasses().get(id);

        for (String studentID: klass.getMember().getStudents().keySet()) {
            students.add(klass.getStudents().get(studentID));
        }
        return students;
    }

    /**
     * Only products whose id contains ".month." are considered. An active subscription (not
     * disabled, not trial, not expired) held by this student blocks every product. A subscription
     * held by another student blocks only its own product id. Example: with products [p.month.a,
     * p.month.b] and another student holding p.month.a, the result is p.month.b; if this student
     * holds an active non-trial one, the result is null.
     */
    public String getAvailableSubscriptionMonth(String studentID) {
        for (String product: KlassroomClient.getInstance().getProducts()) {
            if (product.contains(".month.")) {
                // This local hides the isAvailable field; it only tracks whether the current
                // product is still offerable.
                boolean isAvailable = true;
                for (KRSubscription subs : this.subscriptions) {
                    if (studentID.equalsIgnoreCase(subs.getStudentID())) {
                        if (!subs.isDisabled() && !subs.isTrial() && !subs.isExpired()) isAvailable = false;
                    } else if (subs.getProductID().equalsIgnoreCase(product)) {
                        isAvailable = false;
                    }
                }
                if (isAvailable) return product;

            }
        }
        return null;
    }

    /**
     * Same blocking rules as getAvailableSubscriptionMonth, applied to products containing
     * ".year.".
     */
    public String getAvailableSubscriptionYear(String studentID) {
        for (String product: KlassroomClient.getInstance().getProducts()) {
            if (product.contains(".year.")) {
                boolean isAvailable = true;
                for (KRSubscription subs : this.subscriptions) {
                    if (studentID.equalsIgnoreCase(subs.getStudentID())) {
                        if (!subs.isDisabled() && !subs.isTrial() && !subs.isExpired()) isAvailable = false;
                    } else if (subs.getProductID().equalsIgnoreCase(product)) {
                        isAvailable = false;
                    }
                }
                if (isAvailable) return product;

            }
        }
        return null;
    }

    /**
     * Sends no parameters; a response without an avatars array yields an empty list instead of an
     * error.
     */
    public static void getAvatars(KRApiHandler<ArrayList<KRAvatarList>> handler) {
        final KRApiHandler<ArrayList<KRAvatarList>> handlerRef = handler;

        RequestParams params = new RequestParams();

        KlassroomClient.getInstance().postAPI("user.avatars2", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                ArrayList<KRAvatarList> avatars = new ArrayList<KRAvatarList>();
                JSONArray avatarsArray = result.optJSONArray("avatars");

                if (avatarsArray != null) {
                    for (int i=0; i<avatarsArray.length(); i++) {
                        avatars.add(new KRAvatarList(avatarsArray.optJSONObject(i)));
                    }
                }

                if (handlerRef != null) handlerRef.onSuccess(avatars);
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) handlerRef.onError(e);
            }
        });
    }

    public static void verifyPhone(String phone, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        // Trimmed and lowercased so verifyPhone, validatePhone and register send the same string
        // for the same input. The caller's handler goes to postAPI unchanged, and no local state
        // is touched.
        phone = phone.trim().toLowerCase();

        RequestParams params = new RequestParams();
        params.put("phone", phone);

        KlassroomClient.getInstance().postAPI("user.phone_verification", params, handlerRef);
    }

    /**
     * Success replaces the client's current user, with one parsed from the user key or with null
     * when the key is absent, before the caller's handler runs. Handlers can therefore read the
     * new user from the client.
     */
    public static void validatePhone(String phone, String code, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        phone = phone.trim().toLowerCase();

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("code", code);
        KlassroomClient.getInstance().postAPI("user.validate_phone", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    KlassroomClient.getInstance().setUser(new KRUser((JSONObject) result.get("user")));
                } else {
                    KlassroomClient.getInstance().setUser(null);
                }
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Every string argument is trimmed before the request is built, so a null argument throws
     * NullPointerException and nothing is sent. On success the client's current user is replaced
     * exactly as in validatePhone.
     */
    public static void register(String phone, String code, String firstName, String lastName, String email, String country, String postLanguage, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        phone = phone.trim().toLowerCase();

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("code", code);
        params.put("first_name", firstName.trim());
        params.put("last_name", lastName.trim());
        params.put("email", email.trim());
        params.put("country", country.trim());
        params.put("post_language", postLanguage.trim());
        KlassroomClient.getInstance().postAPI("user.register", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    KlassroomClient.getInstance().setUser(new KRUser((JSONObject) result.get("user")));
                } else {
                    KlassroomClient.getInstance().setUser(null);
                }
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The profile travels as one JSON string under the profile parameter; postLanguage is the only
     * field not trimmed. On success the client's current user is rebuilt, which need not be this
     * instance, and then user_updated is fired.
     */
    public void save(String firstName, String lastName, String email, String postLanguage, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        JSONObject obj = new JSONObject();
        RequestParams params = new RequestParams();

        try {
            obj.put("first_name", firstName.trim());
            obj.put("last_name", lastName.trim());
            obj.put("email", email.trim());
            obj.put("post_language", postLanguage);
        } catch (JSONException e) {

        }

        params.put("profile", obj.toString());
        KlassroomClient.getInstance().postAPI("user.set_profile", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) KlassroomClient.getInstance().getUser().build((JSONObject) result.get("user"));

                KlassroomClient.getInstance().triggerEvent(KREvent.user_updated);

                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The bitmap is JPEG-compressed at quality 80 into memory and uploaded as a stream named from
     * the user id, for example avatar42.jpg for id 42.
     */
    public void setPhoto(Bitmap bitmap, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        RequestParams params = new RequestParams();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
        byte[] bitmapdata = output.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

        params.put("photo", bs, "avatar" + getId() + ".jpg");

        KlassroomClient.getInstance().postAPI("user.set_profile_picture", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    // Both the shared map entry and this instance are rebuilt, since they can be
                    // different objects; insertOrUpdate creates the map entry if none exists.
                    // user_updated then fires even when the response had no user.
                    KRUser.insertOrUpdate(getId(), (JSONObject) result.get("user"));
                    KRUser.this.build((JSONObject) result.get("user"));
                }

                KlassroomClient.getInstance().triggerEvent(KREvent.user_updated);
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * After the response is applied, the image URLs are forced to null on this instance and on the
     * users-map entry, so the photo reads as removed even if the returned user still carries URLs.
     */
    public void removePhoto(KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        RequestParams params = new RequestParams();
        KlassroomClient.getInstance().postAPI("user.remove_photo", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    KRUser.insertOrUpdate(getId(), (JSONObject) result.get("user"));
                    KRUser.this.build((JSONObject) result.get("user"));
                    KRUser.this.setMainImageUrl(null);
                    KRUser.this.setThumbImageUrl(null);
                    KlassroomClient.getInstance().getUsers().get(id).setThumbImageUrl(null);
                    KlassroomClient.getInstance().getUsers().get(id).setMainImageUrl(null);
                }

                KlassroomClient.getInstance().triggerEvent(KREvent.user_updated);
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Sends the chosen avatar value and applies the returned user the same way as setPhoto, to the
     * shared map and to this instance.
     */
    public void setAvatar(String avatar, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;

        RequestParams params = new RequestParams();


        params.put("avatar", avatar);

        KlassroomClient.getInstance().postAPI("user.set_avatar", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    KRUser.insertOrUpdate(getId(), (JSONObject) result.get("user"));
                    KRUser.this.build((JSONObject) result.get("user"));
                }

                KlassroomClient.getInstance().triggerEvent(KREvent.user_updated);

                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Keeps a single instance per id in the client's users map: an existing user is rebuilt in
     * place, so references held elsewhere see the update. A new one is created and stored only
     * when the id is unknown.
     */
    public static KRUser insertOrUpdate(String id, JSONObject obj) {
        KRUser user = KlassroomClient.getInstance().getUsers().get(id);

        if (user == null) {
            user = new KRUser(obj);
            KlassroomClient.getInstance().getUsers().put(id, user);
        } else {
            user.build(obj);
        }

        return user;
    }

    /**
     * Delegates with removeOthers set to true, so users absent from the payload are dropped.
     */
    public static void insertOrUpdateAll(JSONObject array) {
        insertOrUpdateAll(array, true);
    }

    /**
     * The payload is a JSON object keyed by user id. The current keys are copied into a new set
     * before the loop, so adding users during it does not disturb the removal list. A key whose
     * value is not a JSON object throws, is skipped, and stays in the removal set. Example: map
     * {a, b, c} and payload {a, d} rebuild a, add d, and with removeOthers remove b and c.
     */
    public static void insertOrUpdateAll(JSONObject array, boolean removeOthers) {
        Set<String> idsToRemove = new HashSet<String>();
        idsToRemove.addAll(KlassroomClient.getInstance().getUsers().keySet());

        Iterator<String> keys = array.keys();
        while(keys.hasNext()) {
            try {
                String id = keys.next();
                insertOrUpdate(id, array.getJSONObject(id));
                idsToRemove.remove(id);
            } catch (JSONException e) {

            }
        }

        if (removeOthers) {
            for (String id: idsToRemove) {
                KlassroomClient.getInstance().getUsers().remove(id);
            }
        }
    }

    /**
     * Merges the response into the students map: known ids are rebuilt in place and new ids are
     * added. Students missing from the response stay, and elements without an id are skipped.
     */
    public void loadStudents(KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        KlassroomClient.getInstance().postAPI("user.load_students", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("students")) {
                    JSONArray array = (JSONArray) result.get("students");

                    KRStudent student;
                    for (int i = 0; i<array.length(); i++) {
                        String id;
                        try {
                            id = array.getJSONObject(i).getString("id");
                            student = students.get(id);
                            if (student != null) {
                                student.build(array.getJSONObject(i));
                            } else {
                                student = new KRStudent(array.getJSONObject(i));
                                students.put(id, student);
                            }
                        } catch (JSONException e) {

                        }
                    }
                }

                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Sends the student's identity fields and hands back the candidates the server returns. The
     * results are new objects and are not added to the students map.
     */
    public void checkStudent(final KRStudent student, KRApiHandler<ArrayList<KRStudent>> handler) {
        final KRApiHandler<ArrayList<KRStudent>> handlerRef = handler;
        RequestParams params = new RequestParams();
        params.put("first_name", student.getFirstName());
        params.put("last_name", student.getLastName());
        params.put("dob", student.getDOBString());
        params.put("gender", student.getGender());

        final ArrayList<KRStudent> result = new ArrayList<KRStudent>();

        KlassroomClient.getInstance().postAPI("user.check_student", params, new KRApiHandler<ArrayList<KRStudent>>() {
            @Override
            public void onSuccess(HashMap res) {
                if (res.containsKey("students")) {
                    JSONArray array = (JSONArray) res.get("students");

                    String id;
                    for (int i = 0; i< array.length(); i++) {
                        try {
                            // The id is read only so that an element without one throws and is
                            // skipped before it is added.
                            id = array.getJSONObject(i).getString("id");
                            KRStudent newStudent = new KRStudent(array.getJSONObject(i));
                            result.add(newStudent);
                        } catch (JSONException e) {

                        }
                    }
                }

                if (handlerRef != null) {
                    handlerRef.onSuccess(result);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * A student without an id is sent to the add endpoint; one with an id goes to the update
     * endpoint, and only then is the id placed in the payload.
     */
    public void saveStudent(final KRStudent student, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();
        JSONObject obj = new JSONObject();
        String apiName = "";
        try {
            obj.put("first_name", student.getFirstName());
            obj.put("last_name", student.getLastName());
            obj.put("dob", student.getDOBString());
            obj.put("gender", student.getGender());
            obj.put("relationship", student.getRelationship().name());

            if (student.getId() == null) {
                apiName = "user.add_student";
            } else {
                apiName = "user.update_student";
                obj.put("id", student.getId());
            }
        } catch (JSONException e) {

        }
        params.put("student", obj.toString());

        KlassroomClient.getInstance().postAPI(apiName, params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                // A fresh KRStudent from the response replaces any map entry under the returned
                // id; the student object passed in is not updated.
                if (result.containsKey("student")) {
                    JSONObject studentObj = (JSONObject) result.get("student");
                    String id;
                    KRStudent newStudent = new KRStudent((JSONObject) studentObj);
                    try {
                        id = studentObj.getString("id");
                        students.put(id, newStudent);
                    } catch (JSONException e) {

                    }
                }
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * childID goes as the top-level id parameter while the student's own id travels inside the
     * JSON payload. The returned student is stored the same way as in saveStudent.
     */
    public void linkStudent(final String childID, final KRStudent student, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();
        params.put("id", childID);

        JSONObject obj = new JSONObject();
        try {
            obj.put("first_name", student.getFirstName());
            obj.put("last_name", student.getLastName());
            obj.put("dob", student.getDOBString());
            obj.put("gender", student.getGender());
            obj.put("id", student.getId());
            obj.put("relationship", student.getRelationship().name());

        } catch (JSONException e) {

        }
        params.put("student", obj.toString());

        KlassroomClient.getInstance().postAPI("user.link_student", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("student")) {
                    JSONObject studentObj = (JSONObject) result.get("student");
                    String id;
                    KRStudent newStudent = new KRStudent((JSONObject) studentObj);
                    try {
                        id = studentObj.getString("id");
                        students.put(id, newStudent);
                    } catch (JSONException e) {

                    }
                }
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The local entry is removed only after the server reports success, so on error the map is
     * left as it was.
     */
    public void deleteStudent(final String id, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("id", id);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.delete_student", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {

                if (getStudents().containsKey(id)) {
                    getStudents().remove(id);
                }

                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Reads the requests counter, or 0 when it is missing.
     */
    public int getRequestCount() {
         return getCounts().optInt("requests", 0);
    }

    public void setRequestCount(int count) {
        try {
            getCounts().put("requests", count);
        } catch (JSONException e) {

        }
    }

    /**
     * Clamped at zero: a count of 2 with delta -5 gives 0, and 2 with delta 3 gives 5.
     */
    public void updateRequestCount(int delta) {
        try {
            getCounts().put("requests", Math.max(0, getRequestCount() + delta));
        } catch (JSONException e) {

        }
    }

    public int getUnreadKlassCount() {
        // Reads the unread_class counter, or 0 when it is missing.
        return getCounts().optInt("unread_class", 0);
    }

    public void setUnreadKlass(int count) {
        try {
            getCounts().put("unread_class", count);
        } catch (JSONException e) {

        }
    }

    /**
     * Same zero clamp as updateRequestCount: a count of 1 with delta -3 stores 0.
     */
    public void updateUnreadKlass(int delta) {
        try {
            getCounts().put("unread_class", Math.max(0, getUnreadKlassCount() + delta));
        } catch (JSONException e) {

        }
    }

    /**
     * The flag is sent under the notif parameter, as in the other toggles. The local value changes
     * only after the server confirms, so on error isAvailable still returns the old value.
     */
    public void setAvailable(final boolean status, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("notif", status);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.set_available", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setAvailable(status);
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Like the availability toggle, the local newsletter flag is set only on success.
     */
    public void setNewsletter(final boolean status, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("notif", status);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.set_newsletter", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setNewsletter(status);
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * On success the culture is applied to the client as a whole and to this user's field, in that
     * order; on error neither changes.
     */
    public void setCulture(final String culture, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("new_culture", culture);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.set_culture", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {

                KlassroomClient.getInstance().setCulture(culture);
                KRUser.this.culture = culture;

                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The password is sent as given, and success changes no local state; hasPassword is left as it
     * was.
     */
    public void setPassword(String password, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("password", password);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.set_password", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The local push flag is set only after the server confirms.
     */
    public void setNotifPush(final boolean status, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("notif", status);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.set_notif_push", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setNotifPush(status);
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The local email-notification flag is set only after the server confirms.
     */
    public void setNotifEmail(final boolean status, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("notif", status);

        JSONObject obj = new JSONObject();

        KlassroomClient.getInstance().postAPI("user.set_notif_email", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setNotifEmail(status);
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * The platform is always sent as android, alongside the klass, product and receipt strings.
     */
    public void subscribe(String klassID, String productID, String receipt, KRApiHandler handler) {
        final KRApiHandler handlerRef = handler;
        RequestParams params = new RequestParams();

        params.put("klassID", klassID);
        params.put("productID", productID);
        params.put("receipt", receipt);
        params.put("platform", "android");

        KlassroomClient.getInstance().postAPI("user.subscribe", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                // Cleared before the key check, so a response without subscriptions leaves the
                // list empty rather than unchanged.
                getSubscriptions().clear();
                if (result.has("subscriptions")) {
                    for (int i = 0; i < result.optJSONArray("subscriptions").length(); i++) {
                        getSubscriptions().add(new KRSubscription(result.optJSONArray("subscriptions").optJSONObject(i)));
                    }
                }
                if (handlerRef != null) {
                    handlerRef.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handlerRef != null) {
                    handlerRef.onError(e);
                }
            }
        });
    }

    /**
     * Pairs with setAvailable(boolean); build and the server-backed setAvailable both write the
     * field it returns.
     */
    public boolean isAvailable() {
        return isAvailable;
    }

}

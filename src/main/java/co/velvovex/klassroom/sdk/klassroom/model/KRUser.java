/*
 * Holds a user's profile, settings, counters, students and subscriptions. The fields are filled
 * from server JSON by build, which also refreshes an existing instance in place. Query methods
 * scan the subscriptions map to decide access for a student or a klass, and to pick product IDs
 * that can still be bought. Action methods post a named API call through the KRClient singleton.
 * On success they update local state (this instance, the client's current user or the client's
 * users cache) before calling the optional handler; errors are passed on as the KRException
 * received. The static insertOrUpdate helpers keep the client's users map keyed by user ID,
 * building a new instance or rebuilding the existing one.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRUser extends KRObject {
    /**
     * Server counters, read and written through getCounts by the request, shared klassbook and
     * unread class helpers. build replaces the whole object only when the JSON carries counts.
     */
    private JSONObject counts = new JSONObject();
    /**
     * Free-form server properties. build replaces it when present, and setProperty writes into it
     * once the server accepts a change.
     */
    private JSONObject properties = new JSONObject();
    private String username = null;
    private String email = null;
    private String phone = null;
    private String name = null;
    /**
     * getFullname builds its result from the first and last name and does not read this field.
     */
    private String fullname = null;
    private String firstName = null;
    private String culture = null;
    private String country = null;
    private String postLanguage = null;
    /**
     * Defaults for the flags below match the fallbacks used in build, which rewrites all four on
     * every call, so a key missing from the JSON resets that flag to this value.
     */
    private boolean isAvailable = true;
    private boolean notifPush = true;
    private boolean notifEmail = false;
    private boolean newsletter = true;
    private boolean hasPassword = false;
    private double balance = 0;
    private String currency = "eur";
    private String source = null;
    private String description = null;
    private String lastName = null;
    private String mainImageUrl = null;
    private String thumbImageUrl = null;
    /**
     * Starts at 1, but build overwrites it on every call and uses 2 when chat_status is absent.
     */
    private int chatStatus = 1;
    /**
     * Keyed by student ID. build never touches it; loadStudents, saveStudent and linkStudent add
     * or refresh entries, and deleteStudent removes one.
     */
    private HashMap<String, KRStudent> students = new HashMap<>();
    /**
     * Keyed by subscription ID. build clears and refills it, while subscribe, subscribeNew,
     * updateSubscription and cancelSubscription only merge the returned entries into it.
     */
    private HashMap<String, KRSubscription> subscriptions = new HashMap<>();
    private boolean dndScheduled = false;
    private boolean dndWE = false;
    /**
     * Only the hour and minute of dndStart and dndEnd matter to setDoNotDisturb, which compares
     * them in the default time zone.
     */
    private Date dndStart;
    private Date dndEnd;


    /**
     * Leaves every field at its declared default; nothing is loaded until build is called.
     */
    public KRUser() {

    }

    /**
     * Uses the same parsing that later refreshes an existing instance in place.
     */
    public KRUser(JSONObject jsonObject) {
        build(jsonObject);
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public Date getDndEnd() {
        return dndEnd;
    }

    public Date getDndStart() {
        return dndStart;
    }

    public boolean isDndScheduled() {
        return dndScheduled;
    }

    public boolean isDndWE() {
        return dndWE;
    }

    public void setDndEnd(Date dndEnd) {
        this.dndEnd = dndEnd;
    }

    public void setDndScheduled(boolean dndScheduled) {
        this.dndScheduled = dndScheduled;
    }

    public void setDndStart(Date dndStart) {
        this.dndStart = dndStart;
    }

    public void setDndWE(boolean dndWE) {
        this.dndWE = dndWE;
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
        // getLastName never returns null, so a space is always appended before it and trim removes
        // the trailing space when the last name is empty: "Ana" and null give "Ana", while "Ana"
        // and "Diaz" give "Ana Diaz".
        return (getFirstName() + (getLastName() != null ? " " + getLastName() : "")).trim();
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        // A missing last name reads as the empty string, which getFullname relies on.
        if (lastName == null)
            return "";
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMainImageUrl() {
        // A blank or whitespace-only URL is reported as no image, so "  " returns null just as a
        // null field does.
        if (mainImageUrl != null && mainImageUrl.trim().length() == 0)
            return null;

        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public String getThumbImageUrl() {
        // Same blank-to-null rule as getMainImageUrl.
        if (thumbImageUrl != null && thumbImageUrl.trim().length() == 0)
            return null;

        return thumbImageUrl;
    }

    public String getCulture() {
        return culture;
    }

    public void setThumbImageUrl(String thumbImageUrl) {
        this.thumbImageUrl = thumbImageUrl;
    }

    public JSONObject getCounts() {
        // When counts was set to null, a fresh empty object is returned without being stored, so a
        // put made on it does not reach this user.
        if (counts == null)
            return new JSONObject();

        return counts;
    }

    public void setCounts(JSONObject counts) {
        this.counts = counts;
    }

    public JSONObject getProperties() {
        // Same rule as getCounts: a null field yields a throwaway empty object.
        if (properties == null) {
            return new JSONObject();
        }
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

    /**
     * The map is stored as given, so a later build clears and refills the caller's map itself.
     */
    public void setSubscriptions(HashMap<String, KRSubscription> subscriptions) {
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

    /**
     * Returns the live map, so changes made by a caller affect every subscription check below.
     */
    public HashMap<String, KRSubscription> getSubscriptions() {
        return subscriptions;
    }

    public HashMap<String, KRStudent> getStudents() {
        return students;
    }

    /**
     * Collects every student whose relationship is not self. The order follows HashMap iteration
     * and is not fixed.
     */
    public ArrayList<KRStudent> getStudentsWithoutSelf() {
        ArrayList<KRStudent> students = new ArrayList<>();
        for (KRStudent student : getStudents().values()) {
            if (student.getRelationship() != KRRelationship.self)
                students.add(student);
        }
        return students;
    }

    /**
     * Returns the first student with the self relationship; null when the map has none.
     */
    public KRStudent getSelfStudent() {
        for (KRStudent student : getStudents().values()) {
            if (student.getRelationship() == KRRelationship.self)
                return student;
        }
        return null;
    }

    public void setStudents(HashMap<String, KRStudent> students) {
        this.students = students;
    }

    /**
     * Each field before post_language is overwritten only when its key is present. post_language,
     * country, the settings and the DND flags are rewritten on every call, falling back to
     * defaults when absent. Any exception thrown part-way ends the call silently: fields set so
     * far keep their new values and later ones keep their old values.
     */
    public void build(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.setId(jsonObject.getString("id"));
            if (jsonObject.has("username"))
                this.setUsername(jsonObject.getString("username"));
            if (jsonObject.has("culture"))
                this.culture = jsonObject.getString("culture");
            if (jsonObject.has("email"))
                this.setEmail(jsonObject.getString("email"));
            if (jsonObject.has("phone"))
                this.setPhone(jsonObject.getString("phone"));
            if (jsonObject.has("name"))
                this.setName(jsonObject.getString("name"));
            if (jsonObject.has("first_name"))
                this.setFirstName(jsonObject.getString("first_name"));
            if (jsonObject.has("last_name"))
                this.setLastName(jsonObject.getString("last_name"));
            if (jsonObject.has("main_image_url"))
                this.setMainImageUrl(jsonObject.getString("main_image_url"));
            if (jsonObject.has("thumb_image_url"))
                this.setThumbImageUrl(jsonObject.getString("thumb_image_url"));
            if (jsonObject.has("properties"))
                this.setProperties(jsonObject.getJSONObject("properties"));
            if (jsonObject.has("counts"))
                this.setCounts(jsonObject.getJSONObject("counts"));
            if (jsonObject.has("description"))
                this.setDescription(jsonObject.getString("description"));
            if (jsonObject.has("source"))
                this.setSource(jsonObject.getString("source"));
            if (jsonObject.has("currency"))
                this.setCurrency(jsonObject.getString("currency"));
            // optDouble yields NaN when the value is present but not numeric.
            if (jsonObject.has("balance"))
                this.setBalance(jsonObject.optDouble("balance"));

            // A missing key sets the language and country back to null rather than keeping the old
            // value.
            this.setPostLanguage(jsonObject.optString("post_language", null));
            this.setCountry(jsonObject.optString("country",null));
            // A missing or non-boolean has_password keeps the previous value.
            this.setHasPassword(jsonObject.optBoolean("has_password", this.hasPassword));

            // Load Subscriptions
            this.subscriptions.clear();
            // The map was just cleared, so containsKey is true only for a repeated ID within this
            // same array, and the later entry rebuilds the earlier instance. If the value is not
            // an array, the resulting exception ends build here, so the settings and DND fields
            // below keep their old values.
            if (jsonObject.has("subscriptions")) {
                for (int i = 0; i < jsonObject.optJSONArray("subscriptions").length(); i++) {
                    KRSubscription subscription = new KRSubscription(jsonObject.optJSONArray("subscriptions").optJSONObject(i));
                    if (subscriptions.containsKey(subscription.getId()))
                        subscriptions.get(subscription.getId()).build(jsonObject.optJSONArray("subscriptions").optJSONObject(i));
                    else
                        subscriptions.put(subscription.getId(), subscription);
                }
            }

            // Load Settings
            this.setAvailable(jsonObject.optBoolean("is_available", true));
            this.setNewsletter(jsonObject.optBoolean("newsletter", true));
            this.setNotifPush(jsonObject.optBoolean("notif_push", true));
            this.setNotifEmail(jsonObject.optBoolean("notif_email", false));
            // A missing chat_status becomes 2, not the field's initial 1.
            this.setChatStatus(jsonObject.optInt("chat_status", 2));

            this.setDndScheduled(jsonObject.optBoolean("dnd_scheduled", false));
            this.setDndWE(jsonObject.optBoolean("dnd_we", false));

            // dnd_start and dnd_end are epoch milliseconds. Unlike the flags above, an absent key
            // leaves the previous date in place.
            if (jsonObject.has("dnd_start"))
                this.setDndStart(new Date(jsonObject.optLong("dnd_start")));

            if (jsonObject.has("dnd_end"))
                this.setDndEnd(new Date(jsonObject.optLong("dnd_end")));

        } catch (Exception ignored) {

        }
    }

    /**
     * Scans subscriptions that have not expired. An unlimited one wins at once; otherwise a match
     * needs studentID equal, ignoring case, to the subscription's student or other student. With
     * no match it falls back to any unexpired subscription this user owns, whatever student it
     * names. HashMap order is not fixed, so when several match, which one is returned is not fixed
     * either. studentID must not be null.
     */
    public KRSubscription getSubscriptionForStudent(String studentID) {
        for (KRSubscription block : subscriptions.values()) {
            if (!block.isExpired()) {
                if (block.isUnlimited()) {
                    return block;
                } else if (studentID.equalsIgnoreCase(block.getStudentID()) || studentID.equalsIgnoreCase(block.getOtherStudentID())) {
                    return block;
                }
            }
        }
        return getActiveSubscription();
    }

    /**
     * Unlike getSubscriptionForStudent, the IDs come from the klass's members and are compared
     * with exact, case-sensitive equality, and there is no fallback. For a klass missing from the
     * client's cache the ID list is empty, so only an unlimited subscription can match; otherwise
     * the result is null.
     */
    public KRSubscription getSubscriptionForKlass(String klassID) {
        ArrayList<String> studentsIDs = getStudentsIDsInKlass(klassID);

        for (KRSubscription block : subscriptions.values()) {
            if (!block.isExpired()) {
                if (block.isUnlimited()) {
                    return block;
                } else if (studentsIDs.contains(block.getStudentID()) || studentsIDs.contains(block.getOtherStudentID())) {
                    return block;
                }
            }
        }
        return null;
    }

    /**
     * True when any subscription has not expired, whoever owns it; hasActiveSubscription also
     * requires this user as owner.
     */
    public boolean isPrime() {
        for (KRSubscription block : getSubscriptions().values()) {
            if (!block.isExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as getSubscriptionForKlass, answering only whether a match exists.
     */
    public boolean hasValidSubscriptionForKlass(String klassID) {
        ArrayList<String> studentsIDs = getStudentsIDsInKlass(klassID);

        for (KRSubscription block : subscriptions.values()) {
            if (!block.isExpired()) {
                if (block.isUnlimited()) {
                    return true;
                } else if (studentsIDs.contains(block.getStudentID()) || studentsIDs.contains(block.getOtherStudentID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The owner must equal this user's id, ignoring case, and the subscription must not have
     * expired.
     */
    public boolean hasActiveSubscription() {
        for (KRSubscription block : subscriptions.values()) {
            if (this.id.equalsIgnoreCase(block.getUserID()) && !block.isExpired()) {
                return true;
            }
        }
        return false;
    }

    public KRSubscription getActiveSubscription() {
        for (KRSubscription block : subscriptions.values()) {
            if (this.id.equalsIgnoreCase(block.getUserID()) && !block.isExpired()) {
                return block;
            }
        }
        return null;
    }

    /**
     * Same ownership and expiry test, plus a plain substring check on the product ID, so both
     * "plan.1" and "plan.12" contain ".1" and match.
     */
    public KRSubscription getActiveNewSubscription() {
        for (KRSubscription block : subscriptions.values()) {
            if (this.id.equalsIgnoreCase(block.getUserID()) && !block.isExpired() && block.getProductID() != null && block.getProductID().contains(".1")) {
                return block;
            }
        }
        return null;
    }

    /**
     * Returns the platform of the first owned subscription that is neither expired nor disabled,
     * or null when there is none. It is the only owner check here that also excludes disabled
     * subscriptions.
     */
    public String hasValidSubscription() {
        for (KRSubscription block : subscriptions.values()) {
            if (!block.isExpired() && !block.isDisabled()) {
                if (block.getUserID().equalsIgnoreCase(this.getId())) {
                    return block.getPlatform();
                }
            }
        }
        return null;
    }

    /**
     * Owned, unexpired subscriptions. Together with getInActiveSubscriptions it splits this user's
     * subscriptions by expiry; entries with a null user ID fall in neither list.
     */
    public ArrayList<KRSubscription> getActiveSubscriptions() {
        ArrayList<KRSubscription> list = new ArrayList<>();
        for (KRSubscription subscription : subscriptions.values()) {
            if (subscription.getUserID() != null && subscription.getUserID().equalsIgnoreCase(getId())) {
                if (!subscription.isExpired()) {
                    list.add(subscription);
                }
            }
        }
        return list;
    }

    /**
     * Owned subscriptions that have expired, the complement of getActiveSubscriptions.
     */
    public ArrayList<KRSubscription> getInActiveSubscriptions() {
        ArrayList<KRSubscription> list = new ArrayList<>();
        for (KRSubscription subscription : getSubscriptions().values()) {
            if (subscription.getUserID() != null && subscription.getUserID().equalsIgnoreCase(getId())) {
                if (subscription.isExpired()) {
                    list.add(subscription);
                }
            }
        }
        return list;
    }

    /**
     * scheduled and include_weekend are always sent. from_time and to_time are sent as epoch
     * milliseconds only when scheduled, so from and to must be non-null in that case. The request
     * is skipped when the new values equal the stored ones, with times compared as minutes of the
     * day.
     */
    public void setDoNotDisturb(boolean scheduled, boolean weekends, Date from, Date to, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("scheduled", scheduled);
        parameters.put("include_weekend", weekends);

        if (scheduled) {
            parameters.put("from_time", from.getTime());
            parameters.put("to_time", to.getTime());
        }

        // A single Calendar in the default time zone converts all four dates to minutes since
        // midnight. For example, 22:30 gives 22*60+30 = 1350. Two dates at 22:30 on different days
        // therefore compare equal, and a null date counts as 0.
        Calendar cal = Calendar.getInstance();

        long dnd_start = 0;
        if (dndStart != null) {
            cal.setTime(dndStart);
            dnd_start = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        }

        long from_time = 0;
        if (from != null) {
            cal.setTime(from);
            from_time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        }

        long dnd_end = 0;
        if (dndEnd != null) {
            cal.setTime(dndEnd);
            dnd_end = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        }

        long to_time = 0;
        if (to != null) {
            cal.setTime(to);
            to_time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        }

        // Only call the API when a setting has changed
        if (scheduled != dndScheduled || weekends != dndWE || dnd_start != from_time || dnd_end != to_time) {
            // The response rebuilds the client's current user, not this instance, so when they are
            // different objects this instance's DND fields stay as they were.
            KRClient.getInstance().postAPI("user.set_dnd", parameters, new KRApiHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response.has("user"))
                        KRClient.getInstance().getUser().build(response.optJSONObject("user"));
                    if (handler != null)
                        handler.onSuccess();
                }

                @Override
                public void onError(KRException e) {
                    if (handler != null)
                        handler.onError(e);
                }
            });
        } else if (handler != null) handler.onSuccess();

    }

    /**
     * Lists the student IDs in the klass's member record; the list is empty when the klass is not
     * in the client's cache.
     */
    public ArrayList<String> getStudentsIDsInKlass(String klassID) {
        ArrayList<String> studentsIDs = new ArrayList<>();
        KRKlass klass = KRClient.getInstance().getKlasses().get(klassID);
        if (klass != null) {
            for (String studentID : klass.getMember().getStudents().keySet()) {
                studentsIDs.add(studentID);
            }
        }
        return studentsIDs;
    }

    /**
     * Resolves each member ID through the klass's own students map, so an ID missing there adds a
     * null entry to the list.
     */
    public ArrayList<KRStudent> getStudentsInKlass(String klassID) {
        ArrayList<KRStudent> students = new ArrayList<>();
        KRKlass klass = KRClient.getInstance().getKlasses().get(klassID);
        if (klass != null) {
            for (String studentID : klass.getMember().getStudents().keySet()) {
                students.add(klass.getStudents().get(studentID));
            }
        }
        return students;
    }

    /**
     * Walks the client's products containing ".month." and returns the first one still available,
     * or null. Any subscription of this student that is not disabled, not a trial and not expired
     * blocks every product. A subscription of another student blocks only its own product ID,
     * whatever its state. For example, with products p.month.a and p.month.b and another student
     * holding p.month.a, the result is p.month.b.
     */
    public String getAvailableSubscriptionMonth(String studentID) {
        for (String productID : KRClient.getInstance().getProducts()) {
            if (productID.contains(".month.")) {
                boolean available = true;
                for (KRSubscription block : subscriptions.values()) {
                    if (studentID.equalsIgnoreCase(block.getStudentID())) {
                        if (!block.isDisabled() && !block.isTrial() && !block.isExpired())
                            available = false;
                    } else if (block.getProductID().equalsIgnoreCase(productID))
                        available = false;
                }
                if (available)
                    return productID;
            }
        }
        return null;
    }

    /**
     * Same availability rule as getAvailableSubscriptionMonth, applied to products containing
     * ".year.".
     */
    public String getAvailableSubscriptionYear(String studentID) {
        for (String productID : KRClient.getInstance().getProducts()) {
            if (productID.contains(".year.")) {
                boolean available = true;
                for (KRSubscription block : subscriptions.values()) {
                    if (studentID.equalsIgnoreCase(block.getStudentID())) {
                        if (!block.isDisabled() && !block.isTrial() && !block.isExpired())
                            available = false;
                    } else if (block.getProductID().equalsIgnoreCase(productID))
                        available = false;
                }
                if (available)
                    return productID;
            }
        }
        return null;
    }

    /**
     * Needs no user instance. A response without an avatars array still reports success, with an
     * empty list.
     */
    public static void getAvatars(final KRApiHandler<ArrayList<KRAvatarList>> handler) {

        RequestParams parameters = new RequestParams();
        KRClient.getInstance().postAPI("user.avatars2", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<KRAvatarList> avatars = new ArrayList<>();
                JSONArray jsonAvatars = response.optJSONArray("avatars");
                if (jsonAvatars != null) {
                    for (int i = 0; i < jsonAvatars.length(); i++) {
                        KRAvatarList avatar = new KRAvatarList(jsonAvatars.optJSONObject(i));
                        avatars.add(avatar);
                    }
                }
                if (handler != null)
                    handler.onSuccess(avatars);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    public static void verifyPhone(String phone, final KRApiHandler<String> handler) {

        // The number is trimmed and lowercased before sending, the same way validatePhone and
        // register normalize it, so all three calls send it in one form.
        phone = phone.trim().toLowerCase();
        RequestParams parameters = new RequestParams();
        parameters.put("phone", phone);
        KRClient.getInstance().postAPI("user.phone_verification", parameters, new KRApiHandler<String>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (handler != null)
                    handler.onSuccess(response.optString("email", null));
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * On success the client's current user is replaced: with a new KRUser built from the
     * response's user, or with null when the response has none.
     */
    public static void validatePhone(String phone, String code, final KRApiHandler handler) {

        phone = phone.trim().toLowerCase();
        RequestParams parameters = new RequestParams();
        parameters.put("phone", phone);
        parameters.put("code", code);
        KRClient.getInstance().postAPI("user.validate_phone", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user"))
                    KRClient.getInstance().setUser(new KRUser((JSONObject) result.get("user")));
                else
                    KRClient.getInstance().setUser(null);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * first name, last name, email and country are trimmed and so must be non-null; post_language
     * and source are optional. The notification flags sent match the field defaults notifEmail =
     * false and notifPush = true. On success the client's user is set as in validatePhone.
     */
    public static void register(String phone, String code, String firstName, String lastName, String email, String country, String postLang, String source, final KRApiHandler handler) {

        phone = phone.trim().toLowerCase();
        RequestParams parameters = new RequestParams();
        parameters.put("phone", phone);
        parameters.put("code", code);
        parameters.put("first_name", firstName.trim());
        parameters.put("last_name", lastName.trim());
        parameters.put("email", email.trim());
        parameters.put("country", country.trim());
        if(postLang!=null)
            parameters.put("post_language", postLang.trim());
        parameters.put("notif_email", false);
        parameters.put("notif_push", true);
        if (source != null)
            parameters.put("source", source.trim());
        KRClient.getInstance().postAPI("user.register", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user"))
                    KRClient.getInstance().setUser(new KRUser((JSONObject) result.get("user")));
                else
                    KRClient.getInstance().setUser(null);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * The profile goes as one JSON string parameter. post_language is put untrimmed, and org.json
     * drops a key put with a null value, so a null language is left out. On success the client's
     * current user is rebuilt, then user_updated fires, then the handler is called.
     */
    public void save(String firstName, String lastName, String email,String postlanguage, final KRApiHandler handler) {

        JSONObject profile = new JSONObject();
        RequestParams parameters = new RequestParams();
        try {
            profile.put("first_name", firstName.trim());
            profile.put("last_name", lastName.trim());
            profile.put("email", email.trim());
            profile.put("post_language",postlanguage);
        } catch (JSONException ignored) {
        }
        parameters.put("profile", profile.toString());

        KRClient.getInstance().postAPI("user.set_profile", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user"))
                    KRClient.getInstance().getUser().build((JSONObject) result.get("user"));
                KRClient.getInstance().triggerEvent(KREvent.user_updated);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    public void setPhoto(Bitmap image, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG at quality 80 in memory and uploaded as a stream named
        // after this user's id.
        image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] imageData = bos.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(imageData);
        parameters.put("photo", bs, "avatar" + getId() + ".jpg");

        KRClient.getInstance().postAPI("user.set_profile_picture", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    // insertOrUpdate refreshes the cached entry first and then this instance is
                    // rebuilt; when this instance is the cached one it is built twice from the
                    // same JSON. Listeners of user_updated therefore see the new data.
                    KRUser.insertOrUpdate(KRUser.this.getId(), (JSONObject) result.get("user"));
                    KRUser.this.build((JSONObject) result.get("user"));
                }
                KRClient.getInstance().triggerEvent(KREvent.user_updated);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * After rebuilding from the response, both image URLs are set to null on this instance and on
     * the cached entry, so locally the photo is gone whatever URLs the response carried.
     */
    public void removePhoto(final KRApiHandler handler) {
        RequestParams parameters = new RequestParams();
        KRClient.getInstance().postAPI("user.remove_photo", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    KRUser.insertOrUpdate(KRUser.this.getId(), (JSONObject) result.get("user"));
                    KRUser.this.build((JSONObject) result.get("user"));
                    setMainImageUrl(null);
                    setThumbImageUrl(null);
                    // insertOrUpdate has just put or rebuilt the cache entry under getId(), and
                    // these lookups rely on that entry being present.
                    KRClient.getInstance().getUsers().get(KRUser.this.id).setThumbImageUrl(null);
                    KRClient.getInstance().getUsers().get(KRUser.this.id).setMainImageUrl(null);
                }
                KRClient.getInstance().triggerEvent(KREvent.user_updated);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * The avatar is sent as a path string, not uploaded; success follows the same cache and
     * instance update as setPhoto.
     */
    public void setAvatar(String imagePath, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("avatar", imagePath);

        KRClient.getInstance().postAPI("user.set_avatar", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("user")) {
                    KRUser.insertOrUpdate(KRUser.this.getId(), (JSONObject) result.get("user"));
                    KRUser.this.build((JSONObject) result.get("user"));
                }
                KRClient.getInstance().triggerEvent(KREvent.user_updated);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });

    }

    /**
     * Keeps the cached instance's identity by rebuilding it in place, so other holders of that
     * object see the update; only an unknown ID adds a new instance. The key is the userID
     * argument, not the id inside the JSON.
     */
    public static KRUser insertOrUpdate(String userID, JSONObject jsonObject) {
        KRUser user = KRClient.getInstance().getUsers().get(userID);
        if (user == null) {
            user = new KRUser(jsonObject);
            KRClient.getInstance().getUsers().put(userID, user);
        } else {
            user.build(jsonObject);
        }
        return user;
    }

    /**
     * Never removes users that are absent from the JSON.
     */
    public static void insertOrUpdateAll(JSONObject jsonObject) {
        insertOrUpdateAll(jsonObject, false);
    }

    /**
     * jsonObject maps each user ID to its user JSON. IDs found in the JSON are crossed off a
     * snapshot of the cache, and with cleanup set the IDs left over are removed. For example, with
     * cache {a, b} and JSON {b, c}, b is rebuilt and c added, and a is removed only when cleanup
     * is true.
     */
    public static void insertOrUpdateAll(JSONObject jsonObject, boolean cleanup) {

        Set<String> userIDs = new HashSet<>();
        // A copy is needed, because removing IDs from the live keySet would delete those users
        // from the cache.
        userIDs.addAll(KRClient.getInstance().getUsers().keySet());

        Iterator<String> userObjects = jsonObject.keys();
        while (userObjects.hasNext()) {
            try {
                String userID = userObjects.next();

                // When a value is not an object this throws before the remove below, so that ID
                // stays in the set and is dropped under cleanup even though the JSON listed it.
                KRUser.insertOrUpdate(userID, jsonObject.getJSONObject(userID));

                userIDs.remove(userID);
            } catch (JSONException ignored) {
            }
        }

        if (cleanup) {
            for (String userID : userIDs) {
                KRClient.getInstance().getUsers().remove(userID);
            }
        }

    }

    /**
     * Merges the returned students into this user's map, rebuilding known ones in place and adding
     * new ones; students missing from the response are kept. Entries without an id are skipped by
     * the JSONException catch.
     */
    public void loadStudents(final KRApiHandler handler) {
        RequestParams parameters = new RequestParams();
        KRClient.getInstance().postAPI("user.load_students", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("students")) {
                    JSONArray students = (JSONArray) result.get("students");
                    for (int i = 0; i < students.length(); i++) {
                        try {
                            String studentID = students.getJSONObject(i).getString("id");
                            KRStudent student = KRUser.this.students.get(studentID);
                            if (student != null)
                                student.build(students.getJSONObject(i));
                            else {
                                student = new KRStudent(students.getJSONObject(i));
                                KRUser.this.students.put(studentID, student);
                            }
                            // Cached klasses hold their own student instances, so each copy with
                            // the same ID is rebuilt from the same JSON to stay in sync.
                            for (KRKlass klass : KRClient.getInstance().getKlasses().values()) {
                                if (klass.getStudents().get(student.getId()) != null)
                                    klass.getStudents().get(student.getId()).build(students.getJSONObject(i));
                            }
                        } catch (JSONException ignored) {

                        }
                    }
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * Sends the student's identity fields and returns the students the server lists, each built as
     * a new KRStudent; none is added to this user's map.
     */
    public void checkStudent(KRStudent student, final KRApiHandler<ArrayList<KRStudent>> handler) {
        RequestParams parameters = new RequestParams();
        parameters.put("first_name", student.getFirstName());
        parameters.put("last_name", student.getLastName());
        parameters.put("dob", student.getDOBString());
        parameters.put("gender", student.getGender());
        final ArrayList<KRStudent> result = new ArrayList<>();
        KRClient.getInstance().postAPI("user.check_student", parameters, new KRApiHandler<ArrayList<KRStudent>>() {
            @Override
            public void onSuccess(HashMap response) {
                if (response.containsKey("students")) {
                    JSONArray students = (JSONArray) response.get("students");
                    for (int i = 0; i < students.length(); i++) {
                        try {
                            // Entries without an id are skipped
                            students.getJSONObject(i).getString("id");
                            KRStudent student = new KRStudent(students.getJSONObject(i));
                            result.add(student);
                        } catch (JSONException ignored) {

                        }
                    }
                }
                if (handler != null)
                    handler.onSuccess(result);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * A student without an id is sent to user.add_student; otherwise it goes to
     * user.update_student with its id included. The response is merged into this user's students
     * map.
     */
    public void saveStudent(final KRStudent student, final KRApiHandler<KRStudent> handler) {

        RequestParams parameters = new RequestParams();
        String url = "";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", student.getFirstName());
            jsonObject.put("last_name", student.getLastName());
            jsonObject.put("dob", student.getDOBString());
            jsonObject.put("gender", student.getGender());
            jsonObject.put("relationship", student.getRelationship().name());
            if (student.getId() == null) {
                url = "user.add_student";
            } else {
                url = "user.update_student";
                jsonObject.put("id", student.getId());
            }
        } catch (JSONException ignored) {
        }
        parameters.put("student", jsonObject.toString());

        KRClient.getInstance().postAPI(url, parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("student")) {
                    JSONObject studentObject = (JSONObject) result.get("student");
                    // This new instance goes to the handler even when an existing stored student
                    // with the same ID is the one rebuilt, so the handler's object and the stored
                    // one can differ.
                    KRStudent responseStudent = new KRStudent(studentObject);
                    try {
                        if (students.containsKey(studentObject.getString("id"))) {
                            students.get(studentObject.getString("id")).build(studentObject);
                        } else {
                            students.put(studentObject.getString("id"), responseStudent);
                        }
                        if (handler != null)
                            handler.onSuccess(responseStudent);
                    } catch (JSONException ignored) {
                        // If the response student has no id, nothing is stored and the handler
                        // gets the student that was passed in.
                        if (handler != null)
                            handler.onSuccess(student);
                    }
                } else {
                    if (handler != null)
                        handler.onSuccess(student);
                }
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * userID is sent as the id parameter, and the student JSON carries the student's own id.
     */
    public void linkStudent(String userID, KRStudent student, final KRApiHandler handler) {
        RequestParams parameters = new RequestParams();
        parameters.put("id", userID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", student.getFirstName());
            jsonObject.put("last_name", student.getLastName());
            jsonObject.put("dob", student.getDOBString());
            jsonObject.put("gender", student.getGender());
            jsonObject.put("id", student.getId());
            jsonObject.put("relationship", student.getRelationship().name());
        } catch (JSONException ignored) {
        }
        parameters.put("student", jsonObject.toString());
        KRClient.getInstance().postAPI("user.link_student", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (result.containsKey("student")) {
                    JSONObject studentObject = (JSONObject) result.get("student");
                    KRStudent student = new KRStudent(studentObject);
                    try {
                        // Puts a new instance under the returned ID, replacing any stored student
                        // rather than rebuilding it as saveStudent does.
                        KRUser.this.students.put(studentObject.getString("id"), student);
                    } catch (JSONException ignored) {

                    }
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });

    }

    /**
     * The local entry is removed only after the server reports success; an error leaves the map
     * untouched.
     */
    public void deleteStudent(final String studentID, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("id", studentID);
        JSONObject jsonObject = new JSONObject();

        KRClient.getInstance().postAPI("user.delete_student", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (getStudents().containsKey(studentID))
                    getStudents().remove(studentID);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    public int getRequestCount() {
        // Reads the requests counter, 0 when absent or not a number.
        return getCounts().optInt("requests", 0);
    }

    /**
     * Writes the counter and fires counts_updated. With counts set to null the write lands in a
     * throwaway object, but the event still fires.
     */
    public void setRequestCount(int count) {
        try {
            getCounts().put("requests", count);
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        } catch (JSONException ignored) {
        }
    }

    public void updateRequestCount(int adder) {
        try {
            // Clamped at zero: a count of 2 with adder -5 gives max(0, -3) = 0.
            getCounts().put("requests", Math.max(0, getRequestCount() + adder));
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        } catch (JSONException ignored) {
        }
    }

    public int getSharedKlassbookCount() {
        return getCounts().optInt("shared_klassbook", 0);
    }

    /**
     * Same write-then-notify pattern as setRequestCount.
     */
    public void setSharedKlassbookCount(int count) {
        try {
            getCounts().put("shared_klassbook", count);
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        } catch (JSONException ignored) {
        }
    }

    public int getUnreadKlassCount() {
        return getCounts().optInt("unread_class", 0);
    }

    /**
     * Unlike the request and shared klassbook setters, this fires no counts_updated event.
     */
    public void setUnreadKlass(int unread_class) {
        try {
            getCounts().put("unread_class", unread_class);
        } catch (JSONException ignored) {

        }
    }

    public void updateUnreadKlass(int adder) {
        try {
            // Clamped at zero like updateRequestCount: 3 with adder -1 gives 2, and 0 with adder
            // -1 stays 0.
            getCounts().put("unread_class", Math.max(0, getUnreadKlassCount() + adder));
        } catch (JSONException ignored) {
        }
    }

    /**
     * The flag is sent as the notif parameter, and the local value changes only after the server
     * reports success.
     */
    public void setAvailable(final boolean available, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("notif", available);
        JSONObject jsonObject = new JSONObject();

        KRClient.getInstance().postAPI("user.set_available", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setAvailable(available);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Same pattern as setAvailable: notif is sent, and the local flag is set on success.
     */
    public void setNewsletter(final boolean newsletter, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("notif", newsletter);

        KRClient.getInstance().postAPI("user.set_newsletter", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setNewsletter(newsletter);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });

    }

    /**
     * The value is stored locally only after the server accepts it. If the local put throws, the
     * handler gets onError even though the server has already applied the change.
     */
    public void setProperty(final String property, final String value, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("property", property);
        parameters.put("value", value);

        KRClient.getInstance().postAPI("user.set_properties", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                try {
                    getProperties().put(property, value);

                    if (handler != null)
                        handler.onSuccess();
                } catch (Exception e) {
                    if (handler != null)
                        handler.onError(new KRException(e.getLocalizedMessage()));
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * Boolean overload with the same send-then-store flow as the String version.
     */
    public void setProperty(final String property, final boolean value, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("property", property);
        parameters.put("value", value);

        KRClient.getInstance().postAPI("user.set_properties", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                try {
                    getProperties().put(property, value);
                    if (handler != null)
                        handler.onSuccess();
                } catch (Exception e) {
                    if (handler != null)
                        handler.onError(new KRException(e.getLocalizedMessage()));
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * On success both the client's culture and this user's culture field are updated. No other
     * method here changes culture outside build.
     */
    public void setCulture(final String culture, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("new_culture", culture);
        JSONObject jsonObject = new JSONObject();

        KRClient.getInstance().postAPI("user.set_culture", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                KRClient.getInstance().setCulture(culture);
                KRUser.this.culture = culture;
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Changes no local state; hasPassword changes only through build or setHasPassword.
     */
    public void setPassword(final String password, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("password", password);
        JSONObject jsonObject = new JSONObject();

        KRClient.getInstance().postAPI("user.set_password", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Same send-then-set pattern as setAvailable, for push notifications.
     */
    public void setNotifPush(final boolean notif, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("notif", notif);
        JSONObject jsonObject = new JSONObject();

        KRClient.getInstance().postAPI("user.set_notif_push", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setNotifPush(notif);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });

    }

    /**
     * Same send-then-set pattern, for email notifications.
     */
    public void setNotifEmail(final boolean notif, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("notif", notif);
        JSONObject jsonObject = new JSONObject();

        KRClient.getInstance().postAPI("user.set_notif_email", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap result) {
                setNotifEmail(notif);
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });

    }

    /**
     * The platform is always sent as "android". Returned subscriptions are merged into the map
     * without clearing it, so entries absent from the response stay. Unlike subscribeNew, no
     * subscription event fires.
     */
    public void subscribe(final String klassID, final String productID, final String receipt, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("klassID", klassID);
        parameters.put("productID", productID);
        parameters.put("receipt", receipt);
        parameters.put("platform", "android");

        KRClient.getInstance().postAPI("user.subscribe", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("subscriptions")) {
                    for (int i = 0; i < response.optJSONArray("subscriptions").length(); i++) {
                        KRSubscription subscription = new KRSubscription(response.optJSONArray("subscriptions").optJSONObject(i));
                        if (subscriptions.containsKey(subscription.getId()))
                            subscriptions.get(subscription.getId()).build(response.optJSONArray("subscriptions").optJSONObject(i));
                        else
                            subscriptions.put(subscription.getId(), subscription);
                    }
                }
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * Posts to the same endpoint as subscribe, adding the student pair, price, unit and source,
     * and merges the result in the same way.
     */
    public void subscribeNew(final String studentID, final String otherStudentID, final String klassID, final String productID, final String receipt, final double price, String pricingUnit, String source, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("studentID", studentID);
        parameters.put("otherStudentID", otherStudentID);
        parameters.put("unit", pricingUnit);
        parameters.put("price", price);
        parameters.put("klassID", klassID);
        parameters.put("productID", productID);
        parameters.put("receipt", receipt);
        parameters.put("platform", "android");
        parameters.put("source", source);

        KRClient.getInstance().postAPI("user.subscribe", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("subscriptions")) {
                    for (int i = 0; i < response.optJSONArray("subscriptions").length(); i++) {
                        KRSubscription subscription = new KRSubscription(response.optJSONArray("subscriptions").optJSONObject(i));
                        if (subscriptions.containsKey(subscription.getId()))
                            subscriptions.get(subscription.getId()).build(response.optJSONArray("subscriptions").optJSONObject(i));
                        else
                            subscriptions.put(subscription.getId(), subscription);
                    }
                }
                if (handler != null)
                    handler.onSuccess();
                // The event fires after the handler returns, so handler code runs before the event
                // listeners.
                KRClient.getInstance().triggerEvent(KREvent.subscription);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * Reassigns the students of an existing subscription, then merges the returned subscriptions
     * and fires the subscription event after the handler.
     */
    public void updateSubscription(String subscriptionID, String studentID, String otherStudentID, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("id", subscriptionID);
        parameters.put("studentID", studentID);
        parameters.put("otherStudentID", otherStudentID);

        KRClient.getInstance().postAPI("user.update_subscription", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("subscriptions")) {
                    for (int i = 0; i < response.optJSONArray("subscriptions").length(); i++) {
                        KRSubscription subscription = new KRSubscription(response.optJSONArray("subscriptions").optJSONObject(i));
                        if (subscriptions.containsKey(subscription.getId()))
                            subscriptions.get(subscription.getId()).build(response.optJSONArray("subscriptions").optJSONObject(i));
                        else
                            subscriptions.put(subscription.getId(), subscription);
                    }
                }
                if (handler != null)
                    handler.onSuccess();
                KRClient.getInstance().triggerEvent(KREvent.subscription);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });

    }

    /**
     * The cancelled subscription is not removed locally. It stays in the map and is rebuilt from
     * whatever the response returns for its ID.
     */
    public void cancelSubscription(final String subscriptionID, final KRApiHandler handler) {

        RequestParams parameters = new RequestParams();
        parameters.put("id", subscriptionID);
        KRClient.getInstance().postAPI("user.unsubscribe", parameters, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("subscriptions")) {
                    for (int i = 0; i < response.optJSONArray("subscriptions").length(); i++) {
                        KRSubscription subscription = new KRSubscription(response.optJSONArray("subscriptions").optJSONObject(i));
                        if (subscriptions.containsKey(subscription.getId()))
                            subscriptions.get(subscription.getId()).build(response.optJSONArray("subscriptions").optJSONObject(i));
                        else
                            subscriptions.put(subscription.getId(), subscription);
                    }
                }
                if (handler != null)
                    handler.onSuccess();
                KRClient.getInstance().triggerEvent(KREvent.subscription);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null)
                    handler.onError(e);
            }
        });
    }

}

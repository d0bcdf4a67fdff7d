/*
 * Models one class from the server API as a mutable SDK object: it caches the class's own fields
 * plus its members, students, posts, requests, invites and per-day homework counts, and wraps the
 * server calls that act on it. Data comes in through build(JSONObject), which runs from the
 * constructor, from the static insertOrUpdate helpers that keep one instance per id in
 * KlassroomClient's klass registry, and from several API success callbacks. Each API method posts
 * RequestParams through the KlassroomClient singleton's postAPI. Its success callback updates this
 * object or the registry, triggers a KREvent and then forwards the outcome to the caller's
 * optional handler. The unread and unprocessed counter setters raise counts_updated only when a
 * value actually changes.
 */
package co.velvovex.klassroom.sdk.model;

import android.graphics.Bitmap;

import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KRCommentFilter;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.enumeration.KRMemberRole;
import co.velvovex.klassroom.sdk.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.enumeration.KRRequestFilter;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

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

/**
 * Mutable model filled from server JSON and kept in KlassroomClient's klass registry; copy()
 * returns a clone produced through Cloneable, or null if cloning fails.
 */
public class KRKlass extends KRObject implements Cloneable {
    private String key = null;
    private String name = null;
    private String organization = null;
    private String organizationZip= null;
    /**
     * The infos, settings and counts objects start empty rather than null, so getters such as
     * getTopic and getComment can read them before any build; build or a setter replaces the whole
     * object.
     */
    private JSONObject infos = new JSONObject();
    private JSONObject settings = new JSONObject();
    private JSONObject counts = new JSONObject();
    private Date startDate = null;
    private Date endDate = null;
    private String language = null;
    private String createdBy = null;
    /**
     * Holds the position and type values behind getAdminInfoPosition and getAdminInfoType; save
     * sends the object back under admin_info.
     */
    private JSONObject adminInfo = new JSONObject();
    private Date lastActivityDate = null;
    /**
     * These role and state flags are set only from the is_* keys in build or by close/open;
     * canPost, canComment and hasBeenUnlocked decide permissions from them.
     */
    private boolean isClosed = false;
    private boolean isUnlocked=false;
    private boolean isAdmin = false;
    private boolean isOwner = false;
    private boolean isModerator = false;
    private boolean isMember = false;
    private boolean isGhost = false;
    private boolean isDisabled = false;
    private String coverUrl=null;
    private String coverThumbUrl=null;
    private int pinsCount=0;
    /**
     * Keyed by the keys of the payload's members object; getMember looks entries up by the current
     * user's id, so that lookup only finds a member when the payload keys are user ids.
     */
    private HashMap<String, KRMember> members = new HashMap<String, KRMember>();
    /**
     * Derived from members by refreshActiveMembers and never read from JSON: it holds the members
     * whose role is not disabled, keyed by each member's getId().
     */
    private HashMap<String, KRMember> activeMembers = new HashMap<String, KRMember>();
    private HashMap<String, KRStudent> students = new HashMap<String, KRStudent>();
    private HashMap<String, KRPost> posts = new HashMap<String, KRPost>();
    private HashMap<String, KRRequest> requests = new HashMap<String, KRRequest>();
    private HashMap<String, KRKlassInvite> invites = new HashMap<String, KRKlassInvite>();
    /**
     * Keys are homework due dates truncated to local midnight; values count the homework posts due
     * on that day, as filled by getHomeworks(handler).
     */
    private HashMap<Date, Integer> homeworks = new HashMap<Date, Integer>();
    /**
     * Both dates track the earliest item date loaded so far by postHistory and requestHistory;
     * resetPosts and resetRequests set them back to null.
     */
    private Date lastPostDate = null;
    private Date lastRequestDate = null;
    /**
     * Unread and unprocessed counters; their setters fire counts_updated on change, while
     * approveComment and rejectComment lower unprocessedComments directly.
     */
    private int unreadPosts = 0;
    /**
     * Taken from optInt in build, so a payload without capacity sets it to 0.
     */
    private int capacity;
    private int unreadRequests = 0;
    private int unprocessedRequests = 0;
    private int unreadComments = 0;
    private int unprocessedComments = 0;
    private KRSchool school = null;

    /**
     * A klass made here has a null id, which makes save send klass.insert instead of klass.update.
     */
    public KRKlass() {

    }

    /**
     * Every field present in the JSON is applied through build, the same path used when refreshing
     * an existing instance.
     */
    public KRKlass(JSONObject object) {
        build(object);
    }

    public void setSchool(KRSchool school) {
        this.school = school;
    }

    public KRSchool getSchool() {
        return school;
    }

    public void setLastPostDate(Date lastPostDate) {
        this.lastPostDate = lastPostDate;
    }

    public Date getLastPostDate() {
        return this.lastPostDate;
    }


    public Date getLastRequestDate() {
        return this.lastRequestDate;
    }

    public void setLastRequestDate(Date lastPostDate) {
        this.lastRequestDate = lastPostDate;
    }

    public HashMap<String, KRMember> getActiveMembers() {
        return activeMembers;
    }

    /**
     * The map is stored by reference, so a later refreshActiveMembers clears and refills the map
     * that was passed in.
     */
    public void setActiveMembers(HashMap<String, KRMember> activeMembers) {
        this.activeMembers = activeMembers;
    }

    public int getPinsCount() {
        return pinsCount;
    }

    public void setPinsCount(int balance) {
        this.pinsCount = balance;
    }

    public int getUnprocessedComments() {
        return this.unprocessedComments;
    }

    /**
     * Stores the new count before comparing with the old one, so listeners that react to the event
     * read the updated value.
     */
    public void setUnprocessedComments(int count) {
        int oldCount = this.unprocessedComments;
        this.unprocessedComments = count;

        // Comparing with the previous value means a repeated sync with the same count stays
        // silent: 2 then 2 fires nothing, 2 then 3 fires counts_updated once.
        if (oldCount != this.unprocessedComments)
            KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);
    }

    public int getUnreadComments() {
        return this.unreadComments;
    }

    /**
     * Same change-only rule as setUnprocessedComments: counts_updated fires only when the stored
     * value differs from the new one.
     */
    public void setUnreadComments(int count) {
        int oldCount = this.unreadComments;
        this.unreadComments = count;

        if (oldCount != this.unreadComments)
            KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);
    }

    public int getUnreadPosts() {
        return this.unreadPosts;
    }

    /**
     * Same change-only counts_updated rule; a refresh that sets an unchanged unread post count
     * fires no event.
     */
    public void setUnreadPosts(int count) {
        int oldCount = this.unreadPosts;
        this.unreadPosts = count;

        if (oldCount != this.unreadPosts)
            KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getOrganizationZip() {
        return organizationZip;
    }

    public void setOrganizationZip(String organizationZip) {
        this.organizationZip = organizationZip;
    }

    public int getUnreadRequests() {
        return this.unreadRequests;
    }

    /**
     * Same change-only counts_updated rule as the other counter setters.
     */
    public void setUnreadRequests(int unreadRequests) {
        int oldCount = this.unreadRequests;
        this.unreadRequests = unreadRequests;

        if (oldCount != this.unreadRequests)
            KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);
    }

    public int getUnprocessedRequests() {
        return this.unprocessedRequests;
    }

    /**
     * Same change-only counts_updated rule as the other counter setters.
     */
    public void setUnprocessedRequests(int unprocessedRequests) {
        int oldCount = this.unprocessedRequests;
        this.unprocessedRequests = unprocessedRequests;

        if (oldCount != this.unprocessedRequests)
            KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the live map, not a copy, so caller edits change this klass; build clears and
     * refills it on every refresh.
     */
    public HashMap<String, KRMember> getMembers() {
        return members;
    }

    public void setMembers(HashMap<String, KRMember> members) {
        this.members = members;
    }

    public HashMap<String, KRStudent> getStudents() {
        return students;
    }

    public void setStudents(HashMap<String, KRStudent> students) {
        this.students = students;
    }

    public HashMap<String, KRPost> getPosts() {
        return posts;
    }

    public void setPosts(HashMap<String, KRPost> posts) {
        this.posts = posts;
    }

    public HashMap<String, KRRequest> getRequests() {
        return requests;
    }

    public void setRequests(HashMap<String, KRRequest> requests) {
        this.requests = requests;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization() {
        return this.organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public JSONObject getInfos() {
        return this.infos;
    }

    public void setInfos(JSONObject infos) {
        this.infos = infos;
    }

    public JSONObject getSettings() {
        return this.settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public JSONObject getCounts() {
        return this.counts;
    }

    public void setCounts(JSONObject counts) {
        this.counts = counts;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Looks up the creator id in the client's user registry, so the answer depends on that user
     * having been loaded there.
     */
    public KRUser getCreatedByUser() {
        return KlassroomClient.getInstance().getUsers().get(this.getCreatedBy());
    }

    /**
     * Each getOwners call rebuilds the owner list from activeMembers in the map's iteration order;
     * the indices line up across calls as long as activeMembers does not change while the loop
     * runs.
     */
    public String[] getOwnersName() {
        String[] data = new String[getOwners().size()];

        for (int i = 0; i < data.length; i++) {
            data[i] = getOwners().get(i).getUser().getName();
        }

        return data;
    }

    public JSONObject getAdminInfo() {
        return adminInfo;
    }

    public void setAdminInfo(JSONObject adminInfo) {
        this.adminInfo = adminInfo;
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

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public boolean isModerator() {
        return this.isModerator;
    }

    public void setModerator(boolean isModerator) {
        this.isModerator = isModerator;
    }

    public boolean isMember() {
        return this.isMember;
    }

    public void setMember(boolean isMember) {
        this.isMember = isMember;
    }

    public boolean isGhost() {
        return this.isGhost;
    }

    public void setGhost(boolean isGhost) {
        this.isGhost = isGhost;
    }

    public boolean isDisabled() {
        return this.isDisabled;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getCoverUrl() {
        // A blank or whitespace-only stored URL is reported as null, so callers only need a null
        // check; for example "  " gives null, while the field itself keeps the blank string.
        if (this.coverUrl != null && this.coverUrl.trim().length() == 0)
            return null;
        return this.coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
    /**
     * Same blank-to-null rule as getCoverUrl, applied to the thumbnail URL.
     */
    public String getCoverThumbUrl() {
        if (this.coverThumbUrl != null && this.coverThumbUrl.trim().length() == 0)
            return null;
        return this.coverThumbUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public boolean isUnlocked() {
        return this.isUnlocked;
    }

    public void setUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    // utilities methods
    public boolean getComment() {
        // Reads the comment setting and defaults to true when the key is absent; canComment falls
        // back on this value for users without an owner, admin or moderator flag.
        return this.getSettings().optBoolean("comment", true);
    }

    /**
     * Writes into the settings object held by this klass, so the change reaches the server only
     * when save sends settings; any JSONException is ignored.
     */
    public void setComment(boolean comment) {
        try {
            this.getSettings().put("comment", comment);
        }
        catch (JSONException e) {

        }
    }


    /**
     * Members chat defaults to enabled when settings has no members_chat key.
     */
    public boolean getMembersChat() {
        return this.getSettings().optBoolean("members_chat", true);
    }

    public void setMembersChat(boolean membersChat) {
        try {
            this.getSettings().put("members_chat", membersChat);
        }
        catch (JSONException e) {

        }
    }

    /**
     * Comment validation defaults to off when settings has no comment_validation key.
     */
    public boolean getCommentValidation() {
        return this.getSettings().optBoolean("comment_validation", false);
    }

    public void setCommentValidation(boolean commentValidation) {
        try {
            this.getSettings().put("comment_validation", commentValidation);
        }
        catch (JSONException e) {

        }
    }

    /**
     * Stored inside adminInfo, which save sends under admin_info; any JSONException is ignored.
     */
    public void setAdminInfoPosition(String position) {
        try {
            this.getAdminInfo().put("position", position);
        }
        catch (JSONException e) {

        }
    }

    /**
     * getString throws when the key is missing, so an absent position comes back as an empty
     * string.
     */
    public String getAdminInfoPosition() {
        try {
            return this.getAdminInfo().getString("position");
        }
        catch (JSONException e) {

        }

        return "";
    }

    public void setAdminInfoType(KRMemberType type) {
        try {
            this.getAdminInfo().put("type", type.name());
        }
        catch (JSONException e) {

        }
    }

    /**
     * The type is stored by enum name (see setAdminInfoType); a missing type key yields
     * KRMemberType.other.
     */
    public KRMemberType getAdminInfoType() {
        try {
            return KRMemberType.valueOf(this.getAdminInfo().getString("type"));
        }
        catch (JSONException e) {

        }

        return KRMemberType.other;
    }

    /**
     * Topic and level live in the infos object; a missing key yields an empty string instead of
     * null.
     */
    public String getTopic() {
        try {
            return this.getInfos().getString("topic");
        }
        catch (JSONException e) {

        }

        return "";
    }

    public void setTopic(String topic) {
        try {
            this.getInfos().put("topic", topic);
        }
        catch (JSONException e) {

        }
    }

    /**
     * Same lookup as getTopic, for the level key in infos.
     */
    public String getLevel() {
        try {
            return this.getInfos().getString("level");
        }
        catch (JSONException e) {

        }

        return "";
    }

    public void setLevel(String level) {
        try {
            this.getInfos().put("level", level);
        }
        catch (JSONException e) {

        }
    }

    /**
     * Filters activeMembers, so disabled members are left out even when their type is teacher or
     * administration.
     */
    public ArrayList<KRMember> getTeachersAdmin() {
        ArrayList<KRMember> data = new ArrayList<KRMember>();

        for (KRMember member : this.activeMembers.values()) {
            if (member.getType() == KRMemberType.teacher || member.getType() == KRMemberType.administration)
                data.add(member);
        }

        return data;
    }

    /**
     * Only active members with the owner role are returned, in HashMap iteration order, which can
     * differ between klasses and refreshes.
     */
    public ArrayList<KRMember> getOwners() {
        ArrayList<KRMember> data = new ArrayList<KRMember>();

        for (KRMember member : this.activeMembers.values()) {
            if (member.getRole() == KRMemberRole.owner)
                data.add(member);
        }

        return data;
    }

    /**
     * Returns the current user's own membership: null when no user is logged in or when members
     * has no entry under that user's id.
     */
    public KRMember getMember() {
        if (KlassroomClient.getInstance().getUser() != null)
            return this.members.get(KlassroomClient.getInstance().getUser().getId());
        return null;
    }

    /**
     * Scalar fields are applied only when their key is present, so a partial payload leaves the
     * other fields as they were. Students and members are rebuilt from the payload, and
     * activeMembers is then recomputed. Everything sits in one try that catches Exception, so a
     * badly typed value stops parsing at that field and keeps the fields already applied.
     */
    public void build(JSONObject object) {
        try {
            if (object.has("id")) {
                setId(object.getString("id"));
            }

            if (object.has("key")) {
                setKey(object.getString("key"));
            }

            if (object.has("natural_name")) {
                setName(object.getString("natural_name"));
            }

            if (object.has("organization")) {
                setOrganization(object.getString("organization"));
            }
            if (object.has("organization_zip")) {
                setOrganizationZip(object.getString("organization_zip"));
            }

            if (object.has("infos")) {
                setInfos(object.getJSONObject("infos"));
            }

            if (object.has("settings")) {
                setSettings(object.getJSONObject("settings"));
            }

            if (object.has("counts")) {
                setCounts(object.getJSONObject("counts"));
            }

            // Dates arrive as epoch milliseconds and go straight into java.util.Date; save sends
            // them back in the same unit.
            if (object.has("start_date")) {
                setStartDate(new Date(object.getLong("start_date")));
            }

            if (object.has("end_date")) {
                setEndDate(new Date(object.getLong("end_date")));
            }

            if (object.has("created_by")) {
                setCreatedBy(object.getString("created_by"));
            }

            // optString with a null fallback keeps language as null instead of an empty string
            // when the value is not a string.
            if (object.has("language")) {
                setLanguage(object.optString("language", null));
            }

            if (object.has("admin_info")) {
                setAdminInfo(object.getJSONObject("admin_info"));
            }

            if (object.has("last_activity_date")) {
                setLastActivityDate(new Date(object.getLong("last_activity_date")));
            }

            if (object.has("is_admin")) {
                setAdmin(object.getBoolean("is_admin"));
            }

            if (object.has("is_owner")) {
                setOwner(object.getBoolean("is_owner"));
            }

            if (object.has("is_moderator")) {
                setModerator(object.getBoolean("is_moderator"));
            }

            if (object.has("is_member")) {
                setMember(object.getBoolean("is_member"));
            }

            if (object.has("is_ghost")) {
                setGhost(object.getBoolean("is_ghost"));
            }

            if (object.has("is_disabled")) {
                setDisabled(object.getBoolean("is_disabled"));
            }

            if (object.has("is_closed")) {
                setClosed(object.getBoolean("is_closed"));
            }

            if (object.has("is_unlocked")) {
                setUnlocked(object.getBoolean("is_unlocked"));
            }

            if (object.has("cover_url")) {
                setCoverUrl(object.getString("cover_url"));
            }
            if (object.has("cover_thumb_url")) {
                setCoverThumbUrl(object.getString("cover_thumb_url"));
            }

            if (object.has("pins_count")) {
               setPinsCount(object.getInt("pins_count"));
            }

            // Unlike the other fields, capacity is applied even when absent, and optInt then
            // stores 0.
            setCapacity (object.optInt ("capacity"));

            // A fresh KRSchool replaces any previous school object each time the key appears.
            if (object.has("school")) {
                setSchool(new KRSchool(object.getJSONObject("school")));
            }

            // Cleared before reading, so students missing from the payload vanish; each student
            // read is linked back to this klass through setKlass.
            this.students.clear();
            if (object.has("students")) {
                JSONObject data = object.getJSONObject("students");

                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    // Each entry has its own try, so a malformed student entry is skipped while
                    // the rest are still loaded.
                    try {
                        String key = iterator.next();
                        KRStudent student = this.students.get(key);
                        if (student != null)
                            student.build(data.getJSONObject(key));
                        else {
                            student = new KRStudent(data.getJSONObject(key));
                            this.students.put(key, student);
                        }
                        student.setKlass(this);
                    }
                    catch (JSONException je) {
                    }
                }
            }

            // Members are rebuilt the same way as students, keyed by the payload's keys; entries
            // left out of the payload are dropped.
            this.members.clear();
            if (object.has("members")) {
                JSONObject data = object.getJSONObject("members");

                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    try {
                        String key = iterator.next();
                        KRMember member = this.members.get(key);
                        if (member != null)
                            member.build(data.getJSONObject(key));
                        else {
                            member = new KRMember(data.getJSONObject(key));
                            this.members.put(key, member);
                        }
                    }
                    catch (JSONException je) {
                    }
                }
            }

            // Must follow the members rebuild: refreshActiveMembers clears activeMembers and
            // refills it from members, and skipping it would leave activeMembers holding the
            // previous member objects.
            this.refreshActiveMembers();
        }
        catch (Exception e) {
        }
    }

    /**
     * Closed, ghost and disabled states block posting whatever the role; otherwise only owner,
     * admin or moderator may post. For example, a moderator in a closed klass gets false.
     */
    public boolean canPost() {
        if (this.isClosed
                || this.isGhost
                || this.isDisabled)
            return false;
        else if (this.isOwner || this.isAdmin || this.isModerator)
            return true;
        return false;
    }

    /**
     * Applies the same blocking states as canPost and lets privileged roles through; anyone else
     * follows the comment setting, which defaults to true.
     */
    public boolean canComment() {
        if (this.isClosed
                || this.isGhost
                || this.isDisabled)
            return false;
        else if (this.isOwner || this.isAdmin || this.isModerator)
            return true;
        return this.getComment();
    }

    /**
     * Keeps one instance per id in the client registry: an existing instance is rebuilt in place,
     * so references held by screens or other objects see the new data.
     */
    public static KRKlass insertOrUpdate(String ID, JSONObject data) {
        KRKlass klass = KlassroomClient.getInstance().getKlasses().get(ID);
        if (klass == null) {
            klass = new KRKlass(data);
            KlassroomClient.getInstance().getKlasses().put(ID, klass);
        }
        else
            klass.build(data);

        return klass;
    }

    public static void insertOrUpdateAll(JSONObject data) {
        KRKlass.insertOrUpdateAll(data, true);
    }

    /**
     * Every payload key is upserted and struck off a snapshot of the registry's ids; with removal
     * on, the ids left over are removed. For example, registry {A,B} and payload {B,C} updates B,
     * adds C and removes A.
     */
    public static void insertOrUpdateAll(JSONObject data, boolean withRemoval) {
        Set<String> klassIDs = new HashSet<String>();
        // Copying the keys into a separate set lets the loop strike ids off without touching the
        // registry.
        klassIDs.addAll(KlassroomClient.getInstance().getKlasses().keySet());

        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();

                KRKlass.insertOrUpdate(key, data.getJSONObject(key));
                // Runs only after a successful upsert: an entry whose value is not a JSON object
                // throws first, so its id stays in the set and is removed when withRemoval is
                // true.
                klassIDs.remove(key);
            } catch (JSONException je) {
            }
        }

        // insertOrUpdateAll(data) passes true here; pass false to merge a partial list without
        // dropping klasses that are not in it.
        if (withRemoval) {
            for (String ID : klassIDs)
                KlassroomClient.getInstance().removeKlass(ID);
        }
    }

    /**
     * Static call that changes no local state; the server's answer goes straight to the caller's
     * handler.
     */
    public static void checkKey(String key, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("key", key);

        KlassroomClient.getInstance().postAPI("klass.check_key", params, response);
    }

    /**
     * On success the klass is removed from the client registry and klass_deleted fires before the
     * caller's handler runs; this object's own fields stay as they are.
     */
    public void delete(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.delete", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                KlassroomClient.getInstance().removeKlass(KRKlass.this.getId());
                KlassroomClient.getInstance().triggerEvent(KREvent.klass_deleted);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });

    }

    /**
     * Handled locally exactly like delete: on success the klass leaves the registry and
     * klass_deleted fires.
     */
    public void leave(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.leave", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                KlassroomClient.getInstance().removeKlass(KRKlass.this.getId());
                KlassroomClient.getInstance().triggerEvent(KREvent.klass_deleted);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });

    }

    /**
     * The closed flag changes only after the server confirms, and from then on canPost and
     * canComment return false for every role.
     */
    public void close(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.close", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                KRKlass.this.setClosed(true);
                KlassroomClient.getInstance().triggerEvent(KREvent.klass_closed);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });

    }

    /**
     * Clears the closed flag only after the server confirms, then fires klass_open.
     */
    public void open(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.open", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                KRKlass.this.setClosed(false);
                KlassroomClient.getInstance().triggerEvent(KREvent.klass_open);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });

    }

    /**
     * Makes no local state change; a server success is forwarded to the caller's handler.
     */
    public void mark(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.mark", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {

                if (response != null)
                    response.onSuccess();
            }
        });

    }


    /**
     * Same pattern as mark, against the mark_notification endpoint.
     */
    public void markNotification(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.mark_notification", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {

                if (response != null)
                    response.onSuccess();
            }
        });

    }

    /**
     * Sends the whole klass as one JSON string: klass.insert when the id is null, klass.update
     * otherwise. startDate and endDate must be set before calling, because their getTime values
     * are read while the payload is built.
     */
    public void save(final KRApiHandler response) {
        // Captured before the request so the callback knows whether to copy the server-assigned id
        // back onto this object.
        final boolean toInsert = this.getId() == null;

        RequestParams params = new RequestParams();
        JSONObject data = new JSONObject();
        try {
            data.put ("natural_name", this.getName());
            data.put ("key", this.getKey());

            data.put ("organization", this.getOrganization());
            data.put ("organization_zip", this.getOrganizationZip());
            data.put ("capacity", this.getCapacity());
            data.put("language", this.getLanguage());
            data.put("infos", this.getInfos());
            data.put("settings", this.getSettings());
            data.put("admin_info", this.getAdminInfo());

            // Dates go out as epoch milliseconds, the unit build reads back.
            data.put("start_date", this.getStartDate().getTime());
            data.put("end_date", this.getEndDate().getTime());

            if (this.school != null)
                data.put("school_id", this.getSchool().id);

            // The server receives a single klass parameter holding the serialized JSON; the id is
            // added as a separate parameter for updates only.
            params.put ("klass", data.toString());

            if (!toInsert)
                params.put ("id", this.getId());

            KlassroomClient.getInstance().postAPI(toInsert ? "klass.insert" : "klass.update",
                    params, new KRApiHandler() {
                        @Override
                        public void onSuccess(HashMap<String, Object> infos) {
                            try {
                                // Users in the response are merged into the client's user registry
                                // before the klass is processed, with the flag passed as false.
                                if (infos.containsKey("users"))
                                    KRUser.insertOrUpdateAll((JSONObject) infos.get("users"), false);

                                if (infos.containsKey("klass")) {
                                    // The response klass goes through insertOrUpdate, so the
                                    // registry instance is the one rebuilt; on insert, this object
                                    // only receives the new id and keeps the values set locally.
                                    KRKlass klass = KRKlass.insertOrUpdate(((JSONObject) infos.get("klass")).getString("id"), (JSONObject) infos.get("klass"));
                                    if (toInsert)
                                        KRKlass.this.setId(klass.getId());
                                }

                                if (response != null)
                                    response.onSuccess();

                                // Runs after the caller's handler, for inserts and updates alike.
                                KlassroomClient.getInstance().triggerEvent(KREvent.klass_created);
                            }
                            catch (JSONException je) {
                            }
                        }

                        @Override
                        public void onError(KRException error) {
                            if (response != null)
                                response.onError(error);
                        }
                    });
        }
        catch (JSONException jde) {
        }
    }

    /**
     * Encodes the bitmap as JPEG in memory, uploads it as a file parameter named cover, and on
     * success applies the returned klass data. Errors while preparing the upload are ignored and
     * the request is still posted with whatever parameters were set.
     */
    public void setCover(Bitmap image, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Quality 80 on the 0 to 100 scale of Bitmap.compress.
            image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            KRFile file = new KRFile();
            file.setData(bos.toByteArray());
            // The file name embeds the klass id; for an id of k42 it becomes coverk42.jpg.
            file.setFileName("cover" + this.getId() + ".jpg");
            file.setName("cover");
            file.setMimeType("image/jpeg");

            params.put("cover", file.toFile());
            params.put("id", this.getId());
        }
        catch (Exception e) {
        }

        KlassroomClient.getInstance().postAPI("klass.set_cover_image", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                if (infos.containsKey("klass")) {
                    KRKlass.this.build((JSONObject) infos.get("klass"));
                    // Rebuilds both this object and the registry instance for the same id, which
                    // keeps them in step when this object is a separate copy; it expects this
                    // klass's id to be in the registry.
                    KlassroomClient.getInstance().getKlasses().get(KRKlass.this.getId()).build((JSONObject) infos.get("klass"));
                }

                if (response != null)
                    response.onSuccess();

                KlassroomClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Returns the invites cached by the last getInvites(handler) call.
     */
    public HashMap<String, KRKlassInvite> getInvites() {
        return invites;
    }

    public void setInvites(HashMap<String, KRKlassInvite> invites) {
        this.invites = invites;
    }

    /**
     * Loads invites from the server; a response without an invites key leaves the cached map
     * untouched, and array entries that fail to parse are skipped.
     */
    public void getInvites(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("klassID", this.getId());

        KlassroomClient.getInstance().postAPI("klass_invite.list", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                if (infos.containsKey("invites")) {
                    // A new map is assigned instead of clearing the old one, so a map the caller
                    // got earlier from getInvites() keeps the previous invites.
                    KRKlass.this.invites = new HashMap<>();

                    JSONArray posts = (JSONArray) infos.get("invites");

                    for (int i = 0; i < posts.length(); ++i) {
                        try {
                            JSONObject postData = posts.getJSONObject(i);

                            KRKlassInvite klassInvite = new KRKlassInvite(postData);
                            KRKlass.this.invites.put(klassInvite.getId(), klassInvite);
                        }
                        catch (JSONException je) {
                        }
                    }
                }

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Shortcut for postHistory with KRPostFilter.all.
     */
    public void postHistory(Date fromDate, final KRApiHandler<Boolean> response) {
        this.postHistory(KRPostFilter.all, fromDate, response);
    }

    /**
     * Loads one page of posts older than fromDate, which defaults to now and is sent as epoch
     * milliseconds. Posts are merged through KRPost.insertOrUpdate under this klass's id, and the
     * handler receives whether the page had any entries.
     */
    public void postHistory(KRPostFilter filter, Date fromDate, final KRApiHandler<Boolean> response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());
        params.put("filter", filter.name());
        if (fromDate == null)
            fromDate = new Date();
        params.put("from", fromDate.getTime());

        KlassroomClient.getInstance().postAPI("klass.history", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                boolean hasMore = false;

                if (infos.containsKey("posts")) {
                    JSONObject data = (JSONObject) infos.get("posts");

                    Iterator<String> iterator = data.keys();
                    while (iterator.hasNext()) {
                        // Set before the entry is parsed, so a page whose only entry fails to
                        // parse still reports true, while an empty posts object reports false.
                        hasMore = true;

                        try {
                            String key = iterator.next();
                            KRPost post = KRPost.insertOrUpdate(KRKlass.this.getId(), key, data.getJSONObject(key));
                            // Keeps the earliest date seen: with 10:00 stored, a post at 09:00
                            // replaces it and a post at 11:00 does not.
                            if (KRKlass.this.getLastPostDate() == null || post.getDate().getTime() < KRKlass.this.getLastPostDate().getTime())
                                KRKlass.this.setLastPostDate(post.getDate());
                        } catch (JSONException je) {
                        }
                    }
                }

                if (response != null)
                    response.onSuccess(hasMore);
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Sends both post and klass ids; a post already cached in posts is rebuilt in place and that
     * instance is returned, otherwise a new KRPost is returned without being added to the map.
     */
    public void loadPost(final String postID, final KRApiHandler<KRPost> response) {
        RequestParams params = new RequestParams();

        params.put("postID", postID);
        params.put("klassID", this.getId());

        KlassroomClient.getInstance().postAPI("klass.load_post", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                if (infos.containsKey("post")) {
                    JSONObject data = (JSONObject) infos.get("post");

                    if (KRKlass.this.getPosts().get(postID) != null) {
                        KRKlass.this.getPosts().get(postID).build(data);
                        if (response != null)
                            response.onSuccess(KRKlass.this.getPosts().get(postID));
                    } else {
                        if (response != null)
                            response.onSuccess(new KRPost(data));
                    }
                }
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }



    /**
     * Per-day homework counts from the last getHomeworks(handler) call; empty until that call
     * succeeds.
     */
    public HashMap<Date, Integer> getHomeworks() {
        return this.homeworks;
    }

    /**
     * Builds a temporary KRPost for each returned entry, counts those with homework per local
     * calendar day of their due date, and then replaces the homeworks map; these posts are not
     * stored in posts.
     */
    public void getHomeworks(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.homeworks", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                HashMap<Date, Integer> homeworks = new HashMap<Date, Integer>();
                JSONObject posts = (JSONObject) infos.get("posts");

                Iterator<String> iterator = posts.keys();
                while (iterator.hasNext()) {
                    try {
                        String key = iterator.next();
                        JSONObject postData = posts.getJSONObject(key);

                        KRPost post = new KRPost(posts.getJSONObject(key));
                        if (post.getHomework() != null) {
                            Date date = post.getHomework().getDueDate();
                            // Calendar.getInstance uses the device's default time zone, so the day
                            // boundary is local midnight and the same due time can fall on
                            // different days in different zones.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            Date dateWithoutTime = cal.getTime();

                            // Two homeworks due at 08:00 and 17:00 on the same day both map to
                            // that midnight, which gives a count of 2.
                            if (homeworks.containsKey(dateWithoutTime))
                                homeworks.put(dateWithoutTime, homeworks.get(dateWithoutTime) + 1);
                            else
                                homeworks.put(dateWithoutTime, 1);
                        }
                    } catch (JSONException je) {
                    }
                }


                // The new map replaces the old one only after the loop, so the previous counts
                // stay readable until the new set is complete.
                KRKlass.this.homeworks = homeworks;
                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Shortcut for requestHistory with KRRequestFilter.all.
     */
    public void requestHistory(Date fromDate, final KRApiHandler<Boolean> response) {
        this.requestHistory(KRRequestFilter.all, fromDate, response);
    }

    /**
     * Same paging scheme as postHistory, for requests: entries are merged through
     * KRRequest.insertOrUpdate and lastRequestDate moves down to the earliest request date seen.
     */
    public void requestHistory(KRRequestFilter filter, Date fromDate, final KRApiHandler<Boolean> response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());
        params.put("filter", filter.name());
        if (fromDate == null)
            fromDate = new Date();
        params.put("from", fromDate.getTime());

        KlassroomClient.getInstance().postAPI("klass.requests", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                boolean hasMore = false;

                if (infos.containsKey("requests")) {
                    JSONObject data = (JSONObject) infos.get("requests");

                    Iterator<String> iterator = data.keys();
                    while (iterator.hasNext()) {
                        hasMore = true;

                        try {
                            String key = iterator.next();
                            KRRequest request = KRRequest.insertOrUpdate(KRKlass.this.getId(), key, data.getJSONObject(key));
                            if (KRKlass.this.getLastRequestDate() == null || request.getDate().getTime() < KRKlass.this.getLastRequestDate().getTime())
                                KRKlass.this.setLastRequestDate(request.getDate());
                        } catch (JSONException je) {
                        }
                    }
                }

                if (response != null)
                    response.onSuccess(hasMore);
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }


    /**
     * Only the request id is sent; a request already cached in requests is rebuilt in place and
     * returned, otherwise a new KRRequest is returned without being cached.
     */
    public void loadRequest(final String requestID, final KRApiHandler<KRRequest> response) {
        RequestParams params = new RequestParams();

        params.put("requestID", requestID);

        KlassroomClient.getInstance().postAPI("klass.load_request", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                if (infos.containsKey("request")) {
                    JSONObject data = (JSONObject) infos.get("request");

                    if (KRKlass.this.getRequests().get(requestID) != null) {
                        KRKlass.this.getRequests().get(requestID).build(data);
                        if (response != null)
                            response.onSuccess(KRKlass.this.getRequests().get(requestID));
                    } else {
                        if (response != null)
                            response.onSuccess(new KRRequest(data));
                    }
                }
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Comments are not cached on this klass; the handler gets a two-element list in which index 0
     * is an ArrayList of KRComment and index 1 is the Boolean hasMore, so callers must cast each
     * element.
     */
    public void commentHistory(KRCommentFilter filter, Date fromDate, final KRApiHandler<ArrayList<Object>> response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());
        params.put("filter", filter.name());
        if (fromDate == null)
            fromDate = new Date();
        params.put("from", fromDate.getTime());

        KlassroomClient.getInstance().postAPI("klass.comments", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                ArrayList<KRComment> comments = new ArrayList<KRComment>();
                boolean hasMore = false;

                if (infos.containsKey("comments")) {
                    JSONObject data = (JSONObject) infos.get("comments");

                    Iterator<String> iterator = data.keys();
                    while (iterator.hasNext()) {
                        hasMore = true;

                        try {
                            String key = iterator.next();
                            comments.add(new KRComment(data.getJSONObject(key)));
                        } catch (JSONException je) {
                        }
                    }
                }

                // A fixed order is required because callers read the comments at index 0 and
                // hasMore at index 1.
                ArrayList<Object> data = new ArrayList<Object>();
                data.add(comments);
                data.add(hasMore);
                if (response != null)
                    response.onSuccess(data);
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }


    /**
     * Recomputes activeMembers from members, keeping every member whose role is not disabled;
     * build, changeRole and removeMember call it after the roles change.
     */
    public void refreshActiveMembers() {
        this.activeMembers.clear();

        for (KRMember member : this.members.values()) {
            if (member.getRole() != KRMemberRole.disabled)
                this.activeMembers.put(member.getId(), member);
        }
    }

    /**
     * Empties the post cache and the earliest-date marker, so the next page loaded sets
     * lastPostDate afresh.
     */
    public void resetPosts() {
        this.posts.clear();
        this.setLastPostDate(null);
    }


    /**
     * Same as resetPosts, for requests and lastRequestDate.
     */
    public void resetRequests() {
        this.requests.clear();
        this.setLastRequestDate(null);
    }

    /**
     * The server identifies the member by username; on success the role is set on the local member
     * and activeMembers recomputed, so disabling or promoting someone shows at once in getOwners
     * and getTeachersAdmin.
     */
    public void changeRole(final KRMember member, final KRMemberRole role, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("role", role.name());
        params.put("username", member.getUsername());
        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.change_role", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                // Updating the role before refreshActiveMembers matters, since the refresh filters
                // on the role just set.
                member.setRole(role);
                KRKlass.this.refreshActiveMembers();

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("klass", KRKlass.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.member_removed, data);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Approves by comment id and marks the comment valid locally. When the returned postID matches
     * a cached post, the post's comment count and the comment are refreshed from the response and
     * post_comment fires.
     */
    public void approveComment(final KRComment comment, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", comment.id);

        KlassroomClient.getInstance().postAPI("klass.approve_comment", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                comment.setValid(true);

                // optString with an empty default keeps containsKey from receiving null when
                // postID is missing, so the post update is simply skipped.
                if (KRKlass.this.getPosts().containsKey(data.optString("postID", ""))) {
                    KRPost post = KRKlass.this.getPosts().get(data.optString("postID"));
                    post.setCommentsCount(data.optInt("comments_count"));
                    comment.build(data.optJSONObject("comment"));

                    HashMap infos = new HashMap();
                    infos.put("post", post);
                    infos.put("comment", comment);

                    KlassroomClient.getInstance().triggerEvent(KREvent.post_comment, infos);
                }

                // The counter is written directly, with a floor of zero, and counts_updated fires
                // unconditionally: 3 becomes 2, while 0 stays 0 but still fires.
                KRKlass.this.unprocessedComments = Math.max(KRKlass.this.unprocessedComments - 1, 0);
                KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * Deletes the comment through the post endpoint using its post and comment ids; when the post
     * is cached, its count is taken from the response and the comment is removed from its comment
     * map before post_comment_deleted fires.
     */
    public void rejectComment(final KRComment comment, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("postID", comment.getPostID());
        params.put("commentID", comment.id);

        KlassroomClient.getInstance().postAPI("post.delete_comment", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                comment.setValid(true);

                if (KRKlass.this.getPosts().containsKey(comment.getPostID())) {
                    KRPost post = KRKlass.this.getPosts().get(comment.getPostID());
                    post.setCommentsCount(data.optInt("comments_count"));
                    // Removes by comment id, so the post's comments map is expected to be keyed by
                    // comment id.
                    post.getComments().remove(comment.id);

                    HashMap infos = new HashMap();
                    infos.put("post", post);
                    infos.put("comment", comment);

                    KlassroomClient.getInstance().triggerEvent(KREvent.post_comment_deleted, infos);
                }

                KRKlass.this.unprocessedComments = Math.max(KRKlass.this.unprocessedComments - 1, 0);
                KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * The member stays in members with its role set to disabled, so the refresh drops it from
     * activeMembers and every list built from activeMembers.
     */
    public void removeMember(final KRMember member, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("username", member.getUsername());
        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.remove_member", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap<String, Object> infos) {
                // Setting the disabled role is what excludes the member from active lists;
                // removing the entry from members is not needed for that.
                member.setRole(KRMemberRole.disabled);
                KRKlass.this.refreshActiveMembers();

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("klass", KRKlass.this);
                KlassroomClient.getInstance().triggerEvent(KREvent.member_removed, data);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null)
                    response.onError(error);
            }
        });
    }

    /**
     * On success the klass is rebuilt from the response and the mute flag is set on the current
     * user's member; the response must include klass, and the current user must be a member.
     */
    public void mute(final boolean mute, final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("mute", Boolean.valueOf(mute));
        params.put("klassID", this.getId());

        KlassroomClient.getInstance().postAPI("klass.mute", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap<String, Object> infos) {

                KRKlass.this.build((JSONObject) infos.get("klass"));
                // Must run after build, because build replaces every KRMember instance; a flag set
                // before the rebuild would be lost on the discarded object.
                KRKlass.this.getMember().setMute(mute);
                KlassroomClient.getInstance().triggerEvent(KREvent.klass_edited);

                if (response != null)
                    response.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (response != null) {
                    response.onError(error);
                }
            }
        });

    }

    /**
     * Makes no local state change; the server result is forwarded to the caller's handler.
     */
    public void generateLetter(final KRApiHandler response) {
        RequestParams params = new RequestParams();

        params.put("id", this.getId());

        KlassroomClient.getInstance().postAPI("klass.generate_letter", params, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap<String, Object> infos) {

                if (response != null) {
                    response.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (response != null) {
                    response.onError(error);
                }
            }
        });
    }


    /**
     * Scans only active members, and the result is keyed by username rather than member id.
     */
    public HashMap<String, KRMember> getMembersForStudent(String studentID) {
        HashMap<String, KRMember> data = new HashMap<String, KRMember>();
        for (KRMember krm : this.getActiveMembers().values()) {
            if (krm.getStudents().containsKey(studentID))
                data.put(krm.getUsername(), krm);
        }

        return data;
    }

    /**
     * True as soon as any condition holds, checked in order: unlocked or closed, then the current
     * member's type, no linked students, creator match (case-insensitive), and finally the user's
     * subscription. A member of another type with at least one linked student who did not create
     * the klass depends on the subscription check. Once the first two checks fail, a current
     * member must exist.
     */
    public boolean hasBeenUnlocked() {
        return (this.isUnlocked() ||
                    this.isClosed() ||
                    this.getMember().getType() == KRMemberType.teacher ||
                    this.getMember().getType() == KRMemberType.administration ||
                    this.getMember().getType() == KRMemberType.other ||
                    this.getMember().getStudents().size() == 0 ||
                    this.getCreatedBy().equalsIgnoreCase(this.getMember().getId()) ||
                    KlassroomClient.getInstance().getUser().hasValidSubscriptionForKlass(this.getId()));
    }

    /**
     * Delegates to the superclass clone; copy() is the public entry point that wraps it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Any exception during cloning is turned into a null result, so callers must check for null.
     */
    public KRKlass copy() {
        try {
            return (KRKlass) this.clone();
        } catch (Exception e) {
            return null;
        }
    }
}

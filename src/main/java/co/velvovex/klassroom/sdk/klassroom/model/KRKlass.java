/*
 * Models one class (klass) as the client holds it. build() fills its scalar fields and keyed
 * collections from a server JSON object, and the static insertOrUpdate helpers keep one shared
 * instance per id in KRClient's klass map. Most instance methods send a named action with
 * RequestParams through KRClient.postAPI. Their asynchronous success callbacks rebuild local state
 * from the response, then call the caller's handler and usually fire a KREvent. Counter setters
 * fire counts_updated only when the value changes. Permission checks combine the server's role
 * flags with the current user's KRMember taken from members.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;
import android.util.Log;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCommentFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassPlan;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRLicenceStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberRole;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.util.KRRule;
import co.velvovex.klassroom.util.DateUtil;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends KRObject, which supplies the id field and the getId/setId calls used throughout.
 * Instances are shared through the KRClient klass map, so a change made here is seen by every
 * holder of the same object. Cloneable only backs copy(), which returns a shallow clone.
 */
public class KRKlass extends KRObject implements Cloneable {

    /**
     * Class key read from 'key' in build and sent back by save. The static checkKey and getInfo
     * methods take a key argument and do not read this field.
     */
    private String key = null;
    private String name = null;
    private String organization = null;
    private String organizationZip = null;
    /**
     * Unlike the other scalars, build always overwrites this with optInt. A payload without
     * 'capacity' therefore resets it to 0.
     */
    private int capacity;
    /**
     * Free-form JSON that holds at least 'topic' and 'level'. build replaces the whole object when
     * 'infos' is present, and save sends it back unchanged.
     */
    private JSONObject infos = new JSONObject();
    /**
     * Boolean switches such as has_attendance, comment, members_chat, kys_enabled and
     * comment_validation are stored here rather than in fields, each with its own default when
     * absent. build swaps the whole object, so local puts not yet saved are lost on the next
     * rebuild.
     */
    private JSONObject settings = new JSONObject();
    /**
     * Raw 'counts' object from the server. This class stores and exposes it without interpreting
     * it.
     */
    private JSONObject counts = new JSONObject();
    /**
     * Start, end and creation dates arrive as epoch milliseconds. save calls getTime() on
     * startDate and endDate, so both must be set before saving.
     */
    private Date startDate = null;
    private Date endDate = null;
    private Date createdAt = null;
    private String language = null;
    private String createdBy = null;
    /**
     * Holds 'position' and 'type' for the administration contact. The getters fall back to an
     * empty string and to KRMemberType.other when a key is missing.
     */
    private JSONObject adminInfo = new JSONObject();
    private Date lastActivityDate = null;
    /**
     * Role and state flags copied from the server's is_* keys. canEdit, canPost and the other
     * permission checks read them together with the current user's KRMember.
     */
    private boolean isClosed = false;
    private boolean isUnlocked = false;
    private boolean isAdmin = false;
    private boolean isOwner = false;
    private boolean isModerator = false;
    private boolean isMember = false;
    private boolean isGhost = false;
    private boolean isDisabled = false;
    /**
     * Image URLs. The getters turn a blank or whitespace-only string into null, so callers need
     * only a null check.
     */
    private String coverUrl = null;
    private String coverThumbUrl = null;
    private String classPhotoUrl = null;
    private String classPhotoThumbUrl = null;
    private int pinsCount = 0;
    private int todayAttendance = 0;
    private boolean hasAttendance = false;
    private boolean isDemo = false;
    /**
     * All members, including disabled and ghost ones, keyed by the server's member keys. getMember
     * looks up the current user here by user id, and activeMembers is derived from this map.
     */
    private HashMap<String, KRMember> members = new HashMap<>();
    /**
     * Filtered view of members rebuilt by refreshActiveMembers and keyed by member id. It must be
     * refreshed whenever members or a member's role changes, because the owner, teacher, student
     * and member-for-student lookups all read it.
     */
    private HashMap<String, KRMember> activeMembers = new HashMap<>();
    /**
     * Student records keyed by server key. build points each one back to this klass with setKlass.
     */
    private HashMap<String, KRStudent> students = new HashMap<>();
    /**
     * Class list entries whose parentID is matched, ignoring case, against KRStudent ids in inSync
     * and getUnsyncStudents.
     */
    private HashMap<String, KRKlassStudent> listStudents = new HashMap<>();
    /**
     * Loaded posts keyed by post id. loadPost, approveComment and rejectComment act only on a post
     * that is already present here.
     */
    private HashMap<String, KRPost> posts = new HashMap<>();
    private HashMap<String, KRRequest> requests = new HashMap<>();
    private HashMap<String, KRKlasswork> klassworks = new HashMap<>();
    /**
     * getInvites(handler) replaces this with a brand-new map on each success, so references taken
     * earlier keep the old contents.
     */
    private HashMap<String, KRKlassInvite> invites = new HashMap<>();
    private HashMap<String, KRKlassAlbum> albums = new HashMap<>();
    private HashMap<String, KRKlassSubject> subjects = new HashMap<>();
    private HashMap<String, KRKlassList> lists = new HashMap<>();
    /**
     * Oldest post and request dates seen by postHistory and requestHistory. resetPosts and
     * resetRequests set them back to null.
     */
    private Date lastPostDate = null;
    private Date lastRequestDate = null;
    /**
     * Unread and pending counters. Their setters fire counts_updated only when the value actually
     * changes.
     */
    private int unreadPosts = 0;
    private int scheduledPosts = 0;
    private int unreadRequests = 0;
    private int unprocessedRequests = 0;
    private int pendingAppointments = 0;
    private int upcomingAppointments = 0;
    private int unreadComments = 0;
    private int unprocessedComments = 0;
    private int doKlasswork = 0;
    private int correctKlasswork = 0;
    private int readKlasswork = 0;
    private int draftKlasswork = 0;
    private int scheduledKlasswork = 0;
    private int unreadKlassworkComments = 0;
    /**
     * Filled by getKlassInformation, which also sets absences and delays.
     */
    private KRKlassInformation information = new KRKlassInformation();
    private int absences = 0;
    private int delays = 0;
    /**
     * Defaults used until build reads 'plan' and 'licence_status'. Both are parsed with valueOf,
     * so the server strings must match the enum constant names exactly.
     */
    private KRKlassPlan plan = KRKlassPlan.free;
    private boolean comfortParent = false;
    private String licenceID = null;
    private KRLicenceStatus licenceStatus = KRLicenceStatus.none;
    /**
     * Rule set built from 'rules'. hasBeenUnlockedForMembers checks its comfort_parent flag.
     */
    private KRRule rules = new KRRule();
    private KRSchool school = null;

    /**
     * Empty instance for a class not yet on the server. save treats the resulting null id as an
     * insert.
     */
    public KRKlass() {
    }

    /**
     * Same as an empty instance followed by build(json), so build's partial-update and error rules
     * apply.
     */
    public KRKlass(JSONObject json) {
        this.build(json);
    }

    /**
     * Reads the settings JSON, not the hasAttendance field. A missing key means false.
     */
    public boolean hasAttendance() {
        return this.getSettings().optBoolean("has_attendance", false);
    }

    public HashMap<String, KRKlassAlbum> getAlbums() {
        return albums;
    }

    public void setAlbums(HashMap<String, KRKlassAlbum> albums) {
        this.albums = albums;
    }

    public void setHasAttendance(boolean hasAttendance) {
        // Writes into the shared settings object. Any JSONException is swallowed and leaves
        // settings as it was, and the value reaches the server only through a later save.
        try {
            this.getSettings().put("has_attendance", hasAttendance);
        } catch (JSONException e) {

        }
    }

    public KRKlassPlan getPlan() {
        return plan;
    }

    public void setPlan(KRKlassPlan plan) {
        this.plan = plan;
    }

    public boolean isComfortParent() {
        return comfortParent;
    }

    public void setComfortParent(boolean comfortParent) {
        this.comfortParent = comfortParent;
    }

    public String getLicenceID() {
        return licenceID;
    }

    public void setLicenceID(String licenceID) {
        this.licenceID = licenceID;
    }

    public KRLicenceStatus getLicenceStatus() {
        return licenceStatus;
    }

    public void setLicenceStatus(KRLicenceStatus licenceStatus) {
        this.licenceStatus = licenceStatus;
    }

    public KRRule getRules() {
        return rules;
    }

    public void setRules(KRRule rules) {
        this.rules = rules;
    }

    public HashMap<String, KRKlasswork> getKlassworks() {
        return klassworks;
    }

    public void setKlassworks(HashMap<String, KRKlasswork> klassworks) {
        this.klassworks = klassworks;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    public HashMap<String, KRKlassList> getLists() {
        return lists;
    }

    public void setLists(HashMap<String, KRKlassList> lists) {
        this.lists = lists;
    }

    public HashMap<String, KRKlassSubject> getSubjects() {
        return subjects;
    }

    public void setSubjects(HashMap<String, KRKlassSubject> subjects) {
        this.subjects = subjects;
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
        return lastPostDate;
    }

    public Date getLastRequestDate() {
        return lastRequestDate;
    }

    public void setLastRequestDate(Date lastRequestDate) {
        this.lastRequestDate = lastRequestDate;
    }

    public HashMap<String, KRMember> getActiveMembers() {
        return activeMembers;
    }

    public void setActiveMembers(HashMap<String, KRMember> activeMembers) {
        this.activeMembers = activeMembers;
    }

    public int getPinsCount() {
        return pinsCount;
    }

    public void setPinsCount(int pinsCount) {
        this.pinsCount = pinsCount;
    }

    public int getUnprocessedComments() {
        return unprocessedComments;
    }

    public void setUnprocessedComments(int unprocessedComments) {
        // Keeps the old value so counts_updated fires only on a real change. Setting 3 when the
        // field is already 3 sends no event, while going from 3 to 4 sends one.
        int oldValue = this.unprocessedComments;
        this.unprocessedComments = unprocessedComments;
        if (oldValue != unprocessedComments) {
            // The event carries no body, so listeners must re-read whichever counters they
            // display.
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getUnreadComments() {
        return unreadComments;
    }

    public void setUnreadComments(int unreadComments) {
        // Same change-only notification as setUnprocessedComments; each counter setter below
        // follows it.
        int oldValue = this.unreadComments;
        this.unreadComments = unreadComments;
        if (oldValue != unreadComments) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getUnreadPosts() {
        return unreadPosts;
    }

    public void setUnreadPosts(int unreadPosts) {
        int oldValue = this.unreadPosts;
        this.unreadPosts = unreadPosts;
        if (oldValue != unreadPosts) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getDoKlasswork() {
        return doKlasswork;
    }

    public void setDoKlasswork(int doKlasswork) {
        int oldValue = this.doKlasswork;
        this.doKlasswork = doKlasswork;
        if (oldValue != doKlasswork) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getCorrectKlasswork() {
        return correctKlasswork;
    }

    public void setCorrectKlasswork(int correctKlasswork) {
        int oldValue = this.correctKlasswork;
        this.correctKlasswork = correctKlasswork;
        if (oldValue != correctKlasswork) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getReadKlasswork() {
        return readKlasswork;
    }

    public void setReadKlasswork(int readKlasswork) {
        int oldValue = this.readKlasswork;
        this.readKlasswork = readKlasswork;
        if (oldValue != readKlasswork) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getDraftKlasswork() {
        return draftKlasswork;
    }

    public void setDraftKlasswork(int draftKlasswork) {
        int oldValue = this.draftKlasswork;
        this.draftKlasswork = draftKlasswork;
        if (oldValue != draftKlasswork) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getScheduledKlasswork() {
        return scheduledKlasswork;
    }

    public void setScheduledKlasswork(int scheduledKlasswork) {
        int oldValue = this.scheduledKlasswork;
        this.scheduledKlasswork = scheduledKlasswork;
        if (oldValue != scheduledKlasswork) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getScheduledPosts() {
        return scheduledPosts;
    }

    public void setScheduledPosts(int scheduledPosts) {
        int oldValue = this.scheduledPosts;
        this.scheduledPosts = scheduledPosts;
        if (oldValue != scheduledPosts) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getUnreadKlassworkComments() {
        return unreadKlassworkComments;
    }

    public void setUnreadKlassworkComments(int unreadKlassworkComments) {
        int oldValue = this.unreadKlassworkComments;
        this.unreadKlassworkComments = unreadKlassworkComments;
        if (oldValue != unreadKlassworkComments) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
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
        return unreadRequests;
    }

    public void setUnreadRequests(int unreadRequests) {
        int oldValue = this.unreadRequests;
        this.unreadRequests = unreadRequests;
        if (oldValue != unreadRequests) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public String getClassPhotoThumbUrl() {
        // Normalizes whitespace-only values to null: a value of two spaces returns null, while a
        // non-blank URL is returned as stored, untrimmed.
        if (this.classPhotoThumbUrl != null && this.classPhotoThumbUrl.trim().length() == 0) {
            return null;
        }
        return classPhotoThumbUrl;
    }

    public void setClassPhotoThumbUrl(String classPhotoThumbUrl) {
        this.classPhotoThumbUrl = classPhotoThumbUrl;
    }

    public void setClassPhotoUrl(String classPhotoUrl) {
        this.classPhotoUrl = classPhotoUrl;
    }

    public String getClassPhotoUrl() {
        // Same blank-to-null rule as getClassPhotoThumbUrl.
        if (this.classPhotoUrl != null && this.classPhotoUrl.trim().length() == 0) {
            return null;
        }
        return classPhotoUrl;
    }

    public int getUnprocessedRequests() {
        return unprocessedRequests;
    }

    public void setUnprocessedRequests(int unprocessedRequests) {
        int oldValue = this.unprocessedRequests;
        this.unprocessedRequests = unprocessedRequests;
        if (oldValue != unprocessedRequests) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getPendingAppointments() {
        return pendingAppointments;
    }

    public void setPendingAppointments(int pendingAppointments) {
        int oldValue = this.pendingAppointments;
        this.pendingAppointments = pendingAppointments;
        if (oldValue != pendingAppointments) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getUpcomingAppointments() {
        return upcomingAppointments;
    }

    public void setUpcomingAppointments(int upcomingAppointments) {
        int oldValue = this.upcomingAppointments;
        this.upcomingAppointments = upcomingAppointments;
        if (oldValue != upcomingAppointments) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public int getTodayAttendance() {
        return todayAttendance;
    }

    public void setTodayAttendance(int todayAttendance) {
        // getTodayAttendance(handler) computes this as a weighted tally, not a head count. A
        // change still raises counts_updated like the other counters.
        int oldValue = this.todayAttendance;
        this.todayAttendance = todayAttendance;
        if (oldValue != todayAttendance) {
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
        }
    }

    public String getKey() {
        return key;
    }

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

    public HashMap<String, KRKlassStudent> getListStudents() {
        return listStudents;
    }

    public void setListStudents(HashMap<String, KRKlassStudent> listStudents) {
        this.listStudents = listStudents;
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
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public JSONObject getInfos() {
        return infos;
    }

    public void setInfos(JSONObject infos) {
        this.infos = infos;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public JSONObject getCounts() {
        return counts;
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

    public KRUser getCreatedByUser() {
        // Looks up the createdBy id in the client-wide user map. The result is null when no cached
        // user matches.
        return KRClient.getInstance().getUsers().get(getCreatedBy());
    }

    public String[] getOwnersName() {
        // The array length equals the number of owners among active members. getOwners rebuilds
        // the list on every call, and index i lines up across calls only because activeMembers is
        // not modified during the loop.
        String[] array = new String[getOwners().size()];
        for (int i = 0; i < array.length; i++) {
            // An owner without a loaded KRUser leaves its slot null instead of shrinking the
            // array, so callers must handle null names.
            if (getOwners().get(i).getUser() == null) {
                continue;
            }
            array[i] = getOwners().get(i).getUser().getName();
        }
        return array;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getCreatedAt() {
        return createdAt;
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
        return isModerator;
    }

    public void setModerator(boolean moderator) {
        isModerator = moderator;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public boolean isGhost() {
        return isGhost;
    }

    public void setGhost(boolean ghost) {
        this.isGhost = ghost;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    public String getCoverUrl() {
        if (this.coverUrl != null && this.coverUrl.trim().length() == 0) {
            return null;
        }
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverThumbUrl() {
        if (this.coverThumbUrl != null && this.coverThumbUrl.trim().length() == 0) {
            return null;
        }
        return coverThumbUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
    }

    /**
     * Defaults to true when the setting is missing. canComment falls back to this value for
     * members without the owner, admin or moderator flags.
     */
    public boolean getComment() {
        return getSettings().optBoolean("comment", true);
    }

    public void setComment(boolean comment) {
        try {
            this.getSettings().put("comment", comment);
        } catch (JSONException e) {

        }
    }

    public boolean getMembersChat() {
        // members_chat and kys_enabled also default to true when absent, and comment_validation
        // defaults to false.
        return getSettings().optBoolean("members_chat", true);
    }

    public void setMembersChat(boolean membersChat) {
        try {
            this.getSettings().put("members_chat", membersChat);
        } catch (JSONException e) {

        }
    }

    public boolean getKys() {
        return getSettings().optBoolean("kys_enabled", true);
    }

    public void setKys(boolean kys) {
        try {
            this.getSettings().put("kys_enabled", kys);
        } catch (JSONException e) {

        }
    }

    public boolean getCommentValidation() {
        return getSettings().optBoolean("comment_validation", false);
    }

    public void setCommentValidation(boolean commentValidation) {
        try {
            this.getSettings().put("comment_validation", commentValidation);
        } catch (JSONException e) {

        }
    }

    public void setAdminInfoPosition(String position) {
        try {
            this.getAdminInfo().put("position", position);
        } catch (JSONException e) {

        }
    }

    public String getAdminInfoPosition() {
        // Returns an empty string, not null, when 'position' is missing or cannot be read as a
        // string.
        String v = "";
        try {
            v = this.getAdminInfo().getString("position");
        } catch (JSONException e) {
        }

        return v;
    }

    public void setAdminInfoType(KRMemberType type) {
        try {
            this.getAdminInfo().put("type", type.name());
        } catch (JSONException e) {

        }
    }

    public KRMemberType getAdminInfoType() {
        KRMemberType type;
        try {
            // Only a JSONException, from a missing key, is caught and mapped to other. A stored
            // name that is not a KRMemberType constant makes valueOf throw
            // IllegalArgumentException to the caller.
            type = KRMemberType.valueOf(this.getAdminInfo().getString("type"));
        } catch (JSONException e) {
            type = KRMemberType.other;
        }
        return type;
    }

    public String getTopic() {
        // Returns an empty string when 'topic' is absent; getLevel follows the same rule for
        // 'level'.
        String v = "";
        try {
            v = this.getInfos().getString("topic");
        } catch (JSONException e) {

        }
        return v;
    }

    public void setTopic(String topic) {
        try {
            this.getInfos().put("topic", topic);
        } catch (JSONException e) {

        }
    }

    public String getLevel() {
        String v = "";
        try {
            v = this.getInfos().getString("level");
        } catch (JSONException e) {

        }
        return v;
    }

    public void setLevel(String level) {
        try {
            this.getInfos().put("level", level);
        } catch (JSONException e) {

        }
    }

    public ArrayList<KRMember> getTeachersAdmin() {
        // Iterates activeMembers, so it leaves out disabled members, and also ghosts when the
        // viewer is neither admin nor owner. List order follows HashMap iteration and is not
        // stable across rebuilds.
        ArrayList<KRMember> list = new ArrayList<>();
        for (KRMember mb : this.activeMembers.values()) {
            if (mb.getType() == KRMemberType.teacher || mb.getType() == KRMemberType.administration) {
                list.add(mb);
            }
        }
        return list;
    }

    public ArrayList<KRMember> getOwners() {
        ArrayList<KRMember> list = new ArrayList<>();
        for (KRMember mb : this.activeMembers.values()) {
            // Owners are found by each member's role. This is independent of the klass's isOwner
            // flag, which describes only the current user.
            if (mb.getRole() == KRMemberRole.owner) {
                list.add(mb);
            }
        }
        return list;
    }

    public KRMember getMember() {
        // Never returns null. With no logged-in user, or a user missing from members, a fresh
        // KRMember is returned, so null checks on the result always pass and the permission checks
        // run against whatever a new KRMember reports.
        KRMember mb = null;
        if (KRClient.getInstance().getUser() != null) {
            mb = this.members.get(KRClient.getInstance().getUser().getId());
        }
        return mb == null ? new KRMember() : mb;
    }

    public void build(JSONObject json) {
        // Applies a server JSON object in two independent stages: scalar fields first, then the
        // keyed collections. Absent scalar keys leave current values untouched, except capacity.
        // Stage one stops at the first key that fails. For example, an unknown 'plan' value throws
        // from valueOf and skips licence_status, rules, capacity and school, but the collections
        // still load from the second try.
        try {
            if (json.has("id")) {
                this.setId(json.getString("id"));
            }
            if (json.has("key")) {
                this.setKey(json.getString("key"));
            }
            if (json.has("natural_name")) {
                this.setName(json.getString("natural_name"));
            }
            if (json.has("organization")) {
                this.setOrganization(json.getString("organization"));
            }
            if (json.has("organization_zip")) {
                this.setOrganizationZip(json.getString("organization_zip"));
            }
            if (json.has("infos")) {
                this.setInfos(json.getJSONObject("infos"));
            }
            if (json.has("settings")) {
                this.setSettings(json.getJSONObject("settings"));
            }
            if (json.has("counts")) {
                this.setCounts(json.getJSONObject("counts"));
            }
            if (json.has("start_date")) {
                // Dates are epoch milliseconds. A value that cannot be read as a long throws and
                // ends stage one at this point.
                this.setStartDate(new Date(json.getLong("start_date")));
            }
            if (json.has("created_at")) {
                this.setCreatedAt(new Date(json.getLong("created_at")));
            }
            if (json.has("end_date")) {
                this.setEndDate(new Date(json.getLong("end_date")));
            }
            if (json.has("created_by")) {
                this.setCreatedBy(json.getString("created_by"));
            }
            if (json.has("language")) {
                this.setLanguage(json.optString("language", null));
            }
            if (json.has("admin_info")) {
                this.setAdminInfo(json.getJSONObject("admin_info"));
            }
            if (json.has("last_activity_date")) {
                this.setLastActivityDate(new Date(json.getLong("last_activity_date")));
            }
            if (json.has("is_admin")) {
                this.setAdmin(json.getBoolean("is_admin"));
            }
            if (json.has("is_owner")) {
                this.setOwner(json.getBoolean("is_owner"));
            }
            if (json.has("is_moderator")) {
                this.setModerator(json.getBoolean("is_moderator"));
            }
            if (json.has("is_member")) {
                this.setMember(json.getBoolean("is_member"));
            }
            if (json.has("is_ghost")) {
                this.setGhost(json.getBoolean("is_ghost"));
            }
            if (json.has("is_disabled")) {
                this.setDisabled(json.getBoolean("is_disabled"));
            }
            if (json.has("is_closed")) {
                this.setClosed(json.getBoolean("is_closed"));
            }
            if (json.has("is_unlocked")) {
                this.setUnlocked(json.getBoolean("is_unlocked"));
            }
            if (json.has("cover_url")) {
                this.setCoverUrl(json.getString("cover_url"));
            }
            if (json.has("cover_thumb_url")) {
                this.setCoverThumbUrl(json.getString("cover_thumb_url"));
            }
            if (json.has("pins_count")) {
                this.setPinsCount(json.getInt("pins_count"));
            }
            if (json.has("class_photo_url")) {
                this.setClassPhotoUrl(json.getString("class_photo_url"));
            }
            if (json.has("class_photo_thumb_url")) {
                this.setClassPhotoThumbUrl(json.getString("class_photo_thumb_url"));
            }
            if (json.has("comfort_parent")) {
                this.setComfortParent(json.getBoolean("comfort_parent"));
            }
            if (json.has("licenceID")) {
                this.setLicenceID(json.getString("licenceID"));
            }
            if (json.has("plan")) {
                // valueOf needs an exact enum name. Anything else throws IllegalArgumentException,
                // which the catch below handles, and every later scalar key is then skipped.
                this.setPlan(KRKlassPlan.valueOf(json.getString("plan")));
            }
            if (json.has("licence_status")) {
                this.setLicenceStatus(KRLicenceStatus.valueOf(json.getString("licence_status")));
            }
            if (json.has("rules")) {
                // optJSONObject returns null when 'rules' is not an object, and that null is
                // passed to the KRRule constructor as is.
                this.setRules(new KRRule(json.optJSONObject("rules")));
            }
            // Runs unconditionally. A partial payload without 'capacity', such as the klass
            // returned by mute or setCover, resets it to 0.
            this.setCapacity(json.optInt("capacity"));
            if (json.has("school")) {
                this.setSchool(new KRSchool(json.getJSONObject("school")));
            }
        } catch (Exception e) {
            // Stage-one failures are logged and not rethrown, so callers never see a parse error.
            // Fields set before the failure keep their new values.
            Log.w("KRKlass", "Could not read klass fields", e);
        }
        try {
            // Each collection is cleared just before it is refilled. The lookup by key inside the
            // loop therefore finds nothing, and every entry is built new. Objects held elsewhere
            // from the previous build are no longer in the map.
            this.students.clear();
            if (json.has("students")) {
                JSONObject objects = json.getJSONObject("students");
                Iterator<String> objectIterator = objects.keys();
                while (objectIterator.hasNext()) {
                    try {
                        String key = objectIterator.next();
                        KRStudent student = students.get(key);
                        if (student != null) {
                            student.build(objects.getJSONObject(key));
                        } else {
                            student = new KRStudent(objects.getJSONObject(key));
                            students.put(key, student);
                        }
                        // Back-reference so each KRStudent can reach the klass it belongs to.
                        student.setKlass(this);
                    } catch (JSONException e) {
                        // An entry that is not a JSON object is skipped, and the remaining entries
                        // still load.
                        continue;
                    }
                }
            }
            this.albums.clear();
            if (json.has("albums")) {
                JSONObject objects = json.getJSONObject("albums");
                Iterator<String> objectIterator = objects.keys();
                while (objectIterator.hasNext()) {
                    try {
                        String key = objectIterator.next();
                        KRKlassAlbum album = albums.get(key);
                        if (album != null) {
                            album.build(objects.getJSONObject(key));
                        } else {
                            album = new KRKlassAlbum(objects.getJSONObject(key));
                            albums.put(key, album);
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
            this.lists.clear();
            if (json.has("lists")) {
                JSONObject objects = json.getJSONObject("lists");
                Iterator<String> objectIterator = objects.keys();
                while (objectIterator.hasNext()) {
                    try {
                        String key = objectIterator.next();
                        KRKlassList list = lists.get(key);
                        if (list != null) {
                            list.build(objects.getJSONObject(key));
                        } else {
                            list = new KRKlassList(objects.getJSONObject(key));
                            lists.put(key, list);
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
            this.listStudents.clear();
            if (json.has("list_students")) {
                JSONObject objects = json.getJSONObject("list_students");
                Iterator<String> objectIterator = objects.keys();
                while (objectIterator.hasNext()) {
                    try {
                        String key = objectIterator.next();
                        KRKlassStudent student = listStudents.get(key);
                        if (student != null) {
                            student.build(objects.getJSONObject(key));
                        } else {
                            student = new KRKlassStudent(objects.getJSONObject(key));
                            listStudents.put(key, student);
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
            // members is rebuilt last among the collections because refreshActiveMembers, and the
            // getMember call inside it, must read the new map.
            this.members.clear();
            if (json.has("members")) {
                JSONObject users = json.getJSONObject("members");
                Iterator<String> userIterator = users.keys();
                while (userIterator.hasNext()) {
                    try {
                        String key = userIterator.next();
                        KRMember member = members.get(key);
                        if (member != null) {
                            member.build(users.getJSONObject(key));
                        } else {
                            member = new KRMember(users.getJSONObject(key));
                            members.put(key, member);
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
            // Must follow the members rebuild. If an earlier collection throws, control jumps to
            // the catch and activeMembers is not refreshed. Collections after the failing one keep
            // their old contents, because each is cleared only when its turn comes.
            this.refreshActiveMembers();
        } catch (Exception e) {
            Log.w("KRKlass", "Could not read klass collections", e);
        }
    }

    public boolean canEdit() {
        // Full edit rights need all of these: a klass that is not closed, ghost or disabled; a
        // current member who is a teacher or administration; and the admin or owner flag.
        // canEditSoft also accepts the moderator flag.
        return !isClosed && !isGhost && !isDisabled && getMember() != null && (getMember().isTeacher() || getMember().isAdministration()) && (isAdmin() || isOwner());
    }

    public boolean canEditSoft() {
        return !isClosed && !isGhost && !isDisabled && getMember() != null && (getMember().isTeacher() || getMember().isAdministration()) && (isAdmin() || isOwner() || isModerator());
    }

    public boolean canContactTeacher() {
        // Only a member whose KRMember reports isParent may contact the teacher, and only while
        // the klass is open, not ghost and not disabled.
        return !isClosed && !isGhost && !isDisabled && getMember() != null && getMember().isParent();
    }

    public boolean canDelete() {
        // Ownership alone decides; the closed, ghost and disabled states are not considered.
        return isOwner();
    }

    public boolean canPost() {
        if (!isClosed && !isGhost && !isDisabled) {
            return this.isOwner || this.isAdmin || this.isModerator;
        } else {
            return false;
        }
    }

    public boolean canComment() {
        if (!isClosed && !isGhost && !isDisabled) {
            // In an active klass, owners, admins and moderators may always comment. Everyone else
            // depends on the 'comment' setting, which defaults to true.
            if (isOwner || isAdmin || isModerator) {
                return true;
            }
            return getComment();
        } else {
            return false;
        }
    }

    public static KRKlass insertOrUpdate(String id, JSONObject json) {
        // Keeps one shared instance per id in KRClient's klass map. An existing object is rebuilt
        // in place, so references held elsewhere stay valid and see the new data.
        KRKlass item = KRClient.getInstance().getKlasses().get(id);
        if (item == null) {
            item = new KRKlass(json);
            KRClient.getInstance().getKlasses().put(id, item);
        } else {
            item.build(json);
        }
        return item;
    }

    public static void insertOrUpdateAll(JSONObject json) {
        // Purges by default, so cached klasses missing from json are removed.
        insertOrUpdateAll(json, true);
    }

    public static void insertOrUpdateAll(final JSONObject json, boolean purge) {
        // Upserts every entry of a JSON object keyed by klass id. The set starts with every cached
        // id and loses each id that is upserted, so what remains is what to purge. Example: cache
        // {a, b, c} and json {a, c} leave {b}, which is removed when purge is true.
        Set<String> group = new HashSet<>();
        group.addAll(KRClient.getInstance().getKlasses().keySet());
        Iterator<String> objectIterator = json.keys();
        while (objectIterator.hasNext()) {
            try {
                String key = objectIterator.next();
                insertOrUpdate(key, json.getJSONObject(key));
                // Reached only after a successful upsert. An id whose value is not a JSON object
                // therefore stays in the set and is removed when purge is true.
                group.remove(key);
            } catch (JSONException e) {
                continue;
            }
        }

        if (purge) {
            for (String key : group) {
                KRClient.getInstance().removeKlass(key);
            }
        }
    }

    public static void checkKey(String key, KRApiHandler handler) {
        // Sends the key to klass.check_key and passes the response straight to the caller's
        // handler. No local state changes.
        RequestParams params = new RequestParams();
        params.put("key", key);

        KRClient.getInstance().postAPI("klass.check_key", params, handler);
    }

    public static void getInfo(final String key, final KRApiHandler<KRJoinRequest> handler) {
        RequestParams params = new RequestParams();
        params.put("key", key);

        KRClient.getInstance().postAPI("klass.get_info", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                // Builds a join preview from the response without touching the cache. The owner's
                // name is first and last name joined by a space, so two missing parts yield a
                // single space.
                KRJoinRequest request = new KRJoinRequest();
                request.setKlassKey(key);
                request.setKlassNaturalName(content.optString("klass_name"));
                request.setUserFullname(content.optJSONObject("klass_owner").optString("first_name") + " " + content.optJSONObject("klass_owner").optString("last_name"));

                if (handler != null) {
                    handler.onSuccess(request);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.delete", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                // Removes the klass from the client cache before firing the event, so listeners
                // that rebuild their lists no longer find it.
                KRClient.getInstance().removeKlass(getId());
                KRClient.getInstance().triggerEvent(KREvent.klass_deleted);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void leave(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.leave", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                // Same local cleanup and klass_deleted event as delete, although the server action
                // is klass.leave.
                KRClient.getInstance().removeKlass(getId());
                KRClient.getInstance().triggerEvent(KREvent.klass_deleted);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void close(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.close", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                // Only the local closed flag changes; the rest of the klass is not reloaded.
                // open() mirrors this with false and klass_open.
                setClosed(true);
                KRClient.getInstance().triggerEvent(KREvent.klass_closed);
                if (handler != null) {
                    handler.onSuccess();
                }

            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }

            }
        });
    }

    public void open(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.open", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                setClosed(false);
                KRClient.getInstance().triggerEvent(KREvent.klass_open);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void mark(KRApiHandler handler) {
        // Posts only the klass id and reports success without touching any local counter.
        // markNotification, markNotificationKlasswork and ignoreNotificationKlasswork follow the
        // same pattern with their own actions.
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.mark", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
    }

    public void markNotification(KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.mark_notification", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
    }

    public void markNotificationKlasswork(KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.mark_notification_klasswork", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
    }

    public void ignoreNotificationKlasswork(KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.ignore_notification_klasswork", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
    }

    public void mergeStudents(String first, String second, final KRApiHandler handler) {
        // first and second identify the two students merged on the server, sent alongside klassID.
        RequestParams params = new RequestParams();

        params.put("klassID", getId());
        params.put("first", first);
        params.put("second", second);

        KRClient.getInstance().postAPI("klass.merge_students", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("klass")) {
                    String key = ((JSONObject) content.get("klass")).optString("id");
                    if (key != null) {
                        // The upsert goes through the cache, so this object is itself updated only
                        // if it is the cached instance for that id.
                        KRKlass.insertOrUpdate(key, (JSONObject) content.get("klass"));
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
                // klass_edited fires after the caller's handler has run.
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void save(final KRApiHandler handler) {
        // Inserts when id is null and updates otherwise, serializing the whole klass into one JSON
        // string under 'klass'. startDate and endDate must be non-null: getTime() on null throws
        // NullPointerException, which the JSONException catch below does not cover.
        final boolean insert = getId() == null;
        RequestParams params = new RequestParams();
        JSONObject kl = new JSONObject();
        try {
            kl.put("natural_name", this.getName());
            kl.put("key", this.getKey());
            kl.put("organization", this.getOrganization());
            kl.put("organization_zip", this.getOrganizationZip());
            kl.put("capacity", this.getCapacity());
            kl.put("language", this.getLanguage());
            kl.put("infos", this.getInfos());
            kl.put("settings", this.getSettings());
            kl.put("admin_info", this.getAdminInfo());
            kl.put("start_date", this.getStartDate().getTime());
            kl.put("end_date", this.getEndDate().getTime());

            if (this.school != null) {
                // Only the school's id is sent.
                kl.put("school_id", this.getSchool().id);
            }

            params.put("klass", kl.toString());
            if (!insert) {
                params.put("id", this.getId());
            }
            KRClient.getInstance().postAPI(insert ? "klass.insert" : "klass.update", params, new KRApiHandler<HashMap>() {
                @Override
                public void onSuccess(HashMap content) {
                    try {
                        if (content.containsKey("users")) {
                            // Users in the response are stored before the klass, so lookups such
                            // as getCreatedByUser can find them once the klass is upserted.
                            KRUser.insertOrUpdateAll((JSONObject) content.get("users"), false);
                        }
                        if (content.containsKey("klass")) {
                            // On insert the cache has no entry for the new id, so insertOrUpdate
                            // creates a separate KRKlass. This object receives only the new id,
                            // not the rest of the server data.
                            KRKlass kl = KRKlass.insertOrUpdate(((JSONObject) content.get("klass")).getString("id"), (JSONObject) content.get("klass"));
                            if (insert) {
                                setId(kl.getId());
                            }
                        }
                        if (handler != null) {
                            handler.onSuccess();
                        }
                        // klass_created is fired for updates as well as inserts.
                        KRClient.getInstance().triggerEvent(KREvent.klass_created);
                    } catch (JSONException e1) {
                    }
                }

                @Override
                public void onError(KRException e) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                }
            });
        } catch (JSONException e) {

        }
    }

    public void setCover(Bitmap cover, String cachePath, final KRApiHandler handler) {
        // Compresses the bitmap to JPEG at quality 80 in memory and attaches it under 'cover'. The
        // file is named "cover" plus the klass id plus ".jpg", with cachePath set as its path.
        // Errors while preparing the upload are swallowed, and the request is still sent with
        // whatever params were added.
        RequestParams params = new RequestParams();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            cover.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            KRFile file = new KRFile();
            file.setData(stream.toByteArray());
            file.setPath(cachePath);
            file.setFileName("cover" + this.getId() + ".jpg");
            file.setName("cover");
            file.setMimeType("image/jpeg");
            params.put("cover", file.toFile());
            params.put("id", this.getId());
        } catch (Exception e) {

        }
        KRClient.getInstance().postAPI("klass.set_cover_image", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("klass")) {
                    // Applies the response to this object and then to the cached instance for the
                    // same id. When they are the same object, it is simply built twice.
                    build((JSONObject) content.get("klass"));
                    KRClient.getInstance().getKlasses().get(getId()).build((JSONObject) content.get("klass"));
                }
                if (handler != null) {
                    handler.onSuccess();
                }
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void removeCover(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        try {
            params.put("id", this.getId());
        } catch (Exception e) {

        }
        KRClient.getInstance().postAPI("klass.remove_cover", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("klass")) {
                    build((JSONObject) content.get("klass"));
                    KRClient.getInstance().getKlasses().get(getId()).build((JSONObject) content.get("klass"));
                    // After the rebuild, the cached instance's cover URLs are forced to null
                    // because build overwrites them only when the response includes those keys.
                    KRClient.getInstance().getKlasses().get(getId()).setCoverThumbUrl(null);
                    KRClient.getInstance().getKlasses().get(getId()).setCoverUrl(null);
                }
                if (handler != null) {
                    handler.onSuccess();
                }
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void setClassPhoto(Bitmap classPhoto, String cachePath, final KRApiHandler handler) {
        // Same upload flow as setCover under the 'classphoto' field. Here cachePath is passed
        // through setCacheDir rather than setPath, and the file name starts with "classphoto".
        RequestParams params = new RequestParams();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            classPhoto.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            KRFile file = new KRFile();
            file.setData(stream.toByteArray());
            file.setFileName("classphoto" + this.getId() + ".jpg");
            file.setName("classphoto");
            file.setCacheDir(cachePath);
            file.setMimeType("image/jpeg");
            params.put("classphoto", file.toFile());
            params.put("id", this.getId());
        } catch (Exception e) {

        }
        KRClient.getInstance().postAPI("klass.set_class_photo", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("klass")) {
                    build((JSONObject) content.get("klass"));
                    KRClient.getInstance().getKlasses().get(getId()).build((JSONObject) content.get("klass"));
                }
                if (handler != null) {
                    handler.onSuccess();
                }
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public HashMap<String, KRKlassInvite> getInvites() {
        return invites;
    }

    public void setInvites(HashMap<String, KRKlassInvite> invites) {
        this.invites = invites;
    }

    public void getInvites(final KRApiHandler handler) {
        // Loads invites from klass_invite.list. The map is replaced only when the response has
        // 'invites'. Each invite is keyed by its own id, so a repeated id keeps the last one, and
        // entries that fail to parse are skipped.
        RequestParams params = new RequestParams();
        params.put("klassID", this.getId());
        KRClient.getInstance().postAPI("klass_invite.list", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("invites")) {
                    // Uses a new map rather than clear(), so a map obtained earlier from
                    // getInvites() is left untouched.
                    invites = new HashMap<String, KRKlassInvite>();
                    JSONArray invitesJSON = (JSONArray) content.get("invites");
                    for (int i = 0; i < invitesJSON.length(); i++) {
                        try {
                            JSONObject inviteJSON = invitesJSON.getJSONObject(i);
                            KRKlassInvite invite = new KRKlassInvite(inviteJSON);
                            invites.put(invite.getId(), invite);

                        } catch (JSONException e) {

                        }
                    }
                }
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void klassworkHistory(Date from, final KRApiDoubleHandler<HashMap<String, KRKlasswork>, Boolean> handler) {
        // Convenience overloads: no filter means KRKlassworkFilter.all, and no subject is sent.
        this.klassworkHistory(KRKlassworkFilter.all, null, from, handler);
    }

    public void klassworkHistory(KRKlassworkFilter filter, Date from, final KRApiDoubleHandler<HashMap<String, KRKlasswork>, Boolean> handler) {
        this.klassworkHistory(filter, null, from, handler);
    }

    public void klassworkHistory(KRKlassworkFilter filter, String subject, Date from, final KRApiDoubleHandler<HashMap<String, KRKlasswork>, Boolean> handler) {
        // Requests one page of klassworks, sending from as epoch milliseconds and defaulting to
        // now. Each item goes through KRKlasswork.insertOrUpdate so cached objects are reused. The
        // handler receives the page together with a more-results flag.
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        params.put("filter", filter.name());
        params.put("from", from != null ? from.getTime() : new Date().getTime());
        if (subject != null) {
            params.put("subjectID", subject);
        }
        KRClient.getInstance().postAPI("klass.klassworks", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                boolean moreResults = false;
                HashMap<String, KRKlasswork> data = new HashMap<>();
                if (content.containsKey("klassworks")) {
                    JSONObject klassworksJSON = (JSONObject) content.get("klassworks");
                    Iterator<String> klassworkIterator = klassworksJSON.keys();
                    while (klassworkIterator.hasNext()) {
                        try {
                            // True when the page holds more than 10 entries: 11 entries give true
                            // and exactly 10 give false. An empty page never enters the loop and
                            // stays false.
                            moreResults = klassworksJSON.length() > 10 ? true : false;
                            String id = klassworkIterator.next();
                            KRKlasswork item = KRKlasswork.insertOrUpdate(getId(), id, klassworksJSON.getJSONObject(id));
                            // JSON keys are unique, so this check always finds nothing and each id
                            // is added once.
                            if (data.get(id) == null) {
                                data.put(id, item);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess(data, moreResults);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }


    public void postHistory(Date from, final KRApiDoubleHandler<HashMap<String, KRPost>, Boolean> handler) {
        this.postHistory(KRPostFilter.all, null, from, handler);
    }

    public void postHistory(KRPostFilter filter, Date from, final KRApiDoubleHandler<HashMap<String, KRPost>, Boolean> handler) {
        this.postHistory(filter, null, from, handler);
    }

    public void postHistory(KRPostFilter filter, String album, Date from, final KRApiDoubleHandler<HashMap<String, KRPost>, Boolean> handler) {
        // Same paging as klassworkHistory, against klass.history and optionally limited to one
        // album. It also tracks the oldest post date seen.
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        params.put("filter", filter.name());
        params.put("from", from != null ? from.getTime() : new Date().getTime());
        if (album != null) {
            params.put("albumID", album);
        }
        KRClient.getInstance().postAPI("klass.history", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap content) {
                boolean moreResults = false;
                HashMap<String, KRPost> data = new HashMap<>();
                if (content.containsKey("posts")) {
                    JSONObject postsJSON = (JSONObject) content.get("posts");
                    Iterator<String> contentIterator = postsJSON.keys();
                    while (contentIterator.hasNext()) {
                        try {
                            moreResults = postsJSON.length() > 10 ? true : false;
                            String id = contentIterator.next();
                            KRPost item = KRPost.insertOrUpdate(getId(), id, postsJSON.getJSONObject(id));
                            if (data.get(id) == null) {
                                data.put(id, item);
                            }

                            // Keeps the smallest timestamp seen. With lastPostDate at 500 and a
                            // post at 300, it moves to 300; a later post at 700 leaves it at 300.
                            if (getLastPostDate() == null || item.getDate().getTime() < getLastPostDate().getTime()) {
                                setLastPostDate(item.getDate());
                            }
                            if (item.getKlass() == null) {
                                // A post that resolves no klass gets this klass's id attached, so
                                // later lookups can reach it.
                                item.setKlassID(KRKlass.this.id);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess(data, moreResults);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadPost(final String postID, final KRApiHandler<KRPost> handler) {
        // A post already in posts is rebuilt in place, and that instance is returned. Otherwise a
        // new KRPost is returned without being added to posts. Nothing reaches the handler when
        // the response lacks 'post'.
        RequestParams params = new RequestParams();
        params.put("postID", postID);
        params.put("klassID", this.getId());

        KRClient.getInstance().postAPI("klass.load_post", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("post")) {
                    JSONObject post = (JSONObject) content.get("post");
                    if (KRKlass.this.getPosts().get(postID) != null) {
                        KRKlass.this.getPosts().get(postID).build(post);

                        if (handler != null) {
                            handler.onSuccess(KRKlass.this.getPosts().get(postID));
                        }
                    } else {

                        if (handler != null) {
                            handler.onSuccess(new KRPost(post));
                        }
                    }

                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadKlasswork(final String klassworkID, final KRApiHandler<KRKlasswork> handler) {
        // Unlike loadPost, a klasswork not yet cached is stored in klassworks, so the handler
        // always receives the cached instance.
        RequestParams params = new RequestParams();
        params.put("klassworkID", klassworkID);
        params.put("klassID", this.getId());

        KRClient.getInstance().postAPI("klass.load_klasswork", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("klasswork")) {
                    JSONObject klasswork = (JSONObject) content.get("klasswork");
                    if (KRKlass.this.getKlassworks().get(klassworkID) != null) {
                        KRKlass.this.getKlassworks().get(klassworkID).build(klasswork);
                    } else {
                        KRKlass.this.getKlassworks().put(klassworkID, new KRKlasswork(klasswork));
                    }

                    if (handler != null) {
                        handler.onSuccess(KRKlass.this.getKlassworks().get(klassworkID));
                    }
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void requestHistory(Date from, final KRApiDoubleHandler<HashMap<String, KRRequest>, Boolean> handler) {
        // Defaults to KRRequestFilter.all.
        this.requestHistory(KRRequestFilter.all, from, handler);
    }

    public void requestHistory(KRRequestFilter filter, Date from, final KRApiDoubleHandler<HashMap<String, KRRequest>, Boolean> handler) {
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        params.put("filter", filter.name());
        params.put("from", from != null ? from.getTime() : new Date().getTime());
        KRClient.getInstance().postAPI("klass.requests", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                boolean moreResults = false;
                HashMap<String, KRRequest> data = new HashMap<>();

                if (content.containsKey("requests")) {
                    JSONObject requestsJSON = (JSONObject) content.get("requests");
                    Iterator<String> requestIterator = requestsJSON.keys();
                    while (requestIterator.hasNext()) {
                        try {
                            moreResults = requestsJSON.length() > 10 ? true : false;
                            String id = requestIterator.next();
                            KRRequest item = KRRequest.insertOrUpdate(getId(), id, requestsJSON.getJSONObject(id));
                            if (data.get(id) == null) {
                                data.put(id, item);
                            }

                            // Same oldest-date tracking as postHistory, applied to requests and
                            // lastRequestDate.
                            if (getLastRequestDate() == null || item.getDate().getTime() < getLastRequestDate().getTime()) {
                                setLastRequestDate(item.getDate());
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess(data, moreResults);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadRequest(final String requestID, final KRApiHandler<KRRequest> handler) {
        // Sends only requestID, without the klass id. Caching works as in loadPost: a known
        // request is rebuilt, an unknown one is returned uncached.
        RequestParams params = new RequestParams();
        params.put("requestID", requestID);

        KRClient.getInstance().postAPI("klass.load_request", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("request")) {
                    JSONObject request = (JSONObject) content.get("request");
                    if (KRKlass.this.getRequests().get(requestID) != null) {
                        KRKlass.this.getRequests().get(requestID).build(request);

                        if (handler != null) {
                            handler.onSuccess(KRKlass.this.getRequests().get(requestID));
                        }
                    } else {
                        if (handler != null) {
                            handler.onSuccess(new KRRequest(request));
                        }
                    }

                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void commentHistory(KRCommentFilter filter, Date from, final KRApiHandler<ArrayList<Object>> handler) {
        // The result is a two-element list: index 0 holds an ArrayList of KRComment and index 1 a
        // Boolean. Comments are built fresh and not cached.
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        params.put("filter", filter.name());
        params.put("from", from != null ? from.getTime() : new Date().getTime());
        KRClient.getInstance().postAPI("klass.comments", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                boolean moreResults = false;
                ArrayList<KRComment> data = new ArrayList<>();
                if (content.containsKey("comments")) {
                    JSONObject commentsJSON = (JSONObject) content.get("comments");
                    Iterator<String> commentIterator = commentsJSON.keys();
                    while (commentIterator.hasNext()) {
                        try {
                            // Set as soon as any key is iterated, so any non-empty page reports
                            // more results. The other history methods instead use the more-than-10
                            // rule.
                            moreResults = true;
                            String id = commentIterator.next();
                            KRComment item = new KRComment(commentsJSON.getJSONObject(id));
                            data.add(item);
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }
                ArrayList<Object> result = new ArrayList<>();
                result.add(data);
                result.add(moreResults);

                if (handler != null) {
                    handler.onSuccess(result);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void commentKlassworkHistory(KRCommentFilter filter, Date from, final KRApiHandler<ArrayList<Object>> handler) {
        // Same as commentHistory but against klass.klasswork_comments, with the same two-element
        // result.
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        params.put("filter", filter.name());
        params.put("from", from != null ? from.getTime() : new Date().getTime());
        KRClient.getInstance().postAPI("klass.klasswork_comments", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                boolean moreResults = false;
                ArrayList<KRComment> data = new ArrayList<>();
                if (content.containsKey("comments")) {
                    JSONObject commentsJSON = (JSONObject) content.get("comments");
                    Iterator<String> commentIterator = commentsJSON.keys();
                    while (commentIterator.hasNext()) {
                        try {
                            moreResults = true;
                            String id = commentIterator.next();
                            KRComment item = new KRComment(commentsJSON.getJSONObject(id));
                            data.add(item);
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }
                ArrayList<Object> result = new ArrayList<>();
                result.add(data);
                result.add(moreResults);

                if (handler != null) {
                    handler.onSuccess(result);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void refreshActiveMembers() {
        // Rebuilds activeMembers from members. Disabled roles are always dropped, and ghost
        // members are kept only when the current user's member is admin or owner. Example: one
        // teacher, one ghost and one disabled member give two entries for an admin viewer and one
        // for anyone else.
        activeMembers.clear();
        for (KRMember member : this.members.values()) {
            if (member.getRole() != KRMemberRole.disabled) {
                // getMember is evaluated again for each member. It reads members, so this method
                // must run after members is complete.
                if (getMember().isAdmin() || getMember().isOwner()) {
                    activeMembers.put(member.getId(), member);
                } else if (!member.isGhost()) {
                    activeMembers.put(member.getId(), member);
                }
            }
        }
    }

    public void resetPosts() {
        // Also clears lastPostDate, so the next postHistory run records a fresh oldest date.
        this.posts.clear();
        this.setLastPostDate(null);
    }

    public void resetKlassworks() {
        this.klassworks.clear();
    }

    public void resetRequests() {
        // Clears requests and lastRequestDate together, for the same reason as resetPosts.
        this.requests.clear();
        this.setLastRequestDate(null);
    }

    public void changeRole(final KRMember member, final KRMemberRole role, final KRApiHandler handler) {
        // Members are identified by username. On success the role is set locally and activeMembers
        // is refreshed before the event, so listeners see the filtered set.
        RequestParams params = new RequestParams();
        params.put("role", role.name());
        params.put("username", member.getUsername());
        params.put("id", this.getId());

        KRClient.getInstance().postAPI("klass.change_role", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                member.setRole(role);
                refreshActiveMembers();
                HashMap<String, Object> body = new HashMap<>();
                body.put("klass", KRKlass.this);
                KRClient.getInstance().triggerEvent(KREvent.member_role_changed, body);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void approveComment(final KRComment comment, final KRApiHandler handler) {
        // Approves by the comment's id. The post's comment count and comment data are refreshed
        // only if the post named by 'postID' is loaded in posts; the unprocessed counter drops
        // either way.
        RequestParams params = new RequestParams();
        params.put("id", comment.id);

        KRClient.getInstance().postAPI("klass.approve_comment", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                comment.setValid(true);
                if (getPosts().containsKey(content.optString("postID", ""))) {
                    KRPost post = getPosts().get(content.optString("postID"));
                    post.setCommentsCount(content.optInt("comments_count"));
                    comment.build(content.optJSONObject("comment"));
                    HashMap<String, Object> body = new HashMap<>();
                    body.put("postID", post.getId());
                    body.put("klassID", KRKlass.this.getId());
                    body.put("comment", comment);
                    KRClient.getInstance().triggerEvent(KREvent.post_comment, body);
                }
                // Written directly rather than through setUnprocessedComments, so counts_updated
                // is fired explicitly on the next line. Math.max keeps the counter at 0 or above:
                // 3 becomes 2 and 0 stays 0.
                unprocessedComments = Math.max(unprocessedComments - 1, 0);
                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void rejectComment(final KRComment comment, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        // Rejection deletes the comment through post.delete_comment, using the post id and comment
        // id.
        params.put("postID", comment.getPostID());
        params.put("commentID", comment.id);

        KRClient.getInstance().postAPI("post.delete_comment", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                comment.setValid(true);
                if (getPosts().containsKey(comment.getPostID())) {
                    KRPost post = getPosts().get(comment.getPostID());
                    post.setCommentsCount(content.optInt("comments_count"));
                    // Drops the comment from the loaded post's comments and broadcasts its id with
                    // post_comment_deleted.
                    post.getComments().remove(comment.id);
                    HashMap<String, Object> body = new HashMap<>();
                    body.put("postID", post.getId());
                    body.put("klassID", KRKlass.this.getId());
                    body.put("commentID", comment.getId());
                    KRClient.getInstance().triggerEvent(KREvent.post_comment_deleted, body);
                }
                unprocessedComments = Math.max(unprocessedComments - 1, 0);
                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void removeMember(final KRMember member, final KRApiHandler handler) {
        // Sends username and klass id. On success the member is marked disabled locally instead of
        // deleted, so it stays in members while refreshActiveMembers drops it from activeMembers.
        RequestParams params = new RequestParams();
        params.put("username", member.getUsername());
        params.put("id", this.getId());

        KRClient.getInstance().postAPI("klass.remove_member", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                member.setRole(KRMemberRole.disabled);
                refreshActiveMembers();
                HashMap<String, Object> body = new HashMap<>();
                body.put("klass", KRKlass.this);
                KRClient.getInstance().triggerEvent(KREvent.member_removed, body);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void mute(final boolean mute, final KRApiHandler handler) {
        // Sends the flag as 'mute' with klassID, rebuilds from the returned klass, then sets the
        // flag on the current member.
        RequestParams params = new RequestParams();
        params.put("mute", mute);
        params.put("klassID", this.getId());

        KRClient.getInstance().postAPI("klass.mute", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                KRKlass.this.build((JSONObject) content.get("klass"));
                // Must come after build. build clears members and creates new KRMember objects, so
                // a flag set earlier would land on a discarded instance.
                KRKlass.this.getMember().setMute(mute);
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void addAvailabilities(final Date from, final Date to, final Date timeFrom, final Date timeTo, final int duration, final int buffer, final ArrayList<Integer> days, boolean email, final KRApiHandler<int[]> handler) {
        // buffer is sent as 'pause' and days as a JSON array string. Dates and times go as epoch
        // milliseconds, and email is sent as 'notify'. On success availability_update fires,
        // because no availability data is cached here.
        RequestParams params = new RequestParams();
        params.put("id", getId());
        params.put("duration", duration);
        params.put("pause", buffer);
        params.put("days", new JSONArray(days).toString());
        params.put("from_date", from.getTime());
        params.put("to_date", to.getTime());
        params.put("from_time", timeFrom.getTime());
        params.put("to_time", timeTo.getTime());
        params.put("notify", email);

        KRClient.getInstance().postAPI("klass.add_availabilities", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                // Example: a response with added 5 and conflicted 1 yields {5, 1}. Missing keys
                // give 0.
                int[] response = {content.optInt("added"), content.optInt("conflicted")};

                KRClient.getInstance().triggerEvent(KREvent.availability_update);
                if (handler != null) {
                    handler.onSuccess(response);
                }

            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void addAvailabilitiesNew(final Date from, final Date to, final ArrayList<Integer> days, final Date repeatEnds, boolean email, final KRApiHandler<int[]> handler) {
        // Variant without time-of-day bounds or slot sizes. from and to carry the full range, and
        // repetitionEnds is sent only when repeatEnds is given.
        RequestParams params = new RequestParams();
        params.put("id", getId());
        params.put("days", new JSONArray(days).toString());
        params.put("from_date", from.getTime());
        params.put("to_date", to.getTime());
        params.put("notify", email);
        if (repeatEnds != null) {
            // Moves repeatEnds to 23:59:59 of its own day in the default time zone and keeps its
            // milliseconds. A value at 10:15:30.250 becomes 23:59:59.250 that same day, so the
            // whole last day is included.
            params.put("repetitionEnds", new DateTime(repeatEnds).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).toDate().getTime());
        }

        KRClient.getInstance().postAPI("klass.add_availabilities_new", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                int[] response = {content.optInt("added"), content.optInt("conflicted")};

                KRClient.getInstance().triggerEvent(KREvent.availability_update);
                if (handler != null) {
                    handler.onSuccess(response);
                }

            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void removeAvailabilities(final Date from, final Date to, final ArrayList<Integer> days, boolean email, final KRApiHandler handler) {
        // Sends the range, the day numbers as a JSON array string and the notify flag. Success
        // only fires availability_update and calls the handler.
        RequestParams params = new RequestParams();
        params.put("id", getId());
        params.put("from_date", from.getTime());
        params.put("to_date", to.getTime());
        params.put("days", new JSONArray(days).toString());
        params.put("notify", email);

        KRClient.getInstance().postAPI("klass.remove_availabilities", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                KRClient.getInstance().triggerEvent(KREvent.availability_update);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void removeAvailability(final String id, boolean email, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        // Here id is the availability id; the klass goes as klassID.
        params.put("id", id);
        params.put("klassID", getId());
        params.put("notify", email);

        KRClient.getInstance().postAPI("klass.remove_availability", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                KRClient.getInstance().triggerEvent(KREvent.availability_update);
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void getAvailabilities(Date from, Date to, final KRApiHandler handler) {
        // Loads with no user or request filter.
        this.getAvailabilities(null, from, to, null, handler);
    }

    public void getAvailabilities(String userID, final Date from, final Date to, String requestID, final KRApiHandler<ArrayList<KRAvailability>> handler) {
        // from and to are required; userID and requestID are sent only when non-null.
        // Availabilities arrive as an object keyed by id and are returned as a list in
        // key-iteration order, with no caching.
        RequestParams params = new RequestParams();
        params.put("id", getId());

        if (userID != null) {
            params.put("userID", userID);
        }
        if (requestID != null) {
            params.put("requestID", requestID);
        }

        params.put("from_date", from.getTime());
        params.put("to_date", to.getTime());

        KRClient.getInstance().postAPI("klass.load_availabilities", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                ArrayList<KRAvailability> response = new ArrayList<>();
                if (content.has("availabilities")) {
                    JSONObject availabilitiesJSON = content.optJSONObject("availabilities");
                    Iterator<String> availabilityIterator = availabilitiesJSON.keys();
                    while (availabilityIterator.hasNext()) {
                        String key = availabilityIterator.next();
                        KRAvailability availability = new KRAvailability(availabilitiesJSON.optJSONObject(key));
                        response.add(availability);
                    }
                }

                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public HashSet<KRStudent> getActiveStudents() {
        // Collects the students linked to any active member. The HashSet drops duplicates when two
        // members share a student, and keys not found in students are ignored.
        HashSet<KRStudent> list = new HashSet<>();
        for (KRMember mb : getActiveMembers().values()) {
            for (String key : mb.getStudents().keySet()) {
                if (getStudents().containsKey(key)) {
                    list.add(getStudents().get(key));
                }
            }
        }
        return list;
    }

    public int inSync() {
        // Returns the number of active students with no matching class list entry, or 0 when the
        // viewer is a parent. Example: 3 active students with 2 of them linked gives 1.
        if (getMember() != null && getMember().isParent()) {
            return 0;
        }

        int count = 0;
        for (KRStudent st : getActiveStudents()) {
            // Counts matching pairs, so a student linked by two list entries adds 2. With 3
            // students where one matches twice and another once, count is 3 and Math.max returns 0
            // rather than a negative value.
            for (KRKlassStudent ls : this.listStudents.values()) {
                if (st.getId().equalsIgnoreCase(ls.getParentID())) {
                    count++;
                }
            }
        }
        return Math.max(0, getActiveStudents().size() - count);
    }

    public ArrayList<KRStudent> getUnsyncStudents() {
        // Same matching as inSync, but returns the unmatched students themselves. A student counts
        // as synced once any list entry's parentID equals its id, ignoring case.
        ArrayList<KRStudent> list = new ArrayList<>();
        for (KRStudent st : getActiveStudents()) {
            boolean found = false;
            for (KRKlassStudent ls : this.listStudents.values()) {
                if (st.getId().equalsIgnoreCase(ls.getParentID())) {
                    found = true;
                }
            }
            if (!found) {
                list.add(st);
            }
        }
        return list;
    }

    public void linkStudent(String lsID, String stID, final KRApiHandler handler) {
        // Links class list entry lsID to student stID. The returned klass is upserted into the
        // cache, and klass_edited fires after the handler.
        RequestParams params = new RequestParams();
        params.put("klassID", getId());
        params.put("klassStudentID", lsID);
        params.put("studentID", stID);

        KRClient.getInstance().postAPI("klass.link_student", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res.has("klass")) {
                    String key = res.optJSONObject("klass").optString("id");
                    if (key != null) {
                        KRKlass.insertOrUpdate(key, res.optJSONObject("klass"));
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void unlinkStudent(String lsID, final KRApiHandler handler) {
        // Unlinks list entry lsID, with the same cache upsert and event order as linkStudent.
        RequestParams params = new RequestParams();
        params.put("klassID", getId());
        params.put("klassStudentID", lsID);

        KRClient.getInstance().postAPI("klass.unlink_student", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res.has("klass")) {
                    String key = res.optJSONObject("klass").optString("id");
                    if (key != null) {
                        KRKlass.insertOrUpdate(key, res.optJSONObject("klass"));
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void importStudents(ArrayList<String> stds, final KRApiHandler handler) {
        // Sends the student ids as a JSON array string. The klass in the response refreshes the
        // cache as in linkStudent.
        RequestParams params = new RequestParams();
        params.put("klassID", getId());
        params.put("students", new JSONArray(stds).toString());

        KRClient.getInstance().postAPI("klass.import_students", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res.has("klass")) {
                    String key = res.optJSONObject("klass").optString("id");
                    if (key != null) {
                        KRKlass.insertOrUpdate(key, res.optJSONObject("klass"));
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void syncStudents(final KRApiHandler handler) {
        // Replaces listStudents with the server's array, keyed by each entry's id. The map is
        // cleared even when 'students' is absent.
        RequestParams params = new RequestParams();
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.sync_students", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                listStudents.clear();
                if (res.has("students")) {
                    JSONArray items = res.optJSONArray("students");
                    for (int i = 0; i < items.length(); ++i) {
                        KRKlassStudent item = new KRKlassStudent(items.optJSONObject(i));
                        listStudents.put(item.getId(), item);
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }

            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void saveStudent(final KRKlassStudent student, final KRApiHandler handler) {
        // Uses klass.add_student when the student has no id and klass.update_student otherwise.
        // Name, dob string and gender are sent as one JSON string, and the id is added only for
        // updates.
        RequestParams params = new RequestParams();
        JSONObject json = new JSONObject();
        String api = "";

        try {
            json.put("first_name", student.getFirstName());
            json.put("last_name", student.getLastName());
            json.put("dob", student.getDOBString());
            json.put("gender", student.getGender());

            if (student.getId() == null) {
                api = "klass.add_student";
            } else {
                api = "klass.update_student";
                json.put("id", student.getId());
            }
        } catch (JSONException e) {

        }

        params.put("student", json.toString());
        params.put("klassID", getId());

        KRClient.getInstance().postAPI(api, params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (content.containsKey("student")) {
                    JSONObject student_new = (JSONObject) content.get("student");
                    student.build(student_new);
                    try {
                        // An existing list entry with the returned id is rebuilt in place.
                        // Otherwise the caller's object is stored, so after an add it becomes the
                        // cached entry.
                        if (listStudents.containsKey(student_new.getString("id"))) {
                            listStudents.get(student_new.getString("id")).build(student_new);
                        } else {
                            listStudents.put(student_new.getString("id"), student);
                        }
                        student.build(student_new);
                    } catch (JSONException e) {

                    }
                }
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void deleteStudent(final String student, final KRApiHandler handler) {
        // student is the class list entry id. On success it is removed from listStudents if
        // present.
        RequestParams params = new RequestParams();
        params.put("id", student);
        params.put("klassID", getId());
        JSONObject json = new JSONObject();

        KRClient.getInstance().postAPI("klass.delete_student", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (getListStudents().containsKey(student)) {
                    getListStudents().remove(student);
                }
                if (handler != null) {
                    handler.onSuccess();
                }

            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void saveAlbum(KRKlassAlbum album, final KRApiHandler handler) {
        // Adds when the album has no id and edits it otherwise. The response carries all albums
        // and replaces the local map.
        String api;
        RequestParams params = new RequestParams();
        if (album.getId() == null) {
            api = "klass.add_album";
        } else {
            api = "klass.edit_album";
            params.put("albumID", album.getId());
        }
        params.put("name", album.getName());
        params.put("description", album.getDescription());
        params.put("klassID", getId());


        KRClient.getInstance().postAPI(api, params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                // Cleared even when 'albums' is missing, which leaves an empty map. deleteAlbum
                // and loadAlbums refresh the map the same way.
                albums.clear();
                if (content.has("albums")) {
                    JSONObject albums_json = content.optJSONObject("albums");
                    Iterator<String> objectIterator = albums_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassAlbum album = albums.get(key);
                            if (album != null) {
                                album.build(albums_json.getJSONObject(key));
                            } else {
                                album = new KRKlassAlbum(albums_json.getJSONObject(key));
                                albums.put(key, album);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void deleteAlbum(String album, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("albumID", album);
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.delete_album", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                albums.clear();
                if (content.has("albums")) {
                    JSONObject albums_json = content.optJSONObject("albums");
                    Iterator<String> objectIterator = albums_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassAlbum album = albums.get(key);
                            if (album != null) {
                                album.build(albums_json.getJSONObject(key));
                            } else {
                                album = new KRKlassAlbum(albums_json.getJSONObject(key));
                                albums.put(key, album);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadAlbums(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.load_albums", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                albums.clear();
                if (content.has("albums")) {
                    JSONObject albums_json = content.optJSONObject("albums");
                    Iterator<String> objectIterator = albums_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassAlbum album = albums.get(key);
                            if (album != null) {
                                album.build(albums_json.getJSONObject(key));
                            } else {
                                album = new KRKlassAlbum(albums_json.getJSONObject(key));
                                albums.put(key, album);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadAlbum(String album, final KRApiHandler handler) {
        // Adds or replaces just this album, keyed by its own id, and leaves the other albums
        // alone. The handler gets no value.
        RequestParams params = new RequestParams();
        params.put("albumID", album);
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.load_album", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                if (content.has("album")) {
                    JSONObject album = content.optJSONObject("album");
                    KRKlassAlbum kr_album = new KRKlassAlbum(album);
                    albums.put(kr_album.getId(), kr_album);
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void saveList(KRKlassList list, final KRApiHandler handler) {
        // Same add-or-edit switch as saveAlbum. members is sent as a JSON array string, and the
        // response's full 'lists' object replaces the local map.
        String api;
        RequestParams params = new RequestParams();
        if (list.getId() == null) {
            api = "klass.add_list";
        } else {
            api = "klass.edit_list";
            params.put("listID", list.getId());
        }

        params.put("name", list.getName());
        params.put("isPrivate", list.isPrivate());
        params.put("klassID", getId());
        params.put("members", new JSONArray(list.getMembers()).toString());


        KRClient.getInstance().postAPI(api, params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                lists.clear();
                if (content.has("lists")) {
                    JSONObject content_json = content.optJSONObject("lists");
                    Iterator<String> objectIterator = content_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassList object = lists.get(key);
                            if (object != null) {
                                object.build(content_json.getJSONObject(key));
                            } else {
                                object = new KRKlassList(content_json.getJSONObject(key));
                                lists.put(key, object);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void deleteList(String list, final KRApiHandler handler) {
        // Deletes by list id. Like loadLists, it replaces the local lists with the response's full
        // set, or with nothing when 'lists' is absent.
        RequestParams params = new RequestParams();
        params.put("listID", list);
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.delete_list", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                lists.clear();
                if (content.has("lists")) {
                    JSONObject content_json = content.optJSONObject("lists");
                    Iterator<String> objectIterator = content_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassList object = lists.get(key);
                            if (object != null) {
                                object.build(content_json.getJSONObject(key));
                            } else {
                                object = new KRKlassList(content_json.getJSONObject(key));
                                lists.put(key, object);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadLists(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.load_lists", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                lists.clear();
                if (content.has("lists")) {
                    JSONObject content_json = content.optJSONObject("lists");
                    Iterator<String> objectIterator = content_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassList object = lists.get(key);
                            if (object != null) {
                                object.build(content_json.getJSONObject(key));
                            } else {
                                object = new KRKlassList(content_json.getJSONObject(key));
                                lists.put(key, object);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadList(String list, final KRApiHandler<KRKlassList> handler) {
        // The handler receives null when the response has no 'list'. Otherwise the list is stored
        // by its own id and returned.
        RequestParams params = new RequestParams();
        params.put("listID", list);
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.load_list", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                KRKlassList res = null;
                if (content.has("list")) {
                    JSONObject object = content.optJSONObject("list");
                    res = new KRKlassList(object);
                    lists.put(res.getId(), res);
                }

                if (handler != null) {
                    handler.onSuccess(res);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void saveSubject(KRKlassSubject subject, final KRApiHandler<KRKlassSubject> handler) {
        // After subjects is refreshed from the response, the handler gets the cached instance
        // whose id matches the returned 'subject'. If 'subject' is absent the handler is not
        // called; if subjects lacks that id, it receives null.
        String api;
        RequestParams params = new RequestParams();
        if (subject.getId() == null) {
            api = "klass.add_subject";
        } else {
            api = "klass.edit_subject";
            params.put("subjectID", subject.getId());
        }
        params.put("name", subject.getName());
        params.put("klassID", getId());
        params.put("color", subject.getColor());


        KRClient.getInstance().postAPI(api, params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                subjects.clear();
                if (content.has("subjects")) {
                    JSONObject content_json = content.optJSONObject("subjects");
                    Iterator<String> objectIterator = content_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassSubject object = subjects.get(key);
                            if (object != null) {
                                object.build(content_json.getJSONObject(key));
                            } else {
                                object = new KRKlassSubject(content_json.getJSONObject(key));
                                subjects.put(key, object);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (content.has("subject")) {
                    KRKlassSubject new_subject = new KRKlassSubject(content.optJSONObject("subject"));
                    KRKlassSubject result = subjects.get(new_subject.getId());
                    if (handler != null) {
                        handler.onSuccess(result);
                    }
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void deleteSubject(String subject, final KRApiHandler handler) {
        // Deletes by subject id and refreshes subjects from the full set in the response, like
        // loadSubjects.
        RequestParams params = new RequestParams();
        params.put("subjectID", subject);
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.delete_subject", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                subjects.clear();
                if (content.has("subjects")) {
                    JSONObject content_json = content.optJSONObject("subjects");
                    Iterator<String> objectIterator = content_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassSubject object = subjects.get(key);
                            if (object != null) {
                                object.build(content_json.getJSONObject(key));
                            } else {
                                object = new KRKlassSubject(content_json.getJSONObject(key));
                                subjects.put(key, object);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadSubjects(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.load_subjects", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                subjects.clear();
                if (content.has("subjects")) {
                    JSONObject content_json = content.optJSONObject("subjects");
                    Iterator<String> objectIterator = content_json.keys();
                    while (objectIterator.hasNext()) {
                        try {
                            String key = objectIterator.next();
                            KRKlassSubject object = subjects.get(key);
                            if (object != null) {
                                object.build(content_json.getJSONObject(key));
                            } else {
                                object = new KRKlassSubject(content_json.getJSONObject(key));
                                subjects.put(key, object);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void loadSubject(String subject, final KRApiHandler<KRKlassSubject> handler) {
        // Stores the loaded subject under its id and returns it, or returns null when 'subject' is
        // absent.
        RequestParams params = new RequestParams();
        params.put("subjectID", subject);
        params.put("klassID", getId());

        KRClient.getInstance().postAPI("klass.load_subject", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                KRKlassSubject res = null;
                if (content.has("subject")) {
                    JSONObject object = content.optJSONObject("subject");
                    res = new KRKlassSubject(object);
                    subjects.put(res.getId(), res);
                }

                if (handler != null) {
                    handler.onSuccess(res);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void getTodayAttendance(final KRApiHandler handler) {
        // Loads today's attendance and stores a weighted tally through setTodayAttendance. The
        // handler argument is used only in onError, so callers read the result from
        // getTodayAttendance().
        this.getAttendance(new Date(), new KRApiHandler<ArrayList<KRKlassAttendance>>() {
            @Override
            public void onSuccess(ArrayList<KRKlassAttendance> response) {
                super.onSuccess(response);
                int presentCount = 0;
                for (KRKlassAttendance at : response) {
                    // A finished morning record adds 1 and any other finished record adds 2. One
                    // finished morning record plus one finished non-morning record give 3;
                    // unfinished records add nothing.
                    if (at.isMorning() && at.isDone()) {
                        presentCount++;
                    }
                    if (!at.isMorning() && at.isDone()) {
                        presentCount += 2;
                    }
                }
                setTodayAttendance(presentCount);
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void getAttendance(Date date, final KRApiHandler<ArrayList<KRKlassAttendance>> handler) {
        RequestParams params = new RequestParams();
        // The day is sent as yyyy-MM-dd in the default time zone. A new SimpleDateFormat is made
        // per call, so no formatter instance is shared.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        params.put("id", getId());
        params.put("day", formattedDate);

        KRClient.getInstance().postAPI("klass.load_attendance", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                ArrayList<KRKlassAttendance> response = new ArrayList<>();
                if (content.has("attendances")) {
                    JSONArray attendancesJSON = content.optJSONArray("attendances");
                    for (int i = 0; i < attendancesJSON.length(); ++i) {
                        KRKlassAttendance attendance = new KRKlassAttendance(attendancesJSON.optJSONObject(i));
                        response.add(attendance);
                    }
                }

                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void getAttendanceDayReport(Date date, final KRApiHandler handler) {
        // Requests a report for one day. The response body is not read.
        RequestParams params = new RequestParams();
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        params.put("id", getId());
        params.put("day", formattedDate);

        KRClient.getInstance().postAPI("klass.attendance_report", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void getAttendanceRangeReport(int startMonth, int startYear, int endMonth, int endYear, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());
        // The month is zero-padded to two digits: 3 becomes 03 and 11 stays 11. The request goes
        // to the same action as the day report.
        params.put("from", startYear + "-" + String.format("%02d", startMonth));
        params.put("to", endYear + "-" + String.format("%02d", endMonth));

        KRClient.getInstance().postAPI("klass.attendance_report", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void getAttendanceItems(String key, final KRApiHandler<TreeMap<String, KRKlassAttendanceItem>> handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());
        params.put("attendanceID", key);

        KRClient.getInstance().postAPI("klass.load_attendance_items", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                // Keyed by student id in a TreeMap, so entries iterate in string order of ids and
                // a repeated id keeps the last item.
                TreeMap<String, KRKlassAttendanceItem> response = new TreeMap<>();
                if (content.has("attendances")) {
                    JSONArray attendancesJSON = content.optJSONArray("attendances");
                    for (int i = 0; i < attendancesJSON.length(); ++i) {
                        KRKlassAttendanceItem item = new KRKlassAttendanceItem(attendancesJSON.optJSONObject(i));
                        response.put(item.getStudentID(), item);
                    }
                }

                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void syncAttendanceItems(Date date, final KRApiHandler<TreeMap<String, KRKlassAttendanceItem>> handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());
        // The window runs from DateUtil's start of the given day to its end, sent as epoch
        // milliseconds.
        params.put("from", DateUtil.getStartOfDay(date).getTime());
        params.put("to", DateUtil.getEndOfDay(date).getTime());

        KRClient.getInstance().postAPI("klass.sync_attendance_items", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                TreeMap<String, KRKlassAttendanceItem> response = new TreeMap<>();
                if (content.has("attendances")) {
                    JSONArray attendancesJSON = content.optJSONArray("attendances");
                    for (int i = 0; i < attendancesJSON.length(); ++i) {
                        KRKlassAttendanceItem item = new KRKlassAttendanceItem(attendancesJSON.optJSONObject(i));
                        response.put(item.getStudentID(), item);
                    }
                }

                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void generateLetter(final KRApiHandler handler) {
        // Asks the server to generate the letter. Nothing local changes.
        RequestParams params = new RequestParams();
        params.put("id", getId());

        KRClient.getInstance().postAPI("klass.generate_letter", params, new KRApiHandler<HashMap>() {
            @Override
            public void onSuccess(HashMap content) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void requestQuote(String plan, String email, String name, String address, final KRApiHandler<Boolean> handler) {
        // plan is sent as productID along with the billing details. The handler receives true when
        // this object had no licence id before the call.
        RequestParams params = new RequestParams();
        params.put("klassID", getId());
        params.put("productID", plan);
        params.put("billingName", name);
        params.put("billingEmail", email);
        params.put("billingAddress", address);

        KRClient.getInstance().postAPI("klass.request_quote", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                // Captured before the upsert, which may update this same cached object and give it
                // a licence id.
                boolean isFirstSet = getLicenceID() == null;

                if (res.has("klass")) {
                    String key = res.optJSONObject("klass").optString("id");
                    if (key != null) {
                        KRKlass.insertOrUpdate(key, res.optJSONObject("klass"));
                        KRClient.getInstance().triggerEvent(KREvent.klass_edited);
                    }
                }

                if (handler != null) {
                    handler.onSuccess(isFirstSet);
                }

            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public void enterLicence(String licence, final KRApiHandler handler) {
        // Sends the licence id. The returned klass refreshes the cache and klass_edited fires
        // before the handler.
        RequestParams params = new RequestParams();
        params.put("klassID", getId());
        params.put("licenceID", licence);

        KRClient.getInstance().postAPI("klass.enter_licence", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res.has("klass")) {
                    String key = res.optJSONObject("klass").optString("id");
                    if (key != null) {
                        KRKlass.insertOrUpdate(key, res.optJSONObject("klass"));
                        KRClient.getInstance().triggerEvent(KREvent.klass_edited);
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    public KRKlassInformation getInformation() {
        return information;
    }

    public void setInformation(KRKlassInformation information) {
        this.information = information;
    }

    public int getAbsences() {
        return absences;
    }

    public void setAbsences(int absences) {
        this.absences = absences;
    }

    public int getDelays() {
        return delays;
    }

    public void setDelays(int delays) {
        this.delays = delays;
    }

    public void getKlassInformation(final KRApiHandler<String> handler) {
        // absences and delays are overwritten every time and become 0 when missing. information is
        // replaced only when the response has 'klass_information'.
        RequestParams params = new RequestParams();
        params.put("klassID", this.id);

        KRClient.getInstance().postAPI("klass.get_klass_information", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                setAbsences(content.optInt("absences"));
                setDelays(content.optInt("delays"));
                if (content.has("klass_information")) {
                    information = new KRKlassInformation(content.optJSONObject("klass_information"));
                }
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });

    }

    public HashMap<String, KRMember> getMembersForStudent(String student) {
        // Searches active members only and keys the result by username, so each member appears at
        // most once.
        HashMap<String, KRMember> memberList = new HashMap<String, KRMember>();

        for (KRMember member : this.getActiveMembers().values()) {
            if (member.getStudents().containsKey(student)) {
                memberList.put(member.getUsername(), member);
            }
        }

        return memberList;
    }

    /*
    Returns true if the klass is unlocked, the current member is a teacher, an administration member,
    the klass creator or prime, the user has a valid subscription for the klass, or the comfort parent rule applies.
     */
    public boolean hasBeenUnlockedForMembers() {
        if (getMember() == null) {
            return false;
        }

        // Checks short-circuit from left to right. The creator comparison ignores case, and the
        // subscription check goes to the logged-in KRUser.
        return isUnlocked() || getMember().getType() == KRMemberType.teacher ||
                getMember().getType() == KRMemberType.administration ||
                getCreatedBy().equalsIgnoreCase(getMember().getId()) ||
                KRClient.getInstance().getUser().hasValidSubscriptionForKlass(this.getId()) ||
                getMember().isPrime() || rules.getBool(KRRuleParameter.comfort_parent);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow: the copy shares all maps, JSON objects, rules and school with
        // the original.
        return super.clone();
    }

    public KRKlass copy() {
        // Returns null instead of throwing if cloning fails.
        try {
            return (KRKlass) this.clone();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Returns the name, which is null until it is set or built.
        return this.getName();
    }

}

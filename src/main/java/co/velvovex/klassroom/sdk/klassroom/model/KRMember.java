/*
 * Models one person's membership in a class: their username, class ID, position, type, role and
 * the students they are linked to. Instances are filled from server JSON by build or restored from
 * a Parcel, and both paths set fields directly without cross-checking them. The methods that need
 * the class or the user record (isPrime, getDescription, canComment, canChat, toString) look it up
 * on each call in the KRClient singleton's caches by klassID or id. Their results therefore change
 * as those caches load, and the class or user may be absent.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberRole;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KRMember extends KRObject implements Parcelable {

    private String username = null;
    private String klassID = null;
    private String position = null;
    /**
     * Defaults to student type and ordinary member role; build overwrites each one only when the
     * JSON has the matching key.
     */
    private KRMemberType type = KRMemberType.student;
    private KRMemberRole role = KRMemberRole.member;
    private boolean isMute = false;
    /**
     * Maps student ID to this member's relationship with that student, where an entry marked self
     * stands for the member's own student record. It is null until set or parsed, and isPrime,
     * isParentOf and getDescription treat null as no linked students.
     */
    private HashMap<String, KRRelationship> students = null;
    private Date createdAt;

    public KRMember() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. isMute keeps its default after
     * unparcelling.
     */
    @SuppressWarnings("unchecked")
    protected KRMember(Parcel in) {
        this.username = in.readString();
        this.position = in.readString();
        this.setId(in.readString());
        this.klassID = in.readString();
        this.type = (KRMemberType) in.readSerializable();
        this.role = (KRMemberRole) in.readSerializable();
        this.students = (HashMap<String, KRRelationship>) in.readSerializable();
        this.createdAt = (Date) in.readSerializable();
    }

    public KRMember(JSONObject json) {
        build(json);
    }

    /**
     * Lets Android recreate a member from a Parcel, for example across an Intent, by going through
     * the protected Parcel constructor.
     */
    public static final Creator<KRMember> CREATOR = new Creator<KRMember>() {
        @Override
        public KRMember createFromParcel(Parcel in) {
            return new KRMember(in);
        }

        @Override
        public KRMember[] newArray(int size) {
            return new KRMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor. Adding or moving a field
     * needs the same change in both, or every later field is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.position);
        dest.writeString(this.getId());
        dest.writeString(this.klassID);
        dest.writeSerializable(this.type);
        dest.writeSerializable(this.role);
        // students and createdAt may be null; writeSerializable accepts null and readSerializable
        // hands null back.
        dest.writeSerializable(this.students);
        dest.writeSerializable(this.createdAt);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * True as soon as one linked student, looked up in the cached class, is prime. False when the
     * class is not cached, students is not set or no linked student is found there.
     */
    public boolean isPrime() {
        if (this.getStudents() == null) {
            return false;
        }
        for (String studentID : this.getStudents().keySet()) {
            if (this.getKlass() != null && this.getKlass().getStudents().containsKey(studentID)) {
                if (this.getKlass().getStudents().get(studentID).isPrime()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isParent() {
        return this.getType() == KRMemberType.parentrelative;
    }

    public boolean isTeacher() {
        return this.getType() == KRMemberType.teacher;
    }

    public boolean isAdministration() {
        return this.getType() == KRMemberType.administration;
    }

    /**
     * Reads the client's class cache on every call rather than holding a reference, so it returns
     * null until the class with this klassID is loaded.
     */
    public KRKlass getKlass() {
        return KRClient.getInstance().getKlasses().get(this.klassID);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getKlassID() {
        return klassID;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public KRMemberType getType() {
        return type;
    }

    public void setType(KRMemberType type) {
        this.type = type;
    }

    public KRMemberRole getRole() {
        return role;
    }

    public void setRole(KRMemberRole role) {
        this.role = role;
    }

    public boolean isAdmin() {
        return this.role == KRMemberRole.admin;
    }

    public boolean isOwner() {
        return this.role == KRMemberRole.owner;
    }

    public boolean isModerator() {
        return this.role == KRMemberRole.moderator;
    }

    public boolean isMember() {
        return this.role == KRMemberRole.member;
    }

    public boolean isGhost() {
        return this.role == KRMemberRole.ghost;
    }

    public boolean isDisabled() {
        return this.role == KRMemberRole.disabled;
    }

    /**
     * The member's id doubles as the key into the client's user cache; the result is null when
     * that user isn't loaded.
     */
    public KRUser getUser() {
        return KRClient.getInstance().getUsers().get(this.getId());
    }

    /**
     * Only checks the students map, not the member type, so any member with an entry for studentID
     * counts, including a self entry.
     */
    public boolean isParentOf(String studentID) {
        return this.students != null && this.students.get(studentID) != null;
    }

    public HashMap<String, KRRelationship> getStudents() {
        return students;
    }

    public void setStudents(HashMap<String, KRRelationship> students) {
        this.students = students;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    /**
     * Build a KRMember instance from a JSON Object.
     * @param json JSON Object.
     */
    public void build(JSONObject json) {
        // A single catch covers every key. The first key that fails stops parsing, such as a wrong
        // value type or an unknown role or type name that makes valueOf throw. Fields already set
        // are kept and every later key is skipped; for example, role "foo" leaves type and
        // students untouched.
        try {
            if (json.has("id")) {
                this.setId(json.getString("id"));
            }

            if (json.has("username")) {
                this.setUsername(json.getString("username"));
            }

            if (json.has("klassID")) {
                this.setKlassID(json.getString("klassID"));
            }

            if (json.has("is_mute")) {
                this.setMute(json.getBoolean("is_mute"));
            }

            if (json.has("created_at")) {
                // optLong gives 0 for a value that isn't a number, so such a created_at becomes
                // the epoch instead of aborting the parse.
                this.setCreatedAt(new Date(json.optLong("created_at")));
            }

            if (json.has("position")) {
                this.setPosition(json.getString("position"));
            }
            if (json.has("role")) {
                this.setRole(KRMemberRole.valueOf(json.getString("role")));
            }
            if (json.has("type")) {
                this.setType(KRMemberType.valueOf(json.getString("type")));
            }
            if (json.has("students")) {
                // A students key replaces any earlier map with a fresh one, so links absent from
                // this JSON are dropped.
                this.students = new HashMap<String, KRRelationship>();
                JSONObject jsonStudents = json.getJSONObject("students");
                for (Iterator<String> iter = jsonStudents.keys(); iter.hasNext(); ) {
                    // The inner catch only takes JSONException. An unknown relationship name
                    // throws from valueOf into the outer catch, leaving the map holding the
                    // entries read so far.
                    try {
                        String key = iter.next();
                        this.students.put(key, KRRelationship.valueOf(jsonStudents.getString(key)));
                    } catch (JSONException e) {
                        // Something went wrong!
                    }
                }
            }

        } catch (Exception e) {
            // Something went wrong!
            e.getMessage();
        }
    }

    /**
     * Returns whole days since createdAt, truncated: 36 hours is 129,600,000 ms, and dividing by
     * 86,400,000 ms per day gives 1. createdAt must be set, and a createdAt in the future gives
     * zero or a negative count.
     */
    public long getMemberSinceInDays() {
        Date aDate = new Date();
        long diff = aDate.getTime() - this.createdAt.getTime();
        return diff / (24 * 60 * 60 * 1000);
    }

    public String getRoleString() {
        // Only the member role gets the prime label; owners, admins and other roles use the role
        // enum's toString even when prime. isPrime runs first and can only be true while the class
        // is cached.
        if(this.isPrime() && this.isMember()){
            return KRClient.getInstance().getApplication().getString(R.string.kr_memberrole_member_prime);
        }else{
            return this.getRole().toString();
        }
    }

    @Override
    public String toString() {
        // Returns an empty string, not null, when the user isn't cached.
        return this.getUser() != null ? this.getUser().getFullname() : "";
    }

    public String getDescription() {
        Application app = KRClient.getInstance().getApplication();

        List<String> itemsArray = new ArrayList<>();
        String position = this.getPosition();
        if(!TextUtils.isEmpty(this.getPosition())) {
            itemsArray.add(this.getPosition());
        }
        // Position comes first, then one entry for each linked student other than the member
        // itself. A student missing from the class, or a class not yet loaded, still adds an entry
        // with an empty name. No student entries are added when students is not set.
        if (this.getStudents() != null) {
            for (String studentID : this.getStudents().keySet()) {
                if(this.getStudents().get(studentID) != KRRelationship.self) {
                    KRStudent kStudent = this.getKlass() != null ? this.getKlass().getStudents().get(studentID) : null;
                    if (kStudent != null) {
                        itemsArray.add(app.getString(R.string.kr_studentrelationship, kStudent.getFullName(), this.getStudents().get(studentID)));
                    } else {
                        itemsArray.add(app.getString(R.string.kr_studentrelationship, "", this.getStudents().get(studentID)));
                    }
                }
            }
        }
        // TextUtils.join gives an empty string when there is no position and no non-self student.
        return TextUtils.join(", ", itemsArray);
    }
    /**
     * Applies the class-level rule only, and the member's own role and type play no part; an
     * unloaded class means false.
     */
    public boolean canComment() {
        if(this.getKlass() == null) {
            return false;
        }
        return this.getKlass().canComment();
    }

    /**
     * Checks run in a fixed order and the first match decides. A ghost never chats, and no one
     * chats with a member whose username matches theirs ignoring case. Admins, owners and
     * moderators may then chat with any other member, while plain members face the stricter checks
     * below.
     */
    public boolean canChat(KRMember other) {
        if (other == null) {
            return false;
        }

        if(this.isGhost()) {
            return false;
        }

        // Compares usernames rather than ids; both members must have a username set.
        if (other.getUsername().equalsIgnoreCase(this.getUsername())) {
            return false;
        }

        if (this.isAdmin() || this.isOwner() || this.isModerator()) {
            return true;
        }

        // For a plain member, the other side must be a student or parent/relative before anything
        // else is checked. Because this runs before the moderator test, a moderator of any other
        // type is refused here.
        if (other.getType() != KRMemberType.parentrelative && other.getType() != KRMemberType.student) {
            return false;
        }

        // User is not an admin, owner or moderator
        // We allow chat if the other member is a moderator or if members' chat is allowed in the class (and user is available).
        if (other.isModerator()) {
            return true;
        }

        // False when the class is not loaded or the other member's user is not cached.
        if(this.getKlass() != null && this.getKlass().getMembersChat()) {
            return other.getUser() != null && other.getUser().isAvailable();
        }
        return false;
    }

}

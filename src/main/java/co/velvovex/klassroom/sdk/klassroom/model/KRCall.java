/*
 * Models one call in a klass and keeps the client's call cache, held by KRClient, in step with
 * server JSON. build copies whichever keys a JSON object contains onto the fields and rebuilds the
 * member map. If a schedule exists without a start time, it also forces the status to scheduled.
 * The static insertOrUpdate and insertOrUpdateAll reuse a cached instance by id or add a new one,
 * and the bulk form can drop cached calls that are missing from a response. The instance actions
 * post to call.* endpoints with this call's id; on reply they update the cache, fire client events
 * and then notify the caller's handler.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallMemberStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallStatus;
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

public class KRCall extends KRObject {
    // region Variables
    private String
            klassID = null,
            title = null,
            description = null,
            uuid = null,
            createdBy = null;
    /**
     * Stays at this default until build sees a "status" key; build may still override it with
     * scheduled.
     */
    private KRCallStatus status = KRCallStatus.pending;
    private KRCallMemberStatus memberStatus = KRCallMemberStatus.invited;
    private String memberDevice = null;

    private Date createdAt = null;
    private Date startedAt = null;
    private Date endedAt = null;
    private Date scheduledAt = null;
    private KRUser creator = new KRUser();
    /**
     * Keyed by the keys of the "members" JSON object; each build empties and refills whatever map
     * is held here, including one passed to setMembers.
     */
    private HashMap<String, KRCallMember> members = new HashMap();
    //endregion

    public KRCall() {
    }

    /**
     * Any parse failure inside build is swallowed, so a malformed object gives a partly filled
     * call rather than an exception.
     */
    public KRCall(JSONObject obj) {
        build(obj);
    }

    // region Getters and Setters

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setScheduledAt(Date scheduledDate) {
        this.scheduledAt = scheduledDate;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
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

    public KRCallMemberStatus getMemberStatus() {
        return memberStatus;
    }

    public void setMemberStatus(KRCallMemberStatus status) {
        this.memberStatus = status;
    }

    /**
     * Returns the held map itself, so changes made through it show in this call.
     */
    public HashMap<String, KRCallMember> getMembers() {
        return members;
    }

    public void setMembers(HashMap<String, KRCallMember> callMembers) {
        this.members = callMembers;
    }

    public KRCallStatus getStatus() {
        return status;
    }

    public void setStatus(KRCallStatus status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMemberDevice() {
        return memberDevice;
    }

    public void setMemberDevice(String memberDevice) {
        this.memberDevice = memberDevice;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public KRUser getCreatedByUser() {
        // The result is whatever the client's user cache holds under createdBy, so it can be null
        // when that user is not cached.
        return (KRUser) KRClient.getInstance().getUsers().get(this.getCreatedBy());
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean isCreator() {
        // Compares the signed-in user's id with createdBy, ignoring case; a null createdBy gives
        // false rather than an exception.
        return KRClient.getInstance().getUser().getId().equalsIgnoreCase(createdBy);
    }

    public KRKlass getKlass() {
        return (KRKlass) KRClient.getInstance().getKlasses().get(klassID);
    }

    public KRUser getCreator() {
        return creator;
    }

    public void setCreator(KRUser creator) {
        this.creator = creator;
    }

    // endregion

    public void build(JSONObject obj) {
        // Each field is set only when its key is present, so missing keys keep earlier values. The
        // outer catch means an error at any step silently skips every later step. For example, a
        // status string with no matching enum constant makes valueOf throw.
        try {
            if (obj.has("id")) {
                this.setId(obj.getString("id"));
            }
            if (obj.has("klassID")) {
                this.setKlassID(obj.getString("klassID"));
            }
            if (obj.has("title")) {
                this.setTitle(obj.getString("title"));
            }
            if (obj.has("uuid")) {
                this.setUuid(obj.getString("uuid"));
            }
            if (obj.has("status")) {
                this.setStatus(KRCallStatus.valueOf(obj.getString("status")));
            }
            if (obj.has("description")) {
                this.setDescription(obj.getString("description"));
            }
            if (obj.has("member_status")) {
                this.setMemberStatus(KRCallMemberStatus.valueOf(obj.getString("member_status")));
            }
            if (obj.has("created_by")) {
                this.setCreatedBy(obj.getString("created_by"));
            }
            if (obj.has("member_device")) {
                this.setMemberDevice(obj.getString("member_device"));
            }

            if (obj.has("created_at")) {
                // Timestamps are read as longs and handed to Date, so they are milliseconds since
                // the epoch.
                this.setCreatedAt(new Date(obj.getLong("created_at")));
            }
            if (obj.has("started_at")) {
                this.setStartedAt(new Date(obj.getLong("started_at")));
            }
            if (obj.has("ended_at")) {
                this.setEndedAt(new Date(obj.getLong("ended_at")));
            }
            if (obj.has("scheduled_at")) {
                this.setScheduledAt(new Date(obj.getLong("scheduled_at")));
            }

            if (obj.has("creator")) {
                // Fills the existing creator object rather than replacing it, so a reference
                // already taken from getCreator sees the new values.
                this.creator.build(obj.getJSONObject("creator"));
            }

            // Cleared before the refill, so members missing from the new JSON are dropped, and a
            // JSON without "members" leaves the map empty.
            this.members.clear();
            if (obj.has("members")) {
                JSONObject callMembersJSON = obj.getJSONObject("members");
                Iterator keys = callMembersJSON.keys();
                while (keys.hasNext()) {
                    // An entry whose value is not a JSON object is skipped by this inner catch
                    // without stopping the remaining members.
                    try {
                        String key = (String) keys.next();
                        KRCallMember callMember = this.members.get(key);
                        if (callMember != null) {
                            //Call Member exists
                            callMember.build(callMembersJSON.getJSONObject(key));
                        }
                        else {
                            //Call Member does not exists
                            KRCallMember member = new KRCallMember(callMembersJSON.getJSONObject(key));
                            if (!this.members.containsKey(key)) {
                                this.members.put(key, member);
                            }
                            else {
                                this.members.get(key).build(callMembersJSON.getJSONObject(key));
                            }
                        }

                    }
                    catch (JSONException err) {

                    }
                }
            }

            // A scheduled call that has not started yet is reported as scheduled
            if (scheduledAt != null && startedAt == null) {
                // Runs after the "status" key, so it overrides a server status such as pending.
                // startedAt survives from earlier builds when the key is absent, so a call once
                // started is never forced back to scheduled. Example: scheduled_at present and no
                // started_at ever seen gives scheduled.
                this.status = KRCallStatus.scheduled;
            }

        }
        catch (Exception e) {

        }
    }


    /**
     * c_id is the key under which the call is cached. Updating an existing instance in place keeps
     * every holder of that object current.
     */
    public static KRCall insertOrUpdate(String c_id, JSONObject callJSON) {
        KRCall call = KRClient.getInstance().getCalls().get(c_id);

        if (call == null) {
            //Call does not exists
            call = new KRCall(callJSON);
            KRClient.getInstance().getCalls().put(c_id, call);
        }
        else {
            //Call exists
            call.build(callJSON);
        }
        return call;
    }

    public static void insertOrUpdateAll(JSONObject callsJSON) {
        // Defaults to pruning, so calls missing from the response are removed from the cache.
        insertOrUpdateAll(callsJSON, true);
    }

    /**
     * Every cached id starts out as a removal candidate and is struck out when seen in callsJSON.
     * Example: cache {a, b} and response {b, c} update b, add c and, with manage true, remove a.
     * An id whose value is not a JSON object is never struck out, so with manage it is also
     * removed.
     */
    public static void insertOrUpdateAll(JSONObject callsJSON, boolean manage) {
        Set toRemove = new HashSet();
        toRemove.addAll(KRClient.getInstance().getCalls().keySet());

        Iterator keys = callsJSON.keys();
        while (keys.hasNext()) {
            try {
                String key = (String) keys.next();
                insertOrUpdate(key, callsJSON.getJSONObject(key));
                toRemove.remove(key);
            }
            catch (JSONException err) {

            }
        }

        // Drop the calls that are no longer present in the response
        if (manage) {
            Iterator iter = toRemove.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                KRClient.getInstance().getCalls().remove(key);
            }
        }
    }

    public void load(KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("callID", getId());
        // Rebuilds this instance from the response's "call" object. If the response lacks "call",
        // the caller's handler gets neither callback.
        KRClient.getInstance().postAPI("call.load", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("call")) {
                    build(response.optJSONObject("call"));
                    if (handler != null) {
                        handler.onSuccess();
                    }
                }
            }

            @Override
            public void onError(KRException error) {
                super.onError(error);
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    public void join(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("callID", getId());
        KRClient.getInstance().postAPI("call.join", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("call")) {
                    // The cache entry is updated by the id in the response and then this instance
                    // is built as well, so this object is current even when it is not the one held
                    // in the cache.
                    KRCall.insertOrUpdate(response.optJSONObject("call").optString("id"), response.optJSONObject("call"));
                    build(response.optJSONObject("call"));

                    // Listeners get call_member_joined before call_started, and both fire before
                    // the caller's handler.
                    KRClient.getInstance().triggerEvent(KREvent.call_member_joined);
                    KRClient.getInstance().triggerEvent(KREvent.call_started);

                    if (handler != null) {
                        handler.onSuccess();
                    }
                }

            }

                @Override
                public void onError(KRException error) {
                    // A failed join removes this id from the cache and fires call_ended.
                    super.onError(error);
                    KRClient.getInstance().getCalls().remove(getId());
                    KRClient.getInstance().triggerEvent(KREvent.call_ended);
                }
            }

        );
    }

    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("callID", getId());
        KRClient.getInstance().postAPI("call.delete", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap obj) {
                // The call leaves the cache and call_ended fires before the caller's handler runs,
                // so both see the cache without this call.
                KRClient.getInstance().getCalls().remove(getId());
                KRClient.getInstance().triggerEvent(KREvent.call_ended);
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
    }

    public void terminate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("callID", getId());
        KRClient.getInstance().postAPI("call.terminate", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap obj) {
                // Same order as delete: cache removal, then call_ended, then the caller's handler.
                KRClient.getInstance().getCalls().remove(getId());
                KRClient.getInstance().triggerEvent(KREvent.call_ended);
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
    }

    public void leave(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("callID", getId());
        KRClient.getInstance().postAPI("call.leave", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("call")) {
                    KRCall.insertOrUpdate(response.optJSONObject("call").optString("id"), response.optJSONObject("call"));
                    // Status is checked only after this build, so call_ended fires only when the
                    // server's reply says the call has ended.
                    build(response.optJSONObject("call"));
                    // call_member_disconnected fires on every successful leave that carries a
                    // "call", ahead of any call_ended.
                    KRClient.getInstance().triggerEvent(KREvent.call_member_disconnected);
                    if (status == KRCallStatus.ended) {
                        KRClient.getInstance().triggerEvent(KREvent.call_ended);
                    }
                    if (handler != null) {
                        handler.onSuccess();
                    }
                }
            }

                @Override
                public void onError(KRException error) {
                    super.onError(error);
                    // A failed leave drops the call from the cache and fires call_ended, as a
                    // failed join does.
                    KRClient.getInstance().getCalls().remove(getId());
                    KRClient.getInstance().triggerEvent(KREvent.call_ended);
                }
            }

        );
    }

    /**
     * Builds the request from the arguments: members are sent as a JSON array string of usernames.
     * Blank or null title and description are left out, and the schedule is sent only for a time
     * later than now. Example: a time one minute in the past is omitted, so the call is created
     * without a schedule.
     */
    public static void create(String klassID, HashSet<KRMember> members, String title, String description, Date scheduled, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        JSONObject parameters = new JSONObject();

        try {
            JSONArray membersUsernames = new JSONArray();
            for (KRMember member : members) {
                membersUsernames.put(member.getUsername());
            }

            // Two members with usernames u1 and u2 become the string ["u1","u2"].
            params.put("members", membersUsernames.toString());
            params.put("klassID", klassID);
            if (title != null && !title.trim().isEmpty()) {
                params.put("title", title);
            }
            if (description != null && !description.trim().isEmpty()) {
                params.put("description", description);
            }
            // Only dates in the future are sent as a schedule
            if (scheduled != null && scheduled.getTime() > new Date().getTime()) {
                // Sent as epoch milliseconds, the same unit build reads back from scheduled_at.
                params.put("scheduled_at", scheduled.getTime());
            }

            KRClient.getInstance().postAPI("call.create", params, new KRApiHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response.has("call")) {
                        // The handler receives the cached instance returned by insertOrUpdate, not
                        // a separate copy built from the response.
                        KRCall call = KRCall.insertOrUpdate(response.optJSONObject("call").optString("id"), response.optJSONObject("call"));

                        KRClient.getInstance().triggerEvent(KREvent.call_member_disconnected);

                        if (handler != null) {
                            handler.onSuccess(call);
                        }
                    }
                }

                @Override
                public void onError(KRException error) {
                    // The error goes only to the caller's handler; unlike the instance actions,
                    // this does not call super.onError.
                    if (handler != null) {
                        handler.onError(error);
                    }
                }
            });
        }
        catch (Exception err) {

        }

    }

}

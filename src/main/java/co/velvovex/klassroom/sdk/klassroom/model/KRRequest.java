/*
 * Models one klass request, such as an absence, lateness, care or appointment request, and keeps
 * it in step with the server API. Server JSON is read into the fields by build, either through the
 * JSON constructor or through insertOrUpdate, which finds the copy stored in the klass's request
 * map or creates and stores a new one. Calls that change the request post parameters through the
 * shared KRClient, rebuild this object from the returned request, fire a request event and then
 * notify the caller's handler; delete instead drops the object from the klass map. Klass, member,
 * student and user lookups go through the client's cached maps by id, so those caches must already
 * hold the matching entries.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.TextUtil;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KRRequest extends KRObject {
    /**
     * Filled by build through optString, which yields an empty string rather than null for a
     * missing key, so after a build these are non-null.
     */
    private String klassID, userID, text, response, respondedBy, cancelMessage, cancelledBy, deletedBy, editedBy, availabilityID;
    /**
     * Only isViewed has an explicit initializer; the other two start false by default, and build
     * overwrites all three, with false for a missing key.
     */
    private boolean isEdited, isDeleted, isViewed = false;
    /**
     * Defaults for a request made without JSON; build also keeps the current value when the JSON
     * names no matching enum constant.
     */
    private KRRequestStatus status = KRRequestStatus.pending;
    private KRRequestType type = KRRequestType.absence;
    /**
     * Bucketed for display by displayAppointmentUrgency, where 0 shows as anytime.
     */
    private int urgency = 0;
    /**
     * Built from epoch milliseconds in the JSON; build replaces one only when its key is present,
     * so an absent key keeps the earlier value.
     */
    private Date date, startDate, endDate, respondedAt, cancelledAt, deletedAt, editedAt, viewedAt;
    /**
     * Member ids; build swaps in a fresh list on every parse, so a JSON without a recipients array
     * leaves this empty.
     */
    private ArrayList<String> recipients = new ArrayList<String>();
    /**
     * Student ids, replaced by build the same way; getFirstStudent and isParent read the first
     * entry.
     */
    private ArrayList<String> students = new ArrayList<String>();
    /**
     * Proposed times attached by send and confirm; build never touches this list, so it keeps
     * whatever the caller set.
     */
    private ArrayList<KRAvailability> suggestedTime = new ArrayList<KRAvailability>();

    //region Initialization
    public KRRequest() {
        super();
    }

    /**
     * Parses straight away; if parsing fails part way, the object still holds the fields read
     * before the failure.
     */
    public KRRequest(JSONObject json) {
        super();
        this.build(json);
    }
    //endregion

    //region Properties
    /**
     * Has the request been viewed?
     *
     * @return
     */
    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    public int getUrgency() {
        return urgency;
    }

    public String getAvailabilityID() {
        return availabilityID;
    }

    public void setAvailabilityID(String availabilityID) {
        this.availabilityID = availabilityID;
    }

    public void setUrgency(int urgency) {
        this.urgency = urgency;
    }

    /**
     * The klass ID that the request belongs to
     *
     * @return
     */
    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Description of the request
     *
     * @return
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The date the request has been made
     *
     * @return
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The status of the request
     *
     * @return
     */
    public KRRequestStatus getStatus() {
        return status;
    }

    public void setStatus(KRRequestStatus status) {
        this.status = status;
    }

    /**
     * The type of the request
     *
     * @return
     */
    public KRRequestType getType() {
        return type;
    }

    public void setType(KRRequestType type) {
        this.type = type;
    }

    /**
     * The response to the request
     *
     * @return
     */
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getRespondedAt() {
        return respondedAt;
    }

    public void setRespondedAt(Date respondedAt) {
        this.respondedAt = respondedAt;
    }

    /**
     * The date that the request was viewed
     *
     * @return
     */
    public Date getViewedAt() {
        return viewedAt;
    }

    public void setViewedAt(Date viewedAt) {
        this.viewedAt = viewedAt;
    }

    public String getRespondedBy() {
        return respondedBy;
    }

    public void setRespondedBy(String respondedBy) {
        this.respondedBy = respondedBy;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public Date getCancelledAt() {
        return cancelledAt;
    }

    public void setCancelledAt(Date cancelledAt) {
        this.cancelledAt = cancelledAt;
    }

    public String getCancelledBy() {
        return cancelledBy;
    }

    public void setCancelledBy(String cancelledBy) {
        this.cancelledBy = cancelledBy;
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

    /**
     * Has the request been edited?
     *
     * @return
     */
    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    /**
     * The date the request was edited
     *
     * @return
     */
    public Date getEditedAt() {
        return editedAt;
    }

    public void setEditedAt(Date editedAt) {
        this.editedAt = editedAt;
    }

    /**
     * The user that edited the request
     *
     * @return
     */
    public String getEditedBy() {
        return editedBy;
    }

    public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    /**
     * Has the request been deleted?
     *
     * @return
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    /**
     * List of recipients that the request was sent to
     *
     * @return
     */
    public ArrayList<String> getRecipients() {
        return recipients;
    }

    public KRUser getFirstRecipient() {
        // Expects at least one recipient whose id is in the klass's member map; an empty list
        // throws IndexOutOfBoundsException.
        return getKlass().getMembers().get(recipients.get(0)).getUser();
    }

    public KRStudent getFirstStudent() {
        // Returns the klass's student for the first student id; an empty list throws
        // IndexOutOfBoundsException.
        return getKlass().getStudents().get(students.get(0));
    }

    public void setRecipients(ArrayList<String> recipients) {
        this.recipients = recipients;
    }

    /**
     * List of students related to the request
     *
     * @return
     */
    public ArrayList<String> getStudents() {
        return students;
    }

    public void setStudents(ArrayList<String> students) {
        this.students = students;
    }

    /**
     * The array of suggested appointment times
     *
     * @return
     */
    public ArrayList<KRAvailability> getSuggestedTime() {
        return suggestedTime;
    }

    public void setSuggestedTime(ArrayList<KRAvailability> suggestedTime) {
        this.suggestedTime = suggestedTime;
    }

    /**
     * Is the current user a recipient of the request
     *
     * @return
     */
    public boolean isRecipient() {
        // True only when the logged-in user's id is one of the recipient ids.
        return recipients.contains(KRClient.getInstance().getUser().getId());
    }

    public boolean isParent() {
        // The first student id is read before the member type check, so an empty student list
        // throws even for members who are not parents.
        String studentID = students.get(0);
        String userID = KRClient.getInstance().getUser().getId();
        // Only a parent or relative member can match; then the answer is whether the current
        // user's member entry lists the first student, e.g. students [s1] and a member whose
        // students are keyed by s1 gives true.
        if (getKlass().getMember().getType() == KRMemberType.parentrelative)
            return getKlass().getMembers().get(userID).getStudents().containsKey(studentID);
        return false;
    }

    public KRUser getUser() {
        // Resolved from the client's user cache on every call, so the result follows whatever that
        // cache holds for this id now.
        return KRClient.getInstance().getUsers().get(this.userID);
    }

    public KRKlass getKlass() {
        // Looked up on every call rather than stored, so it reflects the client's current klass
        // cache for klassID.
        return KRClient.getInstance().getKlasses().get(this.klassID);
    }
    //endregion

    //region Methods
    /**
     * Builds the request from json
     *
     * @param json
     */
    public void build(JSONObject json) {
        // Every parse error is swallowed. An unknown or missing status or type keeps its previous
        // value, and the remaining fields are still read.
        try {
            boolean isNew = this.isNew();
            KRRequestStatus oldStatus = this.getStatus();
            // From here on the id is never null, which sends the request down the update path in
            // send.
            this.setId(json.optString("id"));
            this.setKlassID(json.optString("klassID"));
            this.setUserID(json.optString("userID"));
            this.setText(json.optString("text"));
            // optLong gives 0 for a missing key, so the has checks stop an absent date from
            // becoming the epoch start and keep the earlier value instead.
            if (json.has("date"))
                this.setDate(new Date(json.optLong("date")));
            try {
                this.setStatus(KRRequestStatus.valueOf(json.optString("status")));
            } catch (IllegalArgumentException ignored) {
                // Keep the previous status
            }
            try {
                this.setType(KRRequestType.valueOf(json.optString("type")));
            } catch (IllegalArgumentException ignored) {
                // Keep the previous type
            }
            // A missing flag reads as false, so a JSON that omits it clears a previously set flag.
            this.setEdited(json.optBoolean("is_edited"));
            if (json.has("edited_at"))
                this.setEditedAt(new Date(json.optLong("edited_at")));
            this.setEditedBy(json.optString("edited_by"));
            this.setViewed(json.optBoolean("is_viewed", false));
            if (json.has("viewed_at"))
                this.setViewedAt(new Date(json.optLong("viewed_at")));
            this.setResponse(json.optString("response"));
            if (json.has("responded_at"))
                this.setRespondedAt(new Date(json.optLong("responded_at")));
            this.setRespondedBy(json.optString("responded_by"));
            this.setCancelMessage(json.optString("cancel_message"));
            if (json.has("cancelled_at"))
                this.setCancelledAt(new Date(json.optLong("cancelled_at")));
            this.setCancelledBy(json.optString("cancelled_by"));
            this.setDeleted(json.optBoolean("is_deleted"));
            if (json.has("deleted_at"))
                this.setDeletedAt(new Date(json.optLong("deleted_at")));
            this.setDeletedBy(json.optString("deleted_by"));
            if (json.has("start_date"))
                this.setStartDate(new Date(json.optLong("start_date")));
            if (json.has("end_date"))
                this.setEndDate(new Date(json.optLong("end_date")));

            // A missing urgency reads as 0, which displayAppointmentUrgency shows as anytime.
            this.setUrgency(json.optInt("urgency"));
            this.setAvailabilityID(json.optString("availabilityID"));

            // Process recipients & students
            this.recipients = new ArrayList<String>();
            // Fresh lists mean the JSON arrays replace earlier ids rather than merging with them;
            // a missing or non-array value leaves the list empty.
            this.students = new ArrayList<String>();

            JSONArray _recipients = json.optJSONArray("recipients");
            if (_recipients != null) {
                for (int index = 0; index < _recipients.length(); index++) {
                    // getString turns non-string elements into text, so numeric ids are stored as
                    // strings too.
                    this.recipients.add(_recipients.getString(index));
                }
            }

            JSONArray _students = json.optJSONArray("students");
            if (_students != null) {
                for (int index = 0; index < _students.length(); index++) {
                    this.students.add(_students.getString(index));
                }
            }
        } catch (Exception exception) {
            // Do nothing
        }
    }

    public void updateCount(final KRRequestStatus oldStatus) {
        // A Handler on the main looper queues the count refresh to run on the main thread after
        // this method returns, whatever thread calls it.
        Handler handler = new Handler(KRApplication.getInstance().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                KRClient.getInstance().getCountsRequests();
            }
        });
    }

    /**
     * Inserts or updates the passed request
     *
     * @param json
     * @return
     */
    public static KRRequest insertOrUpdate(String klassID, String requestID, JSONObject json) {
        // The klass must already be cached under klassID; the request is then looked up in that
        // klass's request map by requestID.
        KRRequest request = KRClient.getInstance().getKlasses().get(klassID).getRequests().get(requestID);
        if (request == null) {
            // The new object is stored under the requestID passed in, not the id read from the
            // JSON, so callers pass the matching id.
            request = new KRRequest(json);
            KRClient.getInstance().getKlasses().get(klassID).getRequests().put(requestID, request);
        } else {
            // An existing object is rebuilt in place, so every holder of that reference sees the
            // new values.
            request.build(json);
        }
        return request;
    }

    public String displayRecipients() {
        // The array is sized to every recipient id and a slot is filled only when the klass still
        // has that member; names are joined with a comma and a space in recipient order, e.g.
        // "name1, name2".
        String[] _recipients = new String[this.getRecipients().size()];
        for (int index = 0; index < recipients.size(); index++) {
            if (this.getKlass().getMembers().containsKey(recipients.get(index)))
                _recipients[index] = this.getKlass().getMembers().get(recipients.get(index)).getUser().getName();
        }
        return TextUtils.join(", ", _recipients);
    }

    public String displayStudents() {
        // Built like displayRecipients, but from the klass's students and their full names, in
        // student order.
        String[] _students = new String[this.getStudents().size()];
        for (int index = 0; index < students.size(); index++) {
            if (this.getKlass().getStudents().containsKey(students.get(index)))
                _students[index] = this.getKlass().getStudents().get(students.get(index)).getFullName();
        }
        return TextUtils.join(", ", _students);
    }

    public boolean canDelete() {
        // Any one of four checks is enough: the stored userID equals the current user's username
        // ignoring case, the current user owns the klass, administers it, or is a recipient.
        return this.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()) || this.getKlass().isOwner() || this.getKlass().isAdmin() || isRecipient();
    }

    public boolean canEdit() {
        // All three must hold: the klass is open, the stored userID equals the current user's
        // username ignoring case, and the status is still pending; e.g. a pending request in a
        // closed klass cannot be edited.
        return !this.getKlass().isClosed() && this.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()) && this.getStatus() == KRRequestStatus.pending;
    }
    //endregion

    //region API calls
    /**
     * Sends a new request or updates an existing one
     *
     * @param handler
     */
    public void send(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        // If putting a parameter throws, the exception is dropped and the parameters already added
        // are still posted.
        try {
            // A null text is left out; the other fields are still sent.
            params.put("text", this.getText() != null ? this.getText().trim() : null);
            params.put("klassID", this.getKlassID());
            // The enum constant name is sent, the same form build reads back with valueOf.
            params.put("type", this.getType().name());
            params.put("urgency", this.urgency);
            // start_date goes only for absence, lateness and care, as epoch milliseconds.
            if ((this.getType() == KRRequestType.absence || this.getType() == KRRequestType.lateness || this.getType() == KRRequestType.care) && this.getStartDate() != null)
                params.put("start_date", this.getStartDate().getTime());
            // end_date goes only for absence and care, so a lateness request with both dates set
            // sends just start_date.
            if ((this.getType() == KRRequestType.absence || this.getType() == KRRequestType.care) && this.getEndDate() != null)
                params.put("end_date", this.getEndDate().getTime());
            // Id lists travel as JSON array text, e.g. recipients a and b become ["a","b"].
            params.put("recipients", new JSONArray(this.getRecipients()).toString());
            params.put("students", new JSONArray(this.getStudents()).toString());

            // Add suggested times
            if (this.suggestedTime.size() > 0) {
                JSONArray times = new JSONArray();
                for (KRAvailability suggestedTime : this.suggestedTime) {
                    times.put(suggestedTime.toJSON());
                }
                // The array object itself is put into the params here, not its text as with
                // recipients and students.
                params.put("suggested_times", times);
            }
        } catch (Exception exception) {
            // Do nothing
        }
        String method;
        // Only a request whose id was never set, such as one from the no-argument constructor,
        // goes through request.send; once build has set an id, request.update is used and
        // requestID is added.
        if (this.getId() != null) {
            method = "request.update";
            params.put("requestID", this.getId());
        } else {
            method = "request.send";
        }
        // Reference to availability
        if (this.getAvailabilityID() != null)
            params.put("availabilityID", this.getAvailabilityID());

        // Send request
        KRClient.getInstance().postAPI(method, params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // This object is rebuilt from the server's copy first, so its id and klassID hold
                // the server's values before they key the map lookup below.
                KRRequest.this.build(json.optJSONObject("request"));

                // Update object model
                KRRequest request = KRRequest.insertOrUpdate(KRRequest.this.getKlassID(), KRRequest.this.getId(), json.optJSONObject("request"));

                // Trigger request event
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                // The event carries the instance returned by insertOrUpdate; for a newly sent
                // request that is a separate object built from the same JSON, not this one.
                attributes.put("request", request);
                KRClient.getInstance().triggerEvent(KREvent.request, attributes);

                // The caller's handler runs only after the cache and listeners are updated.
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            public void onError(KRException exception) {
                // On error nothing local changes; the exception goes straight to the caller.
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    /**
     * Deletes the request
     */
    public void delete(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("requestID", this.getId());

        // Taken before the call from the type and status at that moment: only appointments still
        // pending or awaiting a response count, and on success the klass's pending count drops by
        // one but not below zero, e.g. 3 becomes 2 and 0 stays 0.
        final boolean decrementPendingAppointments = this.type == KRRequestType.appointment && (this.status == KRRequestStatus.pending || this.status == KRRequestStatus.awaitingresponse);

        // Delete the request
        KRClient.getInstance().postAPI("request.delete", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The cached copy is dropped first, so listeners of the deleted event no longer
                // find it in the klass map.
                KRRequest.this.getKlass().getRequests().remove(KRRequest.this.getId());

                // Trigger deleted event
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("requestID", KRRequest.this.getId());
                attributes.put("klassID", KRRequest.this.getKlassID());
                // Listeners get only the ids, since the object has already left the cache.
                KRClient.getInstance().triggerEvent(KREvent.request_deleted, attributes);

                // Update pending appointments if needed
                if (decrementPendingAppointments && KRRequest.this.getKlass() != null)
                    KRRequest.this.getKlass().setPendingAppointments(Math.max(0, KRRequest.this.getKlass().getPendingAppointments() - 1));

                // Counts are refreshed directly here, on the callback's thread, rather than queued
                // through updateCount.
                KRClient.getInstance().getCountsRequests();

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
     * Confirm request (absence, etc)
     */
    public void confirm(String response, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("requestID", this.getId());
        // A blank response is left out; others are sent trimmed.
        if (!TextUtil.isNullOrEmpty(response))
            params.put("response", response.trim());

        // Add suggested times
        if (this.suggestedTime.size() > 0) {
            // Suggested times go along as in send, one toJSON entry per availability.
            JSONArray times = new JSONArray();
            for (KRAvailability suggestedTime : this.suggestedTime) {
                times.put(suggestedTime.toJSON());
            }
            params.put("suggested_times", times);
        }

        KRClient.getInstance().postAPI("request.confirm", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Update old status & notify
                KRRequestStatus oldStatus = KRRequest.this.getStatus();
                // The status is read before the rebuild so updateCount receives the value from
                // before the server's change.
                KRRequest.this.build(json.optJSONObject("request"));
                KRRequest.this.updateCount(oldStatus);

                // Send event
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                // The event carries this instance, rebuilt in place, rather than the copy from the
                // klass map.
                attributes.put("request", KRRequest.this);
                KRClient.getInstance().triggerEvent(KREvent.request, attributes);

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
     * Confirm the date of the appointment
     *
     * @param handler
     */
    public void confirmDate(final KRApiHandler handler) {
        // Takes availabilityID and response from the fields, so callers set them before calling; a
        // null availabilityID and a blank response are left out.
        RequestParams params = new RequestParams();
        params.put("requestID", this.getId());
        if (this.getAvailabilityID() != null)
            params.put("availabilityID", this.getAvailabilityID());
        if (!TextUtil.isNullOrEmpty(this.response))
            params.put("response", this.response.trim());

        KRClient.getInstance().postAPI("request.confirm_date", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Update old status & notify
                KRRequestStatus oldStatus = KRRequest.this.getStatus();
                // Finishes as confirm does: rebuild from the returned request, queue the count
                // refresh, then fire the request event.
                KRRequest.this.build(json.optJSONObject("request"));
                KRRequest.this.updateCount(oldStatus);

                // Send event
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("request", KRRequest.this);
                KRClient.getInstance().triggerEvent(KREvent.request, attributes);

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
     * Suggest a new date for the appointment
     *
     * @param handler
     */
    public void suggestDate(final KRApiHandler handler) {
        // Only requestID and, when not blank, the trimmed response field are posted.
        RequestParams params = new RequestParams();
        params.put("requestID", this.getId());
        if (!TextUtil.isNullOrEmpty(this.response))
            params.put("response", this.response.trim());

        KRClient.getInstance().postAPI("request.suggest_date", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Update old status & notify
                KRRequestStatus oldStatus = KRRequest.this.getStatus();
                KRRequest.this.build(json.optJSONObject("request"));
                KRRequest.this.updateCount(oldStatus);

                // Send event
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("request", KRRequest.this);
                KRClient.getInstance().triggerEvent(KREvent.request, attributes);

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
     * Cancel request (absence, etc)
     */
    public void cancel(String text, final KRApiHandler handler) {
        // The optional message goes under the text key, trimmed; a blank message is left out.
        RequestParams params = new RequestParams();
        params.put("requestID", this.getId());
        if (!TextUtil.isNullOrEmpty(text))
            params.put("text", text.trim());

        KRClient.getInstance().postAPI("request.cancel", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Update old status & notify
                KRRequestStatus oldStatus = KRRequest.this.getStatus();
                // Finishes as confirm does, so listeners see the status the server returned after
                // the cancel.
                KRRequest.this.build(json.optJSONObject("request"));
                KRRequest.this.updateCount(oldStatus);

                // Send event
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("request", KRRequest.this);
                KRClient.getInstance().triggerEvent(KREvent.request, attributes);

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
     * Loads the request's availabilities
     */
    public void getAvailabilities(final KRApiHandler<ArrayList<KRAvailability>> handler) {
        // Leaves this request and the caches unchanged and hands the parsed list to the handler.
        RequestParams params = new RequestParams();
        params.put("requestID", this.getId());
        KRClient.getInstance().postAPI("request.load_availabilities", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Parse availabilities
                ArrayList<KRAvailability> availabilities = new ArrayList<KRAvailability>();

                // Process availabilities
                if (json.has("availabilities")) {
                    // The availabilities arrive as an object keyed by id; each value becomes one
                    // KRAvailability, in the object's key iteration order, and a response with no
                    // availabilities key yields an empty list.
                    JSONObject _availabilities = json.optJSONObject("availabilities");
                    Iterator<String> keys = _availabilities.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        KRAvailability availability = new KRAvailability(_availabilities.optJSONObject(key));
                        availabilities.add(availability);
                    }
                }

                if (handler != null)
                    handler.onSuccess(availabilities);
            }

            @Override
            public void onError(KRException exception) {
                if (handler != null)
                    handler.onError(exception);
            }
        });
    }

    public String displayAppointmentUrgency() {
        // Labels come from the string resources of the client's Application.
        Application application = KRClient.getInstance().getApplication();
        // Buckets: 0 or 90 and above give anytime, 1 to 7 urgent, 8 to 15 quickly, 16 to 30 next
        // month, and 31 to 89 fall through to anytime; e.g. 10 fails the first two tests and stops
        // at the 15 check, giving quickly, while a negative value passes the 7 check and shows as
        // urgent.
        if (this.urgency == 0 || this.urgency >= 90)
            return application.getString(R.string.kr_request_anytime);
        else if (this.urgency <= 7)
            return application.getString(R.string.kr_request_urgent);
        else if (this.urgency <= 15)
            return application.getString(R.string.kr_request_quickly);
        else if (this.urgency <= 30)
            return application.getString(R.string.kr_request_nextmonth);
        else
            return application.getString(R.string.kr_request_anytime);
    }
    //endregion

    //region Actions
    public void view(final KRApiHandler handler) {
        // Only an unviewed request posts; when it is already viewed nothing is sent and the
        // handler is not called.
        if (!this.isViewed()) {
            RequestParams params = new RequestParams();
            params.put("requestID", this.getId());
            KRClient.getInstance().postAPI("request.view", params, new KRApiHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Reset unread request
                    if (json.has("unread_requests")) {
                        // The server's per-klass unread counts update this klass: {k1: 3} for
                        // klass k1 sets 3, a map without k1 sets 0, and a response without
                        // unread_requests leaves the count untouched.
                        JSONObject json_unreadRequests = json.optJSONObject("unread_requests");
                        if (json_unreadRequests.has(KRRequest.this.klassID)) {
                            KRClient.getInstance().getKlasses().get(KRRequest.this.klassID).setUnreadRequests(json_unreadRequests.optInt(KRRequest.this.klassID, 0));
                        } else {
                            KRClient.getInstance().getKlasses().get(KRRequest.this.klassID).setUnreadRequests(0);
                        }
                    }

                    // The flag is set only after the server confirms, so a failed call leaves the
                    // request unviewed and a later call posts again.
                    KRRequest.this.setViewed(true);

                    // Request viewed event
                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    attributes.put("requestID", KRRequest.this.getId());
                    // Listeners receive just the request id.
                    KRClient.getInstance().triggerEvent(KREvent.request_viewed, attributes);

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
    }
    //endregion
}

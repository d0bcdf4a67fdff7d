/*
 * Represents a request to join a class, built from server JSON and sent back through the shared
 * KRClient singleton. build fills the fields from a JSON object and marks the request as sent when
 * its username matches the signed-in user. send and check post this request's class key and member
 * type, while accept, reject and cancel post only the request id. After each successful call the
 * client's request map and the user's request count are updated where relevant, KREvent
 * notifications fire, and then the caller's handler runs if one was given.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.app.Application;
import android.text.TextUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRJoinRequest extends KRObject {
    private String username;
    private String userFullname;
    private String userThumbImageUrl;
    private String klassID;
    private String klassKey;
    private String klassNaturalName;
    private String klassCoverThumbUrl;
    private Date created_at;
    private String position;
    private KRMemberType type;
    private String description;
    /**
     * Student identifiers that send posts as one comma-joined value; build replaces the whole list
     * and leaves it empty when the JSON has no "students" array.
     */
    private ArrayList<String> students = new ArrayList<>();
    /**
     * One map per student with "name" and "relationship" keys, filled only by build and read by
     * displayDescription; each relationship value must be a KRRelationship constant name.
     */
    private ArrayList<HashMap<String, String>> studentsdes = new ArrayList<>();

    //Local
    private boolean isSent = false;


    public KRJoinRequest() {

    }

    /**
     * Fields whose keys are missing from the JSON stay null.
     */
    public KRJoinRequest(JSONObject obj) {
        build(obj);
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }

    public void setUserFullname(String userFullname) {
        this.userFullname = userFullname;
    }

    public String getUserFullname() {
        return userFullname;
    }

    public String getKlassKey() {
        return klassKey;
    }

    public void setKlassKey(String klassKey) {
        this.klassKey = klassKey;
    }

    public String getKlassNaturalName() {
        return klassNaturalName;
    }

    public void setKlassNaturalName(String klassNaturalName) {
        this.klassNaturalName = klassNaturalName;
    }

    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public String getKlassCoverThumbUrl() {
        return klassCoverThumbUrl;
    }

    public void setKlassCoverThumbUrl(String klassCoverThumbUrl) {
        this.klassCoverThumbUrl = klassCoverThumbUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserThumbImageUrl() {
        return userThumbImageUrl;
    }

    public void setUserThumbImageUrl(String userThumbImageUrl) {
        this.userThumbImageUrl = userThumbImageUrl;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getStudents() {
        return students;
    }

    public void setStudents(ArrayList<String> students) {
        this.students = students;
    }

    /**
     * Scalar fields are copied only when their key is present, so building again from a partial
     * object keeps earlier values for absent keys. The two student lists are always replaced.
     */
    @Override
    public void build(JSONObject obj) {
        if (obj.has("id")) {
            this.setId(obj.optString("id"));
        }
        if(obj.has("klassID")){
            this.setKlassID(obj.optString("klassID"));
        }
        if (obj.has("klass_key")) {
            this.setKlassKey(obj.optString("klass_key"));
        }
        if (obj.has("klass_natural_name")) {
            this.setKlassNaturalName(obj.optString("klass_natural_name"));
        }
        if (obj.has("klass_cover_thumb_url")) {
            this.setKlassCoverThumbUrl(obj.optString("klass_cover_thumb_url"));
        }
        if (obj.has("username")) {
            this.setUsername(obj.optString("username"));
        }
        if (obj.has("user_fullname")) {
            this.setUserFullname(obj.optString("user_fullname"));
        }
        if (obj.has("user_thumb_image_url")) {
            this.setUserThumbImageUrl(obj.optString("user_thumb_image_url"));
        }
        if (obj.has("position")) {
            this.setPosition(obj.optString("position"));
        }
        if (obj.has("type")) {
            // The type string must match a KRMemberType constant name exactly; otherwise valueOf
            // throws IllegalArgumentException, and build does not catch it.
            this.setType(KRMemberType.valueOf(obj.optString("type")));
        }
        if (obj.has("description")) {
            this.setDescription(obj.optString("description"));
        }
        if (obj.has("created_at")) {
            // The number is read as milliseconds since the epoch, as the Date(long) constructor
            // expects; for example 60000 becomes one minute after the epoch.
            this.setCreatedAt(new Date(obj.optLong("created_at", 0)));
        }

        //Update students
        ArrayList<String> arr = new ArrayList<String>();
        JSONArray array = obj.optJSONArray("students");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                arr.add(array.optString(i));
            }
        }
        this.setStudents(arr);

        //Update student descriptions
        ArrayList<HashMap<String, String>> studentDescriptions = new ArrayList<>();
        JSONArray studentDescriptionsJSON = obj.optJSONArray("studentsdes");
        if (studentDescriptionsJSON != null) {
            for (int i = 0; i < studentDescriptionsJSON.length(); i++) {
                HashMap<String, String> h = new HashMap<>();
                // Each array element is expected to be an object; a missing name or relationship
                // key gives an empty string from optString.
                h.put("name", studentDescriptionsJSON.optJSONObject(i).optString("name"));
                h.put("relationship", studentDescriptionsJSON.optJSONObject(i).optString("relationship"));
                studentDescriptions.add(h);
            }
        }
        studentsdes = studentDescriptions;

        //Check is sent by me?
        if (KRClient.getInstance().getUser() != null) {
            if (KRClient.getInstance().getUser().getUsername().equalsIgnoreCase(this.getUsername())) {
                this.isSent = true;
            }
        }
    }

    /**
     * Builds a comma-separated text naming each student and the requester's relationship to them,
     * skipping entries whose relationship is self. Each remaining entry is formatted with the
     * kr_studentrelationship string resource, given the student name and the relationship name.
     * With two entries, one of them self, the result is a single formatted string with no
     * separator; with no non-self entries it is an empty string.
     */
    public String displayDescription() {
        Application context = KRClient.getInstance().getApplication();
        ArrayList<String> list = new ArrayList<>();
        for ( HashMap<String, String> info : studentsdes) {
            KRRelationship relationship = KRRelationship.valueOf(info.get("relationship"));
            if ( ! relationship.equals(KRRelationship.self) ) {
                String str = context.getString(R.string.kr_studentrelationship,info.get("name"), relationship.toString());
                list.add(str);
            }
        }
        return TextUtils.join(", ", list);
    }

    /**
     * klassKey and type must be set first; getType().name() throws NullPointerException when type
     * is null.
     */
    public void send(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("key", this.getKlassKey());
        params.put("type", getType().name());
        params.put("position", getPosition());
        // Students are joined without spaces, so ["s1", "s2"] becomes "s1,s2" and an empty list
        // becomes an empty string.
        params.put("students", TextUtils.join(",", getStudents().toArray()));
        KRClient.getInstance().postAPI("join_request.send", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // The server's "request" object becomes a new KRJoinRequest, and its build sets
                // isSent when the signed-in user made it.
                JSONObject obj = response.optJSONObject("request");
                KRJoinRequest request = new KRJoinRequest(obj);
                // The request is stored only if its id is not already in the map, and only then is
                // the user's count raised by one, so a request already stored is not counted
                // twice. A signed-in user is needed here.
                if (!KRClient.getInstance().getRequests().containsKey(request.getId())) {
                    KRClient.getInstance().getRequests().put(request.getId(), request);
                    KRClient.getInstance().getUser().updateRequestCount(1);
                }
                // Both events fire whether or not the request was newly stored; the caller's
                // handler runs after them.
                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                KRClient.getInstance().triggerEvent(KREvent.join_request_sent);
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

    /**
     * Asks the server about a request for this class key and member type and passes the response's
     * "check" string to the handler; optString gives an empty string when that key is absent. type
     * must be set, as in send.
     */
    public void check(final KRApiHandler<String> handler) {
        RequestParams params = new RequestParams();
        params.put("key", this.getKlassKey());
        params.put("type", getType().name());
        KRClient.getInstance().postAPI("join_request.check", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (handler != null) {
                    handler.onSuccess(response.optString("check"));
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

    /**
     * Accepts this request by its id. On success the request leaves the client's map, any returned
     * users and class are merged into the client data, and then the count and processing events
     * fire before the caller's handler.
     */
    public void accept(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        KRClient.getInstance().postAPI("join_request.accept", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                // The removal and the decrement happen together and only while the id is still
                // stored, so the count cannot drop twice for the same request.
                if (KRClient.getInstance().getRequests().containsKey(getId())) {
                    KRClient.getInstance().getRequests().remove(getId());
                    KRClient.getInstance().getUser().updateRequestCount(-1);
                }

                // Users are merged first, then the class is stored under its own "id".
                // klass_joined fires only when this block finishes without a JSONException, for
                // example one thrown when the class object has no "id"; the events and handler
                // after the block run in either case.
                try {
                    if (obj.has("users")) {
                        KRUser.insertOrUpdateAll(obj.optJSONObject("users"), false);
                    }
                    if (obj.has("klass")) {
                        String key = obj.getJSONObject("klass").getString("id");
                        KRKlass oldKlass = KRClient.getInstance().getKlasses().get(key);
                        KRKlass.insertOrUpdate(key, obj.getJSONObject("klass"));
                    }
                    KRClient.getInstance().triggerEvent(KREvent.klass_joined);
                } catch (JSONException e) {

                }
                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                KRClient.getInstance().triggerEvent(KREvent.join_request_processed);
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

    /**
     * Rejects this request by id, with the same removal and count bookkeeping as accept but
     * without merging any user or class data.
     */
    public void reject(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        KRClient.getInstance().postAPI("join_request.reject", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (KRClient.getInstance().getRequests().containsKey(getId())) {
                    KRClient.getInstance().getRequests().remove(getId());
                    KRClient.getInstance().getUser().updateRequestCount(-1);
                }
                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                KRClient.getInstance().triggerEvent(KREvent.join_request_processed);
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

    /**
     * Cancels this request by id; on success the stored entry and the user's count are adjusted as
     * in reject, then counts_updated and join_request_processed fire before the handler runs.
     */
    public void cancel(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", this.getId());
        KRClient.getInstance().postAPI("join_request.cancel", params, new KRApiHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (KRClient.getInstance().getRequests().containsKey(getId())) {
                    KRClient.getInstance().getRequests().remove(getId());
                    KRClient.getInstance().getUser().updateRequestCount(-1);
                }
                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                KRClient.getInstance().triggerEvent(KREvent.join_request_processed);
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


}

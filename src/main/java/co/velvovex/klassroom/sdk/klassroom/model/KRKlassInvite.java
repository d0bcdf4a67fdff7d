/*
 * Models an invitation of an email address to a klass, filled from server JSON, and sends or
 * cancels it through the shared KRClient. build copies only keys present in the JSON, so it can be
 * called again on an existing object to merge a newer server copy. send and cancel post
 * asynchronously. On success they update the invites map of the cached KRKlass for klassID, adding
 * or removing this object, and then call the optional handler. On error they only forward the
 * exception.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONObject;

public class KRKlassInvite extends KRObject {


    /*****************************************************************************************************
     *                                    Variable Initialization
     *****************************************************************************************************/
    private String klassID;
    private Date createdAt;
    /**
     * Starts at 1, which displayStatus shows as pending, until build or setStatus changes it.
     */
    private int status = 1;
    private String email;

    public KRKlassInvite() {
    }

    /**
     * Fields absent from jsonObject keep their defaults, e.g. status stays 1.
     */
    public KRKlassInvite(JSONObject jsonObject) {
        build(jsonObject);
    }


    /*****************************************************************************************************
     *                                           Getter - Setter
     *****************************************************************************************************/
    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Each key is copied only if present, so absent keys keep the current values. A status that is
     * present but not numeric falls back to 1. created_at is read as milliseconds since the epoch,
     * and a non-numeric value gives the epoch itself (0).
     */
    public void build(JSONObject jsonObject) {
        if (jsonObject.has("id")) {
            setId(jsonObject.optString("id"));
        }
        if (jsonObject.has("klassID")) {
            setKlassID(jsonObject.optString("klassID"));
        }
        if (jsonObject.has("email")) {
            setEmail(jsonObject.optString("email"));
        }
        if (jsonObject.has("status")) {
            setStatus(jsonObject.optInt("status", 1));
        }
        if (jsonObject.has("created_at")) {
            setCreatedAt(new Date(jsonObject.optLong("created_at", 0)));
        }
    }

    /**
     * Maps the numeric status to a localized label from the application context. Code 3, and any
     * code not listed, returns an empty string. Example: status 5 gives the joined string.
     */
    public String displayStatus() {
        String value = "";
        switch (status) {
            case 1:
                value = KRApplication.getContext().getString(R.string.status_pending);
                break;
            case 2:
                value = KRApplication.getContext().getString(R.string.status_invited);
                break;
            case 4:
                value = KRApplication.getContext().getString(R.string.status_optout);
                break;
            case 5:
                value = KRApplication.getContext().getString(R.string.status_joined);
                break;
            case 6:
                value = KRApplication.getContext().getString(R.string.status_invalid);
                break;
            case 3:
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Posts klassID and email. On success the returned invite object is merged into this one,
     * which gives it its server id.
     */
    public void send(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", getKlassID());
        params.put("email", getEmail());
        KRClient.getInstance().postAPI("klass_invite.send", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                build(jsonObject.optJSONObject("invite"));
                KRKlass klass = KRClient.getInstance().getKlasses().get(klassID);
                // The invite is added to the cached klass only when its id is not already there,
                // so an existing entry for that id is not replaced.
                if (!klass.getInvites().containsKey(getId())) {
                    klass.getInvites().put(getId(), KRKlassInvite.this);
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

    public void cancel(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", getId());
        KRClient.getInstance().postAPI("klass_invite.cancel", params, new KRApiHandler() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                KRKlass klass = KRClient.getInstance().getKlasses().get(klassID);
                // Drops this invite's id from the cached klass invites once the server confirms
                // the cancel. On error the local map is left untouched.
                if (klass.getInvites().containsKey(getId())) {
                    klass.getInvites().remove(getId());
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

}

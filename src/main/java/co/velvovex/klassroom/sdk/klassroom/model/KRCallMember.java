/*
 * Holds one call participant parsed from server JSON: its own id, the user and call ids, and an
 * embedded user record. build copies only the keys present and fills the existing user object in
 * place, and KRCall creates these while building its member map.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;

import org.json.JSONObject;

public class KRCallMember extends KRObject {
    // region Variables
    private String
        userID = null,
        callID = null;

    private KRUser user = new KRUser();
    //endregion

    public KRCallMember() {}

    public KRCallMember(JSONObject obj) {
        build(obj);
    }

    // region Getters and Setters

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public KRChat getCall() {
        return  (KRChat) KRClient.getInstance().getChats().get(callID);
    }

    public KRUser getUser() {
        return user;
    }

    public void setUser(KRUser user) {
        this.user = user;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }
    // endregion

    public void build(JSONObject obj) {
        // An error at any step silently stops the build, and fields set earlier keep their values.
        try {

            if (obj.has("id")) {
                this.setId(obj.getString("id"));
            }
            if (obj.has("userID")) {
                this.setUserID(obj.getString("userID"));
            }
            if (obj.has("callID")) {
                this.setCallID(obj.getString("callID"));
            }
            if (obj.has("user")) {
                // Fills the existing user object rather than replacing it, so references from
                // getUser stay current.
                this.user.build(obj.getJSONObject("user"));
            }

        }
        catch (Exception e) {
            String m = e.getMessage();
        }
    }

}

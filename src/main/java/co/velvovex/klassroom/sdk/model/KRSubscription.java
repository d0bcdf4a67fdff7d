/*
 * Holds one subscription record, filled from a JSON object by build, which is called either by the
 * JSON constructor or on an existing instance. Only keys present in the JSON are copied, so a
 * later build overlays earlier values rather than resetting them. isExpired compares the stored
 * expiration time with the current clock.
 */
package co.velvovex.klassroom.sdk.model;

import java.util.Date;

import org.json.JSONObject;

public class KRSubscription extends KRObject {
    // attributes
    private String userID;
    private String studentID;
    private String klassID;
    private String productID;
    private boolean isDisabled;

    private boolean isTrial;
    private Date expirationDate;
    private String transactionID;
    private String platform;

    /**
     * Leaves every string and date null and both flags false.
     */
    public KRSubscription(){

    }

    public KRSubscription(JSONObject json){
        build(json);
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getStudentID() {
        return studentID;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public void setTrial(boolean trial) {
        isTrial = trial;
    }

    public void build(JSONObject json){

        // A failing getter stops the remaining keys from being read; fields set before it keep
        // their new values, and the exception does not reach the caller.
        try{
            if(json.has("userID")){
                this.setUserID(json.getString("userID"));
            }

            if(json.has("productID")){
                this.setProductID(json.getString("productID"));
            }

            if(json.has("klassID")){
                this.setKlassID(json.getString("klassID"));
            }

            if(json.has("studentID")){
                this.setStudentID(json.getString("studentID"));
            }

            // The two flags use snake_case keys, while the other keys are camelCase.
            if(json.has("is_disabled")){
                this.setDisabled(json.getBoolean("is_disabled"));
            }
            if(json.has("is_trial")){
                this.setTrial(json.getBoolean("is_trial"));
            }
            if(json.has("transactionID")){
                this.setTransactionID(json.getString("transactionID"));
            }
            if(json.has("platform")){
                this.setPlatform(json.getString("platform"));
            }

            if(json.has("expires")){
                // expires is read as epoch milliseconds; a value that optLong cannot read as a
                // number becomes 0, the epoch itself.
                this.setExpirationDate(new Date(json.optLong("expires")));
            }

        }catch (Exception e){
            e.getMessage();
        }
    }

    public boolean isExpired() {
        // A subscription with no expiration date never counts as expired.
        if (this.expirationDate == null)
            return false;
        Date now = new Date();
        // Expired only when strictly earlier than now; an equal millisecond is not expired.
        return this.expirationDate.getTime() < now.getTime();
    }
}

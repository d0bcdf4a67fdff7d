/*
 * Holds one subscription record that build() fills from a server JSON object. It derives the tier,
 * billing period, upgrade eligibility, ownership and expiry from the product ID, platform, user ID
 * and expiration date. The tier tests are substring matches on productID, so the wording of the ID
 * decides the result. isOwner reads the signed-in user from the KRClient singleton, so that client
 * must already hold a user when a non-null userID is compared.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRSubscriptionType;

import java.util.Date;

import org.json.JSONObject;

public class KRSubscription extends KRObject {

    private String userID;
    private String studentID;
    private String klassID;
    private String productID;
    private String transactionID;
    private String platform;
    private boolean isDisabled;
    private boolean isTrial;
    private boolean unlimited;
    private Date expirationDate;
    private double price;
    private String unit;
    private String otherStudentID;
    private Date purchasedDate;

    public KRSubscription(JSONObject data) {
        super();
        build(data);
    }

    public KRSubscription() {
        super();
    }

    /**
     * Returns none only when productID is null, and any non-null ID that matches neither word
     * falls through to prime. family is tested before plus, so an ID containing both, such as
     * "family.plus", is family.
     */
    public KRSubscriptionType getType() {
        if (productID != null) {
            if (productID.contains("family"))
                return KRSubscriptionType.family;
            else if (productID.contains("plus"))
                return KRSubscriptionType.plus;
            else return KRSubscriptionType.prime;
        } else return KRSubscriptionType.none;
    }

    public boolean isMonthly() {
        return (productID != null && productID.contains("month"));
    }

    /**
     * All three conditions are required: neither value is null, the product ID contains ".1" and
     * the platform equals "android" ignoring case. For example "prime.1.month" on "Android" is
     * upgradable, while the same ID on another platform is not.
     */
    public boolean isUpgradable() {
        return (productID != null && platform != null && productID.contains(".1") && platform.equalsIgnoreCase("android"));
    }

    /**
     * Compares the stored user ID with the current user's ID, ignoring case. A null userID
     * short-circuits to false without touching the client.
     */
    public boolean isOwner() {
        return userID != null && userID.equalsIgnoreCase(KRClient.getInstance().getUser().getId());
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

    public void setPurchasedDate(Date purchasedDate) {
        this.purchasedDate = purchasedDate;
    }

    public Date getPurchasedDate() {
        return purchasedDate;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOtherStudentID() {
        return otherStudentID;
    }

    public void setOtherStudentID(String otherStudentID) {
        this.otherStudentID = otherStudentID;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    /**
     * Only keys present in data are applied, so fields it lacks keep their earlier values and a
     * partial object can update an existing instance. The reads run in the order shown inside one
     * try. If one fails, for example getBoolean on a value that is not a boolean, the exception is
     * swallowed, every later key stays unread and the earlier ones stay set.
     */
    public void build(JSONObject data) {
        try {
            if (data.has("userID")) this.setUserID(data.getString("userID"));
            if (data.has("productID")) this.setProductID(data.getString("productID"));
            if (data.has("klassID")) this.setKlassID(data.getString("klassID"));
            if (data.has("studentID")) this.setStudentID(data.getString("studentID"));
            if (data.has("otherStudentID"))
                this.setOtherStudentID(data.getString("otherStudentID"));
            if (data.has("id")) this.setId(data.getString("id"));
            if (data.has("is_disabled")) this.setDisabled(data.getBoolean("is_disabled"));
            if (data.has("is_trial")) this.setTrial(data.getBoolean("is_trial"));
            if (data.has("unlimited")) this.setUnlimited(data.getBoolean("unlimited"));
            if (data.has("transactionID"))
                this.setTransactionID(data.getString("transactionID"));
            if (data.has("platform")) this.setPlatform(data.getString("platform"));
            // expires and purchased are epoch milliseconds. optLong yields 0 for a value it cannot
            // read as a number, which becomes the epoch itself rather than an error.
            if (data.has("expires"))
                this.setExpirationDate(new Date(data.optLong("expires")));
            if (data.has("purchased"))
                this.setPurchasedDate(new Date(data.optLong("purchased")));
            if (data.has("price")) this.setPrice(data.getDouble("price"));
            if (data.has("unit")) this.setUnit(data.getString("unit"));
        } catch (Exception err) {
            err.getMessage();
        }
    }

    /**
     * A subscription with no expiration date never counts as expired. Otherwise it is expired once
     * the expiry instant is earlier than the current clock time.
     */
    public boolean isExpired() {
        return expirationDate != null && expirationDate.getTime() < (new Date()).getTime();
    }

    /**
     * Returns a string resource ID for display. plus is tested before family here, so an ID
     * containing both words shows the plus name. There is no null check, so productID must be set
     * before this method, isPrimePlus or isPrimeFamily is called.
     */
    public int getName() {
        if (productID.contains("plus")) {
            return R.string.kr_subtype_plus;
        } else if (productID.contains("family")) {
            return R.string.kr_subtype_family;
        } else {
            return R.string.kr_subtype_prime;
        }
    }

    public boolean isPrimePlus() {
        return productID.contains("plus");
    }

    public boolean isPrimeFamily() {
        return productID.contains("family");
    }

}

/*
 * Holds one subscription offer as four values: its tier from KRTeacherSubscriptions, an int
 * features-array resource, an int label resource and an int price. Nothing in this class validates
 * or formats these values.
 */
package co.velvovex.klassroom.model;

public class KRTeacherSubscriptionModel {
    private KRTeacherSubscriptions type;
    private int featuresArrayRes;
    private int lblRes;
    /**
     * Stored as a plain int; no currency, unit or rounding is applied here, so callers must agree
     * on what the number means.
     */
    private int price;

    public KRTeacherSubscriptionModel(KRTeacherSubscriptions type, int featuresArrayRes, int lblRes, int price) {
        this.type = type;
        this.featuresArrayRes = featuresArrayRes;
        this.lblRes = lblRes;
        this.price = price;
    }

    public KRTeacherSubscriptions getType() {
        return type;
    }

    public void setType(KRTeacherSubscriptions type) {
        this.type = type;
    }

    public int getFeaturesArrayRes() {
        return featuresArrayRes;
    }

    public void setFeaturesArrayRes(int featuresArrayRes) {
        this.featuresArrayRes = featuresArrayRes;
    }

    public int getLblRes() {
        return lblRes;
    }

    public void setLblRes(int lblRes) {
        this.lblRes = lblRes;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}

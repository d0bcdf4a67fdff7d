/*
 * Holds one subscription offer for display and purchase. It stores a title, a
 * KRTeacherSubscriptions type, a price with currency, three description texts, a family discount,
 * an int array, a label int, grouped Features lists and a KRProduct. It has no logic: the single
 * constructor sets every field, and getters read them back. Setters change each field except
 * product, which stays as built.
 */
package co.velvovex.klassroom.model.subscription_plans;

import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;

import java.util.ArrayList;

public class Offer {

    private String offerTitle;

    private KRTeacherSubscriptions type;

    /**
     * Kept as a double with the currency in its own field, so any formatting or rounding happens
     * wherever the price is shown.
     */
    private double price;

    private String currency;

    private String description;

    private String priceDescription;

    private String priceDescriptionShort;

    /**
     * Stored as a plain int with no range check, so whatever unit the caller uses is kept as is.
     */
    private int familyPriceDiscount;

    private int[] featuresArrayRes;

    private int lblRes;

    /**
     * Each entry is a Features group: a label, a colour and its own list of Feature values.
     */
    private ArrayList<Features> featuresArrayList;

    /**
     * No setter exists, so the product passed to the constructor stays for the life of the offer.
     */
    private KRProduct product;

    /**
     * The array and list arguments are stored as references, not copies, so later changes the
     * caller makes to them show through this offer.
     */
    public Offer(String offerTitle, KRTeacherSubscriptions type, double price, String currency, String description, String priceDescription, String priceDescriptionShort, int familyPriceDiscount, int[] featuresArrayRes, int lblRes, ArrayList<Features> featuresArrayList, KRProduct product) {
        this.offerTitle = offerTitle;
        this.type = type;
        this.price = price;
        this.currency = currency;
        this.description = description;
        this.priceDescription = priceDescription;
        this.priceDescriptionShort = priceDescriptionShort;
        this.familyPriceDiscount = familyPriceDiscount;
        this.featuresArrayRes = featuresArrayRes;
        this.lblRes = lblRes;
        this.featuresArrayList = featuresArrayList;
        this.product = product;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public KRProduct getProduct() {
        return product;
    }


    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public KRTeacherSubscriptions getType() {
        return type;
    }

    public void setType(KRTeacherSubscriptions type) {
        this.type = type;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceDescription() {
        return priceDescription;
    }

    public void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }


    /**
     * Returns the stored list itself, so adding or removing groups through it changes this offer.
     */
    public ArrayList<Features> getFeaturesArrayList() {
        return featuresArrayList;
    }

    public void setFeaturesArrayList(ArrayList<Features> featuresArrayList) {
        this.featuresArrayList = featuresArrayList;
    }

    public String getPriceDescriptionShort() {
        return priceDescriptionShort;
    }

    public void setPriceDescriptionShort(String priceDescriptionShort) {
        this.priceDescriptionShort = priceDescriptionShort;
    }

    public int getFamilyPriceDiscount() {
        return familyPriceDiscount;
    }

    public void setFamilyPriceDiscount(int familyPriceDiscount) {
        this.familyPriceDiscount = familyPriceDiscount;
    }

    /**
     * Returns the stored array itself, so writing into it changes this offer's values.
     */
    public int[] getFeaturesArrayRes() {
        return featuresArrayRes;
    }

    public void setFeaturesArrayRes(int[] featuresArrayRes) {
        this.featuresArrayRes = featuresArrayRes;
    }

    public int getLblRes() {
        return lblRes;
    }

    public void setLblRes(int lblRes) {
        this.lblRes = lblRes;
    }
}

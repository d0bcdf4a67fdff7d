/*
 * Holds one country's shipping amount and VAT rate, filled from JSON by build or carried between
 * components in a Parcel. writeToParcel and the Parcel constructor must keep the same order,
 * country then shipping then vat, or a restored object mixes up its values.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Shipping price and VAT rate of a klassbook order for one country.
 */
public class KRPricing implements Parcelable {
    /**
     * A new object has no country and zero shipping and VAT until build or the setters fill them.
     */
    private String country = null;
    private double shipping = 0;
    private double vat = 0;

    public KRPricing() {
    }

    protected KRPricing(Parcel in) {
        country = in.readString();
        shipping = in.readDouble();
        vat = in.readDouble();
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getShipping() {
        return shipping;
    }

    public void setShipping(double shipping) {
        this.shipping = shipping;
    }

    public double getVat() {
        return vat;
    }

    public void setVat(double vat) {
        this.vat = vat;
    }

    /**
     * Keys absent from the JSON keep their current values.
     */
    public void build(JSONObject json) {
        if (json == null) return;
        if (json.has("country")) setCountry(json.optString("country"));
        // The fallback 0 applies when the key holds something that is not a number, such as JSON
        // null or "abc". Such a value sets 0 rather than keeping the old one.
        if (json.has("shipping")) setShipping(json.optDouble("shipping", 0));
        if (json.has("vat")) setVat(json.optDouble("vat", 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeDouble(shipping);
        dest.writeDouble(vat);
    }

    /**
     * Android uses CREATOR to rebuild single objects and arrays of KRPricing from a Parcel.
     */
    public static final Creator<KRPricing> CREATOR = new Creator<KRPricing>() {
        @Override
        public KRPricing createFromParcel(Parcel in) {
            return new KRPricing(in);
        }

        @Override
        public KRPricing[] newArray(int size) {
            return new KRPricing[size];
        }
    };
}

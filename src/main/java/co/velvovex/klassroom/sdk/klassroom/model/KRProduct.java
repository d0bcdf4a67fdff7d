/*
 * Holds a purchasable product's catalog data: name, title, price, discount, currency code,
 * optional localized price strings, a meta object, and in-app billing SKU details set from
 * outside. build fills it from JSON. formatPrice and formatAmount turn a number into display text,
 * either by putting it into localizedFormat or by appending the currency's symbol.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import com.anjlab.android.iab.v3.SkuDetails;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

public class KRProduct extends KRObject {
    private String title;
    private String name;
    private double price;
    private double discount;
    /**
     * Defaults to an ISO 4217 code so that Currency.getInstance can resolve it even before build
     * runs.
     */
    private String currency = "EUR";
    private String description;
    private String localizedPrice;
    private String localizedFormat;
    private boolean isDeleted;
    /**
     * Set to the default locale when the object is created; none of the formatting methods here
     * read it.
     */
    private Locale priceLocale = Locale.getDefault();
    private JSONObject meta;
    private SkuDetails skuDetails;
    private boolean isDigital;

    public KRProduct() {
    }

    public KRProduct(JSONObject jsonObject) {
        build(jsonObject);
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }
    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
    public String getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Locale getPriceLocale() {
        return priceLocale;
    }

    public void setPriceLocale(Locale priceLocale) {
        this.priceLocale = priceLocale;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public String getLocalizedFormat() {
        return localizedFormat;
    }

    public void setLocalizedFormat(String localizedFormat) {
        this.localizedFormat = localizedFormat;
    }

    /**
     * Absent string keys become "", not null, and an absent price or discount becomes NaN. So a
     * missing localizedFormat is empty, and formatPrice then appends the symbol instead.
     */
    public void build(JSONObject jsonObject) {
        try {
            this.isNew();
            this.setId(jsonObject.optString("id"));
            this.setName(jsonObject.optString("name"));
            this.setTitle(jsonObject.optString("title"));
            this.setLocalizedPrice(jsonObject.optString("localizedPrice"));
            this.setLocalizedFormat(jsonObject.optString("localizedFormat"));
            this.setPrice(jsonObject.optDouble("price"));
            this.setDiscount(jsonObject.optDouble("discount"));
            this.setCurrency(jsonObject.optString("currency", "EUR"));
            this.setDescription(jsonObject.optString("description"));
            this.setDeleted(jsonObject.optBoolean("isDeleted", false));
            this.setMeta(jsonObject.optJSONObject("meta"));
            // isDigital is read only when meta is present; otherwise it keeps its earlier value,
            // which is false on a new object.
            if (jsonObject.has("meta")) {
                this.setDigital(this.meta.optBoolean("isDigital", false));
            }
        } catch (Exception e) {

        }
    }
    private void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Returns the currency's symbol for the default locale and, like the formatters, throws on an
     * unknown currency code.
     */
    public String getSymbol() {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        return Currency.getInstance(this.currency).getSymbol();
    }

    /**
     * Currency.getInstance runs before the branch, so an unknown currency code throws
     * IllegalArgumentException even when localizedFormat would be used. The number follows the
     * default locale's pattern: in a US English locale, 1234.5 with the format "$||@||" gives
     * "$1,234.5", and without a format, 9.99 in EUR gives "9.99" followed directly by the euro
     * sign.
     */
    public String formatPrice() {
        DecimalFormat format = new DecimalFormat();
        Currency c = Currency.getInstance(getCurrency());

        if (localizedFormat != null && !localizedFormat.isEmpty()) {
            return localizedFormat.replace("||@||", format.format(getPrice()));
        } else {
            // The symbol is set only as the positive suffix, so a negative price is shown with no
            // symbol, while zero still gets one.
            format.setPositiveSuffix(c.getSymbol());
            return format.format(getPrice());
        }
    }
    /**
     * Works the same way as formatPrice but for any amount the caller passes, such as a discount.
     */
    public String formatAmount(double amt) {
        DecimalFormat format = new DecimalFormat();
        Currency c = Currency.getInstance(getCurrency());

        if (localizedFormat != null && !localizedFormat.isEmpty()) {
            return localizedFormat.replace("||@||", format.format(amt));
        } else {
            format.setPositiveSuffix(c.getSymbol());
            return format.format(amt);
        }
    }

    /**
     * A NaN discount (absent from the JSON), a zero discount, or one equal to the price counts as
     * no discount; for example, price 10 with discount 8 is discounted, and with discount 10 it is
     * not.
     */
    public boolean isDiscounted() {
        return  (!Double.isNaN(this.discount) && this.discount != 0 && (this.discount != this.price));
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isDigital() {
        return isDigital;
    }

    public void setDigital(boolean digital) {
        isDigital = digital;
    }
}

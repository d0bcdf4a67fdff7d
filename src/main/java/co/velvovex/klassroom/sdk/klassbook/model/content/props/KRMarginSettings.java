/*
 * Holds four margins, top, right, bottom and left, as BigDecimal values, with JSON loading and
 * saving that writes each one as a rounded string. Loading only overrides keys that are present,
 * so the starting values show through for any that are missing, which are 100 for the no-argument
 * and JSON constructors. KRGridSetup reads these values as percentages of width and height.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.sdk.klassbook.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class KRMarginSettings {
    /**
     * Each margin defaults to 100; other classes pass their own values through the four-argument
     * constructor.
     */
    private BigDecimal marginTop = new BigDecimal(100);
    private BigDecimal marginRight = new BigDecimal(100);
    private BigDecimal marginBottom = new BigDecimal(100);
    private BigDecimal marginLeft = new BigDecimal(100);

    public KRMarginSettings() {

    }

    public KRMarginSettings(BigDecimal marginTop, BigDecimal marginRight, BigDecimal marginBottom, BigDecimal marginLeft) {
        super();
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
    }

    /**
     * Starts from the 100 defaults; a null object makes build throw inside its try block, so all
     * four margins stay at 100.
     */
    public KRMarginSettings(JSONObject element) {
        this.build(element);
    }

    /**
     * The source must not be null; the immutable BigDecimal values are shared with it.
     */
    public KRMarginSettings(KRMarginSettings marginSettings) {
        this.marginBottom = marginSettings.marginBottom;
        this.marginLeft = marginSettings.marginLeft;
        this.marginRight = marginSettings.marginRight;
        this.marginTop = marginSettings.marginTop;
    }

    public BigDecimal getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(BigDecimal marginTop) {
        this.marginTop = marginTop;
    }

    public BigDecimal getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(BigDecimal marginRight) {
        this.marginRight = marginRight;
    }

    public BigDecimal getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(BigDecimal marginBottom) {
        this.marginBottom = marginBottom;
    }

    public BigDecimal getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(BigDecimal marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void build(JSONObject marginSettingsJSON) {
        try {

            // Keys are applied in the order top, right, bottom, left; a value that is not a number
            // stops parsing there and leaves the remaining margins unchanged.
            if (marginSettingsJSON.has("marginTop")) {
                this.setMarginTop(new BigDecimal(marginSettingsJSON.optString("marginTop", "0")));
            }
            if (marginSettingsJSON.has("marginRight")) {
                this.setMarginRight(new BigDecimal(marginSettingsJSON.optString("marginRight", "0")));
            }
            if (marginSettingsJSON.has("marginBottom")) {
                this.setMarginBottom(new BigDecimal(marginSettingsJSON.optString("marginBottom", "0")));
            }
            if (marginSettingsJSON.has("marginLeft")) {
                this.setMarginLeft(new BigDecimal(marginSettingsJSON.optString("marginLeft", "0")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Numbers are written as strings scaled to ROUND_PRECISION with half-even rounding;
            // build reads them back through optString.
            json.put("marginTop", marginTop.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("marginRight", marginRight.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("marginBottom", marginBottom.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("marginLeft", marginLeft.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns this same object, not a copy, so any change made through the result changes these
     * settings.
     */
    public KRMarginSettings getRuntime() {
        return this;
    }
}

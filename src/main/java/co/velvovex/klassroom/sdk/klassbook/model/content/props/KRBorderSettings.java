/*
 * Stores an element's border colour, width and radius, loads and saves them as JSON, and turns
 * them into a BorderRuntime for drawing. Width and radius are kept as BigDecimal and written as
 * rounded strings. getRuntime resolves the colour through the page's theme and scales the width by
 * the layer's cell spacing size, while the radius passes through unchanged.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.sdk.klassbook.Constants;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class KRBorderSettings {
    /**
     * Width and radius start at zero and colour at null until build or a setter changes them.
     */
    private BigDecimal borderWidth = new BigDecimal(0);
    private BigDecimal borderRadius = new BigDecimal(0);
    private String borderColor;

    public KRBorderSettings() {

    }

    public KRBorderSettings(JSONObject elementJSON) {
        this.build(elementJSON);
    }

    /**
     * The source must not be null; its BigDecimal values are immutable, so sharing the references
     * is enough.
     */
    public KRBorderSettings(KRBorderSettings borderSettings) {
        this.borderWidth = borderSettings.borderWidth;
        this.borderColor = borderSettings.borderColor;
        this.borderRadius = borderSettings.borderRadius;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public BigDecimal getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(BigDecimal borderWidth) {
        this.borderWidth = borderWidth;
    }

    public BigDecimal getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(BigDecimal borderRadius) {
        this.borderRadius = borderRadius;
    }

    public void build(JSONObject elementJSON) {
        // isNull is true for a missing key as well as a JSON null, so only keys with real values
        // override the current ones.
        if (elementJSON == null) return;
        try {
            if (!elementJSON.isNull("borderColor")) {
                this.setBorderColor(KRBookUtil.optString(elementJSON, "borderColor"));
            }
            if (!elementJSON.isNull("borderRadius")) {
                this.setBorderRadius(new BigDecimal(elementJSON.optString("borderRadius", "0")));
            }
            if (!elementJSON.isNull("borderWidth")) {
                this.setBorderWidth(new BigDecimal(elementJSON.optString("borderWidth", "0")));
            }

        } catch (Exception e) {
            // A non-numeric radius or width throws NumberFormatException; fields set before it
            // keep their new values and later ones are skipped.
            e.printStackTrace();
        }
    }

    public BorderRuntime getRuntime(
            KRLayer layer,
            KRLayer.LayerRuntime layerRuntime,
            KRPage.PageRuntime pageRuntime
    ) {
        BorderRuntime r = new BorderRuntime();
        if (borderColor != null && !borderColor.equalsIgnoreCase("null")) {
            r.borderColor = pageRuntime.theme.getColorByField(borderColor, pageRuntime.index);
        } else {
            r.borderColor = 0x00000000;
        }

        // Half of borderWidth times cellSpacingSize, at 34-digit DECIMAL128 precision; for example
        // a width of 1 with a cell spacing size of 8 gives 4.
        r.borderWidth = borderWidth.multiply(layerRuntime.cellSpacingSize).divide(new BigDecimal("2.0"), MathContext.DECIMAL128);

        r.borderRadius = this.borderRadius;

        return r;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("borderColor", borderColor);
            // Values are stored as strings scaled to ROUND_PRECISION with half-even rounding,
            // which build parses back with new BigDecimal.
            json.put("borderRadius", borderRadius.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("borderWidth", borderWidth.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public class BorderRuntime {
        public int borderColor;
        public BigDecimal borderRadius;
        public BigDecimal borderWidth;
    }
}

/*
 * Places an element on its layer's grid by two corners, x1,y1 and x2,y2, in grid cell units, with
 * an optional explicit width and height and a stacking zIndex. build and toJson move these values
 * to and from JSON as rounded strings. getRuntime converts grid units into layer coordinates by
 * scaling with the layer's inner size divided by its grid span counts. The result is a
 * PositionRuntime holding left, top, width, height and zIndex.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.sdk.klassbook.Constants;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class KRPositionSettings {
    private BigDecimal x1 = new BigDecimal(0);
    private BigDecimal y1 = new BigDecimal(0);
    private BigDecimal x2 = new BigDecimal(0);
    private BigDecimal y2 = new BigDecimal(0);
    /**
     * Optional size in grid units; when it is null or zero, getRuntime uses the corner difference
     * instead.
     */
    private BigDecimal width;
    private BigDecimal height;
    /**
     * Stays null unless set; getzIndex reports 1 for null, and toJson leaves the key out.
     */
    private Integer zIndex;

    public KRPositionSettings() {

    }

    public KRPositionSettings(JSONObject element) {
        this.build(element);
    }

    public KRPositionSettings(BigDecimal x1, BigDecimal y1, BigDecimal x2, BigDecimal y2) {
        super();
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Copies every field by reference, which is enough for the immutable BigDecimal and Integer
     * values; the source must not be null.
     */
    public KRPositionSettings(final KRPositionSettings positionSettings) {
        this.width = positionSettings.width;
        this.height = positionSettings.height;
        this.x1 = positionSettings.x1;
        this.x2 = positionSettings.x2;
        if (positionSettings.zIndex != null) {
            this.zIndex = positionSettings.zIndex;
        }
        this.y1 = positionSettings.y1;
        this.y2 = positionSettings.y2;
    }

    /**
     * The far corner is the start plus the span, so x1 of 2 with spanX of 3 gives x2 of 5; width
     * and height stay null.
     */
    public KRPositionSettings(BigDecimal x1, BigDecimal y1, int spanX, int spanY) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x1.add(BigDecimal.valueOf(spanX));
        this.y2 = y1.add(BigDecimal.valueOf(spanY));
    }

    /**
     * Works like the int version, but spanY is unboxed, so it must not be null.
     */
    public KRPositionSettings(BigDecimal x1, BigDecimal y1, double spanX, Double spanY) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x1.add(BigDecimal.valueOf(spanX));
        this.y2 = y1.add(BigDecimal.valueOf(spanY));
    }

    public BigDecimal getX1() {
        return x1;
    }

    public void setX1(BigDecimal x) {
        this.x1 = x;
    }

    public BigDecimal getY1() {
        return y1;
    }

    public void setY1(BigDecimal y) {
        this.y1 = y;
    }

    public BigDecimal getX2() {
        return x2;
    }

    public void setX2(BigDecimal x) {
        this.x2 = x;
    }

    public BigDecimal getY2() {
        return y2;
    }

    public void setY2(BigDecimal y) {
        this.y2 = y;
    }

    public BigDecimal getWidth() {
        return width;
    }

    public void setWidth(BigDecimal width) {
        this.width = width;
    }

    public BigDecimal getHeight() {
        return height;
    }

    public void setHeight(BigDecimal height) {
        this.height = height;
    }

    public Integer getzIndex() {
        return zIndex == null ? 1 : zIndex;
    }

    public void setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Uses the corners only and ignores width, so the result is negative when x2 is below x1.
     */
    public double getPositionWidth() {
        return x2.doubleValue() - x1.doubleValue();
    }

    public double getPositionHeight() {
        return y2.doubleValue() - y1.doubleValue();
    }

    public void build(JSONObject positionSettingsJSON) {
        try {
            // Fields are applied in the order x1, x2, y1, y2, width, height, zIndex; a value that
            // fails to parse stops there and keeps the ones already set.
            if (positionSettingsJSON.has("x1")) {
                this.setX1(new BigDecimal(positionSettingsJSON.optString("x1", "0")));
            }
            if (positionSettingsJSON.has("x2")) {
                this.setX2(new BigDecimal(positionSettingsJSON.optString("x2", "0")));
            }
            if (positionSettingsJSON.has("y1")) {
                this.setY1(new BigDecimal(positionSettingsJSON.optString("y1", "0")));
            }
            if (positionSettingsJSON.has("y2")) {
                this.setY2(new BigDecimal(positionSettingsJSON.optString("y2", "0")));
            }
            // isNull also covers a missing key, so once this line is reached the inner has check
            // always passes.
            if (!positionSettingsJSON.isNull("width")) {
                if (positionSettingsJSON.has("width")) {
                    this.setWidth(new BigDecimal(positionSettingsJSON.optString("width", "0")));
                }
            }
            if (!positionSettingsJSON.isNull("height")) {
                if (positionSettingsJSON.has("height")) {
                    this.setHeight(new BigDecimal(positionSettingsJSON.optString("height", "0")));
                }
            }
            if (!positionSettingsJSON.isNull("zIndex")) {
                // optInt falls back to 0 when the value is not a number.
                this.setzIndex(positionSettingsJSON.optInt("zIndex", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PositionRuntime getRuntime(KRLayer layer, KRLayer.LayerRuntime layerRuntime) {
        PositionRuntime runtime = new PositionRuntime();

        // A zero or missing width counts as unset, so x2 - x1 is used instead; for example x1 of 2
        // and x2 of 6 give 4.
        BigDecimal width = this.width != null && this.width.compareTo(new BigDecimal(0)) != 0 ? this.width : x2.subtract(x1);
        BigDecimal height = this.height != null && this.height.compareTo(new BigDecimal(0)) != 0 ? this.height : y2.subtract(y1);

        runtime.zIndex = getzIndex();

        // Grid units become layer units through innerWidth / maxSpanX; with an innerWidth of 600
        // and 12 columns, an x1 of 3 gives a left of 150. A grid span of 0 makes this divide throw
        // ArithmeticException.
        runtime.left = x1
                .multiply(layerRuntime.innerWidth)
                .divide(new BigDecimal(layer.getGridSetup().getMaxSpanX()), MathContext.DECIMAL128);

        runtime.top = y1
                .multiply(layerRuntime.innerHeight)
                .divide(new BigDecimal(layer.getGridSetup().getMaxSpanY()), MathContext.DECIMAL128);

        // abs makes the size positive when the corners are reversed, while left and top still come
        // straight from x1 and y1.
        runtime.width = width
                .multiply(layerRuntime.innerWidth)
                .divide(new BigDecimal(layer.getGridSetup().getMaxSpanX()), MathContext.DECIMAL128)
                .abs();

        runtime.height = height
                .multiply(layerRuntime.innerHeight)
                .divide(new BigDecimal(layer.getGridSetup().getMaxSpanY()), MathContext.DECIMAL128)
                .abs();

        return runtime;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("x1", x1.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("x2", x2.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("y1", y1.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            json.put("y2", y2.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());

            if (width != null) {
                json.put("width", width.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            }
            if (height != null) {
                json.put("height", height.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            }
            if (zIndex != null) {
                json.put("zIndex", zIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Static, unlike the background and border runtimes, so it can be created without a
     * KRPositionSettings instance.
     */
    public static class PositionRuntime {
        public BigDecimal width;
        public BigDecimal height;
        public BigDecimal left;
        public BigDecimal top;
        public Integer zIndex;
    }

}

/*
 * Describes the grid a layer's elements are placed on: how many columns and rows it spans, the
 * spacing between cells and the margins around it. It is read from and written to JSON.
 * getFullWidth and getFullHeight scale the span counts up so that the percentage margins become
 * part of the total. defaultLayout and properties are only held in memory; neither build nor
 * toJson touches them.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.sdk.klassbook.Constants;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KRGridSetup {

    private int maxSpanX = 12;
    private int maxSpanY = 8;
    private BigDecimal cellSpacing = new BigDecimal(0);
    /**
     * Margins start at zero here, not at the 100 that KRMarginSettings gives its own defaults.
     */
    private KRMarginSettings marginSettings = new KRMarginSettings(new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
    private BigDecimal[][] defaultLayout;
    private Map<String, String> properties;

    public KRGridSetup() {

    }

    public KRGridSetup(JSONObject element) {
        this.build(element);
    }

    /**
     * Margins are deep-copied, but the defaultLayout array and the properties map are shared with
     * the source.
     */
    public KRGridSetup(KRGridSetup gridSetup) {
        this.cellSpacing = gridSetup.cellSpacing;
        this.defaultLayout = gridSetup.defaultLayout;
        this.maxSpanX = gridSetup.maxSpanX;
        this.maxSpanY = gridSetup.maxSpanY;
        this.marginSettings = new KRMarginSettings(gridSetup.marginSettings);
        this.properties = gridSetup.properties;
    }

    public int getMaxSpanX() {
        return maxSpanX;
    }

    public void setMaxSpanX(int maxSpanX) {
        this.maxSpanX = maxSpanX;
    }

    public int getMaxSpanY() {
        return maxSpanY;
    }

    public void setMaxSpanY(int maxSpanY) {
        this.maxSpanY = maxSpanY;
    }

    public BigDecimal getCellSpacing() {
        return cellSpacing;
    }

    public void setCellSpacing(BigDecimal cellSpacing) {
        this.cellSpacing = cellSpacing;
    }

    public KRMarginSettings getMarginSettings() {
        return marginSettings;
    }

    public void setMarginSettings(KRMarginSettings marginSettings) {
        this.marginSettings = marginSettings;
    }

    public BigDecimal[][] getDefaultLayout() {
        return defaultLayout;
    }

    public void setDefaultLayout(BigDecimal[][] defaultLayout) {
        this.defaultLayout = defaultLayout;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void build(JSONObject gridSetupJSON) {
        try {
            // optInt yields 0 for a missing or non-numeric key, so JSON without maxSpanX or
            // maxSpanY replaces the 12 and 8 defaults with 0.
            this.setMaxSpanX(gridSetupJSON.optInt("maxSpanX"));
            this.setMaxSpanY(gridSetupJSON.optInt("maxSpanY"));

            if (gridSetupJSON.has("cellSpacing")) {
                this.setCellSpacing(new BigDecimal(gridSetupJSON.optString("cellSpacing", "0")));
            }
            // Margin keys absent from the nested object fall back to the KRMarginSettings default
            // of 100, not to zero.
            if (gridSetupJSON.has("marginSettings")) {
                this.setMarginSettings(new KRMarginSettings(gridSetupJSON.optJSONObject("marginSettings")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("maxSpanX", maxSpanX);
            json.put("maxSpanY", maxSpanY);
            json.put("cellSpacing", cellSpacing.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
            if (marginSettings != null) {
                json.put("marginSettings", marginSettings.toJson());
            } else {
                // Putting null removes the key, so a null margin is simply left out of the JSON.
                json.put("marginSettings", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public BigDecimal getFullWidth() {
        // Treats margins as percentages of the full width: with 12 spans and left and right
        // margins of 10, 12 / (1 - 0.1 - 0.1) gives 15. The division is done in double before the
        // result is handed to KRUtils.decimal with 20.
        return KRUtils.decimal(maxSpanX / (1 - marginSettings.getMarginRight().doubleValue() / 100 - marginSettings.getMarginLeft().doubleValue() / 100), 20);
    }

    public BigDecimal getFullHeight() {
        return KRUtils.decimal(maxSpanY / (1 - marginSettings.getMarginTop().doubleValue() / 100 - marginSettings.getMarginBottom().doubleValue() / 100), 20);
    }


}

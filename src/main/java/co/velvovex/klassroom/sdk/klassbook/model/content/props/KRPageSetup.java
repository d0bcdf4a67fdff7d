/*
 * Describes the page: its paper type, orientation and margins, which are loaded from and saved to
 * JSON. getWidth and getHeight pick the paper's dimensions according to orientation and swap them
 * in landscape. properties is shared by reference when copying and is neither read from nor
 * written to JSON.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookPaperType;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thiết lập trang, như kích thước trang, hướng trang
 */
public class KRPageSetup {
    /**
     * The defaults give an A4 landscape page with 10 on every margin until build or a setter
     * replaces them.
     */
    private KRBookPaperType paperType = KRBookPaperType.A4; // Kích thước giấy
    private Orientation orientation = Orientation.LANDSCAPE; // hướng giấy
    private KRMarginSettings marginSettings = new KRMarginSettings(new BigDecimal(10), new BigDecimal(10),
            new BigDecimal(10), new BigDecimal(10)); // Lề
    private Map<String, String> properties;

    public KRPageSetup(JSONObject element) {
        this.build(element);
    }

    /**
     * A null source keeps these defaults; margins are deep-copied, while properties is shared.
     */
    public KRPageSetup(KRPageSetup pageSetup) {
        if (pageSetup == null) {
            return;
        }
        this.paperType = pageSetup.paperType;
        this.orientation = pageSetup.orientation;
        if (pageSetup.marginSettings != null) {
            this.marginSettings = new KRMarginSettings(pageSetup.marginSettings);
        }
        this.properties = pageSetup.properties;
    }

    public KRBookPaperType getPaperType() {
        return paperType;
    }

    public void setPaperType(KRBookPaperType paperType) {
        this.paperType = paperType;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public KRMarginSettings getMarginSettings() {
        return marginSettings;
    }

    public void setMarginSettings(KRMarginSettings marginSettings) {
        this.marginSettings = marginSettings;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void build(JSONObject pageSetupJSON) {
        try {
            // valueOf needs the exact enum constant name; an unknown name throws
            // IllegalArgumentException, which is printed, and the keys after it are not read.
            if (pageSetupJSON.has("paperType")) {
                setPaperType(KRBookPaperType.valueOf(pageSetupJSON.optString("paperType")));
            }
            if (pageSetupJSON.has("orientation")) {
                this.setOrientation(Orientation.valueOf(pageSetupJSON.optString("orientation")));
            }
            if (pageSetupJSON.has("marginSettings")) {
                // Margin keys missing from the nested object become 100, the KRMarginSettings
                // default, not the 10 used here.
                this.setMarginSettings(new KRMarginSettings(pageSetupJSON.optJSONObject("marginSettings")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getWidth() {
        // Portrait keeps the paper's width; landscape returns its height, so a paper of width w
        // and height h is h wide in landscape.
        return orientation == Orientation.PORTRAIT ? paperType.getWidth() : paperType.getHeight();
    }

    public double getHeight() {
        return orientation == Orientation.PORTRAIT ? paperType.getHeight() : paperType.getWidth();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("paperType", paperType);
            json.put("orientation", orientation);
            json.put("marginSettings", marginSettings.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public enum Orientation {PORTRAIT, LANDSCAPE}
}

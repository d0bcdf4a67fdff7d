/*
 * Holds an element's background colour as a theme field string, reads it from and writes it to
 * JSON, and resolves it to an int colour for drawing. getRuntime looks the string up in the theme
 * of the page runtime that the element runtime's layer belongs to, passing that page's index. A
 * missing or "null" value resolves to 0 instead.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;

import org.json.JSONException;
import org.json.JSONObject;

public class KRBackgroundSettings {
    private String backgroundColor;

    public KRBackgroundSettings() {

    }

    public KRBackgroundSettings(JSONObject element) {
        this.build(element);
    }

    /**
     * A null source leaves backgroundColor null, which getRuntime treats as no colour.
     */
    public KRBackgroundSettings(KRBackgroundSettings settings) {
        if (settings == null) {
            return;
        }
        this.backgroundColor = settings.backgroundColor;

    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Any exception is printed and swallowed, so the previous colour stays.
     */
    public void build(JSONObject elementJSON) {
        try {

            this.setBackgroundColor(KRBookUtil.optString(elementJSON, "backgroundColor"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BackgroundRuntime getRuntime(KRBook book, KRPage page, KRElement.ElementRuntime runtime) {
        BackgroundRuntime r = new BackgroundRuntime();

        // The literal string "null", in any letter case, is treated the same as a missing value.
        if (backgroundColor != null && !backgroundColor.equalsIgnoreCase("null")) {
            r.backgroundColor = runtime.layerRuntime.pageRuntime.theme.getColorByField(backgroundColor, runtime.layerRuntime.pageRuntime.index);
        } else {
            r.backgroundColor = 0x00000000;
        }

        return r;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Putting a null colour removes the key rather than writing a JSON null.
            json.put("backgroundColor", backgroundColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public class BackgroundRuntime {
        public int backgroundColor;
    }

}

/*
 * Keeps a text element's font as the raw strings of the book JSON. build reads them, toJson writes
 * them back under the same ten keys, and getRuntime turns them into values for a view. getRuntime
 * chooses the page setup, scales the size by the paper's unit size, asks the page theme for the
 * colour and maps the alignment, weight, style and decoration words to Android constants. Words it
 * does not know, and numbers that do not parse, fall back to defaults rather than failing.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRTextDecoration;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRBookContent;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Font of a text element, stored as the strings of the book JSON. The size is in paper units and
 * getRuntime scales it by the paper's unit size; the colour is resolved through the page theme.
 */
public class KRFontSettings {
    private String fontFamily;
    /**
     * The default is 5 paper units; all other fields start null.
     */
    private String fontSize = "5";
    private String fontWeight;
    private String fontStyle;
    private String color;
    private String textAlign;
    private String verticalAlign;
    private String lineHeight;
    private String textDecoration;
    private String htmlSettings;

    public KRFontSettings() {

    }

    /**
     * Starts from the field defaults, so a JSON without fontSize keeps "5".
     */
    public KRFontSettings(JSONObject element) {
        this.build(element);
    }

    /**
     * Copies the values; strings are immutable, so the two objects stay independent.
     */
    public KRFontSettings(KRFontSettings settings) {
        this.fontFamily = settings.fontFamily;
        this.fontSize = settings.fontSize;
        this.fontWeight = settings.fontWeight;
        this.fontStyle = settings.fontStyle;
        this.color = settings.color;
        this.textAlign = settings.textAlign;
        this.verticalAlign = settings.verticalAlign;
        this.lineHeight = settings.lineHeight;
        this.textDecoration = settings.textDecoration;
        this.htmlSettings = settings.htmlSettings;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * Absent or JSON-null keys keep the current values.
     */
    public void build(JSONObject json) {
        // A null object leaves every field as it was.
        if (json == null) return;
        if (!json.isNull("fontFamily")) fontFamily = KRBookUtil.optString(json, "fontFamily");
        if (!json.isNull("fontSize")) fontSize = KRBookUtil.optString(json, "fontSize");
        if (!json.isNull("fontWeight")) fontWeight = KRBookUtil.optString(json, "fontWeight");
        if (!json.isNull("fontStyle")) fontStyle = KRBookUtil.optString(json, "fontStyle");
        if (!json.isNull("color")) color = KRBookUtil.optString(json, "color");
        if (!json.isNull("textAlign")) textAlign = KRBookUtil.optString(json, "textAlign");
        if (!json.isNull("verticalAlign")) verticalAlign = KRBookUtil.optString(json, "verticalAlign");
        if (!json.isNull("lineHeight")) lineHeight = KRBookUtil.optString(json, "lineHeight");
        if (!json.isNull("textDecoration")) textDecoration = KRBookUtil.optString(json, "textDecoration");
        if (!json.isNull("htmlSettings")) htmlSettings = KRBookUtil.optString(json, "htmlSettings");
    }

    /**
     * When the page has no setup, the book must have content or a preview to take the default
     * from. The runtime argument supplies the page's theme and index for the colour.
     */
    public FontRuntime getRuntime(KRBook book, KRPage page, KRElement.ElementRuntime runtime) {
        // A new FontRuntime on each call, so changing it leaves these settings as they are.
        FontRuntime r = new FontRuntime();
        // The page's own setup wins over the content's default, as for layers.
        KRBookContent content = book.getContent() == null ? book.getPreview() : book.getContent();
        r.pageSetup = page.getPageSetup() == null ? content.getDefaultPageSetup() : page.getPageSetup();

        // For example "5" on A4 (unit size 2.97) gives 14.85.
        r.fontSize = toFloat(fontSize, 5) * r.pageSetup.getPaperType().getUnitSize();
        // Unlike the size, the line height is not scaled: "1.5" gives 1.5, and an unset or
        // unparsable value gives -1.
        r.lineHeight = toFloat(lineHeight, -1);
        r.fontFamily = fontFamily;
        r.htmlSettings = htmlSettings;

        // The text "null" counts as no colour, which gives black.
        if (color != null && !color.equalsIgnoreCase("null")) {
            // The colour string goes to the page theme together with the page index, and the theme
            // gives the int.
            r.color = runtime.layerRuntime.pageRuntime.theme.getColorByField(color, runtime.layerRuntime.pageRuntime.index);
        } else {
            r.color = Color.BLACK;
        }

        // The literal comes first, so a null textAlign is compared without throwing and falls to
        // start alignment, as does "left" or any other word.
        if ("center".equalsIgnoreCase(textAlign)) {
            r.textAlign = View.TEXT_ALIGNMENT_CENTER;
        } else if ("right".equalsIgnoreCase(textAlign)) {
            r.textAlign = View.TEXT_ALIGNMENT_TEXT_END;
        } else {
            r.textAlign = View.TEXT_ALIGNMENT_TEXT_START;
        }

        // "middle" and "center" both centre vertically; null or an unknown word gives top.
        if ("middle".equalsIgnoreCase(verticalAlign) || "center".equalsIgnoreCase(verticalAlign)) {
            r.verticalAlign = Gravity.CENTER_VERTICAL;
        } else if ("bottom".equalsIgnoreCase(verticalAlign)) {
            r.verticalAlign = Gravity.BOTTOM;
        } else {
            r.verticalAlign = Gravity.TOP;
        }

        boolean bold = "bold".equalsIgnoreCase(fontWeight);
        boolean italic = "italic".equalsIgnoreCase(fontStyle);
        // Only the words "bold" and "italic" count, so a numeric weight such as "700" stays
        // normal.
        r.fontStyle = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;

        // CSS style: several decorations separated by spaces, e.g. "underline line-through".
        if (textDecoration != null) {
            // trim stops a leading space from making an empty first word. An empty string splits
            // to one empty word, which matches nothing. A repeated word adds its decoration twice.
            for (String name : textDecoration.trim().split("\\s+")) {
                if (name.equalsIgnoreCase("underline")) r.textDecorations.add(KRTextDecoration.UNDERLINE);
                if (name.equalsIgnoreCase("line-through")) r.textDecorations.add(KRTextDecoration.LINE_THROUGH);
            }
        }
        return r;
    }

    /**
     * parseFloat throws on null as well as on bad text, and catching Exception turns both into the
     * default: a null or "abc" fontSize gives 5.
     */
    private static float toFloat(String value, float def) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so unset fields are left out, and build on
     * the result keeps its defaults for them.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("fontFamily", fontFamily);
            json.put("fontSize", fontSize);
            json.put("fontWeight", fontWeight);
            json.put("fontStyle", fontStyle);
            json.put("color", color);
            json.put("textAlign", textAlign);
            json.put("verticalAlign", verticalAlign);
            json.put("lineHeight", lineHeight);
            json.put("textDecoration", textDecoration);
            json.put("htmlSettings", htmlSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Values ready for a TextView: a colour int, View text alignment, vertical Gravity, a Typeface
     * style, the size scaled to the paper, and -1 as line height when none is set.
     */
    public class FontRuntime {
        public String fontFamily;
        public float fontSize;
        public float lineHeight;
        public int color;
        public int textAlign;
        public int verticalAlign;
        public int fontStyle;
        /**
         * Starts empty for each FontRuntime; getRuntime only adds to it.
         */
        public ArrayList<KRTextDecoration> textDecorations = new ArrayList<>();
        public String htmlSettings;
        public KRPageSetup pageSetup;
    }
}

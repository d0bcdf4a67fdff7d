/*
 * Holds a text element's content in three forms (plain text, HTML and markdown), each with an
 * optional binding expression and fallback, plus opacity, background and font settings. build
 * fills the fields from a JSON object, toJson writes them back, and the copy constructor
 * duplicates a component with its own settings objects. getRuntime turns the stored values into a
 * TextRuntime for one page. A form with a binding is resolved through KRBookUtil.evaluateBinding;
 * otherwise the stored string, or its fallback, goes through evaluateTemplate, which can render a
 * page-number expression. Resolving the text binding also overwrites the stored text, so the
 * component is changed by rendering.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.components;

import co.velvovex.klassroom.sdk.klassbook.Constants;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBackgroundSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRFontSettings;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type argument is the inner TextRuntime, which is what getRuntime builds for each render.
 */
public class KRTextComponent implements KRAbstractComponent<KRTextComponent.TextRuntime> {

    /**
     * Null means unset: getOpacity then reports 1 and toJson leaves the key out.
     */
    private BigDecimal opacity = null;
    private KRBackgroundSettings backgroundSettings;

    private String stereotype;

    /**
     * The deprecated fallbackX fields are read by build, written by toJson and copied, but
     * getRuntime only uses the newer xFallback fields.
     */
    @Deprecated
    private String fallbackMarkdown;
    @Deprecated
    private String fallbackHtml;
    @Deprecated
    private String fallbackText;

    /**
     * Used in place of the matching binding result or stored string when that gives nothing.
     */
    private String markdownFallback;
    private String htmlFallback;
    private String textFallback;

    /**
     * A binding that is null or the string "null" in any letter case counts as absent, so
     * getRuntime uses the stored string instead.
     */
    private String markdownBinding;
    private String htmlBinding;
    private String textBinding;

    private String markdown;

    private String html;

    private String text;

    private KRFontSettings fontSettings;


    public KRTextComponent() {
    }

    /**
     * Copying a null source yields an empty component. Background and font settings get fresh
     * copies so that edits to the copy don't reach the source; strings are immutable and are
     * shared.
     */
    public KRTextComponent(KRTextComponent from) {
        if (from == null)
            return;

        if (from.backgroundSettings != null)
            this.backgroundSettings = new KRBackgroundSettings(from.backgroundSettings);
        this.opacity = from.opacity;
        this.stereotype = from.stereotype;

        this.fallbackMarkdown = from.fallbackMarkdown;
        this.fallbackHtml = from.fallbackHtml;
        this.fallbackText = from.fallbackText;

        this.markdownFallback = from.markdownFallback;
        this.htmlFallback = from.htmlFallback;
        this.textFallback = from.textFallback;

        this.markdownBinding = from.markdownBinding;
        this.htmlBinding = from.htmlBinding;
        this.textBinding = from.textBinding;

        this.markdown = from.markdown;

        this.html = from.html;

        this.text = from.text;

        if (from.fontSettings != null)
            this.fontSettings = new KRFontSettings(from.fontSettings);
    }

    public KRTextComponent(JSONObject json) {
        build(json);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getMarkdown() {
        return markdown;
    }

    public void setMarkdown(String markdown) {
        this.markdown = markdown;
    }

    public String getTextBinding() {
        return textBinding;
    }

    public void setTextBinding(String textBinding) {
        this.textBinding = textBinding;
    }

    public String getHtmlBinding() {
        return htmlBinding;
    }

    public void setHtmlBinding(String htmlBinding) {
        this.htmlBinding = htmlBinding;
    }

    public String getMarkdownBinding() {
        return markdownBinding;
    }

    public void setMarkdownBinding(String markdownBinding) {
        this.markdownBinding = markdownBinding;
    }

    public String getTextFallback() {
        return textFallback;
    }

    public void setTextFallback(String textFallback) {
        this.textFallback = textFallback;
    }

    public String getHtmlFallback() {
        return htmlFallback;
    }

    public void setHtmlFallback(String htmlFallback) {
        this.htmlFallback = htmlFallback;
    }

    public String getMarkdownFallback() {
        return markdownFallback;
    }

    public void setMarkdownFallback(String markdownFallback) {
        this.markdownFallback = markdownFallback;
    }

    public String getFallbackText() {
        return fallbackText;
    }

    public void setFallbackText(String fallbackText) {
        this.fallbackText = fallbackText;
    }

    public String getFallbackHtml() {
        return fallbackHtml;
    }

    public void setFallbackHtml(String fallbackHtml) {
        this.fallbackHtml = fallbackHtml;
    }

    public String getFallbackMarkdown() {
        return fallbackMarkdown;
    }

    public void setFallbackMarkdown(String fallbackMarkdown) {
        this.fallbackMarkdown = fallbackMarkdown;
    }

    public String getStereotype() {
        return stereotype;
    }

    public void setStereotype(String stereotype) {
        this.stereotype = stereotype;
    }

    public BigDecimal getOpacity() {
        if (this.opacity == null)
            return new BigDecimal(1);
        else
            return this.opacity;
    }

    public void setOpacity(BigDecimal opacity) {
        this.opacity = opacity;
    }

    public KRBackgroundSettings getBackgroundSettings() {
        return backgroundSettings;
    }

    public void setBackgroundSettings(KRBackgroundSettings backgroundSettings) {
        this.backgroundSettings = backgroundSettings;
    }

    public KRFontSettings getFontSettings() {
        return fontSettings;
    }

    public void setFontSettings(KRFontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    /**
     * Only keys present in json overwrite fields, so calling build on an existing component merges
     * onto it. Any exception is printed and swallowed; fields set before the failing key keep
     * their new values and the rest are left as they were.
     */
    public void build(JSONObject json) {
        try {


            if (json.has("html"))
                setHtml(KRBookUtil.optString(json, "html"));
            if (json.has("fallbackHtml"))
                setFallbackHtml(KRBookUtil.optString(json, "fallbackHtml"));
            if (json.has("htmlFallback"))
                setHtmlFallback(KRBookUtil.optString(json, "htmlFallback"));
            if (json.has("htmlBinding"))
                setHtmlBinding(KRBookUtil.optString(json, "htmlBinding"));


            if (json.has("text"))
                setText(KRBookUtil.optString(json, "text"));
            if (json.has("textBinding"))
                setTextBinding(KRBookUtil.optString(json, "textBinding"));
            if (json.has("textFallback"))
                setTextFallback(KRBookUtil.optString(json, "textFallback"));
            if (json.has("fallbackText"))
                setFallbackText(KRBookUtil.optString(json, "fallbackText"));


            if (json.has("fallbackMarkdown"))
                setFallbackMarkdown(KRBookUtil.optString(json, "fallbackMarkdown"));
            if (json.has("markdown"))
                setMarkdown(KRBookUtil.optString(json, "markdown"));
            if (json.has("markdownFallback"))
                setMarkdownFallback(KRBookUtil.optString(json, "markdownFallback"));
            if (json.has("markdownBinding"))
                setMarkdownBinding(KRBookUtil.optString(json, "markdownBinding"));


            if (json.has("stereotype"))
                setStereotype(KRBookUtil.optString(json, "stereotype"));

            // A key holding JSON null or a non-object leaves the current background settings
            // unchanged; the same holds for font settings below.
            if (json.has("backgroundSettings") &&
                    json.optJSONObject("backgroundSettings") != null) {
                setBackgroundSettings(new KRBackgroundSettings(json.optJSONObject("backgroundSettings")));
            }

            if (json.has("fontSettings") &&
                    json.optJSONObject("fontSettings") != null) {
                setFontSettings(new KRFontSettings(json.optJSONObject("fontSettings")));
            }

            // isNull is true both for a missing key and for JSON null, so either keeps the
            // previous opacity. A number or a numeric string works alike, e.g. 0.5 or "0.5"
            // becomes BigDecimal 0.5; a non-numeric string throws here and lands in the catch.
            if (!json.isNull("opacity"))
                setOpacity(new BigDecimal(json.optString("opacity", "1")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This is an inner class, so it keeps a reference to its component. getHtmlElement reads the
     * resolved text or html of this runtime.
     */
    public class TextRuntime {
        /**
         * These hold the resolved values for one render and shadow the outer component's fields of
         * the same names inside this class.
         */
        public String text;
        public String html;
        public String markdown;
        public BigDecimal opacity;
        public KRFontSettings.FontRuntime fontSettings;
        public KRBackgroundSettings.BackgroundRuntime backgroundSettings;
        public KRElement.ElementRuntime elementRuntime;
        public String stereotype;

        /**
         * Example: text null and html "<b>x</b>" gives "<b>x</b>"; with both null the result is an
         * empty string.
         */
        public String getHtmlElement() {
            return text != null ? text : (html != null ? html : "");
        }
    }

    /**
     * elementRuntime must carry a non-null layerRuntime and pageRuntime, since the page index is
     * read before anything else. The three forms are resolved independently, so a text binding has
     * no effect on how html or markdown are found.
     */
    public TextRuntime getRuntime(KRBook book, KRPage page, KRLayer layer, KRElement element, KRElement.ElementRuntime elementRuntime) {
        TextRuntime t = new TextRuntime();
        int currentPageIndex = elementRuntime.layerRuntime.pageRuntime.index;

        t.elementRuntime = elementRuntime;
        // TEXT PART
        if (this.textBinding != null && !this.textBinding.equalsIgnoreCase("null")) {
            // evaluate text and set fallback
            t.text = KRBookUtil.evaluateBinding(this.textBinding, this.textFallback, elementRuntime, book);
            // The bound value is written back, so getText() follows the book; the editing view
            // writes getText() back into the binding.
            this.text = t.text;
        } else {
            // Without a binding, the stored text is used, or textFallback when the text is null or
            // "null". Any page-number template in it is expanded.
            t.text = evaluateTemplate(this.text, this.textFallback, currentPageIndex);
        }

        // HTML PART
        if (this.htmlBinding != null && !this.htmlBinding.equalsIgnoreCase("null")) {
            // evaluate html and set fallback
            t.html = KRBookUtil.evaluateBinding(this.htmlBinding, this.htmlFallback, elementRuntime, book);

        } else {
            t.html = evaluateTemplate(this.html, this.htmlFallback, currentPageIndex);
        }

        // MARKDOWN PART
        if (this.markdownBinding != null && !this.markdownBinding.equalsIgnoreCase("null")) {
            // evaluate markdown
            t.markdown = KRBookUtil.evaluateBinding(this.markdownBinding, this.markdownFallback, elementRuntime, book);

        } else {
            t.markdown = evaluateTemplate(this.markdown, this.markdownFallback, currentPageIndex);
        }

        // OTHER PART
        t.opacity = this.getOpacity();
        t.stereotype = this.stereotype;

        // Settings runtimes are built only when settings exist; otherwise the renderer gets null
        // rather than defaults.
        t.fontSettings = this.fontSettings != null ? this.fontSettings.getRuntime(book, page, elementRuntime) : null;
        t.backgroundSettings = this.backgroundSettings != null ?
                this.backgroundSettings.getRuntime(book, page, elementRuntime) : null;

        return t;
    }

    /**
     * Picks the template, or the fallback when the template is null or "null" in any case. A null
     * or empty result is returned untouched, and so is any string without "${(".
     */
    private String evaluateTemplate(String template, String fallback, int currentPageIndex) {

        String text = template;
        if (text == null || text.equalsIgnoreCase("null"))
            text = fallback;

        if (text == null || text.isEmpty())
            return text;

        if (!text.contains("${("))
            return text;

        // Strips the padStart wrapper and puts the page index in, leaving arithmetic that EvalEx
        // can compute. Example for page index 4: "${('' + (page.index + 1)).padStart(2, '0')}"
        // becomes "(page.index + 1)", then "(4 + 1)".
        text = text.replace("${('' + ", "");
        text = text.replace(").padStart(2, '0')}", "");
        text = text.replace("page.index", String.valueOf(currentPageIndex));

        // eval throws on text it cannot parse, and nothing here catches it, so the exception
        // leaves getRuntime.
        Expression exp = new Expression(text);
        BigDecimal result = exp.eval();


        // longValue drops any fraction, and results below 10 get one leading zero to match
        // padStart(2, '0'): (4 + 1) evaluates to 5 and becomes "05", while 12 stays "12".
        if (result.longValue() < 10) {
            text = "0" + String.valueOf(result.longValue());
        } else {
            text = String.valueOf(result.longValue());
        }

        return text;
    }

    private String getrealsdfsd() {
        if (this.text != null) {
            return this.text;
        } else if (this.html != null) {
            return this.html;
        } else
            return "";
    }

    @Override
    public JSONObject toJson() {
        // org.json removes a key when it is put with a null value, so null fields are left out of
        // the output rather than written as JSON null.
        JSONObject json = new JSONObject();
        try {
            json.put("html", html);
            json.put("fallbackHtml", fallbackHtml);
            json.put("htmlFallback", htmlFallback);
            json.put("htmlBinding", htmlBinding);

            json.put("text", text);
            json.put("textBinding", textBinding);
            json.put("textFallback", textFallback);
            json.put("fallbackText", fallbackText);

            json.put("fallbackMarkdown", fallbackMarkdown);
            json.put("markdown", markdown);
            json.put("markdownFallback", markdownFallback);
            json.put("markdownBinding", markdownBinding);


            json.put("markdownBinding", markdownBinding);
            json.put("stereotype", stereotype);


            // Opacity is written as a string rounded half-even to Constants.ROUND_PRECISION
            // decimals, which build parses back. An unset opacity stays absent, so it reads back
            // as 1.
            if (opacity != null)
                json.put("opacity", opacity.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());

            if (backgroundSettings != null)
                json.put("backgroundSettings", backgroundSettings.toJson());
            else
                json.put("backgroundSettings", null);


            if (fontSettings != null)
                json.put("fontSettings", fontSettings.toJson());
            else
                json.put("fontSettings", null);


        } catch (JSONException ex) {
            // A JSONException is printed and the partly filled object is still returned.
            ex.printStackTrace();
        }
        return json;
    }
}

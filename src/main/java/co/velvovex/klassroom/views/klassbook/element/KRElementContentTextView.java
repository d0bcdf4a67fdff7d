/*
 * Renders a book text element into a KRTextView. setElement stores the book, page, layer, element,
 * runtime, scale and options, creates the text view on the first call only, and then runs
 * updateElement. updateElement rebuilds the text runtime and applies to that same view: color,
 * alignment, scaled size, line spacing, decorations, typeface, letter spacing, background and
 * content. Content comes from the first non-null of text, html and markdown. Because the view is
 * reused across updates, every setting that an earlier update may have changed is set again each
 * time.
 */
package co.velvovex.klassroom.views.klassbook.element;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRTextDecoration;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRTextComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRFontSettings;
import co.velvovex.klassroom.util.KRLineHeightSpannable;
import co.velvovex.klassroom.views.klassbook.KRElementView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import java.math.BigDecimal;

import richeditor.RichEditor;

public abstract class KRElementContentTextView implements KRElementContentView
{
  /**
   * Used only to construct the text view.
   */
  private final Context context;

  protected KRElement element;
  /**
   * Created once in setElement and kept afterwards, so paint flags, padding and text carry over
   * between updates unless updateElement resets them.
   */
  protected KRTextView textView;
  protected RichEditor editText;
  protected KRElementView krElementView;
  /**
   * Multiplies the element's font size to get on-screen pixels.
   */
  protected BigDecimal scale;
  /**
   * Replaced on every updateElement call.
   */
  protected KRTextComponent.TextRuntime runtime;

  protected KRElement.ElementRuntime elementRuntime;
  private KRBookOptions bookOptions;

  protected KRBook book;
  private KRPage page;

  private KRLayer layer;

  public KRElementContentTextView(Context context)
  {
    this.context = context;
  }

  /**
   * Must run before updateElement, which dereferences textView, element and scale. A repeated call
   * keeps the existing view and its layout params.
   */
  @Override
  public void setElement(KRBook book,
                         KRPage page,
                         KRLayer layer,
                         KRElement krElement,
                         KRElement.ElementRuntime elementRuntime,
                         BigDecimal scale,
                         KRElementView krElementView,
                         KRBookOptions bookOptions)
  {
    this.element = krElement;
    this.bookOptions = bookOptions;
    this.book = book;
    this.page = page;
    this.layer = layer;
    this.elementRuntime = elementRuntime;
    this.krElementView = krElementView;
    this.scale = scale;

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    if (textView == null) {
      textView = new KRTextView(context);
      textView.setId(View.generateViewId());

      textView.setLayoutParams(layoutParams);
    }
    updateElement();
  }

  protected void updateElement()
  {
    // The media runtime must be a TextRuntime or this cast throws ClassCastException.
    runtime = (KRTextComponent.TextRuntime) this.element.getMedia().getRuntime(this.book, this.page, this.layer, this.element, this.elementRuntime);
    // A text without font settings is drawn with the default ones, which the editing panel also
    // starts from.
    if (runtime.fontSettings == null) {
      runtime.fontSettings = new KRFontSettings().getRuntime(this.book, this.page, this.elementRuntime);
    }

    //Initialize textView format
    if (runtime.fontSettings != null) {
      this.textView.setTextColor(runtime.fontSettings.color);
      this.textView.setHintTextColor(runtime.fontSettings.color);
      this.textView.setTextAlignment(runtime.fontSettings.textAlign);
      this.textView.setGravity(runtime.fontSettings.verticalAlign);
    }

    // The font size is scaled and rounded to whole pixels; for example, fontSize 20 at scale 0.75
    // gives 15.
    float textSize = Math.round(runtime.fontSettings.fontSize * scale.floatValue());

    // A lineHeight of -1 means unset and falls back to 1.5 times the text size.
    float lineHeight = runtime.fontSettings.lineHeight != -1 ? runtime.fontSettings.lineHeight : 1.5f;
    // Line pitch in pixels; for example, 1.5 times 15 gives 22.5.
    float lineSpacing = lineHeight * textSize;

    // Used only for the upward shift at the end of this method; with text size 15 and lineHeight
    // 1.2, (1.33 * 18 - 15) / 1.6 is about 5.59.
    float psuedoLineSpacing = (1.33f * lineSpacing - textSize) / 1.6f;
    if (runtime.fontSettings.lineHeight > 1.5) {
      psuedoLineSpacing /= 2;
    }

    this.textView.setHint(R.string.str_type_your_text_here);
    // Opacity applies to the whole view, hint included.
    this.textView.setAlpha(runtime.opacity.floatValue());

    // Clears underline and strike-through first, because the reused view may still carry flags
    // from a previous element.
    this.textView.setPaintFlags(this.textView.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG));
    for (KRTextDecoration textDecoration : runtime.fontSettings.textDecorations) {
      // Decoration flags from an earlier update are cleared above, then this element's flags are
      // OR-ed in.
      this.textView.setPaintFlags(this.textView.getPaintFlags() | textDecoration.getFlag());
    }

    // Manrope with 0.05 em spacing is the fallback when no family matches.
    Typeface typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.manrope);
    float letterSpacing = 0.05f;

    // A literal "null" string is treated the same as a missing family.
    if (runtime.fontSettings.fontFamily == null || runtime.fontSettings.fontFamily.equalsIgnoreCase("null")) {
      typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.manrope);
      letterSpacing = 0.05f;
    } else {
      // Matching is exact and case-sensitive, so any other spelling lands in the default branch.
      switch (runtime.fontSettings.fontFamily) {
        case "Arial":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.arial);
          letterSpacing = -0.002f;
          break;
        case "Arial Black":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.arial_black);
          letterSpacing = -0.002f;
          break;
        case "Open Sans":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.open_sans);
          letterSpacing = -0.002f;
          break;
        case "Helvetica":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.helvetica);
          letterSpacing = -0.004f;
          break;
        case "Roboto":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.roboto);
          letterSpacing = -0.002f;
          break;
        case "Times New Roman":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.times_new_roman);
          letterSpacing = -0.00008f;
          break;
        case "Times":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.times_new_roman);
          letterSpacing = -0.00008f;
          break;
        case "Courier New":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.courier_new_regular);
          letterSpacing = -0.02f;
          break;
        case "Courier":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.courier_new_regular);
          letterSpacing = -0.02f;
          break;
        case "Verdana":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.verdana);
          letterSpacing = -0.02f;
          break;
        case "Georgia":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.georgia);
          letterSpacing = -0.003f;
          break;
        case "Palatino":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.palatino);
          letterSpacing = -0.05f;
          break;
        case "Comic Sans MS":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.comic_sans_ms);
          letterSpacing = -0.01f;
          break;
        case "Candara":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.candara);
          letterSpacing = -0.02f;
          break;
        case "Impact":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.impact);
          letterSpacing = -0.01f;
          break;
        case "Manrope":
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.manrope);
          // The spacing is in ems, so 1 / textSize em adds exactly one pixel per character; if
          // textSize rounds to 0 this value is infinite.
          letterSpacing = 1f / textSize;
          break;
        default:
          typeface = ResourcesCompat.getFont(KRApplication.getContext(), R.font.manrope);
          letterSpacing = 0.05f;
          break;
      }
    }

    // fontStyle is passed as the Typeface style, such as bold or italic.
    this.textView.setTypeface(typeface, this.runtime.fontSettings.fontStyle);

    if (runtime.backgroundSettings != null) {
      this.textView.setBackgroundColor(runtime.backgroundSettings.backgroundColor);
    } else {
      // Fully transparent when there are no background settings, which replaces any color from an
      // earlier update.
      this.textView.setBackgroundColor(0x00000000);
    }

    Spanned html = null;

    // -1 marks that no inline font size was found.
    float referencePercent = -1;
    String referenceText = null;

    // text wins over html, and html wins over markdown.
    if (runtime.text != null) {
      // Text containing a div is parsed as-is; other text is first cleaned and searched for an
      // inline font size.
      if (!runtime.text.contains("<div>")) {
        String text = runtime.text;
        if (text.contains("&nbsp;")) {
          // Replaces non-breaking space entities with plain spaces before parsing.
          text = text.replaceAll("&nbsp;", " ");
        }

        if (text.contains(";color:")) {
          text = text.replaceAll(";color:", "; color:");
        }

        if (text.contains("font-size:")) {
          // Only the first span is looked at.
          int spanStart = text.indexOf("<span");
          int spanEnd = text.indexOf("</span>");
          // For example, <span style="font-size:80%;">Hi</span> splits into the opening tag and
          // "Hi", so referenceText becomes "Hi". Nested tags or empty content give a different
          // part count, and referenceText stays null.
          String[] splittedBodyContent = spanStart >= 0 && spanEnd > spanStart ? text.substring(spanStart, spanEnd).split(">") : new String[0];

          referenceText = splittedBodyContent.length == 2 ? splittedBodyContent[1] : null;

          // Value between "font-size:" and the next ';', without its unit
          int sizeStart = text.indexOf("font-size:") + 10;
          // If no ';' follows the value, sizeEnd is -1 and sizeText is null, so no size is taken.
          int sizeEnd = text.indexOf(";", sizeStart);
          String sizeText = sizeEnd > sizeStart ? text.substring(sizeStart, sizeEnd).trim() : null;
          // A value with px or % has its unit removed; a value with no unit is read as a percent.
          boolean sizeInPixels = sizeText != null && sizeText.endsWith("px");
          if (sizeText != null && (sizeInPixels || sizeText.endsWith("%"))) {
            sizeText = sizeText.substring(0, sizeText.length() - (sizeInPixels ? 2 : 1));
          }
          if (sizeText != null && !sizeText.isEmpty()) {
            try {
              referencePercent = Float.parseFloat(sizeText);
              if (sizeInPixels) {
                // Pixels become a percent of the unscaled element size; for example, 12px at
                // fontSize 16 gives 75.
                referencePercent = referencePercent * 100f / runtime.fontSettings.fontSize;
              }
            } catch (NumberFormatException e) {
              // Keyword values fail to parse: "smaller" maps to 83.33 percent and any other
              // keyword to 100.
              if (text.contains("font-size:smaller")) {
                referencePercent = 83.33F;
              } else {
                referencePercent = 100;
              }
            }
          }
        }

        // Each div boundary becomes a single line break instead of a blank line.
        html = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);

      } else {
        html = HtmlCompat.fromHtml(runtime.text, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
      }
    } else if (runtime.html != null) {
      html = Html.fromHtml(runtime.html);
    } else if (runtime.markdown != null) {
      // Markdown is shown as plain text, without any formatting.
      html = new SpannableString(runtime.markdown);
    }
    if (html != null) {
      Spannable spannable = new SpannableString(html);
      // The absolute size is in pixels and covers the whole text, so it overrides the view's own
      // text size.
      spannable.setSpan(new AbsoluteSizeSpan(Math.round(textSize)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (referenceText != null && referencePercent != -1) {
        String stringSpannable = spannable.toString();
        // Only the first occurrence of the span's text in the rendered string is resized.
        int startIndex = stringSpannable.indexOf(referenceText);
        if (startIndex >= 0) {
          // The percent becomes a factor; for example, 75 gives 0.75 times the 15 px base, or
          // 11.25 px.
          spannable.setSpan(new RelativeSizeSpan(referencePercent / 100f), startIndex, startIndex + referenceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }

      // The line pitch is rounded; for example, 22.5 becomes 23.
      spannable.setSpan(new KRLineHeightSpannable(Math.round(lineSpacing)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      textView.setText(spannable);
    } else {
      // With no content, size and spacing go on the view itself so the hint uses them. A
      // multiplier of 0 makes each line exactly lineSpacing pixels tall.
      this.textView.setText(null);
      this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      this.textView.setLineSpacing(lineSpacing, 0);
    }
    this.textView.setIncludeFontPadding(true);
    // Resets padding, because an earlier update may have left a negative top padding.
    this.textView.setPadding(0, 0, 0, 0);

    this.textView.setLetterSpacing(letterSpacing);

    if (this.element != null &&
        this.element.getElementID() != null &&
        (this.element.getElementID().equalsIgnoreCase("copyright") ||
            this.element.getElementID().equalsIgnoreCase("author")) &&
        lineHeight < 1.5) {
      // Pulls the text up by the rounded value; for example, about 5.59 becomes a -6 px top
      // padding.
      this.textView.setPadding(0, -Math.round(psuedoLineSpacing), 0, 0);

    }
  }

  /**
   * Returns null until setElement has run.
   */
  @Override
  public View getView()
  {
    return textView;
  }
}

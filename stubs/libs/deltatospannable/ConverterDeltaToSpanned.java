// Stand-in for the deltatospannable converter (no artifact found): turns a Quill delta into styled text. Inline
// attributes: bold, italic, underline, strike, color, background, link, code, size (small, large, huge). Line
// attributes (on the newline that ends the line): header (1-3), list (ordered, bullet; checked and unchecked
// show as bullets), align (center, right, justify), code-block, blockquote, indent. An embed (such as
// {"image": url}) shows as a link to its value. The newline Quill ends every delta with is dropped.
package deltatospannable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import delta.Delta;
import delta.Op;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * convert walks the ops once, appending text and recording each span as {span, start, end, flags}
 * instead of setting it. inline covers each newline-free piece of an insert; when a newline is
 * reached, line covers all the text since the previous newline and takes its formatting from that
 * newline's attributes. line gets the running list number and returns the next one, or 0 for any
 * line that is not ordered, so three ordered lines in a row get 1, 2 and 3, and a plain line
 * between them makes the next ordered line start again at 1. After the final newline is deleted,
 * each recorded end is clamped to the new length before the spans are set.
 */
public class ConverterDeltaToSpanned {
    /** Inline spans grow with text typed at their end; line spans cover the line's text without its newline. */
    public static final int INLINE_FLAGS = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
    public static final int LINE_FLAGS = Spanned.SPAN_INCLUSIVE_INCLUSIVE;

    private static final float[] HEADER_SCALE = {2f, 1.5f, 1.17f};

    private final Typeface codeTypeface;
    private final Context context;

    /**
     * @param codeTypeface the font of code, or null for the fixed-width system font
     */
    public ConverterDeltaToSpanned(Typeface codeTypeface, Context context) {
        this.codeTypeface = codeTypeface != null ? codeTypeface : Typeface.MONOSPACE;
        this.context = context;
    }

    /**
     * @param textView the view the text is for: list and indent margins are measured with its font
     * @param textSize the body text size in sp, which headers are scaled from
     */
    public Spanned convert(Delta delta, TextView textView, int textSize) {
        Paint paint = textView != null ? textView.getPaint() : defaultPaint(textSize);
        SpannableStringBuilder out = new SpannableStringBuilder();
        // spans are put on once all the text is there, so that the appends do not stretch them
        List<Object[]> spans = new ArrayList<>();
        int lineStart = 0;
        int number = 0;
        for (Op op : delta.getOps()) {
            Map<String, Object> attributes = op.getAttributes() != null ? op.getAttributes() : Collections.emptyMap();
            Object insert = op.getInsert();
            if (!(insert instanceof String)) {
                appendEmbed(out, insert, spans);
                continue;
            }
            String text = (String) insert;
            int from = 0;
            while (true) {
                int newline = text.indexOf('\n', from);
                int start = out.length();
                out.append(newline < 0 ? text.substring(from) : text.substring(from, newline));
                inline(spans, start, out.length(), attributes);
                if (newline < 0) {
                    break;
                }
                number = line(spans, lineStart, out.length(), attributes, number, paint, textSize);
                out.append('\n');
                lineStart = out.length();
                from = newline + 1;
            }
        }
        if (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {
            out.delete(out.length() - 1, out.length());
        }
        for (Object[] span : spans) {
            int end = Math.min((int) span[2], out.length());
            out.setSpan(span[0], Math.min((int) span[1], end), end, (int) span[3]);
        }
        return out;
    }

    private Paint defaultPaint(int textSize) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize * context.getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    private void appendEmbed(SpannableStringBuilder out, Object embed, List<Object[]> spans) {
        if (!(embed instanceof Map) || ((Map<?, ?>) embed).isEmpty()) {
            return;
        }
        String value = String.valueOf(((Map<?, ?>) embed).values().iterator().next());
        int start = out.length();
        out.append(value);
        spans.add(new Object[]{new URLSpan(value), start, out.length(), INLINE_FLAGS});
    }

    private void inline(List<Object[]> spans, int start, int end, Map<String, Object> attributes) {
        if (start == end) {
            return;
        }
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            Object value = attribute.getValue();
            Object span = null;
            switch (attribute.getKey()) {
                case "bold":
                    span = isOn(value) ? new StyleSpan(Typeface.BOLD) : null;
                    break;
                case "italic":
                    span = isOn(value) ? new StyleSpan(Typeface.ITALIC) : null;
                    break;
                case "underline":
                    span = isOn(value) ? new UnderlineSpan() : null;
                    break;
                case "strike":
                    span = isOn(value) ? new StrikethroughSpan() : null;
                    break;
                case "code":
                    span = isOn(value) ? new CodeSpan(codeTypeface) : null;
                    break;
                case "color":
                    Integer color = color(value);
                    span = color != null ? new ForegroundColorSpan(color) : null;
                    break;
                case "background":
                    Integer background = color(value);
                    span = background != null ? new BackgroundColorSpan(background) : null;
                    break;
                case "link":
                    span = value instanceof String ? new URLSpan((String) value) : null;
                    break;
                case "size":
                    float scale = "small".equals(value) ? 0.75f : "large".equals(value) ? 1.5f : "huge".equals(value) ? 2.5f : 1f;
                    span = scale != 1f ? new RelativeSizeSpan(scale) : null;
                    break;
            }
            if (span != null) {
                spans.add(new Object[]{span, start, end, INLINE_FLAGS});
            }
        }
    }

    /** Formats the line [start, end) (its text without the newline); returns the number a next ordered line follows. */
    private int line(List<Object[]> spans, int start, int end, Map<String, Object> attributes, int number,
                     Paint paint, int textSize) {
        int next = 0;
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            Object value = attribute.getValue();
            Object span = null;
            switch (attribute.getKey()) {
                case "header":
                    int level = value instanceof Number ? ((Number) value).intValue() : parse(value);
                    if (level >= 1 && level <= HEADER_SCALE.length) {
                        span = new HeaderSpan(level, Math.round(textSize * HEADER_SCALE[level - 1]));
                    }
                    break;
                case "list":
                    if ("ordered".equals(value)) {
                        next = number + 1;
                        span = new OrderedListSpan(next, Math.round(paint.measureText("00. ")));
                    } else if (value != null) {
                        span = new BulletSpan(Math.round(paint.measureText("  ")));
                    }
                    break;
                case "align":
                    if ("center".equals(value)) {
                        span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                    } else if ("right".equals(value)) {
                        span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                    } else if ("justify".equals(value)) {
                        span = new JustifySpan();
                    }
                    break;
                case "code-block":
                    span = isOn(value) ? new CodeBlockSpan(codeTypeface) : null;
                    break;
                case "blockquote":
                    span = isOn(value) ? new QuoteSpan() : null;
                    break;
                case "indent":
                    int indent = value instanceof Number ? ((Number) value).intValue() : parse(value);
                    span = indent > 0 ? new IndentSpan(indent, Math.round(paint.measureText("0000"))) : null;
                    break;
            }
            if (span != null) {
                spans.add(new Object[]{span, start, end, LINE_FLAGS});
            }
        }
        return next;
    }

    private static boolean isOn(Object value) {
        return value != null && !Boolean.FALSE.equals(value);
    }

    private static int parse(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Integer color(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        try {
            return Color.parseColor((String) value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

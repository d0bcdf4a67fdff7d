// Stand-in for the rich text editor library (package richeditor, no artifact found; the real one is a WebView
// running a Quill editor). A native editor: an EditText whose text carries the same spans the deltatospannable
// converter makes. Bold, italic, underline, strike-through and colour apply to the selection, or to what is typed
// next when nothing is selected; lists, code blocks and alignment apply to the selected lines, and Enter carries
// them to the new line. Links are inserted and edited at the cursor. The content is read and written as a Quill
// delta (getDelta, setDelta) or as HTML, with undo and redo. The decoration listener hears, after each change of
// selection or format, the formats at the cursor as comma-separated Type names and the colour there.
package richeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

import delta.Delta;
import delta.Op;
import deltatospannable.CodeBlockSpan;
import deltatospannable.CodeSpan;
import deltatospannable.ConverterDeltaToSpanned;
import deltatospannable.HeaderSpan;
import deltatospannable.IndentSpan;
import deltatospannable.JustifySpan;
import deltatospannable.OrderedListSpan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class RichEditor extends FrameLayout {
    public enum Type {
        BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, ORDEREDLIST, UNORDEREDLIST, LINK, PRE,
        JUSTIFYCENTER, JUSTIFYFULL, JUSTIFYLEFT, JUSTIFYRIGHT, CANGOBACK, CANGOFORWARD
    }

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    public interface OnDecorationStateListener {
        void onStateChangeListener(String text, List<Type> types, int color);
    }

    /** The character formats that are switched on and off. */
    private enum Inline {
        BOLD, ITALIC, UNDERLINE, STRIKE;

        boolean matches(Object span) {
            switch (this) {
                case BOLD:
                    return span instanceof StyleSpan && (((StyleSpan) span).getStyle() & Typeface.BOLD) != 0;
                case ITALIC:
                    return span instanceof StyleSpan && (((StyleSpan) span).getStyle() & Typeface.ITALIC) != 0;
                case UNDERLINE:
                    return span.getClass() == UnderlineSpan.class;
                default:
                    return span instanceof StrikethroughSpan;
            }
        }

        Object create() {
            switch (this) {
                case BOLD:
                    return new StyleSpan(Typeface.BOLD);
                case ITALIC:
                    return new StyleSpan(Typeface.ITALIC);
                case UNDERLINE:
                    return new UnderlineSpan();
                default:
                    return new StrikethroughSpan();
            }
        }
    }

    private static final int HISTORY = 100;

    private final EditorText editor;
    private final ConverterDeltaToSpanned converter;
    private final Deque<CharSequence[]> undo = new ArrayDeque<>();
    private final Deque<CharSequence[]> redo = new ArrayDeque<>();
    private final Set<Inline> pendingOn = EnumSet.noneOf(Inline.class);
    private final Set<Inline> pendingOff = EnumSet.noneOf(Inline.class);
    private Integer pendingColor;
    private OnTextChangeListener textChangeListener;
    private OnDecorationStateListener decorationListener;
    private boolean loading;
    private boolean changing;
    private int insertStart;
    private int insertEnd;
    private int fontSize = 14;
    private String newStyle;
    private URLSpan editingLink;

    public RichEditor(Context context) {
        this(context, null);
    }

    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        converter = new ConverterDeltaToSpanned(null, context);
        editor = new EditorText(context);
        editor.setBackground(null);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        addView(editor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!loading) {
                    changing = true;
                    remember();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                insertStart = start;
                insertEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (loading) {
                    return;
                }
                typed(text);
                changing = false;
                textChanged();
                notifyState();
            }
        });
    }

    /** The EditText inside, which reports selection changes. */
    private class EditorText extends AppCompatEditText {
        private int lastStart = -1;
        private int lastEnd = -1;

        EditorText(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (pendingOn == null || changing || loading || (selStart == lastStart && selEnd == lastEnd)) {
                return;
            }
            lastStart = selStart;
            lastEnd = selEnd;
            pendingOn.clear();
            pendingOff.clear();
            pendingColor = null;
            notifyState();
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        decorationListener = listener;
    }

    // ---- content

    /** The plain text. */
    public String getText() {
        return editor.getText() != null ? editor.getText().toString() : "";
    }

    public void setDelta(Delta delta) {
        load(converter.convert(delta, editor, fontSize));
    }

    public Delta getDelta() {
        Editable text = editor.getText();
        List<Op> ops = new ArrayList<>();
        int start = 0;
        while (true) {
            int end = paragraphEnd(text, start);
            int at = start;
            while (at < end) {
                int next = text.nextSpanTransition(at, end, CharacterStyle.class);
                add(ops, text.subSequence(at, next).toString(), inlineAttributes(text, at));
                at = next;
            }
            add(ops, "\n", lineAttributes(text, start, end));
            if (end >= text.length()) {
                break;
            }
            start = end + 1;
        }
        return new Delta(ops);
    }

    public void setHtml(String html) {
        if (html == null) {
            load("");
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.delete(text.length() - 1, text.length());
        }
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(span, start, end, isBlock(span) ? ConverterDeltaToSpanned.LINE_FLAGS : ConverterDeltaToSpanned.INLINE_FLAGS);
        }
        load(text);
    }

    public String getHtml() {
        Editable text = editor.getText();
        StringBuilder html = new StringBuilder();
        String list = null;
        int start = 0;
        while (true) {
            int end = paragraphEnd(text, start);
            Map<String, Object> line = lineAttributes(text, start, end);
            Object kind = line.get("list");
            String tag = "ordered".equals(kind) ? "ol" : kind != null ? "ul" : null;
            if (!Objects.equals(tag, list)) {
                if (list != null) {
                    html.append("</").append(list).append('>');
                }
                if (tag != null) {
                    html.append('<').append(tag).append('>');
                }
                list = tag;
            }
            String content = inlineHtml(text, start, end);
            String align = line.containsKey("align") ? " style=\"text-align:" + line.get("align") + ";\"" : "";
            if (tag != null) {
                html.append("<li").append(align).append('>').append(content).append("</li>");
            } else if (line.containsKey("code-block")) {
                html.append("<pre>").append(content).append("</pre>");
            } else if (line.containsKey("header")) {
                html.append("<h").append(line.get("header")).append(align).append('>').append(content)
                        .append("</h").append(line.get("header")).append('>');
            } else {
                html.append("<p").append(align).append('>').append(content.isEmpty() ? "<br>" : content).append("</p>");
            }
            if (end >= text.length()) {
                break;
            }
            start = end + 1;
        }
        if (list != null) {
            html.append("</").append(list).append('>');
        }
        return html.toString();
    }

    /** The HTML, inside a block with the style set by setEditorNewStyle. */
    public String getHtmlForKlassbook() {
        if (newStyle == null || newStyle.isEmpty()) {
            return getHtml();
        }
        return "<div style=\"" + TextUtils.htmlEncode(newStyle) + "\">" + getHtml() + "</div>";
    }

    // ---- look

    public void setPlaceholder(String placeholder) {
        editor.setHint(placeholder);
    }

    public String getPlaceholder() {
        return editor.getHint() != null ? editor.getHint().toString() : null;
    }

    /** In sp. */
    public void setEditorFontSize(int size) {
        fontSize = size;
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /** In sp. */
    public void setFontSize(int size) {
        setEditorFontSize(size);
    }

    public void setEditorBackgroundColor(int color) {
        editor.setBackgroundColor(color);
    }

    /**
     * CSS declarations ("color: #333; font-size: 16px; text-align: center") for the whole text; color, font-size and
     * text-align are shown, and the style goes with getHtmlForKlassbook.
     */
    public void setEditorNewStyle(String style) {
        newStyle = style;
        if (style == null) {
            return;
        }
        for (String declaration : style.split(";")) {
            String[] pair = declaration.split(":", 2);
            if (pair.length < 2) {
                continue;
            }
            String name = pair[0].trim().toLowerCase();
            String value = pair[1].trim().toLowerCase();
            try {
                if (name.equals("color")) {
                    editor.setTextColor(Color.parseColor(value));
                } else if (name.equals("font-size") && value.endsWith("px")) {
                    editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value.substring(0, value.length() - 2)));
                } else if (name.equals("text-align")) {
                    editor.setGravity(Gravity.TOP | (value.equals("center") ? Gravity.CENTER_HORIZONTAL
                            : value.equals("right") ? Gravity.END : Gravity.START));
                }
            } catch (IllegalArgumentException e) {
                // a value this editor does not read
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    // ---- focus

    public void focusEditor() {
        editor.requestFocus();
    }

    public void clearFocusEditor() {
        editor.clearFocus();
    }

    public void clearAndFocusEditor() {
        clearFocusEditor();
        focusEditor();
    }

    // ---- character formats

    public void setBold() {
        toggle(Inline.BOLD);
    }

    public void setItalic() {
        toggle(Inline.ITALIC);
    }

    public void setUnderline() {
        toggle(Inline.UNDERLINE);
    }

    public void setStrikeThrough() {
        toggle(Inline.STRIKE);
    }

    /** The colour of the selection, or of what is typed next. Setting the colour already there changes nothing. */
    public void setTextColor(int color) {
        Editable text = editor.getText();
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start < 0) {
            return;
        }
        if (start == end) {
            pendingColor = textColorAt(text, start) != color ? color : null;
            return;
        }
        boolean same = true;
        for (int i = start; i < end && same; i++) {
            same = textColorAt(text, i + 1) == color;
        }
        if (same) {
            return;
        }
        remember();
        cutColor(text, start, end);
        text.setSpan(new ForegroundColorSpan(color), start, end, ConverterDeltaToSpanned.INLINE_FLAGS);
    }

    private void toggle(Inline format) {
        Editable text = editor.getText();
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start < 0) {
            return;
        }
        boolean on = has(text, format, start, end);
        if (start == end) {
            (on ? pendingOff : pendingOn).add(format);
            (on ? pendingOn : pendingOff).remove(format);
        } else {
            remember();
            remove(text, format, start, end);
            if (!on) {
                text.setSpan(format.create(), start, end, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
        }
        notifyState();
    }

    /** Whether every character of [start, end) has the format; for an empty range, what is typed next. */
    private boolean has(Spanned text, Inline format, int start, int end) {
        if (start == end) {
            if (pendingOn.contains(format)) {
                return true;
            }
            if (pendingOff.contains(format)) {
                return false;
            }
            int at = Math.max(0, start - 1);
            return at < text.length() && has(text, format, at, at + 1);
        }
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (Object span : text.getSpans(i, i + 1, Object.class)) {
                if (isFormat(text, span) && format.matches(span) && text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFormat(Spanned text, Object span) {
        return (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0;
    }

    /** Takes the format off [start, end), keeping it on the rest of the spans that had it. */
    private void remove(Editable text, Inline format, int start, int end) {
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!isFormat(text, span) || !format.matches(span)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            text.removeSpan(span);
            int style = span instanceof StyleSpan ? ((StyleSpan) span).getStyle() : 0;
            if (spanStart < start) {
                text.setSpan(format.create(), spanStart, start, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
            if (spanEnd > end) {
                text.setSpan(format.create(), end, spanEnd, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
            if (style == Typeface.BOLD_ITALIC) {
                // the other half of a bold-italic span stays on the whole of it
                Inline other = format == Inline.BOLD ? Inline.ITALIC : Inline.BOLD;
                text.setSpan(other.create(), spanStart, spanEnd, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
        }
    }

    /** Takes the colour off [start, end), keeping it on the rest. */
    private static void cutColor(Editable text, int start, int end) {
        for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(span, spanStart, start, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
            if (spanEnd > end) {
                text.setSpan(new ForegroundColorSpan(span.getForegroundColor()), end, spanEnd, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
        }
    }

    /** The colour of the character before position (of the first one at 0), or the one set for typing there. */
    private int colorAt(Spanned text, int position) {
        if (position == editor.getSelectionStart() && position == editor.getSelectionEnd() && pendingColor != null) {
            return pendingColor;
        }
        return textColorAt(text, position);
    }

    private int textColorAt(Spanned text, int position) {
        int at = Math.max(0, position - 1);
        ForegroundColorSpan found = null;
        for (ForegroundColorSpan span : text.getSpans(at, Math.min(text.length(), at + 1), ForegroundColorSpan.class)) {
            if (text.getSpanStart(span) <= at && text.getSpanEnd(span) > at) {
                found = span;
            }
        }
        return found != null ? found.getForegroundColor() : editor.getCurrentTextColor();
    }

    // ---- line formats

    public void setBullets() {
        toggleList(BulletSpan.class);
    }

    public void setNumbers() {
        toggleList(OrderedListSpan.class);
    }

    public void setCodeBlock() {
        lineFormat(CodeBlockSpan.class, true);
    }

    public void removeCodeBlock() {
        lineFormat(CodeBlockSpan.class, false);
    }

    public void setAlignLeft() {
        lineFormat(AlignmentSpan.class, false);
    }

    public void setAlignCenter() {
        align(Layout.Alignment.ALIGN_CENTER);
    }

    public void setAlignRight() {
        align(Layout.Alignment.ALIGN_OPPOSITE);
    }

    private void align(Layout.Alignment alignment) {
        lineFormat(AlignmentSpan.class, false);
        lineFormat(AlignmentSpan.class, true, alignment);
    }

    private void toggleList(Class<?> type) {
        Editable text = editor.getText();
        boolean all = true;
        for (int[] line : selectedLines(text)) {
            all &= lineSpan(text, line[0], line[1], type) != null;
        }
        lineFormat(BulletSpan.class, false);
        lineFormat(OrderedListSpan.class, false);
        if (!all) {
            lineFormat(type, true);
        }
    }

    private void lineFormat(Class<?> type, boolean on) {
        lineFormat(type, on, null);
    }

    /** Puts a span of the type on each selected line (on), or takes it off. */
    private void lineFormat(Class<?> type, boolean on, Layout.Alignment alignment) {
        Editable text = editor.getText();
        if (editor.getSelectionStart() < 0) {
            return;
        }
        remember();
        for (int[] line : selectedLines(text)) {
            Object old = lineSpan(text, line[0], line[1], type);
            if (!on) {
                while (old != null) {
                    text.removeSpan(old);
                    old = lineSpan(text, line[0], line[1], type);
                }
            } else if (old == null) {
                text.setSpan(newLineSpan(type, alignment), line[0], line[1], ConverterDeltaToSpanned.LINE_FLAGS);
            }
        }
        renumber(text);
        notifyState();
    }

    private Object newLineSpan(Class<?> type, Layout.Alignment alignment) {
        float unit = editor.getPaint().measureText("  ");
        if (type == BulletSpan.class) {
            return new BulletSpan(Math.round(unit));
        }
        if (type == OrderedListSpan.class) {
            return new OrderedListSpan(0, Math.round(editor.getPaint().measureText("00. ")));
        }
        if (type == CodeBlockSpan.class) {
            return new CodeBlockSpan(Typeface.MONOSPACE);
        }
        return new AlignmentSpan.Standard(alignment);
    }

    /** [start, end) of each line the selection touches, without the newline. */
    private List<int[]> selectedLines(Spanned text) {
        List<int[]> lines = new ArrayList<>();
        int start = paragraphStart(text, Math.max(0, editor.getSelectionStart()));
        int last = Math.max(0, editor.getSelectionEnd());
        while (true) {
            int end = paragraphEnd(text, start);
            lines.add(new int[]{start, end});
            if (end >= last || end >= text.length()) {
                return lines;
            }
            start = end + 1;
        }
    }

    private static Object lineSpan(Spanned text, int start, int end, Class<?> type) {
        for (Object span : text.getSpans(start, end, type)) {
            int spanStart = text.getSpanStart(span);
            if (spanStart >= start && spanStart <= end) {
                return span;
            }
        }
        return null;
    }

    private static int paragraphStart(CharSequence text, int position) {
        return TextUtils.lastIndexOf(text, '\n', position - 1) + 1;
    }

    private static int paragraphEnd(CharSequence text, int start) {
        int end = TextUtils.indexOf(text, '\n', start);
        return end < 0 ? text.length() : end;
    }

    private static boolean isBlock(Object span) {
        return span instanceof ParagraphStyle || span instanceof HeaderSpan;
    }

    /** The kind of line format: one span of a kind per line. */
    private static String kind(Object span) {
        if (span instanceof BulletSpan || span instanceof OrderedListSpan) {
            return "list";
        }
        return span instanceof AlignmentSpan ? "align" : span.getClass().getName();
    }

    private Object copy(Object span) {
        if (span instanceof BulletSpan) {
            return new BulletSpan(((BulletSpan) span).getGapWidth());
        }
        if (span instanceof OrderedListSpan) {
            return new OrderedListSpan(0, ((OrderedListSpan) span).getLeadingMargin(true));
        }
        if (span instanceof JustifySpan) {
            return new JustifySpan();
        }
        if (span instanceof AlignmentSpan) {
            return new AlignmentSpan.Standard(((AlignmentSpan) span).getAlignment());
        }
        if (span instanceof HeaderSpan) {
            return new HeaderSpan(((HeaderSpan) span).level, ((HeaderSpan) span).getSize());
        }
        if (span instanceof IndentSpan) {
            IndentSpan indent = (IndentSpan) span;
            return new IndentSpan(indent.level, indent.getLeadingMargin(true) / Math.max(1, indent.level));
        }
        if (span instanceof CodeBlockSpan) {
            return new CodeBlockSpan(Typeface.MONOSPACE);
        }
        return span instanceof QuoteSpan ? new QuoteSpan() : null;
    }

    /** After typing: what was switched on for it, line formats carried to new lines, spans fitted to the lines. */
    private void typed(Editable text) {
        int start = Math.min(insertStart, text.length());
        int end = Math.min(insertEnd, text.length());
        if (end > start) {
            for (Inline format : pendingOn) {
                text.setSpan(format.create(), start, end, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
            for (Inline format : pendingOff) {
                remove(text, format, start, end);
            }
            if (pendingColor != null) {
                cutColor(text, start, end);
                text.setSpan(new ForegroundColorSpan(pendingColor), start, end, ConverterDeltaToSpanned.INLINE_FLAGS);
            }
        }
        pendingOn.clear();
        pendingOff.clear();
        pendingColor = null;
        List<Object> carried = new ArrayList<>();
        if (TextUtils.indexOf(text, '\n', start, end) >= 0) {
            int lineStart = paragraphStart(text, start);
            for (Object span : text.getSpans(lineStart, start, Object.class)) {
                if (isBlock(span) && text.getSpanStart(span) <= start && !(span instanceof HeaderSpan)) {
                    carried.add(span);
                }
            }
        }
        fitLines(text);
        if (!carried.isEmpty()) {
            int line = paragraphEnd(text, start) + 1;
            while (line <= text.length() && line <= end) {
                int lineEnd = paragraphEnd(text, line);
                for (Object span : carried) {
                    if (lineSpanOfKind(text, line, lineEnd, kind(span)) == null) {
                        text.setSpan(copy(span), line, lineEnd, ConverterDeltaToSpanned.LINE_FLAGS);
                    }
                }
                line = lineEnd + 1;
            }
        }
        renumber(text);
    }

    private static Object lineSpanOfKind(Spanned text, int start, int end, String kind) {
        for (Object span : text.getSpans(start, end, Object.class)) {
            int spanStart = text.getSpanStart(span);
            if (isBlock(span) && kind(span).equals(kind) && spanStart >= start && spanStart <= end) {
                return span;
            }
        }
        return null;
    }

    /** Makes each line span cover exactly the lines it touches, one span a line and one of a kind. */
    private void fitLines(Editable text) {
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (!isBlock(span)) {
                continue;
            }
            int start = text.getSpanStart(span);
            int last = Math.max(start, text.getSpanEnd(span) - 1);
            text.removeSpan(span);
            int line = paragraphStart(text, start);
            boolean first = true;
            while (true) {
                int lineEnd = paragraphEnd(text, line);
                if (lineSpanOfKind(text, line, lineEnd, kind(span)) == null) {
                    Object placed = first ? span : copy(span);
                    if (placed != null) {
                        text.setSpan(placed, line, lineEnd, ConverterDeltaToSpanned.LINE_FLAGS);
                    }
                }
                first = false;
                if (lineEnd >= last || lineEnd >= text.length()) {
                    break;
                }
                line = lineEnd + 1;
            }
        }
    }

    /** Numbers the lines of each run of numbered lines from 1. */
    private static void renumber(Editable text) {
        int number = 0;
        int line = 0;
        while (true) {
            int end = paragraphEnd(text, line);
            OrderedListSpan span = (OrderedListSpan) lineSpan(text, line, end, OrderedListSpan.class);
            if (span == null) {
                number = 0;
            } else if (span.number != ++number) {
                text.removeSpan(span);
                text.setSpan(new OrderedListSpan(number, span.getLeadingMargin(true)), line, end, ConverterDeltaToSpanned.LINE_FLAGS);
            }
            if (end >= text.length()) {
                return;
            }
            line = end + 1;
        }
    }

    // ---- links

    /** The link at the cursor, which updateLink then changes; null when there is none. */
    public String getLinkUrl() {
        editingLink = linkAtCursor();
        return editingLink != null ? editingLink.getURL() : null;
    }

    /** The text of the link at the cursor, else the selected text. */
    public String getLinkTitle() {
        Editable text = editor.getText();
        URLSpan link = linkAtCursor();
        if (link != null) {
            return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
        }
        return text.subSequence(Math.max(0, editor.getSelectionStart()), Math.max(0, editor.getSelectionEnd())).toString();
    }

    /** Puts title (the url when empty), linked to url, in place of the selection. */
    public void insertLink(String url, String title) {
        Editable text = editor.getText();
        int start = Math.max(0, editor.getSelectionStart());
        int end = Math.max(0, editor.getSelectionEnd());
        String shown = title == null || title.isEmpty() ? url : title;
        loading = true;
        remember();
        text.replace(start, end, shown);
        text.setSpan(new URLSpan(url), start, start + shown.length(), ConverterDeltaToSpanned.INLINE_FLAGS);
        loading = false;
        editor.setSelection(start + shown.length());
        textChanged();
        notifyState();
    }

    /** Changes the link read by getLinkUrl (or the one at the cursor) to title and url. */
    public void updateLink(String url, String title) {
        URLSpan link = editingLink != null ? editingLink : linkAtCursor();
        Editable text = editor.getText();
        if (link == null || text.getSpanStart(link) < 0) {
            insertLink(url, title);
            return;
        }
        int start = text.getSpanStart(link);
        int end = text.getSpanEnd(link);
        String shown = title == null || title.isEmpty() ? url : title;
        loading = true;
        remember();
        text.removeSpan(link);
        text.replace(start, end, shown);
        text.setSpan(new URLSpan(url), start, start + shown.length(), ConverterDeltaToSpanned.INLINE_FLAGS);
        loading = false;
        editingLink = null;
        textChanged();
        notifyState();
    }

    /** Forgets the link read by getLinkUrl. */
    public void clearLink() {
        editingLink = null;
    }

    private URLSpan linkAtCursor() {
        Editable text = editor.getText();
        int start = Math.max(0, editor.getSelectionStart());
        int at = start > 0 ? start - 1 : 0;
        for (URLSpan span : text.getSpans(at, Math.min(text.length(), at + 1), URLSpan.class)) {
            if (text.getSpanStart(span) <= at && text.getSpanEnd(span) > at) {
                return span;
            }
        }
        return null;
    }

    // ---- history

    public void undo() {
        if (!undo.isEmpty()) {
            redo.push(snapshot());
            restore(undo.pop());
        }
    }

    public void redo() {
        if (!redo.isEmpty()) {
            undo.push(snapshot());
            restore(redo.pop());
        }
    }

    private CharSequence[] snapshot() {
        return new CharSequence[]{new SpannableStringBuilder(editor.getText()),
                String.valueOf(editor.getSelectionStart()), String.valueOf(editor.getSelectionEnd())};
    }

    private void remember() {
        undo.push(snapshot());
        while (undo.size() > HISTORY) {
            undo.removeLast();
        }
        redo.clear();
    }

    private void restore(CharSequence[] snapshot) {
        loading = true;
        editor.setText(snapshot[0]);
        int length = editor.getText().length();
        editor.setSelection(Math.min(length, Math.max(0, Integer.parseInt(snapshot[1].toString()))),
                Math.min(length, Math.max(0, Integer.parseInt(snapshot[2].toString()))));
        loading = false;
        textChanged();
        notifyState();
    }

    private void load(CharSequence content) {
        SpannableStringBuilder text = new SpannableStringBuilder(content);
        fitLines(text);
        renumber(text);
        loading = true;
        editor.setText(text);
        editor.setSelection(editor.getText().length());
        loading = false;
        undo.clear();
        redo.clear();
        textChanged();
        notifyState();
    }

    // ---- reading formats

    private static void add(List<Op> ops, String insert, Map<String, Object> attributes) {
        if (insert.isEmpty()) {
            return;
        }
        Map<String, Object> attrs = attributes.isEmpty() ? null : attributes;
        if (!ops.isEmpty()) {
            Op last = ops.get(ops.size() - 1);
            if (last.getInsert() instanceof String && Objects.equals(last.getAttributes(), attrs)) {
                last.setInsert(last.getInsert() + insert);
                return;
            }
        }
        Op op = new Op();
        op.setInsert(insert);
        op.setAttributes(attrs);
        ops.add(op);
    }

    private static String hex(int color) {
        return String.format("#%06x", color & 0xFFFFFF);
    }

    /** Quill attributes of the character at position. */
    private static Map<String, Object> inlineAttributes(Spanned text, int position) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (Object span : text.getSpans(position, position + 1, CharacterStyle.class)) {
            if (text.getSpanStart(span) > position || text.getSpanEnd(span) <= position || !isFormat(text, span)) {
                continue;
            }
            if (Inline.BOLD.matches(span)) {
                attributes.put("bold", true);
            }
            if (Inline.ITALIC.matches(span)) {
                attributes.put("italic", true);
            }
            if (Inline.UNDERLINE.matches(span)) {
                attributes.put("underline", true);
            } else if (span instanceof StrikethroughSpan) {
                attributes.put("strike", true);
            } else if (span instanceof ForegroundColorSpan) {
                attributes.put("color", hex(((ForegroundColorSpan) span).getForegroundColor()));
            } else if (span instanceof BackgroundColorSpan) {
                attributes.put("background", hex(((BackgroundColorSpan) span).getBackgroundColor()));
            } else if (span instanceof URLSpan) {
                attributes.put("link", ((URLSpan) span).getURL());
            } else if (span instanceof CodeSpan) {
                attributes.put("code", true);
            } else if (span instanceof RelativeSizeSpan) {
                float size = ((RelativeSizeSpan) span).getSizeChange();
                attributes.put("size", size < 1 ? "small" : size < 2 ? "large" : "huge");
            }
        }
        return attributes;
    }

    /** Quill attributes of the line [start, end). */
    private static Map<String, Object> lineAttributes(Spanned text, int start, int end) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (Object span : text.getSpans(start, end, Object.class)) {
            int spanStart = text.getSpanStart(span);
            if (!isBlock(span) || spanStart < start || spanStart > end) {
                continue;
            }
            if (span instanceof HeaderSpan) {
                attributes.put("header", ((HeaderSpan) span).level);
            } else if (span instanceof BulletSpan) {
                attributes.put("list", "bullet");
            } else if (span instanceof OrderedListSpan) {
                attributes.put("list", "ordered");
            } else if (span instanceof JustifySpan) {
                attributes.put("align", "justify");
            } else if (span instanceof AlignmentSpan) {
                Layout.Alignment alignment = ((AlignmentSpan) span).getAlignment();
                if (alignment == Layout.Alignment.ALIGN_CENTER) {
                    attributes.put("align", "center");
                } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    attributes.put("align", "right");
                }
            } else if (span instanceof CodeBlockSpan) {
                attributes.put("code-block", true);
            } else if (span instanceof QuoteSpan) {
                attributes.put("blockquote", true);
            } else if (span instanceof IndentSpan) {
                attributes.put("indent", ((IndentSpan) span).level);
            }
        }
        return attributes;
    }

    private static String inlineHtml(Spanned text, int start, int end) {
        StringBuilder html = new StringBuilder();
        int at = start;
        while (at < end) {
            int next = text.nextSpanTransition(at, end, CharacterStyle.class);
            Map<String, Object> attributes = inlineAttributes(text, at);
            String run = TextUtils.htmlEncode(text.subSequence(at, next).toString());
            if (attributes.containsKey("code")) {
                run = "<code>" + run + "</code>";
            }
            if (attributes.containsKey("color")) {
                run = "<span style=\"color:" + attributes.get("color") + ";\">" + run + "</span>";
            }
            for (String[] tag : new String[][]{{"strike", "s"}, {"underline", "u"}, {"italic", "i"}, {"bold", "b"}}) {
                if (attributes.containsKey(tag[0])) {
                    run = "<" + tag[1] + ">" + run + "</" + tag[1] + ">";
                }
            }
            if (attributes.containsKey("link")) {
                run = "<a href=\"" + TextUtils.htmlEncode(String.valueOf(attributes.get("link"))) + "\">" + run + "</a>";
            }
            html.append(run);
            at = next;
        }
        return html.toString();
    }

    // ---- listeners

    private void textChanged() {
        if (textChangeListener != null) {
            textChangeListener.onTextChange(getText());
        }
    }

    private void notifyState() {
        if (decorationListener == null) {
            return;
        }
        Editable text = editor.getText();
        int start = Math.max(0, editor.getSelectionStart());
        int end = Math.max(0, editor.getSelectionEnd());
        List<Type> types = new ArrayList<>();
        if (has(text, Inline.BOLD, start, end)) types.add(Type.BOLD);
        if (has(text, Inline.ITALIC, start, end)) types.add(Type.ITALIC);
        if (has(text, Inline.UNDERLINE, start, end)) types.add(Type.UNDERLINE);
        if (has(text, Inline.STRIKE, start, end)) types.add(Type.STRIKETHROUGH);
        if (linkAtCursor() != null) types.add(Type.LINK);
        int lineStart = paragraphStart(text, start);
        Map<String, Object> line = lineAttributes(text, lineStart, paragraphEnd(text, lineStart));
        if ("ordered".equals(line.get("list"))) types.add(Type.ORDEREDLIST);
        if ("bullet".equals(line.get("list"))) types.add(Type.UNORDEREDLIST);
        if (line.containsKey("code-block")) types.add(Type.PRE);
        Object align = line.get("align");
        types.add("center".equals(align) ? Type.JUSTIFYCENTER : "right".equals(align) ? Type.JUSTIFYRIGHT
                : "justify".equals(align) ? Type.JUSTIFYFULL : Type.JUSTIFYLEFT);
        if (!undo.isEmpty()) types.add(Type.CANGOBACK);
        if (!redo.isEmpty()) types.add(Type.CANGOFORWARD);
        List<String> names = new ArrayList<>();
        for (Type type : types) {
            names.add(type.name());
        }
        decorationListener.onStateChangeListener(TextUtils.join(",", names), types, colorAt(text, start));
    }
}

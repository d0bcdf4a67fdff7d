/*
 * An AppCompatEditText that shares the KREditText styleable, the required-star hint and the
 * enabled styling. It also overrides line height and first and last baseline spacing, working out
 * line spacing and padding from the paint's font metrics. A touch gate drops every touch until it
 * is turned on.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import co.velvovex.klassroom.R;

public class KRKlassbookEditText extends AppCompatEditText {

    private boolean isRequired = false;
    /**
     * Defaults to false, so the field takes no touches until setTouchDispatchEnabled(true).
     */
    private boolean dispatch;

    public KRKlassbookEditText(final Context context) {
        super(context);
    }

    public KRKlassbookEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public KRKlassbookEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        CharSequence hint = getHint();
        // A star is cut only while the flag is already on, then added back if the new flag is on.
        // For example, "Name*" with setRequired(true) stays "Name*" and with setRequired(false)
        // becomes "Name".
        if (isRequired && hint != null && hint.length() > 0 && hint.charAt(hint.length() - 1) == '*') {
            hint = hint.subSequence(0, hint.length() - 1);
        }
        isRequired = required;
        this.setHint(isRequired ? (hint == null ? "" : hint) + "*" : hint);
    }

    private void setAttributes(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KREditText);
        this.isRequired = typedArray.getBoolean(R.styleable.KREditText_editRequired, false);
        typedArray.recycle();
        setHint(isRequired ? (getHint() == null ? "" : getHint()) + "*" : getHint());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(!enabled){
            setBackground(getResources().getDrawable(R.drawable.background_edittext));
            setTypeface(Typeface.create(getTypeface(), Typeface.ITALIC));
        } else {
            setBackground(getResources().getDrawable(R.drawable.background_edittext_grey_flat));
            setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
        }
    }

    public void setEnabled(boolean enabled, boolean applyStyle){
        if(applyStyle){
            setEnabled(enabled);
        } else {
            super.setEnabled(enabled);
        }
    }

    @Override
    public void setLineHeight(int lineHeight) {
        // getFontMetricsInt(null) returns the font's recommended line spacing in pixels. For
        // example, a base of 19 and a target of 24 give 5 px of extra spacing with multiplier 1. A
        // smaller target gives negative extra spacing.
        final int lineHeightBase = getPaint().getFontMetricsInt(null);
        // When the target equals the base, any spacing set earlier is left as is.
        if (lineHeight != lineHeightBase) {
            /** Set the extra spacing as the difference of desired height and original
             * height multiplied by the scalar */
            setLineSpacing(lineHeight - lineHeightBase , 1f);
        }

    }

    @Override
    public void setFirstBaselineToTopHeight(int firstBaselineToTopHeight) {
        Paint.FontMetricsInt fontMetricsInt = getPaint().getFontMetricsInt();
        // With font padding included, the larger top value is used instead of ascent. Both are
        // negative above the baseline.
        int actualFontTop   = getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
        if (firstBaselineToTopHeight > Math.abs(actualFontTop)) {
            // -actualFontTop is the positive distance from the top to the baseline. For example,
            // top -20 and a target of 28 give a top padding of 8. Targets of 20 or less leave the
            // padding unchanged.
            int paddingTop = firstBaselineToTopHeight - (-actualFontTop);
            setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
        }
    }


    @Override
    public void setLastBaselineToBottomHeight(int lastBaselineToBottomHeight) {
        Paint.FontMetricsInt fontMetricsInt = getPaint().getFontMetricsInt();
        // Bottom and descent are positive below the baseline, so no sign flip is needed.
        int actualFontBottom   = getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        if (lastBaselineToBottomHeight > Math.abs(actualFontBottom)) {
            // For example, descent 5 and a target of 12 give a bottom padding of 7. Targets of 5
            // or less leave the padding unchanged.
            int paddingBottom = lastBaselineToBottomHeight - actualFontBottom;
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), paddingBottom);
        }
    }

    /**
     * Touches reach the field only while dispatch is true. It starts false, so the field ignores
     * touches until setTouchDispatchEnabled(true), and the short-circuit skips super entirely.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatch && super.dispatchTouchEvent(event);
    }

    /**
     * This only sets the flag read by dispatchTouchEvent; touches already in progress are not
     * replayed.
     */
    public void setTouchDispatchEnabled(boolean dispatch) {
        this.dispatch = dispatch;
    }
}

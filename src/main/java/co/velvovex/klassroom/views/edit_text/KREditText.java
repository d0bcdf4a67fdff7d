/*
 * An AppCompatEditText that shows a required field as a trailing "*" on its hint, and swaps its
 * background and italic or normal typeface with its enabled state. The required flag comes from
 * the editRequired XML attribute in the two attribute constructors, or from setRequired.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import co.velvovex.klassroom.R;

public class KREditText extends AppCompatEditText {

    private boolean isRequired = false;

    public KREditText(final Context context) {
        super(context);
    }

    public KREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public KREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        // Returning when the flag is unchanged keeps repeated setRequired(true) calls from adding
        // a second star.
        if (required == isRequired) {
            return;
        }
        isRequired = required;
        // The "*" is appended when the flag turns on and removed when it turns off.
        CharSequence hint = getHint();
        if (isRequired) {
            this.setHint((hint == null ? "" : hint) + "*");
        } else if (hint != null && hint.toString().endsWith("*")) {
            // Only the final character is cut, so "Name*" becomes "Name". A hint with no trailing
            // star is left as is.
            this.setHint(hint.subSequence(0, hint.length() - 1));
        }
    }

    private void setAttributes(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KREditText);
        // editRequired is read as the required flag and defaults to false.
        this.isRequired = typedArray.getBoolean(R.styleable.KREditText_editRequired, false);
        typedArray.recycle();
        // The single-argument constructor skips this, so its flag stays false and its hint is
        // untouched.
        setHint(isRequired ? (getHint() == null ? "" : getHint()) + "*" : getHint());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled uses background_edittext with italic, and enabled uses
        // background_edittext_grey_flat with normal weight.
        if(!enabled){
            setBackground(getResources().getDrawable(R.drawable.background_edittext));
            setTypeface(Typeface.create(getTypeface(), Typeface.ITALIC));
        } else {
            setBackground(getResources().getDrawable(R.drawable.background_edittext_grey_flat));
            setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
        }
    }

    /**
     * With applyStyle false, only the enabled state changes, because super.setEnabled bypasses the
     * styling override.
     */
    public void setEnabled(boolean enabled, boolean applyStyle){
        if(applyStyle){
            setEnabled(enabled);
        } else {
            super.setEnabled(enabled);
        }
    }

}

package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText with two hints for a floating-label wrapper (FloatLabeledGrayEditText): the extended
 * hint is the label, and the example is the placeholder shown while the field has focus. Without
 * an extended hint the label is the plain hint. The wrapper reports focus changes to the
 * OnFocusListener.
 */
public class DoubleHintEditText extends AppCompatEditText {

    public interface OnFocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    private String extendedHint;
    private String example;
    private OnFocusListener onFocusListener;

    public DoubleHintEditText(Context context) {
        super(context);
    }

    public DoubleHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleHintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CharSequence getExtendedHint() {
        return extendedHint != null ? extendedHint : getHint();
    }

    public void setExtendedHint(String extendedHint) {
        this.extendedHint = extendedHint;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    /**
     * A required field's hint ends with "*".
     */
    public void setRequired(boolean required) {
        CharSequence hint = getHint();
        String text = hint == null ? "" : hint.toString();
        if (required && !text.endsWith("*")) {
            setHint(text + "*");
        } else if (!required && text.endsWith("*")) {
            setHint(text.substring(0, text.length() - 1));
        }
    }

    public OnFocusListener getOnFocusListener() {
        return onFocusListener;
    }

    public void setOnFocusListener(OnFocusListener onFocusListener) {
        this.onFocusListener = onFocusListener;
    }
}

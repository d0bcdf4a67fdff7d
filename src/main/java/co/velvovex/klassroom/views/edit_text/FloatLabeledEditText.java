package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Wraps one EditText child and floats its hint as a label above it; the behaviour is that of
 * FloatLabeledGrayEditText.
 */
public class FloatLabeledEditText extends FloatLabeledGrayEditText {

    public FloatLabeledEditText(Context context) {
        super(context);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

/*
 * A text-area variant that inflates its own layout and replaces the parent's setup with an
 * extended hint, example text and a required flag. All three are passed to the inner field only
 * when it is a DoubleHintEditText. The floating label is told to show its hint at all times, both
 * after init and after each setText.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import co.velvovex.klassroom.R;

public class KRFloatLabeledTextArea extends KRFloatLabeledEditText {

    protected String extendedHint;
    private String exampleText;

    public KRFloatLabeledTextArea(Context context) {
        super(context);
    }

    public KRFloatLabeledTextArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KRFloatLabeledTextArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        // The parent's init is not called, so text color, size, input type and imgCircle are never
        // set here. With imgCircle left null, the avatar setters do nothing.
        LayoutInflater.from(context).inflate(R.layout.view_floatable_text_area, this);
        floatLabaledGrayEditText = findViewById(R.id.floatLabaledGrayEditText);

        if (attrs != null) {
            // textAreaHint is not read.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRFloatLabeledTextArea, 0, 0);
            extendedHint = typedArray.getString(R.styleable.KRFloatLabeledTextArea_textAreaExtendedHint);
            exampleText = typedArray.getString(R.styleable.KRFloatLabeledTextArea_textAreaExample);
            edtRequired = typedArray.getBoolean(R.styleable.KRFloatLabeledTextArea_textAreaRequired, false);
            typedArray.recycle();
        }

        setExtendedHint(extendedHint);
        setExample(exampleText);
        setEdtRequired(edtRequired);
        // This runs after the required flag, so it comes last in setup.
        floatLabaledGrayEditText.setShowHintAlways(true);
    }

    public void setExtendedHint(final String extendedHint) {
        this.extendedHint = extendedHint;
        EditText editText = getEditText();
        if (editText instanceof DoubleHintEditText) {
            ((DoubleHintEditText) editText).setExtendedHint(extendedHint);
            // The extended hint also becomes the label's hint, but only when the inner field is a
            // DoubleHintEditText.
            floatLabaledGrayEditText.setHint(extendedHint);
            floatLabaledGrayEditText.setOriginalHint(this.extendedHint);
        }
    }

    public void setExample(final String example) {
        this.exampleText = example;
        EditText editText = getEditText();
        if (editText instanceof DoubleHintEditText) {
            ((DoubleHintEditText) editText).setExample(this.exampleText);
        }
    }

    @Override
    public void setEdtRequired(final boolean edtRequired) {
        this.edtRequired = edtRequired;
        EditText editText = getEditText();
        if (editText instanceof DoubleHintEditText) {
            ((DoubleHintEditText) editText).setRequired(edtRequired);
            // The field's hint, with any star the field added, goes back through the parent's
            // setHint, which also overwrites this.hint.
            setHint(editText.getHint().toString());
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Sets the always-show flag again after each text change through this method.
        floatLabaledGrayEditText.setShowHintAlways(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (getEditText() instanceof DoubleHintEditText) {
            ((DoubleHintEditText) getEditText()).setEnabled(enabled);
        }
    }

}

/*
 * A frame that wraps a FloatLabeledGrayEditText and an avatar circle from an inflated layout. init
 * reads text color, text size, hint, required flag and input type from XML, then applies each
 * through a setter that stores the value and passes it to the inner EditText returned by
 * floatLabaledGrayEditText.getEditText. Subclasses may replace init completely, so the setters
 * check for a missing inner field or view. Enabling, background and the avatar padding are also
 * routed to the inner view rather than to this frame.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.avatar.KRAvatarView;

public class KRFloatLabeledEditText extends FrameLayout {

    protected KRAvatarView imgCircle;

    protected FloatLabeledGrayEditText floatLabaledGrayEditText;

    protected String hint;

    /**
     * Zero means unset: setTextColor and setTextSize skip the inner field when the value is 0.
     */
    protected int textColor = 0;

    protected float textSize = 0;

    /**
     * The star is applied only when the inner field is a KREditText.
     */
    protected boolean edtRequired = false;

    private int inputType = InputType.TYPE_CLASS_TEXT;

    //constructors

    public KRFloatLabeledEditText(final Context context) {
        super(context);
        init(context, null);
    }

    public KRFloatLabeledEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRFloatLabeledEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    //initializer

    public void init(final Context context, final AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_floatable_edit_text, this);
        floatLabaledGrayEditText = findViewById(R.id.floatLabaledGrayEditText);
        imgCircle = findViewById(R.id.imgCircle);

        // Input type defaults to 1 (InputType.TYPE_CLASS_TEXT) when the attribute is unset, and
        // also when there are no attrs at all.
        if (attrs != null) {
            // No default style attribute or style resource is passed, so only the XML attributes
            // and the theme supply values.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRFloatLabeledEditText, 0, 0);
            textColor = typedArray.getColor(R.styleable.KRFloatLabeledEditText_floatEditTextColor, 0);
            textSize = typedArray.getDimension(R.styleable.KRFloatLabeledEditText_floatEditTextSize, 0);
            hint = typedArray.getString(R.styleable.KRFloatLabeledEditText_floatEditHint);
            edtRequired = typedArray.getBoolean(R.styleable.KRFloatLabeledEditText_floatEditRequired, false);
            inputType = typedArray.getInt(R.styleable.KRFloatLabeledEditText_floatEditInputType, InputType.TYPE_CLASS_TEXT);
            typedArray.recycle();
        }

        setTextColor(textColor);
        // The hint is set before the required flag, and setEdtRequired reads the field's hint back
        // afterwards, so the star is added after this hint is in place.
        setHint(hint);
        setEdtRequired(edtRequired);
        setTextSize(textSize);
        setInputType(inputType);
    }

    private void setTextSize(float textSize) {
        this.textSize = textSize;
        EditText edt = getEditText();
        if (edt != null && textSize != 0) {
            // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            edt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        if (getEditText() != null) {
            getEditText().setInputType(inputType);
        }
    }

    public EditText getEditText() {
        return floatLabaledGrayEditText.getEditText();
    }

    public void setTextColor(final int textColor) {
        this.textColor = textColor;
        if (textColor != 0 && getEditText() != null) {
            getEditText().setTextColor(textColor);
        }
    }

    public void setFocus(final boolean isFocused) {
        floatLabaledGrayEditText.setFocus(isFocused);
    }

    public String getText() {
        // Returns "" when there is no inner field.
        return getEditText() != null ? getEditText().getText().toString() : "";
    }

    public void setText(String text) {
        if (getEditText() != null) {
            // Null and empty both become "".
            if(text == null || text.isEmpty()){
                text = "";
            }
            getEditText().setText(text);
        }
    }

    public void setHint(String hint) {
        this.hint = hint;
        floatLabaledGrayEditText.setHint(hint);
        floatLabaledGrayEditText.setOriginalHint(this.hint);
    }

    public void setEdtRequired(final boolean edtRequired) {
        this.edtRequired = edtRequired;
        EditText editText = getEditText();
        if (editText instanceof KREditText) {
            ((KREditText) editText).setRequired(edtRequired);
            // The field's hint, star included, is sent back through setHint, so the label and
            // this.hint then carry the star. For example, "Email" becomes "Email*".
            setHint(editText.getHint() != null ? editText.getHint().toString() : "");
        }
    }

    public void setFocused(final boolean isFocused) {
        if (isFocused) {
            // Unlike the other setters, this has no null check on the inner field.
            getEditText().requestFocus();
            KeyboardUtil.showKeyboard(getContext(), getEditText());
        } else {
            getEditText().clearFocus();
            KeyboardUtil.hideKeyboard(getContext());
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        EditText newEditText = getEditText();
        if (newEditText != null) {
            // Watchers are added to the inner field, not replaced, so repeated calls stack them.
            newEditText.addTextChangedListener(textWatcher);
        }

    }

    public void setImgCircleImage(String url, String initials) {
        if (imgCircle != null) {
            imgCircle.setVisibility(VISIBLE);
            imgCircle.initWithImage(url, initials);
            // setPadding uses pixels: the left padding becomes 42 px to make room for the avatar,
            // and the other three sides keep their current values.
            floatLabaledGrayEditText.setPadding(42, floatLabaledGrayEditText.getPaddingTop(), floatLabaledGrayEditText.getPaddingRight(), floatLabaledGrayEditText.getPaddingBottom());
        }
    }

    public void setImgCircleColor(int color) {
        if (imgCircle != null) {
            imgCircle.setVisibility(VISIBLE);
            imgCircle.initWithColor(color);
            floatLabaledGrayEditText.setPadding(42, floatLabaledGrayEditText.getPaddingTop(),
                    floatLabaledGrayEditText.getPaddingRight(), floatLabaledGrayEditText.getPaddingBottom());
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // The background goes to the inner view, not this frame. The null check covers any call
        // made before init assigns the field.
        if (floatLabaledGrayEditText != null) {
            floatLabaledGrayEditText.setBackground(background);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is never called, so the frame's own enabled state stays as it is.
        // applyStyle false changes the field's state without its background or typeface.
        if (getEditText() instanceof KREditText) {
            ((KREditText) getEditText()).setEnabled(enabled, false);
        }
    }
}

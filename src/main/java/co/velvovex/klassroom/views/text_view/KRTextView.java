/*
 * A text view that optionally marks itself as required with a trailing asterisk, shows a bold
 * "title:" label before a description, and paints its glyphs with a horizontal-to-diagonal color
 * gradient. XML attributes are read once in setAttributes, which sets the text and may enable the
 * default gradient. Gradient colors are only stored by the setters; the shader itself is built in
 * onMeasure from the measured size, so every color change goes through requestLayout. setTextColor
 * switches back to a flat color by dropping both the stored colors and the paint's shader.
 */
package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import co.velvovex.klassroom.R;

public class KRTextView extends AppCompatTextView {
    private boolean isRequired = false;
    private String description, title;
    private boolean isGradient, isTitleDotted;
    /**
     * Rebuilt on every measure pass while gradient colors are set, so it always spans the current
     * measured size.
     */
    LinearGradient shader;
    /**
     * An empty array means no gradient; onMeasure and setTextColor both test or reset the length
     * rather than using null.
     */
    private int[] gradientColors = new int[0];

    /**
     * Skips setAttributes, so a view built in code starts not required, without a gradient, and
     * with no title or description.
     */
    public KRTextView(Context context) {
        super(context);
    }

    public KRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public KRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.KRTextView);
        isRequired = array.getBoolean(R.styleable.KRTextView_krTextRequired, false);
        isGradient = array.getBoolean(R.styleable.KRTextView_krTextGradient, false);
        title = array.getString(R.styleable.KRTextView_krTextTitle);
        description = array.getString(R.styleable.KRTextView_krTextDescription);
        array.recycle();

        // The asterisk is appended first, but when both title and description are present the
        // following call replaces this text with the styled label.
        CharSequence string = getText();
        string = isRequired ? string + "*" : string;
        setText(string);
        setTitleDescriptionField(title, description);
        if (isGradient)
            setDefaultGradientColor();


    }

    /**
     * Both fields are stored even when one is null, so a later setTitle or setDescription can
     * complete the pair; the text is rewritten only once both are non-null.
     */
    private void setTitleDescriptionField(String title, String description) {
        this.title = title;
        this.description = description;
        if (title != null && description != null) {
            String label = title + ":";
            SpannableStringBuilder spanText = new SpannableStringBuilder();
            spanText.append(label);
            spanText.append(" ");
            spanText.append(description);
            // With title "Class" the label is "Class:" (length 6), so bold covers characters 0 to
            // 5 and the space and description stay regular.
            spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setText(spanText);
        }
    }

    /**
     * Unlike setTitle and setDescription, this writes plain text and appends the asterisk when the
     * view is required.
     */
    public void updateText(CharSequence string) {
        string = isRequired ? string + "*" : string;
        super.setText(string);
    }

    public void setDescription(String description) {
        setTitleDescriptionField(title, description);
    }

    public void setTitle(String title) {
        setTitleDescriptionField(title, description);
    }

    /**
     * Only stores the colors; requestLayout leads to onMeasure, where the shader is created from
     * the new size.
     */
    public void setGradientTextColor(int[] colors) {
        this.gradientColors = colors;
        requestLayout();
    }

    public void clearGradientTextColor() {
        this.gradientColors = new int[0];
        requestLayout();
    }

    public void setDefaultGradientColor() {
        int[] colors = {Color.parseColor("#4e0bf0"), Color.parseColor("#003fff"), Color.parseColor("#0094ff")};
        setGradientTextColor(colors);
    }


    /**
     * A flat color and a gradient shader cannot coexist, so the stored colors are cleared too, and
     * a later measure pass will not bring the gradient back.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        gradientColors = new int[0];
        getPaint().setShader(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.gradientColors.length > 0) {
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();
            // For a 200 by 40 view the gradient runs from (0,0) to (200,20); with null positions
            // the colors are spaced evenly, and CLAMP extends the end colors beyond that line.
            shader = new LinearGradient(0, 0, width, height / 2, this.gradientColors, null, Shader.TileMode.CLAMP);

            this.getPaint().setShader(shader);
        } else {
            getPaint().setShader(null);
        }
    }

    public void setCustomTypeface(int style) {
        Typeface face = getTypeface(style);
        setTypeface(face);
    }

    /**
     * Styles 0 to 3 pick a fixed font resource, with 2 and 3 adding italics; any other value falls
     * back to gilroy_medium.
     */
    private Typeface getTypeface(int style) {
        switch (style) {
            case 0:
                return ResourcesCompat.getFont(getContext(), R.font.gilroy_regular);
            case 1:
                return ResourcesCompat.getFont(getContext(), R.font.gilroy_semi_bold);
            case 2:
                return Typeface.create(ResourcesCompat.getFont(getContext(), R.font.gilroy_regular), Typeface.ITALIC);
            case 3:
                return Typeface.create(ResourcesCompat.getFont(getContext(), R.font.gilroy_bold), Typeface.ITALIC);
            default:
                return ResourcesCompat.getFont(getContext(), R.font.gilroy_medium);
        }

    }
}

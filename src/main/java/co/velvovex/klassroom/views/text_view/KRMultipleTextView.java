/*
 * Shows up to three text lines from the view_multiple_text layout: a title, a subtitle and a
 * right-hand text, each with its own color, size and font style. init reads the KRMultipleTextView
 * attributes into the fields and then applies them in a fixed order: sizes, styles, colors, and
 * texts last. The texts come last because setTitleText looks at isTitleDotted and subTitleText,
 * which must already hold their values. A null text hides its view. A color of 0 or a size of 0 or
 * below is stored but not applied.
 */
package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;

public class KRMultipleTextView extends ConstraintLayout {

    /**
     * The three child views, found once in init and used by every setter.
     */
    private KRTextView txtTitle, txtSubTitle, txtRightText;

    private String titleText;
    private String subTitleText;
    private String rightText;

    /**
     * titleColor, subTitleColor and rightTextColor are ARGB ints; titleStyle, subTitleStyle and
     * rightTextStyle are indexes into getTypeface.
     */
    private int titleColor, subTitleColor, rightTextColor;
    private int titleStyle,subTitleStyle,rightTextStyle;

    /**
     * Stored in sp, because init converts the pixel dimensions with pxToSp before storing them.
     */
    private float titleSize, subTitleSize, rightTextSize;
    /**
     * When true, the title gets a bullet prefix and the subtitle gets a two-space indent.
     */
    private boolean isTitleDotted;
    public KRMultipleTextView(Context context) {
        super(context);
        init(context, null);
    }

    public KRMultipleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRMultipleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_multiple_text, this);

        txtTitle = findViewById(R.id.txtTitle);
        txtSubTitle = findViewById(R.id.txtSubTitle);
        txtRightText = findViewById(R.id.txtRightText);

        // Without attrs every field stays 0 or null. Sizes and colors are then skipped, texts
        // hidden, and the styles become 0, which is regular rather than medium.
        if (attrs != null) {
            TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRMultipleTextView, 0, 0);
            // Missing color attributes fall back to the krTextBlack and krGrey color resources, so
            // with attrs a color is never 0 unless the XML sets it.
            titleColor = attr.getColor(R.styleable.KRMultipleTextView_multiTextTitleColor, context.getResources().getColor(R.color.krTextBlack));
            subTitleColor = attr.getColor(R.styleable.KRMultipleTextView_multiTextSubTitleColor, context.getResources().getColor(R.color.krGrey));
            rightTextColor = attr.getColor(R.styleable.KRMultipleTextView_multiTextRightTextColor, context.getResources().getColor(R.color.krTextBlack));
            titleText = attr.getString(R.styleable.KRMultipleTextView_multiTextTitleText);
            subTitleText = attr.getString(R.styleable.KRMultipleTextView_multiTextSubTitleText);
            rightText = attr.getString(R.styleable.KRMultipleTextView_multiTextRightText);
            // The default of 14 sp is turned into whole pixels, read as a pixel size and converted
            // back to sp. Rounding to an int pixel can make the result differ slightly from 14.
            titleSize = MetricsHelper.pxToSp(attr.getDimensionPixelSize(R.styleable.KRMultipleTextView_multiTextTitleSize, (int) MetricsHelper.spToPx(context.getResources(),14)));
            subTitleSize = MetricsHelper.pxToSp(attr.getDimensionPixelSize(R.styleable.KRMultipleTextView_multiTextSubTitleSize, (int) MetricsHelper.spToPx(context.getResources(),14)));
            rightTextSize = MetricsHelper.pxToSp(attr.getDimensionPixelSize(R.styleable.KRMultipleTextView_multiTextRightTextSize, (int) MetricsHelper.spToPx(context.getResources(),14)));
            // -1 when the attribute is absent, which getTypeface maps to medium through its
            // default branch.
            titleStyle = attr.getInt(R.styleable.KRMultipleTextView_multiTextTitleStyle, -1);
            subTitleStyle = attr.getInt(R.styleable.KRMultipleTextView_multiTextSubTitleStyle, -1);
            rightTextStyle = attr.getInt(R.styleable.KRMultipleTextView_multiTextRightTextStyle, -1);
            isTitleDotted = attr.getBoolean(R.styleable.KRMultipleTextView_multiTextTitleDotted, false);

            attr.recycle();
        }

        setTitleSizeSp(titleSize);
        setSubTitleSizeSp(subTitleSize);
        setRightTextSizeSp(rightTextSize);

        setTitleStyle(titleStyle);
        setSubTitleStyle(subTitleStyle);
        setRightTextStyle(rightTextStyle);

        setTitleColor(titleColor);
        setSubTitleColor(subTitleColor);
        setRightTextColor(rightTextColor);

        setTitleText(titleText);
        setSubTitleText(subTitleText);
        setRightText(rightText);

    }


    public void setTitleSubTitleAndRightText(String title, String subTitle, String rightText) {
        setTitleText(title);
        setSubTitleText(subTitle);
        setRightText(rightText);
    }

    public void setTitleText(String title) {
        this.titleText = title;
        if (title != null) {
            txtTitle.setVisibility(VISIBLE);
            // The plain title is written first; setTitleDot then rewrites non-empty text and
            // skips null or empty text.
            txtTitle.setText(title);
            setTitleDot(isTitleDotted);
            // The subtitle is hidden here if it is null or empty. A later setSubTitleText with a
            // non-null value shows it again, so the last call decides.
            if (subTitleText == null || subTitleText.isEmpty())
                txtSubTitle.setVisibility(GONE);
        } else {
            txtTitle.setVisibility(GONE);
        }
    }

    public void setTitleSpannable(SpannableString spannableString) {
        // Only the plain string is stored. A later setTitleDot rebuilds the title from this string
        // and drops the spans.
        this.titleText = spannableString != null ? spannableString.toString() : null;
        if (spannableString != null) {
            txtTitle.setVisibility(VISIBLE);
            txtTitle.setText(spannableString);
            // LinkMovementMethod lets clickable spans in the title respond to taps, and a
            // transparent highlight color hides the tap highlight.
            txtTitle.setMovementMethod(LinkMovementMethod.getInstance());
            txtTitle.setHighlightColor(Color.TRANSPARENT);
            if (subTitleText == null || subTitleText.isEmpty())
                txtSubTitle.setVisibility(GONE);
        } else {
            txtTitle.setVisibility(GONE);
        }
    }

    public void setSubTitleText(String subTitle) {
        this.subTitleText = subTitle;
        if (subTitle != null) {
            txtSubTitle.setVisibility(VISIBLE);
            // isTitleDotted is read at call time, so calling setTitleDot afterwards does not add
            // or remove the indent on a subtitle already shown.
            if (isTitleDotted) {
                txtSubTitle.setText("  "+subTitle);
            } else {
                txtSubTitle.setText(subTitle);
            }
        } else {
            txtSubTitle.setVisibility(GONE);
        }
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        if (rightText != null) {
            txtRightText.setVisibility(VISIBLE);
            txtRightText.setText(rightText);
        } else {
            txtRightText.setVisibility(GONE);
        }
    }

    public void setTitleColor(int color) {
        this.titleColor = color;

        // 0 is skipped, so a transparent color cannot be set through these color setters.
        if (color != 0 && txtTitle != null) {
            txtTitle.setTextColor(color);
        }
    }


    public void setSubTitleColor(int color) {
        this.subTitleColor = color;

        if (color != 0 && txtSubTitle != null) {
            txtSubTitle.setTextColor(color);
        }
    }

    public void setRightTextColor(int color) {
        this.rightTextColor = color;

        if (color != 0 && txtRightText != null) {
            txtRightText.setTextColor(color);
        }
    }


    public void setTitleSizeSp(float size) {
        this.titleSize = size;

        if (size > 0 && txtTitle != null) {
            // Sizes are applied as sp, in line with the conversion done in init.
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void setSubTitleSizeSp(float size) {
        this.subTitleSize = size;

        if (size > 0 && txtTitle != null) {
            txtSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void setRightTextSizeSp(float size) {
        this.rightTextSize = size;

        if (size > 0 && txtTitle != null) {
            txtRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    // 0 regular, 1 semi bold, 2 italic, 3 bold italic, anything else medium
    private Typeface getTypeface(int typeIndex) {
        // Each call loads the font resource again through ResourcesCompat.getFont.
        switch (typeIndex) {

            case 0: {
                return ResourcesCompat.getFont(getContext(), R.font.gilroy_regular);
            }

            case 3: {
                // The italic variant is derived from the loaded font with Typeface.create instead
                // of being loaded from a separate resource.
                Typeface boldTypeface = ResourcesCompat.getFont(getContext(), R.font.gilroy_bold);
                return Typeface.create(boldTypeface, Typeface.ITALIC);
            }

            case 2: {
                Typeface regularTypeface = ResourcesCompat.getFont(getContext(), R.font.gilroy_regular);
                return Typeface.create(regularTypeface, Typeface.ITALIC);
            }

            case 1: {
                return ResourcesCompat.getFont(getContext(), R.font.gilroy_semi_bold);
            }

            default: {
                return ResourcesCompat.getFont(getContext(), R.font.gilroy_medium);
            }

        }
    }

    public void setTitleStyle(int titleStyle) {
        this.titleStyle = titleStyle;
        // The index is stored in the field and the matching font is applied at once; an index
        // outside 0 to 3 gives the medium font.
        txtTitle.setTypeface(getTypeface(titleStyle));
    }

    public void setSubTitleStyle(int subTitleStyle) {
        this.subTitleStyle = subTitleStyle;
        txtSubTitle.setTypeface(getTypeface(subTitleStyle));
    }

    public void setRightTextStyle(int rightTextStyle) {
        this.rightTextStyle = rightTextStyle;
        txtRightText.setTypeface(getTypeface(rightTextStyle));
    }

    public void setTitleDot(boolean titleDot) {
        this.isTitleDotted = titleDot;

        if (isTitleDotted){
            if (titleText != null && !titleText.isEmpty() && txtTitle != null){
                StringBuilder sb = new StringBuilder();
                sb.append("\u2022").append(" ").append(titleText);
                txtTitle.setText(sb);
            }
        }else {
            if (titleText != null && !titleText.isEmpty() && txtTitle != null){
                txtTitle.setText(titleText);
            }
        }
    }

}

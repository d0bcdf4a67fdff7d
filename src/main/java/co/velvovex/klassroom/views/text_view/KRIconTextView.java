/*
 * Builds a compound view from the view_icon_text layout: an icon, a text label and a card whose
 * background shares the icon color. The constructors all run init, which inflates the layout,
 * finds the three child views, reads the KRIconTextView XML attributes into the fields and then
 * pushes those values through the public setters. The setters store each value in its field before
 * touching the view, and skip zero or non-positive values, so a missing attribute leaves the
 * layout's own value in place. Later code updates the view only through these setters.
 */
package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.FontUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class KRIconTextView extends LinearLayout {
    KRTextView txtText;
    KRColorImageView imgIcon;
    private CardView cardBackgroundColor;

    /**
     * Resolved ARGB ints, not resource ids; 0 means "leave the current color", because
     * setTextColor skips it and setIconColor turns it into clearing the tint.
     */
    private int textColor,iconColor;

    /**
     * textSize and textLeftMargin are in pixels, but setTextSizeSp also writes textSize, so that
     * field holds whatever unit the last size setter used.
     */
    private float textSize, iconSize, textLeftMargin;
    private String text;
    private int icon;
    public KRIconTextView(Context context) {
        super(context);
        init(context, null);
    }

    public KRIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRIconTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    public void init(Context context, AttributeSet attrs) {
        // The layout is attached to this view, so the findViewById calls below only work after
        // this line.
        inflate(getContext(), R.layout.view_icon_text, this);

        txtText = findViewById(R.id.txtText);
        imgIcon = findViewById(R.id.imgIcon);
        cardBackgroundColor = findViewById(R.id.cardBackgroundColor);

        if (attrs != null) {
            // Without attrs the fields keep their Java defaults (0 and null), and the setters
            // below then hide the text and icon and apply no sizes.
            TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRIconTextView, 0, 0);
            textColor = attr.getColor(R.styleable.KRIconTextView_iconTextTextColor, 0);
            iconColor = attr.getColor(R.styleable.KRIconTextView_iconTextIconColor, 0);
            icon = attr.getResourceId(R.styleable.KRIconTextView_iconTextIcon, 0);
            // getDimensionPixelSize rounds to whole pixels, while icon size and margin come from
            // getDimension and keep fractions until their setters cast them to int.
            textSize = attr.getDimensionPixelSize(R.styleable.KRIconTextView_iconTextTextSize, 0);
            iconSize = attr.getDimension(R.styleable.KRIconTextView_iconTextIconSize, 0);
            textLeftMargin = attr.getDimension(R.styleable.KRIconTextView_iconTextTextLeftMargin, 0);
            text = attr.getString(R.styleable.KRIconTextView_iconTextText);
            attr.recycle();
        }

        // With no attrs this call is setTextAndIcon(null, 0, 0, 0): text hidden, icon hidden, tint
        // cleared, card color 0, which is fully transparent.
        setTextAndIcon(text, textColor, icon, iconColor);
        setIconSize(iconSize);
        setTextSize(textSize);
        setTextLeftMargin(textLeftMargin);

    }


    /**
     * Here textColor is a color resource id. It is resolved once and the same color goes to the
     * text, the icon tint and the card background.
     */
    public void setTextAndIcon(String text, int textColor, int iconResourceId) {
        setTextAndIcon(text, getResources().getColor(textColor), iconResourceId, getResources().getColor(textColor));
    }

    public void setTextAndIcon(String text, int textColor, int iconResourceId, int iconColor) {
        setText(text);
        setTextColor(textColor);
        setIconResource(iconResourceId);
        setIconColor(iconColor);
        // The card background always follows the icon color passed in here, including 0.
        setRoundBackgroundColor(iconColor);
    }

    public void setText(String text) {
        this.text = text;
        if (text != null) {
            txtText.setVisibility(VISIBLE);
            txtText.setText(text);
        } else {
            txtText.setVisibility(GONE);
        }
    }

    /**
     * Only the plain toString of the spannable is kept in text; the spans reach the view but not
     * the field.
     */
    public void setTextSpannable(SpannableString spannableString) {
        if (spannableString != null) {
            this.text = spannableString.toString();
            txtText.setVisibility(VISIBLE);
            txtText.setText(spannableString);
        } else {
            txtText.setVisibility(GONE);
        }
    }

    public void setIconResource(int resourceId) {
        // A resource id of 0 means "no icon", and the icon view is hidden rather than left showing
        // an old image.
        if (resourceId == 0 || imgIcon == null) {
            if (imgIcon != null)
                imgIcon.setVisibility(GONE);
        } else {
            imgIcon.setImageResource(resourceId);
            imgIcon.setVisibility(VISIBLE);
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;

        // Color 0 is ignored. Any gradient is cleared before the solid color is set, so a solid
        // color given after setTextGradientColor is not left under that gradient.
        if (color != 0 && txtText != null) {
            txtText.clearGradientTextColor();
            txtText.setTextColor(color);
        }

    }

    public void setIconColor(int color) {
        this.iconColor = color;
        // A non-zero color tints the vector image. 0 removes any filter, so the drawable shows its
        // own colors.
        if (color != 0 && imgIcon != null) {
            imgIcon.setImageVectorColor(color);
        } else {
            if (imgIcon != null)
                imgIcon.clearColorFilter();
        }
    }

    public void setTextSize(float size) {
        this.textSize = size;
        if (size > 0 && txtText != null) {
            // Values are taken as raw pixels, matching the getDimensionPixelSize read in init.
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public void setTextSizeSp(float sizeSp) {
        this.textSize = sizeSp;
        if (sizeSp > 0 && txtText != null) {
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }


    public void setTextLeftMargin(float leftMargin) {
        this.textLeftMargin = leftMargin;

        if (leftMargin > 0 && txtText != null) {
            // The cast needs the text view's parent in view_icon_text to be a LinearLayout. The
            // margin is truncated, so 12.7f becomes 12 px.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) txtText.getLayoutParams();
            lp.leftMargin = (int) leftMargin;
            txtText.setLayoutParams(lp);
        }

    }

    public void setTextLeftMarginDp(float leftMarginDp) {
        // Converted by MetricsHelper.dpToPx and passed on, so a result of 0 or less is stored but
        // not applied.
        setTextLeftMargin(MetricsHelper.dpToPx(leftMarginDp));
    }

    public void setIconSizeDp(float iconSizeDp) {
        setIconSize(MetricsHelper.dpToPx(iconSizeDp));
    }

    public void setIconSize(float size) {
        this.iconSize = size;
        if (iconSize > 0 && imgIcon != null) {
            ViewGroup.LayoutParams lp = imgIcon.getLayoutParams();
            // The icon is forced square: an iconSize of 48.6f gives a width and height of 48 px.
            lp.width = lp.height = (int) size;
            imgIcon.setLayoutParams(lp);
        }
    }

    public void setRoundBackgroundColor(int color) {
        // Unlike the text and icon setters, this has no zero guard; 0 makes the card transparent.
        cardBackgroundColor.setCardBackgroundColor(color);
    }

    public void setRoundBackgroundVisibility(boolean visibility) {
        cardBackgroundColor.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setTextGradientColor(int[] colors) {
        txtText.setGradientTextColor(colors);
    }

    public void setDefaultIconTextGradientColor(boolean isTextGradient, boolean clearColorFilter) {

        // A fixed three-stop gradient. The two flags act independently, so the icon filter can be
        // cleared without changing the text.
        if (isTextGradient) {
            int[] colors = new int[3];
            colors[0] = Color.parseColor("#4e0bf0");
            colors[1] = Color.parseColor("#003fff");
            colors[2] = Color.parseColor("#0094ff");

            setTextGradientColor(colors);
        }

        if (clearColorFilter) {
            // Removes the icon tint so the drawable shows its own colors; iconColor keeps its old
            // value.
            imgIcon.clearColorFilter();
        }
    }

    public void setTextTypeface(FontUtil.FontType fontType) {
        txtText.setTypeface(FontUtil.getFontTypeface(getContext(), fontType));
    }

    public void setTextStyle(int textStyle) {
        txtText.setCustomTypeface(textStyle);
    }

    public void setTextCentered(boolean textCentered) {
        if (textCentered) {
            txtText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        } else {
            // VIEW_START follows layout direction, so in a right-to-left layout the text aligns to
            // the right.
            txtText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        }
    }

}

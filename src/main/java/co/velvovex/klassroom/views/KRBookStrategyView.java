/*
 * Builds the card in code: the icon, then a column holding the title and the description.
 * initStrategy fills in the content and goes through setSelected, which repaints by calling
 * applySelection. applySelection restyles the one shared background drawable along with the text
 * and icon colours.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

/**
 * Selectable card for one way of building a book: an icon beside a title and a description. A
 * selected card is blue with white text, an unselected one white with a grey border.
 */
public class KRBookStrategyView extends LinearLayout {

    private KRColorImageView imgIcon;
    private TextView txtTitle;
    private TextView txtDescription;
    /**
     * A single drawable is created with the view and set as the background; applySelection changes
     * its colour and stroke in place.
     */
    private final GradientDrawable card = new GradientDrawable();

    public KRBookStrategyView(Context context) {
        super(context);
        init(context);
    }

    public KRBookStrategyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KRBookStrategyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = MetricsHelper.dpToPx(16);
        setPadding(padding, padding, padding, padding);
        card.setCornerRadius(MetricsHelper.dpToPx(12f));
        setBackground(card);
        // Makes the card respond to taps, so its owner can set a click listener on it.
        setClickable(true);

        imgIcon = new KRColorImageView(context);
        int iconSize = MetricsHelper.dpToPx(32);
        addView(imgIcon, new LayoutParams(iconSize, iconSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives the text column all the width left after the icon and its 16
        // dp margin, so a long description wraps inside the card.
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textsParams.setMarginStart(MetricsHelper.dpToPx(16));
        addView(texts, textsParams);

        txtTitle = new TextView(context);
        txtTitle.setTextSize(16);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(txtTitle);

        txtDescription = new TextView(context);
        txtDescription.setTextSize(13);
        texts.addView(txtDescription);

        // Paints the unselected look before any content or selection is set.
        applySelection(false);
    }

    public void initStrategy(String title, String description, @DrawableRes int icon, boolean selected) {
        txtTitle.setText(title);
        txtDescription.setText(description);
        imgIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
        // Goes through the overridden setSelected, so the view's selected state and its colours
        // change together.
        setSelected(selected);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Called from the View constructor too, before init has built the children.
        if (txtTitle != null) {
            applySelection(selected);
        }
    }

    private void applySelection(boolean selected) {
        int blue = ContextCompat.getColor(getContext(), R.color.krBlue);
        int white = ContextCompat.getColor(getContext(), R.color.white);
        // Selected, the fill and the 1 dp border are both blue, so no border shows; unselected, a
        // white fill gets a light grey border.
        card.setColor(selected ? blue : white);
        card.setStroke(MetricsHelper.dpToPx(1), selected ? blue : ContextCompat.getColor(getContext(), R.color.krGreyLight));
        txtTitle.setTextColor(selected ? white : ContextCompat.getColor(getContext(), R.color.krTextBlack));
        txtDescription.setTextColor(selected ? white : ContextCompat.getColor(getContext(), R.color.krGrey));
        // The icon takes the opposite colour to the card: white on blue, blue on white.
        imgIcon.setImgColor(selected ? white : blue);
    }
}

package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;

/**
 * Count badge: the text on a rounded pill (a circle for one digit). The pill is red unless
 * setBackgroundColor gives another fill or setDefaultGradientColor the app's gradient.
 */
public class MaterialBadgeTextView extends AppCompatTextView {

    private static final int[] DEFAULT_GRADIENT = {Color.parseColor("#4e0bf0"), Color.parseColor("#003fff"), Color.parseColor("#0094ff")};

    private final GradientDrawable pill = new GradientDrawable();

    public MaterialBadgeTextView(Context context) {
        super(context);
        init();
    }

    public MaterialBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        int horizontal = Math.round(5 * getResources().getDisplayMetrics().density);
        int vertical = Math.round(1 * getResources().getDisplayMetrics().density);
        setPadding(horizontal, vertical, horizontal, vertical);
        // The radius is clamped to half the shorter side, which makes the ends round.
        pill.setCornerRadius(10000f);
        pill.setColor(ContextCompat.getColor(getContext(), R.color.krRed));
        setBackground(pill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Never narrower than tall, so short counts sit in a circle.
        if (getMeasuredWidth() < getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }

    /**
     * Fills the pill with the colour.
     */
    @Override
    public void setBackgroundColor(int color) {
        pill.setColors(null);
        pill.setColor(color);
        setBackground(pill);
    }

    /**
     * Fills the pill with the app's violet-to-blue gradient.
     */
    public void setDefaultGradientColor() {
        pill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        pill.setColors(DEFAULT_GRADIENT);
        setBackground(pill);
    }

    /**
     * A count of 0 or less hides the badge.
     */
    public void setBadgeCount(int count) {
        setBadgeCount(count, true);
    }

    /**
     * With goneWhenZero false a count of 0 is shown as "0".
     */
    public void setBadgeCount(int count, boolean goneWhenZero) {
        setBadgeCount(String.valueOf(count), goneWhenZero);
    }

    /**
     * The count as text; with goneWhenZero an empty, zero or negative count hides the badge.
     */
    public void setBadgeCount(String count, boolean goneWhenZero) {
        int value;
        try {
            value = Integer.parseInt(count == null ? "" : count.trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        if (goneWhenZero && value <= 0) {
            setVisibility(GONE);
            return;
        }
        setText(count);
        setVisibility(VISIBLE);
    }

    /**
     * Any text, e.g. "new"; an empty text hides the badge.
     */
    public void setBadgeText(String text) {
        setText(text);
        setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}

/*
 * Builds a log as a list of KRIconTextView rows appended one at a time. Each add method creates a
 * row with the same sizing: a 6dp text margin, an 18dp icon and 12sp text. The row is filled from
 * a date-formatted string resource, a given message with an icon, or a message alone, and then
 * appended using the layout params created in init.
 */
package co.velvovex.klassroom.views.containers;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.text_view.KRIconTextView;

import java.util.Date;

public class KRLogLinearLayout extends LinearLayout {
    /**
     * One LayoutParams object is shared by every row this view adds, so changing it later changes
     * the margins of all rows.
     */
    LayoutParams lp;
    public KRLogLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public KRLogLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRLogLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public KRLogLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // These margins are in pixels: 5 above and 5 below each row.
        lp.setMargins(0, 5,0, 5);
    }

    /**
     * textId must name a string with one format placeholder, which receives the date as rendered
     * by DateUtil.convertDateToPrettyString. isFirst turns on the round background for this row
     * only.
     */
    public void addLogIconTextDate(int colorId, int iconId, int textId, @NonNull Date date, boolean isFirst) {
        KRIconTextView logIconText = new KRIconTextView(getContext());

        logIconText.setTextLeftMarginDp(6);
        logIconText.setIconSizeDp(18);
        logIconText.setTextSizeSp(12);

        String message = getContext().getString(textId, DateUtil.convertDateToPrettyString(date));
        logIconText.setTextAndIcon(message, iconId, colorId);

        logIconText.setRoundBackgroundVisibility(isFirst);

        addView(logIconText, lp);
    }

    /**
     * Builds the same row as addLogIconTextDate, but uses the message as given.
     */
    public void addLogTextDate(int colorId, int iconId, @NonNull String message, boolean isFirst) {
        KRIconTextView logIconText = new KRIconTextView(getContext());

        logIconText.setTextLeftMarginDp(6);
        logIconText.setIconSizeDp(18);
        logIconText.setTextSizeSp(12);

        logIconText.setTextAndIcon(message, iconId, colorId);

        logIconText.setRoundBackgroundVisibility(isFirst);

        addView(logIconText, lp);
    }

    /**
     * Text-only row: no icon is set, and colorId goes to setTextColor instead of setTextAndIcon.
     */
    public void addLogText(int colorId, @NonNull String message, boolean isFirst) {
        KRIconTextView logIconText = new KRIconTextView(getContext());

        logIconText.setTextLeftMarginDp(6);
        logIconText.setIconSizeDp(18);
        logIconText.setTextSizeSp(12);

        logIconText.setText(message);
        logIconText.setTextColor(colorId);

        logIconText.setRoundBackgroundVisibility(isFirst);

        addView(logIconText, lp);
    }
}

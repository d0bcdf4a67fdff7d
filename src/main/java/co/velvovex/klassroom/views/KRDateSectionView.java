/*
 * Renders a section header row with a title and a divider that starts out hidden. The title takes
 * either plain text or a two-part string whose second part is upper-cased. That second part is
 * bold in the current text color, and everything before it is in white_50. initForChat swaps the
 * title background tint and text color. The text color is applied only when text is next set, so
 * call initForChat before setText or setFormattedText.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.image_view.KRImageView;

import java.util.Date;

public class KRDateSectionView extends LinearLayout {
    private KRImageView imgDivider;
    private TextView sectionTitle;
    /**
     * Holds a color resource ID rather than a color value; it is resolved each time text is
     * applied.
     */
    private int textColor = R.color.white;

    public KRDateSectionView(Context context) {
        super(context);
        init(context, null);
    }

    public KRDateSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRDateSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The passed context and attrs are not read; inflation uses getContext() and attaches the row
     * layout to this view.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.row_date_section,this);
        sectionTitle = findViewById(R.id.sectionTitle);
        imgDivider = findViewById(R.id.imgDivider);

        setImageDivideVisibility(GONE);
    }

    public void setImageDivideVisibility(int visibility){
        imgDivider.setVisibility(visibility);
    }


    /**
     * A null text is ignored, so the previous title stays on screen.
     */
    public void setText(String text){
        if (text != null && sectionTitle != null){
            sectionTitle.setText(text);
            sectionTitle.setTextColor(ContextCompat.getColor(getContext(), textColor));
        }
    }

    /**
     * Both arguments are color resource IDs. SRC_IN recolors the title background to bgColor
     * within its own shape.
     */
    public void initForChat(int bgColor,int foregroundColor){
        this.textColor = foregroundColor;
        sectionTitle.getBackground().setColorFilter(ContextCompat.getColor(getContext(),bgColor),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Example: text "Due" and customPart "next week" give "Due NEXT WEEK". TextUtil.styleText
     * styles "NEXT WEEK", and the white_50 span covers 0 to 13 - 9 = 4, which is "Due " including
     * the space.
     */
    public void setFormattedText(String text, String customPart){
        customPart = customPart.toUpperCase();
        String title = text + " " + customPart;
        SpannableString finalString = TextUtil.styleText(SpannableString.valueOf(title), customPart,
                Typeface.BOLD, getContext().getResources().getColor(textColor), 0.0F);
        finalString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_50)), 0, finalString.length() - customPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (title != null && sectionTitle != null && customPart != null){
            sectionTitle.setText(finalString);
        }
    }

    /**
     * A null date clears the title to an empty string instead of showing only the label.
     */
    public void setFormattedText(int title, Date customPart){
        if (customPart != null){
            setFormattedText(getContext().getString(title), DateUtil.convertDateToShortPrettyStringWeekDayMonth(customPart));
        } else {
            setText("");
        }
    }

    public String getText(){
        return sectionTitle.getText().toString();
    }

}

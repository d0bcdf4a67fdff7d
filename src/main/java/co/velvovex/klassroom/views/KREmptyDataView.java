/*
 * Placeholder row shown when a list has nothing to display. It inflates row_post_empty into itself
 * and exposes a subtitle whose message is built either from a post menu or from a search term. It
 * also exposes a separator image that callers can show or remove.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRPostMenu;

public class KREmptyDataView extends RelativeLayout {

    public ImageView imgPostSeparator;
    public TextView subTitle;

    public KREmptyDataView(Context context) {
        super(context);
        init(context, null);
    }

    public KREmptyDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KREmptyDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KREmptyDataView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // Every constructor runs this, so subTitle and imgPostSeparator are set before the
        // init-with or visibility methods are used.
        LayoutInflater.from(context).inflate(R.layout.row_post_empty, this);

        subTitle = (TextView) findViewById(R.id.subTitle);
        imgPostSeparator = (ImageView) findViewById(R.id.imgPostSeparator);
    }

    public void initWithMenu(KRPostMenu postMenu) {
        // The menu's toString() fills the placeholder of the empty_post string.
        subTitle.setText(getContext().getString(R.string.empty_post, postMenu.toString()));
    }

    public void initWithText(String text) {
        // A null term means no search filter, so the message without a term is used; any other
        // value, even an empty string, is formatted into empty_search_result.
        if (text == null) {
            subTitle.setText(getContext().getString(R.string.empty_search_result_no_filter));
        } else {
            subTitle.setText(getContext().getString(R.string.empty_search_result, text));
        }
    }

    public void setSeparatorVisibility(boolean visibility) {
        // GONE rather than INVISIBLE, so a hidden separator takes no space in the layout.
        imgPostSeparator.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }
}

/*
 * Card row that inflates a fixed layout into itself and exposes setters for a title, a count text
 * and three tinted images. Each setter writes straight to a child view that init found once, so no
 * setter may be called before init has run. setElevation is redirected from this view to the inner
 * card and also sets the card's margins.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class KRInfoActionView extends LinearLayout {

    private TextView txtTitle;
    private TextView txtCount;
    private KRColorImageView imgMain;
    private KRColorImageView imgCircle;
    private KRColorImageView imgArrow;
    private CardView cvContainer;

    public KRInfoActionView(Context context) {
        super(context);
        init(context, null);
    }

    public KRInfoActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRInfoActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates with this view as the root, so the layout's children attach directly to it, then
     * caches six children by id. Neither parameter is read; the view's own context is used. A view
     * missing from the layout leaves its field null, and the matching setter would then throw.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_info_action, this);
        this.txtTitle = (TextView) findViewById(R.id.txtTitle);
        this.txtCount = (TextView) findViewById(R.id.txtCount);
        this.imgMain = (KRColorImageView) findViewById(R.id.imgMain);
        this.imgCircle = (KRColorImageView) findViewById(R.id.imgCircle);
        this.imgArrow = (KRColorImageView) findViewById(R.id.imgArrow);
        this.cvContainer = (CardView) findViewById(R.id.cvContainer);
    }

    public void setTxtTitle(String text) {
        txtTitle.setText(text);
    }

    /**
     * Unlike the other colour setters, this one takes an already resolved colour value, not a
     * resource id.
     */
    public void setTxtTitleColor(@ColorInt int color) {
        txtTitle.setTextColor(color);
    }

    public void setTxtCount(String text) {
        txtCount.setText(text);
    }

    /**
     * The argument must be a colour resource id, resolved through getResources before it is
     * applied; a raw colour value passed here fails resource lookup.
     */
    public void setTxtCountColor(@ColorRes int color) {
        txtCount.setTextColor(getResources().getColor(color));
    }

    public void setImgMain(@DrawableRes int res) {
        imgMain.setImageDrawable(getResources().getDrawable(res));
    }

    public void setImgMainColor(@ColorRes int color){
        imgMain.setImgColor(getResources().getColor(color));
    }

    public void setImgCircle(@DrawableRes int res) {
        imgCircle.setImageDrawable(getResources().getDrawable(res));
    }

    public void setImgCircleColor(@ColorRes int color) {
        imgCircle.setImgColor(getResources().getColor(color));
    }

    public void setImgArrow(@DrawableRes int res) {
        imgArrow.setImageDrawable(getResources().getDrawable(res));
    }

    public void setImgArrowColor(@ColorRes int color) {
        imgArrow.setImgColor(getResources().getColor(color));
    }

    /**
     * The argument is read as dp and converted to pixels; once the layout is inflated, the card's
     * elevation is set, not this view's own elevation.
     */
    @Override
    public void setElevation(float dp) {
        // The View constructor can call setElevation while it applies layout attributes, before
        // init has cached the card; in that case the raw value goes to this view itself.
        if (cvContainer == null) {
            super.setElevation(dp);
            return;
        }
        cvContainer.setCardElevation(MetricsHelper.dpToPx(dp));
        int margins = (int)MetricsHelper.dpToPx(dp);
        // The cast requires the card's layout params to be LinearLayout params, or it throws.
        // Margins equal to the converted elevation are applied to all four sides. The params are
        // assigned back so the new margins take effect.
        LayoutParams params = (LayoutParams) cvContainer.getLayoutParams();
        params.setMargins(margins, margins, margins, margins);
        cvContainer.setLayoutParams(params);
    }
}

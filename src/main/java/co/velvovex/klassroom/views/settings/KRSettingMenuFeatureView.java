/*
 * Builds a settings feature tile by inflating view_setting_feature_menu into this LinearLayout and
 * looking up its child views, then applying optional XML attributes for title text, color and
 * size, one icon and a top background. init applies each attribute only when it is set. It runs
 * strongifyTitle last, so the styled text replaces the plain title set just before it. Public
 * setters change the same children later, and setElevation acts on the inner card rather than on
 * this view.
 */
package co.velvovex.klassroom.views.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;

public class KRSettingMenuFeatureView extends LinearLayout {

    private CardView cvContainer;

    /**
     * Title from XML; null when the attribute is absent, which also makes strongifyTitle return
     * early.
     */
    private String titleText;
    /**
     * Holds a color resource id, not a color; 0 means unset, as it does for icon and
     * topBackgroundDrawable below.
     */
    private int titleColor = 0;
    private int icon = 0;
    private int topBackgroundDrawable = 0;
    /**
     * Pixel size from getDimension; 0 means unset.
     */
    private float titleSize = 0;

    private KRColorImageView imgTopRight, imgBottomLeft, imgMain;

    private KRTextView txtTitle;

    private FrameLayout flBackground;

    public KRSettingMenuFeatureView(Context context) {
        super(context);
        init(context, null);
    }

    public KRSettingMenuFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRSettingMenuFeatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Runs once from each constructor. With attrs null, as from the code-only constructor, only
     * inflation and lookups happen and the layout's own values stay.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_setting_feature_menu, this);
        this.txtTitle = findViewById(R.id.txtTitle);
        this.imgTopRight = findViewById(R.id.imgTopRight);
        this.imgMain = findViewById(R.id.imgMain);
        this.imgBottomLeft = findViewById(R.id.imgBottomLeft);
        this.flBackground = findViewById(R.id.flBackground);
        this.cvContainer = findViewById(R.id.cvContainer);

        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRSettingMenuFeatureView, 0, 0);
            this.titleColor = typedArray.getResourceId(R.styleable.KRSettingMenuFeatureView_featureMenuTitleColor, 0);
            // getDimension returns pixels already scaled, e.g. 16sp at a scale of 2 gives 32.
            // setTitleSize applies that as px, so the size is not scaled a second time.
            this.titleSize = typedArray.getDimension(R.styleable.KRSettingMenuFeatureView_featureMenuTitleSize, 0);
            this.icon = typedArray.getResourceId(R.styleable.KRSettingMenuFeatureView_featureMenuIcon, 0);
            this.topBackgroundDrawable = typedArray.getResourceId(R.styleable.KRSettingMenuFeatureView_featureMenuTopBackground, 0);
            this.titleText = typedArray.getString(R.styleable.KRSettingMenuFeatureView_featureMenuTitleText);

            typedArray.recycle();

            if (titleColor != 0) {
                // titleColor holds a color resource id, resolve it before applying
                setTxtTitleColor(getResources().getColor(titleColor));
            }

            if (titleText != null) {
                setTxtTitle(titleText);
            }

            if (titleSize != 0) {
                setTitleSize(titleSize);
            }

            // The one drawable fills all three image views.
            if (icon != 0) {
                setImgMain(icon);
                setImgTopRight(icon);
                setImgBottomLeft(icon);
            }

            if (topBackgroundDrawable != 0) {
                setTopBackground(topBackgroundDrawable);
            }

            // Must stay after setTxtTitle, because it overwrites the plain title with the styled
            // span.
            strongifyTitle();
        }

    }

    private void strongifyTitle() {
        if (this.titleText == null) {
            return;
        }

        SpannableString encodedString = new SpannableString("");

        // Checks whether the title contains the localized str_lbl_klassroom label and passes that
        // label to TextUtil.boldifyPartOfText. Otherwise it passes the literal "Klass". Both
        // branches replace the empty initial span.
        if (this.titleText.contains(this.getContext().getString(R.string.str_lbl_klassroom))) {
            encodedString = TextUtil.boldifyPartOfText(this.titleText, this.getContext().getString(R.string.str_lbl_klassroom));
        } else {
            encodedString = TextUtil.boldifyPartOfText(this.titleText, "Klass");
        }

        txtTitle.setText(encodedString);
    }
    private void setTitleSize(float title) {
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, title);
    }

    public void setTxtTitle(String text) {
        txtTitle.setText(text);
    }

    /**
     * Takes a resolved color int, not a resource id; init resolves the attribute before calling
     * it.
     */
    public void setTxtTitleColor(int color) {
        txtTitle.setTextColor(color);
    }

    public void setImgTopRight(int resId) {
        this.imgTopRight.setImageResource(resId);
    }

    public void setImgBottomLeft(int resId) {
        this.imgBottomLeft.setImageResource(resId);
    }

    public void setImgMain(int resId) {
        this.imgMain.setImageResource(resId);
    }

    /**
     * Takes a color resource id and resolves it here.
     */
    public void setImgMainColor(int colorId) {
        this.imgMain.setImgColor(getResources().getColor(colorId));
    }

    public void setTopBackground(int resId) {
        this.flBackground.setBackgroundResource(resId);
    }

    /**
     * Treats elevation as dp and does not call super, so this view's own elevation is untouched.
     * The one converted value sets the card's shadow and all four card margins. The cast needs
     * cvContainer's layout params to be LinearLayout.LayoutParams, else it throws
     * ClassCastException.
     */
    @Override
    public void setElevation(float elevation) {
        this.cvContainer.setCardElevation(MetricsHelper.dpToPx(elevation));

        int margin = (int) MetricsHelper.dpToPx(elevation);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.cvContainer.getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);

        this.cvContainer.setLayoutParams(layoutParams);
    }

}

/*
 * Builds a settings row from view_setting_menu with a title, an optional right-hand count text,
 * and a main icon inside a ClippingView with an optional colored square behind it, plus circle and
 * arrow images. init reads XML attributes into fields and applies each one only when it is set. An
 * absent icon hides the icon holder, and setImgMain shows it again. The icon-background mode then
 * toggles the colored square and resizes the holder. The image and count color setters take
 * resource ids and resolve them, while setTxtTitleColor takes a color int.
 */
package co.velvovex.klassroom.views.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.shapeofview.ClippingView;

public class KRSettingMenuView extends LinearLayout {

    private CardView cvContainer;

    private String titleText;
    private String rightText;
    /**
     * iconColor, titleColor, icon and rightTextColor hold resource ids, with 0 meaning unset.
     */
    private int iconColor = 0;
    private int titleColor = 0;
    private int icon = 0;
    private int rightTextColor = 0;
    /**
     * Sizes are pixels from getDimension, with 0 meaning unset.
     */
    private float titleSize = 0;
    private float rightTextSize = 0;
    /**
     * Defaults to true, matching the attribute default, so rows show the colored square unless
     * told otherwise.
     */
    private boolean isIconWithBackground = true;

    private KRColorImageView imgMain;
    private TextView txtTitle, txtCount;

    private FrameLayout flMain;
    private ClippingView cvMain;
    private KRColorImageView imgArrow;
    private KRColorImageView imgCircle;

    public KRSettingMenuView(Context context) {
        super(context);
        init(context, null);
    }

    public KRSettingMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRSettingMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_setting_menu, this);
        txtTitle     = findViewById(R.id.txtTitle);
        txtCount     = findViewById(R.id.txtCount);
        imgMain      = findViewById(R.id.imgMain);
        cvMain       = findViewById(R.id.cvMain);
        flMain       = findViewById(R.id.flMain);
        imgCircle    = findViewById(R.id.imgCircle);
        imgArrow     = findViewById(R.id.imgArrow);
        cvContainer  = findViewById(R.id.cvContainer);

        // With attrs null no attribute is applied: cvMain keeps its layout visibility, and
        // setIconWithBackground is never called, so the holder's size comes from the layout.
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRSettingMenuView, 0, 0);
            this.titleColor = typedArray.getResourceId(R.styleable.KRSettingMenuView_settingMenuTitleColor, 0);
            this.rightTextColor = typedArray.getResourceId(R.styleable.KRSettingMenuView_settingMenuRightTextColor, 0);
            this.titleSize = typedArray.getDimension(R.styleable.KRSettingMenuView_settingMenuTitleSize, 0);
            this.rightTextSize = typedArray.getDimension(R.styleable.KRSettingMenuView_settingMenuRightTextSize, 0);
            this.iconColor = typedArray.getResourceId(R.styleable.KRSettingMenuView_settingMenuIconColor, 0);
            this.icon = typedArray.getResourceId(R.styleable.KRSettingMenuView_settingMenuIcon, 0);
            this.titleText = typedArray.getString(R.styleable.KRSettingMenuView_settingMenuTitleText);
            this.rightText = typedArray.getString(R.styleable.KRSettingMenuView_settingMenuRightText);

            this.isIconWithBackground = typedArray.getBoolean(R.styleable.KRSettingMenuView_settingMenuIconWithBackground, true);

            typedArray.recycle();

            if (titleColor != 0) {
                // titleColor holds a color resource id, resolve it before applying
                setTxtTitleColor(getResources().getColor(titleColor));
            }

            if (rightTextColor != 0) {
                // Passed as a resource id, because setTxtCountColor resolves it itself, unlike the
                // title color above.
                setTxtCountColor(rightTextColor);
            }

            if (titleText != null) {
                setTxtTitle(titleText);
            }

            if (rightText != null) {
                // setTxtCount also makes txtCount visible, so a right text set in XML always
                // shows.
                setTxtCount(rightText);
            }

            if (titleSize != 0) {
                setTitleSize(titleSize);
            }

            if (rightTextSize != 0) {
                setCountSize(rightTextSize);
            }

            // Without an icon the whole holder is removed from layout; a later setImgMain call
            // makes it visible again.
            if (icon != 0) {
                setImgMain(icon);
            } else {
                cvMain.setVisibility(View.GONE);
            }

            // One color resource both tints the icon and fills the square behind it.
            if (iconColor != 0) {
                setImgMainColor(iconColor);
            }

            if (iconColor != 0) {
                setMainImgBackgroundColor(iconColor);
            }

            // Runs even when the attribute is absent, applying the true default: square visible,
            // holder 30dp.
            setIconWithBackground(this.isIconWithBackground);
        }

    }

    private void setTitleSize(float title) {
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, title);
    }

    private void setCountSize(float count) {
        txtCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, count);
    }

    public void setTxtTitle(String text) {
        txtTitle.setText(text);
    }

    public void setTxtTitleColor(int color) {
        txtTitle.setTextColor(color);
    }

    /**
     * Forces txtCount visible on every call, undoing an earlier setTxtCountVisibility(false).
     */
    public void setTxtCount(String text) {
        txtCount.setVisibility(View.VISIBLE);
        txtCount.setText(text);
    }

    /**
     * True shows flMain and sizes cvMain to 30dp square; false hides flMain and shrinks cvMain to
     * 20dp. The cast needs cvMain's layout params to be LinearLayout.LayoutParams, else it throws
     * ClassCastException.
     */
    public void setIconWithBackground(boolean fullBackground) {
        this.isIconWithBackground = fullBackground;

        flMain.setVisibility(fullBackground ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cvMain.getLayoutParams();
        if (isIconWithBackground) {
            layoutParams.height = MetricsHelper.dpToPx(30);
            layoutParams.width = MetricsHelper.dpToPx(30);
        } else {
            layoutParams.height = MetricsHelper.dpToPx(20);
            layoutParams.width = MetricsHelper.dpToPx(20);
        }
        cvMain.setLayoutParams(layoutParams);
    }

    /**
     * Takes a color resource id, unlike setTxtTitleColor, which takes a resolved color.
     */
    public void setTxtCountColor(int color) {
        txtCount.setTextColor(getResources().getColor(color));
    }

    public void setImgMain(int resId) {
        this.imgMain.setImageResource(resId);
        cvMain.setVisibility(View.VISIBLE);
    }

    public void setImgMainColor(int colorId) {
        this.imgMain.setImgColor(getResources().getColor(colorId));
    }

    public void setMainImgBackgroundColor(int colorId) {
        this.flMain.setBackgroundColor(getResources().getColor(colorId));
    }

    /**
     * Sets ClippingView's uniform radius, which, once non-zero, overrides any per-corner radii on
     * cvMain.
     */
    public void setMainImgBackgroundRadius(int dpRadius) {
        this.cvMain.setCornerRadiusDp(dpRadius);
    }

    public void setImgCircle(int resId) {
        this.imgCircle.setImageResource(resId);
    }

    public void setImgCircleColor(int colorId) {
        this.imgCircle.setImgColor(getResources().getColor(colorId));
    }

    public void setImgArrow(int resId) {
        this.imgArrow.setImageResource(resId);
    }

    public void setImgArrowColor(int colorId) {
        this.imgArrow.setImgColor(getResources().getColor(colorId));
    }

    /**
     * Uses GONE, so a hidden circle frees its space in the row.
     */
    public void setImgCircleVisibility (boolean isVisible) {
        this.imgCircle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setTxtCountVisibility (boolean isVisible) {
        this.txtCount.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Elevation is taken as dp and super is not called, so only the card changes. The one
     * converted value sets both the card's shadow and all four card margins. The cast needs
     * cvContainer's layout params to be LinearLayout.LayoutParams.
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

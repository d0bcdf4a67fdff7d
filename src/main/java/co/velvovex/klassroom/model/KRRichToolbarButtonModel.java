package co.velvovex.klassroom.model;

import androidx.annotation.DrawableRes;

import co.velvovex.klassroom.R;

/**
 * One button of the rich text toolbar. Like the buttons of KRRichEditText, an active button is
 * blue on the selected background and an inactive one takes its inactive colour on the plain
 * background. The inactive colour may be a colour resource or a colour value.
 */
public class KRRichToolbarButtonModel {
    private int order;
    @DrawableRes
    private int iconRes;
    private KRRichToolbarButtonType type;
    private boolean isActive = false;
    private boolean isEnabled = true;
    private int inActiveColorRes = R.color.krTextBlack;

    public KRRichToolbarButtonModel(int order, @DrawableRes int iconRes, KRRichToolbarButtonType type) {
        this.order = order;
        this.iconRes = iconRes;
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public KRRichToolbarButtonType getType() {
        return type;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setInActiveColorRes(int inActiveColorRes) {
        this.inActiveColorRes = inActiveColorRes;
    }

    public int getColorRes() {
        return isActive ? R.color.krBlue : inActiveColorRes;
    }

    public int getBackgroundRes() {
        return isActive ? R.drawable.background_selected_icon : R.drawable.background_post;
    }
}

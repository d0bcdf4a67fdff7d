/*
 * Binds one tab in a scrolling tab strip in one of two looks: a plain text tab with an active
 * marker view, or a rounded pill with an icon and tinted background. Whichever initWithTab
 * overload ran last sets withIconAndBackground, and setSelected reads that flag to pick the
 * matching restyle. A tap on an unselected tab marks it selected, restyles it and then notifies
 * the listener. The holder never deselects itself, so the caller must clear other tabs through
 * setSelected(false).
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.shapeofview.ClippingView;

public class KRScrollingTabViewHolder extends RecyclerView.ViewHolder {
    private TextView txtTab;
    private KRColorImageView imgTabIcon;
    private FrameLayout flActive;
    private ConstraintLayout clItemTab;

    private OnSelectListener onSelectListener;

    /**
     * Read by both restyle methods and by the click handler, which ignores taps while it is true.
     */
    private boolean isSelected;
    /**
     * Picks the restyle in setSelected. It stays false (plain look) until the icon overload of
     * initWithTab sets it.
     */
    private boolean withIconAndBackground = false;

    public KRScrollingTabViewHolder(View itemView) {
        super(itemView);

        imgTabIcon = itemView.findViewById(R.id.imgTabIcon);
        txtTab = itemView.findViewById(R.id.txtTab);
        flActive = itemView.findViewById(R.id.flActive);
        clItemTab = itemView.findViewById(R.id.clItemTab);
    }

    /**
     * Resets every pill-specific setting (icon, background, corner radius, flag) so a recycled
     * holder that last showed the pill look draws plainly. Selection styling still needs
     * setSelected. The cast requires the item's root view to be a ClippingView, or it throws
     * ClassCastException.
     */
    public void initWithTab(String tab) {
        txtTab.setText(TextUtil.capitalizeFirstLetter(tab));
        flActive.setVisibility(View.GONE);
        imgTabIcon.setVisibility(View.GONE);
        clItemTab.setBackgroundColor(itemView.getResources().getColor(R.color.transparent));
        withIconAndBackground = false;
        ((ClippingView) itemView).setCornerRadiusDp(0);
    }

    /**
     * Pill look: visible icon, translucent white_20 background and 23dp rounded corners. Text and
     * icon colours are left to setSelected, which must follow to draw the selected or unselected
     * state.
     */
    public void initWithTab(String tab, @DrawableRes int imageRes, boolean isSelected) {
        withIconAndBackground = true;
        txtTab.setText(TextUtil.capitalizeFirstLetter(tab));
        flActive.setVisibility(View.GONE);
        imgTabIcon.setVisibility(View.VISIBLE);
        imgTabIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), imageRes));

        clItemTab.setBackgroundColor(itemView.getResources().getColor(R.color.white_20));
        ((ClippingView) itemView).setCornerRadiusDp(23);

        // Casts the existing params, so the item view must already hold RecyclerView.LayoutParams.
        // It is re-applied on every bind, giving each pill an 8dp gap on its left.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.leftMargin = MetricsHelper.dpToPx(8);

        itemView.setLayoutParams(layoutParams);
    }

    /**
     * The handler uses the captured selectListener argument, not the field. With no listener, or
     * when this tab is already selected, a tap does nothing, so repeated taps on the current tab
     * never re-notify.
     */
    public void setSelectListener(final OnSelectListener selectListener) {
        onSelectListener = selectListener;

        itemView.setOnClickListener(view -> {
            if (selectListener != null && !isSelected) {

                isSelected = true;
                setSelected(true);
                // Called after restyling, so the listener sees this tab already drawn as selected.
                // It is responsible for deselecting the others.
                selectListener.onPostSelected();
            }
        });
    }

    /**
     * The field is stored first because both restyle methods read it instead of taking a
     * parameter.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;

        if (withIconAndBackground)
            setTabSelectionWithIconAndBackground();
        else
            setTabSelection();
    }

    /**
     * Selected: white background with krPurpleDark text and icon. Unselected: white text and icon
     * over white_20. Both branches reset alpha to 1 and hide the marker, undoing the dimming the
     * plain look may have left on a reused view.
     */
    private void setTabSelectionWithIconAndBackground() {
        if (isSelected) {
            itemView.setAlpha(1);

            flActive.setVisibility(View.GONE);

            txtTab.setTextColor(itemView.getResources().getColor(R.color.krPurpleDark));
            imgTabIcon.setImgColor(itemView.getResources().getColor(R.color.krPurpleDark));
            clItemTab.setBackgroundColor(itemView.getResources().getColor(R.color.white));

        } else {
            itemView.setAlpha(1);

            flActive.setVisibility(View.GONE);

            imgTabIcon.setImgColor(itemView.getResources().getColor(R.color.white));
            txtTab.setTextColor(itemView.getResources().getColor(R.color.white));

            clItemTab.setBackgroundColor(itemView.getResources().getColor(R.color.white_20));
        }
    }

    /**
     * The plain look shows selection only through opacity and the marker: alpha 1 with flActive
     * visible, or alpha 0.6 with it hidden.
     */
    private void setTabSelection() {
        if (isSelected) {
            itemView.setAlpha(1);
            flActive.setVisibility(View.VISIBLE);
        } else {
            itemView.setAlpha(0.6f);
            flActive.setVisibility(View.GONE);
        }
    }

    public boolean isWithIconAndBackground() {
        return withIconAndBackground;
    }

    /**
     * Changing this alone does not redraw anything. Call setSelected afterwards to apply the
     * matching look.
     */
    public void setWithIconAndBackground(boolean withIconAndBackground) {
        this.withIconAndBackground = withIconAndBackground;
    }

    public interface OnSelectListener {
        void onPostSelected();
    }
}

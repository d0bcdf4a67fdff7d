/*
 * A single bottom-navigation menu entry: it inflates its layout, fills the icon, title and badge
 * from a KRBottomMenuModel, and restyles itself for the selected or unselected state. The caller
 * is expected to call initWithMenuItem once and updateSelectable whenever selection changes.
 */
package co.velvovex.klassroom.views.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRBottomMenuModel;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

public class KRNavigationMenuItemView extends FrameLayout {

    KRColorImageView imgMenuItem;
    MaterialBadgeTextView txtBadge;
    KRTextView txtMenuTitle;
    FrameLayout flActive;

    public KRNavigationMenuItemView(Context context) {
        super(context);
        init();
    }

    public KRNavigationMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext())
                .inflate(R.layout.item_navigation_view, this);

        txtBadge = findViewById(R.id.txtBadge);

        txtMenuTitle = findViewById(R.id.txtMenuTitle);
        imgMenuItem = findViewById(R.id.imgMenuItem);
        flActive = findViewById(R.id.flActive);

    }

    public void initWithMenuItem(KRBottomMenuModel bottomMenuModel) {
        // Nothing is filled unless the badge view was found in the inflated layout.
        if (txtBadge != null) {
            txtBadge.setBadgeCount(bottomMenuModel.getBadgeCount());

            txtMenuTitle.setText(bottomMenuModel.getText());
            imgMenuItem.setImageResource(bottomMenuModel.getIcon());
        }

    }


    /**
     * Unselected items get the model's disabled color on both title and icon, a normal typeface
     * and an invisible indicator, which keeps its space so the items do not shift. Selected items
     * get a bold title, the gradient text and an untinted icon.
     */
    public void updateSelectable(KRBottomMenuModel bottomMenuModel) {
        if (!bottomMenuModel.isSelected()) {
            txtMenuTitle.clearGradientTextColor();
            txtMenuTitle.setTextColor(this.getContext().getResources().getColor(bottomMenuModel.getColorDisabled()));
            imgMenuItem.setImgColor(this.getContext().getResources().getColor(bottomMenuModel.getColorDisabled()));
            // Typeface.create from the current typeface keeps the font family and changes only the
            // style.
            txtMenuTitle.setTypeface(Typeface.create(txtMenuTitle.getTypeface(), Typeface.NORMAL));
            flActive.setVisibility(INVISIBLE);
        } else {
            txtMenuTitle.setTypeface(Typeface.create(txtMenuTitle.getTypeface(), Typeface.BOLD));
            setGradientForTextView(txtMenuTitle);
            imgMenuItem.clearColorFilter();
            flActive.setVisibility(VISIBLE);
        }
    }

    private void setGradientForTextView(KRTextView txt) {


        // A three-stop gradient applied across the selected title.
        txt.setGradientTextColor(new int[]{
                Color.parseColor("#4e0bf0"),
                Color.parseColor("#003fff"),
                Color.parseColor("#0094ff")});
    }

    /**
     * Numeric badge; the String overload below shows arbitrary text instead.
     */
    public void setBadgeCount(int count) {
        txtBadge.setBadgeCount(count);
    }

    public void setBadgeCount(String text) {
        txtBadge.setBadgeText(text);
    }

}

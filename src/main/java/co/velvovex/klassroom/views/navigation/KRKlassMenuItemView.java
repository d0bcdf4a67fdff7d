/*
 * A menu item view made of a title, a tinted icon, a lock image and a badge. Setters keep a few
 * values in fields and push them straight to the child views bound in init. Text and icon colors
 * are applied only when they are non-zero.
 */
package co.velvovex.klassroom.views.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

public class KRKlassMenuItemView extends LinearLayout {
    int icon;
    String title;

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Updates the badge view right away. This works because every constructor has already bound
     * mtxtBadgeCount through init.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
        mtxtBadgeCount.setBadgeCount(badgeCount);
    }

    int badgeCount;

    public boolean isActive() {
        return isActive;
    }

    /**
     * Only stores the flag; no view changes.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    boolean isActive;

    TextView txtTitle;

    MaterialBadgeTextView mtxtBadgeCount;

    KRColorImageView imgMenuIcon;

    ImageView imgLock;

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * INVISIBLE rather than GONE, so the lock keeps its space in the layout when hidden.
     */
    public void setLocked(boolean locked) {
        isLocked = locked;
        if(locked){
            imgLock.setVisibility(VISIBLE);
        }else{
            imgLock.setVisibility(INVISIBLE);
        }
    }

    boolean isLocked;

    boolean isBadgeRed = true;

    public boolean isBadgeRed() {
        return isBadgeRed;
    }

    /**
     * Red badge with white text, or white badge with black text; the text size is 12 in both
     * cases.
     */
    public void setBadgeRed(boolean badgeRed) {
        isBadgeRed = badgeRed;
        if(isBadgeRed){
            seBadgeColor(R.color.krRed,R.color.white);
            mtxtBadgeCount.setTextSize(12f);
        }else{
            seBadgeColor(R.color.white,R.color.krTextBlack);
            mtxtBadgeCount.setTextSize(12f);
        }
    }

    /**
     * Takes color resource ids and resolves them here, not color values.
     */
    public void seBadgeColor(int background, int textColor){
        mtxtBadgeCount.setBackgroundColor(getResources().getColor(background));
        mtxtBadgeCount.setTextColor(getResources().getColor(textColor));
    }

    public KRKlassMenuItemView(Context context) {
        super(context);
        init(context,null);
    }

    public KRKlassMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRKlassMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRKlassMenuItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor calls this to inflate view_klass_menu_item and bind the title, badge, icon
     * and lock views.
     */
    public void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_klass_menu_item, this);
        txtTitle = findViewById(R.id.txtTitle);
        mtxtBadgeCount = findViewById(R.id.mtxtBadgeCount);
        imgMenuIcon = findViewById(R.id.imgMenuIcon);
        imgLock = findViewById(R.id.imgLock);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.KRIconTextView, 0, 0
            );
            a.recycle();
        }
    }

    /**
     * The same color resource is used for both the title text and the icon tint.
     */
    public void initMenuItem(String titleId, int textColorId, int iconRes) {
        setTextAndIcon(
                titleId, getResources().getColor(textColorId),
                iconRes, getResources().getColor(textColorId)
        );
    }

    public void setTextAndIcon(String titleId, int textColor, int iconRes, int iconColor) {
        setText(titleId);
        setTextColor(textColor);
        setIconResource(iconRes);
        setIconColor(iconColor);
    }

    public void setText(String text) {
        this.title = text;
        txtTitle.setText(text);
    }

    /**
     * A resource of 0 hides the icon with GONE, so it takes no space.
     */
    public void setIconResource(int iconRes) {
        this.icon = iconRes;

        if (icon != 0 && imgMenuIcon != null) {
            this.imgMenuIcon.setImageResource(icon);
            this.imgMenuIcon.setVisibility(View.VISIBLE);
        } else {
            if (imgMenuIcon != null) {
                this.imgMenuIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color value of 0 is ignored and the previous text color stays. This means a fully
     * transparent color, whose int value is 0, cannot be set this way.
     */
    public void setTextColor(int textColor) {
        if (textColor != 0 && txtTitle != null) {
            txtTitle.setTextColor(textColor);
        }
    }

    /**
     * Takes a color resource id, whereas setIconColor below takes a resolved color value.
     */
    public void setIconColorRes(int colorRes) {
        if (colorRes != 0 && imgMenuIcon != null) {
            imgMenuIcon.setImageVectorColor(getContext().getResources().getColor(colorRes));
        }
    }

    public void setIconColor(int color) {
        if (color != 0 && imgMenuIcon!= null) {
            imgMenuIcon.setImageVectorColor(color);
        }
    }

}

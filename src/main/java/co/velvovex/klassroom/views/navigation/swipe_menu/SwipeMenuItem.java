/*
 * Keeps one swipe action's look: setters turn resource IDs into drawables at once, using the
 * context stored at construction, and the width is kept as given.
 */
package co.velvovex.klassroom.views.navigation.swipe_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One swipe action: its background, icon and width in pixels.
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private Drawable icon;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /**
     * A colour or drawable resource.
     */
    public void setBackground(int resId) {
        // An unknown ID throws Resources.NotFoundException instead of storing null.
        this.background = ContextCompat.getDrawable(context, resId);
    }

    public void setIcon(int resId) {
        this.icon = ContextCompat.getDrawable(context, resId);
    }

    public void setWidth(int width) {
        this.width = width;
    }
}

/*
 * Tints a drawable and puts it on a view through chained calls. They must run in order:
 * withContext, then withDrawable and withColor, which store state in fields, then tint(), which
 * builds the wrapped drawable. The applyTo methods and get() throw if tint() has not run.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * This makes it easy to tint the colours of a drawable and apply the changes to a view.
 */
public class DrawableHelper {
    Context mContext;
    private Drawable mDrawable;
    private int mColor;
    private Drawable mWrappedDrawable;

    public DrawableHelper(Context context) {
        mContext = context;
    }

    public static DrawableHelper withContext(Context context) {
        return new DrawableHelper(context);
    }

    public DrawableHelper withDrawable(int drawable) {
        mDrawable = ContextCompat.getDrawable(mContext, drawable);
        return this;
    }

    public DrawableHelper withDrawable(Drawable drawable) {
        mDrawable = drawable;
        return this;
    }

    /**
     * Takes a color resource id and stores the resolved ARGB value; a resolved value of 0 (fully
     * transparent black) is treated as unset and makes tint() throw.
     */
    public DrawableHelper withColor(int color) {
        mColor = mContext.getResources().getColor(color);
        return this;
    }

    public DrawableHelper tint() {
        if (mDrawable == null) {
            throw new NullPointerException("No such drawable.");
        }

        if (mColor == 0) {
            throw new IllegalStateException("No such color.");
        }

        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource. SRC_IN fills the drawable's opaque shape with
        // the color and keeps its alpha.
        mWrappedDrawable = DrawableCompat.wrap(mDrawable.mutate());
        DrawableCompat.setTint(mWrappedDrawable, mColor);
        DrawableCompat.setTintMode(mWrappedDrawable, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public void applyToBackground(View view) {
        if (mWrappedDrawable == null) {
            throw new NullPointerException("Could not wrap the drawable.");
        }
        view.setBackground(mWrappedDrawable);
    }

    /**
     * A TextView gets the tinted drawable as its background, the same as applyToBackground.
     */
    public void applyTo(TextView view) {
        if (mWrappedDrawable == null) {
            throw new NullPointerException("Could not wrap the drawable.");
        }
        view.setBackground(mWrappedDrawable);
    }

    public void applyTo(ImageView view) {
        if (mWrappedDrawable == null) {
            throw new NullPointerException("Could not wrap the drawable.");
        }
        view.setImageDrawable(mWrappedDrawable);
    }

    public void applyTo(MenuItem view) {
        if (mWrappedDrawable == null) {
            throw new NullPointerException("Could not wrap the drawable.");
        }
        view.setIcon(mWrappedDrawable);
    }

    public Drawable get() {
        if (mWrappedDrawable == null) {
            throw new NullPointerException("Could not wrap the drawable.");
        }
        return mWrappedDrawable;
    }

}

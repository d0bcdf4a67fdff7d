/*
 * Clips a FrameLayout's children to a rounded rectangle using its own stored radius. The radius
 * comes from an XML attribute when the view is inflated, or from setCornerRadius in dp.
 * onSizeChanged builds the clip path for the current size, and dispatchDraw applies it before the
 * children draw.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.velvovex.klassroom.R;

public class RoundedLinearLayout extends FrameLayout {
    Path mPath;
    /**
     * The radius is held in pixels. With the context-only constructor it stays 0, which gives
     * square corners, until setCornerRadius is called.
     */
    float mCornerRadius;

    public RoundedLinearLayout(Context context) {
        super(context);
    }

    public RoundedLinearLayout(Context context, android.util.AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        setAttributes( attrs );
    }

    public RoundedLinearLayout(Context context, android.util.AttributeSet attrs) {
        super( context, attrs );
        setAttributes( attrs );
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout);

        // Index 0 is the first attribute in the RoundedLinearLayout styleable. getDimension
        // returns pixels, and it falls back to 0 when the attribute is absent.
        mCornerRadius = arr.getDimension( 0, 0 );

        // recycle returns the TypedArray to the system pool, so arr must not be read after this
        // line.
        arr.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rect = new RectF(0, 0, w, h);

		/* Construct a path and use a rounded rect. */
        mPath = new Path();
        // The same radius is used for both axes, so each corner is a circular arc.
        mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        mPath.close();
    }

    public void setCornerRadius(int radius) {

        Resources r = getContext().getResources();

        // Converts dp to px: 12 at density 3.0 gives 36 px. An existing clip path is rebuilt here
        // with the new radius; otherwise onSizeChanged builds it.
        mCornerRadius = radius * r.getDisplayMetrics().density;
        if (mPath != null) {
            mPath.reset();
            mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mCornerRadius, mCornerRadius, Path.Direction.CW);
            mPath.close();
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
    }
}

/*
 * A FrameLayout that clips its children to a rounded rectangle, using either one radius for all
 * corners or four separate radii read from XML. onSizeChanged builds the clip path, giving the
 * uniform radius priority when it is nonzero, and dispatchDraw applies the path before the
 * children draw. setCornerRadius sets the uniform radius in dp and rebuilds the path through
 * onSizeChanged.
 */
package co.velvovex.klassroom.views.containers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.R;

public class RoundedLinearLayout extends FrameLayout {

    Path mPath;
    float mCornerRadius;
    /**
     * Per-corner radii in pixels, used only while mCornerRadius is 0.
     */
    float topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius;
    public RoundedLinearLayout(Context context) {
        super(context);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(attrs);
    }

    /**
     * getDimension returns pixels as an unrounded float, and any attribute left out stays 0. Only
     * the constructors that take attributes call this, so a view built from code alone starts with
     * square corners.
     */
    private void setAttributes(AttributeSet attrs) {
        TypedArray typedArray =
                getContext().obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout );
        mCornerRadius = typedArray.getDimension(R.styleable.RoundedLinearLayout_roundedCornerRadius, 0);
        topLeftRadius = typedArray.getDimension(R.styleable.RoundedLinearLayout_roundedTopLeftRadius, 0);
        topRightRadius = typedArray.getDimension(R.styleable.RoundedLinearLayout_roundedTopRightRadius, 0);
        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundedLinearLayout_roundedBottomLeftRadius, 0);
        bottomRightRadius = typedArray.getDimension(R.styleable.RoundedLinearLayout_roundedBottomRightRadius, 0);
        typedArray.recycle();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF r = new RectF(0, 0, w, h);
        mPath = new Path();
        // A nonzero uniform radius takes priority, and the four corner radii are ignored.
        if (mCornerRadius != 0)
            mPath.addRoundRect(r, mCornerRadius, mCornerRadius, Path.Direction.CW);
        else {
            // Path.addRoundRect takes x and y radius pairs going clockwise from the top-left:
            // top-left, top-right, bottom-right, bottom-left. For example, topLeftRadius 16 with
            // the rest 0 rounds only the top-left corner.
            float[] radii = { topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius};
            mPath.addRoundRect(r, radii, Path.Direction.CW);
        }
        mPath.close();
    }

    /**
     * radius is in dp and is scaled by density, so 12 at density 3.0 gives 36 px. A nonzero value
     * overrides the per-corner radii, and 0 brings them back.
     */
    public void setCornerRadius(int radius) {
        mCornerRadius = getContext().getResources().getDisplayMetrics().density * radius;
        // Rebuilds the path at the current size by calling onSizeChanged directly. Before the
        // first layout this is skipped, and the real size change builds the path later.
        if (mPath != null)
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Until a path exists, the children are drawn unclipped.
        if (mPath != null)
            canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
    }

}

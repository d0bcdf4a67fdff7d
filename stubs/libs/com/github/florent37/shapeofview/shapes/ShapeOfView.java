// Stand-in for the ShapeOfView library (com.github.florent37:shapeofview, not served here): the FrameLayout under
// ArcView, CircleView and RoundRectView. It clips its background and children to the shape the subclass gives
// and draws a border of the set width and colour along that shape.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public abstract class ShapeOfView extends FrameLayout {
    private final Path path = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderColor = Color.WHITE;
    private float borderWidth;

    public ShapeOfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    /** Fills path with the shape for a view of the given size. */
    protected abstract void shape(Path path, int width, int height);

    protected float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setBorderWidthDp(float borderWidthDp) {
        borderWidth = dpToPx(borderWidthDp);
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public void draw(Canvas canvas) {
        path.reset();
        shape(path, getWidth(), getHeight());
        int save = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            // the stroke is centred on the path: twice the width shows the set width inside the clip
            borderPaint.setStrokeWidth(borderWidth * 2);
            canvas.drawPath(path, borderPaint);
        }
        canvas.restoreToCount(save);
    }
}

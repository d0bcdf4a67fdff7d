// Stand-in for com.github.florent37.shapeofview.shapes.ArcView (ShapeOfView, not served here): clips its
// children to a rectangle whose bottom edge bulges down in an arc of the set height (0: a plain rectangle).
// The initial height is app:shape_arc_height (a dimension, when the app's res declares it), else 0.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.util.AttributeSet;

public class ArcView extends ShapeOfView {
    private float arcHeight;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = getResources().getIdentifier("shape_arc_height", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attr});
            arcHeight = array.getDimension(0, 0);
            array.recycle();
        }
    }

    public void setArcHeightDp(float arcHeightDp) {
        arcHeight = dpToPx(arcHeightDp);
        invalidate();
    }

    @Override
    protected void shape(Path path, int width, int height) {
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, height - arcHeight);
        // a quadratic curve through (width / 2, height) from one corner of the arc to the other
        path.quadTo(width / 2f, height + arcHeight, 0, height - arcHeight);
        path.close();
    }
}

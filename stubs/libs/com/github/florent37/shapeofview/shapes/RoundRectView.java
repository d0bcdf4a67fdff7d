// Stand-in for com.github.florent37.shapeofview.shapes.RoundRectView (ShapeOfView, not served here): clips its
// children to a rectangle with rounded corners, of app:shape_roundRect_radius (a dimension, when the app's res
// declares it), else 8dp.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.util.AttributeSet;

public class RoundRectView extends ShapeOfView {
    private final float radius;

    public RoundRectView(Context context) {
        this(context, null);
    }

    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float value = dpToPx(8);
        // the attribute is the app's own when its res declares it
        int attr = getResources().getIdentifier("shape_roundRect_radius", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attr});
            value = array.getDimension(0, value);
            array.recycle();
        }
        radius = value;
    }

    @Override
    protected void shape(Path path, int width, int height) {
        path.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
    }
}

/*
 * Builds the drag shadow for an ImageView as a fixed 70 dp square. onProvideShadowMetrics sets
 * that size, centres the touch point and keeps the size point in mScaleFactor. onDrawShadow then
 * paints a white-tinted border over the whole square, with the view's image scaled to fit inside
 * it and centred.
 */
package co.velvovex.klassroom.views;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;

public class KRDragShadowBuilder extends View.DragShadowBuilder {

    /**
     * Side of the square shadow in dp, converted to pixels by MetricsHelper wherever it is used.
     */
    private static final int SHADOW_SIZE = 70;

    /**
     * Holds the size point from onProvideShadowMetrics; onDrawShadow reads it, so the metrics must
     * be provided before drawing.
     */
    private Point mScaleFactor;

    public KRDragShadowBuilder(View v) {
        super(v);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        int width = (int)MetricsHelper.dpToPx((float)SHADOW_SIZE);
        int height = (int)MetricsHelper.dpToPx((float)SHADOW_SIZE);
        outShadowSize.set(width, height);
        mScaleFactor = outShadowSize;
        outShadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        int width = getView().getWidth();
        int height = getView().getHeight();

        float ratio;

        if (width > height) {
            // The longer side sets the scale so the whole image fits. Example: a 200x100 view with
            // a 140 px shadow gives ratio 0.7, so the image is 140x70 with offsetX 0 and offsetY
            // 35.
            ratio = mScaleFactor.x / (float)width;
        } else {
            ratio = mScaleFactor.y / (float)height;
        }

        int actualWidth = (int)(width * ratio);
        int actualHeight = (int)(height * ratio);

        int offsetX = (mScaleFactor.x - actualWidth) / 2;
        int offsetY = (mScaleFactor.y - actualHeight) / 2;

        // The border fills the full square and is drawn first, so the image is layered above it.
        Drawable shadowDrawable = getView().getResources().getDrawable(R.drawable.klassbook_edit_element_border);
        shadowDrawable.setBounds(
                0, // left
                0, // top
                (int)MetricsHelper.dpToPx((float)SHADOW_SIZE), // right
                (int)MetricsHelper.dpToPx((float)SHADOW_SIZE)  // bottom
        );
        shadowDrawable.setColorFilter(getView().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        shadowDrawable.draw(canvas);

        // The view must be an ImageView that has a drawable. A new mutated copy takes the bounds,
        // so the view's own drawable keeps its bounds. The 1 dp inset on each side leaves the
        // border visible around the image.
        Drawable drawable = ((ImageView)getView()).getDrawable().getConstantState().newDrawable().mutate();
        drawable.setBounds(
                MetricsHelper.dpToPx(1) + offsetX, // left
                MetricsHelper.dpToPx(1) + offsetY, // top
                (actualWidth + offsetX) - MetricsHelper.dpToPx(1), // right
                (actualHeight + offsetY) - MetricsHelper.dpToPx(1) // bottom
        );
        drawable.draw(canvas);
    }

}

/*
 * A CardView that clips its children to a rounded rectangle matching the card's corner radius.
 * onSizeChanged builds the clip path from the current size and radius. setCornerRadius takes a dp
 * value and rebuilds the path if one already exists, and dispatchDraw applies the path before the
 * children are drawn.
 */
package co.velvovex.klassroom.views.containers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

public class RoundedCardView extends CardView {

    /**
     * The clip outline, in pixels; it stays null until the first onSizeChanged.
     */
    Path mPath;
    public RoundedCardView(Context context) {
        super(context);
    }

    public RoundedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public RoundedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(attrs);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip path is rebuilt when the size or the corner radius changes, using the corner
        // radius set at that moment.
        RectF r = new RectF(0, 0, w, h);
        mPath = new Path();
        mPath.addRoundRect(r, getRadius(), getRadius(), Path.Direction.CW);
        mPath.close();
    }

    public void setCornerRadius(int radius) {
        // radius is in dp and is scaled by display density; for example, 8 at density 2.0 gives
        // the card a 16 px radius.
        setRadius(getContext().getResources().getDisplayMetrics().density * radius);
        // Before the first layout there is no path yet, and onSizeChanged will build it later from
        // the new radius.
        if (mPath != null) {
            mPath.reset();
            mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), getRadius(), getRadius(), Path.Direction.CW);
            mPath.close();
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Clipping before super.dispatchDraw keeps the children inside the rounded outline. The
        // card's own background is drawn earlier and is not affected.
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
    }

    private void setAttributes(AttributeSet attrs) {

    }

}

/*
 * Clips a CardView's children to a rounded rectangle that matches the card's own corner radius.
 * onSizeChanged builds the clip path from the new size, setCornerRadius converts dp to px, sets
 * the card radius and rebuilds the path, and dispatchDraw clips the canvas before the children
 * draw.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class RoundedCardView extends CardView {
	Path mPath;

	public RoundedCardView(Context context, android.util.AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
	}

	public RoundedCardView(Context context, android.util.AttributeSet attrs) {
		super( context, attrs );
		setAttributes( attrs );
	}

	public RoundedCardView(Context context) {
		super( context );
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		RectF rect = new RectF(0, 0, w, h);

       /* Construct a path and use a rounded rect. */
		mPath = new Path();
		// getRadius() is used, so a radius set through XML or setRadius takes effect in the path
		// at the next size change.
		mPath.addRoundRect(rect, getRadius(), getRadius(), Path.Direction.CW);
		mPath.close();
	}

	public void setCornerRadius(int radius) {

		Resources r = getContext().getResources();
		// For example, 8 dp at density 2.0 gives 16 px.
		float px = radius * r.getDisplayMetrics().density;

		setRadius( px );
		if (mPath != null) {
			mPath.reset();
			mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), getRadius(), getRadius(), Path.Direction.CW);
			mPath.close();
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Clipping happens before super draws the children, so their content cannot spill past the
		// rounded corners.
		canvas.clipPath(mPath);
		super.dispatchDraw(canvas);
	}

	private void setAttributes(AttributeSet attrs) {
	}
}

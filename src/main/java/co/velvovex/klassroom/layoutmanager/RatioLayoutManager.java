/*
 * Horizontal layout manager that sizes each child's width as a fixed fraction of the list's inner
 * width. The fraction is chosen once in the constructor from device type and screen orientation.
 * Both measure methods add decoration insets to the used space, and one also adds margins, before
 * building specs in createWidthSpec and createHeightSpec. Because the parent's init forces
 * horizontal orientation, the exact ratio-based width branch is the one taken.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.util.ScreenConfig;

public class RatioLayoutManager extends HorizontalMenuLayoutManager {

    /**
     * Fraction of the inner width given to each child. The default 0.8 remains only when a
     * constructor other than the itemsCount one is used.
     */
    private double ratio = 0.8;
    private int itemsCount = 0;

    public RatioLayoutManager(Context context) {
        super(context);
    }

    public RatioLayoutManager(Context context, int orientation, boolean reverseLayout, int itemsCount) {
        super(context, orientation, reverseLayout);
        this.itemsCount = itemsCount;
        // Phones, and tablets in portrait, use 0.6; tablets in landscape use 0.4.
        if (ScreenConfig.isPhone(context)) {
            ratio = 0.6;
        } else {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ratio = 0.4;
            } else {
                ratio = 0.6;
            }
        }
    }

    public RatioLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reused scratch rectangle, overwritten with the child's decoration insets on each measure
     * call.
     */
    private final Rect insets = new Rect();

    /**
     * Measures without adding the child's margins; decoration insets still count as used space.
     */
    @Override
    public void measureChild(View child, int widthUsed, int heightUsed) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        calculateItemDecorationsForChild(child, insets);

        widthUsed += insets.left + insets.right;
        heightUsed += insets.top + insets.bottom;

        final int widthSpec = createWidthSpec(widthUsed, lp, false);
        final int heightSpec = createHeightSpec(heightUsed, lp, false);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        calculateItemDecorationsForChild(child, insets);

        widthUsed += insets.left + insets.right;
        heightUsed += insets.top + insets.bottom;

        final int widthSpec = createWidthSpec(widthUsed, lp, true);
        final int heightSpec = createHeightSpec(heightUsed, lp, true);
        child.measure(widthSpec, heightSpec);
    }

    private int createWidthSpec(int widthUsed, RecyclerView.LayoutParams lp, boolean useMargins) {

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int widthSpec = horizontalPadding + widthUsed;

        if (useMargins) {
            widthSpec += lp.leftMargin + lp.rightMargin;
        }

        if (getOrientation() == HORIZONTAL) {
            // Horizontal lists ignore the accumulated padding, used space and margins and fix the
            // width exactly. For example, ratio 0.6 and inner width 920 give round(552 + 0.5) =
            // 553 px.
            widthSpec = View.MeasureSpec.makeMeasureSpec((int) Math.round(ratio * getHorizontalSpace() + 0.5), View.MeasureSpec.EXACTLY);
        } else {
            // Other orientations use the standard spec built from lp.width, with padding and used
            // space subtracted.
            widthSpec = getChildMeasureSpec(getWidth(), getWidthMode(), widthSpec, lp.width, true);
        }

        return widthSpec;
    }

    private int createHeightSpec(int heightUsed, RecyclerView.LayoutParams lp, boolean useMargins) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int heightSpec = verticalPadding + heightUsed;

        if (useMargins) {
            heightSpec += lp.topMargin + lp.bottomMargin;
        }

        // Height follows lp.height within the list's height. Since canScrollVertically is false
        // when horizontal, the height is bounded by the available space rather than left
        // unspecified.
        heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(), heightSpec, lp.height, canScrollVertically());
        return heightSpec;
    }

    @Override
    public boolean canScrollVertically() {
        return getOrientation() == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return getOrientation() == HORIZONTAL;
    }

    /**
     * Calculates the horizontal space available for child views
     *
     * @return Space available in pixels after padding has been subtracted
     */
    private int getHorizontalSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    /**
     * Calculates the vertical space available for child views
     *
     * @return Space available in pixels after padding has been subtracted
     */
    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Sets the main-axis size on the given params in place and returns the same object. With
     * itemsCount 0 or 1 the params are left untouched.
     */
    private RecyclerView.LayoutParams scaledLayoutParams(RecyclerView.LayoutParams lp) {
        if (getOrientation() == HORIZONTAL) {
            if (itemsCount > 1) {
                lp.width = (int) Math.round(ratio * getHorizontalSpace() + 0.5);
            }
        } else if (getOrientation() == VERTICAL) {
            if (itemsCount > 1) {
                lp.height = (int) Math.round(ratio * getVerticalSpace() + 0.5);
            }
        }
        return lp;
    }
}

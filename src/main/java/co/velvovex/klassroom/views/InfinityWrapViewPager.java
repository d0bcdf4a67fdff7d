/*
 * Changes only measuring: each page that is not decor is measured at the pager's width with no
 * height limit. The tallest page plus the vertical padding then becomes an exact height for
 * InfiniteViewPager.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager;

/**
 * Looping pager (InfiniteViewPager) that, when its height is not fixed, is as tall as its tallest
 * page plus its padding, like WrapHeightViewPager.
 */
public class InfinityWrapViewPager extends InfiniteViewPager {

    public InfinityWrapViewPager(Context context) {
        super(context);
    }

    public InfinityWrapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // An EXACTLY height spec is passed on unchanged.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Decor views are skipped, so only pages set the height.
                if (child.getLayoutParams() instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
                    continue;
                }
                child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Pages 300 and 420 px tall with 16 px top and bottom padding give exactly 452 px;
                // only pages that are currently children count.
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

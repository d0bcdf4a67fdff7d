/*
 * Lets a ViewPager take the height of its tallest page when the parent does not fix the height.
 * onMeasure measures every page, and every decor view pinned to the top or bottom, with unbounded
 * height and turns the result into an exact height. It then stretches each page's llContainer so
 * every page fills that height. When the parent gives an exact height, ViewPager measures as
 * usual.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import co.velvovex.klassroom.R;

public class WrapHeightViewPager extends ViewPager {

    public WrapHeightViewPager(Context context) {
        super(context);
    }

    public WrapHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int widthMeasuredSpec;
    private int height = 0;
    private int decorHeight = 0;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stored so measureViewHeight can give children the same width constraint that this pass
        // received.
        widthMeasuredSpec = widthMeasureSpec;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Unspecified means that the ViewPager is in a ScrollView WRAP_CONTENT.
        // At Most means that the ViewPager is not in a ScrollView WRAP_CONTENT.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // The height is measured again on every pass, so pages added later are counted.
                height = 0;
                decorHeight = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    ViewPager.LayoutParams lp = (ViewPager.LayoutParams) child.getLayoutParams();
                    if (lp != null) {
                        if (lp.isDecor) {
                            // Only decor pinned to the top or bottom takes vertical space; other
                            // decor views are skipped.
                            int vgrav = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                            boolean consumeVertical = vgrav == Gravity.TOP || vgrav == Gravity.BOTTOM;
                            if (consumeVertical) {
                                // Decor views are measured here, so this adds their current height.
                                decorHeight += measureViewHeight(child);
                            }
                        } else {
                            // The container height set by remesureChilds on the last pass is
                            // dropped first, so the page is measured at its own height.
                            View container = child.findViewById(R.id.llContainer);
                            if (container != null && container.getLayoutParams() != null) {
                                ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) container.getLayoutParams();
                                clp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                                container.setLayoutParams(clp);
                            }
                            height = Math.max(height, measureViewHeight(child));
                        }
                    }
                }
            // Example: pages of 300 and 450 px, one 40 px top decor and 8 px top and bottom
            // padding give an exact height of 450 + 40 + 16 = 506.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + decorHeight + getPaddingBottom() + getPaddingTop(), MeasureSpec.EXACTLY);
            remesureChilds();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void remesureChilds() {
        for (int i = 0; i < getChildCount(); i++) {
            // Pages without an llContainer are left as they are; the container's layout params
            // must be ConstraintLayout params or the cast fails.
            View child = getChildAt(i).findViewById(R.id.llContainer);
            if (child == null) continue;
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            if (lp != null) {
                // Uses height and decorHeight from the latest onMeasure pass. With the numbers
                // above and 10 px container top padding, this sets 450 − 40 − 10 = 400.
                lp.height = height - decorHeight - child.getPaddingTop();
                child.setLayoutParams(lp);
            }
        }
    }


    private int measureViewHeight(View child) {
        // Height is measured unspecified, so the child reports its full natural height; the width
        // spec follows the child's own width, with this pager's horizontal padding removed.
        child.measure(
                getChildMeasureSpec(widthMeasuredSpec, getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return child.getMeasuredHeight();
    }

}

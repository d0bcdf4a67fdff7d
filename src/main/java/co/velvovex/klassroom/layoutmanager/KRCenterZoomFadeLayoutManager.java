/*
 * Linear layout manager that scales and fades each visible child by its distance from the centre
 * of the list. After a scroll along the current orientation, and after each full layout through a
 * zero-distance scroll, scaleChilds compares each child's midpoint with the list midpoint. It
 * first nudges the first and last items toward the centre, then maps the distance to a scale and
 * an alpha. Children farther than d0, a fifth of the half-size, get the minimum values.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class KRCenterZoomFadeLayoutManager extends LinearLayoutManager {

    public static final int CENTER_GAP_INT = 80;
    /**
     * Largest scale reduction: a child at or beyond d0 is drawn at 95% size.
     */
    private final float shrinkAmount = 0.05f;
    /**
     * Fraction of the list's half-size over which scale and alpha change; beyond it they stay at
     * their minimum.
     */
    private final float shrinkDistance = 0.2f;
    private final float alpha = 0.7f;


    public KRCenterZoomFadeLayoutManager(Context context) {
        super(context);
    }

    public KRCenterZoomFadeLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Scrolls only when the list is vertical; in horizontal mode it reports no movement. After the
     * superclass scroll, child visuals are recomputed from the new positions.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = getOrientation();
        if (orientation == LinearLayoutManager.VERTICAL) {
            int scrolled = super.scrollVerticallyBy(dy, recycler, state);
            scaleChilds(orientation, recycler);
            return scrolled;
        }
        return 0;
    }

    /**
     * Horizontal counterpart of scrollVerticallyBy.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = getOrientation();
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            scaleChilds(orientation, recycler);
            return scrolled;
        }
        return 0;
    }

    /**
     * A single child is shown at full size and opacity. Otherwise, with width 1000, mid is 500 and
     * d0 is 100. A child centred at 450 gets d 50, scale 1 - 0.05*0.5 = 0.975 and alpha 1 -
     * 0.7*0.5 = 0.65. Any child 100 px or more away gets 0.95 and 0.3.
     */
    private void scaleChilds(int orientation, RecyclerView.Recycler recycler) {
        float mid = orientation == LinearLayoutManager.HORIZONTAL ? getWidth() / 2.0f : getHeight() / 2.0f;
        float d0 = shrinkDistance * mid;

        if (getChildCount() == 1){
            final View child = getChildAt(0);
            if (child != null) {
                child.setScaleX(1f);
                child.setScaleY(1f);
                child.setAlpha(1f);
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMid, d;
                if (orientation == LinearLayoutManager.HORIZONTAL) {
                    int right = getDecoratedRight(child);
                    int left = getDecoratedLeft(child);
                    childMid = (right + left) / 2.0f;
                } else {
                    int top = getDecoratedTop(child);
                    int bottom = getDecoratedBottom(child);
                    childMid = (top + bottom) / 2.0f;
                }

                // The first and last items cannot reach the center, so shift their midpoint towards it
                if (getPosition(child) == 0){
                    // Example: width 1000 and child width 400 give (500 - 200) / 2 = 150, so the
                    // first item's midpoint moves 150 px toward the centre.
                    float startGap;
                    if (orientation == LinearLayoutManager.HORIZONTAL) {
                        startGap = (getWidth()/ 2.0f - (child.getWidth()/2.0f))/2;
                    } else {
                        startGap = (getHeight()/ 2.0f - (child.getHeight()/2.0f))/2;
                    }
                    // In reverse layout, position 0 sits at the opposite end, so the shift changes
                    // sign.
                    childMid = childMid + (getReverseLayout() ? -startGap : startGap);
                } else if (getPosition(child) == getItemCount()-1){
                    float endGap;
                    if (orientation == LinearLayoutManager.HORIZONTAL) {
                        endGap = (getWidth()/ 2.0f - (child.getWidth()/2.0f))/2;
                    } else {
                        endGap = (getHeight()/ 2.0f - (child.getHeight()/2.0f))/2;
                    }
                    // The last item is shifted the opposite way, toward the centre from the end
                    // side.
                    childMid = childMid - (getReverseLayout() ? -endGap : endGap);
                }


                // Clamping d to d0 keeps scale and alpha from dropping below their minimums.
                d = Math.min(d0, Math.abs(mid - childMid));
                float scaleOffset = (1.0f - shrinkAmount - 1.0f) * d / d0 + 1.0f;
                float alphaOffset = -alpha * d / d0 + 1.0f; // 0.7 -> when difference is max, the view will be 30% opaque
                child.setScaleX(scaleOffset);
                child.setScaleY(scaleOffset);
                child.setAlpha(alphaOffset);
            }
        }
    }

    /**
     * The zero-distance scroll after layout applies the scaling before any user scroll, for
     * example on first display or after a data change.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        if (getOrientation() == LinearLayoutManager.VERTICAL) {
            scrollVerticallyBy(0, recycler, state);
        } else {
            scrollHorizontallyBy(0, recycler, state);
        }
    }
}

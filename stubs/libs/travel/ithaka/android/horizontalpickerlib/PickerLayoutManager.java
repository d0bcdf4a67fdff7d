// Stand-in for travel.ithaka.android.horizontalpickerlib (library not served here): a LinearLayoutManager for a
// picker list. Items shrink (and, with changeAlpha, fade) the further they are from the centre, and when a
// scroll stops the item nearest the centre is handed to the scroll-stop listener.
package travel.ithaka.android.horizontalpickerlib;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PickerLayoutManager extends LinearLayoutManager {
    public interface onScrollStopListener {
        void selectedView(View view);
    }

    private float scaleDownBy = 0.66f;
    private float scaleDownDistance = 0.9f;
    private boolean changeAlpha = true;
    private onScrollStopListener onScrollStopListener;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setChangeAlpha(boolean changeAlpha) {
        this.changeAlpha = changeAlpha;
    }

    /** The largest shrink, as a part of the size (0.25: down to 75 %). */
    public void setScaleDownBy(float scaleDownBy) {
        this.scaleDownBy = scaleDownBy;
    }

    /** The distance from the centre, in parts of half the list's length, at which the largest shrink is reached. */
    public void setScaleDownDistance(float scaleDownDistance) {
        this.scaleDownDistance = scaleDownDistance;
    }

    public void setOnScrollStopListener(onScrollStopListener onScrollStopListener) {
        this.onScrollStopListener = onScrollStopListener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && onScrollStopListener != null) {
            View nearest = null;
            float best = Float.MAX_VALUE;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float distance = Math.abs(distanceFromCentre(child));
                if (distance < best) {
                    best = distance;
                    nearest = child;
                }
            }
            if (nearest != null) {
                onScrollStopListener.selectedView(nearest);
            }
        }
    }

    private float distanceFromCentre(View child) {
        if (getOrientation() == HORIZONTAL) {
            return (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - getWidth() / 2f;
        }
        return (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f - getHeight() / 2f;
    }

    private void scaleChildren() {
        float half = (getOrientation() == HORIZONTAL ? getWidth() : getHeight()) / 2f;
        if (half == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float part = Math.min(1, Math.abs(distanceFromCentre(child)) / (half * scaleDownDistance));
            float scale = 1 - scaleDownBy * part;
            child.setScaleX(scale);
            child.setScaleY(scale);
            if (changeAlpha) {
                child.setAlpha(scale);
            }
        }
    }
}

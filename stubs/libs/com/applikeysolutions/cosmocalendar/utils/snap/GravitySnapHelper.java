// Stand-in for the Cosmo Calendar library's GravitySnapHelper (com.applikeysolutions:cosmocalendar, not served
// here): after a fling or drag of a horizontal RecyclerView, the item nearest the start (Gravity.START) or the
// end (Gravity.END) edge is snapped to that edge.
package com.applikeysolutions.cosmocalendar.utils.snap;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class GravitySnapHelper extends LinearSnapHelper {
    private final int gravity;

    public GravitySnapHelper(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        int distance = gravity == Gravity.END
                ? helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding()
                : helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        return new int[]{layoutManager.canScrollHorizontally() ? distance : 0, 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Only a horizontal list snaps to an edge here: a vertical one gets LinearSnapHelper's
        // centre snapping and no snap distance, while the library's helper also snaps vertical
        // lists to Gravity.TOP or Gravity.BOTTOM.
        if (!layoutManager.canScrollHorizontally()) {
            return super.findSnapView(layoutManager);
        }
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = gravity == Gravity.END
                    ? Math.abs(helper.getDecoratedEnd(child) - helper.getEndAfterPadding())
                    : Math.abs(helper.getDecoratedStart(child) - helper.getStartAfterPadding());
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest;
    }
}

package co.velvovex.klassroom.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose span count is as many items of the given size (in dp) as fit across the list, at
 * least one. It is worked out again when the list's size changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private final int itemSizePx;
    private int lastTotalSpace = -1;

    public GridAutofitLayoutManager(Context context, int itemSizeDp, int orientation, boolean reverseLayout) {
        // The span count is fixed in onLayoutChildren, once the list's size is known.
        super(context, 1, orientation, reverseLayout);
        this.itemSizePx = Math.max(1, Math.round(itemSizeDp * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int totalSpace = getOrientation() == VERTICAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        if (totalSpace > 0 && totalSpace != lastTotalSpace) {
            lastTotalSpace = totalSpace;
            setSpanCount(Math.max(1, totalSpace / itemSizePx));
        }
        super.onLayoutChildren(recycler, state);
    }
}

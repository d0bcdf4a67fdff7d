/*
 * Gives every item a right gap of space pixels unless it sits in the last column, and a left gap
 * only in the first column when includeEdge is set; in a GridLayoutManager, the column is the
 * position's span group, so all items of one span group share the same offsets.
 */
package co.velvovex.klassroom.item_decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space of the given pixels between the columns of a horizontal list or grid; with includeEdge
 * also before the first column and after the last.
 */
public class KRHorizontalSpaceItemDecorator extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean includeEdge;

    public KRHorizontalSpaceItemDecorator(int space) {
        this(space, false);
    }

    public KRHorizontalSpaceItemDecorator(int space, boolean includeEdge) {
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows without an adapter position, such as ones being removed, keep whatever offsets they
        // had.
        if (position == RecyclerView.NO_POSITION || parent.getAdapter() == null) {
            return;
        }
        int column = position;
        int lastColumn = parent.getAdapter().getItemCount() - 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            // With 3 spans of size 1, position 7 is in span group 2; the last index is mapped the
            // same way, so both sides are compared as groups.
            column = lookup.getSpanGroupIndex(position, grid.getSpanCount());
            lastColumn = lookup.getSpanGroupIndex(lastColumn, grid.getSpanCount());
        }
        outRect.left = column == 0 && includeEdge ? space : 0;
        // With 5 single items and no edge, items 0 to 3 get a right gap and item 4 gets none.
        outRect.right = column < lastColumn || includeEdge ? space : 0;
    }
}

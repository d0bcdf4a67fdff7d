/*
 * Each item's column (span index) and row (span group index) come from a GridLayoutManager, or
 * column 0 and row = position for a linear list. The space is split between the two cross-axis
 * sides so that every column gives up the same total width. The offsets are then placed for
 * vertical or horizontal orientation.
 */
package co.velvovex.klassroom.item_decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing of space pixels between the items of a list or grid; with includeEdge the outer
 * edges get the same space. Grid columns stay equally wide because each item takes its share of
 * the gaps around its column.
 */
public class KRSpaceItemDecorator extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean includeEdge;

    public KRSpaceItemDecorator(int space, boolean includeEdge) {
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = 1;
        int column = 0;
        // A plain list is one column, so start and end both work out to 0 or space, and every
        // position is its own row.
        int row = position;
        int orientation = RecyclerView.VERTICAL;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            spanCount = grid.getSpanCount();
            column = grid.getSpanSizeLookup().getSpanIndex(position, spanCount);
            row = grid.getSpanSizeLookup().getSpanGroupIndex(position, spanCount);
            orientation = grid.getOrientation();
        } else if (layoutManager instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) layoutManager).getOrientation();
        }

        int start;
        int end;
        int before;
        if (includeEdge) {
            // With space 12 and 3 spans, columns 0, 1 and 2 get start/end 12/4, 8/8 and 4/12:
            // every column loses 16, and each gap between columns is 4+8 = 12.
            start = space - column * space / spanCount;
            end = (column + 1) * space / spanCount;
            before = row == 0 ? space : 0;
        } else {
            // With the same numbers, the columns get 0/8, 4/4 and 8/0: each loses 8, and the gaps
            // are 8+4 = 12, with nothing at the outer edges.
            start = column * space / spanCount;
            end = space - (column + 1) * space / spanCount;
            before = row > 0 ? space : 0;
        }
        // With includeEdge every row has space below it and the first row also above it, so edges
        // and gaps match.
        int after = includeEdge ? space : 0;

        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(start, before, end, after);
        } else {
            // Horizontally the rows run left to right, so before/after go to left/right and the
            // column split goes to top/bottom.
            outRect.set(before, start, after, end);
        }
    }
}

package co.velvovex.klassroom.item_decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space of the given pixels between the rows of a vertical list; with includeEdge also above the
 * first row and below the last.
 */
public class KRVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean includeEdge;

    public KRVerticalSpaceItemDecorator(int space, boolean includeEdge) {
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || parent.getAdapter() == null) {
            return;
        }
        int last = parent.getAdapter().getItemCount() - 1;
        outRect.top = position == 0 && includeEdge ? space : 0;
        outRect.bottom = position < last || includeEdge ? space : 0;
    }
}

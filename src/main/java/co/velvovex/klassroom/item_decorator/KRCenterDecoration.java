package co.velvovex.klassroom.item_decorator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * For a horizontal list whose item is snapped to the middle: every item gets itemOffset pixels on
 * each side, and the first and last items get enough extra space at the list's ends to reach the
 * middle, less coverOffset pixels.
 */
public class KRCenterDecoration extends RecyclerView.ItemDecoration {

    private final int itemOffset;
    private final int coverOffset;

    public KRCenterDecoration(int itemOffset, int coverOffset) {
        this.itemOffset = itemOffset;
        this.coverOffset = coverOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || parent.getAdapter() == null) {
            return;
        }
        outRect.left = itemOffset;
        outRect.right = itemOffset;
        boolean first = position == 0;
        boolean last = position == parent.getAdapter().getItemCount() - 1;
        if (first || last) {
            int edge = Math.max(itemOffset, (parent.getWidth() - itemWidth(view, parent)) / 2 - coverOffset);
            if (first) outRect.left = edge;
            if (last) outRect.right = edge;
        }
    }

    private static int itemWidth(View view, RecyclerView parent) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.width > 0) {
            return lp.width;
        }
        if (view.getMeasuredWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST));
        }
        return view.getMeasuredWidth();
    }
}

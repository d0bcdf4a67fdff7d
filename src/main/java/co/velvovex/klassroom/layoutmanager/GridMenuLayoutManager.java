/*
 * Grid layout manager that keeps the span count it is given but lays items out vertically and in
 * forward order. Each constructor ends by calling init.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridMenuLayoutManager extends GridLayoutManager {
    public GridMenuLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public GridMenuLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        init();
    }

    public GridMenuLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init();
    }

    /**
     * Replaces the orientation and reverse flag passed to the constructor or read from XML
     * attributes.
     */
    private void init() {
        setOrientation(GridLayoutManager.VERTICAL);
        setReverseLayout(false);

    }
}

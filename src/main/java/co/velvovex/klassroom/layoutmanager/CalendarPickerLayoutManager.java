/*
 * Lays items out in one horizontal row in forward order. Each constructor runs the parent setup
 * and then init, so any orientation, reverse flag or XML attributes passed in are overridden.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CalendarPickerLayoutManager extends LinearLayoutManager {

    public CalendarPickerLayoutManager(Context context) {
        super(context);
        init();
    }

    public CalendarPickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init();
    }

    public CalendarPickerLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called last in every constructor, so these settings replace whatever the superclass
     * constructor applied.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setReverseLayout(false);
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
    }
}

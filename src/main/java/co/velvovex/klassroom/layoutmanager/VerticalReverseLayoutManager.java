/*
 * Linear layout manager fixed to vertical orientation with reverse layout, so adapter position 0
 * is placed at the bottom and later items stack upward. init overrides any constructor arguments.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class VerticalReverseLayoutManager extends LinearLayoutManager {

    public VerticalReverseLayoutManager(Context context) {
        super(context);
        init();
    }

    public VerticalReverseLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init();
    }

    public VerticalReverseLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs after the superclass constructor, so these settings replace the ones it applied.
     */
    private void init() {
        setOrientation(VERTICAL);
        setReverseLayout(true);
    }
}

/*
 * Vertical, forward-order linear layout manager whose vertical scrolling can be switched off at
 * runtime through setScrollingEnabled. It also opts out of predictive item animations.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class VerticalMenuLayoutManager extends LinearLayoutManager {

    private boolean isScrollingEnabled = true;

    public VerticalMenuLayoutManager(Context context) {
        super(context);
        init();
    }

    public VerticalMenuLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init();
    }

    public VerticalMenuLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setReverseLayout(false);
    }

    /**
     * The flag is read on each canScrollVertically call, so the change applies from the next
     * scroll check.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        isScrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollingEnabled && super.canScrollVertically();
    }

    /**
     * Returning false makes RecyclerView run simple item animations, without the pre-layout pass
     * that predictive animations need.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}

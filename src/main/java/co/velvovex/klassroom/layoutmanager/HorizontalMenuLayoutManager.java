/*
 * Linear layout manager fixed to horizontal, non-reversed layout. Each constructor ends with init,
 * so orientation and reverse arguments have no lasting effect; RatioLayoutManager builds on it.
 */
package co.velvovex.klassroom.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class HorizontalMenuLayoutManager extends LinearLayoutManager {

    public HorizontalMenuLayoutManager(Context context) {
        super(context);
        init();
    }

    public HorizontalMenuLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init();
    }

    public HorizontalMenuLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs after the superclass constructor, so these values replace the ones it set.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setReverseLayout(false);
    }
}

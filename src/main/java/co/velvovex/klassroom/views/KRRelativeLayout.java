/*
 * Behaves as a plain RelativeLayout except for drag and drop, where it reports every drag event as
 * handled.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class KRRelativeLayout extends RelativeLayout {

    public KRRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public KRRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KRRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public KRRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return super.dispatchHoverEvent(event);
    }

    private void init(Context context) {
    }

    /**
     * Returning true, including for the drag start, keeps this view receiving the rest of each
     * drag session, even though nothing is handled here.
     */
    @Override
    public boolean onDragEvent(DragEvent dragEvent) {
        return true;
    }

    /**
     * Children still get the event through super, but its result is replaced by true, so callers
     * always see the event as handled.
     */
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        super.dispatchDragEvent(event);
        return true;
    }

}

/*
 * Wraps a single scrollable child inside a ViewPager2 so that the child, not the pager, gets drags
 * along the pager's axis while it can still scroll that way. Before the first draw the host walks
 * up the view tree once to find the nearest ViewPager2. Each touch event that reaches
 * onInterceptTouchEvent then sets whether ancestors may intercept, based on where the gesture
 * started, its dominant axis and the child's remaining scroll range.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

public class NestedScrollableHost extends FrameLayout {
    private int touchSlop = 0;
    private float initialX = 0f;
    private float initialY = 0f;
    private ViewPager2 parentViewPager;

    public NestedScrollableHost(Context context) {
        super(context);
        init(context);
    }

    public NestedScrollableHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NestedScrollableHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NestedScrollableHost(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context ctx) {
        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // find the first parent viewpager
                View v = (View) getParent();
                // Stops at the first ViewPager2 or when the next parent is not a View, such as the
                // view root; parentViewPager stays null when no pager is found.
                while (v != null &&  ! (v instanceof ViewPager2) && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                if (v instanceof ViewPager2) {
                    parentViewPager = (ViewPager2) v;
                }
                getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning false cancels this one draw pass; the listener has already removed
                // itself, so the search runs only once.
                return false;
            }
        });
    }

    private boolean canChildScroll(int orientation, float delta) {
        // The finger movement is negated: a drag of +30 px to the right asks
        // canScrollHorizontally(-30), that is, whether the content can still scroll back toward
        // its start.
        int direction = (int) -delta;
        View child = getChildAt(0);
        switch (orientation) {
            // A child at index 0 must exist.
            case ViewPager2.ORIENTATION_HORIZONTAL:
                return child.canScrollHorizontally(direction);
            case ViewPager2.ORIENTATION_VERTICAL:
                return child.canScrollVertically(direction);
            default:
                throw new IllegalArgumentException();

        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleInterceptTouchEvent(ev);
        // Only the parents' intercept flag is adjusted here; whether this host intercepts is left
        // to FrameLayout.
        return super.onInterceptTouchEvent(ev);
    }

    private void handleInterceptTouchEvent(MotionEvent ev) {
        if (parentViewPager == null) return;

        int orientation = parentViewPager.getOrientation();

        // Nothing to do if the child cannot scroll along the pager's orientation
        if (!canChildScroll(orientation, -1f) && !canChildScroll(orientation, 1f)) return;

        // On touch down the parents are blocked at once, so the child keeps the gesture until its
        // direction is known.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialX = ev.getX();
            initialY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - initialX;
            float dy = ev.getY() - initialY;
            boolean isViewPagerHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL;
            // Movement along the pager's axis is halved, so with a horizontal pager a drag counts
            // as along the pager only when |dx| is more than twice |dy|. For example, dx 40 and dy
            // 10 give 20 against 10, which passes a slop of 16.
            float scaledDx = Math.abs(dx) * (isViewPagerHorizontal ? 0.5f : 1f);
            float scaledDy = Math.abs(dy) * (isViewPagerHorizontal ? 1f : 0.5f);

            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                if (isViewPagerHorizontal == (scaledDy > scaledDx)) {
                    // gesture is perpendicular to the pager, let the parents intercept
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else if (canChildScroll(orientation, isViewPagerHorizontal ? dx : dy)) {
                    // The child can still scroll in the drag's direction, so parents stay blocked;
                    // when it cannot, the pager may take over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
    }
}

// Stand-in for net.cachapa.expandablelayout.ExpandableLayout (library not served here). A FrameLayout that shows
// its content at full size when expanded and at zero height (or width, with android:orientation="horizontal")
// when collapsed, animating between the two. Layout attributes read: app:el_expanded (initial state, default
// collapsed), app:el_duration (animation length in ms, default 300), android:orientation.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * In this stub, app:el_parallax is ignored. The expansion is not kept in the saved instance state,
 * so a recreated layout starts again from el_expanded, unlike the library.
 */
public class ExpandableLayout extends FrameLayout {
    /** The states handed to OnExpansionUpdateListener. */
    public interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int duration = 300;
    private boolean horizontal;
    private float expansion;
    private int state;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            duration = attrs.getAttributeIntValue(APP_NS, "el_duration", duration);
            expansion = attrs.getAttributeBooleanValue(APP_NS, "el_expanded", false) ? 1 : 0;
            horizontal = attrs.getAttributeIntValue(ANDROID_NS, "orientation", LinearLayout.VERTICAL) == LinearLayout.HORIZONTAL;
        }
        state = expansion == 0 ? State.COLLAPSED : State.EXPANDED;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (horizontal) {
            setMeasuredDimension(Math.round(width * expansion), height);
        } else {
            setMeasuredDimension(width, Math.round(height * expansion));
        }
    }

    public boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setExpanded(boolean expand) {
        setExpanded(expand, true);
    }

    public void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded()) {
            return;
        }
        float target = expand ? 1 : 0;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            setExpansion(target);
            return;
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        // The animation uses ValueAnimator's default interpolator. The library uses
        // FastOutSlowInInterpolator unless another one is set.
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> setExpansion((float) animation.getAnimatedValue()));
        animator.start();
        // the state is known from the start of the animation on
        setState(expand ? State.EXPANDING : State.COLLAPSING);
    }

    public void toggle(boolean animate) {
        setExpanded(!isExpanded(), animate);
    }

    /** LinearLayout.VERTICAL or LinearLayout.HORIZONTAL: the direction the layout grows and shrinks in. */
    public void setOrientation(int orientation) {
        horizontal = orientation == LinearLayout.HORIZONTAL;
        requestLayout();
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    private void setExpansion(float fraction) {
        if (fraction == expansion && state != State.EXPANDING && state != State.COLLAPSING) {
            return;
        }
        int newState;
        if (fraction == 0) {
            newState = State.COLLAPSED;
        } else if (fraction == 1) {
            newState = State.EXPANDED;
        } else {
            newState = fraction < expansion ? State.COLLAPSING : State.EXPANDING;
        }
        expansion = fraction;
        requestLayout();
        setState(newState);
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onExpansionUpdate(expansion, state);
        }
    }
}

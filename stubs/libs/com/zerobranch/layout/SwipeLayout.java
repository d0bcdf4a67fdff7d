// Stand-in for com.zerobranch.layout.SwipeLayout (library not served here). A row whose last child is dragged
// sideways to reveal the children laid out under it: dragging it to the left uncovers the menu at the right
// edge (direction LEFT), whose width is the widest of the other children. A release past half the menu opens it,
// otherwise the row closes again.
package com.zerobranch.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeLayout extends FrameLayout {
    /** The direction of the swipe that opened the row. */
    public static final int LEFT = 1;

    public interface SwipeActionsListener {
        void onOpen(int direction, boolean isContinuous);

        void onClose();
    }

    private final ViewDragHelper dragHelper;
    private SwipeActionsListener listener;
    private boolean enabledSwipe = true;
    private boolean open;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                return enabledSwipe && child == draggedView();
            }

            @Override
            public int getViewHorizontalDragRange(@NonNull View child) {
                return menuWidth();
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                return Math.max(-menuWidth(), Math.min(0, left));
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                offset = left;
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                boolean toOpen = xvel < 0 || (xvel == 0 && -offset > menuWidth() / 2);
                dragHelper.settleCapturedViewAt(toOpen ? -menuWidth() : 0, releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_IDLE) {
                    settled();
                }
            }
        });
    }

    public void setOnActionsListener(SwipeActionsListener listener) {
        this.listener = listener;
    }

    public void setEnabledSwipe(boolean enabledSwipe) {
        this.enabledSwipe = enabledSwipe;
    }

    /**
     * Slides the row back over its menu.
     */
    public void close(boolean animated) {
        View dragged = draggedView();
        if (dragged == null) {
            return;
        }
        if (animated) {
            if (dragHelper.smoothSlideViewTo(dragged, 0, dragged.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
                return;
            }
        } else {
            dragHelper.abort();
            dragged.offsetLeftAndRight(-offset);
            offset = 0;
        }
        settled();
    }

    private void settled() {
        if (offset != 0 && offset == -menuWidth() && !open) {
            open = true;
            if (listener != null) {
                listener.onOpen(LEFT, false);
            }
        } else if (offset == 0 && open) {
            open = false;
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    private View draggedView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int menuWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            width = Math.max(width, getChildAt(i).getMeasuredWidth());
        }
        return width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View menu = getChildAt(i);
            // the menu sits at the right edge, under the dragged row
            menu.layout(width - menu.getMeasuredWidth(), menu.getTop(), width, menu.getTop() + menu.getMeasuredHeight());
        }
        View dragged = draggedView();
        if (dragged != null) {
            dragged.offsetLeftAndRight(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enabledSwipe && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabledSwipe) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}

/*
 * Scroll states drive the callbacks. Leaving idle cancels any pending search and calls
 * onScrollStarted once per scroll. Reaching idle calls onScrollFinished if a scroll was under way,
 * then posts a delayed search on the main looper that reports the nearest item through
 * onItemFound. Each post first cancels the previous one, so at most one search is pending.
 */
package co.velvovex.klassroom.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that, once the list has come to rest, finds the item whose centre is nearest the
 * list's centre (moved by the offset) and reports it after the given delay. A new scroll cancels a
 * pending report.
 */
public class KRMiddleItemFinder extends RecyclerView.OnScrollListener {

    public interface MiddleItemCallback {
        void onItemFound(int position);
        void onScrollFinished();
        void onScrollStarted();
    }

    private final LinearLayoutManager layoutManager;
    private final MiddleItemCallback callback;
    private final int offsetPx;
    private final int delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    /**
     * Pairs the callbacks: onScrollFinished follows only an onScrollStarted, and a second idle
     * doesn't repeat it. The search is still posted on every idle.
     */
    private boolean scrolling = false;

    public KRMiddleItemFinder(Context context, LinearLayoutManager layoutManager, MiddleItemCallback callback, int offsetPx, int delayMillis) {
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.offsetPx = offsetPx;
        this.delayMillis = delayMillis;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (scrolling) {
                scrolling = false;
                callback.onScrollFinished();
            }
            cancelPending();
            pending = () -> {
                // Cleared first, so a later cancelPending doesn't try to remove a runnable that
                // has already run.
                pending = null;
                int position = findMiddleItem();
                if (position != RecyclerView.NO_POSITION) {
                    callback.onItemFound(position);
                }
            };
            handler.postDelayed(pending, delayMillis);
        } else {
            // Dragging and settling both count as scrolling, so going from drag to fling calls
            // onScrollStarted only once.
            cancelPending();
            if (!scrolling) {
                scrolling = true;
                callback.onScrollStarted();
            }
        }
    }

    private void cancelPending() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    private int findMiddleItem() {
        boolean horizontal = layoutManager.getOrientation() == RecyclerView.HORIZONTAL;
        // With a height of 800 and offsetPx -100, the target is at 300 pixels.
        float middle = (horizontal ? layoutManager.getWidth() : layoutManager.getHeight()) / 2f + offsetPx;
        int found = RecyclerView.NO_POSITION;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null) {
                continue;
            }
            // Decorated bounds include the item decorations' offsets, so a child's centre takes
            // its spacing into account.
            float childMiddle = horizontal
                    ? (layoutManager.getDecoratedLeft(child) + layoutManager.getDecoratedRight(child)) / 2f
                    : (layoutManager.getDecoratedTop(child) + layoutManager.getDecoratedBottom(child)) / 2f;
            float distance = Math.abs(childMiddle - middle);
            // A strict comparison keeps the earlier child on a tie. With no children the result
            // stays NO_POSITION, and onItemFound isn't called.
            if (distance < best) {
                best = distance;
                found = layoutManager.getPosition(child);
            }
        }
        return found;
    }
}

// Stand-in for InfiniteViewPager (com.zanlabs.widget:infiniteviewpager, not served here): a ViewPager that, with an
// InfinitePagerAdapter, scrolls round and round its items, and can scroll on by itself every few seconds.
// getCurrentItem and setCurrentItem speak of the real items (0 to the item count - 1).
package com.zanlabs.widget.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager {
    private long autoScrollTime = 5000;
    private boolean autoScroll;
    private final Runnable scrollOn = new Runnable() {
        @Override
        public void run() {
            if (autoScroll && getAdapter() != null && getAdapter().getCount() > 1) {
                InfiniteViewPager.super.setCurrentItem(InfiniteViewPager.super.getCurrentItem() + 1, true);
            }
            if (autoScroll) {
                postDelayed(this, autoScrollTime);
            }
        }
    };

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        int items = itemCount();
        if (items > 1) {
            // start in the middle of the repeats, on the first item
            super.setCurrentItem(items * (InfinitePagerAdapter.LOOPS / 2), false);
        }
    }

    private int itemCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) adapter).getItemCount();
        }
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    public int getCurrentItem() {
        int items = itemCount();
        return items > 0 ? super.getCurrentItem() % items : super.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int items = itemCount();
        int current = super.getCurrentItem();
        // a position past the real items is already a pager position (the ViewPager's own page moves)
        super.setCurrentItem(items > 0 && item < items ? current - current % items + item : item, smoothScroll);
    }

    /** In milliseconds. */
    public void setAutoScrollTime(long autoScrollTime) {
        this.autoScrollTime = autoScrollTime;
    }

    public void startAutoScroll() {
        stopAutoScroll();
        autoScroll = true;
        postDelayed(scrollOn, autoScrollTime);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(scrollOn);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}

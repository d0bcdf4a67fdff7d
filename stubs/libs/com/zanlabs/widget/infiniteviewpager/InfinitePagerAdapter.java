// Stand-in for InfiniteViewPager (com.zanlabs.widget:infiniteviewpager, not served here): a pager adapter whose
// items repeat without end, so that an InfiniteViewPager can be scrolled round and round. Subclasses give the
// number of real items and their views (a view of a page that left the screen may come back as convertView).
package com.zanlabs.widget.infiniteviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class InfinitePagerAdapter extends PagerAdapter {
    /** How many times the items are repeated one after the other. */
    static final int LOOPS = 1000;

    private final Deque<View> recycled = new ArrayDeque<>();

    public abstract int getItemCount();

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public int getCount() {
        int count = getItemCount();
        return count > 1 ? count * LOOPS : count;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = getView(position % getItemCount(), recycled.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        recycled.push((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

/*
 * Lets subclasses supply plain Views as ViewPager pages: each page's key object is the view
 * itself, added to the container when created and removed when destroyed.
 */
package co.velvovex.klassroom.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class ViewPagerAdapter extends PagerAdapter {

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position, container);
		// A null view is not added and is returned as the page object.
		if (view != null)
			container.addView(view);
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	protected abstract View getView(int position, ViewGroup parent);
}

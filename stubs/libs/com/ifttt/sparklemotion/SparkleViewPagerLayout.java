// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): a FrameLayout holding a
// ViewPager (the one given in the layout, else one of its own) with the decors laid over it.
package com.ifttt.sparklemotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class SparkleViewPagerLayout extends FrameLayout {
    private ViewPager viewPager;

    public SparkleViewPagerLayout(Context context) {
        this(context, null);
    }

    public SparkleViewPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewPager && child != viewPager) {
                removeView(viewPager);
                viewPager = (ViewPager) child;
                return;
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}

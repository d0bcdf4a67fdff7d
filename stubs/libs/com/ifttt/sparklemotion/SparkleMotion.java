// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): runs animations on decors as
// the view pager of a SparkleViewPagerLayout scrolls. A decor is added over the pager and shown while the pager
// is on its page; each animation is driven by how far the scroll has gone through its page, and set to its end
// (or start) value when the pager moves past (or back before) that page.
package com.ifttt.sparklemotion;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SparkleMotion {
    private final SparkleViewPagerLayout layout;
    private final List<Decor> decors = new ArrayList<>();
    private final List<Decor> targets = new ArrayList<>();
    private final List<Animation> animations = new ArrayList<>();
    private int lastPosition;
    private float lastOffset;

    private SparkleMotion(SparkleViewPagerLayout layout) {
        this.layout = layout;
        lastPosition = layout.getViewPager().getCurrentItem();
        layout.getViewPager().addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrolled(position, positionOffset);
            }
        });
    }

    public static SparkleMotion with(SparkleViewPagerLayout layout) {
        return new SparkleMotion(layout);
    }

    public Animations animate(Animation... animations) {
        return new Animations(Arrays.asList(animations));
    }

    public class Animations {
        private final List<Animation> list;

        Animations(List<Animation> list) {
            this.list = list;
        }

        public void on(Decor decor) {
            if (!decors.contains(decor)) {
                decors.add(decor);
                layout.addView(decor.contentView);
            }
            for (Animation animation : list) {
                targets.add(decor);
                animations.add(animation);
                if (animation.page.contains(lastPosition)) {
                    animation.animate(decor.contentView, animation.page.fraction(lastPosition, lastOffset));
                } else if (lastPosition >= animation.page.end) {
                    animation.animate(decor.contentView, 1);
                }
            }
            decor.contentView.setVisibility(decor.page.contains(lastPosition) ? View.VISIBLE : View.GONE);
        }
    }

    private void scrolled(int position, float offset) {
        for (Decor decor : decors) {
            decor.contentView.setVisibility(decor.page.contains(position) ? View.VISIBLE : View.GONE);
        }
        // animations whose pages were left since the last scroll get their end (or start) value first
        for (int i = 0; i < animations.size(); i++) {
            Animation animation = animations.get(i);
            if (animation.page.contains(lastPosition) && !animation.page.contains(position)) {
                animation.animate(targets.get(i).contentView, position >= animation.page.end ? 1 : 0);
            }
        }
        for (int i = 0; i < animations.size(); i++) {
            Animation animation = animations.get(i);
            if (animation.page.contains(position)) {
                animation.animate(targets.get(i).contentView, animation.page.fraction(position, offset));
            }
        }
        lastPosition = position;
        lastOffset = offset;
    }
}

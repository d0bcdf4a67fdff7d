// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): a change of a view that
// follows the scroll of a view pager through its Page. onAnimate gets the displacement of the page being left
// (0 down to -1, shaped by the interpolator) and of the page coming in (1 down to 0).
package com.ifttt.sparklemotion;

import android.view.View;
import android.view.animation.Interpolator;

public abstract class Animation {
    final Page page;
    private Interpolator interpolator;

    public Animation(Page page) {
        this.page = page;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    void animate(View view, float fraction) {
        float shaped = interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
        onAnimate(view, -shaped, 1 - shaped);
    }

    public abstract void onAnimate(View view, float currentDisplacement, float nextDisplacement);
}

// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): fades a view from inAlpha
// to outAlpha over its page.
package com.ifttt.sparklemotion.animations;

import android.view.View;

import com.ifttt.sparklemotion.Animation;
import com.ifttt.sparklemotion.Page;

public class AlphaAnimation extends Animation {
    private final float inAlpha;
    private final float outAlpha;

    public AlphaAnimation(Page page, float inAlpha, float outAlpha) {
        super(page);
        this.inAlpha = inAlpha;
        this.outAlpha = outAlpha;
    }

    @Override
    public void onAnimate(View view, float currentDisplacement, float nextDisplacement) {
        view.setAlpha(inAlpha + Math.abs(currentDisplacement) * (outAlpha - inAlpha));
    }
}

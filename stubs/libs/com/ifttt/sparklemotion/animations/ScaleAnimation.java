// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): scales a view from
// (inScaleX, inScaleY) to (outScaleX, outScaleY) over its page.
package com.ifttt.sparklemotion.animations;

import android.view.View;

import com.ifttt.sparklemotion.Animation;
import com.ifttt.sparklemotion.Page;

public class ScaleAnimation extends Animation {
    private final float inScaleX;
    private final float inScaleY;
    private final float outScaleX;
    private final float outScaleY;

    public ScaleAnimation(Page page, float inScaleX, float inScaleY, float outScaleX, float outScaleY) {
        super(page);
        this.inScaleX = inScaleX;
        this.inScaleY = inScaleY;
        this.outScaleX = outScaleX;
        this.outScaleY = outScaleY;
    }

    @Override
    public void onAnimate(View view, float currentDisplacement, float nextDisplacement) {
        float fraction = Math.abs(currentDisplacement);
        view.setScaleX(inScaleX + fraction * (outScaleX - inScaleX));
        view.setScaleY(inScaleY + fraction * (outScaleY - inScaleY));
    }
}

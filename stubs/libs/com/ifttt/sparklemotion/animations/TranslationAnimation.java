// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): moves a view from
// (inX, inY) to (outX, outY) over its page, in pixels when absolute, else in fractions of the view's size.
package com.ifttt.sparklemotion.animations;

import android.view.View;

import com.ifttt.sparklemotion.Animation;
import com.ifttt.sparklemotion.Page;

public class TranslationAnimation extends Animation {
    private final float inX;
    private final float inY;
    private final float outX;
    private final float outY;
    private final boolean absolute;

    public TranslationAnimation(Page page, float inX, float inY, float outX, float outY, boolean absolute) {
        super(page);
        this.inX = inX;
        this.inY = inY;
        this.outX = outX;
        this.outY = outY;
        this.absolute = absolute;
    }

    @Override
    public void onAnimate(View view, float currentDisplacement, float nextDisplacement) {
        float fraction = Math.abs(currentDisplacement);
        float x = inX + fraction * (outX - inX);
        float y = inY + fraction * (outY - inY);
        view.setTranslationX(absolute ? x : x * view.getWidth());
        view.setTranslationY(absolute ? y : y * view.getHeight());
    }
}

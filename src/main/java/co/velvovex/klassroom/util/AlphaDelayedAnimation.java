/*
 * Fades a pager page's view by scroll displacement: it stays fully transparent until the page is
 * more than half displaced, then takes an opacity interpolated linearly between the two given
 * alphas.
 */
package co.velvovex.klassroom.util;

import android.view.View;

import com.ifttt.sparklemotion.Animation;
import com.ifttt.sparklemotion.Page;

/**
 * Animate the views opacity from inAlpha to outAlpha when the displacement is larger than 50%.
 */
public class AlphaDelayedAnimation extends Animation {
    private float mInAlpha, mOutAlpha;

    public AlphaDelayedAnimation(Page page, float inAlpha, float outAlpha) {
        super(page);
        mInAlpha = inAlpha;
        mOutAlpha = outAlpha;
    }

    @Override
    public void onAnimate(View view, float currentDisplacement, float nextDisplacement) {
        float displacementPositive = Math.abs(currentDisplacement);
        if (displacementPositive > 0.5f) {
            // Example: inAlpha 1, outAlpha 0 and displacement -0.8 give 1 + 0.8 * (0 - 1) = 0.2.
            view.setAlpha(mInAlpha + displacementPositive * (mOutAlpha - mInAlpha));
        } else {
            view.setAlpha(0f);
        }
    }
}

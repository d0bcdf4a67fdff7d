package co.velvovex.klassroom.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Unit conversions with the device's display metrics. An int in dp gives whole pixels, truncated:
 * 31 dp at density 2.625 gives 81 px.
 */
public class MetricsHelper {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        return (int) dpToPx((float) dp);
    }

    public static float spToPx(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public static float pxToSp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }
}

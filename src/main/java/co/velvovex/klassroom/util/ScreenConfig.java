package co.velvovex.klassroom.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen class and size. A screen whose smallest width is 600 dp or more counts as a tablet.
 */
public class ScreenConfig {

    private static final int TABLET_MIN_WIDTH_DP = 600;

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    /**
     * {width, height} of the window in pixels, in the current orientation.
     */
    public static int[] getWindowSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}

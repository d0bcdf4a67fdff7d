package co.velvovex.klassroom.util;

import android.content.Context;

public class DimensionUtil {

    /**
     * Rounded to the nearest pixel: 28 dp at density 2.625 gives 74 px.
     */
    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

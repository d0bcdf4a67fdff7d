/*
 * Uses reflection to find a notch-size utility class through the context's class loader, and turns
 * its reported size into a screen rectangle. Both methods load the same class. Any failure is
 * recorded to Crashlytics and yields false or an empty array.
 */
package co.velvovex.klassroom.util.cutout

import android.content.Context
import android.graphics.Rect
import co.velvovex.klassroom.util.ScreenConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics

class HuaweiCutout(val context: Context) {

    companion object {
        fun hasCutout(context: Context): Boolean {

            return try {
                val classLoader = context.classLoader
                val cls = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                val hasNotchInScreen = cls.getMethod("hasNotchInScreen")
                // A null or non-Boolean result fails the cast and ends in the catch, returning
                // false.
                hasNotchInScreen.invoke(cls) as Boolean
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                false
            }
        }

        fun getCutout(context: Context): Array<Rect> {
            // This empty array is returned whenever loading, invoking or casting fails.
            val ret = arrayOf<Rect>()
            return try {
                val classLoader = context.classLoader
                val cls = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                val get = cls.getMethod("getNotchSize")
                // Index 0 is read as width and index 1 as height; a shorter array throws and the
                // empty array is returned.
                val ints = get.invoke(cls) as IntArray
                val width = ints[0]
                val height = ints[1]

                // The notch is centered horizontally at the top of the screen
                val left = (ScreenConfig.getWindowSize(context)[0] - width) shr 1
                // Example: window width 1080, notch width 200 gives left = 880 shr 1 = 440, so the
                // rect spans 440..640 across and 0..height down.
                val rt = Rect(
                    left,
                    0,
                    width + left,
                    height
                )
                arrayOf(rt)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                ret
            }
        }
    }
}

/*
 * Detects a notch through a package-manager system feature and reads its bounds from a property
 * string holding four integers. Failures are recorded to Crashlytics and produce false or an empty
 * array.
 */
package co.velvovex.klassroom.util.cutout

import android.content.Context
import android.graphics.Rect
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class OppoCutout {

    companion object {
        fun hasCutout(context: Context): Boolean {
            return try {
                context.packageManager
                    .hasSystemFeature("com.oppo.feature.screen.heteromorphism")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                false
            }
        }

        @Throws(Throwable::class)
        fun getCutout(context: Context): Array<Rect> {
            val ret = arrayOf<Rect>()
            return try {
                val property =
                    System.getProperty("ro.oppo.screen.heteromorphism")
                val splits =
                    property!!.split("[,:]".toRegex()).toTypedArray()
                var ints: IntArray? = IntArray(splits.size)
                try {
                    for (i in splits.indices) {
                        ints!![i] = splits[i].toInt()
                    }
                } catch (e: NumberFormatException) {
                    // A non-numeric piece sets ints to null, so the check below returns the empty
                    // array.
                    ints = null
                }
                // Exactly four numbers are accepted, read in left, top, right, bottom order.
                if (ints == null || ints.size != 4) {
                    return ret
                }
                val rt = Rect()
                rt.left = ints[0]
                rt.top = ints[1]
                rt.right = ints[2]
                rt.bottom = ints[3]
                arrayOf(rt)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                ret
            }
        }
    }
}

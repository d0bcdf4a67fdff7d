/*
 * Decides from a system property whether a notch exists. It takes the notch size from two platform
 * dimen resources and places the notch horizontally centered at the top of the screen. Failures
 * are recorded to Crashlytics and yield false or an empty array.
 */
package co.velvovex.klassroom.util.cutout

import android.content.Context
import android.graphics.Rect
import co.velvovex.klassroom.util.ScreenConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class XiaomiCutout {

    companion object {
        fun hasCutout(): Boolean {
            return try {
                // A missing property returns null, which fails the non-null String declaration and
                // ends in the catch as false. Only the exact value "1" counts as a notch.
                val property: String = System.getProperty("ro.miui.notch")
                val ret = property == "1"
                ret
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                false
            }
        }

        fun getCutout(context: Context): Array<Rect> {
            val ret = arrayOf<Rect>()
            return try {
                val resources = context.resources
                val resourceId = resources!!.getIdentifier("notch_width", "dimen", "android")
                val resourceId2 = resources.getIdentifier("notch_height", "dimen", "android")
                // An identifier of 0 means the resource is absent, so no rect is produced if
                // either one is missing.
                if (resourceId <= 0 || resourceId2 <= 0) {
                    ret
                } else {
                    val width = resources.getDimensionPixelSize(resourceId)
                    val height = resources.getDimensionPixelSize(resourceId2)
                    // The notch is centered horizontally at the top of the screen
                    val left = (ScreenConfig.getWindowSize(context)[0] - width) shr 1
                    // Example: window width 1080, notch width 560 gives left = 520 shr 1 = 260, so
                    // the rect spans 260..820 across and 0..height down.
                    val rt = Rect(
                        left,
                        0,
                        width + left,
                        height
                    )
                    arrayOf(rt)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                ret
            }
        }
    }
}

/*
 * Detects a cutout by reflectively calling a feature query on a platform-specific class. It
 * reports the cutout as a top inset equal to the system status bar height. Errors are recorded to
 * Crashlytics.
 */
package co.velvovex.klassroom.util.cutout

import android.content.Context
import android.graphics.Rect
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class VivoCutout {

    companion object {
        fun hasCutout(context: Context): Boolean {
            val ret = false
            return try {
                val classLoader = context.classLoader
                val ftFeature = classLoader.loadClass("android.util.FtFeature")
                // The first declared method whose name matches, ignoring case, decides the result;
                // if none matches, the loop ends and false is returned.
                for (method in ftFeature.declaredMethods) {
                    if (method.name.equals("isFeatureSupport", ignoreCase = true)) {
                        // Two feature codes are checked in turn, and true from either one counts
                        // as a cutout.
                        return if (method.invoke(ftFeature, 0x00000020) as Boolean) {
                            true
                        } else {
                            method.invoke(ftFeature, 0x00000008) as Boolean
                        }
                    }
                }
                ret
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                ret
            }
        }

        fun getCutout(context: Context): Array<Rect> {
            return try {
                var result = 0
                val resource = context.resources
                val resourceId =
                    resource!!.getIdentifier("status_bar_height", "dimen", "android")
                // getIdentifier returns 0 when the resource is absent, so result stays 0 and the
                // rect is all zeros.
                if (resourceId > 0) {
                    result = resource.getDimensionPixelSize(resourceId)
                }
                // Only top is set, so a 72 px status bar gives Rect(0, 72, 0, 0), an inset rather
                // than cutout bounds.
                val rt = Rect(0, result, 0, 0)
                arrayOf(rt)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // Unlike the other helpers, failure here returns one zero rect rather than an
                // empty array.
                arrayOf(Rect(0, 0, 0, 0))
            }
        }
    }
}

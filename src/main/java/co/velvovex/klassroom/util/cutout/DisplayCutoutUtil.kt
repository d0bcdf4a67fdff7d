/*
 * Reports whether the screen has a cutout and returns its bounds as rectangles. On API 28 and
 * above it reads the view's root window insets; on older versions it matches Build.MANUFACTURER,
 * ignoring case, and hands off to one of the four helper companions in this package. Both methods
 * check in the same order: platform version, then manufacturer, then a fallback that records a
 * KRException to Crashlytics. No state is kept between calls.
 */
package co.velvovex.klassroom.util.cutout

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import co.velvovex.klassroom.sdk.klassroom.exception.KRException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.jvm.Throws

open class DisplayCutoutUtil {

    companion object {

        @JvmStatic
        fun hasCutout(context: Context, view: View): Boolean {
            var has = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // rootWindowInsets is null until the view is attached, so a detached view reads as
                // having no cutout on these versions.
                return view.rootWindowInsets?.displayCutout != null
            }
            // An unlisted manufacturer reaches the else branch, which records a non-fatal error
            // and leaves has false.
            val manufacturer = Build.MANUFACTURER
            if (manufacturer.equals("xiaomi", ignoreCase = true)) {
                has = XiaomiCutout.hasCutout()
            } else if (manufacturer.equals("oppo", ignoreCase = true)) {
                has = OppoCutout.hasCutout(context)
            } else if (manufacturer.equals("vivo", ignoreCase = true)) {
                has = VivoCutout.hasCutout(context)
            } else if (manufacturer.equals("huawei", ignoreCase = true) || manufacturer.equals(
                    "honor",
                    ignoreCase = true
                )
            ) {
                has = HuaweiCutout.hasCutout(context)
            } else {
                FirebaseCrashlytics.getInstance()
                    .recordException(KRException("Cutout: no option for this device"))
            }
            return has
        }

        @Throws(Throwable::class)
        @JvmStatic
        fun getCutout(context: Context, view: View): Array<Rect> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val cutoutRect = Rect()
                cutoutRect.bottom = 0
                cutoutRect.top = 0
                cutoutRect.left = 0
                cutoutRect.right = 0
                // This rect holds safe insets, which are distances from each screen edge, not the
                // cutout's own coordinates that some helpers return; e.g. a 90 px top notch gives
                // top = 90 and the other sides 0.
                if (hasCutout(context, view)) {
                    cutoutRect.bottom = view.rootWindowInsets?.displayCutout?.safeInsetBottom ?: 0
                    cutoutRect.top = view.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
                    cutoutRect.left = view.rootWindowInsets?.displayCutout?.safeInsetLeft ?: 0
                    cutoutRect.right = view.rootWindowInsets?.displayCutout?.safeInsetRight ?: 0
                }
                // This path always returns exactly one rect, all zeros when there is no cutout or
                // the view is detached.
                return arrayOf(cutoutRect)
            }
            val manufacturer = Build.MANUFACTURER
            if (manufacturer.equals("xiaomi", ignoreCase = true)) {
                return XiaomiCutout.getCutout(context)
            } else if (manufacturer.equals("oppo", ignoreCase = true)) {
                return OppoCutout.getCutout(context)
            } else if (manufacturer.equals("vivo", ignoreCase = true)) {
                return VivoCutout.getCutout(context)
            } else if (manufacturer.equals("huawei", ignoreCase = true) || manufacturer.equals(
                    "honor",
                    ignoreCase = true
                )
            ) {
                // Helpers may return an empty array when their lookup fails, so callers cannot
                // assume index 0 exists.
                return HuaweiCutout.getCutout(context)
            } else {
                FirebaseCrashlytics.getInstance()
                    .recordException(KRException("Cutout: no option for this device"))
                // An unknown manufacturer yields a single zero rect rather than an empty array.
                return arrayOf(Rect(0, 0, 0, 0))
            }
        }
    }
}

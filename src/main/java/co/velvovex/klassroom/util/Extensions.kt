package co.velvovex.klassroom.util

import android.view.View

/**
 * Disables the view and enables it again after ms milliseconds, e.g. against double taps.
 */
fun View.disableForTime(ms: Long) {
    isEnabled = false
    postDelayed({ isEnabled = true }, ms)
}

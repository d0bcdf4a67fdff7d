package co.velvovex.klassroom.player.music.lib.util

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05".
 */
fun formatTimeInMillisToString(millis: Long): String {
    val seconds = millis / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
}

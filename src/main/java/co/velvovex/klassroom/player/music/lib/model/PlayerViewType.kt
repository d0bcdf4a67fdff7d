package co.velvovex.klassroom.player.music.lib.model

/**
 * How the audio player shows on phones: over the screens, or fixed in the navigation header.
 */
enum class PlayerViewType {
    FLOATING,
    STICKY
}

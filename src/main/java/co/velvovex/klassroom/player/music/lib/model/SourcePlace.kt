package co.velvovex.klassroom.player.music.lib.model

/**
 * Where an audio attachment was played from; "show in app" opens that place again.
 */
enum class SourcePlace {
    KLASS,
    KLASSWORK,
    CHAT
}

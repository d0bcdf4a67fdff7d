package co.velvovex.klassroom.player.music.lib.model

import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment

/**
 * A song of the player: the audio attachment it plays and the klass, klasswork, chat and post or
 * message it was started from. The subclass keeps the constructor values under their own names.
 */
open class ASong(
    id: String,
    songName: String?,
    albumArt: String?,
    artistName: String?,
    path: String,
    type: Int,
    duration: String?,
    sourceP: SourcePlace,
    klassworkId: String?,
    klassId: String?,
    chatId: String?,
    attach: KRAttachment?,
    postId: String?
) {
    val songId: String = id
    val sourcePlace: SourcePlace = sourceP
    val klassworkID: String? = klassworkId
    val klassID: String? = klassId
    val chatID: String? = chatId
    val postID: String? = postId
    val attachment: KRAttachment? = attach

    // Read as a property from Kotlin and through getTitle() from Java and the playlist adapter.
    val title: String? = songName
        @JvmName("title") get

    fun getTitle(): String? = title
}

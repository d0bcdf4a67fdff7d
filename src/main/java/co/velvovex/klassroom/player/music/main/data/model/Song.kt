package co.velvovex.klassroom.player.music.main.data.model

import android.os.Parcelable
import co.velvovex.klassroom.player.music.lib.model.ASong
import co.velvovex.klassroom.player.music.lib.model.SourcePlace
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment
import kotlinx.android.parcel.Parcelize

/**
 * Data-class equality compares every constructor property, so two songs with the same id but a
 * different path, chat or klass id are unequal, and both can enter the playlist.
 */
@Parcelize
data class Song(
        var id: String = "",
        var songName: String? = "",
        var path: String = "",
        var artistName: String? = "",
        var albumArt: String? = "",
        var duration: String? = "",
        var type: Int = 0,
        var sourceP: SourcePlace = SourcePlace.KLASS,
        var klassworkId: String?="",
        var klassId: String? = "",
        var chatId: String? = "",
        var attach: KRAttachment? = null,
        val postId: String?=""
) : ASong(id = id, songName = songName, albumArt = albumArt, artistName = artistName,path = path,type = type,
        duration = duration,sourceP = sourceP, klassworkId = klassworkId, klassId = klassId, chatId = chatId, attach = attach, postId = postId),Parcelable

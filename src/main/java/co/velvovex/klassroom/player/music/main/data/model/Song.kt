/*
 * Carries one song's metadata into ASong and across parcels: writeToParcel packs all thirteen
 * constructor values into one array, and CREATOR reads that array back and rebuilds the Song by
 * casting each slot by position.
 */
package co.velvovex.klassroom.player.music.main.data.model

import android.os.Parcel
import android.os.Parcelable
import co.velvovex.klassroom.player.music.lib.model.ASong
import co.velvovex.klassroom.player.music.lib.model.SourcePlace
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment

/**
 * As a data class, equality compares every constructor value, which is what the playlist's
 * duplicate check in saveSongData relies on.
 */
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
        duration = duration,sourceP = sourceP, klassworkId = klassworkId, klassId = klassId, chatId = chatId, attach = attach, postId = postId),Parcelable {
    override fun describeContents() = 0
    /**
     * The array order is the parcel format, so adding or reordering a field here must be matched
     * by the indices read in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeValue(arrayOf(id, songName, path, artistName, albumArt, duration, type, sourceP, klassworkId, klassId, chatId, attach, postId))
    companion object CREATOR : Parcelable.Creator<Song> {
        override fun createFromParcel(source: Parcel) = (source.readValue(Song::class.java.classLoader) as Array<*>).let {
            // Each cast must match the type written at that index, or reading the parcel throws
            // ClassCastException.
            Song(it[0] as String, it[1] as String?, it[2] as String, it[3] as String?, it[4] as String?, it[5] as String?, it[6] as Int,
                    it[7] as SourcePlace, it[8] as String?, it[9] as String?, it[10] as String?, it[11] as KRAttachment?, it[12] as String?)
        }
        override fun newArray(size: Int) = arrayOfNulls<Song>(size)
    }
}

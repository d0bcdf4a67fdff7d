package co.velvovex.klassroom.player.music.main.presentation.playlist

import co.velvovex.klassroom.player.music.main.data.model.Song

/**
 * Told when a song other than the current one is tapped in the playlist.
 */
interface OnPlaylistAdapterListener {
    fun playSong(song: Song, songs: ArrayList<Song>)
}

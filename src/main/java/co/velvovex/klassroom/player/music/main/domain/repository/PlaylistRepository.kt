package co.velvovex.klassroom.player.music.main.domain.repository

import co.velvovex.klassroom.player.music.main.data.model.Song

/**
 * The songs the player can move through with next and previous.
 */
interface PlaylistRepository {
    fun getSongs(): List<Song>

    fun saveSongData(song: Song)

    fun delete(song: Song)
}

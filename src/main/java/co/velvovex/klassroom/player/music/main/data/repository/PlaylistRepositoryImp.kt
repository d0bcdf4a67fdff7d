/*
 * Holds one process-wide, in-memory song list: getPlayListRepository creates the instance on its
 * first call, and saveSongData adds a song only when no equal one is already present.
 */
package co.velvovex.klassroom.player.music.main.data.repository

import co.velvovex.klassroom.player.music.main.data.model.Song
import co.velvovex.klassroom.player.music.main.domain.repository.PlaylistRepository

class PlaylistRepositoryImp(var isSingleAudioInList: Boolean) :
    PlaylistRepository {
    val playlistData: ArrayList<Song> = arrayListOf()

    override fun getSongs(): List<Song> {
        // Returns the backing list itself, so callers see later additions and removals.
        return playlistData
    }

    override fun saveSongData(song: Song) {
        if (!playlistData.contains(song))
            playlistData.add(song)
    }

    override fun delete(song: Song) {
        playlistData.remove(song)
    }

    companion object {
        private var mInstance: PlaylistRepository? = null
        private val TAG = PlaylistRepository::class.java.name

        @Synchronized
        fun getPlayListRepository(isSingleAudioInList: Boolean = false): PlaylistRepository {
            if (mInstance == null) {
                mInstance =
                    PlaylistRepositoryImp(isSingleAudioInList)
            }
            return mInstance as PlaylistRepository
        }
    }
}

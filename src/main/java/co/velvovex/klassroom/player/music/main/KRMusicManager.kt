package co.velvovex.klassroom.player.music.main

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import co.velvovex.klassroom.player.music.lib.SongPlayerViewModel
import co.velvovex.klassroom.player.music.lib.model.SourcePlace
import co.velvovex.klassroom.player.music.lib.util.formatTimeInMillisToString
import co.velvovex.klassroom.player.music.main.data.model.Song
import co.velvovex.klassroom.player.music.main.data.repository.PlaylistRepositoryImp
import co.velvovex.klassroom.sdk.klassroom.KRClient
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment

/**
 * Plays the audio attachments of the app through one MediaPlayer. Every audio view adds its
 * attachment to the playlist; next and previous move through it in that order. The state goes
 * to songPlayerViewModel, which the player views observe.
 */
class KRMusicManager(private val context: Context) {
    val songPlayerViewModel = SongPlayerViewModel()

    private val playlist = PlaylistRepositoryImp.getPlayListRepository()
    private var mediaPlayer: MediaPlayer? = null
    private var isPrepared = false
    private val handler = Handler(Looper.getMainLooper())

    // Publishes the position twice a second while playing.
    private val positionUpdater = object : Runnable {
        override fun run() {
            updatePosition()
            if (mediaPlayer?.isPlaying == true) handler.postDelayed(this, 500)
        }
    }

    /**
     * Adds the attachment to the playlist once; an attachment already there is left as it is.
     */
    fun addSongs(attachment: KRAttachment, sourcePlace: SourcePlace, feedID: String?, chatID: String?, messageID: String?) {
        if (getSongById(attachment.id) != null) return
        playlist.saveSongData(
            Song(
                id = attachment.id,
                songName = attachment.name,
                path = attachment.url ?: "",
                sourceP = sourcePlace,
                klassworkId = feedID,
                klassId = attachment.klassID,
                chatId = chatID,
                attach = attachment,
                postId = messageID
            )
        )
    }

    fun getSongById(id: String?): Song? {
        return playlist.getSongs().firstOrNull { it.songId == id }
    }

    /**
     * Starts the song from the beginning; the song on the player before becomes the old one.
     */
    fun play(song: Song) {
        release()
        songPlayerViewModel.setSong(song, sourcePlaceName(song))
        songPlayerViewModel.setVisibilityUpdate(true)
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setOnPreparedListener {
                isPrepared = true
                songPlayerViewModel.setDuration(it.duration, formatTimeInMillisToString(it.duration.toLong()))
                start()
            }
            player.setOnCompletionListener { onCompletion() }
            player.setDataSource(context, Uri.parse(song.path))
            player.prepareAsync()
        } catch (e: Exception) {
            // An audio that cannot be opened leaves the player stopped.
            release()
            songPlayerViewModel.setStopped()
        }
    }

    /**
     * Pauses or resumes the song on the player; a stopped song starts again.
     */
    fun toggle() {
        val player = mediaPlayer
        if (player == null) {
            (songPlayerViewModel.song as? Song)?.let { play(it) }
        } else if (isPrepared) {
            if (player.isPlaying) {
                player.pause()
                handler.removeCallbacks(positionUpdater)
                songPlayerViewModel.setPlaying(false)
            } else {
                start()
            }
        }
    }

    /**
     * Ends playback and hides the player.
     */
    fun stop() {
        release()
        songPlayerViewModel.setStopped()
        songPlayerViewModel.setVisibilityUpdate(false)
    }

    fun next() {
        val songs = playlist.getSongs()
        val index = songs.indexOfFirst { it == songPlayerViewModel.song }
        if (index >= 0 && index + 1 < songs.size) play(songs[index + 1])
    }

    fun previous() {
        val songs = playlist.getSongs()
        val index = songs.indexOfFirst { it == songPlayerViewModel.song }
        if (index > 0) play(songs[index - 1])
    }

    /**
     * Position in milliseconds, as the seek bars hold it.
     */
    fun seekTo(position: Long) {
        val player = mediaPlayer ?: return
        if (!isPrepared) return
        player.seekTo(position.toInt())
        updatePosition()
    }

    private fun start() {
        mediaPlayer?.start()
        songPlayerViewModel.setPlaying(true)
        handler.removeCallbacks(positionUpdater)
        handler.post(positionUpdater)
    }

    // The next song of the playlist follows; after the last one the player stays on it, stopped
    // at the start.
    private fun onCompletion() {
        handler.removeCallbacks(positionUpdater)
        val songs = playlist.getSongs()
        val index = songs.indexOfFirst { it == songPlayerViewModel.song }
        if (index >= 0 && index + 1 < songs.size) {
            play(songs[index + 1])
        } else {
            mediaPlayer?.seekTo(0)
            updatePosition()
            songPlayerViewModel.setStopped()
        }
    }

    private fun updatePosition() {
        val player = mediaPlayer ?: return
        val position = player.currentPosition
        val left = (player.duration - position).coerceAtLeast(0)
        songPlayerViewModel.setPosition(
            position,
            formatTimeInMillisToString(position.toLong()),
            formatTimeInMillisToString(left.toLong())
        )
    }

    private fun release() {
        handler.removeCallbacks(positionUpdater)
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
    }

    private fun sourcePlaceName(song: Song): String {
        val client = KRClient.getInstance()
        return when (song.sourcePlace) {
            SourcePlace.CHAT -> client.chats[song.chatID]?.name
            else -> client.klasses[song.klassID]?.name
        } ?: ""
    }
}

/*
 * Lists songs in a RecyclerView. Each row has a title, a cover that starts or toggles playback,
 * and a play/pause icon kept in step with the shared song player view model. Every bind removes
 * the row's previous LiveData observers and adds new ones for its current song. This stops a
 * recycled row from reacting for the song it held before. A tap on a cover either toggles the
 * current song through the music manager or asks the listener to play the tapped song with the
 * whole list.
 */
package com.android.musicplayer.presentation.playlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.player.music.lib.model.ASong
import co.velvovex.klassroom.player.music.main.data.model.Song
import co.velvovex.klassroom.player.music.main.presentation.playlist.OnPlaylistAdapterListener
import co.velvovex.klassroom.views.image_view.KRColorImageView
import co.velvovex.klassroom.views.text_view.KRTextView
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.properties.Delegates

class PlaylistAdapter(val mListener: OnPlaylistAdapterListener, val owner: LifecycleOwner) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every assignment redraws the whole list, even when the new list equals the old one.
     */
    var songs: List<Song> by Delegates.observable(emptyList()) { _, _, _ -> notifyDataSetChanged() }

    inner class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The observers are kept per holder so the next bind can remove them. Without this, a
         * recycled row would gather observers that each check an older song.
         */
        private var oldPlayerObserver: Observer<ASong>? = null
        private var isPlayObserver: Observer<Boolean>? = null

        fun onBind(song: Song) {
            itemView.findViewById<KRTextView>(R.id.txtMusicTitle).setText(song.getTitle() ?: "")

            val vmSongPlayer = KlassroomManager.getInstance().musicManager.songPlayerViewModel
            oldPlayerObserver?.let { vmSongPlayer.oldPlayerData.removeObserver(it) }
            // Any emission of oldPlayerData resets this row to the play icon, but only while its
            // song is the current one.
            val newOldPlayerObserver = Observer<ASong>{
                    if (isCurrentSong(song))
                        setPlayButton()
            }
            oldPlayerObserver = newOldPlayerObserver
            // The observer lives until the next bind removes it or the owner is destroyed.
            // LiveData hands it the latest value as soon as the owner is active.
            vmSongPlayer.oldPlayerData.observe(owner, newOldPlayerObserver)
            isPlayObserver?.let { vmSongPlayer.isPlayData.removeObserver(it) }
            val newIsPlayObserver = Observer<Boolean>{ playing ->
                if (isCurrentSong(song)) {
                    if (playing)
                        setPauseButton()
                    else
                        setPlayButton()
                }
            }
            isPlayObserver = newIsPlayObserver
            vmSongPlayer.isPlayData.observe(owner, newIsPlayObserver)

            // A null play state counts as not playing. Any other song gets the play icon, as a
            // recycled row may still show the pause icon of the song it held before.
            if (isCurrentSong(song) && vmSongPlayer.isPlayData.value == true)
                setPauseButton()
            else
                setPlayButton()

            itemView.findViewById<CircleImageView>(R.id.imgMusicCover).setOnClickListener {
                // A tap on the current song pauses or resumes it. Any other song is passed to the
                // listener along with the full list.
                if (isCurrentSong(song))
                    KlassroomManager.getInstance().musicManager.toggle()
                else
                    mListener.playSong(song, songs as ArrayList<Song>);
            }
        }

        internal fun setPauseButton() {
            itemView.findViewById<KRColorImageView>(R.id.imgPlayPause).setImageResource(R.drawable.ic_pause_white)
        }

        internal fun setPlayButton() {
            itemView.findViewById<KRColorImageView>(R.id.imgPlayPause).setImageResource(R.drawable.ic_play_white)
        }

        /**
         * The check compares with ==, so Song's equals decides the match, and a null player value
         * matches no song.
         */
        fun isCurrentSong(song: Song): Boolean {
            return (song == KlassroomManager.getInstance().musicManager.songPlayerViewModel.playerData.value)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_song, parent, false)
        return SongViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates SongViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SongViewHolder).onBind(getItem(position))
    }

    /**
     * The position must be within songs, otherwise get throws.
     */
    private fun getItem(position: Int): Song {
        return songs.get(position)
    }

    override fun getItemCount(): Int {
        return songs.size
    }
}

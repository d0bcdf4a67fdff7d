/*
 * Builds the sheet in code: a vertical LinearLayout with the big player view on top and a
 * RecyclerView for the playlist below. onCreateView creates both views and keeps the list in a
 * field, and onViewCreated, which runs after it, gives that list an adapter filled from the shared
 * playlist repository. A tapped song goes through playSong to the app-wide music manager. The
 * player's mode change ends in dismiss.
 */
package co.velvovex.klassroom.player.music.main.presentation.playlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.player.music.lib.model.PlayerViewType
import co.velvovex.klassroom.player.music.main.data.model.Song
import co.velvovex.klassroom.player.music.main.data.repository.PlaylistRepositoryImp
import co.velvovex.klassroom.views.KRBottomMusicPlayerView
import com.android.musicplayer.presentation.playlist.PlaylistAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet opened from the mini player of the navigation header: the big player above the
 * playlist. It closes when the player switches its mode or opens the song's place.
 */
class KRBottomDialogMusicFragment : BottomSheetDialogFragment(), OnPlaylistAdapterListener,
    KRBottomMusicPlayerView.BottomDialogListener {

    /**
     * Set in onCreateView and read in onViewCreated, so lateinit relies on that order; reading it
     * before onCreateView throws.
     */
    private lateinit var playlistView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL

        // The player observes with the activity as lifecycle owner, so it gets the activity.
        val playerView = KRBottomMusicPlayerView(requireContext())
        // The fragment itself is the BottomDialogListener, so the player's mode change reaches
        // onStateChanged below.
        playerView.initForBottomFragment(requireActivity(), this)
        layout.addView(playerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // The list gets its layout manager here but its adapter only in onViewCreated, once the
        // view exists.
        playlistView = RecyclerView(requireContext())
        playlistView.layoutManager = LinearLayoutManager(requireContext())
        layout.addView(playlistView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = PlaylistAdapter(this, viewLifecycleOwner)
        // The same repository object that KRMusicManager reads for next and previous, so the sheet
        // lists songs in the order the player moves through them.
        adapter.songs = PlaylistRepositoryImp.getPlayListRepository().getSongs()
        playlistView.adapter = adapter
    }

    /**
     * The songs argument is not used. The manager plays the tapped song, and next and previous
     * then follow the repository's order.
     */
    override fun playSong(song: Song, songs: ArrayList<Song>) {
        KlassroomManager.getInstance().musicManager.play(song)
    }

    /**
     * Either state, FLOATING or STICKY, closes the sheet.
     */
    override fun onStateChanged(state: PlayerViewType) {
        dismiss()
    }
}

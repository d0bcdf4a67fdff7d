package co.velvovex.klassroom.viewholder.klassbook.discover

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.model.KRAppEvent
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.sdk.klassbook.KRBookConstants
import co.velvovex.klassroom.views.image_view.KRColorImageView

/**
 * First discover page: a looping presentation video (vvDiscover) above the same controls as the
 * other pages. The adapter starts the player when the page attaches and releases it when it
 * detaches.
 */
class KRDiscoverFirstViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var initialized = false

    fun initUI() {
        updateUI()
    }

    /**
     * Both controls only raise app events through KlassroomManager. The safe calls skip any
     * control the layout does not contain.
     */
    fun updateUI() {
        view().findViewById<Button>(R.id.btnLetsStart)?.let {
            it.setOnClickListener {
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.discover_lets_start_clicked)
            }
        }

        view().findViewById<KRColorImageView>(R.id.imgGoDown)?.let {
            it.setOnClickListener {
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.discover_go_down_clicked)
            }
        }
    }

    fun isInitialized(): Boolean = initialized

    fun initializePlayer() {
        view().findViewById<VideoView>(R.id.vvDiscover)?.let {
            it.setOnPreparedListener { player -> player.isLooping = true }
            it.setVideoURI(Uri.parse(KRBookConstants.BASE_SERVER_ROOT_URL + VIDEO_PATH))
            it.start()
            initialized = true
        }
    }

    fun releasePlayer() {
        view().findViewById<VideoView>(R.id.vvDiscover)?.stopPlayback()
        initialized = false
    }

    private fun view() = itemView

    companion object {
        private const val VIDEO_PATH = "/klassbook/discover.mp4"
    }
}

/*
 * Links the intro row's start button and down arrow to app-wide events. Each tap calls
 * KlassroomManager.getInstance().triggerEvent with its own KRAppEvent, and whatever handles those
 * events decides what happens. A view missing from the row is skipped by the safe calls.
 */
package co.velvovex.klassroom.viewholder.klassbook.discover

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.model.KRAppEvent
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.views.image_view.KRColorImageView

class KRDiscoverSecondViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun initUI() {
        updateUI()
    }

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

    private fun view() = itemView
}

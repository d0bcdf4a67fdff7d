/*
 * Builds the offers carousel row of the discover list. updateUI loads products from DummyDataUtil,
 * makes a fresh KRKlassbookDiscoverAdapter tagged "discoverPage", attaches it to the ViewPager2
 * and then feeds it the products. It also sets the start and go-down buttons to fire the same
 * KRAppEvent values as the intro row.
 */
package co.velvovex.klassroom.viewholder.klassbook.discover

import android.view.View
import android.widget.Button
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.velvovex.klassroom.R
import co.velvovex.klassroom.activity.BaseActivity
import co.velvovex.klassroom.adapter.klassbook.KRKlassbookDiscoverAdapter
import co.velvovex.klassroom.model.KRAppEvent
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.util.DummyDataUtil
import co.velvovex.klassroom.util.MetricsHelper
import co.velvovex.klassroom.views.image_view.KRColorImageView

class KRDiscoverThirdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var adapter: KRKlassbookDiscoverAdapter? = null

    fun initUI() {
        updateUI()
    }

    fun updateUI() {
        var products = DummyDataUtil.getKlassbookProducts(view().context)

        // The row's context must be a BaseActivity, or this cast throws.
        adapter = KRKlassbookDiscoverAdapter(view().context as BaseActivity, "discoverPage")

        view().findViewById<ViewPager2>(R.id.vpOffers).apply {
            // Keeps one page on each side laid out, so the neighbours showing in the padding are
            // already drawn.
            offscreenPageLimit = 1
        }

        // 50 dp of padding on each side narrows the current page and leaves room for the
        // neighbouring pages.
        view().findViewById<ViewPager2>(R.id.vpOffers).setPadding(MetricsHelper.dpToPx(50.0f).toInt(), 0, MetricsHelper.dpToPx(50.0f).toInt(), 0)
        view().findViewById<ViewPager2>(R.id.vpOffers).adapter = adapter
        adapter?.update(products)
        // Let the neighbouring offers show inside the pager's side padding
        view().findViewById<ViewPager2>(R.id.vpOffers).let {
            // ViewPager2 keeps its pages in an inner RecyclerView child, and first throws if no
            // such child exists.
            val recyclerView = (it.children.first { it is RecyclerView } as RecyclerView)
            recyclerView.clipChildren = false
        }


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

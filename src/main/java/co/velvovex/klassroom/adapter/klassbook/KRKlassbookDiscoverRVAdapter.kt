/*
 * Backs a discover screen with exactly four fixed RecyclerView pages, one per layout, where the
 * position doubles as the view type. Creation inflates the matching layout and sizes it by screen
 * height, and binding calls that holder's initUI. Attaching and detaching set up and release the
 * player that only the first page holds.
 */
package co.velvovex.klassroom.adapter.klassbook

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.velvovex.klassroom.R
import co.velvovex.klassroom.util.MetricsHelper
import co.velvovex.klassroom.viewholder.klassbook.discover.KRDiscoverFirstViewHolder
import co.velvovex.klassroom.viewholder.klassbook.discover.KRDiscoverFourthViewHolder
import co.velvovex.klassroom.viewholder.klassbook.discover.KRDiscoverSecondViewHolder
import co.velvovex.klassroom.viewholder.klassbook.discover.KRDiscoverThirdViewHolder

class KRKlassbookDiscoverRVAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemCount returns this, so positions 0 to 3 are the only ones RecyclerView asks about.
     */
    private val TABS_COUNT = 4

    private val TAB_1 = 0
    private val TAB_2 = 1
    private val TAB_3 = 2
    private val TAB_4 = 3

    lateinit var onReloadListener: KRKlassbookDiscoverAdapter.OnReloadListener


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TAB_1) {
            val root = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_discover_first, parent, false)

            // The size is set here, once per created holder, and is not revisited when a holder is
            // rebound.
            applyWrapHeight(root)

            return KRDiscoverFirstViewHolder(root)

        } else if (viewType == TAB_2) {
            val root = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_discover_second, parent, false)

            applyWrapHeight(root)

            return KRDiscoverSecondViewHolder(root)

        } else if (viewType == TAB_3) {

            val root = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_discover_third, parent, false)

            applyWrapHeight(root)

            return KRDiscoverThirdViewHolder(root)

        } else if (viewType == TAB_4) {

            val root = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_discover_fourth, parent, false)

            applyWrapHeight(root)

            return KRDiscoverFourthViewHolder(root)
        }

        return null!!
    }

    fun applyWrapHeight(root: View) {
        // Compares MetricsHelper.dpToPx(650f) with the display height in pixels. If that value is
        // 1300 and the screen is 1280 pixels tall, the page wraps its content; on a 1400-pixel
        // screen it fills its parent.
        if (MetricsHelper.dpToPx(650f) >= root.context.resources.displayMetrics.heightPixels) {
            root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The type is recomputed from the position, and the casts below rely on it matching the
        // holder created for that same type.
        val viewType = getItemViewType(position)

        if (viewType == TAB_1) {
            (holder as KRDiscoverFirstViewHolder).initUI()
        } else if (viewType == TAB_2) {
            (holder as KRDiscoverSecondViewHolder).initUI()
        } else if (viewType == TAB_3) {
            (holder as KRDiscoverThirdViewHolder).initUI()
        } else if (viewType == TAB_4) {
            (holder as KRDiscoverFourthViewHolder).initUI()
        }
    }

    override fun getItemCount(): Int {
        return TABS_COUNT
    }

    override fun getItemViewType(position: Int): Int {

        if (position == 0) {
            return TAB_1
        } else if (position == 1) {
            return TAB_2
        } else if (position == 2) {
            return TAB_3
        } else if (position == 3) {
            return TAB_4
        }

        // Positions outside 0 to 3 would map to the first tab's type.
        return 0
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Only the first page owns a player; other pages pass through untouched.
        if (holder.itemViewType == TAB_1) {
            val viewHolder = holder as KRDiscoverFirstViewHolder
            // Skipped while isInitialized() is true, so reattaching does not set up a second
            // player.
            if (!viewHolder.isInitialized()) {
                viewHolder.initializePlayer()
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // Pairs with the attach step, so a first page scrolled off screen gives up its player, and
        // it is set up again on reattach if isInitialized() then returns false.
        if (holder.itemViewType == TAB_1) {
            (holder as KRDiscoverFirstViewHolder).releasePlayer()
        }
    }
}

/*
 * Fills a layout-picker row with one KRLayoutInnerView per KRMatrix entry, each built from the
 * row's context and given its layer, and stacks them all inside the outer RelativeLayout.
 */
package co.velvovex.klassroom.viewholder.klassbook

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.sdk.klassbook.model.template.KRMatrix
import co.velvovex.klassroom.views.klassbook.KRLayoutInnerView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.util.ArrayList

class KRSelectLayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun initWithLayout(matrix: ArrayList<KRMatrix>) {

        // Clearing first means a recycled holder that is bound again shows only the new matrix,
        // not its old layers too.
        view().findViewById<RelativeLayout>(R.id.rlLayoutOuter).removeAllViews()

        matrix.forEach { layer ->
            val layout = KRLayoutInnerView(view().context)
            layout.setLayer(layer)

            // Each layer fills the whole container, so the layers overlap and later entries draw
            // over earlier ones.
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The ratio is set inside the loop, so an empty matrix leaves it unchanged.
            view().findViewById<AspectRatioFrameLayout>(R.id.flLayoutOuter).setAspectRatio(1.53846.toFloat())


            view().findViewById<RelativeLayout>(R.id.rlLayoutOuter).addView(layout, params)
        }
    }

    private fun view() = itemView

}

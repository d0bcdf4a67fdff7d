/*
 * Shows every template layout from a list of layout groups as one flat RecyclerView list and
 * reports a tapped layout through OnAdapterListener. setData fills the list, and each row is drawn
 * from its layout's matrix.
 */
package co.velvovex.klassroom.adapter.klassbook

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.velvovex.klassroom.R
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayout
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayouts
import co.velvovex.klassroom.viewholder.klassbook.KRSelectLayoutViewHolder

class KRBookSelectLayoutsAdapter : RecyclerView.Adapter<KRSelectLayoutViewHolder>() {

    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    var onAdapterListener: OnAdapterListener? = null

    /**
     * A public var, so a caller may replace it directly, which does not notify the view the way
     * setData does.
     */
    var layouts: ArrayList<KRLayout> = ArrayList<KRLayout>()

    /**
     * Flattens each group's layouts into one list in order. It replaces what is already there,
     * so calling it again lists only the new layouts.
     */
    fun setData(layouts: ArrayList<KRLayouts>) {

        this.layouts.clear()

        for (layout in layouts) {

            for (item in layout.layouts) {

                this.layouts.add(item)
            }
        }

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KRSelectLayoutViewHolder {

        return KRSelectLayoutViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_book_laout_outer, parent, false))
    }

    override fun getItemCount(): Int {
        return layouts.size
    }

    override fun onBindViewHolder(holder: KRSelectLayoutViewHolder, position: Int) {

        val layout = layouts[position]

        val matrix = layout.matrix

        holder.initWithLayout(matrix)

        holder.itemView.setOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View?) {


                // Read at click time, so a listener assigned after binding still receives taps.
                val listener = onAdapterListener
                if (listener != null) {
                    // Looks up the item by the position this row was bound with, not by the
                    // holder's current adapter position.
                    val item = layouts[position]

                    listener.onLayoutSelected(item)
                }
            }
        })
    }

    override fun getItemId(position: Int): Long {

        val layout = layouts[position]

        // Layouts that share a name get the same id.
        return layout.name.hashCode().toLong()
    }

    interface OnAdapterListener {

        fun onLayoutSelected(layout: KRLayout)
    }
}

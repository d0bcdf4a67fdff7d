/*
 * Holds a cover row for a recycler list; it binds no data.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PrimeCoverViewHolder extends RecyclerView.ViewHolder {

    public PrimeCoverViewHolder(View itemView) {
        super(itemView);
    }
}

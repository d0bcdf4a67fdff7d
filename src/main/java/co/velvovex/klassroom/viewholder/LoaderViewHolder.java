/*
 * Holds a list row whose progress bar is looked up once and made visible when the holder is
 * created.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;

public class LoaderViewHolder extends RecyclerView.ViewHolder {
    public ProgressBar itemLoader;

    public LoaderViewHolder(View item) {
        super(item);
        itemLoader = item.findViewById(R.id.general_pb);
        this.itemLoader.setVisibility(View.VISIBLE);
    }
}

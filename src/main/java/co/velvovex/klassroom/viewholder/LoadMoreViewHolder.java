/*
 * Holds a load-more row whose text view is made visible and forwards each tap to an optional
 * callback. Until a callback is set, or once it is set to null, taps are ignored.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    public TextView itemLoader;
    private OnClickListener onClickListener;

    public LoadMoreViewHolder(View item) {
        super(item);
        itemLoader = item.findViewById(R.id.txtLoadMoreComment);
        this.itemLoader.setVisibility(View.VISIBLE);
        this.itemLoader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read on each tap, so a listener set after construction still takes
                // effect.
                if (LoadMoreViewHolder.this.onClickListener != null)
                    LoadMoreViewHolder.this.onClickListener.onClick();
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick();
    }
}

/*
 * Shows avatar images from a list of URL strings, loading each into a column_avatar cell through
 * Glide with a placeholder drawable while loading and on error. Tapping a cell hands that cell's
 * URL to the optional listener set with setOnClickListener. The URL list is kept by reference, so
 * callers change it and then call updateItems to redraw all cells.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAvatar;

        public ViewHolder(View view) {
            super(view);
            imgAvatar = view.findViewById(R.id.imgAvatar);
        }
    }

    /**
     * The empty initial list is replaced by the constructor argument.
     */
    private ArrayList<String> arrItems = new ArrayList<>();
    private OnClickListener onClickListener;
    private Context context;

    public AvatarAdapter(Context context, ArrayList<String> items) {
        this.arrItems = items;
        this.context = context;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Rebinds every cell after the caller has changed the shared URL list; no finer-grained change
     * notification is sent.
     */
    public void updateItems() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Create a new view.
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.column_avatar, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The click handler captures this url, so a recycled cell reports the URL it was most
        // recently bound to.
        String url = arrItems.get(position);
        Glide.with(context)
                .load(url)
                .fitCenter()
                .placeholder(R.drawable.photo_placeholder)
                .fitCenter()
                .error(R.drawable.photo_placeholder)
                .fitCenter()
                .dontAnimate()
                .into(holder.imgAvatar);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be set after binding, so it is checked when the tap happens
                // rather than when the cell is bound.
                if (onClickListener != null) {
                    onClickListener.onClick(url);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    public interface OnClickListener {
        void onClick(String url);
    }
}

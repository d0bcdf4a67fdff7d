/*
 * Adapter for a horizontal list of frame choices, each row showing the photo stored under
 * "childPhoto" with one frame over it and the frame's name. It keeps a single selected index; a
 * tap stores the new index, highlights the tapped row at once, reports the index to the registered
 * listener and rebinds every row, so only the selected row keeps the selected marker and color.
 * Entries whose drawable id is -1 are shown without an overlay.
 */
package co.velvovex.klassroom.activity.takephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRClassPhotoForeground;
import co.velvovex.klassroom.model.KlassroomManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class KRPhotoForegroundsAdapter extends RecyclerView.Adapter<KRPhotoForegroundsAdapter.ViewHolder> {
    /**
     * Starts at the first entry, which the owning screen highlights after its first layout.
     */
    private int selectedViewPosition = 0;
    /**
     * The caller's list is kept by reference, not copied.
     */
    private ArrayList<KRClassPhotoForeground> krClassPhotoForegrounds;
    private LayoutInflater mInflater;
    private KRPhotoForegroundsAdapter.ItemClickListener mClickListener;


    KRPhotoForegroundsAdapter(Context context, ArrayList<KRClassPhotoForeground> krClassPhotoForegrounds) {
        this.mInflater = LayoutInflater.from(context);
        this.krClassPhotoForegrounds = krClassPhotoForegrounds;
    }

    // inflates the row layout from xml when needed
    @Override
    public KRPhotoForegroundsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_photo_foreground, parent, false);
        return new KRPhotoForegroundsAdapter.ViewHolder(view);
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(KRPhotoForegroundsAdapter.ViewHolder holder, int position) {
        // Both states are set explicitly because recycled holders may still show the highlight of
        // the row they displayed before.
        if (selectedViewPosition == position) {
            holder.selectUnselectItem(true);
        }
        if (selectedViewPosition != position) {
            holder.selectUnselectItem(false);
        }

        // Every row previews the same photo from the bitmap manager, so only the overlay and name
        // differ between rows.
        Bitmap bmp = KlassroomManager.getInstance().getBitmapManager().get("childPhoto");
        holder.imgClassPhoto.setImageBitmap(bmp);
        // The overlay is cleared for the -1 entry because a recycled holder could otherwise keep
        // the previous row's frame.
        if (krClassPhotoForegrounds.get(position).getForegroundDrawableId() != -1) {
            holder.imgClassPhotoForeground.setImageDrawable(holder.imgClassPhotoForeground.getContext().getDrawable(krClassPhotoForegrounds.get(position).getForegroundDrawableId()));
        } else {
            holder.imgClassPhotoForeground.setImageDrawable(null);
        }
        holder.txtForegroundName.setText(krClassPhotoForegrounds.get(position).getForegroundName());
    }

    @Override
    public int getItemCount() {
        return krClassPhotoForegrounds.size();
    }

    public void setClickListener(KRPhotoForegroundsAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imgClassPhoto;
        CircleImageView imgClassPhotoForeground;
        CircleImageView imgSelected;
        TextView txtForegroundName;

        ViewHolder(View itemView) {
            super(itemView);
            imgClassPhoto = (CircleImageView) itemView.findViewById(R.id.imgClassPhoto);
            imgClassPhotoForeground = (CircleImageView) itemView.findViewById(R.id.imgClassPhotoForeground);
            imgSelected = (CircleImageView) itemView.findViewById(R.id.imgSelected);
            txtForegroundName = (TextView) itemView.findViewById(R.id.txtForegroundName);
            itemView.setOnClickListener(v -> {
                // getAdapterPosition gives the holder's current position in the list, which is the
                // index passed to the listener.
                selectedViewPosition = getAdapterPosition();
                imgSelected.setVisibility(View.VISIBLE);
                txtForegroundName.setTextColor(txtForegroundName.getContext().getResources().getColor(R.color.krPhotoForegroundSelected));
                if (mClickListener != null) {
                    mClickListener.onItemClick(selectedViewPosition);
                }
                // Rebinding all rows is what removes the highlight from the previously selected
                // row.
                notifyDataSetChanged();
            });
        }

        private void selectUnselectItem(boolean isSelected) {
            if (isSelected) {
                imgSelected.setVisibility(View.VISIBLE);
                txtForegroundName.setTextColor(txtForegroundName.getContext().getResources().getColor(R.color.krPhotoForegroundSelected));
            } else {
                imgSelected.setVisibility(View.GONE);
                txtForegroundName.setTextColor(txtForegroundName.getContext().getResources().getColor(R.color.krForegroundNameUnselected));
            }
        }

    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        /**
         * position is an index into the list given to the adapter.
         */
        void onItemClick(int position);
    }
}

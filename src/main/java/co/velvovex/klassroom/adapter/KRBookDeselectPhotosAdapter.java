/*
 * Shows a book's pictures under a text header and lets the user toggle each picture in or out of a
 * selection. Row 0 is the header, and row n shows pictures[n - 1]. deselectedPictures holds the
 * pictures left out and starts with all of them. Every toggle and bulk change goes through
 * updateItems, which reports the selected count to the listener and redraws the list.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.viewholder.PhotosViewHolder;
import co.velvovex.klassroom.viewholder.TextHeaderViewHolder;

import java.util.ArrayList;

public class KRBookDeselectPhotosAdapter extends ListContainerAdapter {
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_HEADER = 2;

    private Context context;
    private KRBook book;
    /**
     * Kept by reference from the constructor.
     */
    public ArrayList<KRAttachment> pictures = new ArrayList<>();
    /**
     * The selected count is always pictures.size() - deselectedPictures.size(). For example, 10
     * pictures with 3 deselected reports 7.
     */
    public ArrayList<KRAttachment> deselectedPictures = new ArrayList<>();

    private OnAdapterListener onAdapterListener;
    public void setOnAdapterListener(OnAdapterListener listener) {
        this.onAdapterListener = listener;
    }

    public KRBookDeselectPhotosAdapter(Context context, ArrayList<KRAttachment> pictures, KRBook book, RecyclerView recyclerView) {
        this.context = context;
        this.pictures = pictures;
        this.book = book;

        // Every picture starts deselected, so the initial selected count is 0.
        deselectedPictures.addAll(pictures);
        if (onAdapterListener != null) onAdapterListener.onSelectionChanges(pictures.size() - deselectedPictures.size());

    }

    @Override
    public void updateItems() {
        // Reports the selected count, then redraws every row so each checkmark matches
        // deselectedPictures.
        if (onAdapterListener != null) onAdapterListener.onSelectionChanges(pictures.size() - deselectedPictures.size());
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {

            case VIEW_TYPE_PHOTO:
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.column_photo, parent, false);
                return new PhotosViewHolder(view);
            case VIEW_TYPE_HEADER:
                final View viewh = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_header_text, parent, false);
                return new TextHeaderViewHolder(viewh);

            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }

        return VIEW_TYPE_PHOTO;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return pictures.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_PHOTO:
                PhotosViewHolder viewHolder = (PhotosViewHolder) holder;
                // Shifted by one because position 0 is the header.
                final KRAttachment picture = pictures.get(position - 1);

                viewHolder.setSelectable(true);
                // A picture shows as selected exactly when it is not in deselectedPictures.
                viewHolder.initSelectable(!deselectedPictures.contains(picture));
                viewHolder.initWithAttachment(picture, book.getKlass());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips the picture between deselected and selected, then the
                        // count and all rows refresh.
                        if (deselectedPictures.contains(picture)) {
                            deselectedPictures.remove(picture);
                        } else {
                            deselectedPictures.add(picture);
                        }

                        updateItems();
                    }
                });
                break;

            case VIEW_TYPE_HEADER:
                ((TextHeaderViewHolder)holder).initWithText(R.string.str_kb_book_deselect_pictures_title,
                        R.string.str_kb_book_deselect_pictures_subtitle);
                break;
        }
    }

    public void selectAll() {
        // An empty deselected list means every picture counts as selected.
        deselectedPictures.clear();
        updateItems();
    }

    public void unSelectAll() {
        // Clears first so no picture is listed twice.
        deselectedPictures.clear();
        deselectedPictures.addAll(pictures);
        updateItems();
    }

    public ArrayList<KRAttachment> getUnselectedPictures() {
        // Returns the live field itself, so later toggles show up in the returned list.
        return deselectedPictures;
    }

    public interface OnAdapterListener {
        /**
         * Receives the number of selected pictures, not deselected ones.
         */
        void onSelectionChanges(int selectedPhotos);
    }
}

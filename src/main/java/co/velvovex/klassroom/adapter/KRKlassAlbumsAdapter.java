/*
 * Shows albums in a RecyclerView behind a leading "add album" row, so adapter position 0 is that
 * row and position n shows data[n-1]. A tap on an album row switches the single selected album ID
 * (albumID), reports the change to the listener, then redraws every row so the highlight moves.
 * Delete, edit and the options dialog hand the album to the same listener. All rows share
 * previousLayout, so that opening one swipe row closes the one left open before it.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.viewholder.KRAlbumViewHolder;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;

public class KRKlassAlbumsAdapter extends RecyclerView.Adapter<KRAlbumViewHolder> {

    /**
     * Indexes run one behind adapter positions because of the add row at position 0.
     */
    private ArrayList<KRKlassAlbum> data = new ArrayList<>();

    /**
     * ID of the highlighted album, compared case-insensitively; null means no album is selected.
     * Row clicks overwrite it.
     */
    private String albumID = null;
    /**
     * Also controls whether tapping the selected album clears it; when false, the tap selects that
     * album again instead.
     */
    private boolean isSelectable = true;
    private boolean canPost = true;

    /**
     * The swipe row now open; shared by the swipe listeners of all bound rows.
     */
    private SwipeLayout previousLayout = null;

    /**
     * onAlbumSelected receives null when the current selection is cleared.
     */
    public interface AlbumSelectedListener {
        void onAlbumSelected(KRKlassAlbum album);

        void onCreateAlbum();

        void onRemoveAlbum(KRKlassAlbum album);

        void onEditAlbum(KRKlassAlbum album);
    }

    private AlbumSelectedListener onAlbumSelectedListener;

    public KRKlassAlbumsAdapter(String albumID, boolean canPost) {
        this.albumID = albumID;
        this.canPost = canPost;
    }

    public void setOnAlbumSelectedListener(AlbumSelectedListener onAlbumSelectedListener) {
        this.onAlbumSelectedListener = onAlbumSelectedListener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then rebinds all rows.
     */
    public void setData(ArrayList<KRKlassAlbum> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the rows, so the change shows only when rows are bound again.
     */
    public void setSelectable(boolean selectable) {
        this.isSelectable = selectable;
    }

    @NonNull
    @Override
    public KRAlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album, parent, false);
        return new KRAlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final KRAlbumViewHolder holder, final int position) {
        if (position == 0) {
            holder.initWithAddAlbum();

            // A hidden add row is still counted by getItemCount, so album positions keep their
            // one-row offset.
            holder.itemView.setVisibility(this.canPost ? View.VISIBLE : View.GONE);
        }

        else {
            final KRKlassAlbum albumItem = data.get(position - 1);
            boolean isSelected = albumItem.getId().equalsIgnoreCase(this.albumID);

            // The colour is picked by adapter position, not list index: position 1 gives krRed (1
            // % 4), and position 4 wraps back to krPurple.
            int [] bg = {R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};

            holder.initWithAlbum(albumItem, isSelected, bg[position % bg.length], this.isSelectable, this.canPost);

            holder.btnDelete.setOnClickListener(view -> {
                if (onAlbumSelectedListener != null) {
                    onAlbumSelectedListener.onRemoveAlbum(albumItem);
                }
            });

            holder.btnEdit.setOnClickListener(view -> {
                if (onAlbumSelectedListener != null) {
                    onAlbumSelectedListener.onEditAlbum(albumItem);
                }
            });

            // Builds a vertical dialog titled with the album name; edit and delete call the
            // listener, and cancel has no action of its own.
            holder.imgOptions.setOnClickListener(view -> {
                ArrayList<DialogButton> buttons = new ArrayList<>();

                buttons.add(new DialogButton(holder.itemView.getContext().getText(R.string.str_label_edit), false, view1 -> {
                    if (onAlbumSelectedListener != null) {
                        onAlbumSelectedListener.onEditAlbum(albumItem);
                    }
                }));

                buttons.add(new DialogButton(holder.itemView.getContext().getText(R.string.str_label_delete), false, view1 -> {
                    if (onAlbumSelectedListener != null) {
                        onAlbumSelectedListener.onRemoveAlbum(albumItem);
                    }
                }));

                buttons.add(new DialogButton(holder.itemView.getContext().getText(R.string.str_label_cancel), true, null));

                new CustomAlertDialog.Builder(holder.itemView.getContext())
                        .setTitle(albumItem.getName())
                        .setButtonsVertical(buttons)
                        .setCancelable(true)
                        .show();
            });

            // The "new" label shows only for albums with zero posts.
            holder.lblNewAlbum.setVisibility(albumItem.getPostsCount() == 0 ? View.VISIBLE : View.GONE);

            ((SwipeLayout) holder.itemView).setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
                @Override
                public void onOpen(int direction, boolean isContinuous) {
                    // only direction 1 opens the row actions; keep a single row open at a time
                    if (direction == 1) {
                        // Compares view identity, so a recycled view that is still the open row is
                        // not closed again.
                        if (previousLayout != null && previousLayout != (SwipeLayout) holder.itemView) {
                            previousLayout.close(true);
                        }

                        previousLayout = ((SwipeLayout) holder.itemView);
                    }
                }

                @Override
                public void onClose() {
                    // Forgets the open row only if it is the one closing, so closing an older row
                    // keeps track of a newer open one.
                    if (previousLayout == (SwipeLayout) holder.itemView) {
                        previousLayout = null;
                    }
                }
            });
        }

        holder.frameLayoutAlbumItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed when the row is bound, so this click relies on the
                // notifyDataSetChanged calls to rebind rows after the data changes.
                if (position == 0) {
                    if (onAlbumSelectedListener != null) {
                        onAlbumSelectedListener.onCreateAlbum();
                    }
                }

                else {
                    KRKlassAlbum item = KRKlassAlbumsAdapter.this.data.get(position - 1);

                    // Example: with albumID "A1" and selection allowed, tapping A1 clears it and
                    // reports null; tapping B2 sets albumID to B2 and reports B2.
                    if (item.getId().equalsIgnoreCase(KRKlassAlbumsAdapter.this.albumID) && isSelectable) {
                        KRKlassAlbumsAdapter.this.albumID = null;

                        if (onAlbumSelectedListener != null) {
                            onAlbumSelectedListener.onAlbumSelected(null);
                        }
                    }

                    else {
                        KRKlassAlbumsAdapter.this.albumID = item.getId();

                        if (onAlbumSelectedListener != null) {
                            onAlbumSelectedListener.onAlbumSelected(item);
                        }
                    }

                    // Rebinds every row so both the old and the new selection redraw.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Adds one for the add row; an empty list still gives 1.
        return this.data.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // IDs equal the position, so an album's ID changes when rows above it are added or
        // removed.
        return position;
    }
}

/*
 * Lists a class's student lists in one of two modes fixed at construction by infoOnly. In info
 * mode it shows, read-only and with no add row, only the lists whose IDs are in the selected-ID
 * list, and a tap just reports the list. Otherwise position 0 is an "add list" row and position n
 * shows data[n-1]. Taps there add or remove IDs in the shared selected-ID list, which callers read
 * through getSelectedLists. As in the album adapter, previousLayout keeps one swipe row open at a
 * time.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassList;
import co.velvovex.klassroom.viewholder.KRAlbumViewHolder;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;

public class KRKlassStudentGroupsAdapter extends RecyclerView.Adapter<KRAlbumViewHolder> {

    /**
     * Chosen once; it changes how setData filters, how many rows are counted, how rows are bound,
     * and what a tap does.
     */
    private final boolean infoOnly;
    private ArrayList<KRKlassList> data = new ArrayList<>();

    /**
     * Selected list IDs. The constructor stores the caller's list itself, so taps change that same
     * list until a null list is swapped for a new one on the first tap.
     */
    private ArrayList<String> lists = new ArrayList<>();
    private boolean isSelectable = true;
    private boolean canPost = true;

    private SwipeLayout previousLayout = null;

    /**
     * Returns the list the taps change, not a copy.
     */
    public ArrayList<String> getSelectedLists() {
        return lists;
    }

    public interface ListSelectedListener {
        /**
         * Receives null when a tap removes a list from the selection.
         */
        void onListSelected(KRKlassList item);

        void onCreateList();

        void onRemoveList(KRKlassList item);

        void onEditList(KRKlassList item);
    }

    private ListSelectedListener onListSelectedListener;

    public KRKlassStudentGroupsAdapter(ArrayList<String> lists, boolean canPost, boolean infoOnly) {
        this.lists = lists;
        this.canPost = canPost;
        this.infoOnly = infoOnly;
    }

    public void setOnListsSelectedListener(ListSelectedListener onListSelectedListener) {
        this.onListSelectedListener = onListSelectedListener;
    }

    /**
     * In info mode, filters by the selected IDs at the time of the call; for example, selected [a,
     * c] and data [a, b, c] show a and c. A null selection shows nothing, and later selection
     * changes need another setData.
     */
    public void setData(ArrayList<KRKlassList> data) {
        this.data = new ArrayList<>();

        if (infoOnly) {
            for (KRKlassList l : data) {
                if (lists != null && lists.contains(l.getId()))
                    this.data.add(l);
            }
        } else {
            // Keeps the caller's list itself rather than a new one.
            this.data = data;
        }

        notifyDataSetChanged();
    }

    /**
     * Does not refresh the rows; it applies at the next bind.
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

        // Info mode has no add row, so positions map directly to data, and selection and editing
        // are turned off for each row.
        if (infoOnly) {

            final KRKlassList listItem = data.get(position);
            int[] bg = {R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};
            holder.initWithList(listItem, false, bg[position % bg.length], false, false, this.canPost && listItem.isPrivate());

        } else if (position == 0) {
            holder.initWithAddList();

            holder.itemView.setVisibility(this.canPost ? View.VISIBLE : View.GONE);
        } else {
            final KRKlassList listItem = data.get(position - 1);

            int[] bg = {R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};

            // A row is highlighted when its ID is in the selected-ID list, so any number of rows
            // can be selected at once.
            holder.initWithList(listItem, this.lists != null && this.lists.contains(listItem.getId()), bg[position % bg.length], this.isSelectable, this.canPost && !this.infoOnly, this.canPost && listItem.isPrivate());

            holder.btnDelete.setOnClickListener(view -> {
                if (onListSelectedListener != null) {
                    onListSelectedListener.onRemoveList(listItem);
                }
            });

            holder.btnEdit.setOnClickListener(view -> {
                if (onListSelectedListener != null) {
                    onListSelectedListener.onEditList(listItem);
                }
            });

            holder.imgOptions.setOnClickListener(view -> {
                ArrayList<DialogButton> buttons = new ArrayList<>();

                buttons.add(new DialogButton(holder.itemView.getContext().getText(R.string.str_label_edit), false, view1 -> {
                    if (onListSelectedListener != null) {
                        onListSelectedListener.onEditList(listItem);
                    }
                }));

                buttons.add(new DialogButton(holder.itemView.getContext().getText(R.string.str_label_delete), false, view1 -> {
                    if (onListSelectedListener != null) {
                        onListSelectedListener.onRemoveList(listItem);
                    }
                }));

                buttons.add(new DialogButton(holder.itemView.getContext().getText(R.string.str_label_cancel), true, null));

                new CustomAlertDialog.Builder(holder.itemView.getContext())
                        .setTitle(listItem.getName())
                        .setButtonsVertical(buttons)
                        .setCancelable(true)
                        .show();
            });

            // The "new" label is never shown for lists.
            holder.lblNewAlbum.setVisibility(View.GONE);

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

                // Info mode only reports the tapped list and changes neither the selection nor the
                // rows.
                if (infoOnly) {
                    KRKlassList item = KRKlassStudentGroupsAdapter.this.data.get(position);

                    if (onListSelectedListener != null) {
                        onListSelectedListener.onListSelected(item);
                    }
                } else if (position == 0) {
                    if (onListSelectedListener != null) {
                        onListSelectedListener.onCreateList();
                    }
                } else {
                    KRKlassList item = KRKlassStudentGroupsAdapter.this.data.get(position - 1);

                    // Creates the list on first use when the adapter was built with null, so the
                    // toggle below can add to it.
                    if (KRKlassStudentGroupsAdapter.this.lists == null) {
                        KRKlassStudentGroupsAdapter.this.lists = new ArrayList<>();
                    }

                    // Example: with selected [x] and selection allowed, tapping x gives [] and
                    // reports null, and tapping y gives [x, y] and reports y. With selection off,
                    // tapping x adds it again, giving [x, x].
                    if (KRKlassStudentGroupsAdapter.this.lists.contains(item.getId()) && isSelectable) {
                        // A String argument calls remove(Object), which drops only the first
                        // matching ID.
                        KRKlassStudentGroupsAdapter.this.lists.remove(item.getId());

                        if (onListSelectedListener != null) {
                            onListSelectedListener.onListSelected(null);
                        }
                    } else {
                        KRKlassStudentGroupsAdapter.this.lists.add(item.getId());

                        if (onListSelectedListener != null) {
                            onListSelectedListener.onListSelected(item);
                        }
                    }

                    // Rebinds every row so the highlight redraws for the changed row.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Info mode counts only the filtered lists; otherwise one more row is counted for the add
        // row, so an empty list gives 1.
        if (infoOnly) {
            return this.data.size();
        } else {
            return this.data.size() + 1;
        }
    }

    @Override
    public long getItemId(int position) {
        // IDs equal the position, so a list's ID changes when rows above it shift.
        return position;
    }
}

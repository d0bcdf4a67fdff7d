/*
 * Shows an editable list of strings in a RecyclerView, one row_item row per string, and lets the
 * user reorder rows by drag or remove and edit them. Each bound row gets a listener that writes
 * the change into the backing list and then calls OnClickListener.onUpdate. A drag is applied in
 * three steps: onSelected records the start position, onItemMove records the latest target
 * position, and onDrop performs the actual move in the list.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.ItemTouchHelperAdapter;
import co.velvovex.klassroom.viewholder.KRPostListViewHolder;

import java.util.ArrayList;

public class KRPostListAdapter extends RecyclerView.Adapter<KRPostListViewHolder> implements ItemTouchHelperAdapter {

    Activity activity;
    ArrayList<String> arrItems;
    LayoutInflater inflater;
    boolean isList;

    private OnClickListener onClickListener;
    /**
     * Drag positions shared by every row. A value of -1 means not set, and onDrop moves nothing
     * unless both are set.
     */
    private int start=-1, end=-1;

    public interface OnClickListener {
        void onUpdate();
    }

    public KRPostListAdapter(Activity activity, ArrayList<String> arrItems, boolean isList) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrItems = arrItems;
        this.isList = isList;
    }

    public void setOnClickListener(final OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setItems(ArrayList<String> arrItems) {
        this.arrItems = arrItems;
        reload();
    }

    public ArrayList<String> getItems() {
        return arrItems;
    }

    public void reload() {
        this.notifyDataSetChanged();
    }

    @Override
    public KRPostListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View target = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
        return new KRPostListViewHolder(target, isList);
    }

    @Override
    public void onBindViewHolder(final KRPostListViewHolder holder, final int position) {
        // Get element from your dataset at this position
        // Replace the contents of the view with that element
        final String strItem = arrItems.get(position);
        // One-element array so the anonymous listener can change it. It makes onDrop act only
        // after onSelected was called on this same binding.
        final boolean[] press = {false};

        holder.initWith(position, strItem);
        holder.setOnActionListener(new KRPostListViewHolder.OnActionListener() {
            @Override
            public void onSelected() {
                press[0] = true;
                // The start is the position this holder was bound at. The end is cleared so that a
                // later onItemMove must supply it.
                start = position;
                end = -1;
            }

            @Override
            public void onDrop() {
                if (press[0]) {
                    press[0] = false;

                    if (start != -1 && end != -1) {
                        // The move is applied to the data only on drop. For example, with [A,B,C],
                        // start 0 and end 2, removing gives [B,C] and inserting at 2 gives
                        // [B,C,A].
                        String strMoveItem = arrItems.remove(start);
                        arrItems.add(end, strMoveItem);

                        reload();

                        if (onClickListener != null) onClickListener.onUpdate();
                    }
                }
            }

            @Override
            public void onRemove(int _position) {
                arrItems.remove(_position);

                reload();

                if (onClickListener != null) onClickListener.onUpdate();
            }

            @Override
            public void onTextChange(int _position, String strText) {
                if (onClickListener != null) onClickListener.onUpdate();
            }

            @Override
            public void onUpdateItem(int _position, String strText) {
                // Stores the edited text without notifying the adapter, so no row is rebound.
                arrItems.set(_position, strText);

                if (onClickListener != null) onClickListener.onUpdate();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Only the latest target is kept. The list itself is reordered later in onDrop, and
        // notifyItemMoved here moves only the views.
        end = toPosition;

        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, so an item's id changes when it moves.
        return position;
    }
}

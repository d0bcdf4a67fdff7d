/*
 * Renders each option's toString as a tab, with an icon when one exists at that index, and tracks
 * one selected position. Tapping a tab or calling setSelectedTab changes the selection only while
 * a listener is registered. The listener is told first, and then every tab is redrawn so the
 * highlight moves. Selection starts at index 0.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.viewholder.KRScrollingTabViewHolder;

import java.util.ArrayList;

public class KRScrollingTabAdapter<T> extends RecyclerView.Adapter<KRScrollingTabViewHolder>{

    private ArrayList<T> options = new ArrayList<>();
    private ArrayList<Integer> listIcons = new ArrayList<>();

    /**
     * An index into options; it starts at 0, so the first tab is highlighted before any selection
     * is made.
     */
    private int selectedPosition = 0;

    public KRScrollingTabAdapter(ArrayList<T> options)
    {
        this.options = options;
    }

    public KRScrollingTabAdapter(ArrayList<T> options, ArrayList<Integer> listIcons)
    {
        this.options = options;
        this.listIcons = listIcons;
    }

    private OnTabSelectListener onTabSelectListener;
    public ArrayList<T> getItems()
    {
        return options;
    }

    public void updateItem(int index)
    {
        notifyItemChanged(index);
    }

    /**
     * Negative indexes are ignored; an index past the end still reaches set, which throws.
     */
    public void updateItem(T item, int index)
    {
        if(index >= 0) {
            options.set(index, item);
            updateItem(index);
        }
    }

    @Override
    public KRScrollingTabViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new KRScrollingTabViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(final KRScrollingTabViewHolder holder, final int position) {
        // Icons are matched by index, so options beyond the icon list fall back to the text-only
        // layout. The last argument is true only for the final tab.
        if (listIcons.size() > position)
            holder.initWithTab(options.get(position).toString(), listIcons.get(position),(getItemCount()-1 == position));
        else
            holder.initWithTab(options.get(position).toString());
        holder.setSelected(selectedPosition == position);
        // A tap on the tab that is already selected does nothing.
        holder.setSelectListener(() -> {
            if (onTabSelectListener != null && selectedPosition != position)
            {
                setSelectedTab(position);
            }
        });

    }

    public void setSelectedTab(int position)
    {
        // Without a listener the call is ignored entirely, so the selection cannot change before
        // one is set.
        if(onTabSelectListener != null && selectedPosition != position){
            selectedPosition = position;

            onTabSelectListener.onTabSelected(position, options.get(position));
            notifyDataSetChanged();
        }
    }

    public void setSelectedTab(T item)
    {
        // Unlike the index overload, this one reports even when the item is already selected. If
        // the item is absent, indexOf gives -1, and that value is both stored and reported.
        if(onTabSelectListener != null && item != null){
            selectedPosition = options.indexOf(item);
            onTabSelectListener.onTabSelected(options.indexOf(item), item);

            notifyDataSetChanged();
        }
    }

    /**
     * Requires a non-empty list and a selectedPosition that is in range.
     */
    public T getSelectedTab() {
        return options.get(selectedPosition);
    }

    public void setOnTabSelectListener(OnTabSelectListener onTabSelectListener) {
        this.onTabSelectListener = onTabSelectListener;
    }

    public interface OnTabSelectListener<T>
    {
        void onTabSelected(int position, T item);
    }

    public int getSelectedIndex() {
        return selectedPosition;
    }

}

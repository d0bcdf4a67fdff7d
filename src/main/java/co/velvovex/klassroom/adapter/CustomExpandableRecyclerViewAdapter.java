package co.velvovex.klassroom.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Expandable list of groups and their children: a tap on a group row expands or collapses it. The
 * groups may be replaced through expandableList.groups; notifyGroupDataChanged then drops the
 * expanded state of groups that no longer exist. Subclasses bind the group and child rows and
 * may react to onGroupExpanded / onGroupCollapsed.
 */
public abstract class CustomExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    protected ExpandableList expandableList;

    public CustomExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.expandableList = new ExpandableList(groups);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ExpandableListPosition.GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpandableListPosition listPosition = expandableList.getUnflattenedPosition(position);
        ExpandableGroup group = expandableList.groups.get(listPosition.groupPos);
        if (listPosition.type == ExpandableListPosition.GROUP) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, listPosition.childPos);
        }
    }

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    /**
     * ExpandableListPosition.GROUP or CHILD.
     */
    @Override
    public int getItemViewType(int position) {
        return expandableList.getUnflattenedPosition(position).type;
    }

    /**
     * Returns whether the group was expanded before the tap.
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        return toggleGroup(flatPos);
    }

    /**
     * Expands a collapsed group or collapses an expanded one, given the flat position of its row.
     * Returns whether it was expanded before.
     */
    public boolean toggleGroup(int flatPos) {
        ExpandableListPosition listPosition = expandableList.getUnflattenedPosition(flatPos);
        int groupIndex = listPosition.groupPos;
        boolean wasExpanded = expandableList.expandedGroupIndexes.get(groupIndex);
        expandableList.expandedGroupIndexes.put(groupIndex, !wasExpanded);
        if (wasExpanded) {
            onGroupCollapsed(flatPos + 1, groupIndex);
        } else {
            onGroupExpanded(flatPos + 1, groupIndex);
        }
        return wasExpanded;
    }

    public boolean isGroupExpanded(int flatPos) {
        return expandableList.expandedGroupIndexes.get(expandableList.getUnflattenedPosition(flatPos).groupPos);
    }

    /**
     * The children of group groupIndex were inserted from flat position positionStart on.
     */
    public void onGroupExpanded(int positionStart, int groupIndex) {
        int count = expandableList.groups.get(groupIndex).getItemCount();
        if (count > 0) {
            notifyItemRangeInserted(positionStart, count);
        }
    }

    /**
     * The children of group groupIndex were removed from flat position positionStart on.
     */
    public void onGroupCollapsed(int positionStart, int groupIndex) {
        int count = expandableList.groups.get(groupIndex).getItemCount();
        if (count > 0) {
            notifyItemRangeRemoved(positionStart, count);
        }
    }

    /**
     * Call after replacing expandableList.groups: drops the expanded state of groups that are
     * gone. It doesn't notify the adapter; the caller then calls notifyDataSetChanged().
     */
    public void notifyGroupDataChanged() {
        int size = expandableList.groups.size();
        for (int i = expandableList.expandedGroupIndexes.size() - 1; i >= 0; i--) {
            if (expandableList.expandedGroupIndexes.keyAt(i) >= size) {
                expandableList.expandedGroupIndexes.removeAt(i);
            }
        }
    }
}

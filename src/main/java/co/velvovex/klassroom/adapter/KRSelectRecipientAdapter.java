/*
 * Shows a list of members with check boxes and keeps the checked member ids in selectedMembers.
 * Each toggle rebinds every row and then notifies OnClickListener, so a caller can refresh counts
 * from getCheckedUsersCount. With multiple false, the set is cleared before each toggle, which
 * allows at most one selected id.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import java.util.ArrayList;
import java.util.HashSet;

public class KRSelectRecipientAdapter extends RecyclerView.Adapter<MemberViewHolder> {

    /**
     * Member ids. Kept across setUsers, so ids of members no longer listed stay counted.
     */
    public HashSet<String> selectedMembers = new HashSet<>();

    /**
     * Taken from the constructor. False gives single selection.
     */
    boolean multiple = true;
    LayoutInflater inflater;
    Activity activity;
    ArrayList<KRMember> arrItems;

    private OnClickListener onClickListener;

    public interface OnClickListener {
        void onClick();
    }

    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    public KRSelectRecipientAdapter(Activity activity, ArrayList<KRMember> arrItems, boolean multiple) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ;
        this.arrItems = arrItems;
        this.multiple = multiple;
    }

    /**
     * Replaces the list and rebinds at once, unlike a bare field assignment.
     */
    public void setUsers(ArrayList<KRMember> users) {
        this.arrItems = users;
        this.reload();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        KRMemberView krMemberView = new KRMemberView(viewGroup.getContext());
        return new MemberViewHolder(krMemberView);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        KRMember member = arrItems.get(position);
        member.getUser();

        holder.initWithMember(member, position);
        holder.setSelectable(true);

        String objectID = member.getId();

        // Recycled holders get their check state from the set on every bind.
        holder.setSelected(selectedMembers.contains(objectID));

        holder.setOnCheckListener(new KRMemberView.OnCheckListener() {
            @Override
            public void onSelect(String objectID) {
                // In single mode, tapping the selected row keeps it selected. Example: {B}, tap B
                // gives {} and then {B}. Tapping A gives {A}.
                if (!multiple) {
                    selectedMembers.clear();
                }
                if (!selectedMembers.contains(objectID)) {
                    selectedMembers.add(objectID);
                } else {
                    selectedMembers.remove(objectID);
                }
                // Rebinds first so check marks are current when the listener runs.
                reload();
                if (onClickListener != null) {
                    onClickListener.onClick();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not member ids.
        return position;
    }

    public void reload() {
        notifyDataSetChanged();
    }

    public int getCheckedUsersCount() {
        return this.selectedMembers.size();
    }

    public HashSet<String> getSelectedMembers(){
        return selectedMembers;
    }
}

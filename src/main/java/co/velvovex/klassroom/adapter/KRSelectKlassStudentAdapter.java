/*
 * Shows a list of class students as selectable member rows and tracks which student ids are
 * checked. Tapping a row's check control toggles its id in selectedMembers, and reload() then
 * rebinds every row so each check mark matches the set. When multiple is false, the set is cleared
 * before each toggle, so at most one id stays selected. An optional click listener is attached to
 * each row view when it is created.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import java.util.ArrayList;
import java.util.HashSet;

public class KRSelectKlassStudentAdapter extends RecyclerView.Adapter<MemberViewHolder> {

    /**
     * Holds student ids, not student objects. It survives setData and row recycling, so ids of
     * students no longer in data stay selected.
     */
    public HashSet<String> selectedMembers = new HashSet<>();
    public View.OnClickListener onItemClickListener;

    /**
     * True by default. When false, onSelect clears the set first, so the selection holds at most
     * one id.
     */
    boolean multiple = true;
    LayoutInflater inflater;
    Activity activity;

    ArrayList<KRKlassStudent> data;


    public KRSelectKlassStudentAdapter(Activity activity, ArrayList<KRKlassStudent> data) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
        this.data = data;
    }

    /**
     * Replaces the list without notifying RecyclerView. Call reload() afterwards, or rows keep
     * showing the old list.
     */
    public void setData(ArrayList<KRKlassStudent> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        KRMemberView krMemberView = new KRMemberView(viewGroup.getContext());
        MemberViewHolder memberViewHolder = new MemberViewHolder(krMemberView);
        // The listener is wired only when a holder is created. Setting onItemClickListener later
        // does not reach holders that already exist.
        if (onItemClickListener != null) {
            krMemberView.setOnClickListener(onItemClickListener);
        }
        return memberViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        final KRKlassStudent student = data.get(position);
        holder.initWithSelectableKlassStudent(student, position);
        // Check state is restored from the set on every bind, because recycled holders still carry
        // the previous row's state.
        holder.setSelected(selectedMembers.contains(student.getId()));

        holder.setOnCheckListener(new KRMemberView.OnCheckListener() {
            @Override
            public void onSelect(String studentID) {
                // In single mode, tapping a checked id clears the set and then re-adds that id.
                // Example: {A}, tap A gives {} and then {A}, so it stays selected.
                if (!multiple) {
                    selectedMembers.clear();
                }
                if (!selectedMembers.contains(studentID)) {
                    selectedMembers.add(studentID);
                } else {
                    selectedMembers.remove(studentID);
                }
                // Rebinds all rows, not just this one. In single mode, the row that lost its check
                // mark must redraw too.
                KRSelectKlassStudentAdapter.this.reload();

            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row's place in the list rather than the student.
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

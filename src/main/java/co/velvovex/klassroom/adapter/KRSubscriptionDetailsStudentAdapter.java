/*
 * Lists students as selectable rows and tracks the selection as a set of student ids that outlives
 * rebinding. Each bind colors the row by cycling four colors by position. It also installs a
 * listener that toggles that student's id, refreshes every row and then notifies the external
 * OnClickListener. Because the selection is keyed by id and not by position, setStudents keeps the
 * selection for ids that are still in the new list.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.viewholder.KRSubscriptionDetailStudentViewHolder;

import java.util.ArrayList;
import java.util.HashSet;

public class KRSubscriptionDetailsStudentAdapter extends RecyclerView.Adapter<KRSubscriptionDetailStudentViewHolder> {

    /**
     * Holds the caller's list by reference; the constructor and setStudents only assign it.
     */
    ArrayList<KRStudent> arrItems;

    /**
     * Ids of checked students; onBindViewHolder reads it to set each row's check state.
     */
    private HashSet<String> selectedMembers = new HashSet<>();

    public KRSubscriptionDetailsStudentAdapter(Activity activity, ArrayList<KRStudent> students) {
        arrItems = students;
    }

    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setStudents(ArrayList<KRStudent> students) {
        arrItems = students;
        reload();
    }

    public void reload() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KRSubscriptionDetailStudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_student_selectable, parent, false);

        return new KRSubscriptionDetailStudentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull KRSubscriptionDetailStudentViewHolder holder, int position) {
        final KRStudent current = arrItems.get(position);

        holder.setSelectable(true);

        boolean isChecked = selectedMembers.contains(current.getId());

        // The color cycles by position. For example, position 5 gives 5 % 4 = 1, which is krRed.
        int color[] = {R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};
        int colorId = color[position % color.length];

        holder.initWithStudent(current, isChecked, colorId);
        holder.setImgThumbnailVisibislity(View.GONE);

        holder.setOnCheckListener(new KRSubscriptionDetailStudentViewHolder.OnCheckListener() {
            @Override
            public void onSelect(String memberId) {
                // Toggles the id: a second tap on the same student removes it again.
                if (!selectedMembers.contains(memberId)) {
                    selectedMembers.add(memberId);
                } else {
                    selectedMembers.remove(memberId);
                }

                // Refresh so that every row reads its check state from the updated set before the
                // listener runs.
                reload();

                if (onClickListener != null) {
                    onClickListener.onClick();

                }

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Counts ids in the set, which setStudents does not prune, so ids of students no longer listed
     * still count.
     */
    public int getCheckedUsersCount() {
        return selectedMembers.size();
    }

    public HashSet<String> getSelectedMembers() {
        // Returns the live set, so changes made by the caller show up on the next refresh.
        return selectedMembers;
    }

    /**
     * Adopts the caller's set instance; later toggles change that same instance.
     */
    public void setSelectedMembers(HashSet<String> selectedMembers) {
        this.selectedMembers = selectedMembers;
        reload();
    }

    public interface OnClickListener {
        void onClick();
    }
}

/*
 * RecyclerView adapter that lists a class's subjects below an "add subject" row at position 0,
 * with subject i shown at position i + 1. The row matching subjectID is shown as selected. Tapping
 * a subject reports it to the listener and, unless the adapter is in view-subjects mode, makes it
 * the new selection. Tapping the first row asks the listener to create a subject. previousLayout
 * remembers the last swiped-open row, so opening another row closes it. Edit and delete actions
 * from a row are passed to the same listener.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassSubject;
import co.velvovex.klassroom.viewholder.KRSubjectViewHolder;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;

public class KRKlassworkSubjectAdapter extends RecyclerView.Adapter<KRSubjectViewHolder> {

    private ArrayList<KRKlassSubject> data = new ArrayList<>();
    private SubjectSelectedListener onSubjectSelectedListener;
    private String subjectID = null;
    private final String klassId;
    private final boolean isForViewSubjects;
    private boolean isSelectable = true;
    private boolean canPost = true;
    RecyclerView recyclerView;
    /**
     * The holder whose swipe layout was opened last. It lets a newly opened row, or a tap on the
     * add row, close the previous one.
     */
    private KRSubjectViewHolder previousLayout = null;

    public interface SubjectSelectedListener{
        void onSubjectSelected(KRKlassSubject subject);
        void onCreateSubject();
        void onRemoveSubject(KRKlassSubject subject);
        void onEditSubject(KRKlassSubject subject);
    }

    /**
     * The +1 offset skips the add row. The range refresh rebinds the rows after the removed one,
     * so their click handlers pick up their new positions.
     */
    public void removeItem(KRKlassSubject subject) {
        int index = data.indexOf(subject);
        if(index >= 0){
            data.remove(index);
            notifyItemRemoved(index+1);
            notifyItemRangeChanged(index+1, getItemCount());
        }
    }

    /**
     * Matches by id, ignoring case, and replaces every match with the given subject, refreshing
     * its row at index + 1.
     */
    public void updateItem(KRKlassSubject subject){
        for (KRKlassSubject klassSubject: data) {
            if(klassSubject.getId().equalsIgnoreCase(subject.getId())){
                int index = data.indexOf(klassSubject);
                if(index >= 0){
                    data.set(data.indexOf(klassSubject), subject);
                    notifyItemChanged(index+1);
                }
            }
        }
    }

    public KRKlassworkSubjectAdapter(String subjectID, String klassId, boolean isForViewSubjects) {
        this.subjectID = subjectID;
        this.klassId = klassId;
        this.isForViewSubjects = isForViewSubjects;
    }

    public void setOnSubjectSelectedListener(SubjectSelectedListener selectedListener){
        this.onSubjectSelectedListener = selectedListener;
    }

    public void setData(ArrayList<KRKlassSubject> subjects) {
        // The list is kept as given, not copied, so removeItem and updateItem also change the
        // caller's list.
        this.data = subjects;
        this.notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.isSelectable = selectable;
    }

    @Override
    public KRSubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v1 = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_subject, parent, false);
        return new KRSubjectViewHolder(v1);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(KRSubjectViewHolder holder, int position) {
        if (position == 0) {
            holder.initWithAddSubject();
            // The add row is bound through the same holder type and is hidden when canPost is
            // false.
            holder.itemView.setVisibility(canPost ? View.VISIBLE : View.GONE);
        } else {
            int index = position - 1;
            KRKlassSubject subject = data.get(index);
            // A subject shows as selected when its id equals subjectID, ignoring case.
            holder.initWithSubject(subject, subject.getId().equalsIgnoreCase(subjectID), isSelectable, canPost);
            holder.swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
                @Override
                public void onOpen(int direction, boolean isContinuous) {
                    // Only opens reported with direction 1 are tracked; opening a different row
                    // closes the one recorded before.
                    if(direction == 1){
                        if(previousLayout != null && previousLayout != holder){ //new item is opened
                            previousLayout.swipeLayout.close(true);
                        }
                        previousLayout = holder;
                    }
                }

                @Override
                public void onClose() {
                }
            });
        }

        holder.setOnActionListener(new KRSubjectViewHolder.OnActionListener() {
            @Override
            public void onEditClicked(KRKlassSubject subject) {
                holder.swipeLayout.close(false);
                if(onSubjectSelectedListener != null)
                    onSubjectSelectedListener.onEditSubject(subject);
            }

            @Override
            public void onDeleteClicked(KRKlassSubject subject) {
                if(onSubjectSelectedListener != null)
                    onSubjectSelectedListener.onRemoveSubject(subject);
            }
        });

        holder.flSubjectRowItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time, which is why removals trigger a
                // range refresh to rebind the rows that shift.
                if (position != 0) {
                    KRKlassSubject sub = data.get(position - 1);
                    // In view-subjects mode the tap is only reported; the selection and highlight
                    // stay unchanged.
                    if (isForViewSubjects == false) {
                        subjectID = sub.getId();
                    }

                    if (onSubjectSelectedListener != null)
                        onSubjectSelectedListener.onSubjectSelected(sub);

                    // A full refresh redraws both the previously selected row and the newly
                    // selected one.
                    if (isForViewSubjects == false)
                        notifyDataSetChanged();
                } else {
                    if(previousLayout != null && previousLayout != holder){
                        previousLayout.swipeLayout.close(false);
                    }
                    previousLayout = holder;
                    if (onSubjectSelectedListener != null)
                        onSubjectSelectedListener.onCreateSubject();
                }
            }
        });
    }

    @Override
    public int getItemCount() { return data.size() + 1; }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they do not follow a subject when rows shift.
        return position;
    }
}

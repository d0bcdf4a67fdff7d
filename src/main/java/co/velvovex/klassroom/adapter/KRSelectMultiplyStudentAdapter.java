/*
 * Presents a sorted, searchable list of students with check boxes, selected by student id.
 * arrItems is the source list, and data is the displayed list that updateItems() derives from it.
 * updateItems() drops nulls, keeps only selected students in info-only mode, applies the name
 * filter, removes duplicates and sorts by last then first name. When data is empty, a single
 * placeholder row shows either a generic message or the search text. The selection can be seeded
 * through setSelectedMembers, changed by toggling rows, or set with selectAll and deselectAll;
 * each change is reported through OnClickListener after a row toggle.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class KRSelectMultiplyStudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SearchView.OnQueryTextListener {

    /**
     * Every position has the same type. Which type applies depends only on whether data is empty.
     */
    private static final int VIEW_STUDENT = 0;
    private static final int VIEW_EMPTY = 1;

    private RecyclerView mRecyclerView;
    private String filter;
    /**
     * When true, only already selected students are listed, and rows show no working check
     * control.
     */
    private boolean infoOnly;
    private OnClickListener onClickListener;


    public interface OnClickListener {
        void onClick();
    }

    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    /**
     * arrItems is the unfiltered source list; data is what the RecyclerView indexes.
     */
    ArrayList<KRStudent> arrItems;
    ArrayList<KRStudent> data = new ArrayList<>();
    private HashSet<String> selectedStudents = new HashSet<>();

    private boolean isDividerVisible = true;
    private boolean isSelectable = true;

    /**
     * data starts as an unfiltered, unsorted copy until the first updateItems() call.
     */
    public KRSelectMultiplyStudentAdapter(ArrayList<KRStudent> arrItems) {
        this.arrItems = arrItems;
        data.addAll(arrItems);
    }

    public void setStudents(ArrayList<KRStudent> arrItems) {
        this.arrItems = arrItems;
        updateItems();
    }

    public void setDividerVisible(boolean dividerVisible){
        this.isDividerVisible = dividerVisible;
    }

    public void updateItems() {
        ArrayList<KRStudent> newItems = new ArrayList<>();

        for (KRStudent item : arrItems) {
            if (item == null) {
                continue;
            }
            // In info-only mode, unselected students are left out before the filter is even
            // checked.
            if (infoOnly && !selectedStudents.contains(item.getId())) {
                continue;
            }

            // Case-insensitive substring match on the full name. A null or empty filter keeps
            // every non-null student.
            if (TextUtil.isNullOrEmpty(filter) || item.getFullName().toLowerCase().contains(filter.toLowerCase())) {
                // Duplicate entries in arrItems are collapsed, using KRStudent equality.
                if (!newItems.contains(item))
                    newItems.add(item);
            }
        }
        // Example: "smith Bob" and "Smith Anna" share a last name when case is ignored, so first
        // names decide and Anna comes first. "Adams Zoe" precedes both on last name alone.
        Collections.sort(newItems, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent s1, KRStudent s2) {
                if (s1.getLastName().equalsIgnoreCase(s2.getLastName())) {
                    return s1.getFirstName().compareToIgnoreCase(s2.getFirstName());
                }
                return s1.getLastName().compareToIgnoreCase(s2.getLastName());
            }
        });

        if (mRecyclerView != null) {
            // The new list is swapped in on the next animation frame, outside the current bind or
            // layout pass. Before the adapter is attached to a RecyclerView, data is replaced at once.
            mRecyclerView.postOnAnimation(() -> {
                data = newItems;
                notifyDataSetChanged();
            });
        } else {
            data = newItems;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty data list still yields one row, which getItemCount reports, and it uses the
        // placeholder type.
        return (data.size() == 0) ? VIEW_EMPTY : VIEW_STUDENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case VIEW_STUDENT:
                KRMemberView krMemberView = new KRMemberView(viewGroup.getContext());
                return new MemberViewHolder(krMemberView);
            case VIEW_EMPTY:
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_post_empty, viewGroup, false);
                return new EmptyPostViewHolder(v);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so updateItems can post the data swap once the adapter is attached.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        switch (viewHolder.getItemViewType()) {
            case VIEW_STUDENT:
                final MemberViewHolder memberViewHolder = (MemberViewHolder) viewHolder;
                final KRStudent student = data.get(i);
                memberViewHolder.initWithStudent(student, i, getItemCount(), isDividerVisible);
                // Info-only rows are not selectable, and no check listener is set for them below.
                memberViewHolder.setSelectable(!infoOnly);
                memberViewHolder.setSelected(selectedStudents.contains(student.getId()));

                if (!infoOnly) {
                    memberViewHolder.setOnCheckListener(new KRMemberView.OnCheckListener() {
                        @Override
                        public void onSelect(String studentID) {
                            // Toggle: an absent id is added and a present one removed. updateItems
                            // then rebuilds, which in info-only mode would also change which rows
                            // show.
                            if (!selectedStudents.contains(studentID)) {
                                selectedStudents.add(studentID);
                            } else {
                                selectedStudents.remove(studentID);
                            }
                            updateItems();
                            if (onClickListener != null) {
                                onClickListener.onClick();
                            }
                        }
                    });
                }
                break;
            case VIEW_EMPTY:
                EmptyPostViewHolder emptyViewHolder = (EmptyPostViewHolder) viewHolder;
                // With no filter, the placeholder shows the students string. Otherwise it reports
                // the search text that matched nothing.
                if (TextUtil.isNullOrEmpty(filter)) {
                    emptyViewHolder.initWithText(emptyViewHolder.itemView.getContext().getString(R.string.students));
                } else {
                    emptyViewHolder.initWithSearchText(filter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return (data.size() == 0) ? 1 : data.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever filtering or sorting reorders data.
        return position;
    }

    public int getCheckedUsersCount() {
        return selectedStudents.size();
    }

    public HashSet<String> getSelectedStudents() {
        return selectedStudents;
    }

    /**
     * Adds to the existing selection without clearing it. Only ids matching a student in arrItems
     * (ignoring case) are kept, stored as the matching student's id. Passing ids absent from this
     * list selects nothing.
     */
    public void setSelectedMembers(ArrayList<String> students, boolean infoOnly) {
        this.infoOnly = infoOnly;
        for (String studentId : students) {
            for (KRStudent s : arrItems) {
                if (s.getId().equalsIgnoreCase(studentId)) {
                    selectedStudents.add(s.getId());
                    break;
                }
            }
        }
        // Rebuilds so that the new infoOnly value and selection take effect on which rows are
        // listed.
        updateItems();
    }

    public void setSelectable(boolean selectable) {
        this.isSelectable = selectable;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        this.filter = s;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        this.filter = s;
        updateItems();
        return false;
    }

    public void deselectAll() {
        // Rebuilding matters in info-only mode, where clearing the selection empties the list down
        // to the placeholder.
        selectedStudents.clear();
        updateItems();
    }

    public void selectAll() {
        // The selection is replaced, not extended. With the filter "an", a selected "Bob" is
        // dropped while "Ann" and "Dana" become selected.
        selectedStudents.clear();
        for (KRStudent student : arrItems) {
            if (TextUtil.isNullOrEmpty(filter) || student.getFullName().toLowerCase().contains(filter.toLowerCase())) {
                selectedStudents.add(student.getId());
            }
        }
        // Only rebinds rows. data is not rebuilt, so in info-only mode newly selected students are
        // not added to the list here.
        notifyDataSetChanged();
    }
}

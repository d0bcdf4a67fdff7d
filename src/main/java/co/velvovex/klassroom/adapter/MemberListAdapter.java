/*
 * Shows a class's active members in a sectioned list, either as one section of members sorted by
 * surname (by-member mode) or as one section per student holding that student's linked members
 * (by-student mode). updateItems rebuilds the three data fields from the klass, applying the
 * search filter supplied by the SearchView callbacks and, in info-only mode, keeping just the
 * current selection. Selection is held in a member set and a student set; with
 * isStudentSelectSeparate on, ticking a member also ticks its students and ticking a student also
 * ticks its members, otherwise row ticks change the member set alone. Each tick redraws the whole
 * list and passes the tapped object to the OnClickListener.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.viewholder.SectionViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class MemberListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> implements SearchView.OnQueryTextListener {

    /**
     * Rows of the single by-member section: members whose user name matches the filter, sorted by
     * last then first name.
     */
    public ArrayList<KRMember> dataByMemberOn;
    /**
     * One entry per by-student section, kept free of duplicates because several members can share
     * a student.
     */
    public ArrayList<KRStudent> dataByStudentOn;
    /**
     * Student id to the members linked to that student, i.e. the rows of that student's section; a
     * key is created only right before a member is appended, so every list here has at least one
     * entry.
     */
    public HashMap<String, ArrayList<KRMember>> dataByStudentMemberOn;
    private Context context;
    private KRKlass klass;
    /**
     * Search text; null or empty means no filtering, otherwise names are matched by
     * case-insensitive substring.
     */
    private String filter;

    private boolean isByMember;
    private boolean isSelectable;
    /**
     * Set only by the three-argument setSelectedMembers; when true, updateItems keeps selected
     * members only (and, with separate student selection, selected students only).
     */
    private boolean infoOnly;
    /**
     * Chooses which binding path onBindViewHolder takes and whether ticks cascade between members
     * and students.
     */
    private boolean isStudentSelectSeparate = false;
    private OnClickListener onClickListener;
    private HashSet<KRMember> selectedMembers;
    private HashSet<KRStudent> selectedStudents;

    public MemberListAdapter(Context context, KRKlass klass, boolean byMember, boolean isStudentSelectSeparate) {
        this.selectedMembers = new HashSet<>();
        this.selectedStudents = new HashSet<>();
        this.dataByMemberOn = new ArrayList<>();
        this.dataByStudentOn = new ArrayList<>();
        this.dataByStudentMemberOn = new HashMap<String, ArrayList<KRMember>>();
        this.context = context;
        this.isStudentSelectSeparate = false;
        this.klass = klass;
        this.isByMember = byMember;
        this.isStudentSelectSeparate = isStudentSelectSeparate;
    }

    public void setSelectable(boolean isSelectable) {
        this.isSelectable = isSelectable;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Switches between by-member and by-student layout and rebuilds the lists for the new mode.
     */
    public void updateItems(boolean isMember) {
        isByMember = isMember;
        updateItems();
    }

    /**
     * Fresh collections replace the old ones, so a reference a caller took earlier through a
     * public field keeps the stale data.
     */
    public void updateItems() {
        dataByMemberOn = new ArrayList<>();
        dataByStudentOn = new ArrayList<>();
        dataByStudentMemberOn = new HashMap<String, ArrayList<KRMember>>();

        for (KRMember member : klass.getActiveMembers().values()) {
            // In info-only mode an unselected member is skipped entirely, together with all of its
            // students.
            if (infoOnly && !selectedMembers.contains(member))
                continue;
            // Members and students are filtered on their own names: with filter "an", member "Bob
            // Smith" is left out of the member list, yet his student "Anna Smith" still produces a
            // section listing Bob.
            if (TextUtil.isNullOrEmpty(filter)
                    || member.getUser().getName().toLowerCase().contains(filter.toLowerCase()))
                dataByMemberOn.add(member);

            for (String studentId : member.getStudents().keySet()) {
                KRStudent student = klass.getStudents().get(studentId);
                // if onlyInfo is requested, need only selected member students
                if ((isStudentSelectSeparate && infoOnly && !selectedStudents.contains(student)) || student == null)
                    continue;
                if (TextUtil.isNullOrEmpty(filter)
                        || student.getFullName().toLowerCase().contains(filter.toLowerCase())) {
                    //list datas
                    if (!dataByStudentOn.contains(student))
                        dataByStudentOn.add(student);
                    if (!dataByStudentMemberOn.containsKey(student.getId()))
                        dataByStudentMemberOn.put(student.getId(), new ArrayList<KRMember>());
                    // Each member linked to the student appends itself, building that student's
                    // section rows in member iteration order.
                    dataByStudentMemberOn.get(student.getId()).add(member);
                }
            }
            // In selectable mode the klass's own member is dropped from the list; running this
            // inside the loop removes it whichever iteration added it.
            if (isSelectable)
                dataByMemberOn.remove(klass.getMember());
        }

        // Ties on last name (ignoring case) fall back to first name, with a null first name
        // compared as empty, so "Lee, (none)" sorts before "Lee, Ann".
        Collections.sort(dataByMemberOn, new Comparator<KRMember>() {
            @Override
            public int compare(KRMember mem1, KRMember mem2) {
                if (mem1.getUser().getLastName().equalsIgnoreCase(mem2.getUser().getLastName()))
                    return (mem1.getUser().getFirstName() != null ? mem1.getUser().getFirstName() : "").compareToIgnoreCase(mem2.getUser().getFirstName() != null ? mem2.getUser().getFirstName() : "");
                else
                    return mem1.getUser().getLastName().compareToIgnoreCase(mem2.getUser().getLastName());

            }
        });

        // Students use the same last-then-first ordering, which also fixes the order of the
        // sections.
        Collections.sort(dataByStudentOn, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent student1, KRStudent student2) {
                if (student1.getLastName().equalsIgnoreCase(student2.getLastName()))
                    return student1.getFirstName().compareToIgnoreCase(student2.getFirstName());
                else
                    return student1.getLastName().compareToIgnoreCase(student2.getLastName());
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers come from the row_section_header layout, while item rows are KRMemberView
        // instances built in code; any other view type gets no holder.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_section_header, parent, false);
                return new SectionViewHolder(sectionView);
            case VIEW_TYPE_ITEM:
                KRMemberView rowView = new KRMemberView(parent.getContext());
                return new MemberViewHolder(rowView);
            default:
                return null;
        }
    }

    @Override
    public int getSectionCount() {
        // By-member mode has exactly one section; by-student mode has one per student in
        // dataByStudentOn.
        if (isByMember)
            return 1;
        else
            return dataByStudentOn.size();
    }

    @Override
    public int getItemCount(int section) {
        if (isByMember) {
            return dataByMemberOn.size();
        } else {
            // The section index picks the student, and that student's id is always a key in
            // dataByStudentMemberOn because both were filled in the same step of updateItems.
            KRStudent student = dataByStudentOn.get(section);
            return dataByStudentMemberOn.get(student.getId()).size();
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if (holder != null) {
            SectionViewHolder itemViewHolder = (SectionViewHolder) holder;
            // The single by-member section needs no title, so the header text is hidden.
            if (isByMember)
                itemViewHolder.txtTitle.setVisibility(View.GONE);
            else {
                itemViewHolder.txtTitle.setVisibility(View.VISIBLE);
                itemViewHolder.txtTitle.setText(dataByStudentOn.get(section).getFullName());
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if (holder != null) {
            final MemberViewHolder viewHolderMember = (MemberViewHolder) holder;
            // With separate student selection, a by-student row stands for the student (m)
            // although it displays a member; without it, every row stands for a member.
            if (isStudentSelectSeparate) {
                final KRObject m;
                if (isByMember) {
                    m = dataByMemberOn.get(relativePosition);
                    viewHolderMember.initWithMember((KRMember) m, relativePosition);
                } else {
                    KRStudent student = dataByStudentOn.get(section);
                    m = student;
                    KRMember member = dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).get(relativePosition);
                    viewHolderMember.initWithMemberByStudent(member, (KRStudent) m, relativePosition);
                }
                if (isSelectable) {
                    viewHolderMember.setSelectable(true);
                    // The tick state is read from the set that matches the current mode, members
                    // or students.
                    viewHolderMember.setSelected(isByMember ? selectedMembers.contains(m) : selectedStudents.contains(m));
                    viewHolderMember.setOnCheckListener(new KRMemberView.OnCheckListener() {
                        @Override
                        public void onSelect(String rowID) {
                            if (isByMember) {
                                KRMember member = klass.getActiveMembers().get(rowID);
                                // Selecting a member also selects each of its students the klass
                                // knows; deselecting removes those students even if another
                                // selected member shares them.
                                if (!selectedMembers.contains(member)) {
                                    selectedMembers.add(member);
                                    // fill selected students
                                    for (String studentId : member.getStudents().keySet()) {
                                        if (klass.getStudents().keySet().contains(studentId))
                                            selectedStudents.add(klass.getStudents().get(studentId));
                                    }
                                } else {
                                    selectedMembers.remove(member);
                                    // remove selected students
                                    for (String studentId : member.getStudents().keySet()) {
                                        if (klass.getStudents().keySet().contains(studentId))
                                            selectedStudents.remove(klass.getStudents().get(studentId));
                                    }
                                }
                            } else {
                                KRStudent student = klass.getStudents().get(rowID);
                                if (!selectedStudents.contains(student)) {
                                    selectedStudents.add(student);
                                    // add members to selected students
                                    selectedMembers.addAll(klass.getMembersForStudent(student.getId()).values());
                                } else {
                                    selectedStudents.remove(student);
                                    // remove members no longer linked to a selected student
                                    removeMemberIfNeeded(student);
                                }
                            }
                            // A full redraw is needed because a cascaded tick changes rows other
                            // than the one tapped.
                            MemberListAdapter.this.notifyDataSetChanged();
                            if (onClickListener != null)
                                onClickListener.onClick(m);
                        }
                    });
                } else {
                    viewHolderMember.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onClickListener != null)
                                onClickListener.onClick(m);
                        }
                    });
                }
            } else {
                // In this path m is always a member, taken from the flat list or from the current
                // student's section.
                final KRObject m;
                if (isByMember)
                    m = dataByMemberOn.get(relativePosition);
                else
                    m = dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).get(relativePosition);
                viewHolderMember.initWithMember((KRMember) m, relativePosition);
                if (isSelectable) {
                    viewHolderMember.setSelectable(true);
                    viewHolderMember.setSelected(selectedMembers.contains(m));
                    viewHolderMember.setOnCheckListener(new KRMemberView.OnCheckListener() {
                        @Override
                        public void onSelect(String rowID) {
                            // Only the member set is toggled; the student set stays as it is.
                            KRMember member = klass.getActiveMembers().get(rowID);
                            if (!selectedMembers.contains(member))
                                selectedMembers.add(member);
                            else
                                selectedMembers.remove(member);
                            MemberListAdapter.this.notifyDataSetChanged();
                            if (onClickListener != null)
                                onClickListener.onClick(m);
                        }
                    });
                } else {
                    viewHolderMember.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onClickListener != null)
                                onClickListener.onClick(m);
                        }
                    });
                }
            }
            // The date is cleared on every bind so recycled rows show none.
            viewHolderMember.setDate(null);
        }
    }

    /* REMOVE UNSELECTED MEMBERS GIVEN THE STUDENT IS REMOVED * */
    private void removeMemberIfNeeded(KRStudent student) {
        for (KRMember member : klass.getMembersForStudent(student.getId()).values()) {
            Boolean shouldRemove = false;
            for (String studentId : member.getStudents().keySet()) {
                if (!klass.getStudents().containsKey(studentId))
                    continue;
                if (selectedStudents.contains(klass.getStudents().get(studentId))) {
                    // member is still linked to a selected student
                    shouldRemove = false;
                    break;
                }
                shouldRemove = true;
            }
            if (shouldRemove)
                selectedMembers.remove(member);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and change both re-filter immediately; returning false leaves the SearchView's
        // default handling in place.
        filter = query;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter = newText;
        updateItems();
        return false;
    }

    /** MEMBER SELECTION GETTERS AND SETTERS **/

    public HashSet<KRMember> getSelectedMembers() {
        // The field itself is returned, so a caller that edits this set changes the adapter's
        // selection directly.
        return selectedMembers;
    }

    public HashSet<KRStudent> getSelectedStudents() {
        return selectedStudents;
    }

    public void deselectAll() {
        this.selectedMembers.clear();
        this.selectedStudents.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds the selection from scratch: every active member matching the filter, except the
     * klass's own member (compared by reference), plus each such member's students the klass
     * knows.
     */
    public void selectAll() {
        this.selectedMembers.clear();
        this.selectedStudents.clear();
        for (KRMember member : klass.getActiveMembers().values()) {
            if (!TextUtil.isNullOrEmpty(filter) && !member.getUser().getName().toLowerCase().contains(filter.toLowerCase()))
                continue;
            if (klass.getMember() == member)
                continue;
            selectedMembers.add(member);
            for (String studentId : member.getStudents().keySet()) {
                if (klass.getStudents().keySet().contains(studentId))
                    selectedStudents.add(klass.getStudents().get(studentId));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds to the existing selection without clearing it or touching students, and only redraws,
     * so info-only filtering is not reapplied.
     */
    public void setSelectedMembers(ArrayList<String> members) {
        for (KRMember member : klass.getActiveMembers().values()) {
            if (members.contains(member.getId()))
                selectedMembers.add(member);
        }
        this.notifyDataSetChanged();
    }

    /**
     * The selection is derived from the student ids: each student and all members linked to it are
     * added, then the lists are rebuilt so the new infoOnly value takes effect.
     */
    public void setSelectedMembers(ArrayList<String> members, ArrayList<String> students, boolean infoOnly) {
        this.infoOnly = infoOnly;
        for (String studentId : students) {
            selectedMembers.addAll(klass.getMembersForStudent(studentId).values());
            if (klass.getStudents().containsKey(studentId))
                selectedStudents.add(klass.getStudents().get(studentId));
        }
        updateItems();
    }

    /**
     * Counts reflect the latest rebuild, so they already exclude rows removed by the filter or by
     * info-only mode.
     */
    public int getByMembersCount() {
        return dataByMemberOn.size();
    }

    public int getByStudentsCount() {
        return dataByStudentOn.size();
    }

    /**
     * Receives a KRMember or a KRStudent, depending on which path bound the row.
     */
    public interface OnClickListener {
        void onClick(KRObject object);
    }
}

/*
 * Lists the class members the current member may chat with, in one of two layouts. In the
 * by-member layout, all members sit in a single headerless section. In the by-student layout, each
 * linked student gets a headed section listing that student's members. updateItems() rebuilds
 * three structures from the class: a flat member list, an ordered student list and a map from
 * student id to members. The SearchView filter and the isByMember flag decide what the rebuild
 * includes. Tapping a row's check control only reports the member to OnClickListener; the caller
 * owns selectedMembers and passes it in through setSelectedMembers.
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
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.viewholder.SectionViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class KRSelectMemberAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> implements SearchView.OnQueryTextListener {


    /**
     * Rows of the single by-member section, kept in the order of
     * klass.getActiveMembers().values().
     */
    public ArrayList<KRMember> dataByMemberOn = new ArrayList<>();
    /**
     * Section order for the by-student layout. Each student appears once, in the order first
     * reached while walking members.
     */
    public ArrayList<KRStudent> dataByStudentOn = new ArrayList<>();
    /**
     * Maps a student id to the members linked to that student. Every student in dataByStudentOn
     * has an entry here.
     */
    public HashMap<String, ArrayList<KRMember>> dataByStudentMemberOn = new HashMap<>();
    public HashSet<KRMember> selectedMembers = new HashSet<>();
    private KRKlass klass;

    private Context context;
    private String filter;
    private boolean isByMember;
    private OnClickListener onClickListener;

    public interface OnClickListener {
        void onClick(KRMember member);
    }

    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    public KRSelectMemberAdapter(Context context, KRKlass klass, boolean isByMember) {
        this.context = context;
        this.klass = klass;
        this.isByMember = isByMember;
    }

    /**
     * Switches layout and rebuilds at once, because section and item counts depend on isByMember.
     */
    public void updateItems(boolean isByMember) {
        this.isByMember = isByMember;
        updateItems();
    }

    public void updateItems() {
        // Fresh collections are assigned rather than cleared, so a list obtained earlier from
        // these public fields keeps its old contents.
        dataByMemberOn = new ArrayList<>();
        dataByStudentOn = new ArrayList<>();
        dataByStudentMemberOn = new HashMap<>();
        for (KRMember member : klass.getActiveMembers().values()) {
            // Only members that the class's current member can chat with are listed, in both
            // layouts.
            if (klass.getMember().canChat(member)) {
                //by member
                if (TextUtil.isNullOrEmpty(filter) || member.getUser().getName().toLowerCase().contains(filter.toLowerCase())) {
                    dataByMemberOn.add(member);
                }
                //by student
                for (String studentId : member.getStudents().keySet()) {
                    // The id from the member's student map is looked up in the class's student map.
                    KRStudent student = klass.getStudents().get(studentId);
                    // The student filter is applied separately from the member filter. A member
                    // whose name fails the filter still appears under a student whose name
                    // matches.
                    if (TextUtil.isNullOrEmpty(filter) || student.getFullName().toLowerCase().contains(filter.toLowerCase())) {
                        // Students linked to several members are added once. The check relies on
                        // KRStudent equality.
                        if (!dataByStudentOn.contains(student)) {
                            dataByStudentOn.add(student);
                        }
                        if (!dataByStudentMemberOn.containsKey(student.getId())) {
                            dataByStudentMemberOn.put(student.getId(), new ArrayList<>());
                        }
                        // Example: members A and B both linked to student S give the S section
                        // with rows A and B, and A alone in an unfiltered by-member list is one of
                        // two rows.
                        dataByStudentMemberOn.get(student.getId()).add(member);
                    }
                }

            }
        }
        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // VIEW_TYPE_HEADER and VIEW_TYPE_ITEM come from SectionedRecyclerViewAdapter. No footer
        // holder is built here.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_section_header, parent, false);
                return new SectionViewHolder(v);
            case VIEW_TYPE_ITEM:
                KRMemberView krMemberView = new KRMemberView(parent.getContext());
                return new MemberViewHolder(krMemberView);
            default:
                return null;
        }
    }

    @Override
    public int getSectionCount() {
        if (isByMember) {
            return 1;
        } else {
            return dataByStudentOn.size();
        }
    }

    @Override
    public int getItemCount(int section) {
        if (isByMember) {
            return dataByMemberOn.size();
        } else {
            // The map lookup always finds a list, because updateItems adds a student and its map
            // entry in the same branch.
            return dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).size();
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if (holder != null) {
            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            if (isByMember) {
                // The single by-member section still gets a header row from the library, so its
                // title is emptied and hidden.
                viewHolder.txtTitle.setText(null);
                viewHolder.txtTitle.setVisibility(View.GONE);
            } else {
                viewHolder.txtTitle.setVisibility(View.VISIBLE);
                viewHolder.txtTitle.setText(dataByStudentOn.get(section).getFullName());
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if (holder != null) {
            MemberViewHolder viewHolder = (MemberViewHolder) holder;

            KRMember clickedMember;
            if (isByMember) {
                clickedMember = dataByMemberOn.get(relativePosition);
            } else {
                clickedMember = dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).get(relativePosition);
            }
            viewHolder.initWithMember(clickedMember, relativePosition);
            // Clears any date left on a recycled holder. Member rows here show none.
            viewHolder.setDate(null);
            viewHolder.setSelectable(true);
            // Membership uses KRMember equality against the set the caller supplied.
            viewHolder.setSelected(selectedMembers.contains(clickedMember));
            // A final copy is needed for capture by the anonymous listener below.
            final KRMember firstClickedMember = clickedMember;
            // The click only forwards the member. Check marks change only after the caller updates
            // the set and triggers a rebind.
            viewHolder.getCheckSelect().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickListener != null) {
                        onClickListener.onClick(firstClickedMember);
                    }
                }
            });
        }
    }

    /**
     * Keeps the caller's set itself and does not rebind, so the caller must refresh the list
     * afterwards.
     */
    public void setSelectedMembers(HashSet<KRMember> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter = query;
        updateItems();
        // Returning false leaves SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter = newText;
        // Each keystroke rebuilds all three structures from the class.
        updateItems();
        return false;
    }

}

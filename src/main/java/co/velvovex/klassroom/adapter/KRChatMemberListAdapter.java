/*
 * Feeds a sectioned RecyclerView listing a chat's members in one of two modes. In member mode
 * there is one section sorted by last name, then first name. In student mode there is one section
 * per student, sorted the same way, holding the members linked to that student. updateItems
 * rebuilds all three collections from the chat and the current filter, then refreshes; the count
 * and bind methods read them, switching on isByMember. As a SearchView listener, each query change
 * or submit stores the filter and rebuilds. Row taps go to an optional OnClickListener along with
 * the member.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRChatMember;
import co.velvovex.klassroom.sdk.model.KRMember;
import co.velvovex.klassroom.sdk.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.viewholder.SectionViewHolder;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class KRChatMemberListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder>
        implements SearchView.OnQueryTextListener {

    /**
     * These public lists are replaced wholesale by updateItems, so any reference held from earlier
     * keeps the old data.
     */
    public ArrayList<KRMember> dataByMemberOn = new ArrayList<>();
    public ArrayList<KRStudent> dataByStudentOn = new ArrayList<>();
    /**
     * Keyed by student id. Every student in dataByStudentOn has an entry here, which getItemCount
     * and onBindViewHolder rely on.
     */
    public HashMap<String, ArrayList<KRMember>> dataByStudentMemberOn = new HashMap<>();

    private Context context;
    private KRChat chat;
    private boolean isByMember;
    private OnClickListener onClickListener;
    private String filter;

    /**
     * The constructor loads no data. Counts stay zero until updateItems runs.
     */
    public KRChatMemberListAdapter(Context context, KRChat chat, boolean isByMember) {
        this.context=context;
        this.chat = chat;

        this.isByMember = isByMember;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Switches mode and rebuilds the collections in the same call.
     */
    public void updateItems(boolean isByMember) {
        this.isByMember = isByMember;
        updateItems();
    }

    public void updateItems() {
        dataByMemberOn = new ArrayList<>();
        dataByStudentOn = new ArrayList<>();
        dataByStudentMemberOn = new HashMap<>();

        for (KRChatMember m : chat.getMembers().values()) {
            // Each chat member's id must exist in the class's members map. Otherwise member is
            // null and the filter check below throws.
            KRMember member = m.getChat().getKlass().getMembers().get(m.getId());

            // Case-insensitive substring match, so the filter "an" keeps "Joan". A null or empty
            // filter keeps everyone.
            if (TextUtil.isNullOrEmpty(filter) || member.getUser().getName().toLowerCase().contains(filter.toLowerCase())) {
                dataByMemberOn.add(member);
            }

            // Students are gathered for every member, including members the name filter dropped.
            // The student test uses the student's own full name.
            for (String studentId : member.getStudents().keySet()) {
                KRStudent student = chat.getKlass().getStudents().get(studentId);

                if (TextUtil.isNullOrEmpty(filter) || student.getFullName().toLowerCase().contains(filter.toLowerCase())) {

                    // A student linked to two members is listed once but gets both members
                    // appended. For example, student S linked to M1 and M2 gives one section S
                    // with two rows.
                    if (!dataByStudentOn.contains(student)) {
                        dataByStudentOn.add(student);
                    }

                    if (!dataByStudentMemberOn.containsKey(student.getId())) {
                        dataByStudentMemberOn.put(student.getId(), new ArrayList<KRMember>());
                    }
                    dataByStudentMemberOn.get(student.getId()).add(member);
                }
            }
        }

        // Sorted by last name, with ties broken by first name, ignoring case in both.
        Collections.sort(dataByMemberOn, new Comparator<KRMember>() {
            @Override
            public int compare(KRMember o1, KRMember o2) {

                if (o1.getUser().getLastName().equalsIgnoreCase(o2.getUser().getLastName())) {
                    return o1.getUser().getFirstName().compareToIgnoreCase(o2.getUser().getFirstName());
                } else {
                    return o1.getUser().getLastName().compareToIgnoreCase(o2.getUser().getLastName());
                }
            }
        });
        // Members inside each student section are not sorted; they keep the iteration order of the
        // chat's members.
        Collections.sort(dataByStudentOn, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent o1, KRStudent o2) {

                if (o1.getLastName().equalsIgnoreCase(o2.getLastName())) {
                    return o1.getFirstName().compareToIgnoreCase(o2.getFirstName());
                }
                return o1.getLastName().compareToIgnoreCase(o2.getLastName());
            }
        });


        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The footer type yields no holder. This is why the bind methods check for a null holder.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_section_header, parent, false);
                return new SectionViewHolder(v2);
            case VIEW_TYPE_FOOTER:

                return null;
            case VIEW_TYPE_ITEM:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_member_child, parent, false);
                return new MemberViewHolder(v);
            default:
                return null;
        }
    }

    @Override
    public int getSectionCount() {

        // Member mode always uses a single section.
        if (isByMember ) {
            return 1;
        } else {
            return this.dataByStudentOn.size();
        }
    }

    @Override
    public int getItemCount(int section) {
        if (isByMember ) {
            return this.dataByMemberOn.size();
        } else {
            // Looks up the member list by the section's student id.
            return dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).size();
        }

    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {

        if (holder != null) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;

            // A title is shown only in student mode, where each section is one student.
            if (isByMember ) {
                sectionViewHolder.txtTitle.setVisibility(View.GONE);
            } else {
                sectionViewHolder.txtTitle.setVisibility(View.VISIBLE);
                sectionViewHolder.txtTitle.setText(dataByStudentOn.get(section).getFullName());
            }
        }
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, final int section, int relativePosition, int absolutePosition) {

        if (holder != null) {
            MemberViewHolder memberViewHolder = (MemberViewHolder) holder;
            final KRMember member;
            if (isByMember ) {
                member = this.dataByMemberOn.get(relativePosition);
            } else {
                member = dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).get(relativePosition);
            }

            memberViewHolder.initWithMember(member);
            // The date line is cleared for member rows.
            memberViewHolder.setDate(null);

            // The listener captures this row's member. Taps are ignored while no listener is set.
            memberViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.onClick(member);
                    }
                }
            });
        }

    }



    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    public static interface OnClickListener {
        public void onClick(KRMember member);

    }


    /**
     * Returning false lets the SearchView perform its default action.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        filter = s;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Rebuilds on every keystroke, so the list narrows as the user types.
        filter = s;
        updateItems();
        return false;
    }


}

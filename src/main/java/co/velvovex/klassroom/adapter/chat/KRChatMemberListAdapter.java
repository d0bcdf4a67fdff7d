/*
 * Builds a sectioned member list for one chat and filters it by search text. Chat members are
 * matched to class members. The list is either one flat section of members, or one section per
 * student that lists the members linked to that student. updateItems rebuilds three collections,
 * and the section count, item count and binding methods all read from those collections;
 * isByMember picks which shape they use. Each search-box callback stores the text and rebuilds, so
 * the list follows the query as it is typed.
 */
package co.velvovex.klassroom.adapter.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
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

@SuppressWarnings("unchecked")
public class KRChatMemberListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> implements SearchView.OnQueryTextListener {
    private Context context;
    private KRChat chat;
    /**
     * Members whose user name matches the filter, sorted by last name and then first name;
     * by-member mode shows them as its one section.
     */
    public  ArrayList<KRMember> dataByMemberOn = new ArrayList<>();
    /**
     * Matching students, each listed at most once, sorted like the members; in by-student mode
     * each student becomes one section.
     */
    public  ArrayList<KRStudent> dataByStudentOn = new ArrayList<>();
    /**
     * Members listed under each student id; every student in dataByStudentOn gets an entry here,
     * and getItemCount and onBindViewHolder look it up without a null check.
     */
    public  HashMap<String, ArrayList<KRMember>> dataByStudentMemberOn = new HashMap<>();
    /**
     * Read by every count and bind call, so the mode change is applied at the next layout.
     */
    private boolean isByMember;
    /**
     * Case-insensitive substring to match; null or empty keeps every member and student.
     */
    private String filter;
    private OnClickListener onClickListener;

    public interface  OnClickListener{
        void onClick(KRMember krMember);
    }

    public KRChatMemberListAdapter(Context context, KRChat krChat, boolean isByMember){
        this.context = context;
        this.chat = krChat;
        this.isByMember = isByMember;
    }

    public void setOnClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public void updateItems(boolean byMember){
        this.isByMember = byMember;
        updateItems();
    }

    /**
     * Replaces all three collections with new ones rather than clearing them, then refills them
     * from the chat's members. A chat member is skipped when its chat has no class or the class
     * has no member with that id.
     */
    public void updateItems(){
        dataByMemberOn = new ArrayList<>();
        dataByStudentOn = new ArrayList<>();
        dataByStudentMemberOn = new HashMap<>();

        for(KRChatMember krChatMember: chat.getMembers().values()){
            KRMember krMember = null;

            if(krChatMember.getChat().getKlass() != null){
                krMember = krChatMember.getChat().getKlass().getMembers().get(krChatMember.getId());
            }

            if(krMember != null){
                // Example: filter "AN" matches a user named "Dana", because both sides are
                // lowercased before contains.
                if(TextUtil.isNullOrEmpty(filter) || krMember.getUser().getName().toLowerCase().contains(filter.toLowerCase())){
                    dataByMemberOn.add(krMember);
                }

                // Students are filtered on their own name, independently of the member filter, so
                // a member left out of the flat list can still appear under a student whose name
                // matches.
                for(String studentID:krMember.getStudents().keySet()){
                    KRStudent student = chat.getKlass().getStudents().get(studentID);
                    if(TextUtil.isNullOrEmpty(filter) || student.getFullName().toLowerCase().contains(filter.toLowerCase())){
                        // A student shared by several members is added once, and each of those
                        // members is still added to that student's list below.
                        if(!dataByStudentOn.contains(student)){
                            dataByStudentOn.add(student);
                        }

                        if(!dataByStudentMemberOn.containsKey(student.getId())){
                            dataByStudentMemberOn.put(student.getId(), new ArrayList<KRMember>());
                        }

                        // A member linked to two matching students appears in both sections.
                        dataByStudentMemberOn.get(student.getId()).add(krMember);
                    }
                }
            }
        }

        // Ties on last name, ignoring case, fall back to first name; for example "smith, Anna"
        // sorts before "Smith, bob".
        Collections.sort(dataByMemberOn, new Comparator<KRMember>() {
            @Override
            public int compare(KRMember member, KRMember t1) {
                if(member.getUser().getLastName().equalsIgnoreCase(t1.getUser().getLastName())){
                    return member.getUser().getFirstName().compareToIgnoreCase(t1.getUser().getFirstName());
                }
                return member.getUser().getLastName().compareToIgnoreCase(t1.getUser().getLastName());
            }
        });

        Collections.sort(dataByStudentOn, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent student, KRStudent t1) {
                if(student.getLastName().equalsIgnoreCase(t1.getLastName())){
                    return student.getFirstName().compareToIgnoreCase(t1.getFirstName());
                }
                return student.getLastName().compareToIgnoreCase(t1.getLastName());
            }
        });

        // One full refresh after both sorts, since sections and items can change at the same time.
        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows get the section-title layout and item rows get a member view; any other view
        // type returns null.
        switch (viewType){
            case VIEW_TYPE_HEADER:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_section_header, parent, false);

                return new SectionViewHolder(itemView);
            case VIEW_TYPE_ITEM:
                KRMemberView krMemberView = new KRMemberView(parent.getContext());

                return new MemberViewHolder(krMemberView);
        }
        return null;
    }

    @Override
    public int getSectionCount() {
        // The single by-member section still has a header row, and onBindHeaderViewHolder hides
        // its title.
        if(isByMember) return 1;
        return dataByStudentOn.size();
    }

    @Override
    public int getItemCount(int section) {
        if(isByMember) return dataByMemberOn.size();
        // Section index maps to a student, and the student id maps to that student's member list.
        return dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).size();
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder sectionedViewHolder, int section, boolean expanded) {
        if(sectionedViewHolder != null){
            SectionViewHolder holder = (SectionViewHolder) sectionedViewHolder;

            if(isByMember){
                holder.txtTitle.setVisibility(View.GONE);
            } else {
                holder.txtTitle.setVisibility(View.VISIBLE);
                holder.txtTitle.setText(dataByStudentOn.get(section).getFullName());
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder sectionedViewHolder, int section) {

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder sectionedViewHolder, int section, int relativePosition, int absolutePosition) {
        if(sectionedViewHolder != null){
            final MemberViewHolder holder = (MemberViewHolder) sectionedViewHolder;

            final KRMember krMember;

            if(isByMember){
                krMember = dataByMemberOn.get(relativePosition);
            } else {
                krMember = dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).get(relativePosition);
            }

            // The date is cleared because member rows here show none.
            holder.initWithMember(krMember, relativePosition);
            holder.setDate(null);

            // The click listener is rebuilt on each bind and captures the member bound at that
            // time; onClickListener is read when the click happens, so it can be set after
            // binding.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onClickListener != null){
                        onClickListener.onClick(krMember);
                    }
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting and each text change both rebuild with the new filter; returning false leaves
        // the SearchView's default handling in place.
        filter = s;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filter = s;
        updateItems();
        return false;
    }
}

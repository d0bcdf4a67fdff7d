/*
 * Feeds a sectioned list of class members, split by whether each member's ID is a key in the views
 * map, for either a post's class or a chat message's chat. updateItems rebuilds six lists and maps
 * from that source, sorts them by last name then first name, and notifies the view. The count and
 * bind callbacks then read whichever lists the two flags select. With isByMember set there is one
 * untitled section of members; otherwise each student gets a titled section listing the members
 * linked to that student. isView picks the viewed or the not-viewed side, and each bound row shows
 * the member's view date and reply text from the two maps.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.viewholder.SectionViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings({"FieldCanBeLocal", "IfCanBeSwitch", "rawtypes"})
public class ViewsAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
    @SuppressWarnings("rawtypes")
    public interface OnClickListener {
        void onClick(KRMember member);
    }

    // Member ID to the date that member viewed; having a key is enough to put a member on the
    // viewed side. The constructors replace this map with the caller's own instance rather than
    // copying it.
    public HashMap<String, Date> views = new HashMap<>();
    // Member ID to the reply text shown on that member's row; it starts empty, and a missing ID
    // binds null.
    public HashMap<String, String> replies = new HashMap<>();

    // Members with a views entry go in the On list, and active members without one go in the Off
    // list; both lists are sorted by name.
    public ArrayList<KRMember> dataByMemberOn = new ArrayList<>();
    public ArrayList<KRMember> dataByMemberOff = new ArrayList<>();
    // Distinct students linked to at least one viewing member; in student mode each one names a
    // section.
    public ArrayList<KRStudent> dataByStudentOn = new ArrayList<>();
    // Students linked only to non-viewing active members; after updateItems, no student linked to
    // any viewer remains here.
    public ArrayList<KRStudent> dataByStudentOff = new ArrayList<>();
    // Student ID to the viewing members linked to that student, in iteration order; its keys match
    // the IDs in dataByStudentOn.
    public HashMap<String, ArrayList<KRMember>> dataByStudentMemberOn = new HashMap<>();
    // Student ID to the linked non-viewing active members; after the cleanup pass in updateItems,
    // its keys match dataByStudentOff.
    public HashMap<String, ArrayList<KRMember>> dataByStudentMemberOff = new HashMap<>();

    private KRPost post;
    private KRChatMessage message;
    private Context context;
    private OnClickListener onClickListener;

    // isByMember chooses one flat member section over per-student sections, and isView chooses the
    // viewed lists over the not-viewed ones; both are read on every count and bind call.
    private boolean isByMember;
    private boolean isView;

    // Chat-message source: post stays null, so updateItems walks the message's chat members. The
    // lists stay empty until updateItems is called.
    public ViewsAdapter(Context context, KRChatMessage message, HashMap<String, Date> views, boolean isView, boolean isByMember) {
        this.context = context;
        this.message = message;
        this.isByMember = isByMember;
        this.isView = isView;
        this.views = views;
    }

    // Post source: updateItems walks the members of the post's class.
    public ViewsAdapter(Context context, KRPost post, HashMap<String, Date> views, boolean isView, boolean isByMember) {
        this.context = context;
        this.post = post;
        this.isByMember = isByMember;
        this.isView = isView;
        this.views = views;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    // Sets both display flags, then rebuilds the lists and refreshes the view.
    public void updateItems(boolean isView, boolean isByMember) {
        this.isByMember = isByMember;
        this.isView = isView;

        updateItems();
    }

    // Rebuilds from scratch on each call, so members who viewed since the last call move to the
    // viewed side. New collections are assigned rather than the old ones cleared.
    public void updateItems() {
        dataByMemberOn = new ArrayList<>();
        dataByMemberOff = new ArrayList<>();
        dataByStudentOn = new ArrayList<>();
        dataByStudentOff = new ArrayList<>();
        dataByStudentMemberOn = new HashMap<>();
        dataByStudentMemberOff = new HashMap<>();

        if (post != null) {
            // Each class member lands on one side at most: viewed if its ID is in views; otherwise
            // not viewed, but only if it is also an active member. Inactive non-viewers are
            // dropped.
            for (KRMember member : post.getKlass().getMembers().values()) {
                if (views.containsKey(member.getId())) {
                    dataByMemberOn.add(member);

                    // A viewer is filed under every student it links to; the contains check keeps
                    // each student once in the section list, while the map collects all of that
                    // student's viewers.
                    for (String studentId : member.getStudents().keySet()) {
                        KRStudent student = post.getKlass().getStudents().get(studentId);

                        if (!dataByStudentOn.contains(student))
                            dataByStudentOn.add(student);

                        if (!dataByStudentMemberOn.containsKey(student.getId())) {
                            dataByStudentMemberOn.put(student.getId(), new ArrayList<>());
                        }

                        dataByStudentMemberOn.get(student.getId()).add(member);
                    }
                } else {
                    if (post.getKlass().getActiveMembers().containsKey(member.getId())) {
                        dataByMemberOff.add(member);

                        for (String studentId : member.getStudents().keySet()) {
                            KRStudent student = post.getKlass().getStudents().get(studentId);

                            // A student already in the viewed list is left out of the off lists,
                            // and any added before a viewer was reached are removed after the
                            // loop, so a student shows up under "not viewed" only if no linked
                            // member has viewed.
                            if (!dataByStudentOn.contains(student)) {
                                if (!dataByStudentOff.contains(student))
                                    dataByStudentOff.add(student);

                                if (!dataByStudentMemberOff.containsKey(student.getId())) {
                                    dataByStudentMemberOff.put(student.getId(), new ArrayList<>());
                                }

                                dataByStudentMemberOff.get(student.getId()).add(member);
                            }
                        }
                    }
                }
            }
        } else {
            // Same split as the post branch, except that each chat member is resolved to a class
            // member by looking up its ID in the chat's class member map, and students come from
            // the chat's class.
            for (KRChatMember chatMember : message.getChat().getMembers().values()) {
                KRMember member = chatMember.getChat().getKlass().getMembers().get(chatMember.getId());

                if (views.containsKey(member.getId())) {
                    dataByMemberOn.add(member);

                    for (String studentId : member.getStudents().keySet()) {
                        KRStudent student = message.getChat().getKlass().getStudents().get(studentId);

                        if (!dataByStudentOn.contains(student))
                            dataByStudentOn.add(student);

                        if (!dataByStudentMemberOn.containsKey(student.getId())) {
                            dataByStudentMemberOn.put(student.getId(), new ArrayList<>());
                        }

                        dataByStudentMemberOn.get(student.getId()).add(member);
                    }
                } else {
                    if (message.getChat().getKlass().getActiveMembers().containsKey(member.getId())) {
                        dataByMemberOff.add(member);

                        for (String studentId : member.getStudents().keySet()) {
                            KRStudent student = message.getChat().getKlass().getStudents().get(studentId);

                            if (!dataByStudentOn.contains(student)) {
                                if (!dataByStudentOff.contains(student))
                                    dataByStudentOff.add(student);

                                if (!dataByStudentMemberOff.containsKey(student.getId())) {
                                    dataByStudentMemberOff.put(student.getId(), new ArrayList<>());
                                }

                                dataByStudentMemberOff.get(student.getId()).add(member);
                            }
                        }
                    }
                }
            }
        }

        // Cleanup pass for students that were marked not viewed before a linked viewer was
        // reached. Example: active member B (not viewed) is iterated before member A (viewed), and
        // both link to student S. S first enters the off lists with B, then the on lists with A.
        // This loop drops S and its off entry, so S appears only under viewed, listing A.
        for (KRStudent student : dataByStudentOn) {
            dataByStudentOff.remove(student);
            dataByStudentMemberOff.remove(student.getId());
        }

        // Case-insensitive by last name, then by first name on a tie. Example: "smith, Bob" and
        // "Smith, anna" tie on last name, so "anna" sorts before "Bob". The same rule is applied
        // to all four lists below.
        Collections.sort(dataByMemberOn, new Comparator<KRMember>() {
            @Override
            public int compare(KRMember lhs, KRMember rhs) {
                if (lhs.getUser().getLastName().equalsIgnoreCase(rhs.getUser().getLastName()))
                    return lhs.getUser().getFirstName().compareToIgnoreCase(rhs.getUser().getFirstName());

                return lhs.getUser().getLastName().compareToIgnoreCase(rhs.getUser().getLastName());
            }
        });

        // Students use the same rule on their own name fields, so in student mode the section
        // order follows student names.
        Collections.sort(dataByStudentOn, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent lhs, KRStudent rhs) {
                if (lhs.getLastName().equalsIgnoreCase(rhs.getLastName()))
                    return lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());

                return lhs.getLastName().compareToIgnoreCase(rhs.getLastName());
            }
        });

        Collections.sort(dataByMemberOff, new Comparator<KRMember>() {
            @Override
            public int compare(KRMember lhs, KRMember rhs) {
                if (lhs.getUser().getLastName().equalsIgnoreCase(rhs.getUser().getLastName()))
                    return lhs.getUser().getFirstName().compareToIgnoreCase(rhs.getUser().getFirstName());

                return lhs.getUser().getLastName().compareToIgnoreCase(rhs.getUser().getLastName());
            }
        });

        Collections.sort(dataByStudentOff, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent lhs, KRStudent rhs) {
                if (lhs.getLastName().equalsIgnoreCase(rhs.getLastName()))
                    return lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());

                return lhs.getLastName().compareToIgnoreCase(rhs.getLastName());
            }
        });

        // A full refresh is used because the section count and the section sizes may all have
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only header and item rows get holders; any other view type yields null.
        switch (viewType) {
            case VIEW_TYPE_HEADER: { // section header
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_section_header, parent, false);
                return new SectionViewHolder(view);
            }
            case VIEW_TYPE_ITEM: { // member row
                KRMemberView vRow = new KRMemberView(parent.getContext());

                return new MemberViewHolder(vRow);
            }
            default:
                return null;
        }
    }

    @Override
    public int getSectionCount() {
        // Member mode always has exactly one section, and its header title is hidden.
        if (isByMember)
            return 1;

        if (isView) {
            return dataByStudentOn.size();
        } else {
            return dataByStudentOff.size();
        }
    }

    @Override
    public int getItemCount(int section) {
        // In student mode the section index picks a student from the active list, and the count is
        // the size of that student's member list. Every student in either list has a map entry, so
        // the lookup always finds one.
        if (isByMember) {
            if (isView) {
                return dataByMemberOn.size();
            } else {
                return dataByMemberOff.size();
            }
        } else {
            if (isView) {
                return dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).size();
            } else {
                return dataByStudentMemberOff.get(dataByStudentOff.get(section).getId()).size();
            }
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if (holder != null) {
            final SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;

            // Member mode hides the title; student mode shows the full name of the section's
            // student, taken from the same list getSectionCount counted.
            if (isByMember) {
                sectionViewHolder.txtTitle.setVisibility(View.GONE);
            } else {
                sectionViewHolder.txtTitle.setVisibility(View.VISIBLE);
                if (isView) {
                    sectionViewHolder.txtTitle.setText(dataByStudentOn.get(section).getFullName());
                } else {
                    sectionViewHolder.txtTitle.setText(dataByStudentOff.get(section).getFullName());
                }
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if (holder != null) {
            MemberViewHolder mvh = (MemberViewHolder) holder;
            KRMember member;

            // Resolves the member with the same list choice as getItemCount, so relativePosition
            // indexes into the section's member list.
            if (isByMember) {
                if (isView) {
                    member = dataByMemberOn.get(relativePosition);
                } else {
                    member = dataByMemberOff.get(relativePosition);
                }
            } else {
                if (isView) {
                    member = dataByStudentMemberOn.get(dataByStudentOn.get(section).getId()).get(relativePosition);
                } else {
                    member = dataByStudentMemberOff.get(dataByStudentOff.get(section).getId()).get(relativePosition);
                }
            }

            mvh.initWithMember(member, relativePosition);

            // Not-viewed members have no views entry, so they bind a null date; the reply can be
            // null for any member.
            mvh.setDate(views.get(member.getId()));
            mvh.setReply(replies.get(member.getId()));
        }
    }
}

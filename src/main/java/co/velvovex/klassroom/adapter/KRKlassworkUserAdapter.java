/*
 * Builds the list of students shown for one klasswork and binds each one to a row with that
 * student's latest work status. updateItems rebuilds the list from the klass roster. It keeps only
 * students the work is assigned to and whose full name contains the search text. When a status
 * menu is chosen, it also keeps only students whose work matches that status. Parents with no menu
 * chosen see only their own children. Each rebuild is sorted by last name, reported to the event
 * listener when asked, and followed by a full refresh.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudentWork;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.KRKlassworkUserViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KRKlassworkUserAdapter extends ListContainerAdapter implements SearchView.OnQueryTextListener {

    private final Context context;
    private KRKlasswork klasswork;
    private final KRKlass klass;

    /**
     * Stays null with the first constructor. When it is set, a list with exactly one row shows
     * that row as selected, and each click moves this id to the tapped student.
     */
    private String studentID = null;
    private KRBaseTimelineAdapter.OnNewMenuSelectListener onNewMenuSelectListener;
    private AdapterEventListener adapterEventListener;
    /**
     * Search text from the SearchView. Null or empty means no name filter; otherwise the text must
     * appear, ignoring case, anywhere in the student's full name.
     */
    private String filter;
    /**
     * Null shows every assigned student whatever their work; otherwise only students whose work
     * matches this status are kept.
     */
    private KRKlassworkStudentStatus selectedMenu;
    /**
     * Replaced with a new list on every rebuild, so a list obtained earlier from getItems does not
     * see later changes.
     */
    private ArrayList<KRStudent> data = new ArrayList<>();

    public KRKlassworkUserAdapter(Context context, KRKlass klass, KRKlasswork klasswork) {
        this.context = context;
        this.klass = klass;
        this.klasswork = klasswork;
    }

    public KRKlassworkUserAdapter(Context context, KRKlass klass, KRKlasswork klasswork, String studentID) {
        this.context = context;
        this.klass = klass;
        this.klasswork = klasswork;
        this.studentID = studentID;
    }

    @Override
    public void updateItems() {
        updateItems(true);
    }

    /**
     * Passing false rebuilds and refreshes the rows without calling onAdapterLoaded; the
     * no-argument overload, search input and menu changes all pass true.
     */
    public void updateItems(boolean isCall) {

        long now = new Date().getTime();

        data = new ArrayList<>();
        if (selectedMenu == null) {
            // For a parent, the candidates come from the member's own student keys, each looked up
            // in the klass roster, rather than from the whole roster.
            if (klass.getMember().isParent()) {
                for (String key : klass.getMember().getStudents().keySet()) {
                    KRStudent student = klass.getStudents().get(key);
                    // the parent's child may not be part of this klass
                    if (student == null) {
                        continue;
                    }
                    // Assignment rule, repeated in each branch: a non-empty student id list keeps
                    // only those students; an empty id list with non-empty lists drops every
                    // student; both empty keeps everyone. For example, ids [a] drops student b,
                    // and no ids with one list drops both a and b.
                    if (klasswork.getStudentIDs().size() > 0 && !klasswork.getStudentIDs().contains(student.getId())) {
                        continue;
                    } else if (klasswork.getLists() != null && klasswork.getLists().size() > 0 && klasswork.getStudentIDs().size() == 0) {
                        continue;
                    } else {
                        if (!TextUtil.isNullOrEmpty(filter)) {
                            if (!student.getFullName().toLowerCase().contains(filter.toLowerCase())) {
                                continue;
                            }
                        }

                        data.add(student);
                    }

                }
            }else{
                for (KRStudent student : klass.getStudents().values()) {
                    if (klasswork.getStudentIDs().size() > 0 && !klasswork.getStudentIDs().contains(student.getId())) {
                        continue;
                    } else if (klasswork.getLists() != null && klasswork.getLists().size() > 0 && klasswork.getStudentIDs().size() == 0) {
                        continue;
                    } else {
                        if (!TextUtil.isNullOrEmpty(filter))
                            if (!student.getFullName().toLowerCase().contains(filter.toLowerCase())) continue;

                        data.add(student);
                    }
                }
            }
        } else {
            for (KRStudent student : klass.getStudents().values()) {
                if (klasswork.getStudentIDs().size() > 0 && !klasswork.getStudentIDs().contains(student.getId())) {
                    continue;
                } else if (klasswork.getLists() != null && klasswork.getLists().size() > 0 && klasswork.getStudentIDs().size() == 0) {
                    continue;
                } else {
                    // A missing works map and a missing entry for this student both count as no
                    // submission.
                    KRKlassworkStudentWork studentWork = klasswork.getWorks() != null ? klasswork.getWorks().get(student.getId()) : null;
                    if (studentWork != null) {
                        KRKlassworkStudentStatus status = studentWork.getLastStatus();
                        if (!TextUtil.isNullOrEmpty(filter))
                            if (!student.getFullName().toLowerCase().contains(filter.toLowerCase())) continue;

                        // A student matches on the last status, on the correction's status, or
                        // when a view_corrected last status is counted under the corrected menu;
                        // for example, the corrected menu keeps a student whose last status is
                        // view_corrected.
                        if (status == selectedMenu
                                || (studentWork.getCorrection() != null && studentWork.getCorrection().getStatus() == selectedMenu)
                                || (status == KRKlassworkStudentStatus.view_corrected && selectedMenu == KRKlassworkStudentStatus.corrected)) {
                            data.add(student);
                        }
                    } else {
                        if (!TextUtil.isNullOrEmpty(filter))
                            if (!student.getFullName().toLowerCase().contains(filter.toLowerCase())) continue;

                        // Students with no work entry appear only under the none menu.
                        if (selectedMenu == KRKlassworkStudentStatus.none) {
                            data.add(student);
                        }
                    }
                }
            }
        }

        // Case-sensitive String order on last name, so upper-case initials sort before lower-case
        // ones.
        Collections.sort(data, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent studentA, KRStudent studentB) {
                return studentA.getLastName().compareTo(studentB.getLastName());
            }
        });

        // Reports whether the rebuilt list is empty, together with the current filter and student
        // id.
        if (adapterEventListener != null && isCall)
            adapterEventListener.onAdapterLoaded(data.size() == 0, filter, studentID);
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<KRStudent> getItems() {
        return data;
    }

    @Override
    public void updateItem(KRStudent item) {
        int index = data.indexOf(item);
        if (index >= 0) {
            updateItem(index);
        }
    }

    @Override
    public void updateItem(int index) {
        notifyItemChanged(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = View.inflate(this.context, R.layout.item_klasswork_user, null);
        return new KRKlassworkUserViewHolder(mView);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        KRStudent Student = data.get(position);
        // Defaults to none when the student has no work entry, the same way updateItems treats
        // such students.
        KRKlassworkStudentStatus status = KRKlassworkStudentStatus.none;
        if (klasswork.getWorks() != null && klasswork.getWorks().get(Student.getId()) != null) {
            status = klasswork.getWorks().get(Student.getId()).getLastStatus();
        }

        ((KRKlassworkUserViewHolder) holder).initWithUser(Student, status, klasswork.isRequireReply());
        // Only a single-row list gets the selected look, and only when a student id was given.
        if (studentID != null) {
            if (getItemCount() == 1) {
                ((KRKlassworkUserViewHolder) holder).setSelected(true);
            }
        }

        // Uses the position captured at bind time, and the click does nothing without an event
        // listener. With a student id set, the selection moves to the tapped student and all rows
        // are rebound before the listener hears of the click.
        holder.itemView.setOnClickListener(v -> {
            if (adapterEventListener != null) {
                if (studentID != null){
                    studentID = data.get(position).getId();
                    notifyDataSetChanged();
                }
                adapterEventListener.onItemClicked(data.get(position).getId(), position);
            }
        });

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each submit and each text change rebuilds the list with the new filter; returning false
        // leaves the SearchView's default handling in place.
        filter = query;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        this.filter = newText;
        updateItems();
        return false;
    }

    public void loadStudentInfo(int position) {
        // The position must index the current list.
        if (adapterEventListener != null)
            adapterEventListener.onItemSelected(data.get(position).getId(), position);
    }

    public void setSelectedMenu(KRKlassworkStudentStatus selectedMenu) {
        // Rebuilds at once and notifies the listener; passing null goes back to showing all
        // assigned students.
        this.selectedMenu = selectedMenu;
        updateItems();
    }

    public void setOnNewMenuSelectListener(KRBaseTimelineAdapter.OnNewMenuSelectListener onNewMenuSelectListener) {
        this.onNewMenuSelectListener = onNewMenuSelectListener;
    }


    public void setOnAdapterEventListener(AdapterEventListener listener){
        this.adapterEventListener = listener;
    }

    public interface OnNewMenuSelectListener{
        void onNewMenuSelected(KRPostMenu menu);
    }

    /**
     * onAdapterLoaded follows rebuilds made with isCall true, onItemSelected comes from
     * loadStudentInfo, and onItemClicked comes from a row tap.
     */
    public interface AdapterEventListener{
        void onAdapterLoaded(boolean isEmpty, String filter, String studentID);
        void onItemSelected(String id, int position);
        void onItemClicked(String id, int position);
    }


}

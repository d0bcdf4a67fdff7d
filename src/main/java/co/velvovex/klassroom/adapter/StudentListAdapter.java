/*
 * Lists a class's students as section headers, each followed by the members linked to that
 * student, drawn as selectable KRMemberView rows. updateItems takes a snapshot of the students
 * sorted by full name, which fixes the section order. Row counts and row lookups go back to the
 * live KRKlass maps on each call.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StudentListAdapter extends SectionAdapter {

    private KRKlass klass;
    private ArrayList<KRStudent> students = new ArrayList<KRStudent>();
    private Context context;

    public StudentListAdapter(Context context, KRKlass klass) {
        this.klass = klass;
        this.context = context;

        updateItems();
    }

    /**
     * Must run again after the class's students change. numberOfSections reads the live map while
     * headers and rows index this snapshot, so the two agree only right after a refresh. Example:
     * full names Zoe, Adam and Mia give sections Adam, Mia, Zoe.
     */
    public void updateItems() {
        students = new ArrayList<KRStudent>(klass.getStudents().values());
        Collections.sort(students, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent student, KRStudent t1) {
                // String.compareTo is case-sensitive, so uppercase initials sort before lowercase
                // ones.
                return student.getFullName().compareTo(t1.getFullName());
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int numberOfSections() {
        return klass.getStudents().size();
    }

    @Override
    public int numberOfRows(int section) {
        KRStudent student = students.get(section);
        return klass.getMembersForStudent(student.getId()).size();
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        // The holder is stored in the view's tag so that a reused view does not create a new one.
        MemberViewHolder holder = null;
        if (convertView == null) {
            convertView = new KRMemberView(parent.getContext());
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        holder.initWithMember(getRowItem(section, row), row);
        holder.setSelectable(true);

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header, parent, false);
        }
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_rowheader_title);
        // The header text is whatever KRStudent.toString returns.
        txtTitle.setText(getSectionHeaderItem(section).toString());
        return convertView;
    }

    @Override
    public KRStudent getSectionHeaderItem(int section) {
        return students.get(section);
    }

    /**
     * Copies the member map's values into a list on every call, so row order follows that map's
     * iteration order and must stay the same between numberOfRows and this call.
     */
    @Override
    public KRMember getRowItem(int section, int row) {
        KRStudent student = students.get(section);
        ArrayList<KRMember> members = new ArrayList<KRMember>(klass.getMembersForStudent(student.getId()).values());
        return members.get(row);
    }

    @Override
    public boolean isRowEnabled(int section, int row) {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}

/*
 * Feeds a list view with one row per student, each inflated from row_checkstudent. The row text
 * and the visibility of two helper labels depend on where the row sits in the list. A lone entry,
 * or the final entry, shows name, gender and formatted birth date with the "last" label visible.
 * Earlier entries show a relation string, and only the second-to-last of them shows the "or"
 * label. The list given to the constructor is held by reference and read on every getView call.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.DateUtil;

import java.util.ArrayList;

public class AlertListAdapter extends BaseAdapter {
    private ArrayList<KRStudent> arrStudent;
    private LayoutInflater inflater;
    private Context context;

    public AlertListAdapter(Context context, ArrayList<KRStudent> arrStudent) {
        this.arrStudent = arrStudent;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrStudent.size();
    }

    @Override
    public Object getItem(int position) {
        return arrStudent.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with a student if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Rows are recycled with whatever label visibility they had before, which is why every
        // branch below sets both labels explicitly.
        if (view == null) {
            view = inflater.inflate(R.layout.row_checkstudent, parent, false);
        }
        TextView txtStudentInfo = view.findViewById(R.id.txt_rowcheck_name);
        TextView txtLastStudent = view.findViewById(R.id.txt_rowcheck_last);
        TextView txtOr = view.findViewById(R.id.txt_rowcheck_or);

        // With one student, that entry is both first and last, so it gets the detailed text like
        // the final row of a longer list.
        if (arrStudent.size() == 1) {
            txtLastStudent.setVisibility(View.VISIBLE);
            txtOr.setVisibility(View.GONE);
            txtStudentInfo.setText(arrStudent.get(position).getFullName() + ", " + arrStudent.get(position).getGender() + ", " + DateUtil.convertDateToString(arrStudent.get(position).getDob()));
        } else if (position < arrStudent.size() - 1) {
            txtLastStudent.setVisibility(View.GONE);
            if (position == arrStudent.size() - 2) {
                txtOr.setVisibility(View.VISIBLE);
            } else {
                txtOr.setVisibility(View.GONE);
            }

            txtStudentInfo.setText(context.getString(R.string.str_guide_relation, arrStudent.get(position).getFullName(), arrStudent.get(position).getRelated()));
        } else {
            txtLastStudent.setVisibility(View.VISIBLE);
            txtOr.setVisibility(View.GONE);
            txtStudentInfo.setText(arrStudent.get(position).getFullName() + ", " + arrStudent.get(position).getGender() + ", " + DateUtil.convertDateToString(arrStudent.get(position).getDob()));
        }

        return view;
    }
}

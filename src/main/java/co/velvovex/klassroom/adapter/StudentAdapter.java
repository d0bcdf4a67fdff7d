/*
 * Feeds a ListView with one row per KRStudent, showing the full name, a profile picture and an
 * edit link that opens KREditStudentActivity for that student. Built without a checked-id list,
 * rows hide their checkbox. Built with one, each checkbox mirrors whether the student's id is in
 * that list and writes changes straight back into it. It then fires the ListView's item click so
 * the screen's item listener learns of the change. setStudents swaps the data and redraws.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.student.KREditStudentActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StudentAdapter extends BaseAdapter {
    Activity activity;
    LayoutInflater inflater;
    ArrayList<KRStudent> arrItems;
    /**
     * True only through the two-argument constructor; while it is true, checkedIDs stays null and
     * is never read.
     */
    boolean hideChehck = false;
    /**
     * The same list object the caller passed in is read and changed here, so the caller sees
     * selections without a callback.
     */
    ArrayList<String> checkedIDs;

    public StudentAdapter(Activity activity, ArrayList<KRStudent> _arrItems) {
        this.activity = activity;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        arrItems = _arrItems;
        hideChehck = true;
    }

    public StudentAdapter(Activity activity, ArrayList<KRStudent> _arrItems, ArrayList<String> _checkedIDs) {
        this.activity = activity;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        arrItems = _arrItems;
        checkedIDs = _checkedIDs;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private OnClickListener onClickListener;

    public void setStudents(ArrayList<KRStudent> _arrItems)
    {
        arrItems = _arrItems;
        reload();
    }

    public void reload() {
        notifyDataSetChanged();
    }

    public int getCount() {
        return arrItems.size();
    }

    public Object getItem(int position) {
        return arrItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final KRStudent mItem = (KRStudent) getItem(position);

        // Rows are reused, so every view below is set again on each call and nothing carries over
        // from the student that last used the row.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_student, null);

        final CheckBox chkSelection = (CheckBox) convertView.findViewById(R.id.chk_rowstudent_selection);

        if(hideChehck)
        {
            chkSelection.setVisibility(View.GONE);
        }
        else {
            // A recycled row still carries the previous row's listener
            chkSelection.setOnCheckedChangeListener(null);
            // Checked state comes only from checkedIDs, so scrolling back to a row restores its
            // tick.
            chkSelection.setChecked(checkedIDs.contains(mItem.getId()));

            chkSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Runs only on user taps, because the listener is attached after setChecked.
                    // After updating the list it calls performItemClick on the parent, which must
                    // be a ListView or the cast throws, passing the checkbox and this position
                    // with id 0.
                    if (isChecked) {
                        checkedIDs.add(mItem.getId());
                    } else {
                        checkedIDs.remove(mItem.getId());
                    }
                    ((ListView)parent).performItemClick(chkSelection,position,0);
                }
            });
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.txt_rowstudent_name);
        txtName.setText(mItem.getFirstName() + " " + mItem.getLastName());

        TextView btnEdit = (TextView) convertView.findViewById(R.id.txt_rowstudent_edit);
        btnEdit.setText(activity.getString(R.string.str_label_edit));
        TextUtil.underline(btnEdit);

        ImageView imgProfile = (ImageView) convertView.findViewById(R.id.comment_imgUser);
        // A null, empty or blank URL, for example "  " after trim, loads the bundled profile
        // image; otherwise the URL is fetched, with that same image as placeholder and on error.
        if (mItem.getMainImageUrl() == null || mItem.getMainImageUrl().trim().isEmpty()) {
            Picasso.with(activity).load(R.drawable.img_profile)
                    .fit().centerCrop()
                    .placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop()
                    .into(imgProfile);
        } else {
            Picasso.with(activity).load(mItem.getMainImageUrl())
                    .fit().centerCrop()
                    .placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop()
                    .into(imgProfile);
        }

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStudent(mItem);
            }
        });

        return convertView;
    }

    public interface OnClickListener {
        public void onEdit(KRStudent mItem);
    }

    /**
     * Sends the student id and the host's navigationName as extras. activity must be a
     * BaseActivity or the cast throws. The slide-up enter animation, with noanim for the exit,
     * replaces the default transition.
     */
    public void editStudent(KRStudent mItem)
    {
        Gson gson = new Gson();
        Intent intent = new Intent(activity, KREditStudentActivity.class);
        intent.putExtra("studentID", mItem.getId());
        intent.putExtra("navigation", ((BaseActivity)activity).navigationName);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter,R.anim.noanim);
    }
}

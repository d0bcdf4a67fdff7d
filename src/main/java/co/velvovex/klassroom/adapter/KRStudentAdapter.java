/*
 * Lists students, each row showing a profile image, the full name and an edit link that opens the
 * edit screen with the student passed as JSON. When built with a list of checked ids, rows also
 * show a checkbox whose changes edit that caller-owned list in place and notify onClickListener.
 * When built without one, the checkboxes are hidden. setStudents swaps the list and redraws all
 * rows.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.student.KREditStudentActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class KRStudentAdapter extends RecyclerView.Adapter<KRStudentAdapter.ViewHolder> {


    /**
     * True only after the constructor without checked ids, which leaves checkedIDs null; binding
     * never touches checkedIDs while this is true.
     */
    boolean hideChehck = false;

    Activity activity;
    LayoutInflater inflater;
    ArrayList<KRStudent> arrItems;
    /**
     * The caller's list, changed directly when boxes are ticked, so the caller sees the current
     * selection without a callback.
     */
    ArrayList<String> checkedIDs;
    private OnClickListener onClickListener;

    public KRStudentAdapter(Activity activity, ArrayList<KRStudent> arrStudent) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrItems = arrStudent;
        hideChehck = true;
    }

    /**
     * checkedIDs must not be null, since every bind calls contains on it.
     */
    public KRStudentAdapter(Activity activity, ArrayList<KRStudent> arrStudent, ArrayList<String> checkedIDs) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrItems = arrStudent;
        this.checkedIDs = checkedIDs;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    public void setStudents(ArrayList<KRStudent> arrStudent) {

        this.arrItems = arrStudent;
        reload();
    }

    public void reload(){
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,  int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_student, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // mItem is final so the listeners created below refer to this row's student.
        final KRStudent mItem = arrItems.get(position);
         if (hideChehck) {
             holder.chkSelection.setVisibility(View.GONE);
         } else {
            // detach the recycled row's listener so setChecked does not alter another student
            holder.chkSelection.setOnCheckedChangeListener(null);
            holder.chkSelection.setChecked(checkedIDs.contains(mItem.getId()));
            holder.chkSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Fires only on real changes after binding, so an id is added when a box goes
                    // from unticked to ticked and removed when it goes back.
                    if (isChecked)
                        checkedIDs.add(mItem.getId());
                    else
                        checkedIDs.remove(mItem.getId());

                    if (onClickListener!=null)
                        onClickListener.onClick(mItem);
                }
            });
        }


        // Loads the main image URL resized to the view and center-cropped, showing the default
        // profile drawable while loading and when loading fails.
        Picasso.with(activity)
                .load(mItem.getMainImageUrl())
                .fit().centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit().centerCrop()
                .error(R.drawable.img_profile)
                .fit().centerCrop()
                .into(holder.imgProfile);


        holder.txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editStudent(mItem);
            }
        });

        // The full name is the first name, a space, then the last name.
        holder.txtName.setText(mItem.getFirstName() + " " + mItem.getLastName());
    }

    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    /**
     * Serializes the student with Gson into the "student" extra, then starts the edit activity
     * with a slide-up enter animation.
     */
    public void editStudent(KRStudent student){
        Gson gson = new Gson();
        Intent intent = new Intent(activity, KREditStudentActivity.class);
        intent.putExtra("student", gson.toJson(student));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnClickListener {
        void onClick(KRStudent student);
        void onEdit(KRStudent student);
    }

    /**
     * An inner, non-static class, so the constructor can read activity for the edit label. View
     * lookups and the underlined label are done once per created holder, not on each bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        CheckBox chkSelection;
        TextView txtEdit;
        ImageView imgProfile;



        public ViewHolder(@NonNull View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_rowstudent_name);
            chkSelection = view.findViewById(R.id.chk_rowstudent_selection);
            txtEdit = view.findViewById(R.id.txt_rowstudent_edit);
            txtEdit.setText(activity.getString(R.string.str_label_edit));
            TextUtil.underline(txtEdit);
            imgProfile =  view.findViewById(R.id.comment_imgUser);
        }

    }
}

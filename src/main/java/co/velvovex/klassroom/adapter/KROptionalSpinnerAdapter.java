/*
 * Shows a set number of student slots, each with a searchable multi-select spinner over one shared
 * student list, and tracks the chosen students by id. reloadData sorts the students by name and
 * rebuilds the spinner items, checking those whose ids are selected. It also collects the chosen
 * students in that order, and slot n shows the nth chosen student or a placeholder. A spinner
 * selection maps checked items back to students by index, replaces the selected ids, notifies the
 * change listener and reloads. Spinner items are built only by reloadData, so setSelectedMembers
 * must run before the spinners can offer any students.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SpinnerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class KROptionalSpinnerAdapter extends RecyclerView.Adapter<KROptionalSpinnerAdapter.OptionalSpinnerViewHolder> {
    /**
     * reloadData sorts this in place, and because the constructor keeps the caller's list object,
     * the caller's list is reordered too.
     */
    private ArrayList<KRStudent> studentSearchList = new ArrayList<>();
    /**
     * Student ids; the set passed to setSelectedMembers is used directly, so later selections
     * clear and refill it.
     */
    private HashSet<String> selectedMembers = new HashSet<>();
    /**
     * Selected students in sorted name order; slot positions index into it.
     */
    private ArrayList<KRStudent> data = new ArrayList<>();
    /**
     * Slot count as requested; getItemCount shows slots only when this is below 3.
     */
    private int maxSpinnerCounts = 0;
    private boolean isStudentsClickable = true;


    public interface OnStudentChangedListener {
        void onStudentChanged();
    }

    private KROptionalSpinnerAdapter.OnStudentChangedListener onStudentChangedListener;

    public void setOnStudentChangedListener(OnStudentChangedListener listener) {
        this.onStudentChangedListener = listener;
    }

    public KROptionalSpinnerAdapter(ArrayList<KRStudent> studentList) {
        this.studentSearchList = studentList;
    }


    public void setMaxRowsCount(int count) {
        this.maxSpinnerCounts = count;
    }

    public HashSet<String> getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(HashSet<String> selectedMembers) {
        this.selectedMembers = selectedMembers;
        reloadData();
    }

    public void setStudentsClickable(boolean studentsClickable) {
        isStudentsClickable = studentsClickable;
    }

/**
 * Row holding a spinner and a card; onCreateViewHolder makes a tap on the card open the spinner.
 */
class OptionalSpinnerViewHolder extends RecyclerView.ViewHolder {
    public MultiSpinnerSearch singleSpinnerSearch;
    public TextView txtStudentName;
    public ImageView imgSelected;
    public CardView rowStudent;
    public OptionalSpinnerViewHolder(View itemView) {
        super(itemView);
        singleSpinnerSearch = itemView.findViewById(R.id.sps_row);
        rowStudent = itemView.findViewById(R.id.row_student);
        imgSelected =  rowStudent.findViewById(R.id.imgSelected);
        txtStudentName = rowStudent.findViewById(R.id.lblTitle);
    }

    /**
     * Filled slots get the gray card and the check image, while empty slots are white with the
     * image removed from layout.
     */
    public void setSelected(boolean selected) {
        if ( selected ) {
            rowStudent.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.colorGrayPost));
            imgSelected.setVisibility(View.VISIBLE);
        } else {
            rowStudent.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            imgSelected.setVisibility(View.GONE);
        }
    }
}

    /**
     * Shared by every row's spinner; entry i stands for studentSearchList element i as ordered by
     * the last reloadData.
     */
    List<KeyPairBoolData> listArray = new ArrayList<>();
    @Override
    public KROptionalSpinnerAdapter.OptionalSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_single_spinner, parent, false);

        OptionalSpinnerViewHolder vh = new OptionalSpinnerViewHolder(view);
        vh.rowStudent.setOnClickListener(v -> {
            // When disabled, the card ignores taps, so the spinner cannot be opened from the row.
            if ( isStudentsClickable ){
                vh.singleSpinnerSearch.performClick();
            }
        });

        return vh;
    }
    @Override
    public void onBindViewHolder(final KROptionalSpinnerAdapter.OptionalSpinnerViewHolder optionalSpinnerViewHolder, int position) {
        // Example: with one selected student and two slots, position 0 is highlighted with that
        // student's name, and position 1 shows the placeholder text.
        optionalSpinnerViewHolder.setSelected(this.data.size() > position);
        if( this.data.size() > position)
            optionalSpinnerViewHolder.txtStudentName.setText(this.data.get(position).getFullName());
        else
            optionalSpinnerViewHolder.txtStudentName.setText(optionalSpinnerViewHolder.itemView.getContext().getString(R.string.select_a_child));

        optionalSpinnerViewHolder.singleSpinnerSearch.setItems(listArray, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                // Cleared first, so the spinner's checked items fully replace any earlier ids,
                // including those set from outside.
                selectedMembers.clear();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        // Looks the student up by position, so this holds only while the item
                        // order matches studentSearchList's sorted order.
                        String key = studentSearchList.get(i).getId();
                        selectedMembers.add(key);
                    }
                }
                if(onStudentChangedListener != null){
                    onStudentChangedListener.onStudentChanged();
                }
                reloadData();
            }
        });

        if(maxSpinnerCounts != 0){
            // Passes the slot count as the limit, with a listener that shows a toast.
            optionalSpinnerViewHolder.singleSpinnerSearch.setLimit(this.getItemCount(), new MultiSpinnerSearch.LimitExceedListener() {
                @Override
                public void onLimitListener(KeyPairBoolData data) {
                    Toast.makeText(optionalSpinnerViewHolder.itemView.getContext(),
                            "Limit exceed ", Toast.LENGTH_LONG).show();
                }
            });
        }

        optionalSpinnerViewHolder.singleSpinnerSearch.setCorollableRows(false);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemCount() {
        // Example: a count of 2 gives two slots, while 0 or any value of 3 or more gives none.
        return maxSpinnerCounts < 3 ? maxSpinnerCounts : 0;
    }



    private void reloadData() {
        listArray.clear();
        data.clear();

        // Sort by last name, then by first name
        Collections.sort(studentSearchList, new Comparator<KRStudent>(){
            @Override
                public int compare(KRStudent s1, KRStudent s2){
                // Different last names decide the order, and names equal ignoring case fall back
                // to first names, so "Ann Lee" comes before "Bo lee".
                if (!s1.getLastName().equalsIgnoreCase(s2.getLastName()))
                    return (s1.getLastName().compareToIgnoreCase(s2.getLastName()));
                else
                    return (s1.getFirstName().compareToIgnoreCase(s2.getFirstName()));
            }
        });


        for (int i = 0; i < studentSearchList.size(); i++) {
            KeyPairBoolData h = new KeyPairBoolData();
            // Spinner ids start at 1 and follow the sorted order.
            h.setId(i + 1);
            h.setName(studentSearchList.get(i).getFullName());
            h.setSelected(false);

            // The contains check lists a student in data only once, even if the source list holds
            // them twice.
            if(selectedMembers.contains(studentSearchList.get(i).getId()) && !data.contains(studentSearchList.get(i))){
                data.add(studentSearchList.get(i));
                h.setSelected(true);
            }
            listArray.add(h);
        }


        // Redraws every slot so names and highlights follow the new selection.
        this.notifyDataSetChanged();

    }

}

/*
 * Shows a list of dates as rows that either act as a single-choice picker or, in delete mode,
 * offer a remove button on each row. The list passed in is kept by reference, so removals in
 * delete mode change the caller's list too. In picker mode the shared selectedDate field decides
 * which checkbox is ticked. Every check change rewrites that field and redraws all rows through
 * reload, which keeps at most one row checked.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

public class KRRequestDateAdapter extends BaseAdapter {

    ArrayList<Date> arrItems;
    Context context;
    LayoutInflater inflater;
    /**
     * A null value means no row is checked; a row matches only when its date is equal to the
     * millisecond.
     */
    Date selectedDate;
    /**
     * Fixed at construction; it chooses between the remove-button layout and the checkbox layout
     * for every row.
     */
    boolean isDeleteMode = false;
    RequestDateListener listener;

    /**
     * showRemoveButton puts the adapter into delete mode for its whole life.
     */
    public KRRequestDateAdapter(final Context context, final ArrayList<Date> dates, boolean showRemoveButton) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrItems = dates;
        this.isDeleteMode = showRemoveButton;
    }

    public void setDates(final ArrayList<Date> dates) {
        this.arrItems = dates;
        reload();
    }

    public void setSelectedDate(final Date selectedDate) {
        this.selectedDate = selectedDate;
        reload();
    }

    public void setListener(RequestDateListener listener) {
        this.listener = listener;
    }

    public void reload() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.arrItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.arrItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Date date = (Date) getItem(position);

        // Recycled rows keep their old listeners and visibility, so each branch below resets what
        // it uses.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_request_date, null);
        }
        ImageView btnRemove = (ImageView) convertView.findViewById(R.id.img_rowrequestdate_remove);
        CheckBox chkSelect = (CheckBox) convertView.findViewById(R.id.chk_rowrequestdate_selection);

        if (!isDeleteMode) {
            btnRemove.setVisibility(View.GONE);

            // Detached first so that setting the checked state of a recycled row does not fire the
            // listener it carried for another position.
            chkSelect.setOnCheckedChangeListener(null);
            if (this.selectedDate != null) {
                chkSelect.setChecked((this.arrItems.get(position).compareTo(this.selectedDate) == 0));
            } else {
                chkSelect.setChecked(false);
            }
            chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking clears the selection; in both cases the listener receives this
                    // row's date, not the new selection.
                    if (isChecked) {
                        selectedDate = arrItems.get(position);
                    } else {
                        selectedDate = null;
                    }

                    if (listener != null) {
                        listener.selectDate(arrItems.get(position));
                    }
                    // Redrawing all rows unticks the row that was selected before, which gives
                    // single selection.
                    reload();
                }
            });
        } else {
            chkSelect.setVisibility(View.GONE);

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes from the same list the caller passed in, at the position captured
                    // when this row was bound.
                    arrItems.remove(position);
                    reload();
                }
            });
        }
        TextView textTimeline = (TextView) convertView.findViewById(R.id.txt_rowrequestdate_date);
        textTimeline.setText(DateUtil.convertDateToPrettyString(this.arrItems.get(position)));

        return convertView;
    }


    public interface RequestDateListener {
        void selectDate(Date date);
        void removeDate(Date date);
    }
}

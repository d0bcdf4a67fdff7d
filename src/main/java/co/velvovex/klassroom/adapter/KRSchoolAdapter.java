/*
 * Searches schools through the shared client and shows the results, sorted by name ignoring case,
 * followed by one trailing row that offers to create a school from the search term. searchSchools
 * shows a progress dialog, and both the success and error callbacks close it, replace the data
 * list, report the result count through onLoad and redraw. The search term is stored on the
 * adapter so the trailing row can show it and pass it to onCreate. Taps on a school's add button
 * go to onSelect.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRSchoolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: one for each school row, and one for the trailing row after them.
     */
    private static final int VIEW_SCHOOL = 0;
    private static final int VIEW_EMPTY = 1;

    private ArrayList<KRSchool> data = new ArrayList<>();
    LayoutInflater inflater;
    Activity activity;
    private OnClickListener onClickListener;
    /**
     * The last term searched; it is read when binding the trailing row and when that row's add
     * button is tapped.
     */
    private String searchTerm;

    public KRSchoolAdapter(final Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void searchSchools(final String searchTerm, final String postalCode) {
        this.searchTerm = searchTerm;
        // The progress dialog stays up until one of the callbacks below closes it.
        ProgressDlg.showProcess(this.activity, "");
        KRClient client = KRClient.getInstance();
        client.searchSchool(this.searchTerm, postalCode, new KRApiHandler() {
            @Override
            public void onSuccess(Object responseObject) {
                ProgressDlg.closeprocess(KRSchoolAdapter.this.activity);
                // The response list becomes the adapter's data directly; the cast assumes the
                // client returns a list of schools.
                data = (ArrayList<KRSchool>) responseObject;
                if (onClickListener != null) {
                    // onLoad is reported before sorting, since it only needs the count.
                    onClickListener.onLoad(data.size());
                }

                // Sorts by name ignoring case, so "alpha" comes before "Beta".
                Collections.sort(data, new Comparator<KRSchool>() {
                    @Override
                    public int compare(KRSchool s1, KRSchool s2) {
                        return s1.getName().compareToIgnoreCase(s2.getName());
                    }
                });

                updateItems();
            }

            @Override
            public void onError(KRException krException) {
                ProgressDlg.closeprocess(KRSchoolAdapter.this.activity);
                // On failure the list is emptied so only the trailing row remains, and the
                // listener sees a count of zero.
                data = new ArrayList<>();
                if (onClickListener != null) {
                    onClickListener.onLoad(0);
                }
                updateItems();
            }
        });
    }

    public void updateItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra item is the trailing row, which exists even when there are no results: 3
        // schools give 4 items.
        return data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position before the last is a school: with 3 schools, positions 0 to 2 are schools
        // and 3 is the trailing row.
        if (position < getItemCount() - 1) {
            return VIEW_SCHOOL;
        } else {
            return VIEW_EMPTY;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_EMPTY: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_school_empty, parent, false);
                return new SchoolEmptyViewHolder(view);
            }
            case VIEW_SCHOOL: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_school, parent, false);
                return new SchoolViewHolder(view);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's view type decides the cast, matching what onCreateViewHolder built for that
        // type.
        switch (holder.getItemViewType()) {
            case VIEW_EMPTY: {
                ((SchoolEmptyViewHolder) holder).initWithTerm(this.searchTerm);
                break;
            }
            case VIEW_SCHOOL: {
                // School positions are always below data.size(), so this index is in range; the
                // trailing row never reaches this branch.
                final KRSchool school = data.get(position);
                ((SchoolViewHolder) holder).initWithSchool(school);
                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class SchoolEmptyViewHolder extends RecyclerView.ViewHolder {

        TextView txtFindSchoolName;
        ImageView btnAdd;
        public SchoolEmptyViewHolder(View itemView) {
            super(itemView);
            txtFindSchoolName = itemView.findViewById(R.id.txtFindSchoolName);
            btnAdd = itemView.findViewById(R.id.btnAdd);
            // Reads the adapter's current searchTerm at tap time, not the term shown when the row
            // was bound.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickListener != null) {
                        onClickListener.onCreate(searchTerm);
                    }
                }
            });
        }

        public void initWithTerm(String searchTerm) {
            // Puts the term into the string resource's format argument.
            txtFindSchoolName.setText(activity.getString(R.string.school_list_result_empty, searchTerm));
        }
    }

    class SchoolViewHolder extends RecyclerView.ViewHolder {

        TextView txtSchoolName, txtSchoolInfo;
        ImageView btnAdd;

        public SchoolViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Views are looked up on every bind, and the click listener is replaced each time so it
         * reports the school now bound.
         */
        public void initWithSchool(final KRSchool school) {
            txtSchoolName = (TextView) this.itemView.findViewById(R.id.txtSchoolName);
            txtSchoolInfo = (TextView) this.itemView.findViewById(R.id.txtSchoolInfo);
            btnAdd = (ImageView) this.itemView.findViewById(R.id.btnAdd);
            txtSchoolName.setText(school.getName());
            txtSchoolInfo.setText(school.getInfo());

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.onSelect(school);
                    }
                }
            });
        }
    }

    /**
     * onLoad receives the number of schools found, or zero after an error.
     */
    public interface OnClickListener {
        void onSelect(KRSchool school);
        void onCreate(final String schoolName);
        void onLoad(int size);
    }
}

/*
 * Lists one card per homework date of a class, sorted earliest first, showing the weekday and day
 * of month together with that date's value from the class's homework map. The adapter holds only
 * the sorted dates; the values are read from the map each time a row is bound. The dates change
 * only when updateItems is called, so the list is empty until then and does not follow later map
 * changes on its own. A tap on a card calls the optional listener with no argument, so the
 * listener cannot tell which card was tapped.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KRHomeworkAdapter extends RecyclerView.Adapter<KRHomeworkAdapter.ViewHolder> {

    private KRKlass klass;

    private Context context;

    private KRHomeworkItemListener krHomeworkItemListener;

    public void setKrHomeworkItemListener(KRHomeworkItemListener krHomeworkItemListener) {
        this.krHomeworkItemListener = krHomeworkItemListener;
    }

    public interface KRHomeworkItemListener{
        void onClick();
    }

    /**
     * Sorted keys of klass.getHomeworks(); the index in this list is the adapter position. It
     * starts empty, so getItemCount returns 0 until updateItems runs.
     */
    ArrayList<Date> dates = new ArrayList<>();

    public KRHomeworkAdapter(Context context, KRKlass klass) {
        this.klass = klass;
        this.context = context;
    }

    /**
     * Builds a new list instead of clearing the old one, then sorts it and redraws every row,
     * because any date may have been added or removed.
     */
    public void updateItems(){
        dates = new ArrayList<>();
        dates.addAll(klass.getHomeworks().keySet());

        // Natural Date order, so a map holding Tuesday and Monday yields Monday first, then
        // Tuesday.
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_homework,parent,false);



        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Looks up the date's value in the map at bind time, so the text follows the current map
        // while the set of rows follows the last updateItems call.
        holder.txtHomework.setText(context.getString(R.string.num_homework, String.valueOf(klass.getHomeworks().get(dates.get(position)))));

        // "EEEE dd" gives the full weekday name and a two-digit day in the default locale, for
        // example "Monday 03".
        SimpleDateFormat f = new SimpleDateFormat("EEEE dd");

        holder.txtDate.setText(f.format(dates.get(position)));

        holder.layElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The null check lets the adapter work without a listener set.
                if(KRHomeworkAdapter.this.krHomeworkItemListener != null){
                    KRHomeworkAdapter.this.krHomeworkItemListener.onClick();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    /**
     * The id is the position, so an id belongs to a slot rather than to a date.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder{


        TextView txtDate;
        TextView txtHomework;
        CardView layElement;

        public ViewHolder(View itemView) {
            super(itemView);



            txtDate = itemView.findViewById(R.id.txtDate);
            txtHomework = itemView.findViewById(R.id.txtHomework);
            layElement = itemView.findViewById(R.id.layElement);

        }
    }
}

/*
 * Shows a practically endless strip of days around a chosen day. There are Integer.MAX_VALUE rows;
 * the middle row shows `day`, and each step away adds or subtracts one calendar day. changeDay
 * replaces the centre day and jumps back to the middle row. On tablets in landscape each row takes
 * half the list width. The scroll helpers follow each jump with a one-pixel smooth scroll, to the
 * left or right depending on that layout.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.ScreenConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KRDaysAdapter extends RecyclerView.Adapter<KRDaysAdapter.ViewHolder> {
    private KRKlass klass;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * The middle row is itemsCount / 2 = 1073741823, and it always shows `day`.
     */
    private int itemsCount = Integer.MAX_VALUE;

    Date day = new Date();

    public KRDaysAdapter(Context context, KRKlass klass, RecyclerView recyclerView) {
        this.klass = klass;
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /**
     * After a full refresh the list returns to the middle row, so the new day is shown without
     * changing the size of the list.
     */
    public void changeDay(Date day) {
        this.day = day;
        notifyDataSetChanged();
        scrollToCenter();
    }

    public void scrollToCenter() {
        recyclerView.scrollToPosition(itemsCount / 2);
        // Phones, and tablets in portrait, nudge one pixel right. Landscape tablets nudge one
        // pixel left.
        if (ScreenConfig.isPhone(context) || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.smoothScrollBy(1, 0);
        } else {
            recyclerView.smoothScrollBy(-1, 0);

        }
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
        recyclerView.smoothScrollBy(1, 0);
    }

    public void scrollToPosition(int position, boolean toLeft) {
        recyclerView.scrollToPosition(position);
        if (ScreenConfig.isPhone(context) || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.smoothScrollBy(1, 0);
        } else {
            // toLeft only takes effect on landscape tablets. Elsewhere the nudge is always to the
            // right.
            recyclerView.smoothScrollBy(toLeft ? -1 : 1, 0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_day_linear, parent, false);

        return new ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Date date = getDateOfPosition(position);

        // This pattern formats dates like "Mon 5 March" in the default locale. A new formatter is
        // built on every bind.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE d MMMM");
        String pDate = formatter.format(date);

        holder.txtDate.setText(pDate);


        // The width is read at bind time, so each row is half of whatever the list measures at
        // that moment.
        if (!ScreenConfig.isPhone(context) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = recyclerView.getWidth();

            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = (int) (0.5 * width);
            holder.itemView.setLayoutParams(params);
        }
    }

    /**
     * Offsets `day` by the distance from the middle row. For example, with day 5 March, row
     * 1073741825 is 7 March; Calendar handles month and year rollover.
     */
    public Date getDateOfPosition(int position) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.add(Calendar.DATE, position - itemsCount / 2);

        return c.getTime();
    }

    @Override
    public long getItemId(int position) {
        // For a given centre day each position maps to one date, so the position itself serves as
        // the id.
        return position;
    }


    @Override
    public int getItemCount() {
        return itemsCount;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtDate;

        public ViewHolder(View itemView) {
            super(itemView);
            txtDate = (TextView) itemView.findViewById(R.id.dayText);
        }
    }
}

/*
 * Shows a scrolling list of weeks, one row per week and seven day cells from Monday to Sunday,
 * with row 0 being the current week and row n the week n weeks later. Each bind works out a cell's
 * day of month from today's date plus row*7 days and shows the cell's badge when
 * availabilitiesCount has a non-zero count for that date. The selection is one column index
 * (selectedIndex) plus a date (dateSelected); every changeSelectedDay overload stores them,
 * rebinds all rows and passes the date to the listener. goToNextDatePosition scrolls by a computed
 * number of weeks and selects an availability's start date, and a scroll listener re-sends the
 * selection for the visible weeks once scrolling stops.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class KRCalendarAdapter extends RecyclerView.Adapter<KRCalendarAdapter.ViewHolder> {

    private Context context;
    private int numberOfWeeks;
    /**
     * Monday-based column of the selected day, 0 for Monday to 6 for Sunday; it is a single value,
     * so the same column is highlighted in every week row.
     */
    int selectedIndex;
    /**
     * Keys are dates in yyyy-MM-dd form; updateBadge calls get on this map during every bind, so
     * it must be non-null by then.
     */
    private Map<String, Integer> availabilitiesCount;
    private OnCalendarListener onCalendarListener;
    /**
     * The date last sent to the listener; goToNextDatePosition measures its week offset from it.
     */
    private Date dateSelected = new Date();

    public KRCalendarAdapter(Context context, int numberOfWeeks, Map<String, Integer> availabilitiesCount)
    {
        super();
        this.context = context;
        this.numberOfWeeks = numberOfWeeks;
        this.selectedIndex = todayIndex();
        this.availabilitiesCount = availabilitiesCount;

        // Cuts the current time to midnight, so the first selected date is the start of today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        dateSelected = calendar.getTime();
    }

    public void setOnCalendarListener(OnCalendarListener onCalendarListener)
    {
        this.onCalendarListener = onCalendarListener;
    }

    public void setAvailabilitiesCount(Map<String, Integer> availabilitiesCount)
    {
        // Only swaps the reference; badges change on the next bind, e.g. after
        // notifyDataSetChanged.
        this.availabilitiesCount = availabilitiesCount;
    }

    int todayIndex()
    {
        // Turns Calendar's Sunday=1..Saturday=7 into a Monday-based column: Wednesday 4 gives 2,
        // and Sunday 1 gives -1, which becomes 6.
        int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
        if (index < 0)
        {
            index = 6;
        }
        return index;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_calendar_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final int todayIndex = todayIndex();
        // Holders are recycled, so every highlight, dim and blue background from an earlier bind
        // is cleared first; the selected highlight is then applied after the dimming, so a past
        // selected day keeps its selected color.
        resetSelectedDayColors(holder);
        resetDayColors(holder);
        setupPassedDaysColors(holder, position);
        holder.selectedLayoutList.get(selectedIndex).setAlpha(1f);
        holder.dayList.get(selectedIndex).setTextColor(context.getResources().getColor(R.color.krCalendarSelectedDay));
        setupTodaySelectedDay(holder, position);

        //Days Ago (so LESS than current day of week)
        SimpleDateFormat df = new SimpleDateFormat("d");
        int daysAgo = 1;
        // Fills the cells left of today's column by counting back from today plus position weeks;
        // e.g. today Wednesday the 10th (column 2) in row 1 gives column 1 the 16th and column 0
        // the 15th.
        for (int i = todayIndex - 1; i >= 0; i--) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, position * 7);
            c.add(Calendar.DAY_OF_MONTH, -daysAgo);
            daysAgo++;
            String formattedDate = df.format(c.getTime());
            holder.dayList.get(i).setText(formattedDate);
            updateBadge(holder, c.getTime(), i);
        }

        //Same and later days
        int dayIncremental = 0;
        // Fills today's column and the ones after it forward; in the same example, columns 2 to 6
        // get the 17th to the 21st.
        for (int i = todayIndex; i < 7; i++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, dayIncremental);
            c.add(Calendar.DAY_OF_MONTH, position * 7);
            dayIncremental++;
            String formattedDate = df.format(c.getTime());
            holder.dayList.get(i).setText(formattedDate);
            updateBadge(holder, c.getTime(), i);
        }
    }

    void updateBadge(ViewHolder holder, Date date, int index)
    {
        // Formats the cell's date in the same yyyy-MM-dd form as the map keys, in the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = sdf.format(date);
        Integer count = availabilitiesCount.get(formattedDate);
        // A badge is shown only when the date has an entry and its count is not 0; a missing key
        // hides it the same way as a count of 0.
        if (count != null) {
            if (count == 0)
            {
                holder.badgeList.get(index).setAlpha(0.0f);
            }
            else
            {
                holder.badgeList.get(index).setAlpha(1.0f);
            }
        }
        else
        {
            holder.badgeList.get(index).setAlpha(0.0f);
        }
    }

    @Override
    public int getItemCount() {
        // Row count is fixed at construction; no row comes before the current week.
        return numberOfWeeks;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        ArrayList<TextView> dayList;
        ArrayList<FrameLayout> badgeList;
        ArrayList<FrameLayout> selectedLayoutList;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Each list is filled Monday to Sunday, so list index, column index and selectedIndex
            // all mean the same day.
            dayList = new ArrayList<>();
            dayList.add(itemView.findViewById(R.id.txtMon));
            dayList.add(itemView.findViewById(R.id.txtTue));
            dayList.add(itemView.findViewById(R.id.txtWed));
            dayList.add(itemView.findViewById(R.id.txtThu));
            dayList.add(itemView.findViewById(R.id.txtFri));
            dayList.add(itemView.findViewById(R.id.txtSat));
            dayList.add(itemView.findViewById(R.id.txtSun));

            badgeList = new ArrayList<>();
            badgeList.add(itemView.findViewById(R.id.week_day_1));
            badgeList.add(itemView.findViewById(R.id.week_day_2));
            badgeList.add(itemView.findViewById(R.id.week_day_3));
            badgeList.add(itemView.findViewById(R.id.week_day_4));
            badgeList.add(itemView.findViewById(R.id.week_day_5));
            badgeList.add(itemView.findViewById(R.id.week_day_6));
            badgeList.add(itemView.findViewById(R.id.week_day_7));

            selectedLayoutList = new ArrayList<>();
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day1));
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day2));
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day3));
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day4));
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day5));
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day6));
            selectedLayoutList.add(itemView.findViewById(R.id.selected_day7));

            for (int i = 0; i < dayList.size(); i++)
            {
                TextView textView = dayList.get(i);
                // The tag holds the column index, and getAdapterPosition gives the week row at
                // click time, so one listener per cell is enough for any row it is rebound to.
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeSelectedDay(((Integer) textView.getTag()), getAdapterPosition());
                    }
                });
            }
        }
    }

    void resetSelectedDayColors(ViewHolder holder)
    {
        Drawable roundedRed = ContextCompat.getDrawable(context, R.drawable.layout_rounded_red);
        for (FrameLayout selectedLayout : holder.selectedLayoutList)
        {
           selectedLayout.setAlpha(0.0f);
           // Puts the red background back on every cell, undoing a blue one that
           // setupTodaySelectedDay may have set on this recycled holder.
           selectedLayout.setBackground(roundedRed);
        }
    }

    void resetDayColors(ViewHolder holder)
    {
        int dayColor = context.getResources().getColor(R.color.krCalendarDay);
        for (TextView textView : holder.dayList)
        {
            textView.setTextColor(dayColor);
            textView.setAlpha(1.0f);
        }
    }

    void setupPassedDaysColors(ViewHolder holder, int position)
    {
        // Only the first row holds days before today, so only that row's cells left of today's
        // column are dimmed.
        if (position == 0)
        {
            int todayIndex = todayIndex();
            for (int dayIndex = 0; dayIndex < todayIndex; dayIndex++)
            {
                holder.dayList.get(dayIndex).setAlpha(0.6f);
            }
        }
    }

    void setupTodaySelectedDay(ViewHolder holder, int index)
    {
        Drawable roundedBlue = ContextCompat.getDrawable(context, R.drawable.button_rounded_blue);
        // Despite its name, index is the row position; the blue background is used only when
        // today's own cell (row 0, today's column) is selected.
        if (index == 0 && selectedIndex == todayIndex())
        {
            holder.selectedLayoutList.get(selectedIndex).setBackground(roundedBlue);
        }
    }

    public void changeSelectedDay(int weekPosition)
    {
        // Keeps the current column and moves the selection to another week, recomputing the date
        // from today.
        changeSelectedDay(this.selectedIndex, weekPosition);
    }

    public void changeSelectedDay(int dayIndex, int weekPosition)
    {
        this.selectedIndex = dayIndex;
        // Every row is rebound, because the selected column is highlighted in all of them.
        notifyDataSetChanged();
        if (this.onCalendarListener != null)
        {
            // dateSelected is only reassigned when a listener is registered.
            this.dateSelected = selectedDate(weekPosition);
            this.onCalendarListener.onSelect(dateSelected);
        }
    }

    public Date selectedDate(int weekPosition)
    {
        Calendar c = Calendar.getInstance();
        // Moves from today to the selected column, then forward by whole weeks; today Wednesday
        // (2), selected Friday (4), week 1 gives +2 and +7, so 9 days ahead, keeping the current
        // time of day.
        c.add(Calendar.DAY_OF_MONTH, selectedIndex - todayIndex());
        c.add(Calendar.DAY_OF_MONTH, weekPosition * 7);
        return c.getTime();
    }

    public void changeSelectedDay(Date date, int index)
    {
        // Unlike the other overload, the date is taken as given and index is the column it falls
        // in.
        this.selectedIndex = index;
        notifyDataSetChanged();
        if (this.onCalendarListener != null)
        {
            this.dateSelected = date;
            this.onCalendarListener.onSelect(dateSelected);
        }
    }

    public interface OnCalendarListener
    {
        void onSelect(Date date);
    }

    public void goToNextDatePosition(KRAvailability availability, RecyclerView recyclerView)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(dateSelected);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int year = c.get(Calendar.YEAR);
        c.setTime(availability.getStartDate());
        int availabilityDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int availabilityDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // Moves a later-year availability date back year by year, adding each year's length, so
        // both day-of-year values count from the same year; day 3 of the next year after a 365-day
        // year becomes 368.
        while (c.get(Calendar.YEAR) > year)
        {
            c.add(Calendar.YEAR, -1);
            availabilityDayOfYear += c.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        // Integer division truncates, so from day 364 to day 368 the delta is 0 weeks.
        int deltaDays = (availabilityDayOfYear - dayOfYear)/7;
        // A 0-week delta can still fall in the next row: when the selected day is Sunday, the last
        // column, or when the availability's weekday comes before the selected one, e.g. selected
        // Friday (6) and availability Tuesday (3); Sunday is left out since it is the last column
        // of the same row.
        if (((deltaDays == 0) && (dayOfWeek == Calendar.SUNDAY)) || (deltaDays == 0) && (availabilityDayOfWeek < dayOfWeek) && (availabilityDayOfWeek != Calendar.SUNDAY))
        {
            //First week changes and new availability date is on next week
            scrollWeeks(1, recyclerView);
        }
        else
        {
            scrollWeeks(deltaDays, recyclerView);
        }

        // Converts the availability's Calendar weekday to the Monday-based column, as in
        // todayIndex.
        availabilityDayOfWeek = availabilityDayOfWeek - 2;
        if (availabilityDayOfWeek < 0)
        {
            availabilityDayOfWeek = 6;
        }
        changeSelectedDay(availability.getStartDate(), availabilityDayOfWeek);
    }

    private void scrollWeeks(int weeks, RecyclerView recyclerView)
    {
        // The list must use a LinearLayoutManager, as the cast requires.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Runs on the next animation frame, and scrolls relative to the first row visible then,
        // not to the row of dateSelected.
        recyclerView.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                final int firstIndexView = layoutManager.findFirstVisibleItemPosition();
                if (firstIndexView < 100) {
                    recyclerView.scrollToPosition(firstIndexView + weeks);
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling has stopped.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                final int firstIndexView = layoutManager.findFirstVisibleItemPosition();
                final int lastIndexView = layoutManager.findLastVisibleItemPosition();

                // Each visible week calls changeSelectedDay with the same column, so every call
                // rebinds all rows and notifies the listener, and the last visible week's date
                // ends up in dateSelected.
                for (int i = firstIndexView; i <= lastIndexView; i++)
                {
                    changeSelectedDay(selectedIndex, i);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

    }

}

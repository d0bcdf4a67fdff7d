// Stand-in for the Cosmo Calendar library's CalendarView (com.applikeysolutions:cosmocalendar, not served here):
// draws one month (title with previous/next arrows, week-day initials, the days) and selects a range of days by
// tapping its first and last day (RangeSelectionManager). Week-end days are left out of the selected dates
// unless isWeekendInclude is set.
package com.applikeysolutions.cosmocalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.BaseSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.RangeSelectionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This stub draws a single month, changed only through the title arrows, while the library's
 * CalendarView shows its months in a scrolling RecyclerView.
 */
public class CalendarView extends View {
    public interface OnSelectedDaysChangeListener {
        void onSelectedDaysUpdated();
    }

    /** Whether week-end days count among the selected dates. */
    public boolean isWeekendInclude = true;

    /**
     * Selection here is always a range, while the library's view lets the selection type be
     * chosen, such as single, multiple or range.
     */
    private final RangeSelectionManager selectionManager = new RangeSelectionManager();
    private final Calendar month = Calendar.getInstance();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Set<Integer> weekendDays = new HashSet<>();
    private OnSelectedDaysChangeListener listener;
    private int dayTextColor = Color.BLACK;
    private int weekendDayTextColor = Color.GRAY;
    private int selectedDayTextColor = Color.WHITE;
    private int currentDayTextColor = Color.BLUE;
    private int selectedDayBackgroundColor = Color.LTGRAY;
    private int selectedDayBackgroundStartColor = Color.BLUE;
    private int selectedDayBackgroundEndColor = Color.BLUE;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        month.set(Calendar.DAY_OF_MONTH, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        selectionManager.onSelectionChanged = () -> {
            invalidate();
            if (listener != null) {
                listener.onSelectedDaysUpdated();
            }
        };
    }

    public BaseSelectionManager getSelectionManager() {
        return selectionManager;
    }

    public void setOnSelectedDaysChangeListener(OnSelectedDaysChangeListener listener) {
        this.listener = listener;
    }

    /** Calendar.DAY_OF_WEEK values of the week-end days. */
    public void setWeekendDays(Set<Integer> weekendDays) {
        this.weekendDays = new HashSet<>(weekendDays);
        invalidate();
    }

    public void setDayTextColor(int color) {
        dayTextColor = color;
        invalidate();
    }

    public void setWeekendDayTextColor(int color) {
        weekendDayTextColor = color;
        invalidate();
    }

    public void setSelectedDayTextColor(int color) {
        selectedDayTextColor = color;
        invalidate();
    }

    public void setCurrentDayTextColor(int color) {
        currentDayTextColor = color;
        invalidate();
    }

    public void setSelectedDayBackgroundColor(int color) {
        selectedDayBackgroundColor = color;
        invalidate();
    }

    public void setSelectedDayBackgroundStartColor(int color) {
        selectedDayBackgroundStartColor = color;
        invalidate();
    }

    public void setSelectedDayBackgroundEndColor(int color) {
        selectedDayBackgroundEndColor = color;
        invalidate();
    }

    public void update() {
        invalidate();
    }

    /** Shows the month count months after the one shown (before it, when negative). */
    public void goToNextMonth(int count) {
        month.add(Calendar.MONTH, count);
        invalidate();
    }

    /** The selected days in order, week-end days left out unless isWeekendInclude. */
    public List<Calendar> getSelectedDates() {
        List<Calendar> dates = new ArrayList<>();
        for (Day day : selectionManager.getSelectedDays()) {
            Calendar calendar = day.getCalendar();
            if (isWeekendInclude || !weekendDays.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                dates.add(calendar);
            }
        }
        return dates;
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        // a title row, a week-day row and six rows of days
        return getHeight() / 8f;
    }

    /** Column of the first day of the shown month. */
    private int firstColumn() {
        int first = month.getFirstDayOfWeek();
        return (month.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int wanted = Math.round(width / 7f * 8);
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        textPaint.setColor(dayTextColor);
        String title = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month.getTime());
        canvas.drawText(title, getWidth() / 2f, ch / 2 - textOffset, textPaint);
        canvas.drawText("\u2039", cw / 2, ch / 2 - textOffset, textPaint);
        canvas.drawText("\u203A", getWidth() - cw / 2, ch / 2 - textOffset, textPaint);

        Calendar weekDay = Calendar.getInstance();
        SimpleDateFormat initial = new SimpleDateFormat("EEEEE", Locale.getDefault());
        for (int column = 0; column < 7; column++) {
            weekDay.set(Calendar.DAY_OF_WEEK, (month.getFirstDayOfWeek() - 1 + column) % 7 + 1);
            textPaint.setColor(weekendDays.contains(weekDay.get(Calendar.DAY_OF_WEEK)) ? weekendDayTextColor : dayTextColor);
            canvas.drawText(initial.format(weekDay.getTime()), cw * column + cw / 2, ch * 1.5f - textOffset, textPaint);
        }

        Day today = new Day(Calendar.getInstance().getTime());
        Calendar day = (Calendar) month.clone();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        float radius = Math.min(cw, ch) / 2 * 0.9f;
        for (int i = 0; i < days; i++) {
            int cell = firstColumn() + i;
            float cx = cw * (cell % 7) + cw / 2;
            float cy = ch * (2 + cell / 7) + ch / 2;
            Day current = new Day(day.getTime());
            boolean weekend = weekendDays.contains(day.get(Calendar.DAY_OF_WEEK));
            boolean selected = selectionManager.isDaySelected(current) && (isWeekendInclude || !weekend);
            if (selected) {
                if (selectionManager.isRangeEnd(current)) {
                    fillPaint.setColor(current.getCalendar().equals(selectionManager.getSelectedDays().get(0).getCalendar())
                            ? selectedDayBackgroundStartColor : selectedDayBackgroundEndColor);
                    canvas.drawCircle(cx, cy, radius, fillPaint);
                } else {
                    fillPaint.setColor(selectedDayBackgroundColor);
                    if (selectionManager.isShowRangeSelection) {
                        canvas.drawRect(cx - cw / 2, cy - radius, cx + cw / 2, cy + radius, fillPaint);
                    } else {
                        canvas.drawCircle(cx, cy, radius, fillPaint);
                    }
                }
            }
            int color = weekend ? weekendDayTextColor : dayTextColor;
            if (current.equals(today)) {
                color = currentDayTextColor;
            }
            if (selected && selectionManager.isRangeEnd(current)) {
                color = selectedDayTextColor;
            }
            textPaint.setColor(color);
            canvas.drawText(String.valueOf(i + 1), cx, cy - textOffset, textPaint);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        int column = (int) (event.getX() / cellWidth());
        int row = (int) (event.getY() / cellHeight());
        if (row == 0) {
            if (column == 0) {
                goToNextMonth(-1);
            } else if (column == 6) {
                goToNextMonth(1);
            }
        } else if (row >= 2) {
            int index = (row - 2) * 7 + column - firstColumn();
            if (index >= 0 && index < month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                Calendar day = (Calendar) month.clone();
                day.add(Calendar.DAY_OF_MONTH, index);
                selectionManager.toggleDay(new Day(day.getTime()));
            }
        }
        performClick();
        return true;
    }
}

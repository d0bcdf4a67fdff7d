// Stand-in for the Cosmo Calendar library (com.applikeysolutions:cosmocalendar, not served here): selects the
// days from a first to a second toggled day. A third toggle starts a new range; toggling the single start day
// again clears it.
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RangeSelectionManager extends BaseSelectionManager {
    /** When true the days inside the range are drawn as one band; otherwise each selected day is marked alone. */
    public boolean isShowRangeSelection = true;

    private Day start;
    private Day end;

    @Override
    public void toggleDay(Day day) {
        if (start == null || end != null) {
            start = day;
            end = null;
        } else if (day.equals(start)) {
            start = null;
        } else if (day.getCalendar().before(start.getCalendar())) {
            end = start;
            start = day;
        } else {
            end = day;
        }
        changed();
    }

    @Override
    public List<Day> getSelectedDays() {
        List<Day> days = new ArrayList<>();
        if (start == null) {
            return days;
        }
        Calendar day = start.getCalendar();
        Calendar last = (end != null ? end : start).getCalendar();
        while (!day.after(last)) {
            days.add(new Day(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    @Override
    public boolean isDaySelected(Day day) {
        if (start == null) {
            return false;
        }
        Calendar c = day.getCalendar();
        return !c.before(start.getCalendar()) && !c.after((end != null ? end : start).getCalendar());
    }

    public boolean isRangeEnd(Day day) {
        return day.equals(start) || day.equals(end);
    }
}

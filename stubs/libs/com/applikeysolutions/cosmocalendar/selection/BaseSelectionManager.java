// Stand-in for the Cosmo Calendar library (com.applikeysolutions:cosmocalendar, not served here): what a
// CalendarView asks about the selected days.
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;

import java.util.List;

public abstract class BaseSelectionManager {
    /** Run after every change of the selection (set by the CalendarView that shows it). */
    public Runnable onSelectionChanged;

    public abstract void toggleDay(Day day);

    /** The selected days, in order. */
    public abstract List<Day> getSelectedDays();

    public abstract boolean isDaySelected(Day day);

    protected void changed() {
        if (onSelectionChanged != null) {
            onSelectionChanged.run();
        }
    }
}

// Stand-in for the Cosmo Calendar library (com.applikeysolutions:cosmocalendar, not served here): one calendar day.
package com.applikeysolutions.cosmocalendar.model;

import java.util.Calendar;
import java.util.Date;

public class Day {
    private final Calendar calendar = Calendar.getInstance();

    public Day(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Day && ((Day) o).calendar.getTimeInMillis() == calendar.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(calendar.getTimeInMillis());
    }
}

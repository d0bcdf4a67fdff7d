/*
 * Converts dates to display strings and does small date arithmetic. The formatting methods pass
 * different flag sets to Android's DateUtils.formatDateTime, so output follows the device locale
 * and clock settings. The overloads without a Context use the application context of the
 * KRApplication singleton, which must already exist. Arithmetic uses Calendar and Joda-Time in the
 * default time zone, and calendar() builds a short lower-case relative label from the count of
 * calendar days between today and a given DateTime.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.text.format.DateUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 *
 * This class contains utility methods related to Date, Hour, Time and Duration. For example to convert a date to a string.
 *
 **/
public class DateUtil
{
    public static String convertDateToString(Date date)
    {
        return DateUtils.formatDateTime(KRApplication.getInstance().getApplicationContext(), date.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String convertDateToShortPrettyString(Date date)
    {
        return DateUtils.formatDateTime(KRApplication.getInstance().getApplicationContext(), date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String convertDateToShortPrettyStringWithDay(Date date)
    {
        return DateUtils.formatDateTime(KRApplication.getInstance().getApplicationContext(), date.getTime(), DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String convertDateToShortPrettyStringWeekDayMonth(Date date)
    {
        return DateUtils.formatDateTime(KRApplication.getInstance().getApplicationContext(), date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    public static String convertDateToPrettyString(Date date)
    {
        return DateUtils.formatDateTime(
                KRApplication.getInstance().getApplicationContext(),
                date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String convertDateToPrettyStringWithTime(Date date)
    {
        return DateUtils.formatDateTime(
                KRApplication.getInstance().getApplicationContext(),
                date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String convertDateToString(Context context, Date date)
    {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String convertTimeToString(Context context, Date date)
    {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    public static String convertTimeToString24H(Context context, Date date)
    {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String convertDateToShortPrettyString(Context context, Date date)
    {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String convertDateToMonthYearPrettyString(Context context, Date date)
    {
        // FORMAT_NO_MONTH_DAY drops the day of the month, leaving only month and year.
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String convertDateToPrettyString(Context context, Date date)
    {
        return DateUtils.formatDateTime(
                context,
                date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String convertFullDateToPrettyString(Context context, Date date)
    {
        return DateUtils.formatDateTime(
                context,
                date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * A new formatter is built on each call with the default locale, so month and day names follow
     * the device language.
     */
    public static String formatDateToPrettyString(Date date, String pattern)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(date);
    }

    /**
     * month is zero-based, as in Calendar.MONTH (0 = January). Only the date fields are set, so
     * the time of day stays at the current time. Calendar is lenient by default, so month 12 rolls
     * over to January of year + 1.
     */
    public static Date convertIntToDate(int month, int date, int year)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, date);
        return c.getTime();
    }

    /**
     * duration is in minutes: 125 gives 2 hours and 5 minutes, with the minutes zero-padded to
     * "2:05"; 60 gives "1:00".
     */
    public static String convertDurationToString(int duration)
    {
        int hours = duration/60;
        int mins = duration%60;

        return (mins < 10 ? hours + ":0" + mins : hours + ":" + mins);
    }

    public static long getDurationMinutes(Date start, Date end)
    {
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        endCalendar.setTime(end);
        long milliseconds1 = startCalendar.getTimeInMillis();
        long milliseconds2 = endCalendar.getTimeInMillis();
        long diff = milliseconds2 - milliseconds1;

        // Integer division truncates toward zero: a 90-second gap gives 1, and an end before start
        // gives a negative count.
        return diff / (60 * 1000);
    }

    public static String getFuturTime(Date start, Date end)
    {
        return "";
    }

    public static String getElapsedTime(Date start, Date end)
    {
        return "";
    }

    public static Date getStartOfDay(Date date){
        return new DateTime(date).withTimeAtStartOfDay().toDate();
    }

    /**
     * One millisecond before the next day's start, e.g. 23:59:59.999. Going through the next start
     * rather than adding 24 hours stays right on days that daylight saving makes 23 or 25 hours
     * long.
     */
    public static Date getEndOfDay(Date date) {
        return new DateTime(date).withTimeAtStartOfDay().plusDays(1).minusMillis(1).toDate();
    }

    /**
     * minutes must divide 60 so the multiples land on the hour. Example with 15: 10:07:30 is 7.5
     * minutes past, 7.5 / 15 = 0.5, Math.round gives 1, so the result is 10:15. At 10:53 the ratio
     * is 3.53, which rounds to 4, so 60 minutes are added and plusMinutes rolls over to 11:00.
     */
    public static DateTime roundDate(DateTime time, int minutes) {
        if (minutes < 1 || 60 % minutes != 0)
            throw new IllegalArgumentException("minutes must be a factor of 60");
        DateTime hour = time.hourOfDay().roundFloorCopy();
        minutes = (int) Math.round(new Duration(hour, time).getMillis() / (double) 60000 / minutes) * minutes;
        return hour.plusMinutes(minutes);
    }

    public static String calendar(Context context, DateTime t) {
        return calendar(context, t, false);
    }

    public static String calendar(Context context, DateTime t, boolean withTimeForToday) {
        StringBuilder result = new StringBuilder();
        // Counts calendar days, not 24-hour spans: a t at 00:30 tomorrow gives 1 even when it is
        // under an hour away.
        int diffDays = Days.daysBetween(new LocalDate(), t.toLocalDate()).getDays();
        switch (diffDays) {
            // For today the flag picks one of two outputs: with it, only the localised today
            // label; without it, only the time appended below.
            case 0: {
                if (withTimeForToday) {
                    result.append(context.getString(R.string.str_day_today));
                }
                break;
            }
            case 1: {
                result.append(context.getString(R.string.str_day_tomorrow));
                break;
            }
            case -1: {
                result.append(context.getString(R.string.str_day_yesterday));
                break;
            }
            default: {
                // Two to six days either side give the English weekday plus a space and nothing
                // else, e.g. "monday " after lower-casing. Seven or more days give nothing here,
                // and a date is appended below.
                if (diffDays > 0 && diffDays < 7) {
                    result.append(t.dayOfWeek().getAsText(Locale.ENGLISH));
                    result.append(" ");
                } else if (diffDays < 0 && diffDays > -7) {
                    result.append(t.dayOfWeek().getAsText(Locale.ENGLISH));
                    result.append(" ");
                }
                break;
            }
        }
        // Example outputs: today without the flag gives "3:05pm"; ten days away gives "5 mar.",
        // whose pattern uses the default locale rather than English.
        if (Math.abs(diffDays) < 1 && !withTimeForToday) {
            result.append(t.toString("h:mma", Locale.ENGLISH));
        } else if (Math.abs(diffDays) >=7) {
            result.append(t.toString("d MMM."));
        }
        return result.toString().toLowerCase();
    }
}

/*
 * Shows a spinner-style time picker whose minute spinner counts steps instead of minutes. The
 * constructor hands the superclass the minute divided by the interval. onAttachedToWindow finds
 * the TimePicker in the window's views and relabels the platform minute spinner with step values.
 * onClick turns the chosen step back into minutes for the listener. The stepped flag records
 * whether the relabeling happened, so onClick knows whether to multiply.
 */
package co.velvovex.klassroom.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Spinner time picker whose minutes go in steps of the given interval, e.g. 00, 15, 30, 45 for
 * 15. The listener gets the real minute (the step times the interval).
 */
public class MyTimePickerDialog extends TimePickerDialog {

    /**
     * Held here while the superclass gets null, so only onClick below reports a time.
     */
    private final OnTimeSetListener listener;
    private final int interval;
    private TimePicker timePicker;
    private boolean prepared = false;
    private boolean stepped = false;

    public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView, int interval) {
        // Integer division picks the step at or below the minute: minute 37 with interval 15 gives
        // step 2, shown as 30.
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null, hourOfDay, minute / Math.max(1, interval), is24HourView);
        this.listener = listener;
        // Clamped to at least 1 so the divisions never divide by zero; interval 1 gives 60 steps,
        // one per minute.
        this.interval = Math.max(1, interval);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setup runs once per dialog, so a re-attach never multiplies the minute a second time in
        // the fallback branch.
        if (prepared) {
            return;
        }
        prepared = true;
        timePicker = findTimePicker(getWindow().getDecorView());
        if (timePicker == null) {
            return;
        }
        // Looks up the platform's id for its minute spinner by name; 0 means there is none, and
        // the fallback applies.
        int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
        View minuteView = minuteId != 0 ? timePicker.findViewById(minuteId) : null;
        if (minuteView instanceof NumberPicker) {
            NumberPicker minutePicker = (NumberPicker) minuteView;
            // Interval 15 gives 4 steps labelled 00, 15, 30, 45; an interval that does not divide
            // 60, such as 25, gives 2 steps, 00 and 25.
            int steps = 60 / interval;
            String[] values = new String[steps];
            for (int i = 0; i < steps; i++) {
                values[i] = String.format(Locale.getDefault(), "%02d", i * interval);
            }
            // The range is set first so it matches the label array's length when
            // setDisplayedValues checks it.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(steps - 1);
            minutePicker.setDisplayedValues(values);
            stepped = true;
        } else {
            // Without the minute spinner the picker keeps whole minutes; undo the step set above.
            timePicker.setMinute(timePicker.getMinute() * interval);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports a time, and only when setup found a picker.
        if (which == BUTTON_POSITIVE && listener != null && timePicker != null) {
            // Clearing focus commits a value typed into a spinner's text field before it is read.
            timePicker.clearFocus();
            // Step 3 with interval 15 reports minute 45.
            int minute = stepped ? timePicker.getMinute() * interval : timePicker.getMinute();
            listener.onTimeSet(timePicker, timePicker.getHour(), minute);
        }
        super.onClick(dialog, which);
    }

    /**
     * Depth-first search of the view tree that returns the first TimePicker, or null.
     */
    private static TimePicker findTimePicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TimePicker found = findTimePicker(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

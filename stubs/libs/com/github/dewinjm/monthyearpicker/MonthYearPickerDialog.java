// Stand-in for the MonthYearPicker library (com.github.dewinjm:monthyear-picker, not served here): a dialog with
// a month wheel and a year wheel; OK hands the chosen year and 0-based month to the listener.
package com.github.dewinjm.monthyearpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;

public class MonthYearPickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear);
    }

    public MonthYearPickerDialog(Context context, int year, int monthOfYear, final OnDateSetListener listener) {
        super(context);
        final NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(monthOfYear);
        final NumberPicker yearPicker = new NumberPicker(context);
        // Years are fixed to 1900–2100 in this stub, and a year outside that range is clamped by
        // NumberPicker, while the library can take a minimum and a maximum date.
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(2100);
        yearPicker.setValue(year);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(monthPicker);
        wheels.addView(yearPicker);
        setView(wheels);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onDateSet(yearPicker.getValue(), monthPicker.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dismiss());
    }
}

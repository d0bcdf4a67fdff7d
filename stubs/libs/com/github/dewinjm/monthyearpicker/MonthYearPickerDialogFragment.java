// Stand-in for the MonthYearPicker library (com.github.dewinjm:monthyear-picker, not served here): shows a
// MonthYearPickerDialog opened on the given month and year. The listener may be set after show().
package com.github.dewinjm.monthyearpicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class MonthYearPickerDialogFragment extends DialogFragment {
    private MonthYearPickerDialog.OnDateSetListener listener;

    /** monthOfYear is 0-based. */
    public static MonthYearPickerDialogFragment getInstance(int monthOfYear, int year) {
        MonthYearPickerDialogFragment fragment = new MonthYearPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("month", monthOfYear);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(MonthYearPickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new MonthYearPickerDialog(requireContext(), args.getInt("year"), args.getInt("month"), (year, monthOfYear) -> {
            if (listener != null) {
                listener.onDateSet(year, monthOfYear);
            }
        });
    }
}

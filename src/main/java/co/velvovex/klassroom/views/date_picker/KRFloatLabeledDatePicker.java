/*
 * Turns a float-labeled text field into a date or date-and-time picker that the user fills only
 * through dialogs. A click on the field or the view, or focus landing on the field, opens a date
 * dialog. In date-and-time mode the chosen day is held in the picked fields and a time dialog
 * follows. Both paths write into the shared calendar, and updateDateField shows the formatted
 * value and reports it to the listener. Mode, minimum date and listener are read when a dialog
 * opens or closes, so they can be set after construction.
 */
package co.velvovex.klassroom.views.date_picker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.MyTimePickerDialog;
import co.velvovex.klassroom.views.edit_text.KREditText;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;

import java.util.Calendar;
import java.util.Date;

public class KRFloatLabeledDatePicker extends KRFloatLabeledEditText {

  /**
   * Holds the current value; it seeds each dialog, is returned by getDate and is changed in place,
   * never replaced.
   */
  final Calendar myCalendar = Calendar.getInstance();
  Context context;
  private boolean isDateOnly;
  private String defaultValue = "";
  private DatePickerDialog datePickerDialog;
  private Date minDate;
  private OnDateSelectedListener onDateSelectedListener;
  private int roundingMinutes = 5;
  /**
   * Day chosen in the date dialog, kept until the time dialog reports back, since that callback
   * only gets hour and minute.
   */
  private int pickedYear;
  private int pickedMonth;
  private int pickedDay;

  public KRFloatLabeledDatePicker(Context context) {
    super(context);
  }

  public KRFloatLabeledDatePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KRFloatLabeledDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void init(Context context, AttributeSet attrs) {
    super.init(context, attrs);
    this.context = context;

    TimePickerDialog.OnTimeSetListener timePicker = new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hour, int minute) {

        // The day comes from the picked fields rather than the calendar, so the date chosen just
        // before is what gets applied here.
        myCalendar.set(Calendar.YEAR, pickedYear);
        myCalendar.set(Calendar.MONTH, pickedMonth);
        myCalendar.set(Calendar.DAY_OF_MONTH, pickedDay);
        myCalendar.set(Calendar.HOUR_OF_DAY, hour);
        // Integer division rounds the minute down to a multiple of five: 37 gives 37 / 5 = 7, then
        // 35.
        myCalendar.set(Calendar.MINUTE, Math.round(minute / 5) * 5);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        updateDateField(myCalendar);
      }
    };

    // Shared by both dialogs, so backing out of either one drops the field's focus state.
    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (getEditText() instanceof KREditText) {
          floatLabaledGrayEditText.setFocus(false);
        }
      }
    };

    final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {

      @Override
      public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        pickedYear = year;
        pickedMonth = month;
        pickedDay = dayOfMonth;

        if (isDateOnly) {
          myCalendar.set(Calendar.YEAR, year);
          myCalendar.set(Calendar.MONTH, month);
          myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
          updateDateField(myCalendar);
        } else {
          Calendar openAt = (Calendar) myCalendar.clone();
          // Opens the time dialog at the current minute rounded up to a multiple of five: 37 gives
          // ceil(7.4) = 8, so 40, and 3 minutes are added; 58 adds 2 and rolls into the next hour
          // because add carries over.
          openAt.add(Calendar.MINUTE, (int) Math.ceil(((openAt.get(Calendar.MINUTE)) / 5F)) * 5 - openAt.get(Calendar.MINUTE));
          MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(context, timePicker, openAt.get(Calendar.HOUR_OF_DAY),
              openAt.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(context), roundingMinutes);

          timePickerDialog.setOnCancelListener(onCancelListener);
          timePickerDialog.show();
        }
      }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A new dialog on each click, so it opens on the calendar's current value and picks up the
        // latest minimum date.
        datePickerDialog = new DatePickerDialog(context, datePicker, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnCancelListener(onCancelListener);

        if (minDate != null) {
          datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }
        datePickerDialog.show();
      }
    };

    getEditText().setOnClickListener(clickListener);
    this.setOnClickListener(clickListener);
    // Reaching the field by focus, such as with a keyboard, opens the dialog the same way a tap
    // does.
    getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          getEditText().performClick();
        }
      }
    });

    // TYPE_NULL keeps the soft keyboard from editing the text, so the dialogs are the only way to
    // change it.
    getEditText().setInputType(InputType.TYPE_NULL);
  }

  public void setMinimumDate(Date minDate) {
    this.minDate = minDate;
  }

  private void updateDateField(Calendar myCalendar) {

    if (myCalendar != null) {
      if (isDateOnly) {
        // Date-only values are moved to 23:59:59 of the chosen day, so the stored value and the
        // one passed to the listener are the end of that day; milliseconds are left as they were.
        myCalendar.set(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        getEditText().setText(DateUtil.convertFullDateToPrettyString(context, myCalendar.getTime()));
      } else {
        getEditText().setText(DateUtil.convertDateToPrettyString(context, myCalendar.getTime()));
      }

      if (onDateSelectedListener != null) {
        onDateSelectedListener.onDateSelected(myCalendar.getTime());
      }

    } else {
      // On null the text is cleared and the listener gets null, but the calendar keeps its last
      // value.
      getEditText().setText("");

      if (onDateSelectedListener != null) {
        onDateSelectedListener.onDateSelected(null);
      }
    }

    if (getEditText() instanceof KREditText) {
      floatLabaledGrayEditText.setFocus(false);
    }
  }

  /**
   * Returns the calendar's time even after setDate(null), which leaves the calendar unchanged.
   */
  public Date getDate() {
    return myCalendar.getTime();
  }

  public void setDate(Date date) {
    if (date != null) {
      myCalendar.setTime(date);
      updateDateField(myCalendar);
    } else {
      updateDateField(null);
    }

  }

  public void setPickDateOnly(boolean isDateOnly) {
    this.isDateOnly = isDateOnly;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener) {
    this.onDateSelectedListener = onDateSelectedListener;
  }

  public void setRoundingMinutes(int roundingMinutes){
    this.roundingMinutes = roundingMinutes;
  }

  public interface OnDateSelectedListener {
    void onDateSelected(Date date);
  }

}

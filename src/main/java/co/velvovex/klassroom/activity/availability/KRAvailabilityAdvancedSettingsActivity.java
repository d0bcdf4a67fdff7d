/*
 * Lets the user edit how an availability repeats: whether it repeats, on which weekdays, and
 * whether repetition stops at the end of the year or at a chosen date and time. Starting state
 * comes from intent extras; without them, repetition is off, the end-of-year switch is on and the
 * weekday set is 2 to 6. initUI must run before updateUI. updateUI puts the state into the
 * switches before it attaches their listeners, then wires the pickers, the switches and the
 * weekday toggles. Edits stay in fields and switches until the header's back action packs them
 * into an OK result and finishes.
 */
package co.velvovex.klassroom.activity.availability;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class KRAvailabilityAdvancedSettingsActivity extends BaseActivity {
    LinearLayout llEndAtYearContainer;
    LinearLayout llEndAtDateContainer;
    LinearLayout llStopRepetitionContaner;

    LinearLayout viewRepetitionStopDay;

    Switch switchEndAtYear;
    Switch switchEndAtDate;
    Switch switchRepetition;

    TextView txtRepetitionStopDay;

    ConstraintLayout clRepeatAtDays;

    private ArrayList<TextView> txtWeekDays;

    /**
     * End of repetition committed through the pickers. Null means no date has been picked yet, and
     * both the cancel listener and onBack check for that.
     */
    Date repetitionEndDAte;

    boolean withRepetition;
    boolean withEndOfYear;
    /**
     * Weekday numbers that are currently on, matched against the integer in each weekday view's
     * tag. The toggles, the initial highlighting and the returned result all share this set.
     */
    private HashSet<Integer> includedWeekDays = new HashSet<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_availability_advanced_settings);
        // These are defaults only. initVariables replaces the whole set when the caller passes
        // repetitionDays, so the defaults never merge with the passed days.
        includedWeekDays.add(2);
        includedWeekDays.add(3);
        includedWeekDays.add(4);
        includedWeekDays.add(5);
        includedWeekDays.add(6);

        initVariables();
    }

    private void initVariables() {
        withRepetition = getIntent().getBooleanExtra("withRepetition", false);
        // End-of-year defaults to true, so with no extras the year-end switch starts on and the
        // date switch starts off.
        withEndOfYear = getIntent().getBooleanExtra("withEndOfYear", true);
        if (getIntent().hasExtra("repetitionDays")) {
            includedWeekDays = (HashSet<Integer>)getIntent().getSerializableExtra("repetitionDays");
        }

        // Zero is read as "no date", so a missing extra leaves the field null. Any nonzero value
        // becomes a Date at that epoch millisecond.
        long repetitionEndDAteTmp = getIntent().getLongExtra("repetitionEndDAte", 0);
        if (repetitionEndDAteTmp != 0) {
            repetitionEndDAte = new Date();
            repetitionEndDAte.setTime(repetitionEndDAteTmp);
        }
        _initAfter();
    }

    /**
     * Order matters here, because updateUI reads and configures views that initUI looks up.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);

        llEndAtYearContainer = (LinearLayout) findViewById(R.id.ll_end_at_year);
        llEndAtDateContainer = (LinearLayout) findViewById(R.id.ll_end_at_date);
        llStopRepetitionContaner = (LinearLayout) findViewById(R.id.ll_stop_repetition_container);
        viewRepetitionStopDay = findViewById(R.id.view_repetition_stop_day);

        switchEndAtDate = (Switch) findViewById(R.id.switch_end_at_date);
        switchEndAtYear = (Switch) findViewById(R.id.switch_end_at_year);
        switchRepetition = (Switch) findViewById(R.id.switch_repetition);

        clRepeatAtDays = (ConstraintLayout) findViewById(R.id.cl_repeat_at_days);

        txtRepetitionStopDay = (TextView) findViewById(R.id.txt_repetition_stop_day);
        txtWeekDays = new ArrayList<TextView>();

        // The lookup order only sets the iteration order used for highlighting. Each day's value
        // comes from the view's tag, not from its position in this list.
        txtWeekDays.add((TextView) findViewById(R.id.week_day_1));
        txtWeekDays.add((TextView) findViewById(R.id.week_day_2));
        txtWeekDays.add((TextView) findViewById(R.id.week_day_3));
        txtWeekDays.add((TextView) findViewById(R.id.week_day_4));
        txtWeekDays.add((TextView) findViewById(R.id.week_day_5));
        txtWeekDays.add((TextView) findViewById(R.id.week_day_6));
        txtWeekDays.add((TextView) findViewById(R.id.week_day_7));
    }
    private void updateUI() {
        // These setChecked calls run before any change listener is attached. They set state
        // without starting the switches' mutual toggling and without opening the date picker.
        switchRepetition.setChecked(withRepetition);

        switchEndAtYear.setChecked(withEndOfYear);
        switchEndAtDate.setChecked(repetitionEndDAte != null);

        updateSwitchSchedule();

        navigationHeaderView.lblTitle.setText(R.string.str_guide_createclass_setting_advanced);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                Intent intent = new Intent();
                // The end date is returned only when one exists and its switch is on. A date that
                // was picked and then switched off is therefore left out.
                if (repetitionEndDAte != null && switchEndAtDate.isChecked()) {
                    intent.putExtra("repetitionEndDAte", repetitionEndDAte.getTime());
                }
                intent.putExtra("withRepetition", switchRepetition.isChecked());
                intent.putExtra("withEndOfYear", switchEndAtYear.isChecked());
                intent.putExtra("repetitionDays", includedWeekDays);
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        if (repetitionEndDAte != null) {
            txtRepetitionStopDay.setText(DateUtil.convertDateToPrettyString(KRAvailabilityAdvancedSettingsActivity.this, repetitionEndDAte));
        }

        // Both dialogs share this listener. Cancelling before any date has been committed turns
        // the date switch back off, and the date switch's listener then turns the year-end switch
        // back on.
        final DialogInterface.OnCancelListener pickerCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (repetitionEndDAte == null) {
                    switchEndAtDate.setChecked(false);
                }
            }
        };

        final android.app.TimePickerDialog.OnTimeSetListener timePicker = new android.app.TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // Minutes snap down to a multiple of five, because minute / 5 is integer division
                // before Math.round. For example, 37 gives 7 and then 35, and 59 gives 55.
                myCalendar.set(Calendar.MINUTE, Math.round(minute / 5) * 5);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);
                // Only this step commits the picked moment to repetitionEndDAte, so the end date
                // changes only after both pickers are confirmed.
                updateTextFieldDate();
            }
        };

        final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // These calls change the shared calendar at once. If the time picker that follows
                // is cancelled, the calendar keeps the new day while repetitionEndDAte keeps its
                // old value.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time picker starts at the calendar's current hour and minute and follows the
                // device's 12/24-hour setting.
                android.app.TimePickerDialog timePickerDialog = new android.app.TimePickerDialog(KRAvailabilityAdvancedSettingsActivity.this, timePicker, myCalendar
                        .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(KRAvailabilityAdvancedSettingsActivity.this));
                timePickerDialog.setOnCancelListener(pickerCancel);
                timePickerDialog.show();
            }

        };
        txtRepetitionStopDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reseeds the calendar from the saved end date so the picker reopens at it. With
                // no saved date, the calendar keeps whatever it last held, which at first is the
                // moment the activity was constructed.
                if (repetitionEndDAte != null) {
                    myCalendar.setTime(repetitionEndDAte);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(KRAvailabilityAdvancedSettingsActivity.this,
                        datePicker, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setOnCancelListener(pickerCancel);
                datePickerDialog.show();
            }

        });

        switchRepetition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSwitchSchedule();
            }
        });

        switchEndAtYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two end switches are kept opposite. Turning year-end on clears the date
                // switch, and turning it off forces the date switch on, whose listener then opens
                // the picker. Each setChecked here fires the other switch's listener. The chain
                // stops because a switch only notifies when its state actually changes.
                if (isChecked && switchEndAtDate.isChecked()) {
                    switchEndAtDate.setChecked(false);
                }
                else if (!isChecked) {
                    switchEndAtDate.setChecked(true);
                }
                updateSwitchSchedule();
            }
        });

        switchEndAtDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && switchEndAtYear.isChecked()) {
                    switchEndAtYear.setChecked(false);
                }
                else if (!isChecked) {
                    switchEndAtYear.setChecked(true);
                }
                // Turning the date switch on opens the date picker at once by simulating a click
                // on the stop-day text.
                if (isChecked) {
                    txtRepetitionStopDay.performClick();
                }
                updateSwitchSchedule();
            }
        });

        View.OnClickListener weekDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each weekday view's tag must be a numeric string, because it is parsed here as
                // an Integer.
                Integer weekDay = Integer.valueOf((String) v.getTag());
                // Membership and highlight change together, so each view's look keeps matching the
                // set.
                if (includedWeekDays.contains(weekDay)) {
                    makeWeekDayTextSelected((TextView) v,false);
                    includedWeekDays.remove(weekDay);
                }
                else {
                    makeWeekDayTextSelected((TextView) v,true);
                    includedWeekDays.add(weekDay);
                }

                HashSet<Integer> excludedWeekDays = new HashSet<Integer>() {
                    {
                        add(1);
                        add(2);
                        add(3);
                        add(4);
                        add(5);
                        add(6);
                        add(7);
                        for (Integer weekDay: includedWeekDays) {
                            remove(weekDay);
                        }
                    }
                };

            }
        };
        // Every weekday view gets the same listener, plus a starting highlight taken from the set,
        // including days passed in by the caller.
        for (TextView textView: txtWeekDays) {
            textView.setOnClickListener(weekDayClickListener);
            Integer weekDay = Integer.valueOf((String) textView.getTag());
            if (includedWeekDays.contains(weekDay)) {
                makeWeekDayTextSelected(textView, true);
            }
            else {
                makeWeekDayTextSelected(textView, false);
            }
        }
    }

    /**
     * Selected days get the selected background with white text. Other days get the deselected
     * background with the disabled colour.
     */
    private void makeWeekDayTextSelected(TextView textView, boolean selected) {
        if (selected) {
            textView.setBackground(ContextCompat.getDrawable(this, R.drawable.background_week_day_selected));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        else {
            textView.setBackground(ContextCompat.getDrawable(this, R.drawable.background_week_day_deselected));
            textView.setTextColor(ContextCompat.getColor(this, R.color.krDisabled));
        }
    }

    /**
     * Turning repetition off hides the weekday row and the stop options. The stop-day text shows
     * only while both repetition and end-at-date are on. Its own visibility is left unchanged
     * while repetition is off.
     */
    private void updateSwitchSchedule() {
        if (switchRepetition.isChecked()) {
            clRepeatAtDays.setVisibility(View.VISIBLE);
            llStopRepetitionContaner.setVisibility(View.VISIBLE);
            if (switchEndAtDate.isChecked()) {
                txtRepetitionStopDay.setVisibility(View.VISIBLE);
            }
            else {
                txtRepetitionStopDay.setVisibility(View.GONE);
            }
        }
        else {
            clRepeatAtDays.setVisibility(View.GONE);
            llStopRepetitionContaner.setVisibility(View.GONE);
        }
    }

    private void updateTextFieldDate() {
        repetitionEndDAte = myCalendar.getTime();
        txtRepetitionStopDay.setText(DateUtil.convertDateToPrettyString(KRAvailabilityAdvancedSettingsActivity.this, repetitionEndDAte));
    }

    /**
     * Created when the activity object is constructed, before onCreate runs. The date step, the
     * time step and the stop-day click all share it, so together they build one moment.
     */
    final Calendar myCalendar = Calendar.getInstance();
}

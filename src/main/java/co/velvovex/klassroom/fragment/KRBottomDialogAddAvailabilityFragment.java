/*
 * Shows a bottom sheet where the user picks an availability's start and end date-times and its
 * repetition rules, then hands them to a listener. Before the sheet is shown, callers seed it
 * through setAvailability or setDate, setWithRepetitionSettings and the listener setter.
 * onViewCreated binds the views, and updateUI floors the seeded times to five minutes and wires
 * chains that open a date picker and then a time picker. Both chains write into the single
 * myCalendar. Repetition settings go to KRAvailabilityAdvancedSettingsActivity and come back with
 * request code 50, and the add button is visible only while start precedes end.
 */
package co.velvovex.klassroom.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.availability.KRAvailabilityAdvancedSettingsActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ExtensionsKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class KRBottomDialogAddAvailabilityFragment extends ExpandedBottomSheetDialogFragment {

    /**
     * Scratch calendar shared by the start and end picker chains; it keeps its last value between
     * picks, so one chain sees what the other set.
     */
    private final Calendar myCalendar = Calendar.getInstance();

    private Button btnAddAvailability;
    private CardView cvStartDate, cvEndDate, cvRepetition;
    private TextView txtDisplayStartDate, txtDisplayEndDate, txtDisplayStartTime,
            txtDisplayEndTime, txtDisplayRepetitionStatus;
    private ImageView imgCloseDialog;
    private CheckBox checkBoxPivateAvailability;
    private String privateFor;
    private Date startDate, endDate;
    private Context context;
    private OnModalDialogButtonClickListener onModalDialogButtonClickListener;

    /**
     * Replaced wholesale by the set returned from the advanced settings activity, not merged into.
     */
    private HashSet<Integer> includedWeekDays = new HashSet<>();
    private boolean withRepetition;
    private boolean withEndAtYear;
    private Date repetitionEndDate;
    /**
     * Seeded by setAvailability or setDate; startTime also follows the user's start pick, endTime
     * does not.
     */
    private Date startTime;
    private Date endTime;
    private Duration duration;
    private ArrayList<KRMember> selectedMembers = new ArrayList<>();
    private boolean isPlus1Hour = false;
    private boolean withRepetitionSettings = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_bottom_availabiity_add, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = view.getContext();

        if (getArguments() != null) {
            privateFor = getArguments().getString("visiblePeoples", null);
        }

        // initUI must run first because updateUI and updateRepetitionBadge use the bound views;
        // the setters therefore only take effect if called before the view is created.
        initUI(view);
        updateUI(view);
        updateRepetitionBadge();

    }

    private void initUI(View view) {
        checkBoxPivateAvailability = view.findViewById(R.id.checkBox_private_availability);
        cvStartDate = view.findViewById(R.id.cv_start_date);
        cvEndDate = view.findViewById(R.id.cv_end_date);
        cvRepetition = view.findViewById(R.id.cv_repetition);

        btnAddAvailability = view.findViewById(R.id.btn_add_availability);
        txtDisplayStartDate = view.findViewById(R.id.txt_display_start_date);
        txtDisplayEndDate = view.findViewById(R.id.txt_display_end_date);
        txtDisplayStartTime = view.findViewById(R.id.txt_display_start_time);
        txtDisplayEndTime = view.findViewById(R.id.txt_display_end_time);
        imgCloseDialog = view.findViewById(R.id.img_close_dialog);

        txtDisplayRepetitionStatus = view.findViewById(R.id.txt_display_repetition_status);
    }

    private void updateUI(View v) {

        // Hidden up front; checkValid below shows it again only for an ordered range.
        btnAddAvailability.setVisibility(View.GONE);

        // In repetition mode the private checkbox is hidden and unchecked, so the listener
        // receives false; otherwise it is checked and not clickable, so the listener always
        // receives true.
        if (withRepetitionSettings) {
            cvRepetition.setVisibility(View.VISIBLE);
            checkBoxPivateAvailability.setVisibility(View.GONE);
            checkBoxPivateAvailability.setChecked(false);
        } else {
            cvRepetition.setVisibility(View.GONE);
            checkBoxPivateAvailability.setVisibility(View.VISIBLE);
            checkBoxPivateAvailability.setText(v.getContext().getString(R.string.chbx_visible_only_for));
            checkBoxPivateAvailability.setChecked(true);
            checkBoxPivateAvailability.setClickable(false);
        }

        imgCloseDialog.setOnClickListener(v1 -> dismiss());

        cvRepetition.setOnClickListener(v1 -> {
            ExtensionsKt.disableForTime(v1, 1000L);


            Intent intent = new Intent(context, KRAvailabilityAdvancedSettingsActivity.class);
            // Current settings are forwarded only when repetition is on, so a first visit opens
            // the activity with no extras; these keys must match those read in onActivityResult.
            if (withRepetition) {
                if (repetitionEndDate!=null) {
                    intent.putExtra("repetitionEndDAte", repetitionEndDate.getTime());
                }
                intent.putExtra("withRepetition", withRepetition);
                intent.putExtra("withEndOfYear", withEndAtYear);
                intent.putExtra("repetitionDays", includedWeekDays);
            }


            // Request code 50 is the only one onActivityResult acts on.
            startActivityForResult(intent, 50);
        });

        btnAddAvailability.setOnClickListener(v1 -> {
            if (onModalDialogButtonClickListener != null) {
                // Nothing happens on tap when no listener was set.
                onModalDialogButtonClickListener.onAddAvailabilityButtonClicked(startDate, endDate, checkBoxPivateAvailability.isChecked(),
                        withRepetition,
                        withEndAtYear,
                        includedWeekDays,
                        repetitionEndDate);
            }
        });


        if (startTime != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);
            // minute / 5 is integer division before Math.round, so the minute is floored to a
            // multiple of five: 37 becomes 7, then 35.
            calendar.set(Calendar.MINUTE, 5 * Math.round(calendar.get(Calendar.MINUTE) / 5));

            txtDisplayStartDate.setText(DateUtil.convertDateToShortPrettyString(context, calendar.getTime()));
            txtDisplayStartTime.setText(DateUtil.convertTimeToString24H(context, calendar.getTime()));

            startDate = calendar.getTime();
        }

        if (endTime != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endTime);
            calendar.set(Calendar.MINUTE, 5 * Math.round(calendar.get(Calendar.MINUTE) / 5));

            txtDisplayEndDate.setText(DateUtil.convertDateToShortPrettyString(context, calendar.getTime()));
            txtDisplayEndTime.setText(DateUtil.convertTimeToString24H(context, calendar.getTime()));

            endDate = calendar.getTime();
        }

        // Seeded times may already form a valid range, so the button can appear before any pick.
        checkValid();

        DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Runs after the date is chosen, so the date and time both land in myCalendar
                // before the text fields are refreshed.
                TimePickerDialog.OnTimeSetListener timeF = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        myCalendar.set(Calendar.MINUTE, 5 * Math.round(minute / 5));

                        updateTextFieldStartDateTime();
                        // Refreshing the end after the start moves it too: an existing end becomes
                        // start plus the configured duration. On a first pick endDate is null, so
                        // end equals start and the button stays hidden until an end is chosen.
                        updateTextFieldEndDateTime();
                    }
                };

                Calendar calendarTIme = Calendar.getInstance();
                if (startTime != null) {
                    calendarTIme.setTime(startTime);
                }

                // Opens at the seeded start's hour and minute when one exists, otherwise at
                // myCalendar's, with the minute floored to five as above.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeF, startTime == null ? myCalendar.get(Calendar.HOUR_OF_DAY) : calendarTIme.get(Calendar.HOUR_OF_DAY), 5 * Math.round((startTime == null ? myCalendar.get(Calendar.MINUTE) : calendarTIme.get(Calendar.MINUTE)) / 5),
                        DateFormat.is24HourFormat(getContext()));
                timePickerDialog.show();
            }
        };

        // i dialog per Data e Ora fine
        DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                TimePickerDialog.OnTimeSetListener timeF = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        myCalendar.set(Calendar.MINUTE, 5 * Math.round(minute / 5));
                        // Clearing endDate makes updateTextFieldEndDateTime take the picked
                        // myCalendar value instead of deriving the end from the start.
                        endDate = null;
                        isPlus1Hour = false;
                        updateTextFieldEndDateTime();
                    }
                };

                Calendar calendarEndTIme = Calendar.getInstance();
                if (endTime != null) {
                    calendarEndTIme.setTime(endTime);
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeF, endTime == null ? myCalendar.get(Calendar.HOUR_OF_DAY) : calendarEndTIme.get(Calendar.HOUR_OF_DAY), 5 * Math.round((endTime == null ? myCalendar.get(Calendar.MINUTE) : calendarEndTIme.get(Calendar.MINUTE)) / 5),
                        DateFormat.is24HourFormat(getContext()));
                timePickerDialog.show();
            }
        };

        cvStartDate.setOnClickListener(view -> {

            Calendar calendarStartTime = Calendar.getInstance();
            if (startTime != null) {
                calendarStartTime.setTime(startTime);
            }

            DatePickerDialog dd = new DatePickerDialog(context, startDateSetListener
                    , startTime == null ? myCalendar.get(Calendar.YEAR) : calendarStartTime.get(Calendar.YEAR)
                    , startTime == null ? myCalendar.get(Calendar.MONTH) : calendarStartTime.get(Calendar.MONTH),
                    startTime == null ? myCalendar.get(Calendar.DAY_OF_MONTH) : calendarStartTime.get(Calendar.DAY_OF_MONTH));
            dd.show();
        });
        cvEndDate.setOnClickListener(view -> {
            // Opens on myCalendar's date, which is the date last picked in either chain, or the
            // current date if neither has run.
            DatePickerDialog dd = new DatePickerDialog(context, endDateSetListener,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            dd.show();
        });
    }

    //  funzione per l'update del startDate e dateTime
    private void updateTextFieldStartDateTime() {
        startDate = myCalendar.getTime();
        // Keeping startTime in step makes the start pickers reopen at this choice.
        startTime = startDate;
        txtDisplayStartDate.setText(DateUtil.convertDateToShortPrettyString(context, startDate));
        txtDisplayStartTime.setText(DateUtil.convertTimeToString24H(context, startDate));

        checkValid();
    }

    //  funzione per l'update del endDate e dateTime
    private void updateTextFieldEndDateTime() {

        // Both set: end is derived from the start using "av_duration" minutes, defaulting to "60",
        // so 10:00 gives 11:00. Integer.parseInt throws if the stored value is not a number.
        // Otherwise end is myCalendar's current time.
        if (startDate != null && endDate != null) {
            endDate = new DateTime(startDate).plusMinutes(Integer.parseInt(KRUtils.getObjectForKey("av_duration","60"))).toDate();
        }
        else
            endDate = myCalendar.getTime();

        txtDisplayEndDate.setText(DateUtil.convertDateToShortPrettyString(context, endDate));
        txtDisplayEndTime.setText(DateUtil.convertTimeToString24H(context, endDate));

        checkValid();
    }

    private void checkValid() {
        // Strict comparison, so equal start and end keep the button hidden.
        if (startDate != null && endDate != null && startDate.getTime() < endDate.getTime()) {
            btnAddAvailability.setVisibility(View.VISIBLE);
        } else {
            btnAddAvailability.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes leave the repetition state untouched.
        if(resultCode == Activity.RESULT_OK && requestCode == 50) {
            if (data.hasExtra("withRepetition")) {
                withRepetition = data.getExtras().getBoolean("withRepetition");
                withEndAtYear = data.getExtras().getBoolean("withEndOfYear");
                // Bundle.getLong returns 0 for a missing key, so a missing end date gives the 1970
                // epoch date rather than null.
                repetitionEndDate = new Date(data.getExtras().getLong("repetitionEndDAte"));

                if (data.hasExtra("repetitionDays")) {
                    // When the day set is absent, the previous set is kept.
                    includedWeekDays = (HashSet<Integer>) data.getSerializableExtra("repetitionDays");
                }
            }

            updateRepetitionBadge();
        }
    }

    /**
     * The label reflects only the flag, not which days or end date were chosen.
     */
    private void updateRepetitionBadge() {
        if (withRepetition) {
            txtDisplayRepetitionStatus.setText(getString(R.string.lbl_custom));
        }
        else {
            txtDisplayRepetitionStatus.setText(getString(R.string.never_actionsheet_items));
        }

    }

    public void setOnModalDialogButtonClickListener(OnModalDialogButtonClickListener onModalDialogButtonClickListener) {
        this.onModalDialogButtonClickListener = onModalDialogButtonClickListener;
    }

    public interface OnModalDialogButtonClickListener {
        /**
         * Receives the values as they stand at tap time; the day set is the fragment's own
         * instance.
         */
        void onAddAvailabilityButtonClicked(Date startDate, Date endDate, Boolean pivateAvailability, boolean withRepetition, boolean withYearEnd, HashSet<Integer> repetitionDays, Date repetitionEnd);
    }

    public void setAvailability(KRAvailability availability) {

        if (availability != null) {
            // Seeds the next slot right after the given one: start is its end and end adds its
            // length again, so 09:00–10:00 becomes 10:00–11:00.
            startTime = availability.getEndDate();
            duration = new Duration(availability.getEndDate().getTime() - availability.getStartDate().getTime());
            endTime = new DateTime(availability.getEndDate()).withDurationAdded(duration, 1).toDate();
        }
    }

    public void setDate(Date sTime, Duration duration) {
        if (sTime != null) {
            startTime = sTime;
            this.duration = duration;
            // withDurationAdded with scalar 1 adds the duration once; a null sTime leaves earlier
            // seeds unchanged.
            endTime = new DateTime(sTime).withDurationAdded(duration, 1).toDate();
        }
    }

    public void setEndDatePlus1Hour(boolean isPlus1Hour) {
        this.isPlus1Hour = isPlus1Hour;
    }

    /**
     * Read only once in updateUI, so it must be set before the sheet's view is created.
     */
    public void setWithRepetitionSettings(boolean withRepetitionSettings) {
        this.withRepetitionSettings = withRepetitionSettings;
    }
}

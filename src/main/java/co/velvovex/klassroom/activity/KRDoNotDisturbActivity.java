/*
 * Shows and edits the signed-in user's do-not-disturb settings: a plain on/off switch, a scheduled
 * switch, and start and end times picked from time dialogs. Setup waits until the client has a
 * user, then binds the views and listeners in initUI and fills them from the user in updateUI. Any
 * switch change or picked time calls save, which sends all four values together through the user's
 * setDoNotDisturb while a progress dialog is shown. One scratch Calendar is shared by both pickers
 * and by the default-time logic, so each use first overwrites the fields it needs.
 */
package co.velvovex.klassroom.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.switches.KRLabeledExpandableSwitchView;
import co.velvovex.klassroom.views.switches.KRLabeledSwitchView;

import java.util.Calendar;
import java.util.Date;

public class KRDoNotDisturbActivity extends BaseActivity {


    private LinearLayout layoutTo;
    private LinearLayout layoutFrom;
    private TextView startsAtTextView;
    private TextView endsAtTextView;
    private KRLabeledSwitchView lsvNotDisturb;
    private KRLabeledExpandableSwitchView lesvScheduled;
    /**
     * Times currently shown in the two text views; save always sends both, even when only one was
     * changed.
     */
    Date startDate;
    Date endDate;
    /**
     * Shared between both pickers and updateUI, so its date part comes from whichever Date was
     * last loaded into it.
     */
    final Calendar myCalendar = Calendar.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_not_disturb);
        initVariable();
    }

    public void initVariable() {
        // Without a user, connect first. Only onSuccess is overridden here, so views are bound and
        // filled only after a successful connect.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // initUI must come first because updateUI writes into the views it looks up.
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.do_not_disturb);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {
                KRDoNotDisturbActivity.this.finish();
                KRDoNotDisturbActivity.this.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });

        startsAtTextView = (TextView) findViewById(R.id.fromTextView);
        endsAtTextView = (TextView) findViewById(R.id.toTextView);
        lsvNotDisturb = (KRLabeledSwitchView) findViewById(R.id.lsvNotDisturb);
        lesvScheduled = (KRLabeledExpandableSwitchView) findViewById(R.id.lesvScheduled);
        layoutTo = (LinearLayout) findViewById(R.id.layoutTo);
        layoutFrom = (LinearLayout) findViewById(R.id.layoutFrom);

        // Sets the picked hour and minute on the shared calendar and zeroes seconds and
        // milliseconds, so the saved time is exact to the minute.
        TimePickerDialog.OnTimeSetListener startTimePicker = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);
                updateTextFieldStartDate();
            }
        };

        TimePickerDialog.OnTimeSetListener endTimePicker = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);
                updateTextFieldEndDate();
            }
        };

        startsAtTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the calendar with the current start time so the dialog opens there; with
                // no start time it opens at whatever the calendar last held.
                if (startDate != null) {
                    myCalendar.setTime(startDate);
                }
                // The minute is divided by 5 as an int before rounding, so it is floored to a
                // multiple of 5: minute 37 gives 37 / 5 = 7, then 7 * 5 = 35.
                new TimePickerDialog(KRDoNotDisturbActivity.this, startTimePicker, myCalendar.get(Calendar.HOUR_OF_DAY), Math.round(myCalendar.get(Calendar.MINUTE) / 5) * 5, (android.text.format.DateFormat.is24HourFormat(KRDoNotDisturbActivity.this))).show();
            }
        });

        endsAtTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endDate != null) {
                    myCalendar.setTime(endDate);
                }
                // Unlike the start picker, the end picker opens at the stored minute unchanged.
                new TimePickerDialog(KRDoNotDisturbActivity.this, endTimePicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), (android.text.format.DateFormat.is24HourFormat(KRDoNotDisturbActivity.this))).show();
            }
        });

        lsvNotDisturb.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves only when the switch differs from the user's stored flag, so setting the
                // switch to its stored value sends no request.
                if (isChecked != KRClient.getInstance().getUser().isDndWE()) {
                    save();
                }
            }
        });

        lesvScheduled.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != KRClient.getInstance().getUser().isDndScheduled()) {
                    save();
                }
            }
        });

    }

    /**
     * Update the UI
     */
    private void updateUI() {
        // Both switches take the user's stored flags; changeCheckState is also given the scheduled
        // flag.
        lsvNotDisturb.setSwitchChecked(KRClient.getInstance().getUser().isDndWE());
        lesvScheduled.setSwitchChecked(KRClient.getInstance().getUser().isDndScheduled());
        lesvScheduled.changeCheckState(KRClient.getInstance().getUser().isDndScheduled());


        // Default start when the user has none: 21:00:00.000 on the calendar's current date.
        myCalendar.set(Calendar.HOUR_OF_DAY, 21);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        startDate = (KRClient.getInstance().getUser().getDndStart() != null) ? KRClient.getInstance().getUser().getDndStart() : myCalendar.getTime();
        startsAtTextView.setText(DateUtil.convertTimeToString(this, startDate));

        // Only the hour changes, and minute, second and millisecond are still 0 from above, so the
        // default end is 08:00 on the same date as the default start.
        myCalendar.set(Calendar.HOUR_OF_DAY, 8);
        endDate = (KRClient.getInstance().getUser().getDndEnd() != null) ? KRClient.getInstance().getUser().getDndEnd() : myCalendar.getTime();
        endsAtTextView.setText(DateUtil.convertTimeToString(this, endDate));
    }

    private void updateTextFieldStartDate() {
        // The calendar already holds the picked time, so copying it is enough; save then sends it
        // with the current end time and switch states.
        startDate = myCalendar.getTime();
        startsAtTextView.setText(DateUtil.convertTimeToString(this,startDate));

        save();
    }

    private void updateTextFieldEndDate() {
        endDate = myCalendar.getTime();
        endsAtTextView.setText(DateUtil.convertTimeToString(this,endDate));

        save();
    }


    /**
     * Sends the scheduled flag, the plain switch, the start time and the end time, in that order,
     * every time any one of them changes. The progress dialog closes on success and on error; on
     * error an alert shows the exception.
     */
    private void save() {
        // Passes the scheduled switch's current state back into changeCheckState before the
        // request is sent.
        lesvScheduled.changeCheckState(lesvScheduled.isChecked());
        ProgressDlg.showProcess(this, "");
        KRClient.getInstance().getUser().setDoNotDisturb(lesvScheduled.isChecked(), lsvNotDisturb.isChecked(), startDate, endDate, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRDoNotDisturbActivity.this);
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRDoNotDisturbActivity.this);
                MessageDialog.showErrorAlert(KRDoNotDisturbActivity.this, exception);
            }
        });


    }
}

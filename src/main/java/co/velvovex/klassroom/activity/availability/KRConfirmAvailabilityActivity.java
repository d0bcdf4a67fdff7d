/*
 * Shows a summary of the availability time slots about to be created for one klass, and sends them
 * when the user completes the slide gesture. It reads the daily time window, the date range, the
 * slot length, the pause, the day count and the weekday set from the intent. It then takes the
 * klass from KRClient's cache, or fetches the klass list first when the klass is missing. Only
 * after that does it find the views and fill them in. The slide asks whether to notify, then calls
 * addAvailabilities, reports the created counts and navigates away.
 */
package co.velvovex.klassroom.activity.availability;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Also registered as a KREventListener, but events are only passed on to BaseActivity.
 */
public class KRConfirmAvailabilityActivity extends BaseActivity implements KREventListener {

    //** views
    private TextView countTextView;
    private TextView txtTimeConfirm;
    private TextView txtDateDuration;
    private TextView txtConfirmApointment;
    private SlideToActView slideToConfirm;
    private TextView txtDays;

    //** variables
    Date startDate;
    /**
     * startDate and endDate give the daily time window. Only their hour and minute set the time of
     * the request range, while the minutes between them decide the per-day slot count.
     */
    Date endDate;
    /**
     * selectedStart and selectedEnd give the date range; only their calendar day survives into the
     * request, because the time is overwritten with startDate's.
     */
    Date selectedStart;
    Date selectedEnd;

    KRKlass klass;
    /**
     * Minutes per slot, the gap between slots and the number of days to repeat; 15 stays the
     * default when the intent has no "duration" extra.
     */
    int duration = 15;
    int pause = 0;
    int numberOfDays = 0;

    /**
     * Weekday numbers 1..7 that index the weekday name array as day - 1; the whole set is replaced
     * by the intent's set when that extra exists, and stays empty otherwise.
     */
    private HashSet<Integer> includedWeekDays = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_availability);

        // Must run after setContentView, since _initAfter looks up views from this layout.
        initVariable();
    }

    public void initVariable() {
        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // Each extra is read only when present, so the field defaults above survive; dates arrive
        // as epoch milliseconds.
        if (getIntent().hasExtra("startDate")) {
            startDate = new Date(getIntent().getLongExtra("startDate", 0));
        }
        if (getIntent().hasExtra("endDate")) {
            endDate = new Date(getIntent().getLongExtra("endDate", 0));
        }

        if (getIntent().hasExtra("selectedStart")) {
            selectedStart = new Date(getIntent().getLongExtra("selectedStart", 0));
        }
        if (getIntent().hasExtra("selectedEnd")) {
            selectedEnd = new Date(getIntent().getLongExtra("selectedEnd", 0));
        }

        if (getIntent().hasExtra("duration")) {
            duration = getIntent().getIntExtra("duration", 0);
        }
        if (getIntent().hasExtra("pause")) {
            pause = getIntent().getIntExtra("pause", 0);
        }

        if (getIntent().hasExtra("numberOfDays")) {
            numberOfDays = getIntent().getIntExtra("numberOfDays", 0);
        }

        if (getIntent().hasExtra("includedDays")) {
            // The extra must have been put as a Serializable HashSet of Integers, or this cast
            // fails.
            includedWeekDays = (HashSet<Integer>) getIntent().getSerializableExtra("includedDays");
        }

        // When the klass isn't cached, all klasses are fetched and the lookup is repeated in the
        // callback, so view setup waits until the list has loaded.
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * initUI must precede updateUI because updateUI uses every view field that initUI assigns.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }

    public void initUI() {
        // navigationHeaderView is inherited from BaseActivity, not declared here.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        countTextView = findViewById(R.id.timeSlotsCountTextView);
        txtTimeConfirm = findViewById(R.id.txtTimeConfirm);
        txtDateDuration = findViewById(R.id.txtDateDuration);
        txtConfirmApointment = findViewById(R.id.txtConfirmApointment);
        slideToConfirm = findViewById(R.id.slideToConfirm);
        txtDays = findViewById(R.id.txtDays);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_new_time_slot);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Back removes this screen from the navigation stack named by navigationName.
                NavigationContoller.getInstance().pop(navigationName, KRConfirmAvailabilityActivity.this);
            }
        });

        slideToConfirm.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {

                KRConfirmAvailabilityActivity activity = KRConfirmAvailabilityActivity.this;

                // Only startDate's hour and minute are kept: if selectedStart is some day at
                // 08:10:30 and startDate is at 09:00, from becomes that day at 09:00:00.000; to is
                // built the same way from selectedEnd.
                DateTime startTime = new DateTime(startDate);
                DateTime from = new DateTime(selectedStart).withHourOfDay(startTime.getHourOfDay()).withMinuteOfHour(startTime.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
                DateTime to = new DateTime(selectedEnd).withHourOfDay(startTime.getHourOfDay()).withMinuteOfHour(startTime.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
                // Built once per slide and captured by both dialog listeners, so each button sends
                // the same days.
                ArrayList<Integer> includedDays = new ArrayList<>();

                // days are stored 1-based (Sunday = 1), the API expects them 0-based
                for (Integer i :includedWeekDays) {
                    includedDays.add(i - 1);
                }

                // The first listener sends with notify true and the second with notify false;
                // apart from that flag both requests are identical.
                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name), activity.getString(R.string.notify_about_timeslots), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addAvailability(from, to, includedDays, true);

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addAvailability(from, to, includedDays, false);

                    }
                });
            }
        });

        txtDateDuration.setText(DateUtil.convertDateToShortPrettyString(selectedStart) + " - " + DateUtil.convertDateToShortPrettyString(selectedEnd));
        txtTimeConfirm.setText(DateUtil.convertTimeToString(this, startDate) + " - " + DateUtil.convertTimeToString(this, endDate));

        // A zero pause selects the string that takes only the duration; otherwise both numbers
        // fill the format.
        if (pause == 0) {
            txtConfirmApointment.setText(getString(R.string.duration_without_pause, duration));
        } else {
            txtConfirmApointment.setText(getString(R.string.duration_with_pause, duration, pause));
        }

        // Slots fit while their end stays inside the window: with 60 minutes, duration 15 and
        // pause 5, totalDuration goes 15, 35, 55, 75, giving count 3. If the window is shorter
        // than one slot, count stays 0.
        int minutes = Minutes.minutesBetween(new DateTime(startDate), new DateTime(endDate)).getMinutes();

        int count = 0;

        int totalDuration = duration;
        while (totalDuration <= minutes) {
            count++;

            totalDuration += duration + pause;
        }

        // Shown total is slots per day times numberOfDays, for example 3 × 5 = 15.
        countTextView.setText(String.valueOf(count * numberOfDays));

        // Labels are chosen by set contents: all seven days give all week; five days without 1 and
        // 7 give weekdays; exactly 1 and 7 give weekend; anything else is listed by name.
        if (includedWeekDays.size() == 7) {
            txtDays.setText(R.string.allweek);
        } else if (includedWeekDays.size() == 5 && !includedWeekDays.contains(1) && !includedWeekDays.contains(7)) {
            txtDays.setText(R.string.weekday);
        } else if (includedWeekDays.size() == 2 && includedWeekDays.contains(1) && includedWeekDays.contains(7)) {
            txtDays.setText(R.string.weekend);
        } else {
            String[] weekdays = new String[]{getString(R.string.sund), getString(R.string.mond), getString(R.string.tued), getString(R.string.wedd), getString(R.string.thud), getString(R.string.frid), getString(R.string.satd)};
            ArrayList<String> selectedDays = new ArrayList<>();
            // Copied into a list because a HashSet has no order; after the ascending sort, {4, 2}
            // prints as the names for 2 then 4, joined by ", ".
            ArrayList<Integer> daysIndex = new ArrayList<>(includedWeekDays);
            Collections.sort(daysIndex, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1.compareTo(o2);
                }
            });
            for (Integer day : daysIndex) {
                selectedDays.add(weekdays[day - 1]);
            }

            txtDays.setText(TextUtils.join(", ", selectedDays));
        }
    }

    /**
     * Sends the merged from/to dates together with the raw startDate/endDate, duration, pause,
     * zero-based days and notify flag. The progress dialog opened first is closed in both the
     * success and the error callback.
     */
    private void addAvailability(DateTime startTime, DateTime endTime, ArrayList<Integer> includedWeekDays, boolean notify) {
        ProgressDlg.showProcess(this, getString(R.string.creating_timeslots));
        klass.addAvailabilities(startTime.toDate(), endTime.toDate(), startDate, endDate, duration, pause, includedWeekDays, notify, new KRApiHandler<int[]>() {
            @Override
            public void onSuccess(int[] array) {
                ProgressDlg.closeprocess(KRConfirmAvailabilityActivity.this);

                KRConfirmAvailabilityActivity activity = KRConfirmAvailabilityActivity.this;
                // The two ints from the result array fill the two placeholders of the avails_added
                // message.
                MessageDialog.showAlertMsg(activity, getString(R.string.app_name), getString(R.string.avails_added, array[0], array[1]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A "fromBooking" extra set to true dismisses this navigation; without it,
                        // the stack is popped back to its root.
                        if (getIntent().getBooleanExtra("fromBooking", false)) {
                            NavigationContoller.getInstance().dismiss(navigationName, KRConfirmAvailabilityActivity.this);
                        } else {
                            NavigationContoller.getInstance().popToRoot(navigationName, KRConfirmAvailabilityActivity.this);
                        }
                    }
                });
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRConfirmAvailabilityActivity.this);

                MessageDialog.showErrorAlert(KRConfirmAvailabilityActivity.this, e);
            }
        });
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);
    }
}

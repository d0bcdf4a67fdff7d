/*
 * Lets the user pick a date range on a calendar and a set of weekdays for a class, in add or
 * remove mode set by an intent extra. Weekday toggles live in includedWeekDays as Calendar day
 * constants and start as Monday to Friday. They drive both the calendar's weekend shading and
 * which selected dates are counted. selectedDaysChanged recomputes that count and the first and
 * last selected dates whenever the range or the weekdays change, and the continue button reads
 * those dates. In remove mode, two confirmations lead to a removal request for the range, limited
 * to the chosen weekdays, with or without notification.
 */
package co.velvovex.klassroom.activity.availability;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.BaseSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.RangeSelectionManager;
import com.applikeysolutions.cosmocalendar.view.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class KRAddAvailabilityActivity extends BaseActivity implements KREventListener
{
    private CalendarView calendarView;
    private KRKlass klass;

    private TextView daysDefineTextView;
    private Button btnAddAvailContinue;
    /**
     * Day to preselect and scroll to, read from the optional startDate extra.
     */
    private Date startDate;
    private TextView lblChooseDay;
    private ArrayList<TextView> txtWeekDays;

    /**
     * First and last selected calendar dates; both are null while no counted day is selected.
     */
    private Date selectedStart;
    private Date selectedEnd;
    /**
     * Chosen weekdays as Calendar.SUNDAY to Calendar.SATURDAY constants.
     */
    private HashSet<Integer> includedWeekDays;
    private boolean isRemoveMode = false;
    /**
     * Number of selected dates whose weekday is included; 0 when none.
     */
    private int numberOfDays = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_availability);
        // Created before initVariable, which fills it with the default weekdays.
        includedWeekDays = new HashSet<>();

        initVariable();
    }

    public void initVariable()
    {
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // The default selection of Monday to Friday matches the Saturday and Sunday weekend set
        // given to the calendar in updateUI.
        includedWeekDays.add(Calendar.MONDAY);
        includedWeekDays.add(Calendar.TUESDAY);
        includedWeekDays.add(Calendar.WEDNESDAY);
        includedWeekDays.add(Calendar.THURSDAY);
        includedWeekDays.add(Calendar.FRIDAY);

        if(getIntent().hasExtra("startDate"))
            startDate = new Date(getIntent().getLongExtra("startDate",new Date().getTime()));

        if(getIntent().hasExtra("isRemoveMode"))
            isRemoveMode = getIntent().getBooleanExtra("isRemoveMode",false);

        // Without a cached class, the views are built only after a class list fetch succeeds and
        // the lookup is repeated.
        if(klass == null)
        {
            final KRApiHandler handler = new KRApiHandler()
            {
                @Override
                public void onSuccess()
                {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            };

            KRClient.getInstance().getKlasses(handler);
        }
        else
        {
            this._initAfter();
        }
    }

    public void _initAfter()
    {
        initUI();
        updateUI();
    }

    public void initUI()
    {
        this.navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        this.calendarView = findViewById(R.id.cosmo_calendar_view);
        this.daysDefineTextView = (TextView)findViewById(R.id.days_defined_text_view);
        this.btnAddAvailContinue = (Button)findViewById(R.id.btnAddAvailContinue);
        this.lblChooseDay = (TextView)findViewById(R.id.lblChooseDay);
        txtWeekDays = new ArrayList<>();

        // The seven weekday labels. Each tag must be a numeric string equal to a Calendar day
        // constant, since the click handler and the loop in updateUI parse it and compare it with
        // includedWeekDays.
        txtWeekDays.add((TextView)findViewById(R.id.week_day_1));
        txtWeekDays.add((TextView)findViewById(R.id.week_day_2));
        txtWeekDays.add((TextView)findViewById(R.id.week_day_3));
        txtWeekDays.add((TextView)findViewById(R.id.week_day_4));
        txtWeekDays.add((TextView)findViewById(R.id.week_day_5));
        txtWeekDays.add((TextView)findViewById(R.id.week_day_6));
        txtWeekDays.add((TextView)findViewById(R.id.week_day_7));
    }

    public void updateUI()
    {
        // Remove mode swaps in the remove title, a red button with remove text and the removal
        // prompt; add mode uses a blue continue button.
        if(isRemoveMode)
        {
            navigationHeaderView.lblTitle.setText(R.string.remove_avail);
            btnAddAvailContinue.setBackground(ContextCompat.getDrawable(this, R.drawable.button_rounded_red));
            btnAddAvailContinue.setText(getString(R.string.btn_remove));
            lblChooseDay.setText(R.string.remove_available_week_days);
        }
        else
        {
            navigationHeaderView.lblTitle.setText(R.string.add_avail);

            btnAddAvailContinue.setBackground(ContextCompat.getDrawable(this, R.drawable.button_rounded_blue));
            btnAddAvailContinue.setText(getString(R.string.btn_continue));
            lblChooseDay.setText(R.string.choose_available_week_days);
        }

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName,KRAddAvailabilityActivity.this);
            }
        });

        View.OnClickListener weekDaysClickHandler = new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                TextView textView = (TextView) view;
                // The tag is parsed as the Calendar weekday. Set membership and highlight are
                // toggled together so the two always agree.
                Integer weekDay = Integer.valueOf((String)view.getTag());
                if(includedWeekDays.contains(weekDay))
                {
                    makeWeekDayTextSelected(textView,false);
                    includedWeekDays.remove(weekDay);
                }
                else
                {
                    makeWeekDayTextSelected(textView,true);
                    includedWeekDays.add(weekDay);
                }

                // every week day that is not included is shown as a weekend day
                Set<Integer> excludedDays = new HashSet<Integer>()  {{
                    add(Calendar.SUNDAY);
                    add(Calendar.MONDAY);
                    add(Calendar.TUESDAY);
                    add(Calendar.WEDNESDAY);
                    add(Calendar.THURSDAY);
                    add(Calendar.FRIDAY);
                    add(Calendar.SATURDAY);
                    // Starts from all seven days and drops each included one; with Monday to
                    // Friday included, only Saturday and Sunday remain.
                    for (Integer day : includedWeekDays)
                        remove(day);
                }};

                // isWeekendInclude is true only when every weekday is included and the excluded
                // set is empty.
                if(excludedDays.size() == 0)
                    calendarView.isWeekendInclude = true;
                else
                    calendarView.isWeekendInclude = false;
                // The calendar is redrawn with the new weekend set. The count is then recomputed,
                // because toggling a weekday changes which selected dates count.
                calendarView.setWeekendDays(excludedDays);
                calendarView.update();

                selectedDaysChanged();
            }
        };

        // Wires each label to the shared handler and paints its initial highlight from
        // includedWeekDays.
        for (TextView textView : txtWeekDays)
        {
            textView.setOnClickListener(weekDaysClickHandler);
            Integer weekDay = Integer.valueOf((String)textView.getTag());
            if(includedWeekDays.contains(weekDay))
            {
                makeWeekDayTextSelected(textView,true);
            }
            else
            {
                makeWeekDayTextSelected(textView,false);
            }
        }

        int calendarSelectedColor = Color.parseColor("#1F9AFF");
        int calendarWeekDayColor = Color.parseColor("#3B4B65");

        calendarView.setSelectedDayBackgroundColor(Color.parseColor("#C9E5FF"));
        calendarView.setSelectedDayBackgroundStartColor(calendarSelectedColor);
        calendarView.setSelectedDayBackgroundEndColor(calendarSelectedColor);

        BaseSelectionManager selectionManager = calendarView.getSelectionManager();
        // Range display is turned off only when the calendar's manager is a RangeSelectionManager;
        // any other manager is left unchanged.
        if (selectionManager instanceof RangeSelectionManager)
        {
            ((RangeSelectionManager) selectionManager).isShowRangeSelection = false;
        }

        // The initial weekend days match the default Monday-to-Friday selection, so the first
        // drawing agrees with the labels.
        calendarView.setWeekendDays(new HashSet<Integer>()  {{
            add(Calendar.SATURDAY);
            add(Calendar.SUNDAY);
        }});

        calendarView.setDayTextColor(calendarWeekDayColor);
        calendarView.setWeekendDayTextColor(calendarWeekDayColor);
        calendarView.setSelectedDayTextColor(calendarSelectedColor);
        calendarView.isWeekendInclude = false;

        // Any change to the calendar selection recomputes the count and the range ends.
        calendarView.setOnSelectedDaysChangeListener(new CalendarView.OnSelectedDaysChangeListener() {
            @Override
            public void onSelectedDaysUpdated() {
                selectedDaysChanged();
            }
        });

        calendarView.setCurrentDayTextColor(calendarSelectedColor);

        btnAddAvailContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no counted day both ends are null and the tap is ignored. Alpha 0 only
                // hides the button visually; it can still receive clicks.
                if(selectedStart == null || selectedEnd == null) return;
                if(isRemoveMode)
                {
                    Context context = KRAddAvailabilityActivity.this;
                    String title = getString(R.string.app_name);
                    String bodyMsg = getString(R.string.remove_all_timeslot);
                    MessageDialog.showAlertMsg(context,title,bodyMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // shift the Calendar week days to 0-based values
                            ArrayList<Integer> incl = new ArrayList<>();
                            // For example, Calendar.SUNDAY (1) becomes 0 and Calendar.SATURDAY (7)
                            // becomes 6, so Monday to Friday becomes 1 to 5.
                            for (Integer day : includedWeekDays)
                                incl.add(day-1);

                            // The second dialog sets the notify flag: its first listener removes
                            // with the flag true, its second with false.
                            MessageDialog.showAlertMsg(context,getString(R.string.app_name),getString(R.string.notify_about_timeslots), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeAvailibilitis(incl, true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeAvailibilitis(incl, false);
                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {
                        // Declining the first confirmation closes it without sending any request.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }) ;
                }
            }
        });

        // Preselects startDate and scrolls to its month before the first count is shown.
        selectDate(startDate);

        selectedDaysChanged();
    }

    private void removeAvailibilitis(ArrayList<Integer> incl, boolean email) {
        // Removes from the start of the first selected day to the end of the last, for the given
        // 0-based weekdays only. Success pops this screen through the navigation controller;
        // failure leaves it open with an error alert. The progress dialog is closed in both cases.
        ProgressDlg.showProcess(this, getString(R.string.removing_timeslots));
        klass.removeAvailabilities(DateUtil.getStartOfDay(selectedStart), DateUtil.getEndOfDay(selectedEnd), incl, email, new KRApiHandler() {
            @Override
            public void onSuccess()
            {
                ProgressDlg.closeprocess(KRAddAvailabilityActivity.this);
                NavigationContoller.getInstance().pop(navigationName,KRAddAvailabilityActivity.this);
            }
            @Override
            public void onError(KRException e)
            {
                ProgressDlg.closeprocess(KRAddAvailabilityActivity.this);
                MessageDialog.showErrorAlert(KRAddAvailabilityActivity.this, e);
            }
        });
    }

    private void makeWeekDayTextSelected(TextView textView, boolean selected)
    {
        // Selected labels get the selected background and white text; deselected ones get the
        // deselected background and the disabled text colour.
        if(selected)
        {
            textView.setBackground(ContextCompat.getDrawable(this, R.drawable.background_week_day_selected));
            textView.setTextColor(ContextCompat.getColor(this,R.color.white));
        }
        else
        {
            textView.setBackground(ContextCompat.getDrawable(this, R.drawable.background_week_day_deselected));
            textView.setTextColor(ContextCompat.getColor(this,R.color.krDisabled));
        }
    }

    private void selectDate(Date date) {
        Day day = new Day(date);
        calendarView.getSelectionManager().toggleDay(day);
        scrollToSelectedDate(date);
    }

    private void scrollToSelectedDate(Date date) {
        Date now = new Date();
        Date selected = new Date(date.getTime());

        // Month difference from now to the target, counting each year as 12 months. For example,
        // month index 1 next year against month index 10 now gives (1 - 10) + 12 * 1 = 3, which is
        // passed to goToNextMonth.
        int diffInMonths = (selected.getMonth() - now.getMonth()) + (12 * (selected.getYear() - now.getYear()));
        calendarView.goToNextMonth(diffInMonths);
    }

    private void selectedDaysChanged()
    {
        ArrayList<Calendar> selectedDays = (ArrayList<Calendar>) calendarView.getSelectedDates();

        String daysDefinedText;
        int countOfDays = 0;
        // Counts each selected date whose weekday is included; for example, a full
        // Monday-to-Sunday week with Monday to Friday included counts 5.
        for (Calendar calendar:selectedDays)
        {
            countOfDays++;
            int selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            if(!includedWeekDays.contains(selectedDay))
            {
              countOfDays--;
            }
        }

        // With no counted day, the empty-selection text shows and the button is hidden; otherwise
        // the count is formatted into the selected-days string.
        if(countOfDays < 1)
        {
            daysDefinedText = getString(R.string.str_no_days_selected);
            daysDefineTextView.setText(daysDefinedText);
            btnAddAvailContinue.setAlpha(0);
            numberOfDays = 0;
        }
        else
        {
            daysDefinedText = getString(R.string.str_selected_days,countOfDays);
            daysDefineTextView.setText(daysDefinedText);
            btnAddAvailContinue.setAlpha(1);
            numberOfDays = countOfDays;
        }

        if(numberOfDays == 0)
        {
            selectedStart = null;
            selectedEnd = null;
        }
        else
        {
            // Start and end are the first and last entries of the selected list, even when those
            // fall on excluded weekdays. The weekday filter travels separately as the weekday list
            // passed to the removal request.
            selectedStart = selectedDays.get(0).getTime();
            selectedEnd = selectedDays.get(selectedDays.size()-1).getTime();

        }

        // Shows the button only when both range ends are set, matching the null guard in the click
        // handler.
        if(selectedStart != null && selectedEnd != null)
            btnAddAvailContinue.setAlpha(1);
        else
            btnAddAvailContinue.setAlpha(0);

    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data)
    {
        super.onKREvent(event, data);
    }
}

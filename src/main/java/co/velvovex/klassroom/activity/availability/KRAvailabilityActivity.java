/*
 * Shows one klass's time slots (availabilities) as a horizontal calendar strip, with the selected
 * day's slots listed below it. From there the user can add slots through a bottom sheet or open a
 * removal screen. initVariable reads the intent extras and resolves the klass from the KRClient
 * cache, fetching klasses first if needed; then _initAfter binds views (initUI), wires listeners
 * and adapters (updateUI) and starts the first loadMore. loadMore fetches slots in a window around
 * the selected date and groups them by "yyyy-MM-dd" key. reloadData then refreshes the calendar
 * counts and the selected day's list, and updateAvailibilityView sets the empty state, buttons and
 * the next-availability link. A generation counter drops responses from superseded loads, and KR
 * events trigger reloads.
 */
package co.velvovex.klassroom.activity.availability;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRCalendarAdapter;
import co.velvovex.klassroom.adapter.KRLoaderAdapter;
import co.velvovex.klassroom.fragment.KRBottomDialogAddAvailabilityFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class KRAvailabilityActivity
        extends BaseActivity
        implements KREventListener
 {

    /**
     * Shows the selected day's month and year, formatted as "MMMM yyyy" in the default locale.
     */
    private TextView monthTextView;

    private OnSelectListener onSelectListener;
    private ImageView prevImageView;
    private ImageView nextImageView;
    private FrameLayout availabilityNoResult;
    /**
     * Shown only when the selected day has no slots and the screen is not in select mode.
     */
    private Button addAvailability;
    /**
     * Shown only when the selected day has slots and the screen is not in select mode.
     */
    private Button btnRemoveAvail;
     // Number of availabilities per day, keyed by "yyyy-MM-dd"
    private Map<String, Integer> availabilitiesCount = new HashMap<>();

    // RecyclerView instantiations
    private RecyclerView calendarRecyclerView, availabilityRecyclerView;

    /**
     * Horizontal calendar strip; it receives the per-day counts so it can mark days that have
     * slots.
     */
    private KRCalendarAdapter calendarAdapter;
    /**
     * Lists the selected day's slots; adpLoader takes its place in the list while a fetch is
     * running.
     */
    private KRAvailabilityListAdapter availabilityListAdapter;
    private KRLoaderAdapter adpLoader;

     /**
      * Stays null unless the intent carries "userID"; passed unchanged to getAvailabilities.
      */
     private String userID = null;
    private KRKlass klass;

    /**
     * Slots of the selected day, sorted by start time; cleared and refilled on each reload or
     * fetch.
     */
    private ArrayList<KRAvailability> data = new ArrayList<>();
    private ArrayList<String> availabilityArrayList = new ArrayList<>();

    private KRColorImageView btnMenuAddAvail;
    /**
     * The selected day. It starts as the current moment and drives the fetch window, the day keys,
     * the empty-state subtitle and the start dates sent to the add and remove flows.
     */
    private Date date = new Date();

    /**
     * True when the screen is used to pick a slot; it hides the add/remove buttons and changes the
     * back action and the empty-state texts.
     */
    private boolean selectMode = false;

    private TextView txtNoAvailTitle, txtNoAvailSubTitle;

    /**
     * Slots grouped by "yyyy-MM-dd" day key; rebuilt from scratch by each loadMore.
     */
    private Map<String, ArrayList<KRAvailability>> availabilities = new HashMap<>();
    /**
     * Bounds of the last fetched window; both are null until the first loadMore, and reloadData
     * refetches when date falls outside them.
     */
    private Date minDate, maxDate;
    /**
     * Number of slots on the selected day, with 0 for days without a key; it decides between the
     * list and the empty-state view.
     */
    private int currentAvailabilityCount;
    /**
     * Incremented by every loadMore; each callback compares it with the value it captured and
     * returns early if a newer load has started since.
     */
    private int loadGeneration = 0;
    private TextView txtNextAvailability;
    /**
     * Earliest slot on the nearest later day that has slots; the target of the next-availability
     * link.
     */
    private KRAvailability nextAvailabilityDay;

    /**
     * Overwritten in initVariable either by the "maxDays" extra or by the number of days in the
     * current year, so 360 is only the initial value.
     */
    private int maxDays = 360;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initVariable, because the findViewById calls in
        // initUI run from there, possibly later inside an async callback.
        setContentView(R.layout.activity_availability_list);
        initVariable();

    }

    public void initVariable() {

        // Reads the intent extras; without a "maxDays" extra, getActualMaximum(DAY_OF_YEAR) yields
        // 365 or 366 depending on the current year.
        String strKlassID = getIntent().getStringExtra("klassID");
        // now get klass by ID so we can perform operation on it.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (getIntent().hasExtra("userID")) {
            userID = getIntent().getStringExtra("userID");
        }

        if (getIntent().hasExtra("maxDays")) {
            maxDays = getIntent().getIntExtra("maxDays", 360);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            maxDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        if (getIntent().hasExtra("selectMode")) {
            selectMode = getIntent().getBooleanExtra("selectMode", false);
        }

        // The UI is built only after the klass is known: directly when it is cached, otherwise
        // inside the onSuccess of the klass fetch, so views stay unbound until that call returns.
        if (klass == null) {

            // klass not cached yet: fetch the klasses first
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // Looks the id up again in the cache that the fetch has just refreshed.
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }

            });

        } else {
            _initAfter();
        }

    }

    /**
     * The order matters: initUI binds the views that updateUI then configures.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }


    public void initUI() {

        // navigationHeaderView is an inherited field, assigned here.
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        btnMenuAddAvail = (KRColorImageView)findViewById(R.id.btnMenuAddAvail);

        prevImageView = (ImageView)findViewById(R.id.prevWeekImageView);
        nextImageView = (ImageView)findViewById(R.id.nextWeekImageView);
        availabilityNoResult = (FrameLayout) findViewById(R.id.availabilityNoResult);
        calendarRecyclerView = (RecyclerView) findViewById(R.id.calendar_recycler_view);

        addAvailability = (Button)findViewById(R.id.btnAddAvail);
        btnRemoveAvail = (Button)findViewById(R.id.btnRemoveAvail);
        availabilityRecyclerView = (RecyclerView) findViewById(R.id.availability_recycler_view);
        txtNoAvailSubTitle = (TextView) findViewById(R.id.txtNoAvailSubTitle);
        txtNoAvailTitle = (TextView) findViewById(R.id.txtNoAvailTitle);
        txtNextAvailability = (TextView) findViewById(R.id.txt_next_availability);

    }

    public void updateUI() {


        navigationHeaderView.lblTitle.setText(R.string.my_avail);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                if (selectMode) {
                    // user is selecting a time slot: pop back
                    NavigationContoller.getInstance().pop(navigationName, KRAvailabilityActivity.this);
                } else {
                    NavigationContoller.getInstance().dismiss(navigationName, KRAvailabilityActivity.this);
                }

            }
        });

        // Initial empty-state texts; updateAvailibilityView sets them again on each reload because
        // the select-mode subtitle shows the currently selected date.
        if (selectMode) {
            txtNoAvailTitle.setText(getString(R.string.no_time_slots_available));
            txtNoAvailSubTitle.setText(DateUtil.convertFullDateToPrettyString(this, date));
        }else {
            txtNoAvailTitle.setText(getString(R.string.no_timeslot_added));
            txtNoAvailSubTitle.setText(getString(R.string.no_timeslot_added_sub));
            navigationHeaderView.enableCloseButton();
        }

        nextImageView.setImageResource(R.drawable.next_icon_month);
        prevImageView.setImageResource(R.drawable.icon_prev_month);
        prevImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the strip back one item from the first visible one and selects it; at
                // position 0 nothing happens.
                LinearLayoutManager llm = (LinearLayoutManager) calendarRecyclerView.getLayoutManager();
                int firstVisiblePosition = llm.findFirstVisibleItemPosition();
                if(firstVisiblePosition > 0) {
                    calendarRecyclerView.scrollToPosition(--firstVisiblePosition);
                    calendarAdapter.changeSelectedDay(firstVisiblePosition);
                }


            }
        });

        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayoutManager llm = (LinearLayoutManager) calendarRecyclerView.getLayoutManager();
                int firstVisiblePosition = llm.findFirstVisibleItemPosition();
                // Moves forward one item and selects it; it stops once the first visible item is
                // the last one.
                if(firstVisiblePosition < calendarAdapter.getItemCount() - 1) {
                    calendarRecyclerView.scrollToPosition(++firstVisiblePosition);
                    calendarAdapter.changeSelectedDay(firstVisiblePosition);
                }

            }
        });


        // This listener is replaced by updateAvailibilityView on each reload, which switches it
        // between the add and remove actions.
        btnMenuAddAvail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // now show the booking view
               showAddAvealibilityBottomDialog();
            }
        });


        addAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // now show the booking view
                showAddAvealibilityBottomDialog();
            }
        });

        btnRemoveAvail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAvail();
            }
        });

        // Scrolls the calendar to the day of nextAvailabilityDay, which updateAvailibilityView
        // sets before making this link visible.
        txtNextAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarAdapter.goToNextDatePosition(nextAvailabilityDay, calendarRecyclerView);
                calendarAdapter.notifyDataSetChanged();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        availabilityRecyclerView.setLayoutManager(layoutManager);
        // The list adapter gets selectMode and the klass; adpLoader is only used as a placeholder
        // while loading.
        availabilityListAdapter = new KRAvailabilityListAdapter(this, selectMode, klass);
        adpLoader = new KRLoaderAdapter(this);


        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        calendarRecyclerView.setLayoutManager(horizontalLayoutManagaer);





        // maxDays / 7 is integer division, truncated before Math.ceil sees it; for example 365
        // gives 52, plus 1, so 53 items, and 360 gives 51 + 1 = 52.
        calendarAdapter = new KRCalendarAdapter(KRAvailabilityActivity.this, (int)Math.ceil(maxDays / 7) + 1, availabilitiesCount);

        calendarRecyclerView.setAdapter(calendarAdapter);
        calendarAdapter.notifyDataSetChanged();

        // A new selection stores the date, updates the month label and calls reloadData, which
        // refetches when the date leaves the loaded window.
        calendarAdapter.setOnCalendarListener(new KRCalendarAdapter.OnCalendarListener() {
            @Override
            public void onSelect(Date selectedDate) {
                date = selectedDate;

                String updatedMonth = new SimpleDateFormat("MMMM yyyy").format(selectedDate);
                monthTextView.setText(updatedMonth);
                reloadData();
            }
        });


        monthTextView = (TextView) findViewById(R.id.txtMonth);
        // The initial label uses the current month because date starts as now.
        String currentMonth = new SimpleDateFormat("MMMM yyyy").format(new Date());
        monthTextView.setText(currentMonth);
         // Makes a fling settle on a single calendar item instead of stopping between items.
         LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(calendarRecyclerView);

        // First fetch; its result fills the calendar counts and the day list.
        loadMore();


    }


    /**
     * Opens KRAddAvailabilityActivity in remove mode with the selected day in milliseconds,
     * passing on the fromBooking flag and this screen's navigation name.
     */
    void removeAvail() {

        Intent intent = new Intent(this, KRAddAvailabilityActivity.class);
        intent.putExtra("klassID", klass.getId());
        intent.putExtra("isRemoveMode", true);
        intent.putExtra("startDate", date.getTime());

        intent.putExtra("fromBooking", getIntent().getBooleanExtra("fromBooking", false));
        intent.putExtra("navigation", navigationName);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter,
                R.anim.noanim);
    }


    // on click on add button
    private void showAddAvealibilityBottomDialog() {

        // The default slot length comes from the "av_duration" setting in minutes, default "60",
        // converted to milliseconds: 60 × 60 × 1000 = 3,600,000. A non-numeric setting makes
        // parseInt throw NumberFormatException.
        List<KRAvailability> daysAvailabilities = getSortedAvailabilities(DateUtil.formatDateToPrettyString(date, "yyyy-MM-dd"));
        Duration duration = new Duration(Integer.parseInt(KRUtils.getObjectForKey("av_duration", "60"))*60*1000);

        Date startDate = date; // Default start Date
        // If the day already has slots, the proposal continues after the latest-starting one and
        // copies its length; for a last slot from 10:00 to 10:45 the sheet opens at 10:45 with 45
        // minutes.
        if (daysAvailabilities != null && !daysAvailabilities.isEmpty()) {
            KRAvailability lastAvailability = daysAvailabilities.get(daysAvailabilities.size() - 1);
            DateTime startJodaDate = new DateTime(lastAvailability.getStartDate());
            DateTime endJodaDate = new DateTime(lastAvailability.getEndDate());

            Date dateStartLast = startJodaDate.toDate();
            Date dateEndLast = endJodaDate.toDate();

            duration = new Duration(dateEndLast.getTime() - dateStartLast.getTime());
            startDate = lastAvailability.getEndDate();
        }

        KRBottomDialogAddAvailabilityFragment bottomSheetDialog = new KRBottomDialogAddAvailabilityFragment();
        bottomSheetDialog.setWithRepetitionSettings(true);
        // The listener is attached after showNow, which commits the sheet synchronously.
        bottomSheetDialog.setDate(startDate, duration);
        bottomSheetDialog.showNow(getSupportFragmentManager(), "new bottom sheet dialog");

        bottomSheetDialog.setOnModalDialogButtonClickListener((startDate1, endDate, useStartEndDate, doRepeat, repeatWeekly, repeatWeekdays, repeatEndDate) -> {

            ArrayList<Integer> recurrence = new ArrayList<>();
            new DateTime(startDate1);
            new DateTime(endDate);
            Date endRepeat = null;


            if(doRepeat) {
                // A repeat end date is kept only for non-weekly repetition and only when one was
                // picked; in all other cases null is passed on.
                if (!repeatWeekly && repeatEndDate != null) {
                    endRepeat = repeatEndDate;
                }

                // Each chosen weekday is shifted down by one before being sent; for example 1
                // becomes 0 and 7 becomes 6.
                for(Integer x : repeatWeekdays) {
                    recurrence.add(x - 1);
                }
            }

            // Effectively final copy so that the anonymous listeners can capture it.
            Date finalEndRepeat = endRepeat;
            // Asks whether to notify about the new slots: the first listener sends true, the
            // second sends false, and both then create the slots.
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.notify_about_timeslots), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addAvailability(startDate1, endDate, recurrence, finalEndRepeat, true, bottomSheetDialog);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addAvailability(startDate1, endDate, recurrence, finalEndRepeat, false, bottomSheetDialog);
                }
            });
        });
    }

    /**
     * Shows a progress dialog while the klass creates the slots. On success it reports the two
     * counts from the result array, and confirming that dialog closes the sheet and refetches. On
     * error the sheet stays open and the error is shown.
     */
    final void addAvailability(Date startDate, Date endDate, ArrayList<Integer> recurrence, Date endRepeat, boolean doNotifyAboutInterval, KRBottomDialogAddAvailabilityFragment bottomDialogFragment) {
        ProgressDlg.showProcess(KRAvailabilityActivity.this, getString(R.string.creating_timeslots));
        klass.addAvailabilitiesNew(startDate, endDate, recurrence, endRepeat, doNotifyAboutInterval, new KRApiHandler<int[]>() {
            @Override
            public void onSuccess(int[] data) {
                ProgressDlg.closeprocess(KRAvailabilityActivity.this);
                // show an alert telling the user how many time slots were added
                MessageDialog.showAlertMsg(KRAvailabilityActivity.this, getString(R.string.app_name), getString(R.string.avails_added, data[0], data[1]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bottomDialogFragment.dismiss();
                        loadMore();
                    }
                });
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRAvailabilityActivity.this);
                MessageDialog.showErrorAlert(KRAvailabilityActivity.this, exception);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches a window from 360 days before the selected date to maxDays after it; with maxDays
     * 365 that spans 725 days. Grouped data is cleared and the loader is shown until the callback
     * finishes.
     */
    private void loadMore() {
         // get the min and max values
        Calendar calendar = Calendar.getInstance();
        Date selectedDate = date;
        calendar.setTime(selectedDate);
        calendar.add(Calendar.DAY_OF_MONTH, -360);
        minDate = calendar.getTime();

        calendar.setTime(selectedDate);
        calendar.add(Calendar.DAY_OF_MONTH, maxDays);
        maxDate = calendar.getTime();

        availabilitiesCount.clear();
        availabilities.clear();

        data.clear();
        availabilityRecyclerView.setAdapter(adpLoader);
        availabilityRecyclerView.setVisibility(View.VISIBLE);
         availabilityNoResult.setVisibility(View.GONE);

        // Captured so that the callbacks can tell whether this request is still the newest one.
        final int generation = ++loadGeneration;
        klass.getAvailabilities(userID, minDate, maxDate, null, new KRApiHandler<ArrayList<KRAvailability>>() {
            @Override
            public void onSuccess(ArrayList<KRAvailability> availabilitiesArray) {
                // Ignores responses that a later loadMore (from a reload, an event or an add) has
                // superseded.
                if (generation != loadGeneration) return;
                // group the availabilities by day
                for(KRAvailability av : availabilitiesArray) {
                    // Each slot is keyed by its day; the count and the grouped list for that key
                    // both grow by one per slot.
                    String key = DateUtil.formatDateToPrettyString(av.getDay(), "yyyy-MM-dd");
                    if(availabilitiesCount.containsKey(key)) {
                        availabilitiesCount.put(key, availabilitiesCount.get(key) + 1);
                    }else {
                        availabilitiesCount.put(key, 1);
                    }

                    if(!availabilities.containsKey(key)) {
                        availabilities.put(key, new ArrayList<KRAvailability>());
                    }

                    availabilities.get(key).add(av);
                }

                reloadData();
            }

            @Override
            public void onError(KRException exception) {
                // Even on error the view is refreshed, so the loader is replaced by the empty
                // state for the cleared data.
                if (generation != loadGeneration) return;
                MessageDialog.showErrorAlert(KRAvailabilityActivity.this, exception);
                reloadData();
            }
        });
    }


    private void reloadData() {

        // A date outside the loaded window triggers a new fetch centred on it; otherwise the
        // cached grouping is reused without a network call.
        if( maxDate != null && minDate != null &&((date.getTime() > maxDate.getTime()) || (date.getTime() < minDate.getTime()))) {
            loadMore();
        }else {
            String dateKey = DateUtil.formatDateToPrettyString(date, "yyyy-MM-dd");
             // Days without a key count as zero slots.
             currentAvailabilityCount = availabilitiesCount.containsKey(dateKey) ? availabilitiesCount.get(dateKey) : 0;
            calendarAdapter.setAvailabilitiesCount(availabilitiesCount);
            calendarAdapter.notifyDataSetChanged();

            data.clear();
            // Refills data in place with a sorted copy of the day's slots.
            data.addAll(getSortedAvailabilities(dateKey));
            updateAvailibilityView();
        }



    }

     private void updateAvailibilityView(){
         availabilityRecyclerView.setVisibility(currentAvailabilityCount == 0 ? View.GONE : View.VISIBLE);
         availabilityNoResult.setVisibility(currentAvailabilityCount != 0 ? View.GONE : View.VISIBLE);

         // When the day is empty, the header button becomes a trash icon that opens the remove
         // screen; otherwise it becomes a plus icon that opens the add sheet.
         if(currentAvailabilityCount == 0) {
             btnMenuAddAvail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_trash));
             btnMenuAddAvail.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     removeAvail();
                 }
             });
         }else {
             btnMenuAddAvail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_add));
             btnMenuAddAvail.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     showAddAvealibilityBottomDialog();
                 }
             });
         }

         // add and remove buttons are hidden in select mode
        btnRemoveAvail.setVisibility(currentAvailabilityCount == 0 || selectMode ? View.GONE : View.VISIBLE);
        addAvailability.setVisibility(currentAvailabilityCount != 0 || selectMode ? View.GONE : View.VISIBLE);


        // Swaps the loader placeholder back out for the list adapter.
        availabilityRecyclerView.setAdapter(availabilityListAdapter);
        availabilityListAdapter.setAvailabilities(data);
        availabilityListAdapter.notifyDataSetChanged();

        // Finds the nearest later day with slots and takes its earliest one. The link appears only
        // when the selected day is empty and such a day exists: with the selected day empty and
        // slots two and four days later, it points to the earliest slot two days later.
        Date closestDate = getClosestDate();
        List<KRAvailability> availabilityList = new ArrayList<>();
        if(closestDate != null) {
            availabilityList = getSortedAvailabilities(DateUtil.formatDateToPrettyString(closestDate, "yyyy-MM-dd"));
        }


        if(data.isEmpty() && !availabilityList.isEmpty()) {
            nextAvailabilityDay = availabilityList.get(0);
            txtNextAvailability.setVisibility(View.VISIBLE);
            txtNextAvailability.setText(getString(R.string.availability_next_avaialibility, DateUtil.convertDateToPrettyString(nextAvailabilityDay.getStartDate())));
        }else {
            txtNextAvailability.setVisibility(View.GONE);
        }

         // Repeated here because the select-mode subtitle must follow the newly selected date.
         if (selectMode) {
             txtNoAvailTitle.setText(getString(R.string.no_time_slots_available));
             txtNoAvailSubTitle.setText(DateUtil.convertFullDateToPrettyString(this, date));
         }else {
             txtNoAvailTitle.setText(getString(R.string.no_timeslot_added));
             txtNoAvailSubTitle.setText(getString(R.string.no_timeslot_added_sub));
             navigationHeaderView.enableCloseButton();
         }
     }

     /**
      * Parses every day key back to a Date at midnight into a sorted set, then returns the
      * smallest one strictly after the selected date, or null. The selected day's own key is never
      * after the selected time, so it is never returned; keys that fail to parse are logged and
      * skipped.
      */
     private Date getClosestDate() {

        List<String> keys = new ArrayList<>(availabilities.keySet());
        NavigableSet<Date> dates = new TreeSet<>();

        for(String key : keys) {
            try {
                dates.add(new SimpleDateFormat("yyyy-MM-dd").parse(key));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

      return dates.higher(date);
     }

    /**
     * Returns a new list sorted by start time, or an empty list when the key is unknown; the
     * grouped lists in availabilities keep their own order.
     */
    private List<KRAvailability> getSortedAvailabilities(String dateKey) {
         List<KRAvailability> availabilityList = new ArrayList<>();
         if(availabilities != null && availabilities.containsKey(dateKey)) {
             availabilityList.addAll(availabilities.get(dateKey));
         }

        Collections.sort(availabilityList, new Comparator<KRAvailability>() {
            public int compare(KRAvailability a1, KRAvailability a2) {
                return a1.getStartDate().compareTo(a2.getStartDate());
            }
        });

        return availabilityList;
    }


    private void updateAvailabilityListForDate(Date datePicked) {

        availabilityRecyclerView.setVisibility(View.VISIBLE);
        availabilityNoResult.setVisibility(View.GONE);


    }



    /**
     * Forwards to the base handler first, then refetches on slot updates and on app connect; the
     * generation check keeps only the newest of overlapping loads.
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);

        if(event == KREvent.availability_update) {
            loadMore();
        }

        // if event is app connect then
        if(event == KREvent.app_connect) {
            loadMore();
        }
    }

    /**
     * Callback that takes a single KRAvailability.
     */
    public interface OnSelectListener {
        void onSelectIndex(KRAvailability date);
    }
}

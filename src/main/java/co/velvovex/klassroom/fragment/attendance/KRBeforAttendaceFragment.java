/*
 * Shows one class's attendance for a chosen day as a morning card and an afternoon card. Each card
 * either invites the teacher to start the roll call or shows present, absent and late counts with
 * edit and delete options. onCreateView inflates the layout once. initVariable finds the class in
 * the KRClient cache, or fetches the class list first, and then initUI binds the widgets and
 * updateUI wires the listeners. The day picker strip and the calendar dialog both change the
 * shared `date`; loadMore then fetches that day's records and reloadData redraws the cards. On
 * phones, roll call opens KRRollCallActivity; otherwise a KRRollCallFragment replaces the
 * rollCallFragment container and the selected card gets an outline.
 */
package co.velvovex.klassroom.fragment.attendance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.attendance.KRDownloadAttendanceActivity;
import co.velvovex.klassroom.activity.attendance.KRRollCallActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.KRDaysAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRAttendanceStudentFilter;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendance;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRIconTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;

import travel.ithaka.android.horizontalpickerlib.PickerLayoutManager;

/**
 * The KREventListener callback only forwards to the superclass, so events do not change this
 * screen.
 */
public class KRBeforAttendaceFragment extends BaseFragment implements KREventListener {

    private Button btnMorningNext, btnAfternoonNext;
    private Button btnCopyMorning;
    private ScrollView viewAllStack;
    private TextView lblAttandanceLog;
    private TextView lblMorningDescription;
    private View viewMorningAttendance;
    private LinearLayout layoutDoneAction;
    private TextView lblAfternoonDescription;
    private View viewAfternoonAttendance;
    private ImageView imgChooseDay;
    private RecyclerView datePickerRecyclerView;
    private Button btnDownload;

    private CardView afternoonCardView;
    private CardView morningCardView;
    /**
     * Count labels for each session; initUI binds them, and updateUI makes each one open the roll
     * call filtered to that status.
     */
    private KRIconTextView itvMorningPresent, itvMorningAbsent, itvMorningDelay;
    private KRIconTextView itvAfternoonPresent, itvAfternoonAbsent, itvAfternoonDelay;
    /**
     * Option icons are visible only while a session is done. A tap opens an edit/delete menu on
     * phones and goes straight to a delete confirmation otherwise.
     */
    private KRColorImageView imgOptionMorning, imgOptionAfternoon;


    /**
     * Arrows that scroll the day picker strip through daysAdapter.
     */
    private KRColorImageView imgLeftArrow, imgRightArrow;

    /**
     * Card containers whose border updateSelectedAttendance switches between outlined and grey on
     * non-phone screens.
     */
    private LinearLayout llAfternoon;
    private LinearLayout llMorning;
    /**
     * Root view kept across onCreateView calls, so a recreated fragment view reuses it instead of
     * inflating the layout again.
     */
    private View view;
    /**
     * The class being shown, looked up by the id in the arguments; it stays null until a cache
     * lookup or a fetch finds it.
     */
    private KRKlass klass;

    private static  final String KLASS_ID  = "klassId";
    private static  final String NAVIGATION_NAME  = "navigation_name";

    /**
     * Passed to NavigationContoller for the root check and for popping, and forwarded to every
     * roll call screen.
     */
    private String navigationName;
    public KRBeforAttendaceFragment() {
        // Required empty public constructor
    }

    /**
     * Both values go into the argument bundle, which Android restores when it recreates the
     * fragment, and initVariable reads them from there.
     */
    public static KRBeforAttendaceFragment newInstance(String klassId, String navigationName) {
        Bundle bundle = new Bundle();
        bundle.putString(KLASS_ID, klassId);
        bundle.putString(NAVIGATION_NAME, navigationName);
        KRBeforAttendaceFragment fragment = new KRBeforAttendaceFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a repeat call the saved view is returned; updateUI rebinds the listeners and resets
        // both cards to the to-do state, and the loadMore call from onResume then fills them
        // again.
        if (view != null) {
            updateUI();
        } else {
            // Inflating with a null parent makes the layout root ignore the container's layout
            // parameters.
            view = inflater.inflate(R.layout.fragment_before_attendance, null);
            initVariable(view);
        }
        return view;
    }


    public void initVariable(View view) {

        // Without arguments, or without the class id key, the UI is still built but klass stays
        // null.
        Bundle bundle = getArguments();
        if (   bundle != null
                &&  bundle.containsKey(KLASS_ID)
                ) {

            String strKlassID = bundle.getString(KLASS_ID);
            // Cache lookup first; the network fetch below runs only when the class is not cached.
            klass = KRClient.getInstance().getKlasses().get(strKlassID);
            navigationName = bundle.getString(NAVIGATION_NAME);

            // Not cached: the UI is built only after the class list arrives, so until then every
            // widget field and navigationHeaderView remain unset.
            if (klass == null) {

                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);
                        // The UI is built even if the id is still missing after the fetch; in that
                        // case the day is not loaded.
                        _initAfter(view);
                        // onResume has already passed without loading the day.
                        if (klass != null && isResumed()) {
                            loadMore();
                        }
                    }
                });

            } else {
                _initAfter(view);
            }

        } else {
            _initAfter(view);
        }



    }


    /**
     * The order matters: initUI must find the header and the widgets before updateUI sets
     * listeners on them.
     */
    public void _initAfter(View view) {
        initUI(view);
        updateUI();
    }

    public void initUI(View view) {

        // The header lives in the hosting activity's layout, not in this fragment's view, so every
        // updateUI call overwrites its title, listeners and action image.
        navigationHeaderView = (KRNavigationHeaderView) getActivity().findViewById(R.id.navigationHeaderView);

        btnMorningNext = (Button)  view.findViewById(R.id.btnMorningNext);
        btnAfternoonNext = (Button)  view.findViewById(R.id.btnAfternoonNext);
        btnCopyMorning =  (Button)  view.findViewById(R.id.btnCopyMorning);
        viewAllStack = (ScrollView) view.findViewById(R.id.viewAllStack);
        lblAttandanceLog =  (TextView) view.findViewById(R.id.lblAttandanceLog);
        datePickerRecyclerView = (RecyclerView) view.findViewById(R.id.datePickerRecyclerView);

        lblMorningDescription = (TextView) view.findViewById(R.id.lblMorningDescription);
        viewMorningAttendance = view.findViewById(R.id.viewMorningAttendance);
        layoutDoneAction = (LinearLayout) view.findViewById(R.id.layoutDoneAction);

        lblAfternoonDescription= (TextView) view.findViewById(R.id.lblAfternoonDescription);
        viewAfternoonAttendance = view.findViewById(R.id.viewAfternoonAttendance);
        imgChooseDay =  (ImageView) view.findViewById(R.id.imgChooseDay);
        btnDownload  =  (Button) view.findViewById(R.id.btnDownload);


        itvMorningPresent = (KRIconTextView) view.findViewById(R.id.itvMorningPresent);
        itvMorningAbsent = (KRIconTextView) view.findViewById(R.id.itvMorningAbsent);
        itvMorningDelay = (KRIconTextView) view.findViewById(R.id.itvMorningDelay);

        itvAfternoonPresent = (KRIconTextView) view.findViewById(R.id.itvAfternoonPresent);
        itvAfternoonAbsent = (KRIconTextView) view.findViewById(R.id.itvAfternoonAbsent);
        itvAfternoonDelay = (KRIconTextView) view.findViewById(R.id.itvAfternoonDelay);

        imgOptionMorning = (KRColorImageView) view.findViewById(R.id.imgOptionMorning);
        imgOptionAfternoon = (KRColorImageView) view.findViewById(R.id.imgOptionAfternoon);


        imgLeftArrow = (KRColorImageView) view.findViewById(R.id.imgLeftArrow);
        imgRightArrow = (KRColorImageView) view.findViewById(R.id.imgRightArrow);


        morningCardView = (CardView)view.findViewById(R.id.morningCardView);
        afternoonCardView = (CardView)view.findViewById(R.id.afternoonCardView);

        llAfternoon = (LinearLayout)view.findViewById(R.id.llAfternoon);
        llMorning = (LinearLayout)view.findViewById(R.id.llMorning);


    }

    /**
     * Created lazily inside the posted runnable in updateUI, so it is null until that runnable has
     * run.
     */
    private KRDaysAdapter daysAdapter;
    /**
     * Remembers the last day picked in the calendar dialog and seeds the dialog with it; scrolling
     * the day strip does not update it.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * Runs on the first build and on every reuse of the view. setOnClickListener replaces earlier
     * listeners instead of stacking them, the picker manager and adapter are created only once,
     * and both cards are reset to the to-do state at the end.
     */
    public void updateUI() {

        // The dialog moves the strip to the picked day, then reloads only when the start of that
        // day differs from the current date; picking the day already shown sends no request.
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                daysAdapter.changeDay(myCalendar.getTime());

                // Only the year, month and day of myCalendar are set, so it keeps the time of day;
                // getStartOfDay removes that time so the comparison is by calendar day.
                Date selectedDay = DateUtil.getStartOfDay(myCalendar.getTime());
                if (selectedDay.compareTo(date) != 0) {
                    date = selectedDay;
                    loadMore();
                }
            }

        };

        navigationHeaderView.lblTitle.setText(getString(R.string.str_menupost_attendance));

        // The close button appears only when this screen is the root of the navigation stack named
        // by navigationName.
        if (NavigationContoller.getInstance().isRoot(navigationName, getActivity())) {
            navigationHeaderView.enableCloseButton();
        }

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, (BaseActivity)getActivity());
            }
        });
        // The calendar icon is the header's action; its listener below opens the date dialog.
        navigationHeaderView.setActionButtonImage(R.drawable.ic_calendar);

        btnMorningNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before loadMore finishes, or when the day has no morning record, this passes a
                // blank record flagged as morning.
                openRollCallActivity(morningAttendance, KRAttendanceStudentFilter.all);
            }
        });

        btnAfternoonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRollCallActivity(afternoonAttendance, KRAttendanceStudentFilter.all);
            }
        });

        datePickerRecyclerView.setHasFixedSize(true);
        // The runnable runs after this method returns, by which point the check below has created
        // pickerLayoutManager; the null check keeps later updateUI calls from rebuilding the
        // adapter.
        datePickerRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (daysAdapter == null) {
                    daysAdapter = new KRDaysAdapter(getActivity(), klass, datePickerRecyclerView);
                    datePickerRecyclerView.setAdapter(daysAdapter);
                    LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
                    linearSnapHelper.attachToRecyclerView(datePickerRecyclerView);
                    datePickerRecyclerView.setLayoutManager(pickerLayoutManager);
                    daysAdapter.scrollToCenter();
                }
            }
        });
        // Created once and kept across updateUI calls, so the scroll-stop listener is registered
        // only one time.
        if (pickerLayoutManager == null) {
            pickerLayoutManager = new PickerLayoutManager(getActivity(), PickerLayoutManager.HORIZONTAL, false);
            pickerLayoutManager.setChangeAlpha(true);
            pickerLayoutManager.setScaleDownBy(0.25f);
            pickerLayoutManager.setScaleDownDistance(2f);
            pickerLayoutManager.setOnScrollStopListener(new PickerLayoutManager.onScrollStopListener() {
                @Override
                public void selectedView(View view) {
                    // When scrolling stops, the centred item's position becomes a date through the
                    // adapter, normalised to the start of the day. If it is the same day, nothing
                    // happens; otherwise `date` changes and loadMore fetches that day.
                    int position = pickerLayoutManager.getPosition(view);
                    Date selectedDay = DateUtil.getStartOfDay(daysAdapter.getDateOfPosition(position));
                    if (selectedDay.compareTo(date) != 0) {
                        date = selectedDay;
                        loadMore();
                    }
                }
            });
        }
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                // The dialog opens on myCalendar's year, month and day, which is today until a
                // date has been picked in it.
                new DatePickerDialog(getActivity(), dateSetListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar
                        .MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // reloadData shows this button only when the morning is done and the afternoon is not. It
        // opens the afternoon roll call with the morning record as the source to copy.
        btnCopyMorning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!ScreenConfig.isPhone(getContext())) {

                    // The pane fragment gets the afternoon record followed by the morning record,
                    // and the afternoon card is then outlined.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.rollCallFragment, KRRollCallFragment.newInstance(klass.getId(), navigationName, date, afternoonAttendance,morningAttendance), "rollCall")
                            .commit();
                    selectedAttendance = afternoonAttendance;
                    updateSelectedAttendance();

                } else {

                    // The phone path sends the same pair of records serialized, marked as not
                    // morning, with the day in epoch milliseconds.
                    Intent intent = new Intent(getActivity(), KRRollCallActivity.class);
                    intent.putExtra("klassID", klass.getId());
                    intent.putExtra("isMorning", false);
                    intent.putExtra("navigation", navigationName);
                    intent.putExtra("attendance", AppUtil.serializeObject(afternoonAttendance));
                    intent.putExtra("copyFrom", AppUtil.serializeObject(morningAttendance));
                    intent.putExtra("date", date.getTime());
                    startActivity(intent);

                    getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                }

            }
        });

        // The download screen receives the class id and the current day in milliseconds.
        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KRDownloadAttendanceActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("date", date.getTime());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

        // The right arrow scrolls to the last visible position with the flag false; the left arrow
        // scrolls to the first visible position with the flag true.
        imgRightArrow.setOnClickListener(view -> daysAdapter.scrollToPosition(pickerLayoutManager.findLastVisibleItemPosition(), false));

        imgLeftArrow.setOnClickListener(view -> daysAdapter.scrollToPosition(pickerLayoutManager.findFirstVisibleItemPosition(), true));



        // Each count label opens its session's roll call filtered to that status; the delay label
        // uses the tardies filter.
        itvMorningDelay.setOnClickListener(view -> {
            openRollCallActivity( morningAttendance, KRAttendanceStudentFilter.tardies);
        });
        itvMorningPresent.setOnClickListener(view -> {
            openRollCallActivity( morningAttendance, KRAttendanceStudentFilter.present);
        });
        itvMorningAbsent.setOnClickListener(view -> {
            openRollCallActivity( morningAttendance, KRAttendanceStudentFilter.absent);
        });
        itvAfternoonAbsent.setOnClickListener(view -> {
            openRollCallActivity( afternoonAttendance, KRAttendanceStudentFilter.absent);
        });
        itvAfternoonDelay.setOnClickListener(view -> {
            openRollCallActivity( afternoonAttendance, KRAttendanceStudentFilter.tardies);
        });
        itvAfternoonPresent.setOnClickListener(view -> {
             openRollCallActivity( afternoonAttendance, KRAttendanceStudentFilter.present);
        });

        // Only on non-phone screens does tapping a whole card open that session in the side pane.
        if (!ScreenConfig.isPhone(getContext())) {
            morningCardView.setOnClickListener(view -> {
                openRollCallActivity( morningAttendance, KRAttendanceStudentFilter.all);
            });
            afternoonCardView.setOnClickListener(view -> {
                openRollCallActivity( afternoonAttendance, KRAttendanceStudentFilter.all);
            });
        }


        // Both cards start in the to-do state; reloadData sets their real state once loadMore
        // returns.
        updateMorningRollCallToDo();
        updateAfternoonRollCallToDo();
    }

    /**
     * Switches the morning card from the to-do prompt to its counts and shows the option icon;
     * each call replaces the icon's listener.
     */
    private void updateMorningRollCall(int present, int absent, int delay, Date date) {

        btnMorningNext.setVisibility(View.GONE);
        viewMorningAttendance.setVisibility(View.VISIBLE);
        itvMorningPresent.setText(getString(R.string.present_count, present));
        itvMorningAbsent.setText(getString(R.string.absent_count, absent));
        itvMorningDelay.setText(getString(R.string.retard_count, delay));
        imgOptionMorning.setVisibility(View.VISIBLE);
        imgOptionMorning.setOnClickListener(view -> {
            handleMorningImgClick();
        });
    }


    /**
     * Builds the phone options menu. Rows are matched to commands by index, so the order edit then
     * delete must stay the same as the list given to the adapter.
     */
    private void showMorningOptionMenu() {
        final ArrayList<DialogOptionsItem> commands = new ArrayList<DialogOptionsItem>();

        DialogOptionsItem editCommand = new DialogOptionsItem(
                getString(R.string.str_label_edit), 0, 0, () -> {

            // Edit opens the full morning roll call without a filter.
            openRollCallActivity(morningAttendance, KRAttendanceStudentFilter.all);

        });


        commands.add(editCommand);

        DialogOptionsItem deleteCommand = new DialogOptionsItem(
                getString(R.string.str_label_delete), 0, 0, () -> {
            MessageDialog.showAlertMsg(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.str_dialog_content_deleteattendanceAM),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is closed on both success and error.
                            ProgressDlg.showProcess(getActivity(), null);
                            morningAttendance.delete(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(getActivity());
                                    // Reloading redraws the card from the server's answer, so a
                                    // deleted session goes back to the to-do prompt.
                                    loadMore();
                                }

                                @Override
                                public void onError(KRException e) {
                                    ProgressDlg
                                            .closeprocess(getActivity());
                                    MessageDialog.showAlertMsg(
                                            getActivity(),
                                            getString(R.string.str_title_error),
                                            e.getMessage());
                                }
                            });
                        }
                    }, null);

        });
        commands.add(deleteCommand);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.str_dialog_options_title);
        // The click index maps directly into commands; an item without a click listener does
        // nothing.
        alert.setAdapter(new DialogOptionsAdaper(getActivity(), commands),
                (di, index) -> {

                    DialogOptionsItem item = commands.get(index);
                    if (item.clickListener != null)
                        item.clickListener.onClick();

                });
        alert.show();
    }


    /**
     * Morning to-do state: hides the counts and option icon, and shows the Next button with the
     * start-of-day text.
     */
    private void updateMorningRollCallToDo() {
        imgOptionMorning.setVisibility(View.GONE);
        btnMorningNext.setVisibility(View.VISIBLE);
        lblMorningDescription.setText(R.string.start_day);
        viewMorningAttendance.setVisibility(View.GONE);
    }


    /**
     * Same switch for the afternoon card; it also hides layoutDoneAction, which the afternoon
     * to-do state shows.
     */
    private void updateAfternoonRollCall(int present, int absent, int delay, Date date) {
        btnAfternoonNext.setVisibility(View.GONE);
        viewAfternoonAttendance.setVisibility(View.VISIBLE);
        itvAfternoonPresent.setText(getString(R.string.present_count, present));
        itvAfternoonAbsent.setText(getString(R.string.absent_count, absent));
        itvAfternoonDelay.setText(getString(R.string.retard_count, delay));
        imgOptionAfternoon.setVisibility(View.VISIBLE);
        imgOptionAfternoon.setOnClickListener(view -> {

            handleAfternoonImgClick();

        });
        layoutDoneAction.setVisibility(View.GONE);
    }

    /**
     * Phones get the edit/delete menu. Other screens edit by tapping the card, so the icon goes
     * straight to the delete confirmation.
     */
    private void handleMorningImgClick() {
        if (ScreenConfig.isPhone(getContext())) {
            showMorningOptionMenu();
        } else {
            MessageDialog.showAlertMsg(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.str_dialog_content_deleteattendanceAM),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDlg.showProcess(getActivity(), null);
                            morningAttendance.delete(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(getActivity());
                                    loadMore();
                                }

                                @Override
                                public void onError(KRException e) {
                                    ProgressDlg
                                            .closeprocess(getActivity());
                                    MessageDialog.showAlertMsg(
                                            getActivity(),
                                            getString(R.string.str_title_error),
                                            e.getMessage());
                                }
                            });
                        }
                    }, null);
        }
    }
    /**
     * Afternoon version of the icon handling, using the afternoon delete text and record.
     */
    private void handleAfternoonImgClick() {
        if (ScreenConfig.isPhone(getContext())) {
            showAfternoonOptionMenu();
        } else {
            MessageDialog.showAlertMsg(
                    getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.str_dialog_content_deleteattendancePM),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDlg.showProcess(getActivity(), null);
                            afternoonAttendance.delete(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(getActivity());
                                    loadMore();
                                }

                                @Override
                                public void onError(KRException e) {
                                    ProgressDlg.closeprocess(getActivity());
                                    MessageDialog.showAlertMsg(
                                            getActivity(),
                                            getString(R.string.str_title_error),
                                            e.getMessage());
                                }
                            });
                        }
                    }, null);
        }
    }


    /**
     * Mirrors the morning menu for the afternoon record; the index-to-command matching works the
     * same way.
     */
    private void showAfternoonOptionMenu() {
        final ArrayList<DialogOptionsItem> commands = new ArrayList<DialogOptionsItem>();

        DialogOptionsItem editCommand = new DialogOptionsItem(
                getString(R.string.str_label_edit), 0, 0, () -> {

            openRollCallActivity( afternoonAttendance, KRAttendanceStudentFilter.all);

        });
        commands.add(editCommand);

        DialogOptionsItem deleteCommand = new DialogOptionsItem(
                getString(R.string.str_label_delete), 0, 0, () -> {
            MessageDialog.showAlertMsg(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.str_dialog_content_deleteattendancePM),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDlg.showProcess(getActivity(), null);
                            afternoonAttendance.delete(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(getActivity());
                                    loadMore();
                                }

                                @Override
                                public void onError(KRException e) {
                                    ProgressDlg
                                            .closeprocess(getActivity());
                                    MessageDialog.showAlertMsg(
                                            getActivity(),
                                            getString(R.string.str_title_error),
                                            e.getMessage());
                                }
                            });
                        }
                    }, null);

        });
        commands.add(deleteCommand);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.str_dialog_options_title);
        alert.setAdapter(new DialogOptionsAdaper(getActivity(), commands),
                (di, index) -> {

                    DialogOptionsItem item = commands.get(index);
                    if (item.clickListener != null)
                        item.clickListener.onClick();


                });
        alert.show();

    }


    /**
     * Compares by reference, so a card is outlined only when selectedAttendance is the same object
     * as that card's record; loadMore re-points it after replacing the records. Phones skip this.
     */
    private void updateSelectedAttendance() {

        if (!ScreenConfig.isPhone(getContext())) {

            llAfternoon.setBackgroundResource(selectedAttendance == afternoonAttendance ? R.drawable.background_rounded_card_border : R.drawable.background_rounded_card_border_grey);
            llMorning.setBackgroundResource(selectedAttendance == morningAttendance ? R.drawable.background_rounded_card_border : R.drawable.background_rounded_card_border_grey);

        }

    }
    /**
     * Afternoon to-do state: shows the Next button, the after-lunch text and layoutDoneAction.
     */
    private void updateAfternoonRollCallToDo() {
        imgOptionAfternoon.setVisibility(View.GONE);
        btnAfternoonNext.setVisibility(View.VISIBLE);
        lblAfternoonDescription.setVisibility(View.VISIBLE);
        lblAfternoonDescription.setText(R.string.after_lunch);
        viewAfternoonAttendance.setVisibility(View.GONE);
        layoutDoneAction.setVisibility(View.VISIBLE);
    }


    /**
     * Both records are replaced on every loadMore: first with blank records flagged by session,
     * then with whatever the server returns.
     */
    KRKlassAttendance morningAttendance = new KRKlassAttendance();
    KRKlassAttendance afternoonAttendance = new KRKlassAttendance();
    /**
     * Starts as its own empty record, so no card is outlined until a roll call is opened or a load
     * on a non-phone screen selects one.
     */
    KRKlassAttendance selectedAttendance = new KRKlassAttendance();
    ArrayList<KRKlassAttendance> data = new ArrayList<>();
    /**
     * `date` is always a start of day and starts as today; loadMore sets the 50-day window around
     * it, for example day d gives d−50 to d+50.
     */
    Date minDate, maxDate, date = DateUtil.getStartOfDay(new Date());
    private PickerLayoutManager pickerLayoutManager;

    /**
     * Blank records are put in place first, so stale counts from the previous day never show. The
     * card stack stays hidden while the request runs, and the result is split by its morning flag.
     */
    final void loadMore() {

        minDate = new DateTime(date).minusDays(50).toDate();
        maxDate = new DateTime(date).plusDays(50).toDate();

        morningAttendance = new KRKlassAttendance();
        morningAttendance.setMorning(true);

        afternoonAttendance = new KRKlassAttendance();
        afternoonAttendance.setMorning(false);
        // Only reloadData shows the stack again, so on an error it stays hidden.
        viewAllStack.setVisibility(View.GONE);

        ProgressDlg.showProcess(getActivity(), null);
        klass.getAttendance(date, new KRApiHandler<ArrayList<KRKlassAttendance>>() {

            @Override
            public void onSuccess(ArrayList<KRKlassAttendance> result) {
                super.onSuccess(result);
                ProgressDlg.closeprocess(getActivity());
                // If several records share a flag, the last one wins; an empty result keeps both
                // blank records, and both cards show the to-do prompt.
                for (KRKlassAttendance attendance : result) {
                    if (attendance.isMorning())
                        morningAttendance = attendance;
                    else
                        afternoonAttendance = attendance;
                }

                if (!ScreenConfig.isPhone(getContext())) {
                    // On wider screens the afternoon stays selected across reloads if it was
                    // selected; otherwise the morning is selected. The chosen record is then
                    // opened in the pane.
                    if (selectedAttendance != null &&  !(selectedAttendance.isMorning())) {
                        selectedAttendance = afternoonAttendance;
                    } else {
                        selectedAttendance = morningAttendance;
                    }

                    openRollCallActivity(selectedAttendance, KRAttendanceStudentFilter.all);
                }

                reloadData();

            }

            @Override
            public void onError(KRException e) {
                // The error path does not call reloadData, so the cards stay hidden until the next
                // successful load.
                ProgressDlg.closeprocess(getActivity());
                MessageDialog.showErrorAlert(getActivity(), e);
            }
        });



    }

    /**
     * Shows the card stack and picks each card's state from isDone: counts when done, the start
     * prompt when not.
     */
    private void reloadData() {

        viewAllStack.setVisibility(View.VISIBLE);

        if (morningAttendance.isDone()) {
           updateMorningRollCall(morningAttendance.getPresent(), morningAttendance.getAbsent(), morningAttendance.getLate(), morningAttendance.getDay());

        } else {
            updateMorningRollCallToDo();

        }

        if (afternoonAttendance.isDone()) {
            updateAfternoonRollCall(afternoonAttendance.getPresent(), afternoonAttendance.getAbsent(), afternoonAttendance.getLate(), afternoonAttendance.getDay());
        } else {
            updateAfternoonRollCallToDo();

        }

        // Visible in one case only: the morning is done and the afternoon is not; any other
        // combination hides it.
        btnCopyMorning.setVisibility((morningAttendance.isDone() && !afternoonAttendance.isDone()) ? View.VISIBLE : View.GONE);

        lblAttandanceLog.setText("");

        updateSelectedAttendance();

    }

    /**
     * The filter travels as its enum name. Phones start KRRollCallActivity with the serialized
     * record and the day in milliseconds; other screens swap the pane's fragment and outline the
     * matching card.
     */
    private void openRollCallActivity(KRKlassAttendance attendance,  KRAttendanceStudentFilter filter) {

        if (ScreenConfig.isPhone(getContext())) {

            Intent intent = new Intent(getActivity(),
                    KRRollCallActivity.class);
            intent.putExtra("klassID",    klass.getId());
            intent.putExtra("navigation", navigationName);
            intent.putExtra("attendance", AppUtil.serializeObject(attendance));
            intent.putExtra("date", date.getTime());
            intent.putExtra("filter", filter.name());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);

        } else {

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.rollCallFragment, KRRollCallFragment.newInstance(klass.getId(), navigationName, date, attendance, filter.name()), "rollCall")
                    .commit();
            selectedAttendance = attendance;
            updateSelectedAttendance();

        }
    }

    /**
     * The day reloads on every resume. Counts saved in KRRollCallActivity show up after returning
     * to this screen. While the class is still being fetched, the fetch loads the day instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (klass != null) {
            loadMore();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> parameters) {
        super.onKREvent(event, parameters);

    }
}

/*
 * Lets the user pick a single day, a single month or a month range, and asks the class object for
 * an attendance report covering that period. Startup first resolves the class from the id in the
 * launching intent, fetching the class list when it isn't cached, and only then finds views and
 * wires listeners. A three-tab bar switches which picker is visible and records the choice in
 * selectedIndex, which downloadReport later reads to pick the request. Month picks are kept as
 * zero-based Calendar months with full years in int fields, and become one-based months only when
 * a report is requested.
 */
package co.velvovex.klassroom.activity.attendance;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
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
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialog;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class KRDownloadAttendanceActivity extends BaseActivity implements KREventListener {
    private TextView txtDay, txtMonth;
    private KRTopTabView tabView;

    private Button btnDownload;

    /**
     * Shared calendar for the day picker: the dialog listener writes the picked year, month and
     * day into it, and each tap on the day field resets it from selectedDay so the dialog opens on
     * the last chosen day.
     */
    final Calendar myCalendar = Calendar.getInstance();
    Date selectedDay;

    /**
     * Month-tab selection: txtMonthSelected is a zero-based Calendar month, where January is 0,
     * and txtMonthYearSelected is its full year.
     */
    int txtMonthSelected;
    int txtMonthYearSelected;

    private TextView startsAtTextView;
    private TextView endsAtTextView;
    private LinearLayout viewRange;
    /**
     * Range-tab bounds, also zero-based months with full years; updatePickerView compares them as
     * year*12+month.
     */
    int txtStartsMonthSelected;
    int txtStartsYearSelected;
    int txtEndsMonthSelected;
    int txtEndsYearSelected;
    /**
     * Index of the visible tab: 0 is day, 1 is month and 2 is range; downloadReport switches on
     * this value.
     */
    int selectedIndex = 0;

    private KRKlass klass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_attendance);

        initVariable();
    }

    //init variable
    public void initVariable() {
        // The class id comes from the "klassID" extra and is looked up in the cached class map
        // first.
        String klassId = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(klassId);
        if (klass == null) {
            // When the class is not cached, the class list is fetched and the lookup is repeated
            // in the success callback, so UI setup waits until that callback runs.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(klassId);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * initUI must run before updateUI, because updateUI dereferences the views that initUI finds.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }
    //init UI
    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        tabView = (KRTopTabView) findViewById(R.id.viewTab);
        txtDay = (TextView) findViewById(R.id.txtDay);
        txtMonth = (TextView) findViewById(R.id.txtMonth);
        startsAtTextView = (TextView) findViewById(R.id.startsAtTextView);
        endsAtTextView = (TextView) findViewById(R.id.endsAtTextView);
        viewRange = (LinearLayout) findViewById(R.id.viewRange);
    }
    //update UI
    public void updateUI(){
        navigationHeaderView.lblTitle.setText("Attendance");
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim,R.anim.slide_up_leave);
            }
        });

        // Titles and colors are positional arrays; their order must match the indices 0, 1 and 2
        // handled in updatePickerView and downloadReport.
        tabView.setOptions(new String[]{getString(R.string.day), getString(R.string.month),getString(R.string.range)}, new int[]{R.color.krPrimary, R.color.krPurple,R.color.krTurquoise});
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                updatePickerView(index);
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadReport();
            }
        });

        // One listener serves every day dialog; it stores the pick through updateTextFieldDay so
        // that selectedDay and the label stay in step.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateTextFieldDay(myCalendar.getTime());
            }
        };

        txtDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDay != null) {
                    myCalendar.setTime(selectedDay);
                }
                new DatePickerDialog(KRDownloadAttendanceActivity.this, date, myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        startsAtTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current start month. The callback's monthOfYear is
                // zero-based, hence the +1 for the MM/yyyy label: month index 2 with year Y gives
                // "03/Y".
                final MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment.getInstance(txtStartsMonthSelected, txtStartsYearSelected);

                dialogFragment.show(getSupportFragmentManager(), null);

                dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( int year, int monthOfYear) {
                        startsAtTextView.setText(String.format("%02d", (monthOfYear+1)) + "/" + Integer.toString(year));
                        txtStartsMonthSelected = monthOfYear;
                        txtStartsYearSelected = year;
                        // Re-runs the range check with the new start, so the download button hides
                        // or reappears at once.
                        updatePickerView(selectedIndex);
                    }
                });
            }
        });

        endsAtTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment.getInstance(txtEndsMonthSelected, txtEndsYearSelected);

                dialogFragment.show(getSupportFragmentManager(), null);

                dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( int year, int monthOfYear) {
                        endsAtTextView.setText(String.format("%02d", (monthOfYear+1)) + "/" + Integer.toString(year));
                        txtEndsMonthSelected = monthOfYear;
                        txtEndsYearSelected = year;
                        // Same re-check after the end month changes.
                        updatePickerView(selectedIndex);
                    }
                });
            }
        });

        txtMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment.getInstance(txtMonthSelected, txtMonthYearSelected);

                dialogFragment.show(getSupportFragmentManager(), null);

                // The month tab only stores the pick, because updatePickerView hides the button
                // only on the range tab.
                dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( int year, int monthOfYear) {
                        txtMonth.setText(String.format("%02d", (monthOfYear+1)) + "/" + Integer.toString(year));
                        txtMonthSelected = monthOfYear;
                        txtMonthYearSelected = year;
                    }
                });
            }
        });

        // Starts on the day tab; this also sets selectedIndex to 0 and makes the download button
        // visible.
        updatePickerView(0);

        // The "date" extra is a millisecond timestamp, defaulting to 0 when absent. All four
        // pickers start from that same instant.
        Long time = getIntent().getLongExtra("date", 0);
        Date initialDate = new Date(time);
        updateTextFieldDay(initialDate);
        updateTextFieldEnd(initialDate);
        updateTextFieldMonth(initialDate);
        updateTextFieldStart(initialDate);
    }

    /**
     * Shows only the picker for the given tab and records the index in selectedIndex. An index
     * outside 0 to 2 leaves visibility unchanged but is still stored, and downloadReport's default
     * branch then sends nothing.
     */
    private void updatePickerView(Integer index) {
        if (index == 0) {
            viewRange.setVisibility(View.GONE);
            txtDay.setVisibility(View.VISIBLE);
            txtMonth.setVisibility(View.GONE);
        } else if (index == 1) {
            viewRange.setVisibility(View.GONE);
            txtDay.setVisibility(View.GONE);
            txtMonth.setVisibility(View.VISIBLE);
        } else if (index == 2) {
            txtDay.setVisibility(View.GONE);
            txtMonth.setVisibility(View.GONE);
            viewRange.setVisibility(View.VISIBLE);
        }
        selectedIndex = index;

        // Months are compared as year*12+month so that a year boundary orders correctly: a start
        // of month 11 in year Y gives Y*12+11, and an end of month 0 in Y+1 gives Y*12+12, which
        // is larger, so the button stays visible. An end before the start hides the button, so a
        // reversed range cannot be requested.
        if (index == 2 && (txtEndsYearSelected * 12 + txtEndsMonthSelected < txtStartsYearSelected * 12 + txtStartsMonthSelected)) {
            btnDownload.setVisibility(View.GONE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * selectedDay is the single value behind both the day label and the day report.
     */
    private void updateTextFieldDay(Date date) {
        selectedDay = date;
        txtDay.setText(DateUtil.convertDateToShortPrettyString(selectedDay));
    }

    /**
     * Reads the month back through Calendar so the stored fields match the label; Calendar.MONTH
     * is zero-based, while the "MM" pattern prints a one-based month.
     */
    private void updateTextFieldMonth(Date date) {
        txtMonth.setText(new SimpleDateFormat("MM/yyyy").format(date));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        txtMonthSelected = cal.get(Calendar.MONTH);
        txtMonthYearSelected = cal.get(Calendar.YEAR);
    }

    /**
     * Same conversion for the range start: label plus zero-based month and year fields.
     */
    private void updateTextFieldStart(Date date) {
        startsAtTextView.setText(new SimpleDateFormat("MM/yyyy").format(date));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        txtStartsMonthSelected = cal.get(Calendar.MONTH);
        txtStartsYearSelected = cal.get(Calendar.YEAR);
    }

    /**
     * Same conversion for the range end.
     */
    private void updateTextFieldEnd(Date date) {
        endsAtTextView.setText(new SimpleDateFormat("MM/yyyy").format(date));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        txtEndsMonthSelected = cal.get(Calendar.MONTH);
        txtEndsYearSelected = cal.get(Calendar.YEAR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Events are passed to BaseActivity unchanged; this screen adds no handling of its own.
     */
    @Override
    public void onKREvent(KREvent kREvent, HashMap<String, Object> bundle) {
        super.onKREvent(kREvent, bundle);
    }

    // Download Attendance Report
    private void downloadReport() {
        // Each branch shows a progress dialog before the request and closes it in both the success
        // and the error callback, so it is dismissed whichever way the request ends.
        switch (selectedIndex) {
            case 0:
                ProgressDlg.showProcess(this,getString(R.string.preparing_report));
                klass.getAttendanceDayReport(selectedDay, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRDownloadAttendanceActivity.this);
                        MessageDialog.showAlertMsg(KRDownloadAttendanceActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.str_dialog_response_getletter_class));
                    }

                    @Override
                    public void onError(KRException error) {
                        ProgressDlg.closeprocess(KRDownloadAttendanceActivity.this);
                        MessageDialog.showAlertMsg(KRDownloadAttendanceActivity.this,
                                getString(R.string.str_title_error),
                                error.getMessage());
                    }
                });
                break;
            case 1:
                ProgressDlg.showProcess(this,getString(R.string.preparing_report));
                // The month tab reuses the range request with equal start and end, each converted
                // to a one-based month: month index 4 becomes 5 for both bounds.
                klass.getAttendanceRangeReport(txtMonthSelected + 1, txtMonthYearSelected, txtMonthSelected + 1, txtMonthYearSelected, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRDownloadAttendanceActivity.this);
                        MessageDialog.showAlertMsg(KRDownloadAttendanceActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.str_dialog_response_getletter_class));
                    }

                    @Override
                    public void onError(KRException error) {
                        ProgressDlg.closeprocess(KRDownloadAttendanceActivity.this);
                        MessageDialog.showAlertMsg(KRDownloadAttendanceActivity.this,
                                getString(R.string.str_title_error),
                                error.getMessage());
                    }
                });
                break;
            case 2:
                ProgressDlg.showProcess(this,getString(R.string.preparing_report));
                // The range tab sends start and end months, each +1 to make them one-based;
                // updatePickerView has already hidden the button when the end precedes the start.
                klass.getAttendanceRangeReport(txtStartsMonthSelected + 1, txtStartsYearSelected, txtEndsMonthSelected + 1, txtEndsYearSelected, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRDownloadAttendanceActivity.this);
                        MessageDialog.showAlertMsg(KRDownloadAttendanceActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.str_dialog_response_getletter_class));
                    }

                    @Override
                    public void onError(KRException error) {
                        ProgressDlg.closeprocess(KRDownloadAttendanceActivity.this);
                        MessageDialog.showAlertMsg(KRDownloadAttendanceActivity.this,
                                getString(R.string.str_title_error),
                                error.getMessage());
                    }
                });
                break;
            // Any other index sends no request and shows no dialog.
            default:
                break;
        }

    }
}

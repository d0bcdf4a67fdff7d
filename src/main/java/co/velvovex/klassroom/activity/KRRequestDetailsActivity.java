/*
 * Shows one request that belongs to a klass and lets the current user act on it. The intent's
 * "klassID" and "requestID" extras locate both objects through the KRClient singleton. When they
 * are not cached, the klass list or the single request is fetched first, and then initUI sets up
 * every view from the request's type, its status and whether the user is its recipient. Dates
 * picked through the date and time dialogs collect in dataTime, which is shared with
 * KRRequestDateAdapter. The action button sends either a date confirmation or the typed comment to
 * the request and closes the screen on success.
 */
package co.velvovex.klassroom.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRRequestDateAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ListViewUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class KRRequestDetailsActivity extends BaseActivity {
    TextView lblTitleReason;
    TextView lblReason;
    TextView lblTitleTime;
    LinearLayout blockCancel;
    TextView lblTitleCancel;
    TextView txtCancel;
    LinearLayout blockTime;
    ImageView imgRequestIcon;
    TextView lblRequestType;
    TextView lblRequestFirstLine;
    TextView lblRequestSecondLine;
    ListView listDates;
    TextView txtAdd;
    Button btnAction;
    /**
     * Scratch calendar shared by the date and time pickers. The date listener writes year, month
     * and day, the time listener writes hour and minute and zeroes seconds and milliseconds, and
     * only then is the combined moment appended to dataTime.
     */
    final java.util.Calendar myCalendar = Calendar.getInstance();
    LinearLayout blockStatus;
    TextView lblRequestStatus;
    ImageView imgRequestStatus;

    LinearLayout llViewedStatus;
    ImageView imgViewedStatus;
    TextView lblViewedStatus;

    LinearLayout blockComment;
    TextView lblTitleComment;
    EditText txtComment;
    TextView lblComment;
    /**
     * Dates backing the adapter. updateTextFieldStartDate appends to it, the adapter's removeDate
     * callback removes from it, and initUI clears it each time it runs.
     */
    ArrayList<Date> dataTime = new ArrayList<>();
    KRRequestDateAdapter requestDateAdapter;
    ImageView btnAddEvent;

    KRKlass klass;
    /**
     * Empty placeholder only; _initAfter replaces it with the cached or freshly loaded request
     * before initUI reads it.
     */
    KRRequest request = new KRRequest();

    public RoundedLinearLayout viewDate;
    public TextView txtMonth;
    public TextView txtDay;

    /**
     * Date the user tapped in the list, reported by the adapter listener. A non-null value sends
     * actionConfirm down the confirmDate path instead of the comment path.
     */
    Date selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);
        initVariables();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in initVariables and _initAfter would still return the
        // first intent, so a reused activity would redisplay the old klassID and requestID.
        setIntent(intent);
        initVariables();
    }

    private void initVariables(){
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        lblTitleReason = findViewById(R.id.requestDetails_lblTitleReason);
        lblReason = findViewById(R.id.requestDetails_lblReason);
        lblTitleTime = findViewById(R.id.requestDetails_lblTitleTime);
        blockTime = findViewById(R.id.requestDetails_blockTime);
        imgRequestIcon = findViewById(R.id.requestDetails_imgRequestIcon);
        lblRequestType = findViewById(R.id.requestDetails_lblRequestType);
        lblRequestFirstLine = findViewById(R.id.requestDetails_lblRequestFirstLine);
        lblRequestSecondLine = findViewById(R.id.requestDetails_lblRequestSecondLine);
        listDates = findViewById(R.id.requestDetails_listDates);
        txtAdd = findViewById(R.id.requestDetails_txtAdd);
        btnAddEvent = findViewById(R.id.btnAddEvent);
        viewDate = findViewById(R.id.viewDate);
        txtDay = findViewById(R.id.txtDay);
        txtMonth = findViewById(R.id.txtMonth);

        blockComment = findViewById(R.id.viewComment);
        lblTitleComment = findViewById(R.id.requestDetails_lblTitleComment);
        txtComment = findViewById(R.id.requestDetails_txtComment);
        lblComment = findViewById(R.id.requestDetails_lblComment);

        blockCancel = findViewById(R.id.requestDetails_blockCancel);
        lblTitleCancel = findViewById(R.id.requestDetails_lblTitleCancel);
        txtCancel = findViewById(R.id.requestDetails_lblCancel);

        blockStatus = findViewById(R.id.requestDetails_blockStatus);
        lblRequestStatus = findViewById(R.id.requestDetails_lblRequestStatus);
        imgRequestStatus = findViewById(R.id.requestDetails_imgRequestStatus);

        llViewedStatus = findViewById(R.id.llViewedStatus);
        imgViewedStatus = findViewById(R.id.imgViewedStatus);
        lblViewedStatus = findViewById(R.id.lblViewedStatus);

        btnAction = findViewById(R.id.requestDetails_btnAction);

        // The header's close and back actions both go through onBack, so they return
        // RESULT_CANCELED.
        navigationHeaderView.lblTitle.setText(R.string.str_label_requestdetails_title);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRRequestDetailsActivity.this.onBack();
            }
        });

        String strKlassID = getIntent().getStringExtra("klassID");
        // Tries the in-memory klass map first and calls the server only on a miss.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if(klass == null){
            // Refreshes the klass list and then repeats the lookup. A klass that is still absent
            // after the refresh closes the screen instead of calling _initAfter with null.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if(klass == null){
                        onBack();
                        return;
                    }
                    _initAfter();
                }
            });
        }
        else {
            _initAfter();
        }
    }

    private void _initAfter(){
        // The request is looked up in the klass's cached map first. The mere presence of a
        // "reload" extra, whatever its value, forces a server fetch even on a cache hit.
        request = klass.getRequests().get(getIntent().getStringExtra("requestID"));
        if(getIntent().hasExtra("reload") || request == null){
            klass.loadRequest(getIntent().getStringExtra("requestID"), new KRApiHandler<KRRequest>() {
                @Override
                public void onSuccess(KRRequest request) {
                    KRRequestDetailsActivity.this.request = request;
                    initUI();
                }

                @Override
                public void onError(KRException e) {
                    // With no request to show, dismissing the error alert closes the screen.
                    MessageDialog.showAlertMsg(KRRequestDetailsActivity.this, getString(R.string.str_title_error), e.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBack();
                        }
                    });
                }
            });
        }
        else {
            initUI();
        }
    }

    private void initUI(){
        // Marks the request viewed when it is approved, not yet viewed, and the current user is
        // not its recipient. Null is passed as the handler, and the rest of initUI runs without
        // waiting for the result.
        if(!request.isViewed() && request.getStatus() == KRRequestStatus.approved && !request.isRecipient()){
            request.view(null);
        }

        // Hidden by default so that only an appointment with a start date shows them. This matters
        // because initUI can run again on the same views after onNewIntent.
        viewDate.setVisibility(View.GONE);
        btnAddEvent.setVisibility(View.GONE);

        switch (request.getType()) {
            case absence:
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_absence));
                break;
            case information:
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_info));
                break;
            case lateness:
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_delay));
                break;
            case appointment:
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_appointments));
                if(request.getStartDate() != null) {
                    // Uses the default locale. In an English locale a start date of 5 March shows
                    // "Mar" above "05".
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                    txtMonth.setText(sdf.format(request.getStartDate()));

                    sdf = new SimpleDateFormat("dd");
                    txtDay.setText(sdf.format(request.getStartDate()));

                    viewDate.setVisibility(View.VISIBLE);
                    btnAddEvent.setVisibility(View.VISIBLE);

                    btnAddEvent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_EDIT with the event item MIME type opens a calendar app's
                            // event editor, prefilled with the extras below.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.getStartDate().getTime());

                            // With no end date the event lasts one hour, 3600 * 1000 = 3,600,000
                            // ms. A 10:00 start therefore ends at 11:00.
                            if (request.getEndDate() == null) {
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getStartDate().getTime() + 3600 * 1000);
                            } else {
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getEndDate().getTime());
                            }

                            // The sender's title names the recipients and the recipient's title
                            // names the requester, with the students in both. The type test always
                            // passes here because this listener is set only in the appointment
                            // case.
                            if(!request.isRecipient() && request.getType() == KRRequestType.appointment)
                                intent.putExtra(CalendarContract.Events.TITLE, KRRequestDetailsActivity.this.getString(R.string.appt_title_2, request.displayRecipients(), request.displayStudents()));
                            else
                                intent.putExtra(CalendarContract.Events.TITLE, KRRequestDetailsActivity.this.getString(R.string.appt_title_2, request.getUser().getName(), request.displayStudents()));

                            intent.putExtra(CalendarContract.Events.DESCRIPTION, request.getText());
                            startActivity(intent);
                        }
                    });
                }
                break;
            case question:
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_question));
                break;
            case care:
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_care));
                break;
        }
        // The type label is the enum constant's toString value.
        lblRequestType.setText(request.getType().toString());

        // For an appointment, the sender sees appt_title_1 with the recipients, while the
        // recipient sees appt_title_2 with the requester's name and the students. For any other
        // type the else-if condition holds, so the students are shown.
        if(request.getType() == KRRequestType.appointment){
            if(!request.isRecipient()){
                lblRequestFirstLine.setText(getString(R.string.appt_title_1, request.displayRecipients()));
            }
            else
                lblRequestFirstLine.setText(getString(R.string.appt_title_2, request.getUser().getName(), request.displayStudents()));
        }
        else if(request.isRecipient() || request.getType() != KRRequestType.appointment)
            lblRequestFirstLine.setText(request.displayStudents());
        else
            lblRequestFirstLine.setText(request.displayRecipients());

        // The second line is hidden only when both the start and end dates are null.
        lblRequestSecondLine.setVisibility(request.getStartDate() == null && request.getEndDate() == null ? View.GONE : View.VISIBLE);

        if(request.getStartDate() != null || request.getEndDate() != null){
            // A start date alone is shown as a pretty string. When there is an end date, that text
            // is replaced by a range that includes weekday, date, year and time, all abbreviated.
            lblRequestSecondLine.setText(DateUtil.convertDateToPrettyString(request.getStartDate()));
            if(request.getEndDate() != null){
                lblRequestSecondLine.setText(DateUtils.formatDateRange(this, request.getStartDate().getTime(),request.getEndDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
            }
        }

        lblReason.setText(request.getText());
        // Only question and information requests retitle the reason header; other types keep the
        // title set in the layout.
        if(request.getType() == KRRequestType.question)
            lblTitleReason.setText(R.string.str_label_requestdetails_question);

        if(request.getType() == KRRequestType.information)
            lblTitleReason.setText(R.string.str_label_requestform_description_information);

        // Date
        final TimePickerDialog.OnTimeSetListener startTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Finishes the moment begun by the date listener. Picking 14:30 after a chosen day
                // yields that day at 14:30:00.000, which is then appended to the list.
                myCalendar.set(java.util.Calendar.HOUR_OF_DAY, selectedHour);
                myCalendar.set(java.util.Calendar.MINUTE, selectedMinute);
                myCalendar.set(java.util.Calendar.SECOND, 0);
                myCalendar.set(java.util.Calendar.MILLISECOND, 0);
                updateTextFieldStartDate();
            }
        };

        final DatePickerDialog.OnDateSetListener startDatePickerListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // After storing the date, opens the time picker seeded with the calendar's hour
                // and minute. Those are the time of the tap, because txtAdd resets the calendar to
                // now. The picker shows 24-hour mode when the system setting asks for it.
                myCalendar.set(java.util.Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                new TimePickerDialog(KRRequestDetailsActivity.this, startTimePickerListener, myCalendar.get(java.util.Calendar.HOUR_OF_DAY), myCalendar.get(java.util.Calendar.MINUTE),
                        DateFormat.is24HourFormat(KRRequestDetailsActivity.this)).show();
            }
        };


        txtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting to now on every tap makes the picker open on today rather than on the
                // previously chosen moment.
                myCalendar.setTime(new Date());
                DatePickerDialog dialog = new DatePickerDialog(KRRequestDetailsActivity.this, startDatePickerListener,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionConfirm();
            }
        });

        // Dates are editable while the request is pending, or when the recipient owes a response.
        // The adapter is built on dataTime, which is cleared along with selectedDate each time
        // initUI runs.
        dataTime.clear();
        selectedDate = null;
        // The adapter's editable flag matches the editable condition used for the comment block
        // further down.
        requestDateAdapter = new KRRequestDateAdapter(this, dataTime, request.getStatus() == KRRequestStatus.pending || (request.isRecipient() && request.getStatus() == KRRequestStatus.awaitingresponse));
        requestDateAdapter.setListener(new KRRequestDateAdapter.RequestDateListener() {
            @Override
            public void selectDate(Date date) {
                // Only records the tap; nothing is sent until the action button is pressed.
                selectedDate = date;
            }

            @Override
            public void removeDate(Date date) {
                // Removes from dataTime, the list that was handed to the adapter when it was
                // built.
                dataTime.remove(date);
            }
        });

        // Both the editable field and the read-only label receive the response; the visibility
        // rules below decide which one is shown.
        txtComment.setText(request.getResponse());
        lblComment.setText(request.getResponse());

        // Resets visibility to a known state before the branches, because initUI can run more than
        // once on the same views.
        blockTime.setVisibility(View.GONE);
        blockComment.setVisibility(View.VISIBLE);
        txtComment.setVisibility(View.VISIBLE);
        lblComment.setVisibility(View.VISIBLE);
        txtAdd.setVisibility(View.VISIBLE);
        // In the editable state the read-only label is hidden. A recipient gets the date block for
        // an appointment, or a comment field titled for answering a question or adding a comment;
        // the sender gets no comment block.
        if(request.getStatus() == KRRequestStatus.pending || (request.isRecipient() && request.getStatus() == KRRequestStatus.awaitingresponse)){
            lblComment.setVisibility(View.GONE);

            if(request.isRecipient()){
                if(request.getType() == KRRequestType.appointment){
                    blockTime.setVisibility(View.VISIBLE);
                    lblTitleTime.setText(R.string.str_label_requestdetails_suggest_date);
                    requestDateAdapter.reload();
                }
                else if(request.getType() == KRRequestType.question){
                    lblTitleComment.setText(R.string.str_label_requestdetails_answer_question);
                }
                else {
                    lblTitleComment.setText(R.string.str_label_requestdetails_add_comment);
                }
            }
            else
                blockComment.setVisibility(View.GONE);

        }
        else{
            // In the read-only state the block is dropped entirely when the response is null or
            // empty; otherwise its title depends on whether the request is a question.
            txtComment.setVisibility(View.GONE);
            if(TextUtil.isNullOrEmpty(request.getResponse())){
                blockComment.setVisibility(View.GONE);
            }
            else{
                if(request.getType() == KRRequestType.question)
                    lblTitleComment.setText(R.string.str_label_requestdetails_answer);
                else
                    lblTitleComment.setText(R.string.str_label_requestdetails_comment);
            }

            // A sender whose request awaits a response sees the date block so they can choose
            // among the listed dates, but cannot add new ones.
            if(!request.isRecipient() && request.getStatus() == KRRequestStatus.awaitingresponse){
                blockTime.setVisibility(View.VISIBLE);
                lblTitleTime.setText(R.string.str_label_requestdetails_choose_date);
                txtAdd.setVisibility(View.GONE);
                requestDateAdapter.reload();
            }
        }

        // The cancel block appears only when a non-empty cancel message exists.
        if(TextUtil.isNullOrEmpty(request.getCancelMessage()))
            blockCancel.setVisibility(View.GONE);
        else {
            blockCancel.setVisibility(View.VISIBLE);
            txtCancel.setText(request.getCancelMessage());
        }


        // Hides the viewed line, the action button and the status block, so that each status
        // branch below shows only what it needs.
        llViewedStatus.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);
        blockStatus.setVisibility(View.GONE);
        // Cancelled requests get red text and a red close icon tinted through SRC_ATOP. The
        // canceller's name comes from the KRClient users map keyed by getCancelledBy, followed by
        // the cancellation time.
        if(request.getStatus() == KRRequestStatus.cancelled){
            blockStatus.setVisibility(View.VISIBLE);
            lblRequestStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
            lblRequestStatus.setText(getString(R.string.request_cancelled_by,KRClient.getInstance().getUsers().get(request.getCancelledBy()).getName(),DateUtil.convertDateToPrettyString(request.getCancelledAt())));

            imgRequestStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close));
            imgRequestStatus.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorRed), PorterDuff.Mode.SRC_ATOP);
        }
        else if(request.getStatus() == KRRequestStatus.approved){
            // Approved requests are shown in green. The status text depends on type: absence,
            // lateness, care and information name the responder and time, a question says it was
            // answered, and an appointment says only that it is confirmed.
            blockStatus.setVisibility(View.VISIBLE);
            lblRequestStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));

            imgRequestStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_checkmark));
            imgRequestStatus.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.SRC_ATOP);

            if(request.getType() != KRRequestType.appointment && request.getType() != KRRequestType.question)
                lblRequestStatus.setText(getString(R.string.request_confirmed_by,KRClient.getInstance().getUsers().get(request.getRespondedBy()).getName(),DateUtil.convertDateToPrettyString(request.getRespondedAt())));

            if(request.getType() == KRRequestType.question){
                // Only the recipient of a viewed question sees the blue eye line, built from the
                // requester's name and getViewedAt with the request_confirmed_by string.
                if(request.isViewed() && request.isRecipient()){
                    llViewedStatus.setVisibility(View.VISIBLE);
                    lblViewedStatus.setTextColor(ContextCompat.getColor(this, R.color.krBlue));

                    imgViewedStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_eye));
                    imgViewedStatus.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.krBlue), PorterDuff.Mode.SRC_ATOP);

                    lblViewedStatus.setText(getString(R.string.request_confirmed_by, request.getUser().getName(), DateUtil.convertDateToPrettyString(request.getViewedAt())));
                }
                else
                    llViewedStatus.setVisibility(View.GONE);

                lblRequestStatus.setText(getString(R.string.request_answered_by,KRClient.getInstance().getUsers().get(request.getRespondedBy()).getName(),DateUtil.convertDateToPrettyString(request.getRespondedAt())));
            }

            if(request.getType() == KRRequestType.appointment)
                lblRequestStatus.setText(getString(R.string.request_confirmed));
        }
        else {
            // Any remaining status is handled by role. A recipient of a pending request gets the
            // action button, labelled approve, answer or suggest according to type.
            if(request.isRecipient()){
                if(request.getStatus() == KRRequestStatus.pending){
                    btnAction.setVisibility(View.VISIBLE);
                    if(request.getType() == KRRequestType.absence || request.getType() == KRRequestType.lateness || request.getType() == KRRequestType.care ||request.getType() == KRRequestType.information)
                        btnAction.setText(getString(R.string.request_action_approve));

                    if(request.getType() == KRRequestType.question)
                        btnAction.setText(getString(R.string.request_action_answer));

                    if(request.getType() == KRRequestType.appointment)
                        btnAction.setText(getString(R.string.request_action_suggest));
                }
                else if(request.getStatus() == KRRequestStatus.awaitingresponse){
                        // A recipient whose request awaits a response gets an orange warning
                        // status; only an appointment sets its text here.
                        blockStatus.setVisibility(View.VISIBLE);
                        lblRequestStatus.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));

                        imgRequestStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_danger));
                        imgRequestStatus.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorOrange), PorterDuff.Mode.SRC_ATOP);

                        if(request.getType() == KRRequestType.appointment)
                            lblRequestStatus.setText(getString(R.string.request_waiting_date));
                }

            }
            else {
                // The sender of a pending request sees an orange status whose text depends on
                // type: not seen, waiting for an answer, or waiting for a date.
                if(request.getStatus() == KRRequestStatus.pending){
                    blockStatus.setVisibility(View.VISIBLE);
                    lblRequestStatus.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));

                    imgRequestStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_danger));
                    imgRequestStatus.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorOrange), PorterDuff.Mode.SRC_ATOP);

                    if(request.getType() == KRRequestType.absence || request.getType() == KRRequestType.lateness || request.getType() == KRRequestType.care || request.getType() == KRRequestType.information)
                        lblRequestStatus.setText(getString(R.string.request_not_seen));

                    if(request.getType() == KRRequestType.question)
                        lblRequestStatus.setText(getString(R.string.request_waiting_answer));

                    if(request.getType() == KRRequestType.appointment)
                        lblRequestStatus.setText(getString(R.string.request_waiting_date));
                }
                else if(request.getStatus() == KRRequestStatus.awaitingresponse){
                    // The sender of a request awaiting a response gets the action button. Only an
                    // appointment relabels it to confirm the date; other types keep the layout's
                    // label.
                    btnAction.setVisibility(View.VISIBLE);

                    if(request.getType() == KRRequestType.appointment)
                        btnAction.setText(getString(R.string.request_action_confirm_date));
                }
            }
        }

        // The adapter is attached only after every branch has configured it, and the list height
        // is recomputed after that.
        listDates.setAdapter(requestDateAdapter);
        ListViewUtil.setListViewHeightBasedOnChildren(listDates);
    }

    private void checkValid(){
    }

    /**
     * Reports a cancelled result and closes with a slide-up exit animation and no enter animation.
     */
    private void onBack(){
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    private void updateTextFieldStartDate() {
        // Appends the moment assembled from both pickers, hands the list back to the adapter,
        // reloads it and resizes the list view so the new row is shown.
        dataTime.add(myCalendar.getTime());
        requestDateAdapter.setDates(dataTime);
        requestDateAdapter.reload();
        ListViewUtil.setListViewHeightBasedOnChildren(listDates);
        checkValid();
    }

    private void actionConfirm(){
        // Disabled to block repeated taps while the call runs. It is re-enabled only on error,
        // because success closes the screen.
        btnAction.setEnabled(false);
        if(selectedDate != null) {
            request.confirmDate(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRRequestDetailsActivity.this.finish();
                }

                @Override
                public void onError(KRException e) {
                    btnAction.setEnabled(true);
                    MessageDialog.showErrorAlert(KRRequestDetailsActivity.this, e);
                }
            });
        }
        else {
            // Without a selected date the request is confirmed with the comment field's text,
            // which may be an empty string.
            request.confirm(txtComment.getText().toString(), new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRRequestDetailsActivity.this.finish();
                }

                @Override
                public void onError(KRException e) {
                    btnAction.setEnabled(true);
                    MessageDialog.showErrorAlert(KRRequestDetailsActivity.this, e);
                }
            });
        }
    }
}

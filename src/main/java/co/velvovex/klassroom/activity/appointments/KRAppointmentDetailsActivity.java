/*
 * Shows one appointment request read-only: a status badge, date, time and duration, recipients,
 * students, and the reason, response and cancellation notes, plus a single action button. The
 * class is taken from the cache or fetched; then the request is taken from the serialized
 * "request" extra or, failing that, loaded by "requestID". initUI binds the views and updateUI
 * fills them, always in that order. The action button deletes requests that are not approved and
 * approved ones whose end has passed. For an approved appointment that has not ended, it asks for
 * a comment, cancels and renders again. Because updateUI can run more than once, it clears the
 * member containers before refilling them.
 */
package co.velvovex.klassroom.activity.appointments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.avatar.KRMemberView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class KRAppointmentDetailsActivity extends BaseActivity implements KREventListener {

    /**
     * Looked up from the "klassID" extra, or after the class list fetch when it is not cached.
     */
    KRKlass klass;
    /**
     * Comes either from the serialized extra or from the loadRequest callback. It is non-null
     * before initUI and updateUI run.
     */
    KRRequest request;


    public FrameLayout requestViewBadge;
    public TextView txtStatus;

    private LinearLayout viewStudents;
    private LinearLayout viewRecipients;
    private LinearLayout viewAvail;
    private LinearLayout viewReason;
    private LinearLayout viewComment;
    private LinearLayout viewCancel;

    private KRTitleTextView txtAvailabilityDays;
    private TextView txtApointmentType;
    private TextView txtDate;
    private TextView txtTime;
    private TextView txtDuration;
    private TextView txtDateReason;
    private TextView txtDateComment;
    private TextView txtDateCancel;

    private EditText edtReason;
    private EditText edtComment;
    private EditText edtCancel;

    private TextView btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_details);

        initVariable();
    }

    public void initVariable() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
        // Only onSuccess is handled, so nothing beyond the content view is set up unless the class
        // lookup succeeds.
        if (this.klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                
                @Override
                public void onSuccess() {
                    KRAppointmentDetailsActivity.this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }     
    }

    public void _initAfter() {
        // When this yields null, the request is loaded from the server by the "requestID" extra,
        // and the UI is built only in that callback.
        this.request = AppUtil.unserializeObject(getIntent().getStringExtra("request"), KRRequest.class);
        if (this.request == null) {
            this.klass.loadRequest(getIntent().getStringExtra("requestID"), new KRApiHandler<KRRequest>() {
                @Override
                public void onSuccess(KRRequest _request) {
                    KRAppointmentDetailsActivity.this.request = _request;
                    initUI();
                    updateUI();
                }

                // On error no UI is built; the error is shown and OK closes the screen.
                @Override
                public void onError(KRException exception) {
                    MessageDialog.showErrorAlert(KRAppointmentDetailsActivity.this, exception,
                            (dialog, which) -> NavigationContoller.getInstance().pop(navigationName, KRAppointmentDetailsActivity.this));
                }
            });
        } else {
            this.initUI();
            this.updateUI();
        }
    }

    public void initUI() {
        this.navigationHeaderView = findViewById(R.id.navigationHeaderView);

        this.txtStatus = findViewById(R.id.txtStatus);

        this.requestViewBadge = findViewById(R.id.viewBadge);

        this.viewStudents = findViewById(R.id.viewStudents);
        this.viewRecipients = findViewById(R.id.viewRecipients);
        this.viewAvail = findViewById(R.id.viewAvail);
        this.txtApointmentType = findViewById(R.id.txtApointmentType);
        this.txtAvailabilityDays = findViewById(R.id.txtAvailabilityDays);
        this.viewReason = findViewById(R.id.viewReason);
        this.edtReason = findViewById(R.id.edtReason);
        this.viewComment = findViewById(R.id.viewComment);
        this.edtComment = findViewById(R.id.edtComment);
        this.viewCancel = findViewById(R.id.viewCancel);
        this.edtCancel = findViewById(R.id.edtCancel);

        this.txtDate = findViewById(R.id.txtDate);
        this.txtTime = findViewById(R.id.txtTime);
        this.txtDuration = findViewById(R.id.txtDuration);
        this.txtDateComment = findViewById(R.id.txtDateComment);
        this.txtDateReason = findViewById(R.id.txtDateReason);
        this.txtDateCancel = findViewById(R.id.txtDateCancel);

        this.btnCancel = findViewById(R.id.btnCancel);
    }

    public void updateUI() {
        this.navigationHeaderView.lblTitle.setText(R.string.appointment);

        this.navigationHeaderView.enableCloseButton();

        this.navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRAppointmentDetailsActivity.this);
            }
        });

        // Shows the upper-cased text of the status, for example "PENDING" for a pending request.
        this.txtStatus.setText(StringUtils.upperCase(this.request.getStatus().toString()));

        // Blue is the default and covers approved and any status not listed. Cancelled and
        // rejected turn red; awaitingresponse and pending turn orange. The badge and the status
        // text share the same color.
        int color = R.color.krBlue;
        switch (this.request.getStatus())
        {
            case cancelled:
            case rejected:
            {
                color = R.color.krRed;
                break;
            }
            case awaitingresponse:
            case pending:
            {
                color = R.color.krOrange;
                break;
            }
        }
        this.requestViewBadge.setBackgroundColor(ContextCompat.getColor(KRApplication.getContext(), color));
        this.txtStatus.setTextColor(ContextCompat.getColor(KRApplication.getContext(), color));

        // Duration is computed by Joda in whole minutes; for example, a start of 10:00 and an end
        // of 10:45 shows 45. Without both dates the whole availability block is hidden.
        if(this.request.getStartDate() != null && this.request.getEndDate() != null) {
            this.txtDate.setText(DateUtil.convertDateToShortPrettyString(this.request.getStartDate()));
            this.txtTime.setText(
                    DateUtil.convertTimeToString(KRApplication.getContext(), this.request.getStartDate()) + " - " +
                            DateUtil.convertTimeToString(KRApplication.getContext(), this.request.getEndDate()));

            this.txtDuration.setText(KRApplication.getContext().getString(R.string.d_minutes, Minutes.minutesBetween(new DateTime(this.request.getStartDate()), new DateTime(this.request.getEndDate())).getMinutes()));
        }else{
            this.viewAvail.setVisibility(View.GONE);
        }
        // Cleared first because updateUI runs again after a successful cancel and would otherwise
        // add the member views twice.
        this.viewRecipients.removeAllViews();
        this.viewStudents.removeAllViews();

        // When isRecipient is true, the only member shown is the request's sender (getUserID).
        // Otherwise there is one view for each recipient ID, looked up in the class's member map.
        if (this.request.isRecipient()) {
            KRMemberView memberView = new KRMemberView(KRApplication.getContext());
            memberView.initWithMember(klass.getMembers().get(this.request.getUserID()));

            this.viewRecipients.addView(memberView);
        } else {

            for(String recipientID : this.request.getRecipients()) {
                KRMemberView memberView = new KRMemberView(KRApplication.getContext());
                memberView.initWithMember(klass.getMembers().get(recipientID));

                this.viewRecipients.addView(memberView);
            }
        }

        // One view per student ID, each looked up in the class's student map.
        for (String studentID : this.request.getStudents()) {
            KRMemberView memberView = new KRMemberView(KRApplication.getContext());
            memberView.initWithStudent(klass.getStudents().get(studentID));

            this.viewStudents.addView(memberView);
        }
        // Each note section is hidden when its text is null or empty. The texts are still copied
        // into the fields below either way.
        this.viewReason.setVisibility(TextUtil.isNullOrEmpty(this.request.getText()) ? View.GONE : View.VISIBLE);
        this.viewComment.setVisibility(TextUtil.isNullOrEmpty(this.request.getResponse()) ? View.GONE : View.VISIBLE);
        this.viewCancel.setVisibility(TextUtil.isNullOrEmpty(this.request.getCancelMessage()) ? View.GONE : View.VISIBLE);

        this.edtReason.setText(this.request.getText());
        this.edtComment.setText(this.request.getResponse());
        this.edtCancel.setText(this.request.getCancelMessage());

        // The reason line always names the requester. The response and cancellation lines are set
        // only when the user lookup finds someone, so otherwise they keep their layout text.
        this.txtDateReason.setText(getString(R.string.written_by_on, KRClient.getInstance().getUsers().get(this.request.getUserID()).getName(), DateUtil.convertDateToPrettyString(this.request.getDate())));
        if(KRClient.getInstance().getUsers().get(this.request.getRespondedBy()) != null) {
            this.txtDateComment.setText(getString(R.string.written_by_on, KRClient.getInstance().getUsers().get(this.request.getRespondedBy()).getName(), DateUtil.convertDateToPrettyString(this.request.getRespondedAt())));
        }
        if(KRClient.getInstance().getUsers().get(this.request.getCancelledBy()) != null) {
            this.txtDateCancel.setText(getString(R.string.written_by_on, KRClient.getInstance().getUsers().get(this.request.getCancelledBy()).getName(), DateUtil.convertDateToPrettyString(this.request.getCancelledAt())));
        }

        // TYPE_NULL stops the notes from being edited through the keyboard. setSingleLine(false)
        // comes afterwards so the text still wraps over several lines.
        this.edtReason.setInputType(InputType.TYPE_NULL);
        this.edtReason.setSingleLine(false);
        this.edtComment.setInputType(InputType.TYPE_NULL);
        this.edtComment.setSingleLine(false);
        this.edtCancel.setInputType(InputType.TYPE_NULL);
        this.edtCancel.setSingleLine(false);

        // Hidden by default. A request that is not approved shows Delete only when canDelete
        // allows it. An approved request always shows the button: its label asks to cancel while
        // the end time is still in the future and reads Delete once the end has passed.
        btnCancel.setVisibility(View.GONE);
        if(this.request.getStatus() != KRRequestStatus.approved){
            if(this.request.canDelete()){
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText(KRApplication.getContext().getString(R.string.str_dialog_title_delete_appt));
            }
        }else{
            btnCancel.setVisibility(View.VISIBLE);
            if(this.request.getEndDate().getTime() > new Date().getTime()) {
                btnCancel.setText(KRApplication.getContext().getString(R.string.str_dialog_item_cancel_request_appointment));
            }else{
                btnCancel.setText(KRApplication.getContext().getString(R.string.str_dialog_title_delete_appt));
            }
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status and the current time are read again at click time. For example, an
                // approved appointment that ended while the screen was open takes the delete path
                // here, even if the label still says cancel.
                boolean isApproved = request.getStatus() == KRRequestStatus.approved;
                if(!isApproved || (request.getStatus() == KRRequestStatus.approved && request.getEndDate().getTime() < new Date().getTime())) {
                    MessageDialog.showAlertMsg(
                            KRAppointmentDetailsActivity.this,
                            KRApplication.getContext().getString(R.string.str_dialog_title_delete_appt),
                            KRApplication.getContext().getString(R.string.str_dialog_content_delete_appt),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After a confirmed delete succeeds, the screen is popped;
                                    // only onSuccess is handled.
                                    request.delete(new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            NavigationContoller.getInstance().pop(navigationName, KRAppointmentDetailsActivity.this);
                                        }
                                    });
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
                }else{
                    Context context = KRAppointmentDetailsActivity.this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(KRAppointmentDetailsActivity.this);
                    builder.setTitle(context.getString(R.string.str_dialog_title_cancel_request_appt));
                    builder.setMessage(context.getString(R.string.str_dialog_content_cancel_request_appt));

                    // Set up the input
                    final EditText input = new EditText(KRAppointmentDetailsActivity.this);
                    // Specify the type of input expected
                    input.setLines(4);
                    // Free-text, multi-line input shown four lines tall for the cancellation
                    // comment.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setHint(context.getString(R.string.str_dialog_content_cancel_request_hint));
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The comment is sent as typed and may be empty.
                            String comment = input.getText().toString();
                            request.cancel(comment, new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    // Renders again from the same request object; this also
                                    // rebuilds the button label and re-attaches this click
                                    // listener.
                                    updateUI();
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses the input dialog without cancelling the appointment.
                            dialog.cancel();
                        }
                    });

                    // The builder is passed to MessageDialog to show rather than shown directly.
                    MessageDialog.showDialog(builder);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Events are only forwarded to the base class; nothing on this screen reacts to them.
     */
    @Override
    public void onKREvent(KREvent eventType, HashMap<String, Object> eventData) {
        super.onKREvent(eventType, eventData);

    }
}

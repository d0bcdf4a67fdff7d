/*
 * Shows an appointment request and either sends it as a new request or confirms an existing one.
 * onCreate calls initVariable, which reads the class, colour, slot count, parent flag and an
 * optional serialized request from the intent. If the class is not cached yet, it loads the class
 * list first and only then runs _initAfter, which binds the views with initUI and fills them with
 * updateUI. updateUI picks the sections to show from the parent flag, the request's availability
 * ID and whether the request already has an ID, and it wires the slider to send or confirm.
 * checkValid keeps the slider hidden until a new request has reason text.
 */
package co.velvovex.klassroom.activity.appointments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.avatar.KRMemberView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class KRCreateAppointmentActivity extends BaseActivity implements KREventListener {

    /**
     * A colour resource ID rather than a colour value, because updateUI resolves it through
     * ContextCompat.getColor. Defaults to 0 when the extra is absent.
     */
    int appointmentColor;
    /**
     * The number shown in the "time slots available" text. It appears only for non-parents,
     * because the parent layout hides that text.
     */
    int availableTimeSlots;
    String appointmentType;
    KRKlass klass;
    KRStudent student;
    ArrayList<String> memberIDs;
    int bgType;

    /**
     * Selects the parent layout: the booked slot details and the written response are shown
     * read-only, and the availability count is hidden.
     */
    boolean isParent = false;

    /**
     * Starts as an empty request and is replaced when the intent carries one. Whether its ID is
     * null later decides between send and confirmDate.
     */
    KRRequest request = new KRRequest();

    private LinearLayout viewStudents;
    private LinearLayout viewRecipients;
    private LinearLayout viewAvail;
    private TextView txtApointmentType;
    private KRTitleTextView txtAvailabilityDays;
    private SlideToActView slideToConfirm;

    private TextView txtDate;
    private TextView txtTime;
    private TextView txtDuration;

    private LinearLayout viewReason;
    private LinearLayout viewComment;
    private EditText edtReason;
    private EditText edtComment;

    private TextView txtDateReason;
    private TextView txtDateComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_appointment);
        initVariable();
    }

    public void initVariable() {
        String strKlassID = getIntent().getStringExtra("klassID");
        String studentId = getIntent().getStringExtra("studentID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        student = klass != null ? klass.getStudents().get(studentId) : null;

        appointmentColor = getIntent().getIntExtra("appointmentColor", 0);
        availableTimeSlots = getIntent().getIntExtra("availableTimeSlots", 0);
        isParent = getIntent().getBooleanExtra("isParent", false);

        if (getIntent().hasExtra("request")) {
            // The request arrives as a string and is rebuilt into a KRRequest by AppUtil, so every
            // field the screen reads comes from that copy.
            request = AppUtil.unserializeObject(getIntent().getStringExtra("request"), KRRequest.class);
        }

        // When the class is not in the client cache, the UI is built only inside onSuccess, after
        // the class list has been fetched and the class looked up again.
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
     * initUI must run first, because updateUI reads every view field that initUI assigns.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        viewStudents = findViewById(R.id.viewStudents);
        viewRecipients = findViewById(R.id.viewRecipients);
        viewAvail = findViewById(R.id.viewAvail);
        txtApointmentType = findViewById(R.id.txtApointmentType);
        txtAvailabilityDays = findViewById(R.id.txtAvailabilityDays);
        slideToConfirm = findViewById(R.id.slideToConfirm);
        txtDate = findViewById(R.id.txtDate);
        txtTime = findViewById(R.id.txtTime);
        txtDuration = findViewById(R.id.txtDuration);
        viewReason = findViewById(R.id.viewReason);
        viewComment = findViewById(R.id.viewComment);
        edtReason = findViewById(R.id.edtReason);
        edtComment = findViewById(R.id.edtComment);
        txtDateReason = findViewById(R.id.txtDateReason);
        txtDateComment = findViewById(R.id.txtDateComment);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.your_appointment);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Back pops just this screen from the navigation stack named by navigationName.
                NavigationContoller.getInstance().pop(navigationName, KRCreateAppointmentActivity.this);
            }
        });

        txtAvailabilityDays.setWordColor(ContextCompat.getColor(KRApplication.getContext(), appointmentColor));
        txtAvailabilityDays.setText(getString(R.string.time_slots_available, availableTimeSlots));
        txtApointmentType.setText(request.displayAppointmentUrgency().toUpperCase());
        // Each edit of the reason re-runs checkValid, so the slider appears as soon as the first
        // character is typed and hides again when the field is cleared.
        edtReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // For parents the slot section is shown, but it is hidden again below when the request has
        // no availability ID.
        viewAvail.setVisibility(isParent ? View.VISIBLE : View.GONE);

        if (isParent) {
            txtAvailabilityDays.setVisibility(View.GONE);

            if (request.getAvailabilityID() == null) {
                viewAvail.setVisibility(View.GONE);
            } else {
                txtDate.setText(DateUtil.convertDateToShortPrettyString(request.getStartDate()));
                txtTime.setText(DateUtil.convertTimeToString(KRApplication.getContext(), request.getStartDate()) + " - " + DateUtil.convertTimeToString(KRApplication.getContext(), request.getEndDate()));

                // The duration is the whole minutes between start and end. For example, a 10:00
                // start and a 10:45 end give 45.
                txtDuration.setText(KRApplication.getContext().getString(R.string.d_minutes, Minutes.minutesBetween(new DateTime(request.getStartDate()), new DateTime(request.getEndDate())).getMinutes()));
            }
        } else {
            txtAvailabilityDays.setVisibility(View.VISIBLE);
        }

        // Setting the text fires the watcher added above, so checkValid runs here already. That is
        // why initUI must have bound slideToConfirm before this point.
        edtReason.setText(request.getText());

        // Both lists are cleared before refilling, so running updateUI again does not duplicate
        // the avatars.
        viewRecipients.removeAllViews();
        viewStudents.removeAllViews();

        // For an existing request, the reason is shown only if it is non-empty. The field is made
        // read-only by giving it no input type, and multi-line so long text wraps. The author line
        // is written only when the author is in the client's user cache.
        if (request.getId() != null) {
            viewReason.setVisibility(TextUtil.isNullOrEmpty(request.getText()) ? View.GONE : View.VISIBLE);

            edtReason.setText(request.getText());
            edtReason.setInputType(InputType.TYPE_NULL);
            edtReason.setSingleLine(false);
            if (KRClient.getInstance().getUsers().get(request.getUserID()) != null) {
                txtDateReason.setText(getString(R.string.written_by_on, KRClient.getInstance().getUsers().get(request.getUserID()).getName(), DateUtil.convertDateToPrettyString(request.getDate())));
            }

            if (isParent) {
                // Parents see the response read-only and only when one exists. Other users always
                // get the comment section, and its input type is left unchanged here.
                viewComment.setVisibility(!TextUtil.isNullOrEmpty(request.getResponse()) ? View.VISIBLE : View.GONE);
                edtComment.setText(request.getResponse());
                edtComment.setInputType(InputType.TYPE_NULL);
                edtComment.setSingleLine(false);
                if (KRClient.getInstance().getUsers().get(request.getRespondedBy()) != null) {
                    txtDateComment.setText(getString(R.string.written_by_on, KRClient.getInstance().getUsers().get(request.getRespondedBy()).getName(), DateUtil.convertDateToPrettyString(request.getRespondedAt())));
                }
            } else {
                viewComment.setVisibility(View.VISIBLE);
            }
        }

        // Adds one avatar per recipient ID, looked up in the class's members. The student loop
        // below declares a local student that shadows the field.
        for (String memberId : request.getRecipients()) {
            KRMemberView memberView = new KRMemberView(KRApplication.getContext());
            KRMember member = klass.getMembers().get(memberId);
            memberView.initWithMember(member);
            viewRecipients.addView(memberView);
        }
        for (String studentId : request.getStudents()) {
            KRMemberView memberView = new KRMemberView(KRApplication.getContext());
            KRStudent student = klass.getStudents().get(studentId);
            memberView.initWithStudent(student);
            viewStudents.addView(memberView);
        }

        // Sets the initial slider state before the listener is attached, so a new request with no
        // reason opens with the slider hidden.
        checkValid();
        slideToConfirm.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                Context context = KRCreateAppointmentActivity.this;
                // The progress text depends on the availability ID, while the action below depends
                // on the request ID. These two checks are made independently.
                if (request.getAvailabilityID() != null) {
                    ProgressDlg.showProcess(KRCreateAppointmentActivity.this, getString(R.string.confirming_appt));
                } else {
                    ProgressDlg.showProcess(KRCreateAppointmentActivity.this, getString(R.string.sending_appt));
                }
                // A new request takes the reason from the field and the appointment type just
                // before sending. On success the whole navigation stack is dismissed; on error the
                // progress is closed and the error is shown.
                if (request.getId() == null) {
                    request.setText(edtReason.getText().toString());
                    request.setType(KRRequestType.appointment);
                    request.send(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(context);
                            NavigationContoller.getInstance().dismiss(navigationName, KRCreateAppointmentActivity.this);
                        }

                        @Override
                        public void onError(KRException Error) {
                            ProgressDlg.closeprocess(context);
                            MessageDialog.showErrorAlert(context, Error);
                        }
                    });
                } else {
                    // A request that already has an ID is confirmed rather than sent again. This
                    // branch closes the progress and shows errors through the application context.
                    request.confirmDate(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(context);
                            NavigationContoller.getInstance().dismiss(navigationName, KRCreateAppointmentActivity.this);
                        }

                        @Override
                        public void onError(KRException Error) {
                            ProgressDlg.closeprocess(KRApplication.getContext());
                            MessageDialog.showErrorAlert(KRApplication.getContext(), Error);
                        }
                    });
                }
            }
        });
    }

    /**
     * The slider stays hidden while the reason of a new request is empty, so nothing can be sent
     * without text. An existing request can be confirmed whatever its text.
     */
    private void checkValid() {
        if (request.getId() == null && TextUtil.isNullOrEmpty(edtReason.getText().toString())) {
            slideToConfirm.setVisibility(View.GONE);
        } else {
            slideToConfirm.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Events pass straight to BaseActivity; this screen adds no handling of its own.
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> message) {
        super.onKREvent(event, message);
    }

}

/*
 * Screen where a parent or a teacher creates or answers an appointment request in one klass.
 * onCreate starts an asynchronous chain: initVariable finds the klass (in the client cache or
 * after a fetch), _initAfter finds the request (cached, or loaded by ID), initUI binds the views,
 * and updateUI wires the listeners, fills both spinners and loads availabilities. The chosen
 * student, the recipients, the picked availability and the availability list live in fields.
 * checkValid and showEmptyAlailabilities recompute visibility and enabled state from those fields
 * after every change. requestAppointment picks send, confirmDate, suggestDate or confirm from
 * whether the request is new, the user's role and the request status, and locally added "temp"
 * availabilities travel as suggested times.
 */
package co.velvovex.klassroom.activity.appointments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRAvailabilitiesExpandableAdapter;
import co.velvovex.klassroom.fragment.KRBottomDialogAddAvailabilityFragment;
import co.velvovex.klassroom.fragment.KRBottomMessageDialogFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.androidbuts.multispinnerfilter.SpinnerListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Minutes;

public class KRAppointmentRequestActivity extends BaseActivity implements KREventListener {

    /**
     * Recipients picked in the "with" spinner. For an existing request it is prefilled from the
     * request's recipient IDs that are klass members. It is cleared whenever that spinner's
     * selection changes, and when a teacher changes the student.
     */
    ArrayList<KRMember> savedRecipiensts = new ArrayList<>();
    /**
     * Student the request is about. It stays null until one is chosen or prefilled, and checkValid
     * refuses to enable sending while it is null.
     */
    KRStudent savedStudent = null;
    private ConstraintLayout clMyAvailabilities;
    private ConstraintLayout clChoosedAppointmentContainer;
    private SingleSpinnerSearch edtAvailabilityDetailsAbout;
    private MultiSpinnerSearch edtAvailabilityDetailsWith;
    private EditText edtAvailabilityDetailsReason;
    private EditText edtAvailabilityDetailsComment;
    private EditText edtChoosedAvailabilityComment;
    private CardView viewWith;
    private CardView commentContainer;
    private CardView cardCancelationInfo;
    private EditText edtCancel;
    private TextView txtDateCancel;
    private KRColorImageView imgNewRequestStatus;
    private RecyclerView listAvailabilities;
    private KRAvailabilitiesExpandableAdapter adapter;
    private Button btnAddAvailabilities;
    private Button btnConfirmAppointment;
    private TextView txtAddAvailabilities;
    private KRColorImageView imgAddAvailabilities;
    private TextView txtShowMoreAvailabilities;
    private TextView txtAvailabilityMy;
    private TextView txtSendAppointment;
    private KRColorImageView imgChoosedAvailabilityEdit;
    private TextView lblNoAvailableDesc;
    private ConstraintLayout clEmptyAlvailabilities;
    private TextView txtChoosedAppointmentDate;
    private TextView txtChoosedAppointmentTime;
    private TextView txtStatus;
    private FrameLayout requestViewBadge;
    private LinearLayout llRequestStatus;
    /**
     * Stops loadMore from starting a second fetch while one is running. Both callbacks of every
     * fetch, and the no-fetch branch, reset it.
     */
    private boolean isLoading = false;
    private boolean isChooseAppointment;
    private boolean isSuggestDateAppointment;
    private boolean isDetails;
    /**
     * Start of the availability window used in loadMore. It is fixed when the activity object is
     * created, so every reload uses the same window.
     */
    private Date date = new Date();
    /**
     * Window bounds passed to klass.getAvailabilities: minDate equals date, and maxDate is 360
     * days after it.
     */
    private Date minDate;
    private Date maxDate;
    private Date fromDate = null;
    private Date toDate = null;

    /**
     * True while the adapter reports more availabilities to reveal. It is updated from
     * adapter.showMoreAvailabilities on each "show more" tap, and decides whether that link shows
     * more dates, becomes the parent's "another date" action, or is hidden.
     */
    private boolean loadMore = true;
    /**
     * Taken from the intent and passed only to the adapter. Every other role check in this class
     * uses klass.getMember().isParent() instead.
     */
    private boolean isParent;

    /**
     * Availability the user tapped in the list. It is cleared by the edit icon and by any
     * recipient change, so a stale date is never sent for a different teacher.
     */
    private KRAvailability selectedAvailability;
    /**
     * Starts as a blank request, so that without a "requestID" extra every isNew() branch treats
     * the screen as a new request.
     */
    private KRRequest request = new KRRequest();
    private KRKlass klass;

    /**
     * List shown by the adapter. loadMore replaces it, the add dialog appends "temp" entries to
     * it, and adapter delete callbacks remove from it.
     */
    private ArrayList<KRAvailability> dataAvailabilities = new ArrayList<>();
    private String teacherID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_create_request);

        // Views are bound only at the end of the asynchronous chain started here, so nothing may
        // touch the view fields before initUI runs.
        this.initVariable();
    }


    public void initVariable() {
        // Each mode flag defaults to false when its extra is absent.
        isParent = getIntent().getBooleanExtra("isParent", false);
        isChooseAppointment = getIntent().getBooleanExtra("isChooseAppointment", false);
        isSuggestDateAppointment = getIntent().getBooleanExtra("isSuggestDateAppointment", false);
        isDetails = getIntent().getBooleanExtra("isDetails", false);
        String strKlassID = getIntent().getStringExtra("klassID");

        // Tries the cached klass map first. On a miss it fetches the klass list and looks again,
        // and if the klass is still missing the screen is closed, because the rest of the setup
        // dereferences klass.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        onBack();
                        return;
                    }
                    _initAfter();
                }

                @Override
                public void onError(KRException error) {
                    // A failed fetch shows the error, and the screen is left only after the alert
                    // is dismissed.
                    MessageDialog.showAlertMsg(KRAppointmentRequestActivity.this, getString(R.string.str_title_error),
                            error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBack();
                                }
                            });
                }
            });
        } else {
            _initAfter();
        }
    }

    public void _initAfter() {
        // Without a "requestID" extra the blank request from the field stays in place and the
        // screen opens in new-request mode.
        if (getIntent().hasExtra("requestID")) {
            request = klass.getRequests().get(getIntent().getStringExtra("requestID"));
            // The "reload" extra forces a fresh server copy even when the request is cached. A
            // cache miss also triggers the load.
            if (getIntent().hasExtra("reload") || request == null) {
                klass.loadRequest(getIntent().getStringExtra("requestID"), new KRApiHandler<KRRequest>() {
                    @Override
                    public void onSuccess(KRRequest data) {
                        request = data;
                        initUI();
                    }

                    @Override
                    public void onError(KRException error) {
                        MessageDialog.showAlertMsg(KRAppointmentRequestActivity.this, getString(R.string.str_title_error),
                                error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBack();
                                    }
                                });

                    }
                });
            } else {
                initUI();
            }
        } else {
            initUI();
        }
    }

    public void initUI() {
        // All view lookups must finish before updateUI, which touches nearly every one of these
        // fields.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        edtAvailabilityDetailsAbout = findViewById(R.id.edt_availability_details_about);
        edtAvailabilityDetailsWith = findViewById(R.id.edt_availability_details_with);
        edtAvailabilityDetailsReason = findViewById(R.id.edt_availability_details_reason);
        edtAvailabilityDetailsComment = findViewById(R.id.edt_availability_details_comment);
        commentContainer = findViewById(R.id.edt_availability_details_comment_container);
        imgNewRequestStatus = findViewById(R.id.img_new_request_status);
        viewWith = findViewById(R.id.edt_availability_details_with_container);
        listAvailabilities = findViewById(R.id.recyclerView);
        clEmptyAlvailabilities = findViewById(R.id.cl_empty_availibilities);
        btnAddAvailabilities = findViewById(R.id.btn_add_availabilities);
        txtAddAvailabilities = findViewById(R.id.txt_add_availability);
        imgAddAvailabilities = findViewById(R.id.img_add_availability);
        txtShowMoreAvailabilities = findViewById(R.id.txt_show_more_availabilities);
        txtAvailabilityMy = findViewById(R.id.txt_availability_my);
        txtSendAppointment = findViewById(R.id.txt_send_appointment);
        lblNoAvailableDesc = findViewById(R.id.lblNoAvailableDesc);
        txtChoosedAppointmentDate = findViewById(R.id.txt_choosed_appointment_date);
        txtChoosedAppointmentTime = findViewById(R.id.txt_choosed_appointment_time);
        edtChoosedAvailabilityComment = findViewById(R.id.edt_choosed_availability_comment);
        imgChoosedAvailabilityEdit = findViewById(R.id.img_choosed_appointment_edit);
        btnConfirmAppointment = findViewById(R.id.btn_confirm_appointment);
        clChoosedAppointmentContainer = findViewById(R.id.cl_choosed_apointment_container);
        clMyAvailabilities = findViewById(R.id.cl_my_availabilities);
        txtStatus = findViewById(R.id.txtStatus);
        requestViewBadge = findViewById(R.id.viewBadge);
        llRequestStatus = findViewById(R.id.ll_request_status);
        cardCancelationInfo = findViewById(R.id.card_cancelation_info);
        edtCancel = findViewById(R.id.edtCancel);
        txtDateCancel = findViewById(R.id.txtDateCancel);
        this.updateUI();
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.appointments_request);
        edtAvailabilityDetailsWith.setFocusable(false);
        edtAvailabilityDetailsAbout.setFocusable(false);

        edtAvailabilityDetailsReason.clearFocus();

        clEmptyAlvailabilities.setVisibility(View.GONE);

        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(this::onBack);

        // Re-runs checkValid after every edit, so the send control follows whether the reason text
        // is empty.
        edtAvailabilityDetailsReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
            }
        });

        // A parent picks from a teacher's offered dates, so the add button becomes a send action.
        // A teacher's add controls open the dialog for creating availabilities.
        if (klass.getMember().isParent()) {
            lblNoAvailableDesc.setText(getString(R.string.oops_no_avail_added));
            txtAddAvailabilities.setVisibility(View.GONE);
            imgAddAvailabilities.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.icon_check));
            // A new request shows the suggest label and an existing one shows the
            // request-availability label, and both labels send through requestAppointment.
            btnAddAvailabilities.setText(this.request.isNew() ? R.string.btn_suggest_appt : R.string.btn_request_avail);
            btnAddAvailabilities.setOnClickListener(view -> requestAppointment());
        } else {
            btnAddAvailabilities.setText(R.string.lbl_add_availability);
            txtAddAvailabilities.setOnClickListener(view -> showAddAvealibilityBottomDialog());
            imgAddAvailabilities.setOnClickListener(view -> showAddAvealibilityBottomDialog());
            btnAddAvailabilities.setOnClickListener(view -> showAddAvealibilityBottomDialog());
            lblNoAvailableDesc.setText(getString(R.string.no_availability_added_description));
        }

        txtSendAppointment.setOnClickListener(view -> requestAppointment());
        listAvailabilities.setLayoutManager(new VerticalMenuLayoutManager(this));
        // The edit icon leaves the chosen-date card and goes back to the list. It drops the
        // selection, so validity and visibility are recomputed.
        imgChoosedAvailabilityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAvailabilities.setVisibility(View.VISIBLE);
                txtShowMoreAvailabilities.setVisibility(View.VISIBLE);
                clChoosedAppointmentContainer.setVisibility(View.GONE);
                selectedAvailability = null;
                checkValid();
                showEmptyAlailabilities();
            }
        });

        btnConfirmAppointment.setOnClickListener(view -> requestAppointment());

        if (klass.getMember().isParent()) {
            txtAvailabilityMy.setText(R.string.request_action_choose);
        } else {
            txtAvailabilityMy.setText(R.string.my_avail);
        }

        this.initRecyclerAdapter();

        // For an existing request the student is the first ID in request.getStudents(), used only
        // if the klass knows it. Recipients are kept only when their IDs are klass members.
        // Reason, student and recipients are then locked.
        if (!this.request.isNew()) {
            if (klass.getStudents().containsKey(this.request.getStudents().get(0))) {
                this.savedStudent = klass.getStudents().get(this.request.getStudents().get(0));
            }
            for (String id : this.request.getRecipients()) {
                if (klass.getMembers().containsKey(id)) {
                    this.savedRecipiensts.add(klass.getMembers().get(id));
                }
            }
            this.edtAvailabilityDetailsReason.setText(this.request.getText());
            this.edtAvailabilityDetailsComment.setText(this.request.getResponse());
            String participants;
            if (this.request.isRecipient()) {
                participants = this.request.getUser().getFullname();
            } else if (this.savedRecipiensts != null) {
                participants = TextUtils.join(", ", this.savedRecipiensts.toArray());
            }
            this.edtAvailabilityDetailsReason.setEnabled(false);
            this.edtAvailabilityDetailsWith.setEnabled(false);
            this.edtAvailabilityDetailsAbout.setEnabled(false);
        }
        // Runs after savedStudent and savedRecipiensts are prefilled so the preselection reflects
        // them. The student spinner comes first because the teacher's recipient candidates depend
        // on the student.
        this._setStudentSpinner();
        this._setRecipientsSpinner();
        this.checkValid();
        this.showEmptyAlailabilities();
        // Fetches availabilities last, once the spinners have set the recipients the fetch depends
        // on.
        this.loadMore();
    }


    private void onBack() {
        NavigationContoller.getInstance().dismiss(this.navigationName, this);
    }

    /**
     * Builds the "about" spinner. In a new request a parent sees only their own children, found
     * through the keys of the member's students map, while a teacher sees every klass student. An
     * existing request shows only the saved student.
     */
    private void _setStudentSpinner() {
        List<KeyPairBoolData> spinnerItems = new ArrayList<>();
        ArrayList<KRStudent> tmpStudents = new ArrayList<>();
        if (this.request.isNew()) {
            if (klass.getMember().isParent()) {
                for (String id : klass.getMember().getStudents().keySet()) {
                    tmpStudents.add(klass.getStudents().get(id));
                }
                this.edtAvailabilityDetailsAbout.setSpinnerTitle(this.getString(R.string.choose_student));
            } else {
                tmpStudents = new ArrayList<>(klass.getStudents().values());
                this.edtAvailabilityDetailsAbout.setSpinnerTitle(this.getString(R.string.choose_student));
            }
        } else if (this.savedStudent != null) {
            tmpStudents.add(this.savedStudent);
        }
        // Sorted by last name, case-insensitively, before IDs are given, so each item ID is its
        // position after sorting.
        Collections.sort(tmpStudents, (t1, t2) -> t1.getLastName().compareToIgnoreCase(t2.getLastName()));
        int index = 0;
        for (KRStudent m : tmpStudents) {
            KeyPairBoolData spinnerItem = new KeyPairBoolData();
            spinnerItem.setId(index++);
            spinnerItem.setName(m.getFullName());
            // Because && binds tighter than ||, every item is preselected for an existing request.
            // In a new request only the item whose ID matches savedStudent is preselected.
            spinnerItem.setSelected(!this.request.isNew() || this.savedStudent != null && m.getId().equalsIgnoreCase(this.savedStudent.getId()));
            spinnerItem.setObject(m);
            spinnerItems.add(spinnerItem);
        }

        this.edtAvailabilityDetailsAbout.setCorollableRows(false);
        // The last selected item wins. For a teacher, changing the student empties the recipients
        // and rebuilds the "with" spinner, because candidate parents are the active members linked
        // to that student.
        this.edtAvailabilityDetailsAbout.setItems(spinnerItems, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                KRAppointmentRequestActivity.this.savedStudent = null;
                for (KeyPairBoolData item : items) {
                    if (item.isSelected()) {
                        KRAppointmentRequestActivity.this.savedStudent = (KRStudent) item.getObject();
                    }
                }
                if (!klass.getMember().isParent()) {
                    KRAppointmentRequestActivity.this.savedRecipiensts.clear();
                    KRAppointmentRequestActivity.this._setRecipientsSpinner();
                }
                KRAppointmentRequestActivity.this.checkValid();
            }
        });

    }

    /**
     * Builds the "with" spinner. A parent picks one teacher or admin, a teacher picks among the
     * active members whose students include savedStudent, and an existing request shows its saved
     * recipients.
     */
    private void _setRecipientsSpinner() {
        List<KeyPairBoolData> spinnerItems = new ArrayList<>();
        ArrayList<KRMember> tmpRecipients = new ArrayList<>();
        if (this.request.isNew()) {
            if (klass.getMember().isParent()) {
                tmpRecipients = klass.getTeachersAdmin();
                this.edtAvailabilityDetailsWith.setSpinnerTitle(this.getString(R.string.choose_teacher));
                this.edtAvailabilityDetailsWith.setSingle(true);
            } else {
                // With no student chosen the teacher's candidate list stays empty.
                if (this.savedStudent != null) {
                    for (KRMember recipient : klass.getActiveMembers().values()) {
                        if (recipient.getStudents().containsKey(this.savedStudent.getId())) {
                            tmpRecipients.add(recipient);
                        }
                    }
                }
                this.edtAvailabilityDetailsWith.setSpinnerTitle(this.getString(R.string.choose_parents));
            }
        } else {
            // This is the same list object as savedRecipiensts, so the sort below reorders
            // savedRecipiensts in place.
            tmpRecipients = this.savedRecipiensts;
        }
        this.edtAvailabilityDetailsWith.setCorollableRows(false);
        Collections.sort(tmpRecipients, (t1, t2) -> t1.getUser().getLastName().compareToIgnoreCase(t2.getUser().getLastName()));
        int index = 0;
        for (KRMember m : tmpRecipients) {
            KeyPairBoolData spinnerItem = new KeyPairBoolData();
            spinnerItem.setId(index++);
            spinnerItem.setName(m.getUser().getFullname());
            // In an existing request every recipient item is preselected.
            spinnerItem.setSelected(this.savedRecipiensts.contains(m.getId()) || !this.request.isNew());
            spinnerItem.setObject(m);
            spinnerItems.add(spinnerItem);
        }

        // A new recipient choice rebuilds the recipient list and clears the picked date. It then
        // reloads availabilities, because a parent's fetch uses the first recipient's ID.
        this.edtAvailabilityDetailsWith.setItems(spinnerItems, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                KRAppointmentRequestActivity.this.savedRecipiensts.clear();
                for (KeyPairBoolData item : items) {
                    if (item.isSelected()) {
                        KRAppointmentRequestActivity.this.savedRecipiensts.add((KRMember) item.getObject());
                    }
                }
                KRAppointmentRequestActivity.this.selectedAvailability = null;
                KRAppointmentRequestActivity.this.checkValid();
                KRAppointmentRequestActivity.this.loadMore();
            }
        });
    }

    /**
     * Loads the availabilities for the current mode under a progress dialog. Every path closes the
     * dialog and resets isLoading.
     */
    private void loadMore() {
        if (!this.isLoading) {
            this.isLoading = true;
            ProgressDlg.showProcess(KRAppointmentRequestActivity.this, null);
            if (this.request.isNew()) {
                // A parent with a chosen teacher gets that teacher's availabilities from date
                // through 360 days later. For example, a date of 1 March gives a window ending
                // about 360 days on. Adding 0 days leaves minDate equal to date.
                if (klass.getMember().isParent() && this.savedRecipiensts.size() > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(this.date);
                    cal.add(Calendar.DATE, 0);
                    this.minDate = cal.getTime();
                    cal.setTime(this.date);
                    cal.add(Calendar.DATE, 360);
                    this.maxDate = cal.getTime();
                    klass.getAvailabilities(this.savedRecipiensts.get(0).getId(), this.minDate, this.maxDate, this.request.getId(), new KRApiHandler<ArrayList<KRAvailability>>() {
                        @Override
                        public void onSuccess(ArrayList<KRAvailability> data) {
                            KRAppointmentRequestActivity.this.isLoading = false;
                            ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                            KRAppointmentRequestActivity.this.dataAvailabilities = data;
                            KRAppointmentRequestActivity.this.reloadData();
                        }

                        @Override
                        public void onError(KRException error) {
                            KRAppointmentRequestActivity.this.isLoading = false;
                            ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                            MessageDialog.showErrorAlert(KRAppointmentRequestActivity.this, error);
                        }
                    });
                } else {
                    // Nothing is fetched here, so the current list is kept and only the screen is
                    // refreshed.
                    KRAppointmentRequestActivity.this.isLoading = false;
                    ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                    KRAppointmentRequestActivity.this.reloadData();
                }
            } else {
                // An existing request loads the availabilities attached to it.
                this.request.getAvailabilities(new KRApiHandler<ArrayList<KRAvailability>>() {
                    @Override
                    public void onSuccess(ArrayList<KRAvailability> data) {
                        KRAppointmentRequestActivity.this.isLoading = false;
                        ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                        KRAppointmentRequestActivity.this.dataAvailabilities = new ArrayList<>();
                        for (KRAvailability a : data) {
                            // When a teacher views a request awaiting response, each returned
                            // availability loses its ID and is marked "temp". getSuggestedTimes
                            // then resends them with any new ones on confirm.
                            if (request.getStatus() == KRRequestStatus.awaitingresponse
                                    && !request.isParent()) {
                                a.setId(null);
                                a.setRequestID("temp");
                            }
                            KRAppointmentRequestActivity.this.dataAvailabilities.add(a);
                        }
                        KRAppointmentRequestActivity.this.reloadData();
                    }

                    @Override
                    public void onError(KRException error) {
                        KRAppointmentRequestActivity.this.isLoading = false;
                        ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                        MessageDialog.showErrorAlert(KRAppointmentRequestActivity.this, error);
                    }
                });
            }
        }
    }

    /**
     * Visibility is recomputed before the adapter receives the list, so the empty state and the
     * list agree after a reload.
     */
    private void reloadData() {
        this.showEmptyAlailabilities();
        this.adapter.setDataAvailabilities(this.dataAvailabilities);
    }

    /**
     * Asks for confirmation, then sends the action that fits the request. The message and the
     * action are chosen by the same branches on new or existing request, role and status.
     */
    private void requestAppointment() {
        // The message stays empty when no branch applies, for example a parent on a request that
        // is not awaiting response.
        String msg = "";
        if (!request.isNew()) {
            if (this.request.isParent()) {
                if (this.request.getStatus() == KRRequestStatus.awaitingresponse) {
                    msg = this.selectedAvailability != null ? getString(R.string.confirm_appt) : getString(R.string.ask_more_dates);
                }
            } else {
                if (this.request.getStatus() == KRRequestStatus.pending || this.request.getStatus() == KRRequestStatus.awaitingresponse ) {
                    msg = getString(R.string.send_avails);
                }
            }
        } else {
            msg = getString(R.string.request_appt);
            if (klass.getMember().isParent()) {
                // A parent who has dates to pick from but picked none is asking for more dates.
                if (this.dataAvailabilities.size() > 0 && this.selectedAvailability == null) {
                    msg = getString(R.string.ask_more_dates);
                }
            }
        }
        // Only the positive button acts, and the negative listener does nothing.
        MessageDialog.showAlertMsg(this, getString(R.string.app_name), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDlg.showProcess(KRAppointmentRequestActivity.this, null);

                if (!request.isNew()) {
                    if (KRAppointmentRequestActivity.this.request.isParent()) {
                        if (KRAppointmentRequestActivity.this.request.getStatus() == KRRequestStatus.awaitingresponse) {
                            // A parent who picked a date confirms it with the optional comment,
                            // then sees the success sheet.
                            if (KRAppointmentRequestActivity.this.selectedAvailability != null) {
                                KRAppointmentRequestActivity.this.request.setAvailabilityID(KRAppointmentRequestActivity.this.selectedAvailability.getId());
                                KRAppointmentRequestActivity.this.request.setResponse(KRAppointmentRequestActivity.this.edtAvailabilityDetailsComment.getText().toString());
                                KRAppointmentRequestActivity.this.request.confirmDate(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                                        KRAppointmentRequestActivity.this.showMessageBottomDialog();
                                    }

                                    @Override
                                    public void onError(KRException error) {
                                        ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                                        MessageDialog.showErrorAlert(KRAppointmentRequestActivity.this, error);
                                    }
                                });
                            } else {
                                // With no date picked, the parent's comment goes with suggestDate
                                // and the screen closes on success.
                                KRAppointmentRequestActivity.this.request.setResponse(KRAppointmentRequestActivity.this.edtAvailabilityDetailsComment.getText().toString());
                                KRAppointmentRequestActivity.this.request.suggestDate(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                                        KRAppointmentRequestActivity.this.closeRequest();
                                    }

                                    @Override
                                    public void onError(KRException error) {
                                        ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                                        MessageDialog.showErrorAlert(KRAppointmentRequestActivity.this, error);
                                    }
                                });
                            }
                        } else {
                            // Any other status leaves nothing to send, so only the progress dialog
                            // is closed.
                            ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                        }
                    } else {
                        // A teacher on a pending or awaiting request confirms with every "temp"
                        // availability attached as a suggested time.
                        if (KRAppointmentRequestActivity.this.request.getStatus() == KRRequestStatus.pending || KRAppointmentRequestActivity.this.request.getStatus() == KRRequestStatus.awaitingresponse) {
                            KRAppointmentRequestActivity.this.request.setSuggestedTime(getSuggestedTimes());
                            KRAppointmentRequestActivity.this.request.confirm(KRAppointmentRequestActivity.this.edtAvailabilityDetailsComment.getText().toString(), new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                                    KRAppointmentRequestActivity.this.closeRequest();
                                }

                                @Override
                                public void onError(KRException error) {
                                    ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                                    MessageDialog.showErrorAlert(KRAppointmentRequestActivity.this, error);
                                }
                            });
                        } else {
                            ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                        }
                    }
                } else {
                    // A new request is built from the spinner choices and the reason text, using
                    // IDs only.
                    ArrayList<String> students = new ArrayList<>();
                    ArrayList<String> recipiensts = new ArrayList<>();
                    // Requires a chosen student; checkValid() enables the send control, the
                    // suggest button and the "another date" link only once one is set.
                    students.add(KRAppointmentRequestActivity.this.savedStudent.getId());
                    for (KRMember m : KRAppointmentRequestActivity.this.savedRecipiensts) {
                        recipiensts.add(m.getId());
                    }
                    KRAppointmentRequestActivity.this.request.setKlassID(klass.getId());
                    KRAppointmentRequestActivity.this.request.setStudents(students);
                    KRAppointmentRequestActivity.this.request.setRecipients(recipiensts);
                    KRAppointmentRequestActivity.this.request.setText(KRAppointmentRequestActivity.this.edtAvailabilityDetailsReason.getText().toString());
                    KRAppointmentRequestActivity.this.request.setType(KRRequestType.appointment);
                    // The availability ID is set only when a date was picked, so a parent without
                    // one sends a bare request.
                    if (KRAppointmentRequestActivity.this.selectedAvailability != null) {
                        KRAppointmentRequestActivity.this.request.setAvailabilityID(KRAppointmentRequestActivity.this.selectedAvailability.getId());
                    }
                    // The teacher's locally added "temp" entries go out as suggested times, and
                    // for a parent this list is usually empty.
                    KRAppointmentRequestActivity.this.request.setSuggestedTime(getSuggestedTimes());
                    KRAppointmentRequestActivity.this.request.send(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                            KRAppointmentRequestActivity.this.showMessageBottomDialog();
                        }

                        @Override
                        public void onError(KRException error) {
                            ProgressDlg.closeprocess(KRAppointmentRequestActivity.this);
                            MessageDialog.showErrorAlert(KRAppointmentRequestActivity.this, error);
                        }
                    });
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


    }

    /**
     * Every successful path except the success sheet leaves the screen through here.
     */
    private void closeRequest() {
        this.onBack();
    }

    private void addAvailsToModel() {
    }

    private void addAvailsToDatesModel(KRAvailability item) {

    }

    /**
     * Returns, in list order, the entries whose request ID equals "temp" ignoring case. For
     * example, two loaded entries and one added in the dialog give a list of one.
     */
    private ArrayList<KRAvailability> getSuggestedTimes() {
        ArrayList<KRAvailability> suggestedTimes = new ArrayList<>();
        // Availabilities added locally and not yet saved carry the "temp" request ID
        for (KRAvailability a : this.dataAvailabilities) {
            if ("temp".equalsIgnoreCase(a.getRequestID())) {
                suggestedTimes.add(a);
            }
        }
        return suggestedTimes;
    }

    /**
     * Creates a fresh adapter and replaces the old one. Its callbacks route a time tap to
     * setChoosedAvailability, a delete to list removal and redraw, and an add to the dialog
     * prefilled with that availability.
     */
    private void initRecyclerAdapter() {
        adapter = new KRAvailabilitiesExpandableAdapter(this.isParent, this.getSupportFragmentManager(), this.klass);
        listAvailabilities.setAdapter(adapter);

        adapter.setOnTimeButtonCLickedListener(new KRAvailabilitiesExpandableAdapter.OnAdaptersButtonsClickListener() {
            @Override
            public void onTimeSelectButtonCLicked(KRAvailability a) {
                KRAppointmentRequestActivity.this.setChoosedAvailability(a);
            }

            @Override
            public void onDeleteAvail(KRAvailability a) {
                // Removal uses the list's equals lookup, and reloadData then pushes the shortened
                // list to the adapter.
                KRAppointmentRequestActivity.this.dataAvailabilities.remove(a);
                reloadData();
            }

            @Override
            public void onNewAvailsAddListener(KRAvailability a) {
                KRAppointmentRequestActivity.this.showAddAvealibilityBottomDialog(a);

            }
        });
    }

    /**
     * Fills the chosen-date card with the short date, the 24-hour start time and the duration
     * through the short_d_minutes resource. For example, a start of 14:30 lasting 45 minutes shows
     * 14:30 followed by the formatted 45 in brackets.
     */
    private void setChoosedAvailability(KRAvailability a) {
        this.selectedAvailability = a;
        this.txtChoosedAppointmentDate.setText(DateUtil.convertDateToShortPrettyString(
                this,
                a.getStartDate()
        ));
        this.txtChoosedAppointmentTime.setText(String.format("%s (%s)",DateUtil.convertTimeToString24H(this, a.getStartDate()),
                getString(R.string.short_d_minutes,a.getDuration())));
        this.showEmptyAlailabilities();
        this.checkValid();
    }

    /**
     * Recomputes which of three states shows: the empty placeholder, the availability list, or the
     * chosen-date card. It always ends in checkValid.
     */
    private void showEmptyAlailabilities() {
        // The card is hidden first and shown again below only when an availability is chosen.
        this.clChoosedAppointmentContainer.setVisibility(View.GONE);
        this.edtAvailabilityDetailsComment.setEnabled(false);
        // Only the recipient of an existing request may write a comment. Otherwise the comment box
        // is read-only and appears only when the request already has a response.
        if (this.request.isRecipient() && !this.request.isNew()) {
            this.commentContainer.setVisibility(View.VISIBLE);
            this.edtAvailabilityDetailsComment.setEnabled(true);
        } else {
            this.commentContainer.setVisibility(TextUtil.isNullOrEmpty(this.request.getResponse()) ? View.GONE : View.VISIBLE);
        }
        // An empty list shows the placeholder and hides the list and every add or show-more link.
        if (this.dataAvailabilities.size() == 0) {

            this.clEmptyAlvailabilities.setVisibility(View.VISIBLE);
            this.listAvailabilities.setVisibility(View.GONE);
            this.txtAddAvailabilities.setVisibility(View.GONE);
            this.imgAddAvailabilities.setVisibility(View.GONE);
            this.txtShowMoreAvailabilities.setVisibility(View.GONE);
        } else {
            // A teacher also gets the calendar-icon add link once there are dates.
            if (!klass.getMember().isParent()) {
                this.txtAddAvailabilities.setVisibility(View.VISIBLE);
                this.imgAddAvailabilities.setVisibility(View.VISIBLE);
                this.imgAddAvailabilities.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_calendar));
                this.imgAddAvailabilities.setImgColor(ContextCompat.getColor(this, R.color.krPrimary));
            }
            // With a date chosen the card replaces the list. The confirm button appears only for
            // an existing request, because a new one is sent through the send control.
            if (this.selectedAvailability != null) {
                this.listAvailabilities.setVisibility(View.GONE);
                this.txtShowMoreAvailabilities.setVisibility(View.GONE);
                this.clChoosedAppointmentContainer.setVisibility(View.VISIBLE);
                if (this.request.isNew()) {
                    this.btnConfirmAppointment.setVisibility(View.GONE);
                } else {
                    this.btnConfirmAppointment.setVisibility(View.VISIBLE);
                }
            } else {
                this.clEmptyAlvailabilities.setVisibility(View.GONE);
                this.listAvailabilities.setVisibility(View.VISIBLE);
                this.imgAddAvailabilities.setVisibility(View.VISIBLE);
                this.clMyAvailabilities.setVisibility(View.VISIBLE);
                // While the adapter reports more dates, the link reveals them, and its returned
                // flag decides on the next pass whether the link stays.
                if (this.loadMore) {
                    this.txtShowMoreAvailabilities.setVisibility(View.VISIBLE);

                    this.txtShowMoreAvailabilities.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KRAppointmentRequestActivity.this.loadMore = KRAppointmentRequestActivity.this.adapter.showMoreAvailabilities();
                            KRAppointmentRequestActivity.this.showEmptyAlailabilities();
                        }
                    });
                } else if (klass.getMember().isParent()) {
                    this.txtShowMoreAvailabilities.setVisibility(View.VISIBLE);
                    this.txtShowMoreAvailabilities.setText(R.string.appointments_request_another_date);
                    this.txtShowMoreAvailabilities.setOnClickListener(view -> requestAppointment());
                } else {
                    this.txtShowMoreAvailabilities.setVisibility(View.GONE);
                }
            }
        }
        this.checkValid();
    }

    private void showAddAvealibilityBottomDialog() {
        showAddAvealibilityBottomDialog(null);
    }

    /**
     * Opens the availability dialog. A null argument starts a new entry at the current time, and
     * otherwise the dialog is prefilled from the given availability.
     */
    private void showAddAvealibilityBottomDialog(KRAvailability availability) {
        KRBottomDialogAddAvailabilityFragment bottomSheetDialog = new KRBottomDialogAddAvailabilityFragment();

        if (availability == null) {
            // The default length is the stored "av_duration" minutes, or 60 when none is stored,
            // converted to milliseconds. For example, 60 gives 3,600,000.
            bottomSheetDialog.setDate(
                    new Date(),
                    new Duration(Integer.parseInt(KRUtils.getObjectForKey("av_duration", "60")) * 60 * 1000)
            );
        } else {
            bottomSheetDialog.setAvailability(availability);
        }
        bottomSheetDialog.showNow(getSupportFragmentManager(), "new bottom sheet dialog");
        // The listener is set after showNow. On confirm it builds a local "temp" availability for
        // this klass, with the day and start both set to startDate.
        bottomSheetDialog.setOnModalDialogButtonClickListener((startDate, toDate, privateAvailability, withRepetition, withYearEnd, days, toRecuringDate) -> {
            DateTime d1 = new DateTime(startDate);
            DateTime d2 = new DateTime(toDate);

            KRAvailability v = new KRAvailability();
            v.setRequestID("temp");
            v.setKlassID(klass.getId());
            v.setDay(startDate);
            v.setStartDate(startDate);
            v.setEndDate(toDate);
            // The length is in whole minutes between start and end, for example 10:00 to 10:45
            // gives 45. It is stored as the next default for new entries.
            v.setDuration(Minutes.minutesBetween(d1, d2).getMinutes());

            KRUtils.setObjectForKey("av_duration", String.valueOf(v.getDuration()));

            // The entry is only local until requestAppointment sends it through getSuggestedTimes.
            this.dataAvailabilities.add(v);
            this.reloadData();
            bottomSheetDialog.dismiss();
        });
    }

    /**
     * Rebuilds the adapter, then recomputes visibility and validity.
     */
    private void addAvailabilitiesToAdapter() {
        this.initRecyclerAdapter();
        this.showEmptyAlailabilities();
        this.checkValid();
    }

    /**
     * Shows the success sheet and closes the screen when its button is tapped.
     */
    private void showMessageBottomDialog() {
        // Names the request's author when the current user is a recipient, and otherwise joins the
        // recipients with ", " using each member's string form.
        String participants = "";
        if (this.request.isRecipient()) {
            participants = this.request.getUser().getFullname();
        } else if (this.savedRecipiensts != null) {
            participants = TextUtils.join(", ", this.savedRecipiensts.toArray());
        }
        // A time of 0 is passed when no date was picked, and otherwise the chosen start in epoch
        // milliseconds.
        KRBottomMessageDialogFragment bottomSheetDialog = KRBottomMessageDialogFragment.newInstance(
                getString(R.string.str_appointment_request_sent),
                getString(R.string.str_appointment_request_description, participants, this.savedStudent),
                getString(R.string.lbl_ok_got_it), R.drawable.ic_confirmed,
                this.selectedAvailability == null ? 0 : this.selectedAvailability.getStartDate().getTime());
        bottomSheetDialog.setOnButtonClickedListener(new KRBottomMessageDialogFragment.OnButtonClickedListener() {
            @Override
            public void onButtonClicked() {
                KRAppointmentRequestActivity.this.closeRequest();
            }
        });
        bottomSheetDialog.show(getSupportFragmentManager(), "new bottom message dialog");
    }

    /**
     * Resets the send control to disabled and gray, then turns it on only when the rules below
     * hold. Many paths call this, so it must stay free of side effects beyond the views.
     */
    private void checkValid() {
        this.txtSendAppointment.setEnabled(false);
        this.txtSendAppointment.setTextColor(Color.GRAY);
        // The "with" card stays hidden until a student is chosen, because a teacher's recipient
        // candidates come from the student.
        this.viewWith.setVisibility(this.savedStudent == null ? View.GONE : View.VISIBLE);
        this.imgNewRequestStatus.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.icon_check_on));
        // The send control is hidden while there are no availabilities.
        this.txtSendAppointment.setVisibility(this.dataAvailabilities.size() == 0 ? View.GONE : View.VISIBLE);

        // For a parent the add icon shows the "on" check until a date is picked.
        if (klass.getMember().isParent()) {
            imgAddAvailabilities.setImageDrawable(this.selectedAvailability == null ?
                    ContextCompat.getDrawable(this,
                            R.drawable.icon_check_on) :
                    ContextCompat.getDrawable(this,
                            R.drawable.icon_check));
        }

        // student, recipients and a non-empty reason are required
        boolean valid = this.savedStudent != null && this.savedRecipiensts.size() > 0 &&
                !TextUtil.isNullOrEmpty(this.edtAvailabilityDetailsReason.getText().toString());
        // The availabilities section appears only once the required fields are filled.
        if (valid) {
            this.clMyAvailabilities.setVisibility(View.VISIBLE);
            this.imgNewRequestStatus.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.icon_check));
            // A teacher may send as soon as the fields are valid, while a parent must also pick a
            // date.
            if ((this.selectedAvailability != null && klass.getMember().isParent()) || !klass.getMember().isParent()) {
                this.txtSendAppointment.setEnabled(true);
                this.txtSendAppointment.setTextColor(Color.WHITE);

            }
        } else {
            this.clMyAvailabilities.setVisibility(View.GONE);
        }

        if (klass.getMember().isParent()) {
            // On a request awaiting response, a parent acts through the confirm button or the
            // "another date" link, so the send control is hidden.
            if (this.request.getStatus() == KRRequestStatus.awaitingresponse) {
                this.txtSendAppointment.setVisibility(View.GONE);
            }
            // On a new request the suggest button and the "another date" link send it too, so
            // they need the same fields ("show more" only lists more dates).
            this.btnAddAvailabilities.setEnabled(valid || !this.request.isNew());
            this.txtShowMoreAvailabilities.setEnabled(valid || !this.request.isNew() || this.loadMore);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        // Events are passed on unchanged to the base activity.
        super.onKREvent(event, data);
    }

}

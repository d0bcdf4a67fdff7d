/*
 * Shows a form for creating or editing a request tied to one klass, then sends it through the
 * client SDK. initVariables binds the views and finds the klass in the client's cache, fetching
 * the klass list first if it is not cached. _initAfter loads the existing request when an id is
 * passed, and only then does initUI wire up the widgets, so klass and request must both be set
 * before initUI runs. The current form values live in the saved* fields. Widget callbacks update
 * those fields, checkValid shows or hides the submit button from them, and saveRequest copies them
 * into a fresh KRRequest to send.
 */
package co.velvovex.klassroom.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.edit_text.FloatLabeledEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class KRRequestFormActivity extends BaseActivity
{
    /**
     * Filled from KRClient's cache, or after the klass list is fetched; it stays null until then,
     * and initUI and saveRequest dereference it.
     */
    KRKlass klass;
    EditText txtRequestDescription;
    ArrayList<KRRequestType> types;
    FloatLabeledEditText viewRequestStart;
    FloatLabeledEditText viewRequestEnd;
    Spinner txtRequestType;
    MultiSpinnerSearch txtRequestRecipients, txtRequestStudents;
    DoubleHintEditText txtRequestStart, txtRequestEnd;
    ImageView imgRequestIcon;
    /**
     * Null means the user has not picked that date yet; checkValid relies on null to decide
     * whether the submit button shows.
     */
    Date savedStart, savedEnd;
    /**
     * Usernames of the chosen recipients, matched against each teacher-admin's getUsername() when
     * the recipient list is built.
     */
    ArrayList<String> savedRecipiensts = new ArrayList<>();
    /**
     * Student ids of the chosen students, matched against KRStudent.getId() when the student list
     * is built.
     */
    ArrayList<String> savedStudents = new ArrayList<>();
    /**
     * Defaults to a new, unsaved request, so isNew() is what drives create mode when no requestID
     * extra is given; _initAfter may replace it with a cached or loaded request.
     */
    KRRequest request = new KRRequest();
    /**
     * Holds the current type; selectType and initUI overwrite it, and checkValid switches on it.
     */
    KRRequestType savedType;
    TextView btnNext;
    /**
     * Shared by the start and end pickers, so a pick keeps whatever date the other picker last
     * left here unless a saved date reseeds it first.
     */
    final Calendar myCalendar = Calendar.getInstance();
    LinearLayout viewWhen;
    KRTextView lblDescription, txtBlockDate;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_form);
        initVariables();
   }

    private void initVariables(){
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        // KRRequestType.valueOf throws IllegalArgumentException when the extra does not match a
        // constant name exactly; without the extra the form starts on absence.
        savedType = getIntent().hasExtra("type") ? KRRequestType.valueOf(getIntent().getStringExtra("type")) : KRRequestType.absence;
        imgRequestIcon = (ImageView)findViewById(R.id.requestForm_imgRequestIcon);
        txtRequestType = (Spinner)findViewById(R.id.requestForm_spnRequestType);
        txtRequestRecipients = (MultiSpinnerSearch)findViewById(R.id.requestForm_spnRequestRecipients);
        txtRequestStudents = (MultiSpinnerSearch)findViewById(R.id.requestForm_spnRequestStudents);
        txtRequestStart = (DoubleHintEditText)findViewById(R.id.requestForm_txtRequestStart);
        txtRequestEnd = (DoubleHintEditText)findViewById(R.id.requestForm_txtRequestEnd);
        viewRequestStart = (FloatLabeledEditText)findViewById(R.id.viewRequestStart);
        viewRequestEnd = (FloatLabeledEditText)findViewById(R.id.viewRequestEnd);
        txtRequestDescription = (EditText)findViewById(R.id.requestForm_txtRequestDesctription);
        lblDescription = (KRTextView)findViewById(R.id.requestForm_lblDescription);
        txtBlockDate = (KRTextView)findViewById(R.id.txtBlockDate);
        viewWhen = (LinearLayout) findViewById(R.id.requestForm_viewWhen);
        btnNext = (TextView)findViewById(R.id.requestForm_btnNext);
        String klassId = getIntent().getStringExtra("klassID");
        // The assignment inside the condition tries the cache first; on a miss the klass list is
        // fetched and the lookup is repeated in onSuccess, so _initAfter runs only after klass has
        // been looked up.
        if ((klass = KRClient.getInstance().getKlasses().get(klassId)) == null){
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(klassId);
                    _initAfter();
                }
            });
        }
        else {
           _initAfter();
        }
    }

    private void _initAfter(){
        // A requestID extra means edit mode; without it the default new request is kept.
        if (getIntent().hasExtra("requestID")) {
            request = klass.getRequests().get(getIntent().getStringExtra("requestID"));
            // The reload extra forces a fresh fetch even when the request is cached; a cache miss
            // also triggers the fetch.
            if (getIntent().hasExtra("reload") || request == null){
                klass.loadRequest(getIntent().getStringExtra("requestID"), new KRApiHandler<KRRequest>() {
                    @Override
                    public void onSuccess(KRRequest obj) {
                        // initUI is called only after the loaded request replaces the field, so
                        // the form is filled from the server copy.
                        request = obj;
                        initUI();
                    }

                    @Override
                    public void onError(KRException exception) {
                        // When the request cannot be loaded, the user sees the error and the form
                        // closes through onBack once the alert is dismissed.
                        MessageDialog.showAlertMsg(KRRequestFormActivity.this, getString(R.string.str_title_error), exception.getLocalizedMessage(), new DialogInterface.OnClickListener(){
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
        else {
            initUI();
        }
    }

    private void initUI(){
        navigationHeaderView.lblTitle.setText(request.isNew() ? R.string.str_title_requestform_new : R.string.str_title_requestform_edit);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRRequestFormActivity.this.onBack();
            }
        });
        // Edit mode copies the stored request into the saved* state and locks the type spinner, so
        // an existing request keeps its type.
        if (request.isNew() == false){
            savedType = request.getType();
            savedStart = request.getStartDate();
            savedEnd = request.getEndDate();
            savedRecipiensts = request.getRecipients();
            savedStudents = request.getStudents();
            txtRequestType.setEnabled(false);
            txtRequestDescription.setText(request.getText());
        }
        else {
            // For a new request, a sole student or a sole teacher-admin is preselected so the user
            // need not pick them; Iterators.get(…, 0) takes the first key of the student map.
            if (klass.getMember().getStudents().size() == 1){
                savedStudents.add(Iterators.get(klass.getMember().getStudents().keySet().iterator(), 0));
            }
            if (klass.getTeachersAdmin().size() == 1){
                savedRecipiensts.add(klass.getTeachersAdmin().get(0).getUsername());
            }
        }
        // Spinner positions map to types through this list, so its order decides which type each
        // position picks; appointment is not offered here.
        types = new ArrayList<KRRequestType>();
        types.add(KRRequestType.absence);
        types.add(KRRequestType.lateness);
        types.add(KRRequestType.information);
        types.add(KRRequestType.question);
        ArrayAdapter<KRRequestType> adapter = new ArrayAdapter<KRRequestType>(this, android.R.layout.simple_spinner_dropdown_item, types);
        txtRequestType.setAdapter(adapter);
        txtRequestType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection goes through selectType before validation runs, so the field
                // layout and savedType change together.
                selectType(types.get(position));
                checkValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Shows any stored dates in the pickers' text fields in the same format that
        // updateTextFieldStartDate and updateTextFieldEndDate use.
        if (request.getStartDate() != null){
            savedStart = request.getStartDate();
            txtRequestStart.setText(DateUtil.convertDateToPrettyString(savedStart));
        }
        if (request.getEndDate() != null){
            savedEnd = request.getEndDate();
            txtRequestEnd.setText(DateUtil.convertDateToPrettyString(savedEnd));
        }
        // Seconds and milliseconds are zeroed, so the stored start is exact to the minute, for
        // example 08:15:00.000 rather than keeping whatever seconds the calendar held.
        final TimePickerDialog.OnTimeSetListener startTimePicker = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);
                updateTextFieldStartDate();
            }
        };

        // Picking a date only updates the calendar and then opens the time picker; savedStart
        // changes only once a time is set.
        final DatePickerDialog.OnDateSetListener startDatePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time picker starts at the calendar's current hour and minute and follows the
                // device's 12/24-hour setting.
                new TimePickerDialog(KRRequestFormActivity.this, startTimePicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(KRRequestFormActivity.this)).show();
            }

        };

        txtRequestStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reseeds the shared calendar from the saved start, so reopening shows the
                // previous choice; with no saved start it keeps whatever the last pick left there.
                if (savedStart != null){
                    myCalendar.setTime(savedStart);
                }
                // Calendar.MONTH is zero-based, the same convention DatePickerDialog expects, so
                // the value is passed on unchanged.
                new DatePickerDialog(KRRequestFormActivity.this, startDatePicker, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        // Mirrors the start listeners but writes savedEnd; both pairs share myCalendar, so setting
        // the end changes the calendar state that the start picker may reuse.
        final TimePickerDialog.OnTimeSetListener endTimePicker = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);
                updateTextFieldEndDate();
            }
        };

        final DatePickerDialog.OnDateSetListener endDatePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                new TimePickerDialog(KRRequestFormActivity.this, endTimePicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(KRRequestFormActivity.this)).show();
            }

        };

        txtRequestEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a saved end, the end picker opens on the last date picked for either
                // field, often the start, which makes an end after the start one step away.
                if (savedEnd != null){
                    myCalendar.setTime(savedEnd);
                }
                new DatePickerDialog(KRRequestFormActivity.this, endDatePicker, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // TYPE_NULL keeps the keyboard from opening, so these fields change only through the
        // pickers.
        txtRequestStart.setInputType(InputType.TYPE_NULL);
        txtRequestEnd.setInputType(InputType.TYPE_NULL);
        // Validation reruns after each edit because a blank or whitespace-only description hides
        // the submit button.
        txtRequestDescription.addTextChangedListener(new TextWatcher() {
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
        // Each teacher-admin becomes an item keyed by its list index, and the KRMember is kept as
        // the item's object so the callback can read its username.
        List<KeyPairBoolData> recipientItems = new ArrayList<>();
        for (int i = 0; i < klass.getTeachersAdmin().size(); i++){
            KRMember teacher = klass.getTeachersAdmin().get(i);
            KeyPairBoolData item = new KeyPairBoolData();
            item.setId(i);
            item.setName(teacher.getUser().getName());
            item.setObject(teacher);
            item.setSelected(savedRecipiensts.contains(teacher.getUsername()));
            recipientItems.add(item);
        }
        txtRequestRecipients.setItems(recipientItems, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                // The list is rebuilt from scratch from the selected items on every callback, so
                // deselected recipients drop out; for example, unticking one of two leaves one
                // entry.
                savedRecipiensts = new ArrayList<>();
                for (KeyPairBoolData data : items){
                    if (data.isSelected()) {
                        KRMember teacher = (KRMember)data.getObject();
                        savedRecipiensts.add(teacher.getUsername());
                    }
                }
                checkValid();
            }
        });

        // Rows come from the member's student keys but their data comes from klass.getStudents();
        // i gives each row a sequential id, since the keys are strings.
        List<KeyPairBoolData> studentItems = new ArrayList<>();
        int i = 0;
        for (String studentID : klass.getMember().getStudents().keySet()){
            KRStudent student = klass.getStudents().get(studentID);
            KeyPairBoolData item = new KeyPairBoolData();
            item.setId(i);
            item.setName(student.getFullName());
            // Students are matched by KRStudent.getId(), so preselection only works when the
            // stored ids use the same values.
            item.setSelected(savedStudents.contains(student.getId()));
            item.setObject(student);
            studentItems.add(item);
            i++;
        }
        txtRequestStudents.setItems(studentItems, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                // Rebuilt the same way as the recipients, holding only the ids of the students
                // still ticked.
                savedStudents = new ArrayList<>();
                for (KeyPairBoolData data : items){
                    if (data.isSelected()) {
                        KRStudent student = (KRStudent)data.getObject();
                        savedStudents.add(student.getId());
                    }
                }
                checkValid();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRequest();

            }
        });
        // The spinner moves to the saved type's position; types.indexOf returns -1 for a type that
        // is not in the list.
        txtRequestType.setSelection(types.indexOf(savedType));
        // Sets the initial button state from the prefilled values before any user action.
        checkValid();
    }

    /**
     * Every field is reset to its default before the switch applies the type's own changes, so
     * moving from lateness to absence shows the end field again instead of leaving it hidden.
     */
    private void selectType(KRRequestType type){
        viewRequestStart.setVisibility(View.VISIBLE);
        viewRequestEnd.setVisibility(View.VISIBLE);
        viewWhen.setVisibility(View.VISIBLE);
        viewRequestStart.setHint(getString(R.string.str_label_requestform_from));
        viewRequestEnd.setHint(getString(R.string.str_label_requestform_to));
        lblDescription.updateText(getString(R.string.str_label_requestform_description_reason));
        txtRequestEnd.setRequired(false);
        txtRequestStart.setRequired(false);
        // savedType must be updated before checkValid runs below, because checkValid picks its
        // date rule from it.
        this.savedType = type;
        txtBlockDate.setRequired(true);
        switch (type){
            // Appointment hides the whole date block, and none of the date fields is required.
            case appointment:
                viewWhen.setVisibility(View.GONE);
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_appointments));
                break;
            // Absence needs both dates, matching checkValid, which shows the submit button only
            // when savedStart and savedEnd are both set.
            case absence:
                txtBlockDate.updateText(getString(R.string.req_absence_date_title));
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_absence));
                txtRequestStart.setRequired(true);
                txtRequestEnd.setRequired(true);
                break;
            // Lateness hides the end field and relabels the start as the arrival time, so only
            // savedStart is checked for this type.
            case lateness:
                txtBlockDate.updateText(getString(R.string.req_lateness_date_title));
                viewRequestEnd.setVisibility(View.GONE);
                viewRequestStart.setHint(getString(R.string.str_label_requestform_arriving));
                txtRequestStart.setRequired(true);
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_delay));
                break;
            // Information hides the date block and makes the block title optional as well.
            case information:
                viewWhen.setVisibility(View.GONE);
                txtBlockDate.setRequired(false);
                txtBlockDate.updateText(getString(R.string.req_care_date_title));
                txtRequestEnd.setRequired(false);
                txtRequestStart.setRequired(false);
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_info));
                lblDescription.updateText(getString(R.string.str_label_requestform_description_information));
                break;
            case question:
                viewWhen.setVisibility(View.GONE);
                lblDescription.updateText(getString(R.string.str_label_requestform_description_question));
                imgRequestIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_question));
                break;
        }
        // The description label is marked required for every type, matching checkValid's non-blank
        // rule.
        lblDescription.setRequired(true);
        checkValid();
        ((View)viewWhen.getParent()).invalidate();
    }

    /**
     * RESULT_CANCELED tells the caller nothing was saved; the transition override runs after
     * finish so the form slides away.
     */
    private void onBack(){
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    /**
     * The submit button shows only with a non-blank description, at least one recipient and at
     * least one student; then the type sets the date rule. For example, lateness with a start but
     * no end shows the button, while absence in the same state hides it.
     */
    private void checkValid(){
        if (txtRequestDescription.getText().toString().trim().isEmpty() || savedRecipiensts.size() <= 0 || savedStudents.size() <= 0){
            btnNext.setVisibility(View.GONE);
        }
        else {
            switch (savedType){
                case absence:
                    btnNext.setVisibility(savedStart != null && savedEnd != null ? View.VISIBLE : View.GONE);
                    break;
                case lateness:
                    btnNext.setVisibility(savedStart != null ? View.VISIBLE : View.GONE);
                    break;
                case information:
                    btnNext.setVisibility(View.VISIBLE);
                    break;
                case appointment:
                    btnNext.setVisibility(View.VISIBLE);
                    break;
                case question:
                    btnNext.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }


    /**
     * Copies the calendar's finished date and time into savedStart, shows it formatted, and
     * rechecks whether the form can be submitted.
     */
    private void updateTextFieldStartDate() {
        savedStart = myCalendar.getTime();
        txtRequestStart.setText(DateUtil.convertDateToPrettyString(savedStart));
        checkValid();
    }

    /**
     * The end-date counterpart: stores the calendar time as savedEnd and refreshes the button.
     */
    private void updateTextFieldEndDate() {
        savedEnd = myCalendar.getTime();
        txtRequestEnd.setText(DateUtil.convertDateToPrettyString(savedEnd));
        checkValid();
    }

    /**
     * Builds a new KRRequest from the saved* state instead of changing the loaded one, so a failed
     * send leaves request untouched; savedStart and savedEnd are sent as they stand even when the
     * chosen type hides the date fields.
     */
    private void saveRequest(){
        KRRequest requestTemp = new KRRequest();
        requestTemp.setText(txtRequestDescription.getText().toString().trim());
        requestTemp.setRecipients(savedRecipiensts);
        requestTemp.setStudents(savedStudents);
        requestTemp.setStartDate(savedStart);
        requestTemp.setEndDate(savedEnd);
        requestTemp.setKlassID(klass.getId());
        requestTemp.setType(savedType);
        // Reusing the loaded request's id is what makes send act on the existing request in edit
        // mode; a new request passes the default object's id.
        requestTemp.setId(request.getId());
        ProgressDlg.showProcess(KRRequestFormActivity.this, getString(R.string.str_guide_upload_request));
        // Disabling the button while the send is in flight blocks a second submission; the error
        // path enables it again so the user can retry.
        btnNext.setEnabled(false);
        requestTemp.send(new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRRequestFormActivity.this);
                // On success the activity just finishes, without the cancel result and slide
                // animation that onBack uses.
                finish();
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRRequestFormActivity.this);
                btnNext.setEnabled(true);
                MessageDialog.showErrorAlert(KRRequestFormActivity.this, exception);
            }
        });
    }
}

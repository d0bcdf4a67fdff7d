/*
 * Builds the screen for creating a new klasswork or editing an existing one for a single klass.
 * The klass is resolved first, from the client's cache or after a fetch, and then the views are
 * bound. In edit mode the full klasswork is loaded and used to pre-fill the form. Editor results,
 * subject and list pickers, and switches all write into shared fields: formattedJson, plainText,
 * scheduleDate, dueDate, selectedSubject, typeChoosed and listIDs. After every change checkValid
 * re-evaluates the Save button. Sending copies those fields onto a KRKlasswork and calls send,
 * after optional schedule and remind confirmations. New drafts are cached per klass until they are
 * sent or discarded.
 */
package co.velvovex.klassroom.activity.klasswork;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRRichTextActivity;
import co.velvovex.klassroom.activity.klassgroups.KRKlassGroupsActivity;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPointsType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassSubject;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.KRExpandableAttachmentView;
import co.velvovex.klassroom.views.date_picker.KRFloatLabeledDatePicker;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledTextArea;
import co.velvovex.klassroom.views.spinner.KRFloatLabeledSpinner;
import co.velvovex.klassroom.views.switches.KRLabeledExpandableSwitchView;

import delta.Delta;

import deltatospannable.ConverterDeltaToSpanned;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KRKlassworkCreateActivity extends BaseActivity implements KREventListener {

    private KRExpandableAttachmentView containerAttachmentView;
    private KRFloatLabeledTextArea edtAssignment;
    private KRFloatLabeledDatePicker dpDueDate;
    private KRFloatLabeledDatePicker dpScheduleDay;
    private KRFloatLabeledEditText edtPoints;
    private KRFloatLabeledSpinner spnSubject;
    private KRFloatLabeledSpinner spnTypes;
    private KRLabeledExpandableSwitchView switchRequest;
    private KRLabeledExpandableSwitchView switchSchedule;

    private Button btnSave;
    private Button btnSaveDraft;

    private LinearLayout llActionButtons;
    private ConstraintLayout addToList;
    private TextView txtAddToList;

    /**
     * Delta JSON from the rich text editor. It is sent as the formatted text, and for new
     * klassworks it is also the value written to the per-klass cache.
     */
    String formattedJson = "";
    /**
     * Plain-text form of the assignment, kept next to formattedJson and sent as the klasswork
     * text.
     */
    String plainText = "";

    /**
     * Set by the schedule picker and cleared when the schedule switch is turned off. sendPost
     * treats any non-null value as "scheduled".
     */
    private Date scheduleDate = null;
    private Date dueDate = null;

    /**
     * Null means create mode. Most branches (Save Draft visibility, back dialog, caching, remind
     * prompt, finish after send) depend on whether this is set.
     */
    private KRKlasswork editKlasswork;
    private KRKlass klass;
    /**
     * The order none, letters, numbers is relied on when mapping a points type back to a spinner
     * position in edit mode.
     */
    private ArrayList<KRPointsType> pointTypes = new ArrayList<>();
    /**
     * Null until the type spinner reports a selection. It is read by checkValid and copied into
     * the klasswork when a reply is required.
     */
    private KRPointsType typeChoosed;
    private KRKlassSubject selectedSubject;
    /**
     * Selected student list IDs. Null means the klasswork goes to the whole klass, shown as the
     * "send to all" label.
     */
    private ArrayList<String> listIDs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_klasswork);
        // The layout has to be set before initVariable, because later steps call findViewById on
        // it.
        initVariable();
    }

    /**
     * Looks up the klass named by the "klassID" extra in the client's cached map. If it is not
     * there, it fetches the klasses first, looks up again, and continues in the success callback,
     * so the UI may be built after an asynchronous round trip.
     */
    public void initVariable(){
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if(klass==null){
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        }
        else{
            _initAfter();
        }
    }

    /**
     * initUI runs first so that every view field is bound. The onBack calls below read
     * edtAssignment, so they depend on this order.
     */
    public void _initAfter(){
        initUI();
        if(getIntent().hasExtra("klassworkID")){
            // Edit mode begins with the cached summary from the klass's klassworks map. The full
            // object is then loaded by ID before the form is filled.
            editKlasswork = klass.getKlassworks().get(getIntent().getStringExtra("klassworkID"));
            if(editKlasswork != null){
                ProgressDlg.showProcess(this, null);
                klass.loadKlasswork(editKlasswork.getId(), new KRApiHandler<KRKlasswork>() {
                    @Override
                    public void onSuccess(KRKlasswork object) {
                        // The loaded object replaces the cached one before updateUI, so the form
                        // is filled from the full data.
                        ProgressDlg.closeprocess(KRKlassworkCreateActivity.this);
                        editKlasswork = object;

                        updateUI();
                    }

                    @Override
                    public void onError(KRException exception) {
                        MessageDialog.showErrorAlert(KRKlassworkCreateActivity.this, exception, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On a load failure the progress dialog is closed only after the
                                // user dismisses the error. The screen then goes through onBack,
                                // which dismisses it at once when the assignment field is still
                                // empty.
                                ProgressDlg.closeprocess(KRKlassworkCreateActivity.this);
                                onBack();
                            }
                        });
                    }
                });
            }
            else{
                // The requested klassword ID is not in the klass's cache, so the screen leaves
                // without loading anything.
                onBack();
            }
        }
        else{
            updateUI();
        }
    }

    /**
     * Only binds view references. Listeners and content are set up later in updateUI.
     */
    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        edtAssignment = findViewById(R.id.edtAssignment);
        containerAttachmentView = findViewById(R.id.containerAttachmentView);
        dpDueDate = findViewById(R.id.dpDueDate);
        edtPoints = findViewById(R.id.edtPoints);
        spnSubject =  findViewById(R.id.spnSubject);
        switchRequest = findViewById(R.id.switchRequest);
        spnTypes = findViewById(R.id.spnTypes);
        switchSchedule = findViewById(R.id.switchSchedule);
        dpScheduleDay = findViewById(R.id.dpScheduleDay);
        btnSave = findViewById(R.id.btnSave);
        btnSaveDraft = findViewById(R.id.btnSaveDraft);
        llActionButtons = findViewById(R.id.llActionButtons);
        addToList = findViewById(R.id.addToList);
        txtAddToList = findViewById(R.id.txtAddToList);
    }

    /**
     * Sets up every listener and fills the form. Both modes share the header, pickers, switches
     * and validation. In edit mode it pre-fills from editKlasswork; in create mode it restores a
     * cached draft.
     */
    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.lbl_klasswork_new_homework);
        navigationHeaderView.setListener(() -> onBack());
        navigationHeaderView.enableCloseButton();
        containerAttachmentView.initOptionsMenuForHomework();
        containerAttachmentView.initSelectAttachment(klass);

        // The assignment text can't be edited in place. Focus, long press and cursor are turned
        // off, and taps on either the wrapper or its inner EditText open the rich text editor
        // instead.
        edtAssignment.getEditText().setFocusableInTouchMode(false);
        edtAssignment.getEditText().setLongClickable(false);
        edtAssignment.getEditText().setCursorVisible(false);

        edtAssignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000);

                openAssigmentEdit();
            }
        });

        edtAssignment.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000);

                openAssigmentEdit();
            }
        });

        initTypeSpinner();

        initSubjectSpinner();

        dpDueDate.setPickDateOnly(true);

        addToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the klass rules do not include klass_list, an upgrade alert is shown
                // instead of the group picker.
                if (!klass.getRules().getBool(KRRuleParameter.klass_list)) {
                    AppUtil.showUpgradeAlert(klass, KRKlassworkCreateActivity.this, "richEditText", navigationName, R.string.group_not_included_in_free_version);
                }
                else {
                    Intent intent = new Intent(KRKlassworkCreateActivity.this, KRKlassGroupsActivity.class);
                    intent.putExtra("klassID", klass.getId());
                    // The current selection, or null, is passed so the picker receives what is
                    // already chosen.
                    intent.putExtra("listID", listIDs);
                    intent.putExtra("navigation_root", "list");

                    activityResultLauncher.launch(intent);
                    overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }
        });

        if (getIntent().hasExtra("klassworkID")) {
            // The klasswork is looked up again from the klass's klassworks map by the same
            // "klassworkID" extra.
            editKlasswork = klass.getKlassworks().get(getIntent().getStringExtra("klassworkID"));
            if (editKlasswork != null) {
                navigationHeaderView.lblTitle.setText(R.string.lbl_klasswork_edit_homework);
                Spanned content;
                ConverterDeltaToSpanned converter = new ConverterDeltaToSpanned(null,this);
                SpannableString plainTextFormat = new SpannableString("");
                // Without formatted text, the plain text is both shown and kept. Otherwise the
                // Delta JSON is converted to spans, and any exception in parsing or conversion
                // falls back to showing the plain text.
                if (editKlasswork.getFormattedText() == null) {
                    plainTextFormat = new SpannableString(editKlasswork.getText());
                    content = plainTextFormat;
                    plainText = plainTextFormat.toString();
                } else {
                    try {
                        formattedJson = editKlasswork.getFormattedText().toString();
                        plainText = editKlasswork.getText();
                        content = converter.convert(new Delta(formattedJson),edtAssignment.getEditText(), 15);

                    } catch (Exception e) {
                        plainTextFormat = new SpannableString(editKlasswork.getText());
                        content = plainTextFormat;
                        plainText = plainTextFormat.toString();
                    }
                }

                edtAssignment.getEditText().setText(content);
                // LinkMovementMethod lets link spans produced by the converter respond to taps,
                // even though the field itself isn't focusable.
                edtAssignment.getEditText().setMovementMethod(LinkMovementMethod.getInstance());

                dpDueDate.setDate(editKlasswork.getDueDate());

                switchRequest.setSwitchChecked(editKlasswork.isRequireReply());
                if (editKlasswork.getPointsType() == KRPointsType.numbers) {
                    // Points are only written into the field for the numbers type. For the other
                    // types the points field stays empty.
                    edtPoints.setText(String.valueOf(editKlasswork.getPoints()));
                }
                // The spinner position is the pointTypes index plus one. For example, numbers is
                // at index 2 and selects position 3, and none at index 0 selects position 1.
                spnTypes.setSelected(pointTypes.indexOf(editKlasswork.getPointsType())+1);

                // scheduledAt is kept only when the klasswork is flagged as scheduled. Otherwise
                // scheduleDate stays null, so a resend goes out unscheduled unless the user picks
                // a date.
                scheduleDate = editKlasswork.isScheduled() ? editKlasswork.getScheduledAt() : null;
                dueDate = editKlasswork.getDueDate();
                selectedSubject = editKlasswork.getSubject();
                if (editKlasswork.getScheduledAt() != null) {
                    switchSchedule.setSwitchChecked(editKlasswork.isScheduled());
                    dpScheduleDay.setDate(scheduleDate);
                }

                if (selectedSubject != null) {
                    spnSubject.setText(selectedSubject.getName());
                    spnSubject.setImgCircleColor(Color.parseColor(selectedSubject.getColor()));
                }

                // This local copy shadows the field. setStudentListName stores it in this.listIDs
                // and builds the label.
                ArrayList<String> listIDs = new ArrayList<>(editKlasswork.getLists().keySet());
                setStudentListName(listIDs);

                containerAttachmentView.initSelectAttachment(editKlasswork.getAttachments());
                containerAttachmentView.addPostMessageAttachmentListener(new KRPostMessageAttachmentViewListener() {
                    @Override
                    public void onUpdateAttachments(ArrayList<Object> added, ArrayList<Object> removed) {

                    }

                    @Override
                    public void onRemoveAttachments(Object attachment) {
                        // Removing an existing server attachment queues its ID on the klasswork's
                        // toRemove list, which the send later carries. Newly picked items that are
                        // not KRAttachment are ignored here.
                        if (attachment instanceof KRAttachment)
                            editKlasswork.getToRemove().add(((KRAttachment) attachment).getId());
                    }
                });
            }
        } else {
            // Create mode starts with "send to all". If the klass has a cached draft, its Delta
            // JSON is restored into formattedJson and rendered. plainText is not restored here.
            setStudentListName(null);
            if (getCachePostAssignment() != null) {
                formattedJson = getCachePostAssignment();
                updateAssimgentFiled(formattedJson);
            }

            containerAttachmentView.addPostMessageAttachmentListener(new KRPostMessageAttachmentViewListener() {
                @Override
                public void onUpdateAttachments(ArrayList<Object> added, ArrayList<Object> removed) {

                }

                @Override
                public void onRemoveAttachments(Object attachment) {

                }
            });
        }

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every watched field change. Validation always runs, and only new
                // klassworks write formattedJson to the per-klass cache.
                checkValid();
                if (editKlasswork == null) {
                    // only cache a new klasswork
                    saveCachePostAssignment();
                }
            }
        };

        btnSave.setOnClickListener(v -> sendPost(KRKlassworkStatus.confirmed));

        // Save Draft is offered only when creating. An edited klasswork keeps its existing status
        // unless saved as confirmed.
        btnSaveDraft.setVisibility(editKlasswork != null ? View.GONE : View.VISIBLE);
        btnSaveDraft.setOnClickListener(v -> sendPost(KRKlassworkStatus.draft));

        // The minimum is 1000 ms before now, so a date picked at the current moment is not
        // rejected as being in the past.
        dpDueDate.setMinimumDate(new Date(new Date().getTime() - 1000));
        dpScheduleDay.setMinimumDate(new Date(new Date().getTime() - 1000));

        // The pickers report dates through these callbacks. sendPost reads scheduleDate and
        // dueDate, not the picker text.
        dpScheduleDay.setOnDateSelectedListener(date -> {
            this.scheduleDate = date;
        });

        dpDueDate.setOnDateSelectedListener(date -> {
            this.dueDate = date;
        });

        // A single watcher is shared by all six inputs, so a change in any of them re-runs
        // checkValid.
        edtPoints.addTextChangedListener(watcher);
        dpDueDate.addTextChangedListener(watcher);
        dpScheduleDay.addTextChangedListener(watcher);
        edtAssignment.addTextChangedListener(watcher);
        spnSubject.addTextChangedListener(watcher);
        spnTypes.addTextChangedListener(watcher);

        switchRequest.setOnCheckChangedListener((switchButton, isChecked) -> {
            if (isChecked) {
                // Turning on "require reply" is checked by verifyKlassWithAlert, whose last
                // argument is true when the klass rules lack klasswork_student_work. If the check
                // fails, the switch is reset both visually and in its check state.
                if (!AppUtil.verifyKlassWithAlert(klass, KRKlassworkCreateActivity.this, "klassworkCreate", navigationName, !klass.getRules().getBool(KRRuleParameter.klasswork_student_work))) {
                    switchRequest.setSwitchChecked(false);
                    switchRequest.changeCheckState(false);
                }
            }
            checkValid();
        });

        switchSchedule.setOnCheckChangedListener((switchButton, isChecked) -> {
            // Turning scheduling off clears both the stored date and the picker. sendPost then
            // sees a null scheduleDate and sends unscheduled.
            if (!isChecked) {
                scheduleDate = null;
                dpScheduleDay.setDate(null);
            }
            checkValid();
        });

        checkValid();
    }


    /**
     * Hands the current formattedJson and plainText to the rich text editor. Its result comes back
     * through onActivityResultSuccess under Constants.kRICH_TEXT, which replaces both values.
     */
    private void openAssigmentEdit(){
        Intent intent = new Intent(KRKlassworkCreateActivity.this, KRRichTextActivity.class);
        intent.putExtra("formattedText", formattedJson);
        intent.putExtra("plainText", plainText);
        intent.putExtra("klassID", klass.getId());
        intent.putExtra("navigation_root", "richText");
        activityResultLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Rebuilds pointTypes in a fixed order before the adapter is made, so spinner positions line
     * up with it.
     */
    private void initTypeSpinner() {
        pointTypes.clear();
        pointTypes.add(KRPointsType.none);
        pointTypes.add(KRPointsType.letters);
        pointTypes.add(KRPointsType.numbers);
        spnTypes.initDefaultSpinner(new KRHelpQuestionsAdapter<KRPointsType>(this,pointTypes),1);

        spnTypes.setOnItemSelectedListener(new KRFloatLabeledSpinner.OnItemSelectedListener<KRPointsType>() {
            @Override
            public void onItemSelected(KRPointsType item) {
                // Numbers shows the points field and focuses it when empty. Any other type hides
                // it and clears its text, so a stale number can't be sent or satisfy checkValid.
                if(item == KRPointsType.numbers){
                    edtPoints.setVisibility(View.VISIBLE);
                    if(edtPoints.getText().isEmpty()){
                        edtPoints.setFocused(true);
                    }
                }
                else{
                    edtPoints.setVisibility(View.GONE);
                    edtPoints.setFocused(false);
                    edtPoints.setText(null);
                }
                typeChoosed = item;
            checkValid();
            }

            @Override
            public void onNothingSelected() {
                checkValid();
            }
        });
    }

    /**
     * The subject spinner has no list of its own. A tap opens the subject picker with request code
     * 1225, and onActivityResult handles that code by calling setSubjectName.
     */
    private void initSubjectSpinner() {
        spnSubject.initEmptySpinner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000);
                Intent intent = new Intent(KRKlassworkCreateActivity.this,KRKlassSubjectsActivity.class);
                intent.putExtra("klassID",klass.getId());
                // The current subject ID, or null, is passed so the picker receives the current
                // choice.
                intent.putExtra("subjectID",selectedSubject != null ? selectedSubject.getId() : null);
                intent.putExtra("navigation_root", "subjects");
                startActivityForResult(intent, 1225);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

    }

    /**
     * If the assignment field is empty, the screen leaves without asking and clears the draft
     * cache. Otherwise a dialog asks first. Edit mode offers keep editing or discard; create mode
     * also offers saving as a draft.
     */
    private void onBack() {
        if (edtAssignment.getText().isEmpty()) {
            resetCache();
            NavigationContoller.getInstance().dismiss(navigationName, KRKlassworkCreateActivity.this);
        } else {
            if (editKlasswork != null) {

                ArrayList<DialogButton> buttons = new ArrayList<DialogButton>();
                buttons.add(new DialogButton(getText(R.string.lbl_keep_editing), false, null));
                buttons.add(new DialogButton(getText(R.string.lbl_discard_klasswork), true, view -> {
                    resetCache();
                    NavigationContoller.getInstance().dismiss(navigationName, KRKlassworkCreateActivity.this);
                }));

                new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.lbl_klasswork_save_title)
                        .setDescription(R.string.lbl_klasswork_save_description)
                        .setButtonsVertical(buttons)
                        .setCancelable(true)
                        .show();
            } else {
                ArrayList<DialogButton> buttons = new ArrayList<DialogButton>();
                buttons.add(new DialogButton(getText(R.string.lbl_save_draft), false, view -> {
                    // Saving a draft from the back dialog goes through the same sendPost path as
                    // the Save Draft button, including the schedule confirmation.
                    sendPost(KRKlassworkStatus.draft);
                }));
                buttons.add(new DialogButton(getText(R.string.lbl_keep_editing), false, null));
                buttons.add(new DialogButton(getText(R.string.lbl_discard_klasswork), true, view -> {
                    resetCache();
                    NavigationContoller.getInstance().dismiss(navigationName, KRKlassworkCreateActivity.this);
                }));

                new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.lbl_klasswork_save_title)
                        .setDescription(R.string.lbl_klasswork_save_description)
                        .setButtonsVertical(buttons)
                        .setCancelable(true)
                        .show();
            }
        }
    }

    /**
     * The klasswork is valid only when the assignment, subject and due date are filled. If
     * scheduling is on, a schedule date must be set. If a reply is required, the points type must
     * be none, letters, or numbers with a non-empty points field. For example, if reply is on with
     * numbers chosen and the points field is empty, the result is invalid and Save is dimmed to
     * 0.5 alpha.
     */
    private void checkValid() {
        boolean isValid = !edtAssignment.getText().isEmpty() && !spnSubject.getText().isEmpty() && !dpDueDate.getText().isEmpty()
                && (!dpScheduleDay.getText().isEmpty() || !switchSchedule.isChecked())
                && (!switchRequest.isChecked() || (switchRequest.isChecked() && (typeChoosed == KRPointsType.none || typeChoosed == KRPointsType.letters || (typeChoosed == KRPointsType.numbers && !edtPoints.getText().isEmpty()))));

        if (isValid) {
            btnSave.setClickable(true);
            btnSaveDraft.setClickable(true);
            btnSave.setAlpha(1f);
        } else {
            btnSave.setClickable(false);
            // Save Draft stays clickable in both branches; only Save follows the validity check.
            btnSaveDraft.setClickable(true);
            btnSave.setAlpha(0.5f);
        }
    }



    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> objects) {
        // Delegates event handling to BaseActivity.
        super.onKREvent(event, objects);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Subject (1225) and list (Constants.kCHOOSE_LIST) results are applied only on RESULT_OK.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 1225:
                    setSubjectName(data.getStringExtra("subjectID"));
                    break;
                case Constants.kCHOOSE_LIST:
                    setStudentListName(data.getStringArrayListExtra("listID"));
                    break;
            }
        }

        // Every result is forwarded to the attachment view whatever its code. The null check
        // covers a result that arrives before initUI has bound the view during the asynchronous
        // klass fetch.
        if(containerAttachmentView != null)
            containerAttachmentView.onActivityResult(requestCode,resultCode,data);
    }

    private void setSubjectName(String subjectIdentifier) {
        // A null, empty or unknown subject ID clears the selection, the label and the colour (set
        // to -1). That leaves the subject part of checkValid unmet.
        if (!TextUtil.isNullOrEmpty(subjectIdentifier) && klass.getSubjects().containsKey(subjectIdentifier)) {
            selectedSubject = klass.getSubjects().get(subjectIdentifier);
            if (selectedSubject != null) {
                spnSubject.setText(selectedSubject.getName());
                spnSubject.setImgCircleColor(Color.parseColor(selectedSubject.getColor()));
            }
        } else {
            selectedSubject = null;
            spnSubject.setText(null);
            spnSubject.setImgCircleColor(-1);
        }
    }

    /**
     * Stores the chosen IDs and shows their names, or "send to all" when there are none. In edit
     * mode, names saved on the klasswork's own lists map take priority, with the klass's lists as
     * a fallback. IDs that resolve in neither are skipped.
     */
    private void setStudentListName(ArrayList<String> listIDs) {
        if (listIDs == null || listIDs.size() == 0) {
            txtAddToList.setText(getString(R.string.send_to_all));
            this.listIDs = null;
        } else {
            this.listIDs = listIDs;
            StringBuilder listNameString = new StringBuilder();
            if (editKlasswork != null) {
                for (String listID : this.listIDs) {
                    if (editKlasswork.getLists().containsKey(listID)) {
                        listNameString.append(editKlasswork.getLists().get(listID));
                        listNameString.append(", ");
                    } else if (klass.getLists().containsKey(listID)) {
                        listNameString.append(klass.getLists().get(listID).getName());
                        listNameString.append(", ");
                    }
                }
            } else {
                for (String listID : this.listIDs) {
                    if (klass.getLists().containsKey(listID)) {
                        listNameString.append(klass.getLists().get(listID).getName());
                        listNameString.append(", ");
                    }
                }
            }
            // The last ", " is the trailing separator. For example, names Math and Art build
            // "Math, Art, ", and trimming at the last ", " gives "Math, Art". If no ID resolved,
            // nothing was appended, so the method falls back to "send to all" and clears listIDs.
            int lastIndexOf = listNameString.lastIndexOf(", ");
            if (lastIndexOf == -1) {
                txtAddToList.setText(getString(R.string.send_to_all));
                this.listIDs = null;
            } else {
                String lstString = listNameString.substring(0, lastIndexOf);
                SpannableString spannableString = new SpannableString(this.getString(R.string.send_to_with_name, lstString));
                // Only the joined list names within the formatted label are coloured in krBlue.
                SpannableString text = TextUtil.styleText(spannableString, lstString, 0, ContextCompat.getColor(this, R.color.krBlue), 0);
                txtAddToList.setText(text);
            }
        }
    }

    /**
     * The draft cache key is "homeworkA" followed by the klass ID, so each klass keeps one unsent
     * assignment draft.
     */
    private String getCachePostAssignment(){
        return KRUtils.getObjectForKey("homeworkA" + klass.getId());
    }

    private void saveCachePostAssignment(){
        // Edits are never cached, so reopening an edit always starts from the server copy.
        if (editKlasswork != null) // no save cache for edit
            return;
        KRUtils.setObjectForKey("homeworkA" + klass.getId(), formattedJson);
    }

    /**
     * Called after a successful send or a discard. It clears both the "homeworkT" and "homeworkA"
     * entries for this klass.
     */
    private void resetCache() {
        KRUtils.removeObjectForKey("homeworkT" + klass.getId());
        KRUtils.removeObjectForKey("homeworkA" + klass.getId());
    }

    /**
     * In edit mode the loaded klasswork is changed in place; otherwise a new one bound to this
     * klass is used. Status and schedule are set first. A scheduled klasswork then needs the user
     * to confirm the shown date before _sendPost runs, and the negative button sends nothing.
     */
    private void sendPost(KRKlassworkStatus status){
        KRKlasswork newKlasswork = new KRKlasswork();
        newKlasswork.setKlassID(klass.getId());
        KRKlasswork klasswork = this.editKlasswork != null ? this.editKlasswork : newKlasswork;

        klasswork.setStatus(status);
        if (scheduleDate != null) {
            klasswork.setScheduled(true);
            klasswork.setScheduledAt(scheduleDate);
        } else {
            klasswork.setScheduled(false);
            klasswork.setScheduledAt(null);
        }

        if (klasswork.isScheduled()) {
            MessageDialog.showAlertMsg(KRKlassworkCreateActivity.this, getString(R.string.app_name),
                    getString(R.string.str_dialog_content_post_schedule, DateUtil.convertDateToPrettyString(klasswork.getScheduledAt())),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _sendPost(klasswork);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            _sendPost(klasswork);
        }
    }

    /**
     * Only edits ask whether students should be reminded. Yes sends with remind set to true, No
     * with false. New klassworks always go on with false.
     */
    private void _sendPost(KRKlasswork klasswork){
        if (editKlasswork != null) {
            MessageDialog.showAlertMsg(KRKlassworkCreateActivity.this,
                    getString(R.string.app_name),
                    getString(R.string.remind_update_post),
                    R.string.str_label_yes,
                    R.string.str_label_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            __sendPost(klasswork,true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            __sendPost(klasswork,false);
                        }
                    });
        } else {
            __sendPost(klasswork,false);
        }
    }

    private void __sendPost(KRKlasswork klasswork,boolean remind) {
        // A remind sets the remind type to homework; otherwise it is cleared to null, so an
        // earlier value on an edited object is not resent.
        if (remind) {
            klasswork.setRemindType(KRPostType.homework);
        } else {
            klasswork.setRemindType(null);
        }
        // Points are set only when a reply is required. A numbers type parses the field, for
        // example "12" becomes 12.0; other types store 0.0. With no reply required the type is
        // forced to none and the points are left untouched.
        if (switchRequest.isChecked()) {
            klasswork.setPointsType(typeChoosed);
            if (typeChoosed == KRPointsType.numbers) {
                klasswork.setPoints(Double.parseDouble(edtPoints.getText()));
            } else {
                klasswork.setPoints(0.0);
            }
        } else {
            klasswork.setPointsType(KRPointsType.none);
        }

        klasswork.setRequireReply(switchRequest.isChecked());

        ArrayList<KRFile> files = containerAttachmentView.getFiles();

        // If formattedJson is non-empty but not valid JSON, the send stops here before any
        // progress dialog is shown, and the user gets no message.
        try {
            if (!TextUtil.isNullOrEmpty(formattedJson)) {
                // formattedText is replaced only when formattedJson is non-empty. An empty value
                // leaves any formatted text already on the object as it is.
                klasswork.setFormattedText(new JSONObject(formattedJson));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        klasswork.setText(plainText);
        klasswork.setDueDate(dueDate);

        klasswork.setAttachments(containerAttachmentView.getAttachments());

        // Uploads that include files get a determinate dialog scaled to 100, which onProgress
        // updates. Sends without files show an indeterminate one.
        if (files.size() > 0) {
            ProgressDlg.showProgressProcess(this, getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        } else {
            ProgressDlg.showProcess(KRKlassworkCreateActivity.this, "");
        }

        klasswork.setSubject(this.selectedSubject);

        HashMap<String, String> listsMap = new HashMap<>();
        // Only IDs still present in the klass's lists are sent, each paired with its current name.
        // Null listIDs sends an empty map, which stands for the whole klass.
        if (this.listIDs != null) {
            for (String listID : this.listIDs) {
                if (klass.getLists().get(listID) != null) {
                    listsMap.put(listID, klass.getLists().get(listID).getName());
                }
            }
            klasswork.setLists(listsMap);
        } else {
            klasswork.setLists(new HashMap<>());
        }

        // The header action stays disabled during the request and is enabled again in both
        // onSuccess and onError.
        navigationHeaderView.setActionButtonEnabled(false);
        klasswork.send(files, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRKlassworkCreateActivity.this);
                // After success the app caches and this klass's draft keys are cleared. Klasswork
                // counts are then refreshed through the client.
                AppUtil.clearCache(KRKlassworkCreateActivity.this);
                KRKlassworkCreateActivity.this.resetCache();

                KRClient.getInstance().getCountsKlasswork();
                // An edited klasswork closes the screen after a successful save.
                if (editKlasswork != null) {
                    KRKlassworkCreateActivity.this.finish();
                } else {
                    if (remind) {
                        KRKlassworkCreateActivity.this.edtAssignment.setText(null);
                        KRKlassworkCreateActivity.this.spnTypes.setSelected(0);
                        KRKlassworkCreateActivity.this.edtPoints.setText(null);
                        KRKlassworkCreateActivity.this.switchRequest.setSwitchChecked(false);
                        KRKlassworkCreateActivity.this.switchSchedule.setSwitchChecked(false);
                        KRKlassworkCreateActivity.this.dpScheduleDay.setDate(null);
                        KRKlassworkCreateActivity.this.containerAttachmentView.resetAttachments();
                        KRKlassworkCreateActivity.this.checkValid();
                    } else {
                        KRKlassworkCreateActivity.this.finish();
                    }
                }
                KRKlassworkCreateActivity.this.navigationHeaderView.setActionButtonEnabled(true);
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRKlassworkCreateActivity.this);

                KRKlassworkCreateActivity.this.navigationHeaderView.setActionButtonEnabled(true);
                MessageDialog.showErrorAlert(KRKlassworkCreateActivity.this, exception);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                KRKlassworkCreateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressDlg.pd != null) {
                            // Progress is the written fraction as a percentage. For example, 512
                            // of 2048 bytes gives 0.25 × 100 = 25. Resetting to 0 first forces the
                            // dialog to redraw the new value.
                            int progress = (int) ((bytesWritten * 1.0 / totalSize) * 100.0);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(progress);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResultSuccess(int requestCode, int responseCode, Intent data) {
        // The rich text result replaces both formattedJson and plainText and re-renders the field.
        // A list result updates the selection the same way onActivityResult does.
        switch (requestCode) {
            case Constants.kRICH_TEXT:
                formattedJson = data.getStringExtra("formattedText");
                plainText = data.getStringExtra("plainText");
                updateAssimgentFiled(formattedJson);
                break;
            case Constants.kCHOOSE_LIST:
                setStudentListName(data.getStringArrayListExtra("listID"));
                break;
        }
    }

    /**
     * Renders Delta JSON into the assignment field. If parsing or conversion throws, the raw
     * string is shown as plain text. This setText also triggers the shared watcher, which
     * re-validates and caches the draft.
     */
    private void updateAssimgentFiled(String formattedJson){
        SpannableString editable = new SpannableString("");

        ConverterDeltaToSpanned converter = new ConverterDeltaToSpanned(null,this);

        Spanned content;
        try {
            content = converter.convert(new Delta(formattedJson),edtAssignment.getEditText(),15);

        } catch (Exception e) {
            content = new SpannableString(formattedJson);
        }

        edtAssignment.getEditText().setText(content);
    }
}

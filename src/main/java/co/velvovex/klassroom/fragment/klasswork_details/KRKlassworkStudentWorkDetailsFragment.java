/*
 * Shows one student's work on a klasswork and lets a parent submit or draft that work, or a
 * teacher correct and score it, with the screen chosen by the member's role and the work's last
 * status. Loading is a chain of steps: onCreateView binds the views, initVariable fetches the
 * klass if it is not cached, _initAfter fetches the klasswork if needed, and __initAfter picks the
 * student before updateUI draws. The horizontal user list then reports the selected student, and
 * loadStudentKlassworkDetail fetches that student's work into studentWork. Each action (mark done,
 * not-do, unmark, submit work or correction) sends a request; on success it replaces studentWork
 * with the server's result, refreshes klasswork counts and redraws through updateUI. isEditMode
 * switches the sent and corrected screens between read-only and editable. checkValid dims the send
 * button while required text is empty.
 */
package co.velvovex.klassroom.fragment.klasswork_details;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkDetailsActivity;
import co.velvovex.klassroom.adapter.KRKlassworkUserAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.model.KRKlassworkStatusManager;
import co.velvovex.klassroom.regex.KlassworkDigitsScoreInputFilter;
import co.velvovex.klassroom.regex.KlassworkLettersScoreInputFilter;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPointsType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudentWork;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KRDateSectionView;
import co.velvovex.klassroom.views.KRExpandableAttachmentView;
import co.velvovex.klassroom.views.containers.KRExpandableContainerView;
import co.velvovex.klassroom.views.containers.KRLogLinearLayout;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KREditText;
import co.velvovex.klassroom.views.list.KRUserListView;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.KRScoreTextView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements KREventListener so that klasswork events from the client can re-read the selected
 * student's work and redraw it; the superclass handler runs first in onKREvent.
 */
public class KRKlassworkStudentWorkDetailsFragment extends BaseFragment implements KREventListener {
    private RelativeLayout rlContainer;
    private KRUserListView rvUserList1;
    private ConstraintLayout clInfo;
    private LinearLayout llInfo;
    private KREditText edtStudentsNote;
    private KREditText edtScore;
    private KREditText edtObservation;
    private KRTitleTextView txtInfoTitle;
    private KRLogLinearLayout llLogs;
    private LinearLayout llBack;
    private TextView txtSubject;
    /**
     * Read-only score display, used on corrected work in place of the score edit box when nothing
     * is being edited.
     */
    private KRScoreTextView stvScore;
    /**
     * Holds the student's own attachments; in select mode its getFiles and getAttachments supply
     * what submitWork sends.
     */
    private KRExpandableAttachmentView containerAttachment;
    private KRExpandableContainerView containerStudentsNote;
    /**
     * Holds the teacher's correction attachments; in select mode its getFiles and getAttachments
     * supply what submitCorrection sends.
     */
    private KRExpandableAttachmentView containerCorrection;
    private KRExpandableContainerView containerScore;
    private KRExpandableContainerView containerObservation;
    private Button btnSendCorrection;
    private Button btnSaveDraft;
    private Button btnShouldNotDo;
    /**
     * Row holding the three action buttons; resetUI hides it and each status branch in updateUI
     * shows it again when it offers an action.
     */
    private LinearLayout llActionButtons;
    private KRDateSectionView dsvToDo;
    /**
     * tabView and viewPager belong to the host activity and are only looked up for a non-parent
     * member inside KRKlassworkDetailsActivity.
     */
    private KRTopTabView tabView;
    private ViewPager2 viewPager;

    /**
     * The selected student's work as last returned by the server; it stays null until
     * loadStudentKlassworkDetail succeeds, and while it is null updateUI draws only the header,
     * list and score setup.
     */
    private KRKlassworkStudentWork studentWork;

    private KRKlass klass;
    private KRKlasswork klasswork;

    /**
     * Student whose work is shown: taken from the "studentID" argument, else the first student of
     * a parent member, and replaced when another student is selected in the list.
     */
    private String studentID;

    /**
     * Makes a parent's sent work or a teacher's correction editable again; set by edit(), cleared
     * by cancel(), after each student load and after each successful submit.
     */
    private boolean isEditMode = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout_ attributes on the layout's root are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_klasswork_student_work_details, null);

        // initUI has to run before initVariable because resetUI and every later updateUI work on
        // the views it binds.
        this.initUI(view);
        this.initVariable(view);

        return view;

    }

    /**
     * First loading step: reads "klassID" from the arguments and uses the klass cached in
     * KRClient, or refreshes the client's klass list and looks the id up again. Without arguments,
     * or if the klass is still missing after the refresh, nothing further loads and the screen
     * stays in its reset state.
     */
    public void initVariable(View view)
    {
        if(getArguments() != null)
        {
            String strKlassID = getArguments().getString("klassID");

            klass = KRClient.getInstance().getKlasses().get(strKlassID);
            if(klass == null)
            {
                // The refresh result is only read from the client's cache after onSuccess; the
                // lookup is repeated there because the first one returned null.
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);
                        if(klass == null){
                            return;
                        }
                        _initAfter(view);
                    }
                });
            }
            else
            {
                _initAfter(view);
            }
        }
    }

    /**
     * Second loading step: takes "klassworkID" from the arguments and reads the klasswork from the
     * klass, loading it from the server behind a progress dialog when it is not cached. Requires
     * klass to be non-null, which initVariable guarantees before calling it.
     */
    public void _initAfter(View view)
    {
        String klassworkID = getArguments().getString("klassworkID");
        klasswork = klass.getKlassworks().get(klassworkID);
        if(klasswork == null)
        {
            ProgressDlg.showProcess(getContext(), "");
            klass.loadKlasswork(klassworkID, new KRApiHandler<KRKlasswork>() {
               @Override
               public void onSuccess(@Nullable KRKlasswork klasswork) {
                    ProgressDlg.closeprocess(getContext());
                    // The dialog is closed first, then drawing stops if the fragment has lost its
                    // context while the request was running.
                    if(getContext() == null){
                        return;
                    }
                    KRKlassworkStudentWorkDetailsFragment.this.klasswork = klasswork;
                    KRKlassworkStudentWorkDetailsFragment.this.__initAfter(view);
               }

                @Override
                public void onError(@Nullable KRException error) {
                    if(getActivity() == null){
                        return;
                    }
                    ProgressDlg.closeprocess(getActivity());
                    // On a failed load, shows a reload error; when it is dismissed the screen is
                    // left by popping the fragment back stack if the layout has a back link,
                    // otherwise through the details activity's header back action.
                    MessageDialog.showErrorAlert(getActivity(), new KRException(getActivity().getString(R.string.str_error_try_to_reload_app)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(llBack != null) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            else if(getActivity() instanceof KRKlassworkDetailsActivity)
                            {
                                navigationHeaderView = ((KRKlassworkDetailsActivity) getActivity()).navigationHeaderView;
                                if(navigationHeaderView != null
                                        && navigationHeaderView.getListener() != null)
                                {
                                    navigationHeaderView.getListener().onBack();
                                }
                            }
                        }
                    });
               }
           });
        }
        else {
            __initAfter(view);
        }
    }

    /**
     * Third loading step: settles studentID and draws the first frame with updateUI.
     */
    private void __initAfter(View view) {
        if(getArguments().containsKey("studentID"))
        {
            studentID = getArguments().getString("studentID");
        }
        else
        {
            // Only a parent member falls back to a default student; the first key of the students
            // map's keySet decides which one. Otherwise studentID stays null here.
            if(klass.getMember().isParent() && klass.getMember().getStudents().size() > 0) {
                studentID = new ArrayList<String>(klass.getMember().getStudents().keySet()).get(0);
            }
        }

        updateUI();
    }

    /**
     * Binds every view field from the inflated layout and then hides all status-dependent sections
     * through resetUI.
     */
    public void initUI(View view)
    {
        rvUserList1 = (KRUserListView)view.findViewById(R.id.rvUserList1);
        clInfo = (ConstraintLayout) view.findViewById(R.id.clInfo);
        llInfo = (LinearLayout) view.findViewById(R.id.llInfo);
        txtInfoTitle = (KRTitleTextView) view.findViewById(R.id.txtInfoTitle);
        llLogs = (KRLogLinearLayout) view.findViewById(R.id.llLogs);
        stvScore = (KRScoreTextView) view.findViewById(R.id.stvScore);
        containerAttachment = (KRExpandableAttachmentView) view.findViewById(R.id.containerAttachment);
        containerStudentsNote = (KRExpandableContainerView) view.findViewById(R.id.containerStudentsNote);
        containerCorrection = (KRExpandableAttachmentView) view.findViewById(R.id.containerCorrection);
        containerScore = (KRExpandableContainerView) view.findViewById(R.id.containerScore);
        containerObservation = (KRExpandableContainerView) view.findViewById(R.id.containerObservation);
        edtStudentsNote = (KREditText) view.findViewById(R.id.edtStudentsNote);
        edtScore = (KREditText) view.findViewById(R.id.edtScore);
        edtObservation = (KREditText) view.findViewById(R.id.edtObservation);
        btnSendCorrection = (Button) view.findViewById(R.id.btnSendCorrection);
        btnSaveDraft = (Button) view.findViewById(R.id.btnSaveDraft);
        btnShouldNotDo = (Button) view.findViewById(R.id.btnShouldNotDo);
        llActionButtons = (LinearLayout) view.findViewById(R.id.llActionButtons);
        dsvToDo   = (KRDateSectionView) view.findViewById(R.id.dsvToDo);
        rlContainer = (RelativeLayout) view.findViewById(R.id.rlContainer);
        llBack = (LinearLayout) view.findViewById(R.id.llBack);
        txtSubject = (TextView) view.findViewById(R.id.txtSubject);

        resetUI();
    }

    /**
     * Returns the status sections to their hidden state, shows all three buttons with black text
     * and clears the three inputs; updateUI calls it first so that each status branch only turns
     * on what it needs. Enabled states, button labels and click listeners are not reset here, so a
     * branch that shows a control sets them itself.
     */
    public void resetUI()
    {
        containerAttachment.setVisibility(View.GONE);
        containerStudentsNote.setVisibility(View.GONE);
        containerCorrection.setVisibility(View.GONE);
        containerScore.setVisibility(View.GONE);
        containerObservation.setVisibility(View.GONE);
        llActionButtons.setVisibility(View.GONE);

        btnSendCorrection.setVisibility(View.VISIBLE);
        btnSaveDraft.setVisibility(View.VISIBLE);
        btnShouldNotDo.setVisibility(View.VISIBLE);

        stvScore.setVisibility(View.GONE);
        dsvToDo.setVisibility(View.GONE);

        // Clearing these texts also fires any TextWatcher attached by earlier updateUI calls, so
        // checkValid runs during the reset.
        edtStudentsNote.setText("");
        edtObservation.setText("");
        edtScore.setText("");

        btnSaveDraft.setTextColor(ContextCompat.getColor(getContext(), R.color.krTextBlack));
        btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krTextBlack));
    }
    /**
     * Rebuilds the whole screen from klass, klasswork, studentID, studentWork and isEditMode. It
     * configures the header and list, the subject and the score input, then, once studentWork is
     * loaded, branches on whether a reply is required, on the work's last status and on whether
     * the member is a parent. It ends by attaching input watchers and running checkValid.
     */
    public void updateUI()
    {
        this.resetUI();

        if(getActivity() != null)
        {
            // For a non-parent member inside KRKlassworkDetailsActivity, the header's close button
            // is disabled, the activity's tabs are hidden and swiping on its pager is switched
            // off, so students are changed through the horizontal list only.
            if(getActivity() instanceof KRKlassworkDetailsActivity)
            {
                navigationHeaderView = ((KRKlassworkDetailsActivity) getActivity()).navigationHeaderView;
                if(!klass.getMember().isParent())
                {
                    navigationHeaderView.disableCloseButton();

                    tabView = getActivity().findViewById(R.id.tabView);
                    tabView.setVisibility(View.GONE);
                    viewPager = getActivity().findViewById(R.id.viewPager);
                    viewPager.setUserInputEnabled(false);
                }
            }

        }

        // Installed only once; the guard stops each redraw from replacing the listener. Both
        // scroll callbacks are empty.
        if(this.rvUserList1.getScrollingStateListener() == null)
        {
            this.rvUserList1.setScrollingStateListener(new KRUserListView.ScrollingStateListener() {
                @Override
                public void onScrollStarted() {

                }

                @Override
                public void onScrollFinished() {

                }
            });
        }

        // The back link is hidden for parents and shown to other members, where it pops the
        // fragment back stack.
        if(llBack != null)
        {
            llBack.setVisibility(View.GONE);
            if(!klass.getMember().isParent())
            {
                llBack.setVisibility(View.VISIBLE);
                llBack.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());
            }
        }

        // The first call registers the list callbacks and initialises the list with klass,
        // studentID and klasswork; later redraws only refresh its items.
        if(this.rvUserList1.getAdapterEventListener() == null)
        {
            this.rvUserList1.setAdapterEventListener(new KRKlassworkUserAdapter.AdapterEventListener() {
                @Override
                public void onAdapterLoaded(boolean isEmpty, String message, String selectedId) {
                    if(navigationHeaderView != null && !klass.getMember().isParent())
                    {
                        if(getContext() != null && klass.getStudents().get(selectedId) != null)
                        {
                            navigationHeaderView.lblTitle.setText(klass.getStudents().get(selectedId).getFirstName());
                        }
                    }

                    loadStudentKlassworkDetail(selectedId);
                }

                @Override
                public void onItemClicked(String uid, int position) {
                }

                @Override
                public void onItemSelected(String uid, int position) {

                   if(navigationHeaderView != null && !klass.getMember().isParent())
                   {
                       if(klass.getStudents().get(uid) != null)
                       {
                           navigationHeaderView.lblTitle.setText(klass.getStudents().get(uid).getFirstName());
                       }
                   }

                    // A selection reloads only when it differs from the current student, compared
                    // without regard to case; while studentID is null, selecting a student does
                    // not load anything.
                    if(studentID != null && !studentID.equalsIgnoreCase(uid))
                    {
                        studentID = uid;

                        loadStudentKlassworkDetail(studentID);
                    }
                }
            });

            this.rvUserList1.initWithMemberHorizontal(klass, studentID, klasswork);
        }
        else
        {
            this.rvUserList1.updateItems(false);
        }

        txtSubject.setText(klasswork.getSubject().getName());
        // Color.parseColor throws IllegalArgumentException when the subject's colour string is not
        // in a form it accepts, such as "#RRGGBB".
        txtSubject.setBackgroundColor(Color.parseColor(klasswork.getSubject().getColor()));

        // The due-date section is shown on phones only, and its text is filled in either way.
        dsvToDo.setVisibility((ScreenConfig.isPhone(getContext())? View.VISIBLE: View.GONE));
        dsvToDo.setFormattedText(R.string.lbl_to_do_for, klasswork.getDueDate());

        // Titles need the student's first name, so a non-null studentID has to be a key of
        // klass.getStudents().
        if(studentID != null) {
            containerStudentsNote.setTextTitle(getString(R.string.lbl_klasswork_students_note, klass.getStudents().get(studentID).getFirstName()));
            containerAttachment.setTextTitle(getString(R.string.lbl_klasswork_students_attachments, klass.getStudents().get(studentID).getFirstName()));
        }

        // The score input is configured whenever the klasswork carries points, whatever the
        // status; the status branches below decide if it is shown.
        if(klasswork.getPointsType() != KRPointsType.none)
        {
            if(studentID != null) {
                containerScore.setTextTitle(getString(R.string.lbl_klasswork_sudent_score, klass.getStudents().get(studentID).getFirstName()));
            }

            edtScore.setHint(getString(R.string.lbl_klasswork_score));

            if(klasswork.getPointsType() == KRPointsType.numbers)
            {
                // Numeric scores are filtered against the klasswork's maximum points and typed on
                // a decimal number keyboard.
                edtScore.setFilters(new InputFilter[]{new KlassworkDigitsScoreInputFilter(klasswork.getPoints())});
                edtScore.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The hint was reset just above, so on each redraw the maximum in parentheses is
                // appended only once.
                edtScore.setHint(edtScore.getHint() + " (" + String.valueOf(klasswork.getPoints()) + ")");
            }
            else if(klasswork.getPointsType() == KRPointsType.letters)
            {
                edtScore.setFilters(new InputFilter[]{new KlassworkLettersScoreInputFilter()});
                // Letter scores use their own filter and upper-case input.
                edtScore.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                edtScore.setAllCaps(true);
                edtScore.setHint(edtScore.getHint() + " " + getString(R.string.lbl_klasswork_score_letters));
            }


        }



        if(studentWork != null)
        {
            // The log is rebuilt from the status history; for each record KRKlassworkStatusManager
            // supplies icon, colour and formatted date, and it also receives isRequireReply.
            llLogs.removeAllViews();
            for (KRKlassworkStudent record: studentWork.getStatusHistory()) {
                KRKlassworkStatusManager statusManager = new KRKlassworkStatusManager(record.getStatus(), klasswork.isRequireReply());
                llLogs.addLogTextDate(statusManager.getDrawable(), statusManager.getColor(), statusManager.getFormattedDate(record.getDate(), getContext()), true);
            }


            // With no reply required there is no text, score or attachment to handle, only the
            // done and not-do marks; statuses other than none, viewed, notdo and done leave the
            // action row hidden.
            if(!klasswork.isRequireReply())
            {
                // Unmarked work offers "mark done" in the send button and "should not do" in red;
                // the draft button is hidden.
                if(studentWork.getLastStatus() == KRKlassworkStudentStatus.none || studentWork.getLastStatus() == KRKlassworkStudentStatus.viewed)
                {
                    llActionButtons.setVisibility(View.VISIBLE);
                    btnSaveDraft.setVisibility(View.GONE);
                    btnSendCorrection.setText(R.string.lbl_klasswork_mark_done);
                    btnSendCorrection.setOnClickListener(view -> {
                        markDone();
                    });
                    btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
                    btnShouldNotDo.setOnClickListener(view -> {
                        markShoulNotDo();
                    });
                    btnShouldNotDo.setText(R.string.lbl_klasswork_should_not_do);
                    // The history just built is replaced by a single line saying the student's
                    // work is awaited.
                    llLogs.removeAllViews();
                    llLogs.addLogTextDate(R.drawable.ic_options_new, R.color.krGrey, getString(R.string.lbl_klasswork_waiting_for_work, klass.getStudents().get(studentID).getFirstName()), true);
                }
                else if(studentWork.getLastStatus() == KRKlassworkStudentStatus.notdo)
                {
                    // Work marked not-do keeps only the red button, which now undoes the mark.
                    llActionButtons.setVisibility(View.VISIBLE);
                    btnSaveDraft.setVisibility(View.GONE);
                    btnSendCorrection.setVisibility(View.GONE);
                    btnShouldNotDo.setText(R.string.unmark_notdo);
                    btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
                    btnShouldNotDo.setOnClickListener(view -> {
                        unmark();
                    });
                }
                else if(studentWork.getLastStatus() == KRKlassworkStudentStatus.done)
                {
                    // Work marked done keeps only the red button, which undoes the done mark
                    // through unmark().
                    llActionButtons.setVisibility(View.VISIBLE);
                    btnSendCorrection.setVisibility(View.GONE);
                    btnSaveDraft.setVisibility(View.GONE);
                    btnShouldNotDo.setText(R.string.unmark_done);
                    btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
                    btnShouldNotDo.setOnClickListener(view -> {
                        unmark();
                    });
                }
            }
            else
            {
                // With a reply required, the layout depends on the last status; statuses other
                // than those listed leave the reset layout.
                switch (studentWork.getLastStatus())
                {
                    case none: case viewed:
                    // A parent with no submission yet gets an editable note, selectable
                    // attachments, submit (done), save draft (draft) and a red should-not-do
                    // button naming the student.
                    if(klass.getMember().isParent())
                    {
                        llActionButtons.setVisibility(View.VISIBLE);
                        btnSendCorrection.setText(R.string.lbl_klasswork_submit_work);
                        btnSendCorrection.setOnClickListener(view -> {
                            submitWork(KRKlassworkStudentStatus.done);
                        });
                        btnSaveDraft.setText(R.string.lbl_save_draft);
                        btnSaveDraft.setOnClickListener(view -> {
                            submitWork(KRKlassworkStudentStatus.draft);
                        });
                        containerStudentsNote.setVisibility(View.VISIBLE);
                        initStudentSelectAttachment();
                        edtStudentsNote.setEnabled(true);
                        btnShouldNotDo.setText(getString(R.string.lbl_klasswork_should_not_do_teacher, klass.getStudents().get(studentID).getFirstName()));
                        btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
                        btnShouldNotDo.setOnClickListener(view -> {
                            shouldNotDo();
                        });

                        // Only a draft's note is put back into the field; its attachments are
                        // restored by initStudentSelectAttachment above from getWork whatever its
                        // status.
                        if(studentWork.getWork() != null
                                && studentWork.getWork().getStatus() == KRKlassworkStudentStatus.draft)
                        {
                            edtStudentsNote.setText(studentWork.getWork().getText());
                        }

                    }
                    else
                    {
                        // A teacher can correct before any work arrives: observation, a score box
                        // when the klasswork has points, and selectable correction attachments.
                        llActionButtons.setVisibility(View.VISIBLE);
                        containerObservation.setVisibility(View.VISIBLE);
                        if(klasswork.getPointsType() == KRPointsType.none)
                        {
                            containerScore.setVisibility(View.GONE);
                        }
                        else {
                            containerScore.setVisibility(View.VISIBLE);
                        }
                        edtScore.setEnabled(true);
                        edtObservation.setEnabled(true);

                        // A correction saved earlier as a draft refills the observation and score;
                        // a correction with another status is not loaded into the inputs.
                        if(studentWork.getCorrection() != null && studentWork.getCorrection().getStatus() == KRKlassworkStudentStatus.draft)
                        {
                            edtObservation.setText(studentWork.getCorrection().getText());
                            edtScore.setText(studentWork.getCorrection().getPoints());
                        }

                        initTeacherSelectCorrection();

                        btnShouldNotDo.setText(getString(R.string.lbl_klasswork_should_not_do_teacher, klass.getStudents().get(studentID).getFirstName()));
                        btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
                        btnShouldNotDo.setOnClickListener(view -> {
                            shouldNotDo();
                        });

                        btnSendCorrection.setText(R.string.lbl_klasswork_submit_correction);
                        btnSendCorrection.setOnClickListener(view -> {
                            submitCorrection(KRKlassworkStudentStatus.done);
                        });
                        btnSaveDraft.setText(R.string.lbl_save_draft);
                        btnSaveDraft.setOnClickListener(view -> {
                            submitCorrection(KRKlassworkStudentStatus.draft);
                        });

                        // As in the no-reply branch, the history log is replaced by the waiting
                        // line.
                        llLogs.removeAllViews();
                        llLogs.addLogTextDate(R.drawable.ic_options_new, R.color.krGrey, getString(R.string.lbl_klasswork_waiting_for_work, klass.getStudents().get(studentID).getFirstName()), true);

                    }
                    break;
                    // Work marked not-do, for either role, only offers the undo button.
                    case notdo:
                    {
                        llActionButtons.setVisibility(View.VISIBLE);
                        btnSendCorrection.setVisibility(View.GONE);
                        btnSaveDraft.setVisibility(View.GONE);
                        btnShouldNotDo.setText(R.string.unmark_notdo);
                        btnShouldNotDo.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
                        btnShouldNotDo.setOnClickListener(view -> {
                            unmark();
                        });
                    }
                    break;
                    // Sent work: a parent sees it read-only unless editing; a teacher reads the
                    // note and attachments and writes the correction.
                    case sent:
                    {
                        if(klass.getMember().isParent())
                        {
                            if(!isEditMode)
                            {
                                containerStudentsNote.setVisibility(View.VISIBLE);
                                initStudentShowAttachment();
                                edtStudentsNote.setEnabled(false);
                                llActionButtons.setVisibility(View.VISIBLE);
                                btnSaveDraft.setVisibility(View.GONE);
                                btnShouldNotDo.setVisibility(View.GONE);
                                btnSendCorrection.setText(R.string.edit_homework);
                                btnSendCorrection.setOnClickListener(view -> {
                                    edit();
                                });

                                // This branch relies on a sent status coming with a non-null work
                                // object, since it is read without a check.
                                edtStudentsNote.setText(studentWork.getWork().getText());

                                // An empty or null note hides the note section instead of showing
                                // an empty box.
                                if(studentWork.getWork().getText() == null || studentWork.getWork().getText().isEmpty())
                                {
                                    containerStudentsNote.setVisibility(View.GONE);
                                }

                            }
                            else
                            {
                                // In edit mode the parent can change note and attachments and
                                // resubmit as done; the draft button becomes Cancel, which calls
                                // cancel() so updateUI refills the fields from studentWork and the
                                // typed changes are dropped.
                                containerStudentsNote.setVisibility(View.VISIBLE);
                                initStudentSelectAttachment();
                                edtStudentsNote.setEnabled(true);
                                llActionButtons.setVisibility(View.VISIBLE);
                                btnShouldNotDo.setVisibility(View.GONE);
                                btnSendCorrection.setText(R.string.lbl_klasswork_submit_work);
                                btnSendCorrection.setOnClickListener(view -> {
                                    submitWork(KRKlassworkStudentStatus.done);
                                });
                                btnSaveDraft.setVisibility(View.VISIBLE);
                                btnSaveDraft.setText(R.string.str_btn_cancel);
                                btnSaveDraft.setOnClickListener(view -> {
                                    cancel();
                                });

                                edtStudentsNote.setText(studentWork.getWork().getText());
                            }
                        }
                        else
                        {
                            // The teacher sees the student's note disabled, with observation and
                            // score (only when the klasswork has points) open for the correction.
                            containerStudentsNote.setVisibility(View.VISIBLE);
                            containerObservation.setVisibility(View.VISIBLE);
                            if(klasswork.getPointsType() == KRPointsType.none)
                            {
                                containerScore.setVisibility(View.GONE);
                            }
                            else {
                                containerScore.setVisibility(View.VISIBLE);
                            }
                            edtScore.setEnabled(true);
                            edtObservation.setEnabled(true);
                            edtStudentsNote.setEnabled(false);

                            initTeacherSelectCorrection();

                            // The student's attachments are shown read-only next to the teacher's
                            // selectable correction attachments.
                            initTeachersStudentShowAttachment();

                            // Same draft rule as before the work was sent: only a draft correction
                            // is loaded back into the inputs.
                            if(studentWork.getCorrection() != null && studentWork.getCorrection().getStatus() == KRKlassworkStudentStatus.draft)
                            {
                                edtObservation.setText(studentWork.getCorrection().getText());
                                edtScore.setText(studentWork.getCorrection().getPoints());
                            }

                            edtStudentsNote.setText(studentWork.getWork().getText());


                            // The note section disappears when the student sent no text.
                            if((studentWork.getWork().getText() == null || studentWork.getWork().getText().isEmpty()))
                            {
                                containerStudentsNote.setVisibility(View.GONE);
                            }

                            llActionButtons.setVisibility(View.VISIBLE);
                            btnShouldNotDo.setVisibility(View.GONE);
                            btnSendCorrection.setText(R.string.lbl_klasswork_submit_correction);
                            btnSendCorrection.setOnClickListener(view -> {
                                submitCorrection(KRKlassworkStudentStatus.done);
                            });
                            btnSaveDraft.setText(R.string.lbl_save_draft);
                            btnSaveDraft.setOnClickListener(view -> {
                                submitCorrection(KRKlassworkStudentStatus.draft);
                            });

                        }
                    }
                    break;
                    // Corrected work, whether or not the parent has viewed the correction yet.
                    case corrected: case view_corrected:
                    // A parent sees everything read-only; the score appears in stvScore instead of
                    // the edit box, and the observation section is hidden when the teacher wrote
                    // none.
                    if(klass.getMember().isParent())
                    {
                        containerStudentsNote.setVisibility(View.VISIBLE);
                        containerObservation.setVisibility(View.VISIBLE);
                        containerScore.setVisibility(View.GONE);
                        edtObservation.setEnabled(false);
                        edtScore.setEnabled(false);
                        edtStudentsNote.setEnabled(false);

                        if(studentWork.getCorrection() != null)
                        {
                            stvScore.setVisibility(View.VISIBLE);
                            // For numeric points the maximum is passed through the shared default
                            // DecimalFormat, so a maximum of 20.0 shows as "20"; for letter scores
                            // no maximum is passed.
                            stvScore.setText(studentWork.getCorrection().getPoints(), klasswork.getPointsType() == KRPointsType.numbers ? String.valueOf(format.format(klasswork.getPoints())) : null);
                            edtObservation.setText(studentWork.getCorrection().getText());

                            if(studentWork.getCorrection().getText() == null || studentWork.getCorrection().getText().isEmpty())
                            {
                                containerObservation.setVisibility(View.GONE);
                            }
                        }

                        if(studentWork.getWork() != null)
                        {
                            edtStudentsNote.setText(studentWork.getWork().getText());
                        }

                        // The parent sees their own attachments and then the teacher's correction
                        // attachments, both read-only and each hidden when empty.
                        initStudentShowAttachment();


                        initStudentsTeacherShowCorrection();

                    }
                    else
                    {
                        // A teacher sees the finished correction; sections with no observation
                        // text or no points are hidden.
                        containerStudentsNote.setVisibility(View.VISIBLE);
                        containerObservation.setVisibility(View.VISIBLE);
                        containerScore.setVisibility(View.VISIBLE);

                        if(studentWork.getCorrection() != null)
                        {
                            edtObservation.setText(studentWork.getCorrection().getText());
                            edtScore.setText(studentWork.getCorrection().getPoints());

                            if((studentWork.getCorrection().getText() == null || studentWork.getCorrection().getText().isEmpty()))
                            {
                                containerObservation.setVisibility(View.GONE);
                            }

                            if((studentWork.getCorrection().getPoints() == null || studentWork.getCorrection().getPoints().isEmpty()))
                            {
                                containerScore.setVisibility(View.GONE);
                            }
                        }

                        // The note section is hidden first and shown again only when the work has
                        // non-empty text.
                        containerStudentsNote.setVisibility(View.GONE);

                        if(studentWork.getWork() != null)
                        {
                            edtStudentsNote.setText(studentWork.getWork().getText());
                            if((studentWork.getWork().getText() != null && !studentWork.getWork().getText().isEmpty()))
                            {
                                containerStudentsNote.setVisibility(View.VISIBLE);
                            }
                        }

                        // Observation and score are editable only while editing the correction.
                        edtObservation.setEnabled(isEditMode);
                        edtScore.setEnabled(isEditMode);
                        edtStudentsNote.setEnabled(false);


                        initTeachersStudentShowAttachment();

                        // Draft and should-not-do are hidden; edit mode below brings the draft
                        // button back as Cancel.
                        btnSaveDraft.setVisibility(View.GONE);
                        btnShouldNotDo.setVisibility(View.GONE);

                        // Editing a correction: score box shown when the klasswork has points,
                        // correction attachments selectable, and the send button saves the
                        // correction again with status done.
                        if(isEditMode)
                        {
                            if(klasswork.getPointsType() == KRPointsType.none)
                            {
                                containerScore.setVisibility(View.GONE);
                            }
                            else {
                                containerScore.setVisibility(View.VISIBLE);
                            }
                            containerObservation.setVisibility(View.VISIBLE);
                            initTeacherSelectCorrection();
                            btnSendCorrection.setText(R.string.lbl_klasswork_save_correction);
                            btnSendCorrection.setOnClickListener(view -> {
                                submitCorrection(KRKlassworkStudentStatus.done);
                            });
                            btnSaveDraft.setVisibility(View.VISIBLE);
                            btnSaveDraft.setText(R.string.str_btn_cancel);
                            btnSaveDraft.setOnClickListener(view -> {
                                cancel();
                            });

                            // While editing, the score is shown in the edit box, so the read-only
                            // display is hidden.
                            stvScore.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Outside edit mode the correction's attachments are read-only and the
                            // send button switches to edit mode through edit().
                            initTeacherShowCorrection();
                            btnSendCorrection.setText(R.string.edit_correction);
                            btnSendCorrection.setOnClickListener(view -> {
                                edit();
                            });

                            // The score moves from the edit box to stvScore, and is shown only
                            // when the klasswork has points and the correction has a points value.
                            if(studentWork.getCorrection() != null)
                            {
                                containerScore.setVisibility(View.GONE);
                                if(klasswork.getPointsType() != KRPointsType.none && studentWork.getCorrection().getPoints() != null)
                                {
                                    stvScore.setVisibility(View.VISIBLE);
                                    stvScore.setText(studentWork.getCorrection().getPoints(), klasswork.getPointsType() == KRPointsType.numbers ? String.valueOf(format.format(klasswork.getPoints())) : null);
                                }
                                else
                                {
                                    stvScore.setVisibility(View.GONE);
                                }
                            }

                        }

                        initTeachersStudentShowAttachment();



                        // Once the parent has viewed the correction (view_corrected), the action
                        // row is hidden, so the teacher can no longer edit it from this screen.
                        llActionButtons.setVisibility(View.VISIBLE);
                        if(studentWork.getLastStatus() == KRKlassworkStudentStatus.view_corrected)
                        {
                            llActionButtons.setVisibility(View.GONE);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        // Re-runs checkValid after every change to the score, observation or note. Each redraw
        // attaches another copy of this watcher; checkValid reads only current state, so extra
        // runs reach the same result.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkValid();
            }
        };

        edtScore.addTextChangedListener(watcher);
        edtObservation.addTextChangedListener(watcher);
        edtStudentsNote.addTextChangedListener(watcher);

        // Runs last because setOnClickListener makes a view clickable again; validating earlier
        // would let the listeners set above undo a disabled send button.
        checkValid();
    }

    /**
     * Shared formatter with the default locale pattern, used only to print the maximum points in
     * stvScore.
     */
    DecimalFormat format = new DecimalFormat();

    /**
     * Enters edit mode and redraws, which turns the sent or corrected layout into its editable
     * form.
     */
    private void edit() {
        isEditMode = true;
        updateUI();
    }

    /**
     * Leaves edit mode and redraws from studentWork, which refills the inputs with the stored
     * values.
     */
    private void cancel() {
        isEditMode = false;
        updateUI();
    }

    /**
     * Goes through markShoulNotDo, so the not-do mark is confirmed in a dialog first.
     */
    private void shouldNotDo() {
        markShoulNotDo();
    }

    /**
     * After confirmation, marks the student's work as done; on success stores the returned work,
     * refreshes the klasswork counts and redraws, and on error shows it. Choosing the negative
     * button does nothing.
     */
    private void markDone()
    {
        MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.mark_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                klasswork.markStatus(studentID, KRKlassworkStudentStatus.done, new KRApiHandler<KRKlassworkStudentWork>() {
                    @Override
                    public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                        studentWork = result;
                        KRClient.getInstance().getCountsKlasswork();

                        updateUI();
                    }

                    @Override
                    public void onError(@Nullable KRException error) {
                        MessageDialog.showErrorAlert(getActivity(), error);
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

    }
    /**
     * Same flow as markDone but with the notdo status and its own confirmation text.
     */
    private void markShoulNotDo() {
        MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.mark_notdo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                klasswork.markStatus(studentID, KRKlassworkStudentStatus.notdo, new KRApiHandler<KRKlassworkStudentWork>() {
                    @Override
                    public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                        studentWork = result;
                        KRClient.getInstance().getCountsKlasswork();
                        updateUI();
                    }

                    @Override
                    public void onError(@Nullable KRException error) {
                        MessageDialog.showErrorAlert(getActivity(), error);
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
    }
    private void saveToDraft() {

    }

    /**
     * After confirmation, asks the klasswork to undo the current last status (done or notdo) for
     * this student, then stores the returned work, refreshes counts and redraws.
     */
    private void unmark() {
        MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.mark_undo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                klasswork.undoStatus(studentID, studentWork.getLastStatus(), new KRApiHandler<KRKlassworkStudentWork>() {
                    @Override
                    public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                        studentWork = result;

                        KRClient.getInstance().getCountsKlasswork();
                        updateUI();
                    }

                    @Override
                    public void onError(@Nullable KRException error) {
                        MessageDialog.showErrorAlert(getContext(), error);
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
    }

    /**
     * Loads one student's work behind a progress dialog. The parameter shadows the studentID field
     * and does not change it. When klasswork or the id is null, the dialog is closed at once so it
     * does not stay open.
     */
    private void loadStudentKlassworkDetail(String studentID)
    {
        ProgressDlg.showProcess(getContext(), null);

        if(klasswork != null && studentID != null) {
            klasswork.loadStudentWork(studentID, new KRApiHandler<KRKlassworkStudentWork>() {
                @Override
                public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                    ProgressDlg.closeprocess(getContext());

                    if(getContext() == null){
                        return;
                    }

                    studentWork = result;
                    // A newly loaded work starts read-only, even if the previous student's screen
                    // was in edit mode.
                    isEditMode = false;
                    // A parent opening a corrected work marks the correction as viewed
                    if(studentWork.getLastStatus() == KRKlassworkStudentStatus.corrected && klass.getMember().isParentOf(studentID)) {
                        // The redraw below runs straight away with the corrected status; when this
                        // request succeeds, the screen is drawn again with the returned
                        // view_corrected work and the counts are refreshed.
                        klasswork.markStatus(studentID, KRKlassworkStudentStatus.view_corrected, new KRApiHandler<KRKlassworkStudentWork>() {
                            @Override
                            public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                                studentWork = result;
                                super.onSuccess();

                                KRClient.getInstance().getCountsKlasswork();
                                updateUI();


                            }
                        });
                    }

                    updateUI();
                }

                @Override
                public void onError(@Nullable KRException error) {
                    ProgressDlg.closeprocess(getContext());

                    if(getContext() == null){
                        return;
                    }
                    MessageDialog.showErrorAlert(getContext(), error);
                }
            });
        }
        else
        {
            ProgressDlg.closeprocess(getContext());
        }
    }

    /**
     * Teacher view of a finished correction: shows its attachments read-only under "your
     * correction", or hides the section when there is no correction or it has no attachments.
     */
    private void initTeacherShowCorrection()
    {
        if(studentWork.getCorrection() != null && studentWork.getCorrection().getAttachments().size() != 0) {
            containerCorrection.setTextTitle(getString(R.string.lbl_klasswork_your_correction));
            containerCorrection.setVisibility(View.VISIBLE);
            containerCorrection.initShowAttachments(studentWork.getCorrection(), klasswork);
        }
        else
        {
            containerCorrection.setVisibility(View.GONE);
        }
    }

    /**
     * Parent view of the teacher's correction attachments, titled as the teacher's correction;
     * hidden under the same conditions.
     */
    private void initStudentsTeacherShowCorrection()
    {
        if(studentWork.getCorrection() != null && studentWork.getCorrection().getAttachments().size() != 0) {
            containerCorrection.setTextTitle(getString(R.string.lbl_klasswork_teacher_correction));
            containerCorrection.setVisibility(View.VISIBLE);
            containerCorrection.initShowAttachments(studentWork.getCorrection(), klasswork);
        }
        else
        {
            containerCorrection.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the correction section selectable and preloads the existing correction's attachments,
     * or passes null when there is none yet.
     */
    private void initTeacherSelectCorrection()
    {
        containerCorrection.setTextTitle(getString(R.string.lbl_klasswork_your_correction));
        containerCorrection.setVisibility(View.VISIBLE);
        containerCorrection.initSelectAttachment((studentWork.getCorrection() != null? studentWork.getCorrection().getAttachments(): null));
    }

    /**
     * Shows the student's work attachments read-only for a teacher, or hides the section when
     * there is no work or it has no attachments.
     */
    private void initTeachersStudentShowAttachment()
    {
        if(studentWork.getWork() != null && studentWork.getWork().getAttachments().size() != 0){
            containerAttachment.setVisibility(View.VISIBLE);

            containerAttachment.initShowAttachments(studentWork.getWork(), klasswork);
        }
        else
        {
            containerAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the student's own work attachments read-only for a parent; hidden when there is no
     * work or it has no attachments.
     */
    private void initStudentShowAttachment()
    {
       if(studentWork.getWork() != null && studentWork.getWork().getAttachments().size() != 0){
            containerAttachment.setVisibility(View.VISIBLE);

            containerAttachment.initShowAttachments(studentWork.getWork(), klasswork);
        }
        else
        {
            containerAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the student's attachment section selectable and preloads the existing work's
     * attachments, or null when nothing has been submitted.
     */
    private void initStudentSelectAttachment()
    {
        containerAttachment.setVisibility(View.VISIBLE);
        containerAttachment.initSelectAttachment((studentWork.getWork() != null? studentWork.getWork().getAttachments(): null));
    }

    /**
     * Results from attachment pickers go to the container the member can edit: the correction
     * container for a non-parent, the student's attachment container for a parent. Requires klass
     * to be loaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(!klass.getMember().isParent()) {
            containerCorrection.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            containerAttachment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decides whether the send button works. No reply required: valid. Parent: valid only before
     * or after sending (none, viewed, sent) with a non-empty note. Teacher: on none, viewed or
     * sent, valid with a non-empty observation and, when points apply, a non-empty score; on
     * corrected, checked the same way only in edit mode and otherwise left valid; any other status
     * is invalid. For example, a teacher on sent numeric work with observation "Good" and an empty
     * score gets a send button at half alpha that does not respond.
     */
    public void checkValid()
    {
        boolean isValid = true;

        if(!klasswork.isRequireReply())
        {
            isValid = true;
        }
        else if(klass.getMember().isParent())
        {
            if(studentWork == null || studentWork.getLastStatus() == KRKlassworkStudentStatus.none || studentWork.getLastStatus() == KRKlassworkStudentStatus.viewed || studentWork.getLastStatus() == KRKlassworkStudentStatus.sent){
                isValid = !edtStudentsNote.getText().toString().isEmpty();
            }
            else
            {
                isValid = false;
            }
        }
        else
        {
            if(studentWork != null
                    && (studentWork.getLastStatus() == KRKlassworkStudentStatus.sent
                    || studentWork.getLastStatus() == KRKlassworkStudentStatus.none
                    || studentWork.getLastStatus() == KRKlassworkStudentStatus.viewed))
            {
                isValid = !edtObservation.getText().toString().isEmpty()
                        && (klasswork.getPointsType() == KRPointsType.none || !edtScore.getText().toString().isEmpty());
            } else if (studentWork != null && studentWork.getLastStatus() == KRKlassworkStudentStatus.corrected)
            {
                if(isEditMode){
                    isValid = !edtObservation.getText().toString().isEmpty()
                            && (klasswork.getPointsType() == KRPointsType.none || !edtScore.getText().toString().isEmpty());
                }
            }
            else
            {
                isValid = false;
            }
        }

        // Only the send button is dimmed; the draft button stays clickable in both outcomes, so
        // saving a draft or pressing Cancel works with empty fields.
        if(isValid)
        {
            btnSendCorrection.setClickable(true);
            btnSaveDraft.setClickable(true);
            btnSendCorrection.setAlpha(1f);
        }
        else
        {
            btnSendCorrection.setClickable(false);
            btnSaveDraft.setClickable(true);
            btnSendCorrection.setAlpha(0.5f);
        }
    }

    /**
     * Removes the list's adapter listener so list callbacks stop reaching this fragment after it
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(rvUserList1 != null) {
            rvUserList1.setAdapterEventListener(null);
        }
    }

    /**
     * On a klasswork or klasswork_update event whose "klassworkID" matches this klasswork
     * (compared without regard to case), the student's work is re-read from the klasswork's works
     * map and redrawn; other ids and event types are ignored.
     */
    @Override
    public void onKREvent(KREvent type, HashMap<String, Object> extra) {
        super.onKREvent(type, extra);

        if(type == KREvent.klasswork || type == KREvent.klasswork_update)
        {
            String klassworkID = (String) extra.get("klassworkID");

            if(klassworkID != null && klasswork!= null && klassworkID.equalsIgnoreCase(klasswork.getId())) {
                this.studentWork = klasswork.getWorks().get(studentID);
                this.updateUI();
            }
        }
    }

    /**
     * Builds the parent's work record from the inputs and sends it with the chosen status (done or
     * draft). A new record is created, but when the student already has a work, that existing
     * object is used and updated in place instead. files holds the new local files to upload, and
     * getAttachments the attachment list stored on the record.
     */
    private void submitWork(KRKlassworkStudentStatus status) {
        KRKlassworkStudent studentWorkObj = null;

        studentWorkObj = new KRKlassworkStudent();
        studentWorkObj.setStatus(status);
        studentWorkObj.setStudentID(studentID);
        studentWorkObj.setType(KRKlassworkStudentType.work);


        if(studentWork.getWork() != null)
        {
            studentWorkObj = studentWork.getWork();
        }

        studentWorkObj.setStatus(status);

        ArrayList<KRFile> files = containerAttachment.getFiles();

        studentWorkObj.setText(edtStudentsNote.getText().toString());
        studentWorkObj.setAttachments(containerAttachment.getAttachments());

        // With files to upload, a percentage dialog with a maximum of 100 is shown; otherwise a
        // plain progress dialog.
        if(files.size() > 0)
        {
            ProgressDlg.showProgressProcess(getContext(), getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        }
        else
        {
            ProgressDlg.showProcess(getContext(), "");
        }


        // The action row is disabled for the request and enabled again in both the success and
        // error callbacks.
        llActionButtons.setEnabled(false);

        klasswork.sendWork(studentWorkObj, files, new KRApiHandler<KRKlassworkStudentWork>() {
            @Override
            public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                llActionButtons.setEnabled(true);

                ProgressDlg.closeprocess(getContext());
                studentWork = result;
                isEditMode = false;

                KRClient.getInstance().getCountsKlasswork();
                // Counts are refreshed even if the fragment has lost its context; only the redraw
                // is skipped then.
                if(getContext() == null){
                    return;
                }
                updateUI();
            }

            @Override
            public void onError(@Nullable KRException error) {
                llActionButtons.setEnabled(true);

                ProgressDlg.closeprocess(getContext());
                MessageDialog.showErrorAlert(getContext(), error);
            }

            // Upload progress is posted to the UI thread before touching the dialog, and skipped
            // when the fragment is detached.
            @Override
            public void onProgress(long bytesWriiten, long totalSize) {
                Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ProgressDlg.pd != null) {
                            // The percentage is bytes written over total times 100, truncated: 512
                            // of 2048 bytes gives 25. With a total of 0 and nothing written the
                            // division is NaN, which the int cast turns into 0.
                            int per = (int) (((double) bytesWriiten * 1.0 / totalSize) * 100.0);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(per);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the teacher's correction from the inputs and sends it with the chosen status (done or
     * draft); an existing correction object is reused and updated in place instead of the new one.
     */
    private void submitCorrection(KRKlassworkStudentStatus status) {
        KRKlassworkStudent _correctionObj = null;

        _correctionObj = new KRKlassworkStudent();
        _correctionObj.setStatus(status);
        _correctionObj.setStudentID(studentID);
        _correctionObj.setType(KRKlassworkStudentType.correction);


        if(studentWork.getCorrection() != null)
        {
            _correctionObj = studentWork.getCorrection();
        }

        _correctionObj.setStatus(status);

        ArrayList<KRFile> files = containerCorrection.getFiles();

        _correctionObj.setText(edtObservation.getText().toString());
        // Points are stored as the raw text of the score box, an empty string when the klasswork
        // has no points.
        _correctionObj.setPoints(edtScore.getText().toString());
        _correctionObj.setAttachments(containerCorrection.getAttachments());

        if(files.size() > 0)
        {
            ProgressDlg.showProgressProcess(getContext(), getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        }
        else
        {
            ProgressDlg.showProcess(getContext(), "");
        }


        llActionButtons.setEnabled(false);

        klasswork.sendWork(_correctionObj, files, new KRApiHandler<KRKlassworkStudentWork>() {
            @Override
            public void onSuccess(@Nullable KRKlassworkStudentWork result) {
                llActionButtons.setEnabled(true);

                ProgressDlg.closeprocess(getContext());
                studentWork = result;
                isEditMode = false;

                KRClient.getInstance().getCountsKlasswork();
                // The redraw after a saved correction also clears edit mode, so a corrected work
                // goes back to its read-only layout.
                updateUI();
            }

            @Override
            public void onError(@Nullable KRException error) {
                llActionButtons.setEnabled(true);

                ProgressDlg.closeprocess(getContext());
                MessageDialog.showErrorAlert(getContext(), error);
            }

            @Override
            public void onProgress(long bytesWriiten, long totalSize) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ProgressDlg.pd != null) {
                            // Same percentage calculation as in submitWork, for example 1024 of
                            // 4096 bytes gives 25.
                            int per = (int) (((double) bytesWriiten * 1.0 / totalSize) * 100.0);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(per);
                        }
                    }
                });
            }
        });
    }
}

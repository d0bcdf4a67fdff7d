/*
 * Binds one klasswork item into a recycled list row: a status-count log, a due-date badge, a
 * coloured subject label, the description, attachment and comment containers, and up to two action
 * buttons. initWithKlasswork is the entry point. It stores the klasswork and klass that the
 * private click handlers read later, so it must run before any button can be tapped. Which buttons
 * appear depends on whether the class member is a parent and, for a parent with exactly one
 * student, on that student's last status. The mark, not-do and unmark handlers ask for
 * confirmation, call the klasswork API, and on success rebind the row through initWithKlasswork.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkCreateActivity;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRKlassworkStatusManager;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudentWork;
import co.velvovex.klassroom.views.KRDateSectionView;
import co.velvovex.klassroom.views.KRExpandableAttachmentView;
import co.velvovex.klassroom.views.containers.KRExpandableContainerView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.text_view.KRIconTextView;

import delta.Delta;

import deltatospannable.ConverterDeltaToSpanned;

import java.util.ArrayList;

public class KRKlassworkInstructionViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout llLog;
    private KRDateSectionView txtDateBadge;
    private TextView txtDescription;
    private KRExpandableAttachmentView containerAttachment;
    private KRExpandableContainerView containerComment;
    private ConstraintLayout clButtons;
    private Button btnMarkDone,btnShouldNotDo;
    /**
     * Text the mark-done button has in the layout. The parent no-reply branch restores it after an
     * earlier bind of this recycled row changed the label to edit or start.
     */
    private final CharSequence markDoneLabel;

    /**
     * Set on every bind and read by the click handlers, which run later. Each handler therefore
     * acts on the klasswork and klass from the most recent bind.
     */
    private KRKlass klass;
    private KRKlasswork klasswork;
    private ListContainerAdapter adapter;
    private TextView txtTitle;
    /**
     * Optional callback for the comment container's expand state. It may stay null, and the expand
     * lambda checks for that.
     */
    private KRExpandableContainerView.OnExpandChangeListener onExpandChangeListener;

    public KRKlassworkInstructionViewHolder(View itemView, ListContainerAdapter adapter) {
        super(itemView);

        this.adapter = adapter;

        llLog = (LinearLayout) itemView.findViewById(R.id.llLog);
        containerAttachment = (KRExpandableAttachmentView) itemView.findViewById(R.id.containerAttachment);
        containerComment = (KRExpandableContainerView) itemView.findViewById(R.id.containerComment);
        clButtons = (ConstraintLayout) itemView.findViewById(R.id.clButtons);
        btnMarkDone = (Button) itemView.findViewById(R.id.btnMarkDone);
        // Read here, before any bind calls setText, so the captured value is the layout's own
        // label.
        markDoneLabel = btnMarkDone.getText();
        btnShouldNotDo = (Button) itemView.findViewById(R.id.btnShouldNotDo);
        txtDateBadge = (KRDateSectionView) itemView.findViewById(R.id.txtDateBadge);
        txtSubject = (TextView) itemView.findViewById(R.id.txtSubject);
        txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
        // Without a LinkMovementMethod, clickable spans in the description, such as those Linkify
        // adds, would not respond to taps.
        txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private final TextView txtSubject;
    /**
     * Rebuilds every part of the row from klasswork and klass. The status handlers call it again
     * on the same holder after a successful update, which works because each part is cleared or
     * reset before it is set.
     */
    public void initWithKlasswork(KRKlasswork klasswork, KRKlass klass) {

        this.klasswork = klasswork;
        this.klass = klass;

        LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so each log row gets 5 px above and below regardless of screen
        // density.
        _params.setMargins(0,5,0,5);
        // Recycled rows still hold the log views from their previous bind; without this clear,
        // each bind would append more rows.
        llLog.removeAllViews();
        // Only non-parent members get the count log. For parents, llLog stays empty and is hidden
        // further down.
        if (!klass.getMember().isParent()) {
            // Reply-required work shows two counts, sent and corrected; other work shows a single
            // done count. The not-done count below is added in both cases.
            if (klasswork.isRequireReply()) {
                KRKlassworkStatusManager statusDone = new KRKlassworkStatusManager(KRKlassworkStudentStatus.sent, true);
                KRIconTextView txtDoneLog = new KRIconTextView(itemView.getContext());
                txtDoneLog.setTextAndIcon(itemView.getContext().getString(R.string.sent_homework,klasswork.getSentCount()), statusDone.getColor(), statusDone.getDrawable());
                txtDoneLog.setTextLeftMarginDp(2);
                txtDoneLog.setIconSizeDp(16);
                txtDoneLog.setTextSizeSp(12);
                txtDoneLog.setRoundBackgroundVisibility(true);


                KRKlassworkStatusManager statusCorrectedDone = new KRKlassworkStatusManager(KRKlassworkStudentStatus.corrected, true);
                KRIconTextView txtCorrectedDoneLog = new KRIconTextView(itemView.getContext());
                txtCorrectedDoneLog.setTextAndIcon(itemView.getContext().getString(R.string.corrected_homework,klasswork.getCorrectedCount()), statusCorrectedDone.getColor(), statusCorrectedDone.getDrawable());
                txtCorrectedDoneLog.setTextLeftMarginDp(2);
                txtCorrectedDoneLog.setIconSizeDp(16);
                txtCorrectedDoneLog.setTextSizeSp(12);
                txtCorrectedDoneLog.setRoundBackgroundVisibility(true);

                llLog.addView(txtDoneLog, _params);
                llLog.addView(txtCorrectedDoneLog, _params);
            }
            else {
                KRKlassworkStatusManager status = new KRKlassworkStatusManager(KRKlassworkStudentStatus.done, true);
                KRIconTextView txtLog = new KRIconTextView(itemView.getContext());
                txtLog.setTextAndIcon(itemView.getContext().getString(R.string.done_homework,klasswork.getDoneCount()), status.getColor(), status.getDrawable());
                txtLog.setTextLeftMarginDp(2);
                txtLog.setIconSizeDp(16);
                txtLog.setTextSizeSp(12);
                txtLog.setRoundBackgroundVisibility(true);
                llLog.addView(txtLog, _params);
            }


            // Unlike the rows above, which always pass true, the not-done style takes
            // requireReply, so its colour and icon can differ between the two kinds of work.
            KRKlassworkStatusManager statusNotDone = new KRKlassworkStatusManager(KRKlassworkStudentStatus.notdo, klasswork.isRequireReply());
            KRIconTextView txtNotDoneLog = new KRIconTextView(itemView.getContext());
            txtNotDoneLog.setTextAndIcon(itemView.getContext().getString(R.string.notdone_homework,klasswork.getNotCount()), statusNotDone.getColor(), statusNotDone.getDrawable());
            txtNotDoneLog.setTextLeftMarginDp(2);
            txtNotDoneLog.setIconSizeDp(16);
            txtNotDoneLog.setTextSizeSp(12);
            txtNotDoneLog.setRoundBackgroundVisibility(true);
            llLog.addView(txtNotDoneLog, _params);

        }

        txtDateBadge.setFormattedText(R.string.lbl_to_do_for, klasswork.getDueDate());

        txtSubject.setText(klasswork.getSubject().getName());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // subject colour must be a valid colour string such as "#RRGGBB".
        txtSubject.setBackgroundColor(Color.parseColor(klasswork.getSubject().getColor()));

        ConverterDeltaToSpanned converter = new ConverterDeltaToSpanned(null, itemView.getContext());
        Spanned spanned;

        // Placeholder only; every branch below assigns spanned again.
        spanned = new SpannableString("");

        // Translated work, and work without formatted text, show the plain text. Otherwise the
        // formatted text is parsed as a Delta and converted to spans with 15 as the size argument.
        // If parsing or conversion throws anything, the catch falls back to the plain text.
        if (klasswork.isTranslated())
            spanned = new SpannableString(klasswork.getText());
        else
            if (klasswork.getFormattedText() == null)
                spanned = new SpannableString(klasswork.getText());
        else {
            try {
                spanned = converter.convert(new Delta(klasswork.getFormattedText().toString()), txtDescription, 15);
            } catch (Exception e) {
                spanned = new SpannableString(klasswork.getText());
            }
        }


        txtDescription.setText(spanned);

        // Links are detected only in the two plain-text branches. The exception fallback also
        // shows plain text, but its text gets no Linkify pass because formatted text is non-null
        // there.
        if (klasswork.isTranslated() || klasswork.getFormattedText() == null)
            LinkifyCompat.addLinks(txtDescription, Linkify.ALL);



        // Recycled rows may carry visibility from a previous bind, so everything is reset first.
        // The branches below only switch on what they need, so any status they do not match leaves
        // the buttons hidden.
        clButtons.setVisibility(View.GONE);
        btnMarkDone.setVisibility(View.VISIBLE);
        btnShouldNotDo.setVisibility(View.VISIBLE);

        llLog.setVisibility(View.GONE);

        // Non-parents see the counts and a single edit button; the second button is hidden.
        if (!klass.getMember().isParent()) {

            llLog.setVisibility(View.VISIBLE);
            clButtons.setVisibility(View.VISIBLE);


            btnMarkDone.setText(R.string.edit_homework);
            btnMarkDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editHomework();
                }
            });
            btnShouldNotDo.setVisibility(View.GONE);

        } else {

            // A parent gets buttons only when the member has exactly one student. With zero or
            // several students, clButtons stays GONE from the reset above.
            if (klasswork.isRequireReply()) {
                if (klass.getMember().getStudents().size() == 1) {
                    // The map has exactly one entry here, so the first key of its key set is the
                    // only student's ID.
                    String studentID = new ArrayList<String>(klass.getMember().getStudents().keySet()).get(0);
                    KRKlassworkStudentWork works = klasswork.getWorks().get(studentID);

                    // A missing work record counts the same as none or viewed, meaning not
                    // started. For example, status viewed shows the Start and Should-not-do
                    // buttons.
                    if (works == null || works.getLastStatus() == KRKlassworkStudentStatus.none || works.getLastStatus() == KRKlassworkStudentStatus.viewed) {

                        clButtons.setVisibility(View.VISIBLE);
                        btnMarkDone.setText(R.string.lbl_klasswork_start);
                        btnMarkDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startHomework();
                            }
                        });
                        btnShouldNotDo.setText(R.string.lbl_klasswork_should_not_do);
                        btnShouldNotDo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                markShoulNotDo();
                            }
                        });

                     } else if (works.getLastStatus() == KRKlassworkStudentStatus.notdo) {
                        // The student already declined this work, so the primary button is hidden
                        // and the second button offers to undo that.
                        clButtons.setVisibility(View.VISIBLE);
                        btnMarkDone.setVisibility(View.GONE);
                        btnShouldNotDo.setText(R.string.unmark_notdo);
                        btnShouldNotDo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                unmark();
                            }
                        });
                    } else if (works.getLastStatus() == KRKlassworkStudentStatus.sent) {
                        // Sent work shows an edit label, but the button fires the same
                        // student-work event as Start. Other statuses, such as corrected, match no
                        // branch and show no buttons.
                        btnMarkDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startHomework();
                            }
                        });
                        btnMarkDone.setText(R.string.lbl_klasswork_edit_homework);
                        clButtons.setVisibility(View.VISIBLE);
                        btnShouldNotDo.setVisibility(View.GONE);

                    }
                }
            }
            else {
                // For work without a required reply, the primary action marks the work done
                // directly instead of opening the student-work tab.
                if (klass.getMember().getStudents().size() == 1) {
                    String studentID = new ArrayList<String>(klass.getMember().getStudents().keySet()).get(0);
                    KRKlassworkStudentWork works = klasswork.getWorks().get(studentID);

                    if (works == null || works.getLastStatus() == KRKlassworkStudentStatus.none || works.getLastStatus() == KRKlassworkStudentStatus.viewed) {

                        clButtons.setVisibility(View.VISIBLE);
                        // Restores the layout label that was captured in the constructor.
                        btnMarkDone.setText(markDoneLabel);
                        btnMarkDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                markDone();
                            }
                        });
                        btnShouldNotDo.setText(R.string.lbl_klasswork_should_not_do);
                        btnShouldNotDo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                markShoulNotDo();
                            }
                        });

                    } else if (works.getLastStatus() == KRKlassworkStudentStatus.notdo) {
                        clButtons.setVisibility(View.VISIBLE);
                        btnMarkDone.setVisibility(View.GONE);
                        btnShouldNotDo.setText(R.string.unmark_notdo);
                        btnShouldNotDo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                unmark();
                            }
                        });
                    } else if (works.getLastStatus() == KRKlassworkStudentStatus.done) {
                        // Done work can only be unmarked; the same unmark handler undoes either
                        // done or notdo, whichever is the last status.
                        clButtons.setVisibility(View.VISIBLE);
                        btnMarkDone.setVisibility(View.GONE);
                        btnShouldNotDo.setText(R.string.unmark_done);
                        btnShouldNotDo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                unmark();
                            }
                        });
                    }
                }
            }

        }

        // A count of zero or below hides the attachment container, but the count text and
        // attachments below are still set.
        containerAttachment.setVisibility(klasswork.getAttachmentsCount() <= 0 ? View.GONE : View.VISIBLE);

        containerAttachment.setTextAction(String.valueOf(klasswork.getAttachmentsCount()));
        containerComment.setTextAction(String.valueOf(klasswork.getCommentsCount()));

        containerAttachment.initShowAttachments(klasswork);

        // The lambda reads the field each time it fires, so a listener set through
        // setOnExpandChangeListener after binding still receives changes.
        containerComment.setOnExpandListener(expanded -> {

            if (this.onExpandChangeListener!=null) {
                onExpandChangeListener.onExpandChange(expanded);
            }
        });


    }

    /**
     * Opens the create screen with the "klassworkID" and "klassID" extras. The cast on the next
     * step requires the row's context to be an Activity; any other context throws
     * ClassCastException.
     */
    private void editHomework() {
        Intent intent = new Intent(itemView.getContext(), KRKlassworkCreateActivity.class);
        intent.putExtra("klassworkID", klasswork.getId());
        intent.putExtra("klassID", klasswork.getKlassID());
        itemView.getContext().startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    public void setOnExpandChangeListener(KRExpandableContainerView.OnExpandChangeListener onExpandChangeListener) {
        this.onExpandChangeListener = onExpandChangeListener;
    }

    /**
     * Asks for confirmation, then sends status done for the first student key. This handler is
     * reached only from the parent branch with exactly one student. The negative listener is
     * empty.
     */
    private void markDone() {
        String studentID = new ArrayList<String>(klass.getMember().getStudents().keySet()).get(0);
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.app_name),
                itemView.getContext().getString(R.string.mark_done),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        klasswork.markStatus(studentID, KRKlassworkStudentStatus.done, new KRApiHandler<KRKlassworkStudentWork>() {
                            @Override
                            public void onSuccess(KRKlassworkStudentWork data) {
                                // Asks KRClient to refresh the klasswork counts, then rebinds this
                                // row from the same klasswork and klass objects so the buttons
                                // follow the status those objects now report.
                                KRClient.getInstance().getCountsKlasswork();
                                initWithKlasswork(klasswork, klass);
                            }

                            @Override
                            public void onError(KRException e) {
                                // On failure the row is not rebound, so it keeps its current
                                // buttons and an error alert is shown.
                                MessageDialog.showErrorAlert(itemView.getContext(), e);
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
     * Same confirm, send and rebind flow as markDone, but it sends status notdo. It is reached
     * from the not-started branches of both reply modes.
     */
    private void markShoulNotDo() {
        String studentID = new ArrayList<String>(klass.getMember().getStudents().keySet()).get(0);
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.app_name),
                itemView.getContext().getString(R.string.mark_notdo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        klasswork.markStatus(studentID, KRKlassworkStudentStatus.notdo, new KRApiHandler<KRKlassworkStudentWork>() {
                            @Override
                            public void onSuccess(KRKlassworkStudentWork data) {
                                KRClient.getInstance().getCountsKlasswork();
                                initWithKlasswork(klasswork, klass);
                            }

                            @Override
                            public void onError(KRException e) {
                                MessageDialog.showErrorAlert(itemView.getContext(), e);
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
     * Fires an app event through KlassroomManager and changes no local state. Whatever acts on the
     * event lives outside this class.
     */
    private void startHomework() {
        KlassroomManager.getInstance().triggerEvent(KRAppEvent.klasswork_details_tab_student_work);
    }

    /**
     * Undoes the student's current last status, either notdo or done. It is reached only from
     * branches where the work record exists, so getWorksForStudent has a record to read there.
     */
    private void unmark() {
        String studentID = new ArrayList<String>(klass.getMember().getStudents().keySet()).get(0);
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.app_name),
                itemView.getContext().getString(R.string.mark_undo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The last status is read when the user confirms, not when the dialog
                        // opens.
                        klasswork.undoStatus(studentID, klasswork.getWorksForStudent(studentID).getLastStatus(),new KRApiHandler<KRKlassworkStudentWork>() {
                            @Override
                            public void onSuccess(KRKlassworkStudentWork data) {

                                KRClient.getInstance().getCountsKlasswork();
                                initWithKlasswork(klasswork, klass);
                            }

                            @Override
                            public void onError(KRException e) {
                                MessageDialog.showErrorAlert(itemView.getContext(), e);
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
    }

}

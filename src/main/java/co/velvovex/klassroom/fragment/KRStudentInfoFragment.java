/*
 * Shows a student's profile answers as four tag sections (likes, dislikes, strengths, weaknesses)
 * and one free-text answer, rebuilt inside questionsLayout by reloadUI. Data arrives through
 * setStudent, which also sets the editable flag, or through setKlassStudent. Either call can come
 * before or after the view exists: reloadUI does nothing until onViewCreated has bound
 * questionsLayout, and onViewCreated then calls reloadUI itself. In editable mode the save button
 * copies the current tag and text contents back into the student's information and sends it with
 * setStudentInformation, keeping a progress dialog up until the handler answers. If both a student
 * and a klass student are set, both sets of sections are shown, the klass student's last, and the
 * view fields hold the last views built.
 */
package co.velvovex.klassroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.tag.KRTagsView;
import co.velvovex.klassroom.views.text_view.KRTextQuestionView;

import java.util.ArrayList;

public class KRStudentInfoFragment extends Fragment {
    /**
     * Read-only source for a second set of sections; it is never written back on save.
     */
    private KRKlassStudent klassStudent;
    /**
     * The only model that the save button writes to; save does nothing while it is null.
     */
    private KRStudent student;

    private LinearLayout questionsLayout;

    private Button btnSave;

    /**
     * Set only through setStudent; setKlassStudent keeps whatever value is already there, false by
     * default.
     */
    private boolean isEditable = false;

    /**
     * Replaced on every reloadUI pass; the save handler reads the tags from whichever views were
     * assigned last.
     */
    KRTagsView likesTagView;
    KRTagsView dislikesTagView;
    KRTagsView strengthsTagView;
    KRTagsView weaknessesTagView;
    /**
     * Built in a loop over the one-entry questions array, so it ends up holding the last text
     * question view created.
     */
    KRTextQuestionView textView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_student_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        questionsLayout = (LinearLayout) view.findViewById(R.id.questionsLayout);
        // btnSave and questionsLayout must be bound before reloadUI runs, because reloadUI uses
        // both once questionsLayout is non-null.
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (student != null) {
                    // Each tag list is written as shown, so removing every tag from a field
                    // clears it.
                    student.getInformation().setLikes(likesTagView.getTags());
                    student.getInformation().setDislike(dislikesTagView.getTags());
                    student.getInformation().setStrength(strengthsTagView.getTags());
                    student.getInformation().setWeakness(weaknessesTagView.getTags());
                    // The free-text answer is read straight from the view's answer field and is
                    // stored as an empty string when the field is blank.
                    student.getInformation().setMoreInfo(textView.getTxtAnswer().getText().toString());
                    // The dialog stays up until one of the two handler callbacks closes it.
                    ProgressDlg.showProcess(getContext(), null);
                    // The information object that was just changed is passed back as the value to
                    // store.
                    student.setStudentInformation(student.getInformation(), new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(getContext());
                        }

                        @Override
                        public void onError(KRException error) {
                            ProgressDlg.closeprocess(getContext());
                            // The edited values stay in the local model and on screen even when
                            // the request fails.
                            MessageDialog.showErrorAlert(getContext(), error);
                        }
                    });
                }
            }
        });
        // Builds the sections for any student set before the view existed.
        reloadUI();
    }

    private void reloadUI() {
        // A null layout means the view does not exist yet; the data is kept and drawn later from
        // onViewCreated.
        if (questionsLayout != null) {
            btnSave.setVisibility(isEditable?View.VISIBLE:View.GONE);
            // Clearing first lets the setters call reloadUI again without adding a second copy of
            // every section.
            questionsLayout.removeAllViews();
            if (student != null) {
                // The question resource is a format string filled with the student's first name.
                String question = String.format(getString(R.string.st_q_1), student.getFirstName());
                // The tag view gets a fresh list filled from the model, not the model's own list;
                // the model changes only when save runs.
                ArrayList<String> tagList = new ArrayList<>();
                tagList.addAll(student.getInformation().getLikes());
                likesTagView = new KRTagsView(getContext());
                likesTagView.setEditable(isEditable);
                likesTagView.initWithTags(tagList, question, R.color.krBlue, R.drawable.icon_like);
                questionsLayout.addView(likesTagView);

                question = String.format(getString(R.string.st_q_2), student.getFirstName());
                tagList = new ArrayList<>();
                tagList.addAll(student.getInformation().getDislike());
                dislikesTagView = new KRTagsView(getContext());
                dislikesTagView.setEditable(isEditable);
                dislikesTagView.initWithTags(tagList, question, R.color.krRed, R.drawable.icon_dislike);
                questionsLayout.addView(dislikesTagView);

                question = String.format(getString(R.string.st_q_3), student.getFirstName());
                tagList = new ArrayList<>();
                tagList.addAll(student.getInformation().getStrength());
                strengthsTagView = new KRTagsView(getContext());
                strengthsTagView.setEditable(isEditable);
                strengthsTagView.initWithTags(tagList, question, R.color.krYellow, R.drawable.icon_talent);
                questionsLayout.addView(strengthsTagView);

                question = String.format(getString(R.string.st_q_4), student.getFirstName());
                tagList = new ArrayList<>();
                tagList.addAll(student.getInformation().getWeakness());
                weaknessesTagView = new KRTagsView(getContext());
                weaknessesTagView.setEditable(isEditable);
                weaknessesTagView.initWithTags(tagList, question, R.color.krPurple, R.drawable.icon_weakness);
                questionsLayout.addView(weaknessesTagView);

                // One question with a matching answer at the same index; more free-text questions
                // would need both arrays extended in step.
                String[] questions = {String.format(getString(R.string.st_q_5), student.getFirstName())};
                String[] answers = {student.getInformation().getMoreInfo()};
                for (int i=0; i<questions.length; i++) {
                    textView = new KRTextQuestionView(getContext());
                    textView.setTitleWordColor(R.color.krTurquoise);
                    textView.setEditable(isEditable);
                    textView.initWithTitle(questions[i], answers[i], R.color.krTurquoise, R.drawable.icon_moreinfo);
                    questionsLayout.addView(textView);
                }
            }
            // This block does not depend on the student block, so a klass student's sections are
            // appended after any student sections.
            if (klassStudent != null) {
                String question = String.format(getString(R.string.st_q_1), klassStudent.getFirstName());
                ArrayList<String> tagList = new ArrayList<>();
                tagList.addAll(klassStudent.getInformation().getLikes());
                likesTagView = new KRTagsView(getContext());
                likesTagView.setEditable(isEditable);
                likesTagView.initWithTags(tagList, question, R.color.krBlue, R.drawable.icon_like);
                questionsLayout.addView(likesTagView);

                question = String.format(getString(R.string.st_q_2), klassStudent.getFirstName());
                tagList = new ArrayList<>();
                tagList.addAll(klassStudent.getInformation().getDislike());
                dislikesTagView = new KRTagsView(getContext());
                dislikesTagView.setEditable(isEditable);
                dislikesTagView.initWithTags(tagList, question, R.color.krRed, R.drawable.icon_dislike);
                questionsLayout.addView(dislikesTagView);

                question = String.format(getString(R.string.st_q_3), klassStudent.getFirstName());
                tagList = new ArrayList<>();
                tagList.addAll(klassStudent.getInformation().getStrength());
                strengthsTagView = new KRTagsView(getContext());
                strengthsTagView.setEditable(isEditable);
                strengthsTagView.initWithTags(tagList, question, R.color.krYellow, R.drawable.icon_talent);
                questionsLayout.addView(strengthsTagView);

                question = String.format(getString(R.string.st_q_4), klassStudent.getFirstName());
                tagList = new ArrayList<>();
                tagList.addAll(klassStudent.getInformation().getWeakness());
                weaknessesTagView = new KRTagsView(getContext());
                weaknessesTagView.setEditable(isEditable);
                weaknessesTagView.initWithTags(tagList, question, R.color.krPurple, R.drawable.icon_weakness);
                questionsLayout.addView(weaknessesTagView);

                String[] questions = {String.format(getString(R.string.st_q_5), klassStudent.getFirstName())};
                String[] answers = {klassStudent.getInformation().getMoreInfo()};
                for (int i=0; i<questions.length; i++) {
                    textView = new KRTextQuestionView(getContext());
                    textView.setTitleWordColor(R.color.krTurquoise);
                    textView.setEditable(isEditable);
                    textView.initWithTitle(questions[i], answers[i], R.color.krTurquoise, R.drawable.icon_moreinfo);
                    questionsLayout.addView(textView);
                }
            }
        }
    }

    /**
     * Leaves isEditable unchanged, so the klass student's sections follow the last editable flag
     * passed to setStudent.
     */
    public void setKlassStudent(KRKlassStudent klassStudent) {
        this.klassStudent = klassStudent;
        reloadUI();
    }

    /**
     * Both values are stored before the redraw, so the new sections are built with the new
     * editable state.
     */
    public void setStudent(KRStudent student, boolean editable) {
        this.student = student;
        this.isEditable = editable;
        reloadUI();
    }
}

/*
 * Runs one question of the tag survey per screen instance, chosen by the "steps" extra: 1 likes, 2
 * dislikes, 3 strengths, 4 weaknesses. The step's tag list comes from the student's information
 * and is edited in the tags list through the text field, where a comma or Enter adds and Delete
 * removes selected chips. After every change the list is redrawn as tappable chips in a
 * FlexboxLayout. Next stores the list back through the matching setter and opens a new instance
 * for the following step, or the text answers screen once the step would reach 5.
 */
package co.velvovex.klassroom.activity.survey;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class KRTagSurveyActivity extends BaseActivity implements KREventListener {
    private KRKlass klass;
    private KRStudent student;
    private ImageView imgIcon;
    private KRTitleTextView lblQuestion;
    private Button bntNext;
    private TextView lblAnswer;
    private EditText txtEditTag;
    private TextView navSubTitle;
    private FlexboxLayout flexboxLayout;
    /**
     * Tags currently toggled on among the chips. Emptied on every redraw because the new chips all
     * start unselected.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    /**
     * Working list for the current step: replaced in updateUI by the student's list for that step
     * and written back in goNext. Entries added here are trimmed and lowercased.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * Question number; only 1 to 4 choose a question, list and setter.
     */
    int steps = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_survey);
        initVariable();
    }

    public void initVariable(){
        // A missing extra gives step 1.
        steps = getIntent().getIntExtra("steps", 1);
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if(klass == null) {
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

    public void _initAfter() {
        String strStudentID = getIntent().getStringExtra("studentID");
        // klass must be non-null here; the student is looked up in its student map by the
        // "studentID" extra.
        student = klass.getStudents().get(strStudentID);
        initUI();
        updateUI();
    }

    public void initUI(){
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.get_to_know_your_children);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Back pops only this step, so earlier steps remain underneath.
                NavigationContoller.getInstance().pop(navigationName, KRTagSurveyActivity.this);
            }
        });
        txtEditTag = (EditText) findViewById(R.id.txtEditTag);
        navSubTitle = (TextView) findViewById(R.id.navSubTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lblQuestion = (KRTitleTextView) findViewById(R.id.lblQuestions);
        lblAnswer = (TextView) findViewById(R.id.lblAnswer);
        bntNext = (Button) findViewById(R.id.bntNext);
        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        flexboxLayout = (FlexboxLayout) findViewById(R.id.flexLayout);

        bntNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });
        txtEditTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Setting the text to "" inside this callback re-enters it with an empty sequence,
                // which matches neither branch, so the clearing does not loop.
                String text = charSequence.toString();
                // Each comma-separated part of the text becomes a tag, wherever the comma is.
                if (text.contains(",")) {
                    if (text.length() > 0) {
                        // a typed comma ends the tag
                        for (String tag : text.split(",")) {
                            // split drops trailing empty parts and addTag ignores blank ones, so
                            // typing "Soccer, piano," adds "soccer" and "piano".
                            addTag(tag);
                        }
                    }
                    // Cleared even when some parts were blank or duplicates, so the comma never
                    // stays in the field.
                    txtEditTag.setText("");
                }
                if (text.length() != 0 && text.trim().length() == 0) {
                    // clear whitespace-only input
                    txtEditTag.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Returns false so the key still reaches the EditText, and Delete still erases a
        // character. The key action is not checked, so the down and up events both run this; the
        // second run finds the selection already emptied, or the field cleared, or the same tag
        // rejected as a duplicate.
        txtEditTag.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    removeSelectedTag();
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    addTag(txtEditTag.getText().toString());
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void updateUI() {
        // Each step sets its question text, icon, highlight colour and the student's list for that
        // step. A steps value outside 1 to 4 matches no case and leaves tags as it was, empty for
        // a new screen.
        lblQuestion.setStart(true);
        switch (steps) {
            case 1:
                lblQuestion.setText(getString(R.string.st_q_1, student.getFirstName()));
                imgIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_like));
                lblQuestion.setWordColor(R.color.krBlue);
                tags = student.getInformation().getLikes();
                break;
            case 2:
                lblQuestion.setText(getString(R.string.st_q_2, student.getFirstName()));
                imgIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_dislike));
                lblQuestion.setWordColor(R.color.krRed);
                tags = student.getInformation().getDislike();
                break;
            case 3:
                lblQuestion.setText(getString(R.string.st_q_3, student.getFirstName()));
                imgIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_talent));
                lblQuestion.setWordColor(R.color.krYellow);
                tags = student.getInformation().getStrength();
                break;
            case 4:
                lblQuestion.setText(getString(R.string.st_q_4, student.getFirstName()));
                imgIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_weakness));
                lblQuestion.setWordColor(R.color.krPurple);
                tags = student.getInformation().getWeakness();
                break;
        }

        // 20 per step: step 1 shows 20 and step 4 shows 80.
        progressBar.setProgress(steps * 20);
        resetFlexboxLayout();
    }

    /**
     * Trims and lowercases before the duplicate check, so " Art " and "art" count as one tag. The
     * field is cleared only when a tag was added, but the chips are redrawn every time, which also
     * drops any selection.
     */
    private void addTag(String tag) {
        if (tag.trim().length() > 0 && !tags.contains(tag.trim().toLowerCase())) {
            tags.add(tag.trim().toLowerCase());
            txtEditTag.setText("");
        }
        resetFlexboxLayout();
    }

    /**
     * Removes each selected tag from tags; remove(Object) deletes one matching entry, and addTag
     * keeps entries unique. Redraws only when something was selected.
     */
    private void removeSelectedTag() {
        if (selectedTags.size() > 0) {
            for (String selectedTag : selectedTags) {
                tags.remove(selectedTag);
            }
            resetFlexboxLayout();
        }
    }

    /**
     * Rebuilds the chip row from tags in list order: all chips are removed and one inflated
     * TextView is added per tag, each starting unselected. selectedTags is cleared first so it
     * stays in step with those fresh views.
     */
    private void resetFlexboxLayout() {
        selectedTags.clear();
        flexboxLayout.removeAllViews();
        for (final String tag : tags) {
            final TextView textView = (TextView) getLayoutInflater().inflate(R.layout.row_answer_text_view, null);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection state lives on the view, and selectedTags mirrors it by tag
                    // string: white text on the selected background when on, the primary colour on
                    // the plain background when off.
                    textView.setSelected(!textView.isSelected());
                    if (textView.isSelected()) {
                        selectedTags.add(tag);
                        textView.setTextColor(Color.WHITE);
                        textView.setBackground(ContextCompat.getDrawable(KRTagSurveyActivity.this, R.drawable.background_tag_selected));
                    } else {
                        selectedTags.remove(tag);
                        textView.setTextColor(ContextCompat.getColor(KRTagSurveyActivity.this, R.color.colorPrimary));
                        textView.setBackground(ContextCompat.getDrawable(KRTagSurveyActivity.this, R.drawable.background_tag));
                    }
                }
            });
            textView.setText(tag);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the gap is 8 px on every side whatever the screen
            // density.
            params.setMargins(8, 8, 8, 8);
            textView.setLayoutParams(params);
            flexboxLayout.addView(textView);
        }
    }

    //#region - Memory Management
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //#endregion

    //#region - KRClientEventListener
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> dict) {
        // Event handling is left to BaseActivity.
        super.onKREvent(event, dict);
    }
    //#endregion

    void goNext(){
        // Any text still in the field is added first, so an unfinished tag is not lost. The list
        // then goes to the setter for this step; steps outside 1 to 4 store nothing.
        addTag(txtEditTag.getText().toString());
        switch (steps) {
            case 1:
                student.getInformation().setLikes(tags);
                break;
            case 2:
                student.getInformation().setDislike(tags);
                break;
            case 3:
                student.getInformation().setStrength(tags);
                break;
            case 4:
                student.getInformation().setWeakness(tags);
                break;
        }
        // After step 4, the next step is 5, and the flow moves to the text answers screen with that
        // value.
        int nextStep = steps + 1;
        // Steps 1 to 3 start another instance of this screen with nextStep on top of this one,
        // which is not finished here. Both branches pass the same class ID, student ID and
        // navigation name.
        if(nextStep < 5) {
            //show next page
            Intent intent = new Intent(this, KRTagSurveyActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("studentID", student.getId());
            intent.putExtra("navigation", navigationName);
            intent.putExtra("steps", nextStep);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
        } else {
            //show text answers
            Intent intent = new Intent(this, KRTextAnswersActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("studentID", student.getId());
            intent.putExtra("navigation", navigationName);
            intent.putExtra("steps", nextStep);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
        }
    }
}

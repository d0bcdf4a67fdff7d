/*
 * Shows the last free-text survey question about one student, prefilled with that student's stored
 * answer, and on Next saves the edited text onto the student and opens the congratulations screen.
 * The class comes from the `KRClient` cache by the intent's class id, or from an asynchronous
 * class fetch when it is not cached yet. `_initAfter` then resolves the student from that class
 * and runs `initUI` before `updateUI`, because `updateUI` uses the views that `initUI` looks up.
 */
package co.velvovex.klassroom.activity.survey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.HashMap;

public class KRTextAnswersActivity extends BaseActivity implements KREventListener {


    private KRStudent student;
    private KRKlass klass;
    private KRTitleTextView lblQuestion;
    private TextView navSubTitle;
    private ProgressBar progressBar;
    private Button bntNext;
    private TextView lblAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_answers);
        initVariable();
    }

    public void initVariable(){


        // Referenced inside the anonymous handler, so it must stay effectively final.
        String klassId = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(klassId);

        // On a cache miss the screen stays unbuilt until the fetch succeeds, because `_initAfter`
        // runs only from `onSuccess`.
        if(klass == null){
            KRClient.getInstance().getKlasses(new KRApiHandler(){

                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(klassId);
                    _initAfter();
                }
            });
        } else {

            _initAfter();
        }
    }

    /**
     * Expects `klass` to be set already; both callers reach this only after the lookup or fetch.
     */
    public void _initAfter(){

        String studentId = getIntent().getStringExtra("studentID");
        student = klass.getStudents().get(studentId);
        initUI();
        updateUI();
    }

    public void initUI(){

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.get_to_know_your_children);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName,KRTextAnswersActivity.this);
            }
        });

        navSubTitle = findViewById(R.id.navSubTitle);
        progressBar = findViewById(R.id.progressBar);
        lblQuestion = findViewById(R.id.lblQuestions);
        lblAnswer = findViewById(R.id.lblAnswer);

        bntNext = findViewById(R.id.bntNext);
        bntNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer is written onto the in-memory student before leaving, and the ids
                // plus `navigationName` let the next screen resolve the same class and student and
                // stay in the same navigation stack.
                student.getInformation().setMoreInfo(lblAnswer.getText().toString());
                Intent intent = new Intent(KRTextAnswersActivity.this,KRSurveyCongratulationsActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("studentID",student.getId());
                intent.putExtra("navigation",navigationName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

    }

    public void updateUI(){

        // With `ProgressBar`'s default maximum of 100, this fills the bar completely.
        progressBar.setProgress(100);
        lblQuestion.setWordColor(R.color.krTurquoise);
        // The question resource is formatted with the student's first name.
        lblQuestion.setText(getString(R.string.st_q_5,student.getFirstName()));
        lblQuestion.setStart(true);
        // Prefills any answer already stored, so coming back to this screen shows the earlier text
        // for editing.
        lblAnswer.setText(student.getInformation().getMoreInfo());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent eventName, HashMap<String, Object> data) {
        // Events are only forwarded to `BaseActivity`; this screen adds no handling of its own.
        super.onKREvent(eventName, data);

    }

}

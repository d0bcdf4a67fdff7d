/*
 * Shows the opening screen of a child survey for one student of one class, where the parent either
 * starts the survey or postpones it. The class and student are found from the "klassID" and
 * "studentID" intent extras. When the client's cache lacks the class, the class list is fetched
 * first. Views are bound and filled only after that, so initUI and updateUI run once klass and
 * student are set. Starting loads the student's information and then opens the first tag question
 * screen. Skipping records a reminder action with a delay in days and pops this screen off the
 * navigation stack.
 */
package co.velvovex.klassroom.activity.survey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRUserAction;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRStartSurveyActivity extends BaseActivity implements KREventListener {
    /**
     * Set in initVariable and _initAfter; the click handlers, remind and updateUI all dereference
     * them, so both must be set before initUI runs.
     */
    private KRKlass klass;
    private KRStudent student;
    private Button btnGoNext;
    private Button btnSkip;
    private TextView txtTitle;
    private TextView txtSubtitle;
    private TextView txtDescription;
    private TextView txtPrivacyTitle;
    private TextView txtPrivacyDescription;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_survey);
        initVariable();
    }

    /**
     * Looks the class up in the client's cached map first. Only on a miss does it request the
     * class list and repeat the lookup in the success callback, so _initAfter runs either right
     * away or later from that callback.
     */
    public void initVariable(){
        // Declared final so the anonymous handler below can still read the ID when the fetch
        // completes.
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

    /**
     * Needs klass to be non-null: the student comes from the class's own student map, keyed by the
     * "studentID" extra. initUI must come before updateUI because updateUI writes into the views
     * that initUI binds.
     */
    public void _initAfter() {
        String strStudentID = getIntent().getStringExtra("studentID");
        student = klass.getStudents().get(strStudentID);
        initUI();
        updateUI();
    }

    public void initUI(){
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(getString(R.string.get_to_know_your_children));
        btnGoNext = (Button)findViewById(R.id.btnGoNext);
        btnSkip = (Button)findViewById(R.id.btnSkip);
        txtTitle = (TextView)findViewById(R.id.txtProfileName);
        txtSubtitle = (TextView)findViewById(R.id.txtSubtitle);
        txtDescription = (TextView)findViewById(R.id.txtDescription);
        txtPrivacyTitle = (TextView)findViewById(R.id.txtPrivacyTitle);
        txtPrivacyDescription = (TextView)findViewById(R.id.txtPrivacyDescription);

        // The progress dialog is shown before the request and closed in both callbacks, so it does
        // not outlive the request whichever way it ends.
        btnGoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go next view
                ProgressDlg.showProcess(KRStartSurveyActivity.this, null);
                // Loads the student's survey information for this class before leaving. The next
                // screen gets the same class and student IDs and this screen's navigation name,
                // and steps is set to 1 so it asks the first question.
                student.getStudentInformation(klass.getId(), 0, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRStartSurveyActivity.this);
                        Intent intent = new Intent(KRStartSurveyActivity.this, KRTagSurveyActivity.class);
                        intent.putExtra("klassID", klass.getId());
                        intent.putExtra("studentID", student.getId());
                        intent.putExtra("navigation", navigationName);
                        intent.putExtra("steps", 1);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                    }

                    @Override
                    public void onError(KRException exception) {
                        // On failure only the progress dialog is closed; the user stays on this
                        // screen and can tap again.
                        ProgressDlg.closeprocess(KRStartSurveyActivity.this);
                    }
                });
            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });

    }

    /**
     * Builds a remind-me action sheet of five options. Each of the first four calls remind with a
     * number of days: 1 for tomorrow, 7 for next week, 30 for next month and 0 for never.
     */
    public void skip() {
        //show skip view
        final ArrayList<DialogOptionsItem> options = new ArrayList<DialogOptionsItem>();
        options.add(new DialogOptionsItem(getString(R.string.tomorrow_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(1);
            }
        }));
        options.add(new DialogOptionsItem(getString(R.string.next_week_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(7);
            }
        }));
        options.add(new DialogOptionsItem(getString(R.string.next_month_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(30);
            }
        }));
        options.add(new DialogOptionsItem(getString(R.string.never_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(0);
            }
        }));
        // Cancel has an empty listener, so choosing it only lets the dialog close. It is the only
        // option given a colour resource, krRed, where the others pass 0.
        options.add(new DialogOptionsItem(getString(R.string.cancel_actionsheet_items), 0, R.color.krRed, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {

            }
        }));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remind_me_actionsheet_items));
        DialogOptionsAdaper optionsAdaper = new DialogOptionsAdaper(this, options);
        // The dialog reports the tapped row index, which is looked up in the same options list the
        // adapter was built from, so list order is row order. The null check skips any item
        // without a listener.
        builder.setAdapter(optionsAdaper, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogOptionsItem item = options.get(which);
                if(item.clickListener != null)
                    item.clickListener.onClick();
            }
        });
        builder.show();
    }
    /**
     * Records a skip_survey user action identified by the action name, class ID and student ID,
     * with apartDays as the delay and no result handler. The screen is then popped right away from
     * the navigation stack named by navigationName.
     */
    private void remind(int apartDays) {
        KRClient.getInstance().addAction(new String[]{KRUserAction.skip_survey.name(), klass.getId(), student.getId()}, apartDays, null);
        NavigationContoller.getInstance().pop(navigationName, this);
    }
    /**
     * Fills the texts from string resources using format arguments: the user's first name, the
     * student's first name, and the class owners' names joined with ", ", so owners A and B appear
     * as "A, B".
     */
    public void updateUI() {
        txtTitle.setText(getString(R.string.hey_child, KRClient.getInstance().getUser().getFirstName()));
        txtSubtitle.setText(getString(R.string.tell_us_more_about_your_child, student.getFirstName()));
        txtDescription.setText(getString(R.string.to_help_rteacher_to_know_child, TextUtils.join(", ", klass.getOwnersName()), student.getFirstName()));
        txtPrivacyTitle.setText(getString(R.string.all_informations_remains_confidential));
        txtPrivacyDescription.setText(getString(R.string.only_the_teacher_will_have_access));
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
        // Defers to BaseActivity's handling; this screen adds no event handling of its own.
        super.onKREvent(event, dict);
    }
    //#endregion

}

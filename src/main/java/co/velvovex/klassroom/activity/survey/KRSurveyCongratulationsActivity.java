/*
 * Final screen of the child survey. It resolves the class and student from the intent extras the
 * same way the other survey screens do, and shows a message naming the class owners. Tapping Go
 * uploads the student's information object. Success dismisses the navigation flow named by
 * navigationName; failure closes the progress dialog and shows an error alert, leaving the user
 * here to try again.
 */
package co.velvovex.klassroom.activity.survey;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;

public class KRSurveyCongratulationsActivity extends BaseActivity implements KREventListener {
    private KRKlass klass;
    private KRStudent student;
    private TextView txtDescription;
    private Button btnGo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_congratulations);
        initVariable();
    }

    /**
     * Tries the cached class first. On a miss it requests the class list and repeats the lookup in
     * the success callback before _initAfter continues.
     */
    public void initVariable(){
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
     * klass must be set at this point. The student is taken from the class's student map by the
     * "studentID" extra, and the views are bound before they are filled.
     */
    public void _initAfter() {
        String strStudentID = getIntent().getStringExtra("studentID");
        student = klass.getStudents().get(strStudentID);
        initUI();
        updateUI();
    }

    public void initUI(){
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        // The header title is blanked here rather than given a text.
        navigationHeaderView.lblTitle.setText("");
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        btnGo = (Button) findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDlg.showProcess(KRSurveyCongratulationsActivity.this, null);
                // Sends the information object held by the student found in the client's cache,
                // the object into which the tag screens write each step's list through its
                // setters.
                student.setStudentInformation(student.getInformation(), new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRSurveyCongratulationsActivity.this);
                        // Only after the upload succeeds is the flow dismissed, so a failed save
                        // keeps the user on this screen.
                        NavigationContoller.getInstance().dismiss(navigationName, KRSurveyCongratulationsActivity.this);
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(KRSurveyCongratulationsActivity.this);
                        // The error alert receives the exception itself, and the screen stays open
                        // so the user can tap Go again.
                        MessageDialog.showErrorAlert(KRSurveyCongratulationsActivity.this, exception);
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing to the default key handling.
        return super.onKeyDown(keyCode, event);
    }

    public void updateUI() {
        // Uses String.format on the resource text instead of getString's format arguments, joining
        // the owners' names with ", " as the start screen does.
        txtDescription.setText(String.format(getString(R.string.received_your_information), TextUtils.join(", ", klass.getOwnersName())));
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
        // Event handling is left entirely to BaseActivity.
        super.onKREvent(event, dict);
    }
    //#endregion

}

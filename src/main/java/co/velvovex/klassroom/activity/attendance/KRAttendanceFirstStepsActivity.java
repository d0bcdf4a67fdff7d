/*
 * Shows a welcome step before attendance for one class. Like the other screens, it resolves the
 * class from the client cache, fetching the class list first when the class is missing, and then
 * binds and wires the views. Closing the header dismisses the whole navigation stack. The next
 * button opens KRManageStudentsActivity in attendance mode and passes the class ID and this
 * screen's navigation name along.
 */
package co.velvovex.klassroom.activity.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;

public class KRAttendanceFirstStepsActivity extends BaseActivity implements KREventListener {
    private KRKlass klass;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_first_steps);
        initVariable();
    }

    public void initVariable() {
        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // The views are bound and wired only in onSuccess here. The button's handler reads klass,
        // so it depends on this lookup having run.
        if (klass == null) {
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
        initUI();
        updateUI();
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        nextButton = findViewById(R.id.btnBeforeAttendance);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.welcome);
        // The header shows a close button, and its back action dismisses the whole navigation
        // stack named by navigationName rather than popping one screen.
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().dismiss(navigationName, KRAttendanceFirstStepsActivity.this);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KRAttendanceFirstStepsActivity.this, KRManageStudentsActivity.class);
                intent.putExtra("klassID", klass.getId());
                // The isAttendance flag tells the student screen it was opened from this flow. The
                // navigation extra carries the same stack name forward.
                intent.putExtra("isAttendance", true);
                intent.putExtra("navigation", navigationName);
                startActivity(intent);
                // The new screen slides in from the right while this one stays still.
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> message) {
        super.onKREvent(event, message);
    }

}

/*
 * Hosts the pre-attendance fragment for one class. onCreate turns off modal presentation before
 * calling super.onCreate, then resolves the class from the client cache, fetching the class list
 * first if needed. _initAfter then adds KRBeforAttendaceFragment with the class ID and
 * navigationName, so the fragment works within the same navigation stack.
 */
package co.velvovex.klassroom.activity.attendance;

import android.os.Bundle;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.attendance.KRBeforAttendaceFragment;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

public class KRAttendanceActivity extends BaseActivity implements KREventListener {

    private KRKlass klass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_activity);
        initVariable();
    }

    public void initVariable() {
        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // When the class is not cached, the fragment is added only after the class list loads,
        // because it needs klass.getId().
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

        // Both branches add the same fragment with the same arguments, so phones and tablets get
        // an identical screen.
        if (ScreenConfig.isPhone(this)) {
            getSupportFragmentManager().beginTransaction().add(R.id.beforAttendanceFragment, KRBeforAttendaceFragment.newInstance(klass.getId(), navigationName)).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.beforAttendanceFragment, KRBeforAttendaceFragment.newInstance(klass.getId(), navigationName)).commit();
        }
    }

    /**
     * Left empty because the fragment supplies all of the content.
     */
    public void updateUI() {
    }

}

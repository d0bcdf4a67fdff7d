/*
 * Shows a prompt to turn the phone and, once the orientation sensor reports either landscape
 * direction, opens KRTakePhotoActivity with the navigation name, the class id and is_parent set to
 * false. The class is resolved from the "klassID" extra, with an asynchronous fetch when it is not
 * cached, and the header and sensor listener are set up only after that, so the launch always has
 * a class to read. The destroyed flag keeps a late fetch callback from setting up a finished
 * screen, and onDestroy stops the sensor.
 */
package co.velvovex.klassroom.activity.takephoto;

import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.OrientationManager;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

public class KROnboardingTurnPhoneActivity extends BaseActivity implements OrientationManager.OrientationListener {

    private OrientationManager orientationManager;
    /**
     * Set in onDestroy and read by the asynchronous class-fetch callback.
     */
    private boolean destroyed;
    KRKlass klass;

    // <editor-fold defaultstate="collapsed" desc="Life Cycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content
        setContentView(R.layout.onboarding_turn_phone);

        // get variable
        initVariable();

    }

    public void initVariable() {

        final String strKlassID = getIntent().getStringExtra("klassID");

        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // The fetch can complete after the user has left; returning here avoids
                    // touching views and starting the sensor on a destroyed activity.
                    if (destroyed) {
                        return;
                    }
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
        // The sensor listener starts last because onOrientationChange reads klass.getId() and
        // needs the class already resolved.
        initListener();

    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
    }

    // </editor-fold>

    private void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.take_class_photo);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Going back discards the bitmap stored under "photo" before leaving.
                KlassroomManager.getInstance().getBitmapManager().remove("photo");
                NavigationContoller.getInstance().pop(navigationName, KROnboardingTurnPhoneActivity.this);
            }
        });

        if (NavigationContoller.getInstance().isRoot(navigationName, this)) {
            navigationHeaderView.enableCloseButton();
        }
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        switch (screenOrientation) {
            // Both landscape directions fall through to the same launch; portrait and any other
            // reading are ignored.
            case REVERSED_LANDSCAPE:
            case LANDSCAPE:
                Intent intent = new Intent(this, KRTakePhotoActivity.class);
                intent.putExtra("navigation", navigationName);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("is_parent", false);
                // The sensor is disabled and detached before starting the next screen so further
                // rotation events cannot launch it a second time.
                orientationManager.disable();
                orientationManager.setListener(null);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                break;
            default:
                break;
        }
    }

    private void initListener() {
        orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
        orientationManager.enable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // orientationManager is created only in _initAfter, which may not have run if the class
        // fetch never completed.
        if (orientationManager != null) {
            orientationManager.disable();
            orientationManager.setListener(null);
        }
    }
}

/*
 * Hosts the app-wide Jitsi conference view in a full-screen activity. Once the camera permission
 * is granted, initVariable either reattaches to a call already in progress or looks up the call
 * named by the callID extra. In the second case it connects the client first when no user is
 * loaded, then asks the shared conference instance to start the call with the user's name and
 * avatar. Back and the minify button only finish the activity, while onResume closes it once the
 * shared instance reports no call.
 */
package co.velvovex.klassroom.activity.conference;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.util.Constants;

import com.facebook.react.modules.core.PermissionListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.jitsi.meet.sdk.JitsiMeetView;

import pub.devrel.easypermissions.EasyPermissions;

public class KRConferenceActivity extends BaseActivity implements
        EasyPermissions.PermissionCallbacks
{
    /**
     * Comes from the application's conference instance rather than this activity, so it is moved
     * into this screen's container on each attach.
     */
    private JitsiMeetView view;
    FrameLayout rvContainer;
    private Button btnMinify;
    private KRCall call;
    /**
     * Read once in initVariable. True means an existing call is being reattached, so no new start
     * is requested.
     */
    private boolean isCallOngoing;

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        JitsiMeetActivityDelegate.onActivityResult(
                this, requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so anything reading it during the base onCreate already
        // sees false.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_conference);

        // Called before the permission check, so it happens even when setup waits for the camera
        // prompt.
        KRApplication.getVideoConferenceInstance().initialise(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setStatusBarGradiant(this);

        String[] perms = {Manifest.permission.CAMERA};
        // Without the camera permission, setup pauses here. It resumes through
        // onRequestPermissionsResult or onPermissionsGranted with the camera request code.
        if (EasyPermissions.hasPermissions(this,  perms))
            initVariable();
        else
            EasyPermissions.requestPermissions(
                    this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA,
                    perms);
    }

    public void initVariable() {
        isCallOngoing = KRApplication.getVideoConferenceInstance().isInCall();

        // A running call needs no callID: the view is only reattached, and no start request is
        // sent.
        if (isCallOngoing) {
            _initAfter();

            return;
        }

        if (getIntent().hasExtra("callID")) {
            call = KRClient.getInstance().getCalls().get(getIntent().getStringExtra("callID"));

            // updateUI reads the signed-in user's name and image, so the client connects first
            // when no user is loaded.
            if (KRClient.getInstance().getUser() == null) {
                KRClient.getInstance().connect(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else {
            // Without a callID there is nothing to join, so an error toast is shown and the screen
            // closes.
            Toast.makeText(this, R.string.str_title_error, Toast.LENGTH_LONG).show();

            finish();
        }
    }

    private void _initAfter() {
        initUI();

        updateUI();
    }

    public void initUI() {
        view = KRApplication.getVideoConferenceInstance().getJitsiMeetView();
        rvContainer = findViewById(R.id.jitsiView);
        btnMinify = findViewById(R.id.btnMinify);
    }

    public void updateUI(){
        // A view can have only one parent, so it is detached from any earlier container before
        // being added here.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        rvContainer.addView(view, params);

        // The view stays with the shared conference instance, so opening the screen again while
        // the call runs reattaches it.
        btnMinify.setOnClickListener(v -> finish());

        if (!isCallOngoing) {
            JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
            userInfo.setDisplayName(
                    KRClient.getInstance().getUser().getName());

            try {
                String strImageUrl = KRClient.getInstance().getUser().getMainImageUrl();

                // A null image URL leaves the avatar unset. A malformed one is logged, and the
                // call still starts with just the display name.
                if (strImageUrl != null)
                    userInfo.setAvatar(new URL(strImageUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            KRApplication.getVideoConferenceInstance().requestCallStart(call, userInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Forwarded first, so that permission requests the conference made through
        // requestPermissions below get their answers.
        JitsiMeetActivityDelegate.onRequestPermissionsResult(
                requestCode, permissions, grantResults);

        if (requestCode == Constants.kPERMISSION_CAMERA)
            initVariable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before the camera permission is granted, no call has started yet, so the permission
        // check keeps the screen from closing right away. The view is only set once the call has
        // been requested or reattached, so a pending connect does not close the screen either.
        if ( // Leave the conference screen once the call has ended
                view != null &&
                !KRApplication.getVideoConferenceInstance().isInCall() &&
                            EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA))
            finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void requestPermissions(
            String[] permissions, int requestCode, PermissionListener listener) {
        // Routes permission requests from the conference view to the Jitsi delegate, which
        // receives the results in onRequestPermissionsResult.
        JitsiMeetActivityDelegate
                .requestPermissions(this, permissions, requestCode, listener);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        if (i == Constants.kPERMISSION_CAMERA)
            initVariable();
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {}
}

/*
 * Captures a photo with an embedded camera view and hands it to the next screen. onCreate picks a
 * portrait layout for the parent flow (the is_parent extra) or a landscape layout otherwise.
 * initVariable, _initAfter and __initAfter then resolve the class, the signed-in user and the
 * student, fetching or connecting asynchronously when they are not cached, before initUI and
 * updateUI bind views and listeners. The camera opens in onResume and closes in onPause, and
 * isScreenResumed lets a late-finishing init open it itself. A captured picture is decoded,
 * optionally flipped and cropped, stored in the shared bitmap manager, and its key is passed on by
 * intent.
 */
package co.velvovex.klassroom.activity.takephoto;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.ImageUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.OrientationManager;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;

public class KRTakePhotoActivity extends BaseActivity implements OrientationManager.OrientationListener {
    CameraView camera;
    ImageView btnTakePicture, btnClose, btnTurnCamera;
    CircleOverlayView circleOverlay;
    private OrientationManager orientationManager;
    private boolean isParent;
    /**
     * Set true in onResume and false in onPause; __initAfter reads it because the camera field is
     * still null during the first onResume whenever init waits on a network callback.
     */
    private boolean isScreenResumed;

    /**
     * Both are resolved from the klassID and studentID extras and forwarded unchanged as extras to
     * the next screen; either may stay null.
     */
    KRKlass klass;
    KRStudent student;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        this.isParent = getIntent().getBooleanExtra("is_parent", false);

        if (this.isParent) {
            // On non-phone screens the parent flow requests portrait and then locks rotation, so
            // the portrait layout is not rotated by the sensor.
            if (ScreenConfig.isPhone(this) == false) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            setContentView(R.layout.activity_take_photo);

        } else {
            // The teacher-side flow follows the sensor, but takePicture only captures while the
            // configuration is landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setContentView(R.layout.activity_take_photo_landscape);
        }


        initVariable();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reopening after a configuration change the activity handles itself restarts the preview
        // with the new display rotation.
        camera.close();
        camera.open();
    }

    public void initVariable() {
        this.isParent = getIntent().getBooleanExtra("is_parent", false);

        if (getIntent().hasExtra("klassID")) {
            String strKlassID = getIntent().getStringExtra("klassID");

            // The cached class map is tried first; only a miss triggers a fetch of all classes,
            // after which the lookup is repeated and init continues even if it is still null.
            this.klass = KRClient.getInstance().getKlasses().get(strKlassID);

            if (this.klass == null) {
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

        } else
            _initAfter();

    }

    public void _initAfter() {
        // A null user means no session yet, so a connect call runs first; __initAfter runs only
        // from its success callback, so a failed connect leaves the screen without views bound.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    __initAfter();
                }
            });
        } else
            __initAfter();
    }

    private void __initAfter() {
        // Guards against the asynchronous callbacks arriving after the activity has been torn
        // down.
        if (isDestroyed()) {
            return;
        }
        String studentID = getIntent().getStringExtra("studentID");
        if (studentID != null) {
            // The student is looked up in the resolved class when there is one, otherwise among
            // the signed-in user's own students.
            if (this.klass != null)
                this.student = this.klass.getStudents().get(studentID);
            else
                this.student = KRClient.getInstance().getUser().getStudents().get(studentID);
        }

        initUI();
        updateUI();
        // Covers the case where onResume already ran while camera was still null, so nothing was
        // opened then.
        if (this.isScreenResumed && this.camera != null) {
            this.camera.open();
        }

    }

    public void initUI()
    {
        this.btnClose = (ImageView) findViewById(R.id.btnClose);
        this.btnTurnCamera = (ImageView) findViewById(R.id.btnTurnCamera);
        this.btnTakePicture = (ImageView) findViewById(R.id.btnTakePicture);
        this.camera = findViewById(R.id.camera);
        if (this.isParent) {
            // Only the parent layout has the circle overlay; in the other flow the field stays
            // null and is never read.
            this.circleOverlay = (CircleOverlayView)findViewById(R.id.circleOverlay);
        }
    }

    public void updateUI(){
        // Parents photograph themselves with the front camera; the other flow starts on the back
        // camera, and btnTurnCamera can switch either way.
        this.camera.setFacing(this.isParent? Facing.FRONT : Facing.BACK);
        this.camera.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                super.onCameraOpened(options);
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);

                byte[] pictureData = result.getData();
                // The snapshot bytes come from takePictureSnapshot in takePicture.
                Bitmap bm = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);

                if (camera.getFacing() == Facing.FRONT) {
                    // Flipping happens before cropping, so the overlay's fractions are applied to
                    // the flipped image.
                    bm = ImageUtil.flipHorizontal(bm);
                }
                getRequestedOrientation();
                if (isParent) {
                    //커스텀카메라일때는 circleOverlay에서 보여준 자리만큼만 저장해준다.

                    float[] areaRectangle = circleOverlay.getPreviewSquare();

                    // Crop fractions are scaled to pixels, e.g. a 1000x800 bitmap with an area of
                    // [0.2, 0.1, 0.8, 0.85] gives x=200, y=80, width=600, height=600.
                    bm = Bitmap.createBitmap(bm,
                            (int)(areaRectangle[0]*bm.getWidth()), (int)(areaRectangle[1]*bm.getHeight()),
                            (int)((areaRectangle[2] - areaRectangle[0])*bm.getWidth()), (int)((areaRectangle[3] - areaRectangle[1])*bm.getHeight()));

                }

                // The bitmap is shared through the manager under a fixed key rather than put in
                // the intent, and the next screen receives that key as bitmapID.
                KlassroomManager.getInstance().getBitmapManager().put("childPhoto", bm);
                // The orientation sensor is stopped before leaving so it no longer calls back into
                // this screen.
                if (orientationManager != null) {
                    orientationManager.disable();
                    orientationManager.setListener(null);
                }
                Intent intent;
                // Teacher-side photos go to the customize screen; parent photos go straight to the
                // confirm screen.
                if (isParent == false) {
                    intent = new Intent(KRTakePhotoActivity.this, KRCustomizePhotoActivity.class);
                } else {
                    intent = new Intent(KRTakePhotoActivity.this, KRConfirmPhotoActivity.class);
                }
                intent.putExtra("bitmapID", "childPhoto");
                intent.putExtra("navigation", navigationName);
                intent.putExtra("is_parent", isParent);
                if (klass != null)
                    intent.putExtra("klassID", klass.getId());
                if (student != null)
                    intent.putExtra("studentID", student.getId());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
            }

            @Override
            public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
                super.onZoomChanged(newValue, bounds, fingers);
            }

            @Override
            public void onExposureCorrectionChanged(float newValue, float[] bounds, PointF[] fingers) {
                super.onExposureCorrectionChanged(newValue, bounds, fingers);
            }
        });

        this.btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orientationManager != null) {
                    orientationManager.disable();
                    orientationManager.setListener(null);
                }
                // Closing goes through the navigation controller under this screen's navigation
                // name instead of calling finish directly.
                NavigationContoller.getInstance().dismiss(navigationName, KRTakePhotoActivity.this);
            }
        });

        this.btnTurnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles only between back and front.
                camera.setFacing(camera.getFacing() == Facing.BACK ? Facing.FRONT : Facing.BACK);
            }
        });

        setScreenOrientation();
        // Orientation tracking starts only here, after init has completed, so orientationManager
        // stays null until then and every use checks for it.
        initListener();
    }

    private void takePicture() {
        if (this.isParent)
            this.camera.takePictureSnapshot();
        else {
            // In the teacher-side flow a portrait device gets an alert asking to rotate, and no
            // picture is taken.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.camera.takePictureSnapshot();
            } else {

                MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.change_orientation));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isScreenResumed = true;
        if (this.camera != null) {
            this.camera.open();
        }
        // Reapplies the parent portrait lock each time the screen comes back to the foreground.
        if (this.isParent) {
            if (ScreenConfig.isPhone(this) == false) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isScreenResumed = false;
        if (this.camera != null) {
            this.camera.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.camera != null) {
            this.camera.destroy();
        }
        if (this.orientationManager != null) {
            this.orientationManager.disable();
            this.orientationManager.setListener(null);
        }
        // Leaves phones requesting portrait and other devices following all sensor rotations once
        // this screen is gone.
        if (ScreenConfig.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        Log.d("TESTING", "screenOrientation= " + screenOrientation);
        if (this.isParent) {
            switch (screenOrientation) {
                // LANDSCAPE falls through to REVERSED_LANDSCAPE, so both landscape directions
                // re-lock portrait on non-phone screens in the parent flow; the teacher-side flow
                // ignores these events.
                case LANDSCAPE: ;
                case REVERSED_LANDSCAPE:
                    if (ScreenConfig.isPhone(this) == false) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void initListener() {
        // This activity is the listener, so sensor changes arrive in onOrientationChange.
        this.orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
        this.orientationManager.enable();
    }

    private void setScreenOrientation() {
    }
}

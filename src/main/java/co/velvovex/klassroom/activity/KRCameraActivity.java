/*
 * Records a video from a CameraView and hands it back to the caller. The record button toggles
 * between startRecord and stopRecord, which write a snapshot video into a fresh mp4 file and drive
 * an mm:ss label through a Handler message loop. isRecording and file together hold the screen
 * state, and initButtons redraws the controls from them, so each state change calls it. After a
 * take, Redo deletes the file, Play opens VideoPlayerActivity with the file's path, and Save
 * returns the file's Uri as RESULT_OK and finishes. The camera opens in onResume, closes in
 * onPause and is destroyed in onDestroy, and a close also ends any recording through
 * onCameraClosed.
 */
package co.velvovex.klassroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.player.video.VideoPlayerActivity;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.Stopwatch;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.iceteck.silicompressorr.FileUtils;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class KRCameraActivity extends BaseActivity {
    private TextView btnSave;
    private ImageView btnRecord;
    private ImageView btnRedo;
    private ImageView btnPlay;
    private TextView txtTimer;

    private CameraView cameraView;
    private File  file = null;

    private int state = 0;
    private boolean isRecording = false;

    /**
     * Message codes understood by mHandler.
     */
    final int MSG_START_TIMER = 0;
    final int MSG_STOP_TIMER = 1;
    final int MSG_UPDATE_TIMER = 2;

    Stopwatch timer = new Stopwatch();
    /**
     * Milliseconds between label refreshes while recording.
     */
    final int REFRESH_RATE = 100;

    /**
     * Hours are dropped because both parts are taken modulo 60. For example, 125000 ms gives 2
     * minutes and 125 % 60 = 5 seconds, shown as "02:05". 3725000 ms, which is 1 h 2 min 5 s, also
     * shows "02:05".
     */
    private String formatMS(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    // Drives the recording timer label: start, periodic refresh, stop
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // MSG_UPDATE_TIMER reposts itself every REFRESH_RATE ms, so the label keeps ticking
            // until MSG_STOP_TIMER arrives.
            switch(msg.what){
                case MSG_START_TIMER:
                    timer.start();
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;

                case MSG_UPDATE_TIMER:
                    txtTimer.setText("" + formatMS(timer.getElapsedTime()));
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE);
                    break;

                case MSG_STOP_TIMER:
                    // Pending updates are removed first; otherwise a queued update would post
                    // itself again and keep the loop running after the stop.
                    mHandler.removeMessages(MSG_UPDATE_TIMER);
                    timer.stop();
                    // stopRecord has just reset the label to "00:00" through initButtons. Writing
                    // the elapsed time again here leaves the final duration on screen.
                    txtTimer.setText("" + formatMS(timer.getElapsedTime()));
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already false while the base class's onCreate
        // runs.
        showAsModalWindow = false;

        super.onCreate(savedInstanceState);

        KeyboardUtil.hideKeyboard(this.getWindow());


        setContentView(R.layout.activity_camera);

        btnSave = (TextView)findViewById(R.id.btnSave);
        btnRecord = (ImageView)findViewById(R.id.btnRecord);
        btnRedo = (ImageView)findViewById(R.id.btnRedo);
        btnPlay = (ImageView)findViewById(R.id.btnPlay);
        txtTimer = (TextView)findViewById(R.id.txtTimer);

        cameraView = (CameraView)findViewById(R.id.camera);
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_capture_video);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                // The header action is hidden while recording or once a take exists, so the camera
                // can only be switched while the screen is idle and empty.
                cameraView.toggleFacing();
                initButtons();
            }

        });

        navigationHeaderView.setActionButtonImage(R.drawable.icon_switch_camera);

        btnSave.setVisibility(View.GONE);

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ( isRecording )
                    stopRecord();
                else
                    startRecord();
            }
        });

        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                redoRecord();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for one second so a double tap cannot launch the player
                // twice.
                ExtensionsKt.disableForTime(view, 1000l);
                playRecord();
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                super.onCameraOpened(options);
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                // Closing the camera, for example from onPause, ends an active recording;
                // stopRecord returns at once if nothing is being recorded.
                stopRecord();
            }

            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);

            }

            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);


            }

            @Override
            public void onAutoFocusStart(PointF point) {
                super.onAutoFocusStart(point);
            }

            @Override
            public void onAutoFocusEnd(boolean successful, PointF point) {
                super.onAutoFocusEnd(successful, point);
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
            }

            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();
            }

            @Override
            public void onExposureCorrectionChanged(float newValue, float[] bounds, PointF[] fingers) {
                super.onExposureCorrectionChanged(newValue, bounds, fingers);
            }

            @Override
            public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
                super.onZoomChanged(newValue, bounds, fingers);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        initButtons();
    }

    private void save() {

        Uri resultUri;

        // Save is only visible when file is non-null and recording has stopped, so file refers to
        // the finished take here.
        resultUri = FileUtils.getUri(file);

        Intent intent = new Intent();
        intent.setData(resultUri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void goBack() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    private void startRecord() {

        // Any earlier take is deleted before a new file named with the current millisecond
        // timestamp replaces it.
        if ( file != null && file.exists())
            file.delete();

        file = KRFileManageUtil.getFinalFileFromName(this, "VID-" + new Date().getTime(), "video/mp4", "mp4", true);

        // Recording starts before isRecording is set, and initButtons then swaps the icon to pause
        // and hides the camera-switch action.
        cameraView.takeVideoSnapshot(file);
        isRecording = true;
        initButtons();

        mHandler.sendEmptyMessage(MSG_START_TIMER);
    }

    private void redoRecord() {

        // Reached only from Redo, which initButtons shows only when file is non-null.
        if ( file.exists() )
            file.delete();

        // Clearing file returns the controls to the empty idle state: record icon shown, Redo,
        // Play and Save hidden.
        file = null;
        isRecording = false;
        initButtons();

    }

    private void playRecord() {

        Intent intent = new Intent(this, VideoPlayerActivity.class);

        // Above Android Q the path is resolved from a file Uri through
        // KRFileManageUtil.getRealPath. On Q and earlier it is the path of the Uri returned by
        // FileUtils.getUri.
        if ( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {
            Uri uri = Uri.fromFile(file);
            String path = KRFileManageUtil.getRealPath(this, uri);
            intent.putExtra("videoPath", path);
        }
        else
            intent.putExtra("videoPath", FileUtils.getUri(file).getPath());

        startActivityForResult(intent, Constants.kVIDEO_PLAY);
    }

    private void stopRecord() {
        // This guard makes repeated calls harmless, which matters because both the button and
        // onCameraClosed call this method.
        if ( !isRecording )
            return;

        // The flag is cleared before initButtons so that, with file still set, the controls switch
        // to Redo, Play and Save.
        isRecording = false;
        initButtons();
        cameraView.stopVideo();

        // The stop message is posted after initButtons reset the label, so the handler writes the
        // final duration last.
        mHandler.sendEmptyMessage(MSG_STOP_TIMER);
    }

    /**
     * The method hides everything first and then reveals controls for one of three states:
     * recording, idle with a take, or idle with nothing recorded.
     */
    private void initButtons() {
        btnSave.setVisibility(View.GONE);
        btnRedo.setVisibility(View.GONE);
        btnPlay.setVisibility(View.GONE);
        navigationHeaderView.setActionButtonVisible(View.VISIBLE);

        txtTimer.setText("00:00");

        if ( isRecording ) {
            navigationHeaderView.setActionButtonVisible(View.GONE);
            btnRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_video_pause));
        }
        else {
            btnRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_video_record));

            if ( file != null) {
                btnRedo.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
                navigationHeaderView.setActionButtonVisible(View.GONE);
                txtTimer.setText("00:00");
            }
        }
    }
}

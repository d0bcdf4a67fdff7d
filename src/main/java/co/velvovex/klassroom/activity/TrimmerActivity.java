/*
 * Lets the user trim the video given by the "video_path" extra and returns the trimmed file's Uri
 * to the caller as the result data. onCreate first reads the video's length to warn when it
 * exceeds the limit. It then hands the path, the limit and a cache destination to the
 * K4LVideoTrimmer. The trimmer calls back into this activity: onTrimStarted shows a progress
 * dialog, getResult and cancelAction close it and finish, and onError only closes it.
 */
package co.velvovex.klassroom.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.Constants;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {

    private K4LVideoTrimmer mVideoTrimmer;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        final Intent extraIntent = getIntent();
        String path = "";
        // The limit is in seconds: 180 unless the intent's "duration" extra overrides it.
        int maxDuration = 180;
        if (extraIntent != null) {
            path = extraIntent.getStringExtra("video_path");
            maxDuration = extraIntent.getIntExtra("duration", 180);
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            Uri metaDataSource = Uri.parse(path);
            mediaMetadataRetriever.setDataSource(this, metaDataSource);
            String metaDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds. For example, 200000 ms becomes 200 s,
            // which exceeds 180, so the warning shows the limit in whole minutes, 180 / 60 = 3.
            long videoDuration = Long.parseLong(metaDuration) / 1000;
            if (videoDuration > maxDuration) {
                Toast.makeText(this, getString(R.string.video_duration_limit_message, maxDuration / 60), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception exeption) {
        }
        finally {
            // Any failure reading the metadata only skips the warning. release has its own try, so
            // an exception thrown by it is caught here and does not leave onCreate.
            try {
                mediaMetadataRetriever.release();
            }
            catch (Exception releaseException) {
            }
        }

        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until a trimmer callback cancels it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.trimming_progress));

        mVideoTrimmer = findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
            mVideoTrimmer.setMaxDuration(maxDuration);

            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setDestinationPath(Constants.getCacheDir(this) + File.separator);
            mVideoTrimmer.setVideoURI(Uri.parse(path));
            mVideoTrimmer.setVideoInformationVisibility(true);
        }
    }

    @Override
    public void onTrimStarted() {
        mProgressDialog.show();
    }

    @Override
    public void getResult(final Uri uri) {
        mProgressDialog.cancel();
        mVideoTrimmer.destroy();

        // The trimmed file's Uri goes back through setResult as the intent data, with RESULT_OK.
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void cancelAction() {
        mProgressDialog.cancel();
        mVideoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(final String message) {
        mProgressDialog.cancel();
    }

    @Override
    public void onVideoPrepared() {
    }
}

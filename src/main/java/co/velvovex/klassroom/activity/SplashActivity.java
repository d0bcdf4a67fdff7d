/*
 * Startup screen that shows a progress bar and connects to the server, then asks KlassroomManager
 * to verify the subscription once the connection succeeds. The connection is started from onStart,
 * and when the launching intent carries the "crash" flag an error alert is shown first.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

public class SplashActivity extends BaseActivity {

    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);

        KeyboardUtil.hideKeyboard(getWindow());
        setContentView(R.layout.activity_splash);

        pbLoading = findViewById(R.id.pb_splash_progress);
        // pbLoading is null-checked, so a layout without the progress bar still works.
        if(pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onStart read the "crash" flag from the newest launch
        // instead of the first one.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After a crash the alert comes first, and the connection starts only when the user taps
        // the alert's button; otherwise it starts straight away.
        if(getIntent().getBooleanExtra("crash", false)) {
            // notify user the program crash
            MessageDialog.showAlertMsg(this,
                    getString(R.string.str_title_error),
                    getString(R.string.str_uncaught_exception),
                    (dialog, which) -> {
                        // connect to the server
                        connect(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                KlassroomManager.getInstance().verifySubscription(true, SplashActivity.this);
                            }
                        });
                    });
        }
        else {
            // connect to the server
            connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KlassroomManager.getInstance().verifySubscription(true, SplashActivity.this);
                }
            });
        }
    }
}

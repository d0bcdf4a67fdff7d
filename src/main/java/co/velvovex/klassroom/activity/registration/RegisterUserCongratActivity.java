/*
 * Shows the last registration screen. It greets the user by first name, and for new users it logs
 * a "CreateAccount" event to AppsFlyer with the user id. The UI is built only once KRClient has a
 * user, connecting first if none is loaded. The button returns to SplashActivity.
 */
package co.velvovex.klassroom.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class RegisterUserCongratActivity extends BaseActivity {
    private Button btnNext;
    private TextView lblTitle;
    /**
     * Read from the "isNewUser" extra and defaults to false, so the event is logged only when the
     * caller sets the extra.
     */
    private boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_congrat);

        setStatusBarGradiant(this);

        initVariable();
    }

    public void initVariable() {
        isNewUser = getIntent().getBooleanExtra("isNewUser", false);
        // initUI reads getUser() directly, so it runs only after connect succeeds when no user is
        // loaded yet.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    initUI();
                }
            });
        } else {
            initUI();
        }
    }

    public void initUI() {
        if (isNewUser) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("userID", KRClient.getInstance().getUser().getId());

            AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "CreateAccount", eventValue);
        }

        btnNext = (Button) findViewById(R.id.btnGo);
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.reg_user_congrat_title,
                KRClient.getInstance().getUser().getFirstName()));
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(RegisterUserCongratActivity.this, SplashActivity.class);
                startActivity(i);
                // Finishing removes this screen from the back stack once the splash screen starts.
                finish();
            }
        });
    }
}

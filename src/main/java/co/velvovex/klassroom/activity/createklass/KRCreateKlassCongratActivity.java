/*
 * Congratulations screen shown after a class has been created. It greets the current user by first
 * name, logs a "CreateClass" AppsFlyer event carrying the user id and the klassID intent extra,
 * and closes the creation flow through NavigationContoller when the button is pressed. When
 * KRClient has no user yet, the screen connects first and builds its content only after the
 * connection succeeds.
 */
package co.velvovex.klassroom.activity.createklass;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.NavigationContoller;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class KRCreateKlassCongratActivity extends BaseActivity {

    private TextView lblTitle;
    private Button btnNext;
    private String klassID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_klass_congrat);
        this._initAfter();
    }


    /**
     * initUI reads getUser() directly, so it is reached only once a user exists: either straight
     * away, or from the connect success callback. Without that success callback the labels and the
     * event are never set.
     */
    public void _initAfter() {
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    initVariable();
                }
            });
        } else {
            initVariable();
        }
    }

    public void initVariable() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("klassID")) {
                // Without the extra, klassID stays null and is logged as null.
                klassID = getIntent().getStringExtra("klassID");
            }
        }
        initUI();

    }

    public void initUI() {
        btnNext = (Button) findViewById(R.id.btnGo);
        lblTitle = (TextView) findViewById(R.id.lblTitle);


        lblTitle.setText(getString(R.string.str_label_congratulation_user_name, KRClient.getInstance().getUser().getFirstName()));


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this screen through the shared navigation controller under the
                // inherited navigationName, rather than calling finish directly.
                NavigationContoller.getInstance().dismiss(navigationName, KRCreateKlassCongratActivity.this);
            }
        });

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("userID", KRClient.getInstance().getUser().getId());
        eventValue.put("klassID", klassID);
        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "CreateClass", eventValue);
    }
}

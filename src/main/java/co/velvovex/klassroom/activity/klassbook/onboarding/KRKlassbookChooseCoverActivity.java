/*
 * Modal onboarding screen for choosing a Klassbook cover. It binds views and sets up the header
 * only when KRClient has a current user. Back dismisses under this activity's own navigation name.
 * The "next" action dismisses under "kb_onboarding", the name the other onboarding screens also
 * use.
 */
package co.velvovex.klassroom.activity.klassbook.onboarding;

import android.os.Bundle;
import android.widget.Button;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.util.NavigationContoller;

public class KRKlassbookChooseCoverActivity extends BaseActivity {


    private Button btnRemind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is in place during the base class's setup.
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_choose_cover_image);
        initVariable();
    }

    private void initVariable() {
        // With no user, the layout still shows, but no header listeners are attached and btnRemind
        // stays null.
        if (KRClient.getInstance().getUser() != null) {
            initAfter();
        }
    }

    private void initAfter() {
        initUI();
        updateUI();
    }

    private void updateUI() {
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().dismiss(navigationName, KRKlassbookChooseCoverActivity.this);
            }
        });
        navigationHeaderView.lblTitle.setText(R.string.title_your_klassbook);
        navigationHeaderView.enableCloseButton();
        // Uses the fixed "kb_onboarding" name rather than navigationName, so it targets the
        // onboarding flow instead of just this screen.
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                NavigationContoller.getInstance().dismiss("kb_onboarding",KRKlassbookChooseCoverActivity.this);
            }
        });

        navigationHeaderView.setActionText(R.string.str_label_next);

        btnRemind.setOnClickListener(v -> {

        });
    }

    /**
     * Must run before updateUI, which uses both fields.
     */
    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        btnRemind = findViewById(R.id.btnRemind);
    }
}

/*
 * Hosts the contact-us form as a modal screen by placing KRContactUsFragment, given this screen's
 * navigationName, in the layout's container.
 */
package co.velvovex.klassroom.activity.setting;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.settings.KRContactUsFragment;

public class KRContactUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_help);

        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // only when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.lay_createchat_container, KRContactUsFragment.newInstance(navigationName));
            // The fragment transaction is not recorded on the back stack, so back closes the screen.
            ft.commit();
        }
    }
}

/*
 * Shows the Klassbook onboarding fragment in a modal window, passing the launching intent's
 * "klassID" extra through as the fragment's "klassID" argument.
 */
package co.velvovex.klassroom.activity.klassbook.onboarding;

import android.os.Bundle;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.fragment.klassbook.onboarding.KROnboardingFragment;

public class KRBookOnboardingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        BaseFragment fragment = new KROnboardingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("klassID", getIntent().getStringExtra("klassID"));
        fragment.setArguments(bundle);
        setStatusBarGradiant(this);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate.
        // commitAllowingStateLoss lets the commit go through even after state is saved, at the
        // cost of possibly losing it on restore.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }
}

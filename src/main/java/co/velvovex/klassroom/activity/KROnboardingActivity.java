/*
 * Shows the onboarding flow by giving SingleFragmentActivity a new KROnboardingFragment to host.
 */
package co.velvovex.klassroom.activity;

import co.velvovex.klassroom.activity.common.SingleFragmentActivity;
import co.velvovex.klassroom.fragment.common.CommonBaseFragment;
import co.velvovex.klassroom.fragment.onboarding.KROnboardingFragment;

public class KROnboardingActivity extends SingleFragmentActivity {

    @Override
    protected CommonBaseFragment createFragment() {

        // A new fragment instance is made on every call.
        return new KROnboardingFragment();
    }
}

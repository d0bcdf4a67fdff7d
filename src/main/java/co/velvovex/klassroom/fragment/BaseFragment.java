package co.velvovex.klassroom.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.ActivityScreen;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;

/**
 * Base class for the fragments in Klassroom
 */
public class BaseFragment extends Fragment implements ActivityScreen, KREventListener {

    public KRNavigationHeaderView navigationHeaderView;
    /**
     * Holds ADJUST_RESIZE until setInputMode records the window's real mode.
     */
    public int originalMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;


    /*************.
     * Constructor
     ****************/

    /**
     * Basic Constructor
     */
    public BaseFragment() {
        super();

    }


    /************************************
     * Components Lifecycle Overrides
     ***********************************/

    /**
     * Called when the fragment is created.
     * It locks phones to portrait and registers the fragment for client events.
     *
     * @param savedInstanceState Retained instance if the fragment was previously destroyed
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orient the Activity correctly
        if (getActivity() != null && ScreenConfig.isPhone(getActivity()) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Removing before adding keeps this fragment from being registered twice. It stays
        // registered until onDestroy, even while paused.
        KRClient.getInstance().removeEventListener(this);
        KRClient.getInstance().addEventListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Hides the keyboard for whichever view has focus before the fragment leaves the
        // foreground. The activity is assumed to be attached here.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Called when the fragment has been made visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Points the application at the most recently started screen. This is overwritten on every
        // start, including returns from the back stack.
        KRApplication.getInstance().lastActivityScreen = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KRClient.getInstance().removeEventListener(this);
    }

    /************************************
     * Fragment Lifecycle Overrides
     ***********************************/

    /**
     * Method called when the Fragment is brought back on top of the stack
     */
    @Override
    public void onResume() {
        super.onResume();
        // The call banner is refreshed each time the fragment comes back to the foreground.
        updateCallHeader();
    }

    /**
     * Does nothing for fragments that never set navigationHeaderView.
     */
    public void updateCallHeader() {
        if (navigationHeaderView != null) {
            navigationHeaderView.updateCallHeader();
        }
    }

    /**
     * Swaps the fragment to a new one, adding the current one to the backstack
     *
     * @param fragment  The fragment to swap in
     * @param animate   True if you want to animate the transition
     * @param fragmentContainerId The id for the fragment container
     * @param backstackName The name of the backstack state to add to
     */
    public void replaceFragmentWithAnimation(Fragment fragment, boolean animate, @IdRes int fragmentContainerId, String backstackName) {
        // Retrieve the FragmentManager
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();

        // Animate the transition
        if (animate) {
            // Forward: the new fragment enters from the right and the old one leaves to the left.
            // Back: the reverse pair.
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter,R.anim.slide_left_leave,
                    R.anim.slide_left_enter,R.anim.slide_right_leave);
        }

        // Replace the view with the new Fragment
        fragmentTransaction.replace(fragmentContainerId, fragment);

        // Add the current fragment to the backstack
        if (backstackName != null) {
            // A null name means no back-stack entry, so Back will not undo this replace.
            fragmentTransaction.addToBackStack(backstackName);
        }

        // Submit the transaction
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Pop-up style replace: the new fragment slides down over a still old one and leaves with
     * slide_up_leave on Back. Unlike replaceFragmentWithAnimation, it uses commit(), which throws
     * if called after state has been saved.
     */
    public void replaceFragmentWithAnimationPopUp(Fragment fragment, boolean animate, @IdRes int fragmentContainerId, String backstackName) {
        // Retrieve the FragmentManager
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();

        // Animate the transition
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_down_enter,R.anim.noanim,
                    R.anim.noanim,R.anim.slide_up_leave);
        }

        // Add the current fragment to the backstack
        if (backstackName != null) {
            fragmentTransaction.addToBackStack(backstackName);
        }

        // Replace the view with the new Fragment
        fragmentTransaction.replace(fragmentContainerId, fragment);


        // Submit the transaction
        fragmentTransaction.commit();
    }

    public void setInputMode(int mode) {
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }
        // Saves the mode in effect just before the change so callers can restore it. A second call
        // overwrites it with the mode set by the first.
        originalMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        // Only call lifecycle events change the header. Other events are ignored.
        if (event == KREvent.call_started
                || event == KREvent.call_ended
                || event == KREvent.call_member_disconnected) {
            updateCallHeader();
        }
    }
}

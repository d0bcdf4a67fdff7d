/*
 * Shows one klasswork item on a tablet as two side-by-side panes: an instructions fragment in the
 * left container and a container fragment in the right, both given the klassID and klassworkID
 * extras from the launching intent. initVariable reads those extras and builds the panes at once
 * if KRClient already has a user, or only after connect reports success if not. It runs again on
 * every new intent, so the panes are rebuilt with the new ids. Activity results are forwarded to
 * the hosted fragments. A deletion event for the shown klasswork closes the screen once the user
 * dismisses an alert.
 */
package co.velvovex.klassroom.activity.klasswork;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.KlassFragment;
import co.velvovex.klassroom.fragment.klasswork_details.KRKlassworkContainerFragment;
import co.velvovex.klassroom.fragment.klasswork_details.KRKlassworkInstructionsFragment;
import co.velvovex.klassroom.fragment.klasswork_details.KRKlassworkStudentWorkDetailsFragment;
import co.velvovex.klassroom.fragment.klasswork_details.KRKlassworkStudentWorkFragment;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;
import java.util.List;

public class KRKlassworkDetailsTabletActivity extends BaseActivity implements KRAppEventListener{

    /**
     * Read from the "klassworkID" extra and compared, ignoring case, against the id carried by
     * klasswork_deleted events.
     */
    public String klassworkID;

    //TABS
    private static final int TABS_COUNT = 2;
    /**
     * Page positions that createFragment switches on; TABS_COUNT must match the number of cases.
     */
    private static final int INSTRUCTIONS_TAB= 0;
    private static final int STUDENT_WORK_TAB= 1;

    /**
     * Both come from intent extras and are overwritten each time initVariable runs.
     */
    private String klassID, commentID;

    private Fragment mFrag;


    private FragmentStateAdapter pagerAdapter;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        // Cleared before super.onCreate, so the flag is already false while the base class runs
        // its own creation code.
        showAsModalWindow = false;
        super.onCreate(pSavedInstanceState);
        this.setContentView(R.layout.activity_details_klasswork);
        initVariable();
    }

    private void initVariable(){
        klassID = getIntent().getStringExtra("klassID");
        klassworkID = getIntent().getStringExtra("klassworkID");
        commentID   = getIntent().getStringExtra("commentID");

        // With no user yet, building the UI waits for the connection's onSuccess callback.
        if(KRClient.getInstance().getUser() == null){
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        }else{
            _initAfter();
        }

        // Removing before adding keeps this activity registered only once, even though
        // initVariable runs again on every new intent.
        KlassroomManager.getInstance().removeEventListener(KRKlassworkDetailsTabletActivity.this);
        KlassroomManager.getInstance().addEventListener(KRKlassworkDetailsTabletActivity.this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in initVariable would still return the first intent and the
        // old ids would be reused.
        setIntent(intent);
        initVariable();
    }

    public void _initAfter(){
        initUI();
    }

    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        updateUI();
    }

    private void updateUI() {
        // The title is left empty; the close button and back listener both lead to onBack.
        navigationHeaderView.lblTitle.setText("");
        navigationHeaderView.setListener(() -> onBack());
        navigationHeaderView.enableCloseButton();


        // One Bundle is shared by both fragments; each reads klassID and klassworkID from its
        // arguments.
        Bundle args = new Bundle();
        args.putString("klassID",klassID);
        args.putString("klassworkID",klassworkID);

        KRKlassworkInstructionsFragment instructionsFragment = new KRKlassworkInstructionsFragment();
        instructionsFragment.setArguments(args);
        KRKlassworkContainerFragment studentsWorkFragment = new KRKlassworkContainerFragment();
        studentsWorkFragment.setArguments(args);
        // Using replace swaps out any panes from an earlier intent instead of stacking new
        // fragments on top of them.
        getSupportFragmentManager().beginTransaction().replace(R.id.leftFragment,instructionsFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.rightFragment,studentsWorkFragment).commit();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent pData) {
        super.onActivityResult(requestCode, resultCode, pData);
        if (null != mFrag && mFrag instanceof KlassFragment) {
            mFrag.onActivityResult(requestCode, resultCode, pData);
        }

        //Update all Student List
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        for (Fragment oneFrag : allFragments) {
            if (oneFrag instanceof KlassFragment || oneFrag instanceof KRKlassworkInstructionsFragment || oneFrag instanceof KRKlassworkStudentWorkFragment || oneFrag instanceof KRKlassworkStudentWorkDetailsFragment ) {
                oneFrag.onActivityResult(requestCode, resultCode, pData);
            }
        }

    }

    public void onBack() {
        // navigationName is inherited from BaseActivity and tells the navigation controller which
        // screen to dismiss.
        NavigationContoller.getInstance().dismiss(this.navigationName, this);
    }


    /**
     * Builds the two pages by position; any position other than 0 or 1 falls back to the
     * instructions page. klassworkID inside createFragment refers to the enclosing activity's
     * field.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        String klassID;

        public ScreenSlidePagerAdapter(FragmentActivity fm, String klassID, String klassworkID) {
            super(fm);
            this.klassID = klassID;
        }

        @Override
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            args.putString("klassID",klassID);
            args.putString("klassworkID",klassworkID);
            switch (position) {
                case INSTRUCTIONS_TAB:
                    Fragment f0 = new KRKlassworkInstructionsFragment();
                    f0.setArguments(args);
                    return f0;

                case STUDENT_WORK_TAB:
                    Fragment f1 = new KRKlassworkContainerFragment();
                    f1.setArguments(args);
                    return f1;
            }
            Fragment f0 = new KRKlassworkInstructionsFragment();
            f0.setArguments(args);
            return f0;
        }


        @Override
        public int getItemCount() {
            return TABS_COUNT;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistering stops KlassroomManager from delivering events to a destroyed activity.
        KlassroomManager.getInstance().removeEventListener(this);

    }

    ///////////////////
    // KREventListener
    @Override
    public void onKREvent(KREvent pEvent, HashMap<String, Object> pData){
        super.onKREvent(pEvent, pData);
        switch(pEvent){
            case klasswork_deleted:
                // This local shadows the field, which is why the comparison below qualifies the
                // field with the outer class name.
                String klassworkID = (String) pData.get("klassworkID");
                // A missing id or an id for another klasswork is ignored, so the screen closes
                // only when its own item is deleted.
                if(klassworkID != null && klassworkID.equalsIgnoreCase(KRKlassworkDetailsTabletActivity.this.klassworkID)){
                    MessageDialog.showAlertMsg(KRKlassworkDetailsTabletActivity.this, getString(R.string.app_name), getString(R.string.str_dialog_content_post_deleted), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissal waits until the user acknowledges the alert.
                            NavigationContoller.getInstance().dismiss(KRKlassworkDetailsTabletActivity.this.navigationName,KRKlassworkDetailsTabletActivity.this);
                        }
                    });
                }
                break;
        }

    }

    /////////////////////
    // KRAppEventListener
    @Override
    public void onAppEvent(KRAppEvent pEvent, HashMap<String, Object> pData) {
        // There is no return after onBack, so the tab checks below still run for a close event.
        if(pEvent == KRAppEvent.close)
            onBack();

        if(pEvent == KRAppEvent.klasswork_details_tab_student_work){

        }else if(pEvent == KRAppEvent.klasswork_details_tab_instructions){

        }
    }
}

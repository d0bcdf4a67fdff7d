/*
 * Shows a klasswork on two tabs, instructions and student work, in a ViewPager2 kept in step with
 * a KRTopTabView. Before the tabs are built, the client must have a user, and it connects first if
 * there is none. The activity registers with KlassroomManager for events and unregisters in
 * onDestroy. onBack decides whether to dismiss or pop a nested student-work page and restore the
 * header and tabs. Activity results are passed on to the hosted fragments. A klasswork_deleted
 * event for this klasswork shows an alert and then dismisses, and app events can close the screen
 * or highlight a tab.
 */
package co.velvovex.klassroom.activity.klasswork;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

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
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRKlassworkDetailsActivity extends BaseActivity implements KRAppEventListener {
    /**
     * Read by ScreenSlidePagerAdapter.createFragment at the time each page is created.
     */
    public String klassworkID;
    private String klassID;
    private String commentID;
    private Fragment mFrag;

    /**
     * Tab positions must match the order of the labels given to tabView.setOptions and the cases
     * in createFragment.
     */
    private static final int INSTRUCTIONS_TAB = 0;
    private static final int STUDENT_WORK_TAB = 1;
    private static final int TABS_COUNT = 2;
    private KRTopTabView tabView;
    private ViewPager2 viewPager;

    private FragmentStateAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_klasswork);
        initVariable();
    }

    private void initVariable() {
        klassID = getIntent().getStringExtra("klassID");
        klassworkID = getIntent().getStringExtra("klassworkID");
        commentID = getIntent().getStringExtra("commentID");

        // With no signed-in user the UI is built only after connect succeeds.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }

        // Removing before adding keeps repeated calls from onNewIntent from stacking
        // registrations.
        KlassroomManager.getInstance().removeEventListener(this);
        KlassroomManager.getInstance().addEventListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so initVariable reads its extras; the pager is then
        // rebuilt with a fresh adapter.
        setIntent(intent);

        initVariable();

    }

    public void _initAfter() {
        initUI();
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        tabView = findViewById(R.id.tabView);
        viewPager = findViewById(R.id.viewPager);

        // updateUI runs only when the layout contains both the tab view and the pager.
        if (tabView != null && viewPager != null) {
            updateUI();
        }

    }

    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        String klassID;

        public ScreenSlidePagerAdapter(@NonNull FragmentActivity fragmentActivity, String klassID, String klassworkID) {
            super(fragmentActivity);
            this.klassID = klassID;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            args.putString("klassID", klassID);
            args.putString("klassworkID", klassworkID);
            // Position 0 and any unexpected position both give the instructions page; only
            // position 1 gives the student work container.
            switch (position) {
                case STUDENT_WORK_TAB:
                    Fragment studentWorkFragment = new KRKlassworkContainerFragment();
                    studentWorkFragment.setArguments(args);
                    return studentWorkFragment;

                case INSTRUCTIONS_TAB:
                    Fragment instructionFragment = new KRKlassworkInstructionsFragment();
                    instructionFragment.setArguments(args);
                    return instructionFragment;

                default:
                    Fragment fragment = new KRKlassworkInstructionsFragment();
                    fragment.setArguments(args);
                    return fragment;
            }
        }

        @Override
        public int getItemCount() {
            return TABS_COUNT;
        }
    }

    private void updateUI() {
        navigationHeaderView.lblTitle.setText("");
        navigationHeaderView.setListener(() -> onBack());
        navigationHeaderView.enableCloseButton();

        // Both tab labels are drawn in white, in the same order as the tab constants.
        tabView.setOptions(new String[]{getString(R.string.lbl_klasswork_tab_instructions), getString(R.string.lbl_klasswork_tab_student_work)}, new int[]{R.color.white, R.color.white});

        pagerAdapter = new ScreenSlidePagerAdapter(this, klassID, klassworkID);
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabView.setSelectedIndex(position);
                // Keeps the header, tab strip and swiping in line with the page that was just
                // shown.
                switch (position) {
                    case INSTRUCTIONS_TAB:
                        navigationHeaderView.enableCloseButton();
                        navigationHeaderView.lblTitle.setText("");
                        tabView.setVisibility(View.VISIBLE);
                        viewPager.setUserInputEnabled(true);
                        break;
                    case STUDENT_WORK_TAB:
                        // An empty back stack means the student work list itself is showing.
                        // Otherwise a nested page is open, so the tabs and close button are hidden
                        // and swiping is locked until onBack pops it.
                        if(getSupportFragmentManager().getBackStackEntryCount()==0){
                            navigationHeaderView.enableCloseButton();
                            viewPager.setUserInputEnabled(true);
                        }
                        else {
                            navigationHeaderView.disableCloseButton();
                            tabView.setVisibility(View.GONE);
                            viewPager.setUserInputEnabled(false);
                        }
                        break;
                }
            }
        });
        // over-scroll only when the content can scroll
        viewPager.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Tab taps move the pager, and onPageSelected then sets the tab index, keeping the two in
        // sync in both directions.
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                viewPager.setCurrentItem(index);
            }
        });

    }

    /**
     * Switches page in code; onPageSelected then updates the header and tabs.
     */
    public void selectInstructions() {
        viewPager.setCurrentItem(INSTRUCTIONS_TAB);
    }

    public void selectStudentWork() {
        viewPager.setCurrentItem(STUDENT_WORK_TAB);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFrag != null) {
            if (mFrag instanceof KlassFragment) {
                mFrag.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Each fragment of the listed types in the support FragmentManager receives the result.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KlassFragment || fragment instanceof KRKlassworkInstructionsFragment
                    || fragment instanceof KRKlassworkStudentWorkFragment
                    || fragment instanceof KRKlassworkStudentWorkDetailsFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onBack() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // A null pager means the UI has not been built yet, so the screen is dismissed.
        if (viewPager == null || viewPager.getCurrentItem() == INSTRUCTIONS_TAB) {
            NavigationContoller.getInstance().dismiss(navigationName, KRKlassworkDetailsActivity.this);
        } else {
            if (backStackEntryCount != 0) {
                // popBackStack is asynchronous, so the header, tabs and swiping are restored here
                // directly rather than waiting for onPageSelected.
                getSupportFragmentManager().popBackStack();
                if (navigationHeaderView != null) {
                    navigationHeaderView.setListener(() -> onBack());
                    navigationHeaderView.enableCloseButton();
                    tabView.setVisibility(View.VISIBLE);
                    navigationHeaderView.lblTitle.setText("");
                    viewPager.setUserInputEnabled(true);
                }
            } else {
                NavigationContoller.getInstance().dismiss(navigationName, KRKlassworkDetailsActivity.this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so manager events stop reaching the destroyed activity.
        KlassroomManager.getInstance().removeEventListener(KRKlassworkDetailsActivity.this);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
        if (event == KREvent.klasswork_deleted) {
            String _klassworkID = (String) data.get("klassworkID");
            // IDs are compared case-insensitively; a missing ID or another klasswork's ID is
            // ignored.
            if (_klassworkID == null || !_klassworkID.equalsIgnoreCase(klassworkID)) {
                return;
            }
            // The screen is dismissed only after the user acknowledges the alert.
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_dialog_content_post_deleted), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NavigationContoller.getInstance().dismiss(navigationName, KRKlassworkDetailsActivity.this);
                }
            });
        }
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> data) {
        if (event == KRAppEvent.close) {
            // Goes through onBack, so on the student work tab with a nested page open it pops that
            // page instead of closing.
            onBack();
        }
        if (event == KRAppEvent.klasswork_details_tab_student_work && tabView != null) {
            // Only the tab highlight changes here; the pager page is not moved.
            tabView.setSelectedIndex(STUDENT_WORK_TAB);
        }
        if (event == KRAppEvent.klasswork_details_tab_instructions && tabView != null) {
            tabView.setSelectedIndex(INSTRUCTIONS_TAB);
        }
    }
}

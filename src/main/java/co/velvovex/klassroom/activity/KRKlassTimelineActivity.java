/*
 * Shows the timeline of one klass, with the klass ID taken from the launching intent and the klass
 * looked up in the client's cache. The activity closes itself when either the ID or the klass is
 * missing. A three-tab bottom bar switches among posts, klasswork and requests fragments, which
 * are tagged by tab, shown or added on demand, and hidden when another tab is chosen. Menu
 * choices, klass switches and image results go out as app events through KlassroomManager, which
 * the activity listens to from initVariable until onDestroy. Client events update badges,
 * attendance and the UI.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.survey.KRStartSurveyActivity;
import co.velvovex.klassroom.adapter.KRMiniKlassAdapter;
import co.velvovex.klassroom.adapter.KRPostAdapter;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.timeline.KRBaseTimelineFragment;
import co.velvovex.klassroom.fragment.timeline.KRKlassworkTimelineFragment;
import co.velvovex.klassroom.fragment.timeline.KRPostsTimelineFragment;
import co.velvovex.klassroom.fragment.timeline.KRRequestsTimelineFragment;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRBottomMenuModel;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRUserAction;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.TabIndex;
import co.velvovex.klassroom.viewholder.KRKlassMenuViewHolder;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.list.KRMiniKlassListView;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import com.pixplicity.generate.Rate;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class KRKlassTimelineActivity extends BaseActivity implements KREventListener, View.OnTouchListener, KRAppEventListener {
    /**
     * These indices must match the order in which updateUI adds the three bottom menu options.
     */
    private static final int POST_INDEX = 0;
    private static final int HOMEWORK_INDEX = 1;
    private static final int REQUEST_INDEX = 2;

    /**
     * Kept in step with mKlass, because tapping another klass in the mini list replaces both and
     * the ID is what replaceFragment passes to new fragments.
     */
    private String strKlassID;
    private KRKlass mKlass;

    private KRBottomNavigationView bottomNavigationView;
    private MaterialBadgeTextView unreadBadge;
    private MaterialBadgeTextView unreadChatsBadge;
    private KRMiniKlassListView miniKlassListView;
    private MaterialBadgeTextView menuBadge;
    private FrameLayout viewUnreadChats;

    /**
     * The fragment of the tab shown last, which may be an existing tagged instance rather than the
     * one replaceFragment created; dispatchTouchEvent inspects it.
     */
    private Fragment mFrag;

    /**
     * Only set to true in this class, so at most one survey screen is started while this activity
     * instance lives, even across updateUI calls.
     */
    private boolean isScreenVisible = false;

    //  Top Menu

    private KRPostMenu postMenu = KRPostMenu.post;
    /**
     * The three tab menus are compared by identity in selectTopMenu; requestMenu alone can be
     * replaced by the timeline_tab_request event.
     */
    private KRPostMenu klassworkMenu = KRPostMenu.homework;
    private KRPostMenu requestMenu = KRPostMenu.request;

    /**
     * Null until the first replaceFragment call; initMenu and updateBadge treat null like the
     * requests tab because they fall through to their last branch.
     */
    private KRPostMenu selectedMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_detail);
        initVariable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be stored first, or initVariable would read klass_id from the intent
        // that first created the activity.
        setIntent(intent);
        initVariable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Class photo picks are sent to the client as a custom event with the first path under
        // "image"; a cancelled pick still fires the event with no payload, so listeners learn the
        // picker closed.
        if (requestCode == Constants.kGALLERY_MULTIPLE_CLASSPHOTO) {
            if (resultCode == RESULT_OK) {
                List<String> mSelected = Matisse.obtainPathResult(data);
                HashMap<String, Object> result = new HashMap<>();
                result.put("image",mSelected.get(0));
                KRClient.getInstance().triggerEvent(KREvent.custom,result);
            } else {
                KRClient.getInstance().triggerEvent(KREvent.custom);
            }
        }

        // Every case below runs only for RESULT_OK results; a crop error is reported here.
        if (resultCode != RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_img_import_error)));
            }
            return;
        }

        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:

                // Crop results are forwarded as the edited image URI under the "result" key for
                // whichever listener started the crop.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == RESULT_OK) {
                    HashMap<String, Object> result2 = new HashMap<>();
                    result2.put("result", result.getUri());
                    KlassroomManager.getInstance().triggerEvent(KRAppEvent.image_edited_crop, result2);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
                break;

            case Constants.kGALLERY_MULTIPLE:
                // Only the first of the selected paths is forwarded, so a multi-select pick still
                // yields a single image.
                List<String> mSelected = Matisse.obtainPathResult(data);
                HashMap<String, Object> result2 = new HashMap<>();
                result2.put("result", mSelected.get(0));
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.image_selected_gallery, result2);

                break;
        }
    }

    private void verifyKlass() {
        // Builds a rating prompt that asks after six counted triggers and only once the app has
        // been installed seven days; 7 days is 604,800,000 ms, which fits in the int cast.
        Rate rate = new Rate.Builder(this)
                .setTriggerCount(6)
                .setFeedbackAction(Uri.parse("mailto:" + getString(R.string.app_email)))
                .setMinimumInstallTime((int) TimeUnit.DAYS.toMillis(7))
                .setMessage(R.string.app_rating_message)
                .setPositiveButton(getString(R.string.app_rating_ok_button))
                .setCancelButton(getString(R.string.app_rating_cancel_button))
                .setNeverAgainText(getString(R.string.app_rating_noask_button))
                .setNegativeButton(getString(R.string.app_rating_no_button))// Customize the question's buttons
                .build();
        // Each call adds one trigger before asking to show, so connecting and opening the screen
        // both count toward the six.
        rate.count();
        rate.showRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag set in initVariable and onStart, so it only holds while a klass screen
        // is alive.
        KRApplication.getInstance().isInsideClass = false;
        KlassroomManager.getInstance().removeEventListener(this);
    }

    /**
     * Created lazily by initMenu and then reused, with setKlass rebinding it when the klass
     * changes.
     */
    KRKlassMenuViewHolder krKlassMenuViewHolder;

    /**
     * Order matters: the views are looked up in initUI before updateUI uses them, and the listener
     * is registered only after the klass is known, so a finishing activity never subscribes.
     */
    public void initVariable() {
        KRApplication.getInstance().isInsideClass = true;
        strKlassID = getIntent().getStringExtra("klass_id");
        mKlass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (strKlassID == null || mKlass == null) {
            finish();
            return;
        }

        initUI();
        updateUI();
        verifyKlass();

        KlassroomManager.getInstance().addEventListener(this);
    }

    private void initUI() {
        viewUnreadChats = findViewById(R.id.viewUnreadChats);
        unreadBadge = findViewById(R.id.materialBadgeTextView);
        menuBadge = findViewById(R.id.menuBadge);
        unreadChatsBadge = findViewById(R.id.badgetUnreadChats);
        miniKlassListView = findViewById(R.id.miniKlassListView);

        // navigationHeaderView is inherited; its back action goes through goBack so a sandbox
        // session is closed before leaving.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        bottomNavigationView = findViewById(R.id.bottomNavigationView);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the normal view handling.
        return false;
    }

    /**
     * Runs at creation, after a klass switch, and on subscription or klass_edited events, so every
     * step must tolerate being repeated.
     */
    private void updateUI() {
        if (mKlass == null) {
            return;
        }

        initMenu();

        navigationHeaderView.lblTitle.setText(mKlass.getName());
        viewUnreadChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Open the survey for students whose info predates the klass
        if(!mKlass.isClosed() && mKlass.getKys() && mKlass.getMember().getType() == KRMemberType.parentrelative && mKlass.getMember().getStudents().size() > 0){
            for(String studentID : mKlass.getMember().getStudents().keySet()){
                KRStudent kyStudent = mKlass.getStudents().get(studentID);
                if(kyStudent != null && !KRClient.getInstance().hasAction(new String[]{KRUserAction.skip_survey.name(),mKlass.getId(),kyStudent.getId()})){
                    if(mKlass.getCreatedAt() != null && (kyStudent.getLastInfoUpdate() == null || kyStudent.getLastInfoUpdate().getTime() < mKlass.getCreatedAt().getTime())){
                        // Only the first qualifying student opens a survey, because the flag stops
                        // later matches in this loop and in later calls.
                        if(!isScreenVisible){
                            isScreenVisible = true;
                            Intent intent = new Intent(this, KRStartSurveyActivity.class);
                            intent.putExtra("klassID",mKlass.getId());
                            intent.putExtra("studentID",kyStudent.getId());
                            intent.putExtra("navigation_root","survey");
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                        }
                    }
                }
            }
        }

        // The listener and options are set once, so repeated updateUI calls keep the current tab
        // instead of rebuilding the bar.
        if(bottomNavigationView.getOnSelectListener() == null) {
            ArrayList<KRBottomMenuModel> options = new ArrayList<>();

            options.add(new KRBottomMenuModel(R.drawable.ic_posts, R.string.str_menupost_posts, 0,R.color.colorTabOff,R.color.krBlue));
            options.add(new KRBottomMenuModel(R.drawable.ic_klasswork, R.string.str_menupost_klasswork, 0,R.color.colorTabOff,R.color.krBlue));
            options.add(new KRBottomMenuModel(R.drawable.ic_requests, R.string.str_menupost_requests, 0,R.color.colorTabOff,R.color.krBlue));

            bottomNavigationView.setListener(new KRBottomNavigationView.OnSelectListener() {
                @Override
                public void onSelectIndex(int index) {
                    switch (index) {
                        case POST_INDEX:
                            replaceFragment(TabIndex.TAB_POST);
                            break;
                        case HOMEWORK_INDEX:
                            replaceFragment(TabIndex.TAB_HOMEWORK);
                            break;
                        case REQUEST_INDEX:
                            replaceFragment(TabIndex.TAB_REQUEST);
                            break;
                    }
                }
            });

// Set Options
            bottomNavigationView.setOptions(options);
        }

        if (miniKlassListView != null) {
            miniKlassListView.initWithKlass(mKlass, mKlass.isClosed());
            miniKlassListView.setAdapterEventListener(new KRMiniKlassAdapter.AdapterEventListener() {
                @Override
                public void onItemClicked(KRKlass klass, int position) {
                    // Switching klass marks the new one, updates the ID used for new fragment
                    // arguments, and rebinds the whole UI before broadcasting
                    // timeline_change_klass with the current tab menu so shown fragments reload.
                    mKlass = klass;
                    mKlass.mark(null);
                    strKlassID = mKlass.getId();
                    shouldReset = true;
                    updateUI();

                    HashMap<String, Object> result = new HashMap<>();
                    result.put("selectedMenu", selectedMenu);
                    result.put("shouldReset", shouldReset);
                    result.put("klassID", mKlass.getId());
                    KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_change_klass, result);
                }
            });
        }

    }


    public void selectRequest() {
        bottomNavigationView.setSelectedIndex(REQUEST_INDEX);
    }

    public void selectHomework() {
        bottomNavigationView.setSelectedIndex(HOMEWORK_INDEX);
    }

    public void selectPosts() {
        bottomNavigationView.setSelectedIndex(POST_INDEX);
    }

    /**
     * A fresh fragment is created each time but is only added if no fragment with that tab's tag
     * exists; otherwise showFragment reuses the tagged one and the new instance is dropped.
     */
    public void replaceFragment(TabIndex tabIndex) {
        Bundle args = new Bundle();
        args.putString("klassId", strKlassID);

        switch (tabIndex) {
            case TAB_POST:
                mFrag = new KRPostsTimelineFragment();
                args.putSerializable("selectedMenu", postMenu);
                selectedMenu = postMenu;

                showFragment(tabIndex, args);

                hideFragment(TabIndex.TAB_HOMEWORK);
                hideFragment(TabIndex.TAB_REQUEST);
                break;
            case TAB_HOMEWORK:
                mFrag = new KRKlassworkTimelineFragment();
                args.putSerializable("selectedMenu", klassworkMenu);
                selectedMenu = klassworkMenu;

                showFragment(tabIndex, args);

                hideFragment(TabIndex.TAB_POST);
                hideFragment(TabIndex.TAB_REQUEST);
                break;
            case TAB_REQUEST:
                mFrag = new KRRequestsTimelineFragment();
                args.putSerializable("selectedMenu", requestMenu);
                selectedMenu = requestMenu;

                showFragment(tabIndex, args);

                hideFragment(TabIndex.TAB_HOMEWORK);
                hideFragment(TabIndex.TAB_POST);
                break;
        }
    }

    private void hideFragment(TabIndex tab) {
        FragmentManager fm = getSupportFragmentManager();
        // A tab that was never added has no tagged fragment, so hiding it does nothing.
        if (fm.findFragmentByTag(tab.toString()) != null) {
            fm.beginTransaction().hide(fm.findFragmentByTag(tab.toString())).commitAllowingStateLoss();
        }
    }

    private void showFragment(TabIndex tab, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();

        // Arguments are set before the tag lookup so a newly added fragment reads its klass ID and
        // menu when it starts.
        mFrag.setArguments(args);

        if (fm.findFragmentByTag(tab.toString()) != null) {
            mFrag = fm.findFragmentByTag(tab.toString());
            // An existing fragment does not receive the new arguments, so selectTopMenu broadcasts
            // the menu with a reset to make it refresh.
            fm.beginTransaction().show(mFrag).commitAllowingStateLoss();
            selectTopMenu(selectedMenu, true);

        } else {
            fm.beginTransaction().add(R.id.flFragmentContainer, mFrag, tab.toString()).commitAllowingStateLoss();
        }

        // Runs after selectedMenu has changed, so the top menu and badges match the new tab.
        initMenu();

    }

    public KRKlass getKlass() {
        return mKlass;
    }

    private void selectTopMenu(KRPostMenu menu, boolean shouldReset) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("selectedMenu", menu);
        result.put("shouldReset", shouldReset);
        result.put("klassID", mKlass.getId());

        // Compares by identity with the current tab menus; a menu equal to none of them sends no
        // event.
        if (menu == requestMenu) {
            KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_change_menu_request, result);
        } else if (menu == postMenu) {
            KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_change_menu_post, result);
        } else if (menu == klassworkMenu) {
            KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_change_menu_klasswork, result);
        }
    }

    /**
     * Used for sub-menus such as pinned or draft views, all sent as one event type with the choice
     * in the payload.
     */
    private void selectMenu(KRPostMenu menu, boolean shouldReset) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("selectedMenu", menu);
        result.put("shouldReset", shouldReset);
        result.put("klassID", mKlass.getId());
        KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_change_menu, result);
    }

    private void initMenu() {
        if(krKlassMenuViewHolder == null) {
            krKlassMenuViewHolder = new KRKlassMenuViewHolder(this, mKlass);
        }else{
            krKlassMenuViewHolder.setKlass(mKlass);
        }

        // Picks the menu layout from the current tab, with null or any other value giving the
        // requests menu; afterwards attendance, badges, lock and plan are refreshed for the
        // current klass.
        if( selectedMenu == KRPostMenu.post) {
            krKlassMenuViewHolder.initPostsMenu();
        } else if(selectedMenu == KRPostMenu.homework){
            krKlassMenuViewHolder.initKlassworkMenu();
        }else{
            krKlassMenuViewHolder.initRequestsMenu();
        }

        if(krKlassMenuViewHolder != null){
            krKlassMenuViewHolder.updateAttendance(mKlass);
            krKlassMenuViewHolder.updateBadges();
            krKlassMenuViewHolder.updateLock(mKlass);
            krKlassMenuViewHolder.updateMySubscriptionPlan(mKlass);
        }

        updateBadge();
    }


    private void updateAttendance() {
        if(krKlassMenuViewHolder != null){
            krKlassMenuViewHolder.updateAttendance(mKlass);
        }
    }

    public void goBack() {
        // In sandbox mode the activity closes only after the client reconnects; on error the
        // progress dialog closes and the user stays on this screen.
        if (KRClient.getInstance().isSandbox()) {
            ProgressDlg.showProcess(this, getString(R.string.demo_klass_progress_exit));
            KRClient.getInstance().stopSandbox(null);
            KRClient.getInstance().disconnect();
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KRKlassTimelineActivity.this);
                    finish();
                    overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
                }

                @Override
                public void onError(KRException exception) {
                    ProgressDlg.closeprocess(KRKlassTimelineActivity.this);
                }
            });
        } else {
            finish();
            overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
        }
    }

    /**
     * Lets the posts adapter dismiss its reactions view on a touch.
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The normal dispatch runs first, then every touch's x and y, truncated to int, go to the
        // posts adapter so it can remove an open reactions view; other tabs are left alone.
        boolean superTouch = super.dispatchTouchEvent(event);


        if (mFrag != null && mFrag instanceof KRPostsTimelineFragment) {

            KRPostAdapter postAdapter = (KRPostAdapter) ((KRBaseTimelineFragment) mFrag).rvContainer.getAdapter();
            if (postAdapter != null) {
                postAdapter.removeReactions((int) event.getX(), (int) event.getY());
            }
        }

        return superTouch;
    }

    private void updateBadge() {
        if (unreadBadge == null) {
            return;
        }

        // Sums six unread or pending counters over every klass except this one; two other klasses
        // with 2 unprocessed requests and 3 unread posts each give a badge of 10.
        int globalRequest = 0;
        for(KRKlass klass : KRClient.getInstance().getKlasses().values() ){
            if(klass != mKlass) {
                globalRequest += klass.getUnprocessedRequests() + klass.getUnreadRequests() + klass.getUnreadPosts() + klass.getUnprocessedComments() + klass.getUnreadComments() + klass.getPendingAppointments();
            }
        }
        unreadBadge.setBadgeCount(globalRequest);

        int requests = mKlass.getUnprocessedComments() + mKlass.getUnreadComments();
        int klassworks = mKlass.getUnreadKlassworkComments();
        int pendingAppoints = mKlass.getPendingAppointments();
        // The sync count is 0 when there is no member or the member is a parent; otherwise it is
        // the klass's inSync value.
        int sync = (mKlass.getMember() != null && mKlass.getMember().isParent()) || mKlass.getMember() == null? 0 : mKlass.inSync();

        // With 3 unprocessed and 1 unread comments, 2 pending appointments and a sync of 1, the
        // posts tab menu badge shows 4 + 2 + 1 = 7.
        if (selectedMenu == KRPostMenu.post) {
            menuBadge.setBadgeCount(requests + pendingAppoints + sync);
        } else if (selectedMenu == KRPostMenu.homework) {
            menuBadge.setBadgeCount(sync+klassworks);
        } else {
            menuBadge.setBadgeCount(sync+pendingAppoints);
        }

        unreadChatsBadge.setBadgeCount(KRClient.getInstance().countUnreadMessages());
        viewUnreadChats.setVisibility(KRClient.getInstance().countUnreadMessages() == 0 ? View.GONE : View.VISIBLE);

        if(krKlassMenuViewHolder != null){
            krKlassMenuViewHolder.updateBadges();
        }

        // Parents get the klasswork they still have to do added and other members get klasswork to
        // correct, both on top of unread comments and read klasswork.
        int klassworkBadgeCount = klassworks + mKlass.getReadKlasswork();
        if(mKlass.getMember() != null && mKlass.getMember().isParent()){
            klassworkBadgeCount += mKlass.getDoKlasswork();
        }else{
            klassworkBadgeCount += mKlass.getCorrectKlasswork();
        }

        bottomNavigationView.setBadge(POST_INDEX,requests + pendingAppoints);
        bottomNavigationView.setBadge(HOMEWORK_INDEX,klassworkBadgeCount);
        bottomNavigationView.setBadge(REQUEST_INDEX,mKlass.getUnreadRequests() + mKlass.getUnprocessedRequests() + pendingAppoints);

    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> result) {
        super.onKREvent(event, result);
        if (mKlass == null) {
            return;
        }

        // Counter changes only refresh badges and attendance; subscription and klass edits below
        // rebuild the whole UI.
        if (event == KREvent.counts_updated) {
            updateBadge();
            updateAttendance();
        }

        if (event == KREvent.app_connect || event == KREvent.app_disconnect) {
            // Reconnecting or disconnecting marks the klass again.
            mKlass.mark(null);
        }

        if (event == KREvent.app_connect) {
            verifyKlass();
        }

        if(event == KREvent.subscription){
            updateUI();
        }

        if(event == KREvent.klass_edited){
            updateUI();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the flag again because onDestroy clears it, and marks the klass each time the
        // screen starts.
        KRApplication.getInstance().isInsideClass = true;
        if (mKlass != null) {
            mKlass.mark(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        if(mKlass != null) {
            // The cached klass may have been removed while this screen was hidden, so the list is
            // fetched again; if the klass is still absent, or the fetch fails, the activity leaves
            // through goBack.
            KRKlass klass = KRClient.getInstance().getKlasses().get(mKlass.getId());
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        KRKlass klass = KRClient.getInstance().getKlasses().get(mKlass.getId());
                        if (klass == null) {
                            goBack();
                        } else {
                            // Uses the freshly loaded instance so the menu and badges read current
                            // counters.
                            mKlass = klass;
                            initMenuOnResume();
                        }
                    }

                    @Override
                    public void onError(KRException exception) {
                        goBack();
                    }
                });
            } else {
                initMenuOnResume();
            }
        }
    }

    private void initMenuOnResume() {
        initMenu();

        // Only owners and admins request today's attendance, with no result handler.
        if (mKlass.isOwner() || mKlass.isAdmin()) {
            mKlass.getTodayAttendance(null);
        }
    }

    @Override
    public void onBackPressed() {
        // The menu holder gets the first chance to handle back; when hideOnClick returns true, the
        // activity stays open.
        if(krKlassMenuViewHolder == null || !krKlassMenuViewHolder.hideOnClick()) {
            super.onBackPressed();
        }
    }

    /**
     * Set to true by klass switches and tab events and sent in the timeline_change_klass payload;
     * nothing in this class sets it back to false.
     */
    private boolean shouldReset = false;


    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> result) {


        if(event == KRAppEvent.close){
            goBack();
        }

        // The tab events only move the bottom bar selection; any fragment change then depends on
        // the bar's select listener.
        if(event == KRAppEvent.timeline_tab_post){
            shouldReset = true;
            if(bottomNavigationView != null) {
                bottomNavigationView.setSelectedIndex(POST_INDEX);
            }
        }

        if(event == KRAppEvent.timeline_tab_klsswork){
            shouldReset = true;
            if(bottomNavigationView != null) {
                bottomNavigationView.setSelectedIndex(HOMEWORK_INDEX);
            }
        }

        if(event == KRAppEvent.timeline_tab_request){
            shouldReset = true;
            // The event payload replaces the request tab's menu, which replaceFragment then uses
            // as the fragment argument and selectedMenu.
            requestMenu = (KRPostMenu) result.get("selectedMenu");
            if(bottomNavigationView != null) {
                bottomNavigationView.setSelectedIndex(REQUEST_INDEX);
            }
        }

        // The sub-menu events below all reset the timeline through selectMenu and do not change
        // the tab.
        if(event == KRAppEvent.timeline_menu_scheduled_posts){
            selectMenu(KRPostMenu.scheduled,true);
        }

        // Posts
        if(event == KRAppEvent.timeline_menu_pinned_posts){
            selectMenu(KRPostMenu.pin,true);
        }

        if(event == KRAppEvent.timeline_menu_favorite_posts){
            selectMenu(KRPostMenu.favorite,true);
        }
        // Klasswork
        if(event == KRAppEvent.timeline_menu_scheduled_homework){
            selectMenu(KRPostMenu.klasswork_scheduled,true);

        }
        if(event == KRAppEvent.timeline_menu_draft_homework){
            selectMenu(KRPostMenu.klasswork_draft,true);
        }

    }
}

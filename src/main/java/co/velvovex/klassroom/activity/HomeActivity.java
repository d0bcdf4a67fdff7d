/*
 * Hosts the app's main tabbed screen: a bottom navigation bar with six tabs, each backed by a
 * fragment that is added once and afterwards only shown or hidden. Startup runs in onCreate or
 * onNewIntent, connects KRClient if no user is loaded, and then runs _initAfter to build the bar,
 * open the classes tab and honour intent extras such as "openChat", "chatID", "messageID" and
 * "type". SDK events from onKREvent refresh tab badges, the launcher icon count and the visibility
 * of the prime tab. On tablets, app events also hide the bar while the keyboard is shown. A
 * one-time dialog can point the user to a device maker's own autostart or protected-apps settings
 * screen.
 */
package co.velvovex.klassroom.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.conference.KRManageCallsFragment;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.KlassFragment;
import co.velvovex.klassroom.fragment.PrimeFragment;
import co.velvovex.klassroom.fragment.chat.KRChatMenuFragment;
import co.velvovex.klassroom.fragment.chat.KRChatSessionFragment;
import co.velvovex.klassroom.fragment.klassbook.KRKlassbookFragment;
import co.velvovex.klassroom.fragment.settings.KRSettingFragment;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRBottomMenuModel;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TabIndex;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class HomeActivity extends BaseActivity implements KREventListener, KRAppEventListener {

    /**
     * Positions in the bottom bar; they must match the order in which initUI adds menu items,
     * because onSelectIndex and setBadge address tabs by these numbers.
     */
    private static final int KLASS_INDEX = 0;
    private static final int CHAT_INDEX = 1;
    private static final int CALLS_INDEX = 2;
    private static final int KLASSBOOK_INDEX = 3;
    private static final int PRIME_INDEX = 4;
    private static final int SETTINGS_INDEX = 5;

    //Bottom navigation menu
    private KRBottomNavigationView bottomNavigationView;

    /**
     * Passed to every tab fragment as the "isFirstTime" argument; nothing in this class reassigns
     * it, so the argument is always true here.
     */
    private boolean isFirstTime = true;
    /**
     * Fragment of the tab most recently shown: a fresh instance while a tab is first added,
     * otherwise the existing instance found by its tag.
     */
    private Fragment mFrag;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, as well as once at the end of
        // onCreate.
        KRApplication.getInstance().handleRemoteNotification(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that _initAfter and replaceFragment, which read
        // getIntent(), see the new "openChat", "chatID", "messageID" and "type" extras.
        setIntent(intent);
        // Same connect-then-init path as onCreate: _initAfter needs a loaded user, so it waits for
        // connect to succeed when none is present yet.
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        // Set before the restore check, so the flag is written even when the activity closes
        // itself below.
        KRUtils.setFlagForKey("inside", true);
        // When the system recreates the activity from saved state, it finishes at once instead of
        // rebuilding its tabs.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // Runs before setContentView, so the optional dialog is built before the home layout is
        // set.
        ifHuaweiAlert();
        KRApplication.getInstance().setHomeActivity(this);
        setContentView(R.layout.activity_home);
        FirebaseApp.initializeApp(KRApplication.getInstance());
        // Any notifications still shown in the tray are removed when the home screen opens.
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE); //Clear past notifications
        nMgr.cancelAll();
        // Token lookup is asynchronous; the listener runs later, after onCreate has returned.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // Stays null if the package lookup fails, and addNotificationToken then
                        // receives a null version.
                        String version = null;
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            version = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                        // Registers the push token together with the device name and app version;
                        // the trailing null is passed for the last parameter.
                        KRClient.getInstance().addNotificationToken(token, AppUtil.getDeviceName(), version, null);
                    }
                });
        KRApplication.getInstance().handleRemoteNotification(null);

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

    }

    /**
     * Expects KRClient to hold a user: its callers reach it either when getUser() was non-null or
     * from connect's onSuccess.
     */
    public void _initAfter() {
        // Tags crash reports with the signed-in user's username.
        FirebaseCrashlytics.getInstance().setUserId(KRClient.getInstance().getUser().getUsername());
        initUI();
        // Always opens the classes tab first; on tablets an "openChat" extra then switches to
        // chats through the navigation bar.
        selectKlasses();
        if (ScreenConfig.isTablet(this)) {
            if (getIntent() != null) {
                if (getIntent().getBooleanExtra("openChat", false)) {
                    selectChatsManually();
                }
            }
        }
        // Passes null as the handler to webToken.
        KRClient.getInstance().webToken(null);
    }

    public void initUI() {

        bottomNavigationView = (KRBottomNavigationView) findViewById(R.id.bottomNavigationView);
        ArrayList<KRBottomMenuModel> menuItems = new ArrayList<>();
        // Items are added in the same order as the *_INDEX constants; each badge starts at 0 and
        // uses the same off and on colours.
        menuItems.add(new KRBottomMenuModel(R.drawable.ic_classes, R.string.str_label_tab_classes, 0, R.color.colorTabOff, R.color.krBlue));
        menuItems.add(new KRBottomMenuModel(R.drawable.ic_conversations, R.string.str_label_tab_chats, 0, R.color.colorTabOff, R.color.krBlue));
        menuItems.add(new KRBottomMenuModel(R.drawable.ic_video_call, R.string.lbl_calls, 0, R.color.colorTabOff, R.color.krBlue));
        menuItems.add(new KRBottomMenuModel(R.drawable.ic_klassbook, R.string.home_menu_klassbook, 0, R.color.colorTabOff, R.color.krBlue));
        menuItems.add(new KRBottomMenuModel(R.drawable.icon_prime_off, R.string.str_label_tab_prime, 0, R.color.colorTabOff, R.color.krBlue));
        menuItems.add(new KRBottomMenuModel(R.drawable.ic_menu_center, R.string.str_label_tab_settings, 0, R.color.colorTabOff, R.color.krBlue));
        bottomNavigationView.setOptions(menuItems);
        // Maps a tapped position to its tab; any index outside 0 to 5 falls through the switch and
        // does nothing.
        bottomNavigationView.setListener(new KRBottomNavigationView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                switch (index) {
                    case KLASS_INDEX:
                        selectKlasses();
                        break;
                    case CHAT_INDEX:
                        selectChats();
                        break;
                    case CALLS_INDEX:
                        selectCalls();
                        break;
                    case KLASSBOOK_INDEX:
                        selectKlassbook();
                        break;
                    case PRIME_INDEX:
                        replaceFragment(TabIndex.TAB_PRIME);
                        break;
                    case SETTINGS_INDEX:
                        replaceFragment(TabIndex.TAB_SETTING);
                        break;
                }
            }
        });
        // Sets prime tab visibility right away, since the app_connect event may already have
        // passed.
        updateTab();
        // Only tablets subscribe to app events; onDestroy removes the listener under the same
        // condition.
        if (ScreenConfig.isTablet(this)) KlassroomManager.getInstance().addEventListener(this);
    }

    /**
     * Switches the content only; the highlighted bar item is left as is, unlike the *Manually
     * methods that go through the bar.
     */
    public void selectKlasses() {
        replaceFragment(TabIndex.TAB_CLASS);
    }

    public void selectChats() {
        replaceFragment(TabIndex.TAB_CHAT);
    }

    /**
     * Moves the selection through the navigation view, so the highlighted item changes as well as
     * the content.
     */
    public void selectChatsManually() {
        bottomNavigationView.setSelectedIndex(CHAT_INDEX);
    }

    public void selectKlassesManually() {
        bottomNavigationView.setSelectedIndex(KLASS_INDEX);
    }

    public void selectCallsManually() {
        bottomNavigationView.setSelectedIndex(CALLS_INDEX);
    }

    /**
     * If the klassbook tab is already selected, selectKlassbook is called directly, so the
     * fragment is still shown and a pending "type" extra still reaches it.
     */
    public void selectKlassBookManually() {
        if (bottomNavigationView != null) {
            if (bottomNavigationView.getSelectedIndex() != KLASSBOOK_INDEX)
                bottomNavigationView.setSelectedIndex(KLASSBOOK_INDEX);
            else selectKlassbook();
        }
    }


    public void selectCalls() {
        replaceFragment(TabIndex.TAB_CALL);
    }

    public void selectKlassbook() {
        replaceFragment(TabIndex.TAB_KLASSBOOK);
    }

    /**
     * Opens the klassbook presale page in WebViewActivity; the base URL depends on whether
     * KRClient reports the "dev" environment.
     */
    private void openKlassbookPresalePage() {
        Intent webIntent = new Intent(this, WebViewActivity.class);
        webIntent.putExtra("redirect_url", "class");
        webIntent.putExtra("part_of_uri", "mobile/redirect");
        if (KRClient.getInstance().getEnv().equalsIgnoreCase("dev"))
            webIntent.putExtra("api_url", "https://dev1.school-app.example/");
        else
            webIntent.putExtra("api_url", getString(R.string.app_web_url));
        // Progress dialog is shown before the web activity starts; closing it is left to other
        // code.
        ProgressDlg.showProcess(this, getResources().getString(R.string.progres_open_presale_klassbook));
        startActivity(webIntent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
    }

    /**
     * Builds the argument bundle, shows the requested tab's fragment and then hides the other
     * five.
     */
    public void replaceFragment(TabIndex index) {
        Bundle data = new Bundle();
        data.putBoolean("isFirstTime", isFirstTime);
        // On tablets a "chatID" extra, and "messageID" only together with it, is forwarded to
        // whichever tab is opened; these extras are not removed, so each later tab switch passes
        // them again.
        if (ScreenConfig.isTablet(HomeActivity.this)) {
            if (getIntent() != null) {
                if (getIntent().hasExtra("chatID")) {
                    data.putString("chatID", getIntent().getStringExtra("chatID"));
                    if (getIntent().hasExtra("messageID")) {
                        data.putString("messageID", getIntent().getStringExtra("messageID"));
                    }
                }
            }
        }
        // "type" is one-shot: it is only used when the klassbook tab opens, and is then removed
        // from the intent so later switches do not see it again.
        if (getIntent() != null) {
            if (getIntent().hasExtra("type")) {
                if (index == TabIndex.TAB_KLASSBOOK) {
                    data.putString("type", getIntent().getStringExtra("type"));
                    getIntent().removeExtra("type");
                }
            }
        }
        // Each branch creates a new fragment, but showFragment keeps it only if no fragment with
        // that tab's tag exists yet. The new tab is shown before the others are hidden.
        switch (index) {
            case TAB_CLASS:
                mFrag = new KlassFragment();
                showFragment(index, data);
                hideFragment(TabIndex.TAB_CHAT);
                hideFragment(TabIndex.TAB_CALL);
                hideFragment(TabIndex.TAB_PRIME);
                hideFragment(TabIndex.TAB_KLASSBOOK);
                hideFragment(TabIndex.TAB_SETTING);
                break;
            case TAB_CHAT:
                mFrag = new KRChatMenuFragment();
                showFragment(index, data);
                hideFragment(TabIndex.TAB_CLASS);
                hideFragment(TabIndex.TAB_CALL);
                hideFragment(TabIndex.TAB_PRIME);
                hideFragment(TabIndex.TAB_KLASSBOOK);
                hideFragment(TabIndex.TAB_SETTING);
                break;
            case TAB_CALL:
                mFrag = new KRManageCallsFragment();
                showFragment(index, data);
                hideFragment(TabIndex.TAB_CLASS);
                hideFragment(TabIndex.TAB_CHAT);
                hideFragment(TabIndex.TAB_PRIME);
                hideFragment(TabIndex.TAB_KLASSBOOK);
                hideFragment(TabIndex.TAB_SETTING);
                break;
            case TAB_PRIME:
                mFrag = new PrimeFragment();
                showFragment(index, data);
                hideFragment(TabIndex.TAB_CLASS);
                hideFragment(TabIndex.TAB_CHAT);
                hideFragment(TabIndex.TAB_CALL);
                hideFragment(TabIndex.TAB_KLASSBOOK);
                hideFragment(TabIndex.TAB_SETTING);
                break;
            case TAB_KLASSBOOK:
                mFrag = new KRKlassbookFragment();
                showFragment(index, data);
                hideFragment(TabIndex.TAB_CLASS);
                hideFragment(TabIndex.TAB_CHAT);
                hideFragment(TabIndex.TAB_CALL);
                hideFragment(TabIndex.TAB_PRIME);
                hideFragment(TabIndex.TAB_SETTING);
                break;
            case TAB_SETTING:
                mFrag = new KRSettingFragment();
                showFragment(index, data);
                hideFragment(TabIndex.TAB_CLASS);
                hideFragment(TabIndex.TAB_CHAT);
                hideFragment(TabIndex.TAB_CALL);
                hideFragment(TabIndex.TAB_PRIME);
                hideFragment(TabIndex.TAB_KLASSBOOK);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the fragment tagged with the tab name, if one exists; tabs never opened have nothing
     * to hide.
     */
    private void hideFragment(TabIndex index) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(index.toString()) != null) {
            // commitAllowingStateLoss lets the transaction commit even after instance state was
            // saved, where commit() would throw.
            fm.beginTransaction().hide(fm.findFragmentByTag(index.toString())).commitAllowingStateLoss();
        }
    }

    /**
     * Relies on replaceFragment having just assigned a new instance to mFrag; the arguments go
     * onto that instance even when it is then discarded.
     */
    private void showFragment(TabIndex index, Bundle data) {
        FragmentManager fm = getSupportFragmentManager();
        mFrag.setArguments(data);
        if (fm.findFragmentByTag(index.toString()) != null) {
            // An existing klassbook fragment never sees the new arguments, so the "type" value
            // reaches it as a klassbook_tab_select event instead. For example, an intent with
            // "type" opening an already-added klassbook tab fires the event and then shows the
            // existing fragment.
            if (data.getString("type") != null && index == TabIndex.TAB_KLASSBOOK) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("type", data.getString("type"));
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.klassbook_tab_select, params);
            }
            // mFrag is switched to the fragment actually on screen, so getmFrag and
            // onActivityResult use that instance.
            mFrag = fm.findFragmentByTag(index.toString());
            fm.beginTransaction().show(mFrag).commitAllowingStateLoss();
        } else
            fm.beginTransaction().add(R.id.lay_home_container, mFrag, index.toString()).commitAllowingStateLoss();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> dict) {
        // The base class handles the event first, then this class adds its badge and tab updates.
        super.onKREvent(event, dict);
        switch (event) {
            case counts_updated:
                updateBadge();
                break;
            case app_connect:
                // On (re)connection the subscription is checked again and the prime tab's
                // visibility is refreshed.
                KlassroomManager.getInstance().verifySubscription(false, this);
                updateTab();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the prime tab only while KRClient says prime should be displayed; the null check
     * covers calls before initUI has built the bar.
     */
    private void updateTab() {
        if (bottomNavigationView != null) {
            if (KRClient.getInstance().isDisplayPrime()) {
                bottomNavigationView.setMenuItemVisible(PRIME_INDEX, true);
            } else {
                bottomNavigationView.setMenuItemVisible(PRIME_INDEX, false);
            }
        }
        // Also clears the notification tray each time, both from initUI and on app_connect.
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE); //Clear past notifications
        nMgr.cancelAll();
    }

    /**
     * Refreshes the four tab badges from KRClient counters, then the launcher icon count on a
     * background thread.
     */
    private void updateBadge() {

        if (bottomNavigationView != null) {
            // Classes badge is the sum of ten counters: posts, comments, requests, appointments
            // and klasswork.
            bottomNavigationView.setBadge(KLASS_INDEX, KRClient.getInstance().countUnreadPosts() +
                    KRClient.getInstance().countUnprocessedComments() + KRClient.getInstance().countUnreadComments() + KRClient.getInstance().countUnprocessedRequests() + KRClient.getInstance().countUnreadRequests() + KRClient.getInstance().countPendingAppointments() + KRClient.getInstance().countUnreadKlassworkComments() + KRClient.getInstance().countCorrectKlasswork() + KRClient.getInstance().countDoKlasswork() + KRClient.getInstance().countReadKlasswork());
            bottomNavigationView.setBadge(CHAT_INDEX, KRClient.getInstance().countUnreadMessages());
            // Reads getUser() without a null check, so this line needs a loaded user.
            bottomNavigationView.setBadge(KLASSBOOK_INDEX, KRClient.getInstance().getUser().getSharedKlassbookCount());
            // Calls badge shows the number of active calls.
            bottomNavigationView.setBadge(CALLS_INDEX, KRClient.getInstance().getAllActiveCalls().size());
        }
        try {
            // Runs on AsyncTask's shared executor; the catch only covers scheduling, and an
            // exception inside run() is not caught by it.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Launcher total differs from the tab badges: it includes unread messages,
                    // leaves out the klasswork counters and adds the user's request count. For
                    // example, 2 unread posts, 3 unread messages and a request count of 1 give 6.
                    int unreadTotal = KRClient.getInstance().countUnreadPosts() +
                            KRClient.getInstance().countUnprocessedComments() + KRClient.getInstance().countUnreadComments() + KRClient.getInstance().countUnprocessedRequests() + KRClient.getInstance().countUnreadRequests() + KRClient.getInstance().countUnreadMessages() + KRClient.getInstance().countPendingAppointments() + 0;
                    if (KRClient.getInstance().getUser() != null) {
                        unreadTotal += KRClient.getInstance().getUser().getRequestCount();
                    }
                    ShortcutBadger.applyCount(HomeActivity.this, unreadTotal);
                }

            });

        } catch (Exception ex) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the classes and chat-menu fragments receive results through mFrag; every
        // KRChatSessionFragment held by the fragment manager also gets them.
        if (mFrag instanceof KlassFragment || mFrag instanceof KRChatMenuFragment) {
            mFrag.onActivityResult(requestCode, resultCode, data);
        }

        FragmentManager fm = getSupportFragmentManager();
        // getFragments lists fragments added directly to this manager, not child fragments nested
        // inside them.
        List<Fragment> fragmentList = fm.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof KRChatSessionFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ScreenConfig.isTablet(this))
            KlassroomManager.getInstance().removeEventListener(this);
    }


    /**
     * Checks the device maker against a fixed list and, if that maker's autostart or
     * protected-apps screen can be opened, offers it once through a dialog.
     */
    private void ifHuaweiAlert() {
        final String manufacturer = Build.MANUFACTURER;
        SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        // Preference file "ProtectedApps" stores the flag; once it is true, the dialog is never
        // built again.
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessages", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            // Brand match ignores case; makers not in the list leave the intent without a
            // component.
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("huawei".equalsIgnoreCase(manufacturer) || "honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }
            // Dialog is shown only if some activity resolves for the intent; otherwise the flag is
            // set so the check is skipped on later launches.
            if (isCallable(intent)) {
                CheckBox dontShowAgain = new CheckBox(this);
                dontShowAgain.setText(getString(R.string.str_alert_protectedapp_donoshow));
                // Checkbox writes the flag at once on each toggle, so "don't show again" takes
                // effect even if the dialog is cancelled.
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessages", isChecked);
                        editor.apply();
                    }
                });
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.str_alert_protectedapp_title, manufacturer.toUpperCase()))
                        .setMessage(getString(R.string.str_alert_protectedapp_content, getString(R.string.app_name)))
                        .setView(dontShowAgain)
                        .setPositiveButton(getString(R.string.str_label_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting also sets the flag before opening the maker's settings
                                // screen.
                                editor.putBoolean("skipProtectedAppsMessages", true);
                                editor.apply();
                                HomeActivity.this.startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            } else {
                editor.putBoolean("skipProtectedAppsMessages", true);
                editor.apply();
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, which
     * startActivity requires; an empty list means false.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Starts the protected-apps screen through a shell "am start" command; from API 17 on, the
     * current user's serial is appended with "--user".
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            // Runtime.exec does not wait for the command; only an IOException from starting the
            // process is caught and ignored.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Gets the current user's serial number through reflection and returns it as a string, or ""
     * on any failure.
     */
    private String getUserSerial() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            // Method is looked up using the runtime class of the handle returned by myUserHandle.
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            // If this returns "" instead of a number, the command built by huaweiProtectedApps
            // ends with "--user " followed by nothing.
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> dict) {
        // On tablets, the bottom bar is hidden while the soft keyboard is shown and shown again
        // when it closes.
        if (event == KRAppEvent.keyboard_hidden) {
            bottomNavigationView.setVisibility(android.view.View.VISIBLE);
        }
        if (event == KRAppEvent.keyboard_shown) {
            bottomNavigationView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Returns the fragment of the last tab opened, or null before any tab has been shown.
     */
    public Fragment getmFrag() {
        return mFrag;
    }
}

/*
 * Common base for the app's screens: it picks a theme and orientation per screen type, can host
 * the layout inside a dialog on tablets, and ties each screen to the client's listeners, the
 * navigation controller and the floating music player. onCreate registers the event listener and
 * reads navigation extras. onStart adds the server listener and reconnects after a return from
 * background, and onStop removes it. onDestroy removes the event listener and dismisses the tablet
 * dialog. When a saved state is present, the instance is treated as recreated and the user is sent
 * back to the splash screen. Back presses go to the header listener, then the top fragment's
 * header, then a double-press exit rule.
 */
package co.velvovex.klassroom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.chat.KRChatBridgeActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditTextActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditingActivity;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.activity.klassbook.KREditStudentsActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.exception.MyUncaughtExceptionHandler;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.model.ActivityScreen;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.player.music.lib.model.PlayerViewType;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRServerStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.exception.KRServerException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.listener.KRServerListener;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.SoftInputAssist;
import co.velvovex.klassroom.views.KRBottomMusicPlayerView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.views.textinput.ReactEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

public abstract class BaseActivity extends FragmentActivity implements KRServerListener, KREventListener, ActivityScreen, JitsiMeetActivityInterface {
    /**
     * HTTP 401. In connect it sends the user to phone registration; in the background reconnect of
     * onStart such an error is left silent.
     */
    public static final int ERROR_UNAUTORIZED = 401;
    /**
     * Set only when the layout is shown in the tablet dialog. The layout then never becomes the
     * window's content, so findViewById searches this view instead.
     */
    public View activityLaout;
    public KRNavigationHeaderView navigationHeaderView;
    /**
     * The dialog that holds the layout on tablets; onDestroy dismisses it.
     */
    AlertDialog alertDialog;
    /**
     * Set by the first back press on a root screen and cleared 2000 ms later by a posted Runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    public KRBottomMusicPlayerView bottomMusicPlayerView = null;
    /**
     * Set by move or scroll touch events so that the next ACTION_UP outside the focused field does
     * not hide the keyboard; that ACTION_UP resets it.
     */
    boolean isScrolled;
    /**
     * Name under which this screen registered with NavigationContoller. When both extras are
     * present, the "navigation_root" value wins because it is assigned second.
     */
    public String navigationName = null;

    /**
     * Read in onCreate, setContentView and onResume. A subclass that wants a full-window layout on
     * tablets must set it to false before super.onCreate runs.
     */
    public boolean showAsModalWindow = true;

    /**
     * The Activity Result API carries no request code, so the code is read from the returned
     * Intent's "requestCode" extra and defaults to 0 when that extra is absent. Results that come
     * back without an Intent are dropped.
     */
    protected ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getData() == null) {
                        return;
                    }
                    onActivityResultSuccess(result.getData().getIntExtra("requestCode", 0), result.getResultCode(), result.getData());
                }
            });

    /**
     * Hook for subclasses. It is reached only for results that carry a data Intent.
     */
    public void onActivityResultSuccess(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale before attaching it, so resources
        // resolve in that language.
        Context context = KRApplication.localeManager.setLocale(newBase);
        super.attachBaseContext(context);
    }

    /**
     * Persistable-state variant of onCreate with the same rule: saved state restarts the app from
     * the splash screen, and otherwise the default crash handler is installed.
     */
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        KRClient.getInstance().addEventListener(this);
        System.out.println("################ CREATE 1" + getClass() + "###############");
        if (savedInstanceState != null) {
            System.out.println("################ RESTART 1" + getClass() + "###############");
            Intent intent = new Intent(BaseActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Dialog path: taken on tablets unless the subclass cleared showAsModalWindow.
        if (showAsModalWindow && ScreenConfig.isTablet(this)) {
            // on tablets the layout is shown inside a dialog
            activityLaout = getLayoutInflater().inflate(layoutResID, null);
            setTheme(R.style.AppTheme_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog2);
            // Only a layout without its own background gets the rounded border drawable, so a
            // layout's own background is kept.
            if (activityLaout.getBackground() == null) {
                activityLaout.setBackground(getResources().getDrawable(R.drawable.rounded_border));
            }
            builder.setView(activityLaout);
            builder.setCancelable(false);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            // show() returns the displayed dialog. It is kept so onDestroy can dismiss it.
            alertDialog = builder.show();
        } else {
            // Full-window path: splash is full screen, the two chat screens get the swipable
            // theme, and every other screen gets AppTheme.
            if (this instanceof SplashActivity) {
                setTheme(R.style.NoActionBarFullScreen);
            } else if (!(this instanceof KRChatSessionActivity) && !(this instanceof KRChatBridgeActivity)) {
                setTheme(R.style.AppTheme);
            } else {
                setTheme(R.style.AppThemeSwipable);
            }
            super.setContentView(layoutResID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is built with it. Unlike
        // setContentView, this method also gives the create-new-book screen the swipable theme.
        if (this instanceof SplashActivity) {
            setTheme(R.style.NoActionBarFullScreen);
        } else if (!(this instanceof KRChatSessionActivity) && !(this instanceof KRChatBridgeActivity)
                && !(this instanceof KRCreateNewBookActivity)) {
            if (showAsModalWindow && ScreenConfig.isTablet(this)) {
                setTheme(R.style.AppTheme_Dialog);
            } else {
                setTheme(R.style.AppTheme);
            }
        } else {
            setTheme(R.style.AppThemeSwipable);
        }
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait except on the book-editing screens; tablets and those
        // screens follow the sensor. On API level 26 no orientation is requested on phones.
        if (ScreenConfig.isPhone(this) && !(this instanceof KRBookEditingActivity)
                && !(this instanceof KREditStudentsActivity) && !(this instanceof KRBookEditTextActivity)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // Removed again in onDestroy, so KR events reach this screen for its whole lifetime, not
        // only while it is visible.
        KRClient.getInstance().addEventListener(this);
        // Installs an empty VmPolicy, which replaces any earlier VM policy with one that has no
        // checks enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        getWindow().getDecorView();
        System.out.println("################ CREATE 2 " + getClass() + "###############");
        System.out.println(savedInstanceState);
        // A non-null bundle means the system recreated this activity. Instead of restoring it, the
        // app restarts from SplashActivity and this instance finishes.
        if (savedInstanceState != null) {
            System.out.println("################ RESTART 1" + getClass() + "###############");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        }
        getIntent().getExtras();
        // Pushes this screen onto NavigationContoller under the name from the extra.
        if (getIntent().hasExtra("navigation")) {
            NavigationContoller.getInstance().push(getIntent().getStringExtra("navigation"), this);
            navigationName = getIntent().getStringExtra("navigation");
        }
        // Starts a navigation stack with this screen as its root.
        if (getIntent().hasExtra("navigation_root")) {
            NavigationContoller.getInstance().initWithRootActivity(getIntent().getStringExtra("navigation_root"), this);
            navigationName = getIntent().getStringExtra("navigation_root");
        }
        // On phones, player visibility is observed for the lifetime of this activity. Only a true
        // value opens the player view; false is ignored here.
        if (!ScreenConfig.isTablet(this)) {
            KlassroomManager.getInstance().musicManager.getSongPlayerViewModel().isVisibleData().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isVisible) {
                    if (isVisible) {
                        initPlayerView(isVisible, BaseActivity.this);
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        System.out.println("################ onAttachedToWindow " + getClass() + "###############");
        // Uses the current visibility value, which can be null when nothing has been posted yet;
        // initPlayerView passes it on unchanged.
        initPlayerView(KlassroomManager.getInstance().musicManager.getSongPlayerViewModel().isVisibleData().getValue(), this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        System.out.println("################ onDetachedFromWindow " + getClass() + "###############");
    }

    /**
     * Empty hook for subclasses.
     */
    public void onServerConnectionSuccess() {

    }


    /**
     * Routes lookups to the dialog layout when one exists; otherwise it uses the normal window
     * lookup.
     */
    public <T extends android.view.View> T findViewById(int id) {
        if (activityLaout == null) {
            return super.findViewById(id);
        }
        return activityLaout.findViewById(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here avoids a leaked-window error once the activity is gone.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Pairs with the registration in onCreate.
        KRClient.getInstance().removeEventListener(this);
    }

    @Override
    public void onServerStatusChange(KRServerStatus status) {

    }

    @Override
    public void onBackPressed() {
        // Priority order: this screen's header listener, then the header of the top fragment when
        // a back stack exists, then the exit rule.
        if (navigationHeaderView != null && navigationHeaderView.getListener() != null) {
            navigationHeaderView.getListener().onBack();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The top fragment is the last one in getFragments(). If it is not a BaseFragment, or
            // its header has no listener, the press is consumed and nothing happens.
            if (getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1) instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
                if (baseFragment.navigationHeaderView != null && baseFragment.navigationHeaderView.getListener() != null) {
                    baseFragment.navigationHeaderView.getListener().onBack();
                }
            }
        } else {
            // Example: a press at 0 ms shows the toast, and a second press at 1500 ms closes the
            // screen. A press at 2500 ms only shows the toast again. Home and phone registration
            // call finishAffinity to close every activity of the task below them.
            if (doubleBackToExitPressedOnce) {
                if (this instanceof HomeActivity || this instanceof RegisterPhoneActivity) {
                    finishAffinity();
                } else {
                    finish();
                }
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.click_twice_to_exit), Toast.LENGTH_SHORT).show();

                // The Handler is bound to the calling thread's looper, which is the main thread
                // for back presses.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onPause() {
        // Asks for the soft keyboard to stay hidden when the window comes back.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
        System.out.println("################ PAUSE " + getClass() + "###############");
        // The conference SDK is told the activity stopped here in onPause, and resumed in
        // onResume.
        KRApplication.getVideoConferenceInstance().onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("################ RESUME " + getClass() + "###############");
        getWindow().getDecorView();

        // Also set in onStart, so the value points at the latest screen that was started or
        // resumed.
        KRApplication.getInstance().lastActivityScreen = this;

        updateCallHeader();
        // Restores the floating player when audio was left visible on another screen.
        initPlayerView(KlassroomManager.getInstance().musicManager.getSongPlayerViewModel().isVisibleData().getValue(), this);//check if audio player is running

        if (navigationHeaderView != null) {
            // The status bar is shown, and SoftInputAssist applied, only when the screen fills the
            // window rather than the tablet dialog.
            navigationHeaderView.setStatusBarVisibility(!showAsModalWindow || !ScreenConfig.isTablet(this));
            if (!showAsModalWindow || !ScreenConfig.isTablet(this)) {
                SoftInputAssist.assistActivity(this);
            }
        } else if (!showAsModalWindow && ScreenConfig.isTablet(this) && this instanceof HomeActivity) {
            SoftInputAssist.assistActivity(this);
        }

        KRApplication.getVideoConferenceInstance().onActivityResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("################ RESTART " + getClass() + "###############");
        // Records the screen class in Crashlytics so crash reports show the last restarted screen.
        FirebaseCrashlytics.getInstance().setCustomKey("last_class_restart", getClass().toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Server callbacks are received only between onStart and onStop, so connection dialogs
        // appear only on a visible screen.
        KRClient.getInstance().removeServerListener(this);
        System.out.println("################ STOP " + getClass() + "###############");
        FirebaseCrashlytics.getInstance().setCustomKey("last_class_stop", getClass().toString());
        FirebaseCrashlytics.getInstance().log("last_class_start" + getClass().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("################ START " + getClass() + "###############");
        FirebaseCrashlytics.getInstance().setCustomKey("last_class_start", getClass().toString());
        FirebaseCrashlytics.getInstance().log(getClass().toString());
        KRApplication.getInstance().lastActivityScreen = this;
        KRClient.getInstance().addServerListener(this);
        // The flag is consumed by the first screen started after the app returns from background,
        // so only that screen reconnects.
        if (KRApplication.wasInBackground) {
            KRApplication.wasInBackground = false;

            // A sandbox session is stopped unless the user is inside a class.
            if (KRClient.getInstance().isSandbox() && !KRApplication.getInstance().isInsideClass) {
                KRClient.getInstance().stopSandbox(null);
            }

            // Splash is skipped, and the reconnect runs only for a signed-in user. A 401 is left
            // silent here; any other error offers Retry, which goes through connect(null) and on
            // success replaces this screen with Home.
            if (!(this instanceof SplashActivity)) {
                if (KRClient.getInstance().getUser() != null) {
                    KRClient.getInstance().connect(new KRApiHandler() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(KRException exception) {
                            if (exception.getCode() != ERROR_UNAUTORIZED) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                                builder.setTitle(getString(R.string.str_title_error));
                                builder.setMessage(exception.getLocalizedMessage());
                                builder.setPositiveButton(getString(R.string.str_label_retry), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    connect(null);
                                });
                                MessageDialog.showDialog(builder);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * No-op when the screen has no navigation header.
     */
    public void updateCallHeader() {
        if (navigationHeaderView != null) {
            navigationHeaderView.updateCallHeader();
        }
    }

    public void updateServerStatusHeader(KRServerStatus status) {
        if (navigationHeaderView != null) {
            navigationHeaderView.updateServerStatus(status);
        }
    }


    /**
     * Shows the connection error with a Retry button. Retry calls connect(null), so a success
     * leads to HomeActivity.
     */
    @Override
    public void onServerConnectionError(KRException error) {


        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(error.getLocalizedMessage());
        builder.setPositiveButton(getString(R.string.str_label_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                connect(null);
            }
        });
        MessageDialog.showDialog(builder);
    }

    /**
     * The same sandbox rule as onStart applies, then the client connects. On success the caller's
     * handler, which may be null, runs before HomeActivity starts and this screen finishes. A 401
     * instead opens phone registration. Each Retry calls this method again, so retries can repeat
     * without limit.
     */
    protected void connect(KRApiHandler handler) {

        if (KRClient.getInstance().isSandbox() && !KRApplication.getInstance().isInsideClass) {
            KRClient.getInstance().stopSandbox(null);
        }

        KRClient.getInstance().connect(new KRApiHandler() {

            @Override
            public void onSuccess() {
                if (handler != null)
                    handler.onSuccess();
                startActivity(new Intent(BaseActivity.this, HomeActivity.class));
                overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_down_leave);

                finish();
            }

            @Override
            public void onError(KRException exception) {
                if (exception.getCode() == ERROR_UNAUTORIZED) {

                    // An unauthorized session needs a new login, so registration replaces the
                    // current screen.
                    startActivity(new Intent(BaseActivity.this, RegisterPhoneActivity.class));
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);

                    finish();

                } else if (!(exception instanceof KRServerException)) {
                    // A transport failure already shows onServerConnectionError's Retry.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setTitle(getString(R.string.str_title_error));
                    builder.setMessage(exception.getLocalizedMessage());
                    builder.setPositiveButton(getString(R.string.str_label_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connect(null);
                        }
                    });
                    MessageDialog.showDialog(builder);
                }
            }
        });
    }


    /**
     * Pass-through overrides of the save and restore callbacks; saved state is not used because
     * onCreate restarts from splash when it is present.
     */
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.out.println("################ TRIM MEMORY " + getClass() + "###############");
        FirebaseCrashlytics.getInstance().setCustomKey("last_class_trim_memory", getClass().toString());
        FirebaseCrashlytics.getInstance().log("last_class_trim_memory" + getClass().toString());
    }

    @Override
    public void onLowMemory() {
        // Records the screen class in Crashlytics the same way on low memory.
        super.onLowMemory();
        System.out.println("################ LOW MEMORY " + getClass() + "###############");
        FirebaseCrashlytics.getInstance().setCustomKey("last_class_low_memory", getClass().toString());
        FirebaseCrashlytics.getInstance().log("last_class_low_memory" + getClass().toString());
    }


    // Activity delegate
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // Permission requests from the Jitsi view go through its delegate, which keeps the
        // listener so that it gets the results forwarded below.
        JitsiMeetActivityDelegate.requestPermissions(this, permissions, requestCode, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results reach the framework and fragments first, then the Jitsi delegate.
        JitsiMeetActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> eventInfo) {

        // The call header is refreshed for call start, end and member disconnects.
        if (event == KREvent.call_started || event == KREvent.call_ended || event == KREvent.call_member_disconnected) {
            updateCallHeader();
        }

        // When a call ends but the conference view is still in a call and the client has no active
        // call left, the local conference is asked to stop.
        if (event == KREvent.call_ended) {
            if (KRApplication.getVideoConferenceInstance() != null) {
                if (KRApplication.getVideoConferenceInstance().isInCall()) {
                    if (KRClient.getInstance().getCurrentActiveCall() == null) {
                        KRApplication.getVideoConferenceInstance().requestCallStop();
                    }
                }
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // Any move or scroll marks the gesture as a scroll so that its release does not close the
        // keyboard.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
            isScrolled = true;
        }
        // Only plain edit fields are handled; WebView and React Native inputs are excluded.
        if (v != null && event.getAction() == MotionEvent.ACTION_UP && (v instanceof EditText || v instanceof KRFloatLabeledEditText) && !v.getClass().getName().startsWith("android.webkit.") && !(v instanceof ReactEditText)) {
            int[] coords = new int[2];
            v.getLocationOnScreen(coords);
            // Maps the raw tap into the parent's coordinates. Example: a field at screen x 100
            // with left 20; a tap at raw x 90 gives 90 + 20 - 100 = 10, which is below left 20, so
            // the tap is outside the field and the keyboard hides.
            float x = event.getRawX() + v.getLeft() - coords[0];
            float y = event.getRawY() + v.getTop() - coords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                if (!isScrolled) {
                    KeyboardUtil.hideKeyboard(this);
                }
            }
            isScrolled = false;
        }
        // The event is passed on in every case, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(event);
    }


    /**
     * From API 21, draws the purple-blue gradient behind a transparent status bar by making it the
     * window background.
     */
    public static void setStatusBarGradiant(Activity activity) { /*
     * add status bar color to tint
     * window color
     */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.background_gradient_purpure_blue);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setBackgroundDrawable(background);
        }
    }

    public void initPlayerView(Boolean isVisible, Context context) {
        // Only phones whose player type is FLOATING get the floating player view; tablets and
        // other player types are left alone.
        if (!ScreenConfig.isTablet(this) && KlassroomManager.getPlayerViewType(context) == PlayerViewType.FLOATING) {
            KlassroomManager.getInstance().initPlayerView(isVisible, context);
        }
    }
}

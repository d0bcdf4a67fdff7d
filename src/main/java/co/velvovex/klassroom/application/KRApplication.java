/*
 * Acts as the process-wide Application: at start it creates the cache folder, initializes the
 * Klassroom client, payments, video conference defaults and install attribution, and registers
 * itself for activity lifecycle callbacks, screen-off broadcasts and client events. The lifecycle
 * callbacks write the latest stage into a static string, which onTrimMemory reads before it
 * disconnects the client and raises wasInBackground; the screen-off receiver does the same with no
 * check. handleRemoteNotification reads an event from a notification bundle, or a link from the
 * current activity's intent, and opens the matching chat, call, post, klasswork, request or book
 * screen. It starts these from the activity behind lastActivityScreen. Book flows go through
 * openKlassbookTabWithCallback, which selects the book tab of the home screen after a one-second
 * delay and then runs a follow-up step.
 */
package co.velvovex.klassroom.application;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassCommentActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.KRRequestDetailsActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.chat.KRChatBridgeActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.activity.comments.posts.KRLastCommentsPostActivity;
import co.velvovex.klassroom.activity.filterappointment.KRListAppointmentActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassInfoActivity;
import co.velvovex.klassroom.activity.joinrequest.KRListJoinRequestsActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditingActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookPreviewActivity;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderConfirmedActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderReviewActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkBridgeActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkDetailsActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkDetailsTabletActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.model.ActivityScreen;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KROrder;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.LocaleManager;
import co.velvovex.klassroom.util.VideoComferenceHolder;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.stripe.android.PaymentConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as the Application object, as a listener for every activity's lifecycle and memory trims,
 * and as a Klassroom client event listener, so one object holds the navigation state that
 * notifications rely on.
 */
public class KRApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, KREventListener {
    /**
     * Starts as a separately constructed object that is not the running Application; onCreate
     * replaces it with this, so getInstance and getContext give the live instance only once
     * onCreate has run.
     */
    private static KRApplication ourInstance = new KRApplication();
    /**
     * Created when the class loads and shared by all callers; onCreate sets its default server
     * options and onTerminate passes termination on to it.
     */
    private static VideoComferenceHolder comferenceHolder = new VideoComferenceHolder();

    /**
     * Assigned in attachBaseContext, which the platform calls before onCreate; onKREvent still
     * checks it for null before use.
     */
    public static LocaleManager localeManager;
    public boolean isInsideClass = false;
    /**
     * Holds the name of the latest lifecycle callback from any activity: "Create", "Start",
     * "Resume", "Pause", "Stop" or "Destroy", and it is empty before the first one. Because all
     * activities share it, the last callback wins: if A pauses and then B resumes, it reads
     * "Resume".
     */
    public static String stateOfLifeCycle = "";
    /**
     * Raised by a qualifying memory trim or by the screen going off, and lowered again whenever
     * any activity is created or destroyed.
     */
    public static boolean wasInBackground = false;
    /**
     * Supplied from outside through setHomeActivity; it owns the progress dialogs and alerts of
     * the book flows, and its intent receives the "type" extra before the book tab is selected.
     */
    private HomeActivity homeActivity = null;
    /**
     * The application context, captured in onCreate; it stays null until then.
     */
    private Context context;

    public static KRApplication getInstance() {
        return ourInstance;
    }

    public static VideoComferenceHolder getVideoConferenceInstance() {
        return comferenceHolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        System.out.println("################ onCreate" + this.getClass() + "###############");

        // create cache directory if not exist for global use
        File folder = new File(Constants.CACHE_DIR);
        // The folder is created only when it is missing; mkdirs also creates any missing parent
        // folders.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Registering itself makes the lifecycle callbacks below fire for every activity in the
        // process, which keeps stateOfLifeCycle current.
        registerActivityLifecycleCallbacks(this);
        // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, which is why the
        // receiver is registered here and not declared statically.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        context = getApplicationContext();

        // Replaces the instance created when the class loaded, so static getters now return the
        // running Application and its context.
        ourInstance = this;

        //start Klassroom app
        KlassroomManager.getInstance();

        //clear app cache
        AppUtil.clearCache(context);

        new KRUser();

        // The payment library needs its publishable key set once per process, before any payment
        // screen uses it.
        PaymentConfiguration.init(
                getApplicationContext(),
                "YOUR_STRIPE_PUBLISHABLE_KEY"
        );

        // Only a two-letter language code is passed. Any other, such as "fil" or an empty one, is
        // passed as null, so the client keeps its default, "en".
        String language = Locale.getDefault().getLanguage();
        KRClient.getInstance().init(KRApplication.this, "YOUR_KLASSROOM_APP_ID", language.length() == 2 ? language : null, "prod");

        // If the client reports sandbox mode right after init, sandbox is stopped; the null
        // handler means no result is awaited.
        if (KRClient.getInstance().isSandbox()) {
            KRClient.getInstance().stopSandbox(null);
        }
        // From here onKREvent receives client events, of which only app_connect is acted on.
        KRClient.getInstance().addEventListener(this);
        // Sets the default server used for video conferences started through the shared holder.
        comferenceHolder.setDefaultOptions("https://meet.jit.si");

        // Every attribution callback is empty, so conversion and attribution results are received
        // but not used.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        // The attribution library is initialized with its key and listener before start is called;
        // start needs the prior init.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, this);
        AppsFlyerLib.getInstance().start(this);
    }

    public HomeActivity getHomeActivity() {
        return homeActivity;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public Context getAppContext() {
        return context;
    }

    /**
     * Static access to the application context through ourInstance; it returns null until onCreate
     * has set both fields.
     */
    public static Context getContext() {
        return ourInstance.context;
    }

    /*
     *
     * ActivityLifecycle for context monitoring
     *
     * */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creating any activity clears wasInBackground, so the flag lasts only until the next
        // screen is built.
        wasInBackground = false;
        stateOfLifeCycle = "Create";
        System.out.println("################ onActivityCreated" + this.getClass() + "###############");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        System.out.println("################ onActivityStarted" + this.getClass() + "###############");
        stateOfLifeCycle = "Start";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        System.out.println("################ onActivityResumed" + this.getClass() + "###############");
        stateOfLifeCycle = "Resume";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        System.out.println("################ onActivityPaused" + this.getClass() + "###############");
        stateOfLifeCycle = "Pause";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        System.out.println("################ onActivityStopped" + this.getClass() + "###############");
        stateOfLifeCycle = "Stop";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        System.out.println("################ onActivitySaveInstanceState" + this.getClass() + "###############");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying an activity also clears wasInBackground, just as creating one does.
        wasInBackground = false;
        stateOfLifeCycle = "Destroy";
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Passes termination on to the shared video conference holder after the platform's own
        // handling.
        getVideoConferenceInstance().onApplicationTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // A memory trim is treated as going to the background only when the UI is hidden and the
        // last callback was Pause or Stop. The client is then disconnected and wasInBackground is
        // raised. In any other case the trim is ignored.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && (stateOfLifeCycle.equals("Stop") || stateOfLifeCycle.equals("Pause"))) {
            // Example: pressing Home pauses and then stops the activity, leaving "Stop", and the
            // system sends TRIM_MEMORY_UI_HIDDEN, so this branch runs. A TRIM_MEMORY_RUNNING_LOW
            // trim while resumed is below UI_HIDDEN and is skipped.
            wasInBackground = true;
            KRClient.getInstance().disconnect();
        }
    }

    /**
     * Kept as a field so that the same object registered in onCreate is the one that receives the
     * broadcast.
     */
    ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();

    /**
     * Treats the screen turning off as going to the background, whatever the lifecycle state.
     */
    class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike onTrimMemory, no check of stateOfLifeCycle is made here: every screen-off
            // disconnects the client.
            wasInBackground = true;
            KRClient.getInstance().disconnect();
        }
    }

    /**
     * Reacts only to app_connect: it applies the signed-in user's culture to both the locale
     * manager and the client, then asks the last screen to refresh its call header.
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> args) {
        if (event == KREvent.app_connect) {
            // All three values must be present; if any is missing the locale is left alone, but
            // the call header below is still refreshed.
            if (KRClient.getInstance().getUser() != null && localeManager != null && KRClient.getInstance().getUser().getCulture() != null) {
                localeManager.setNewLocale(getContext(), KRClient.getInstance().getUser().getCulture());
                KRClient.getInstance().setCulture(KRClient.getInstance().getUser().getCulture());
            }
            // The last screen may be an activity or a fragment, so each base type is checked and
            // cast on its own.
            if (lastActivityScreen != null && lastActivityScreen instanceof BaseActivity) {
                ((BaseActivity) lastActivityScreen).updateCallHeader();
            }
            if (lastActivityScreen != null && lastActivityScreen instanceof BaseFragment) {
                ((BaseFragment) lastActivityScreen).updateCallHeader();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the locale manager is created here from the raw base context.
        localeManager = new LocaleManager(base);
        // If the client already has a user with a culture, that culture is applied before the base
        // context is wrapped.
        if (KRClient.getInstance().getUser() != null && localeManager != null && KRClient.getInstance().getUser().getCulture() != null) {
            localeManager.setNewLocale(getContext(), KRClient.getInstance().getUser().getCulture());
            KRClient.getInstance().setCulture(KRClient.getInstance().getUser().getCulture());
        }
        // The base context is passed through setLocale, so the application's resources use the
        // locale the manager holds.
        super.attachBaseContext(localeManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the manager's locale to this context after each configuration change.
        localeManager.setLocale(this);
    }

    /**
     * Supplied from outside. It is the screen treated as frontmost: notifications start their
     * activities from it and skip navigation when it already shows the target.
     */
    public ActivityScreen lastActivityScreen = null;

    /**
     * Resolves the frontmost screen to an Activity: a BaseActivity is used as it is, and a
     * BaseFragment gives its host activity. Any other type is cast to android.app.Fragment, so a
     * screen of some other type throws ClassCastException, which handleRemoteNotification catches.
     */
    private Activity getActivityFromLastScreen() {
        return lastActivityScreen instanceof BaseActivity ? ((Activity) lastActivityScreen) : (lastActivityScreen instanceof BaseFragment) ? ((BaseFragment) lastActivityScreen).getActivity()  : ((Fragment) lastActivityScreen).getActivity();
    }

    /**
     * Cleared at the end of each handleRemoteNotification call.
     */
    public Bundle notificationQueue;

    /**
     * Does nothing while lastActivityScreen is null. It takes its data from the given bundle, or
     * else from the extras of the frontmost activity's intent. An "event" key is parsed as a
     * KREvent; without one, an ACTION_VIEW link on that intent is routed instead. Any exception
     * closes the progress dialog and is swallowed. Every path returns null.
     */
    public Intent handleRemoteNotification(Bundle bundle) {
        if (lastActivityScreen != null) {
            try {
                final Activity activity = getActivityFromLastScreen();
                Bundle params = bundle != null ? bundle : activity.getIntent().getExtras();
                if (params != null && params.containsKey("event")) {
                    // valueOf needs the exact constant name: "post" gives KREvent.post, while
                    // "Post" or an unknown name throws IllegalArgumentException, which reaches the
                    // catch below.
                    KREvent event = KREvent.valueOf(params.getString("event"));
                    if (event != null) {
                        switch (event) {
                            // Opens the chat bridge unless that chat is already on screen, checked
                            // by ID in the bridge and by object identity in the session. After
                            // opening it, the chat is marked read with no handler and its local
                            // unread count is set to zero.
                            case chat_message: {
                                // Each case first closes any progress dialog left open by earlier
                                // loading.
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("chatID")) {
                                    KRChat chat = KRClient.getInstance().getChats().get(params.getString("chatID"));
                                    // Example: chatID "c1" arrives while KRChatBridgeActivity
                                    // shows "c1", so nothing happens; if it arrives while the home
                                    // screen is in front, the bridge is started and the chat is
                                    // marked read.
                                    if (chat != null && !(lastActivityScreen instanceof KRChatBridgeActivity && Objects.equals(((KRChatBridgeActivity) lastActivityScreen).getChatId(), chat.getId())) && !(lastActivityScreen instanceof KRChatSessionActivity && ((KRChatSessionActivity) lastActivityScreen).getChat() == chat)) {
                                        Intent intent = new Intent(activity, KRChatBridgeActivity.class);
                                        intent.putExtra("chatID", chat.getId());
                                        intent.putExtra("navigation_root", "chat");
                                        activity.startActivity(intent);
                                        chat.mark(null);
                                        chat.setUnreadMessages(0);
                                    }
                                }
                                break;
                            }
                            // Joins the call named by callID; success needs no further action, and
                            // an error is shown as an alert on the current activity. An unknown
                            // callID does nothing.
                            case call_started: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("callID")) {
                                    KRCall call = KRClient.getInstance().getCalls().get(params.getString("callID"));
                                    if (call != null) {
                                        call.join(new KRApiHandler() {
                                            @Override
                                            public void onSuccess(Object object) {

                                            }

                                            @Override
                                            public void onError(KRException e) {
                                                MessageDialog.showErrorAlert(activity, e);
                                            }
                                        });
                                    }
                                }
                                break;
                            }
                            // Skipped when the timeline of the same klass is already in front.
                            // Otherwise the timeline and then the comment screen are started, so
                            // leaving the comment screen goes back to the timeline. The timeline
                            // takes the klass under "klass_id", the comment screen under
                            // "klassID".
                            case post: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("klassID") && params.containsKey("postID")) {
                                    final KRKlass klass = KRClient.getInstance().getKlasses().get(params.getString("klassID"));
                                    if (klass != null && (!(lastActivityScreen instanceof KRKlassTimelineActivity) || (lastActivityScreen instanceof KRKlassTimelineActivity && ((KRKlassTimelineActivity) lastActivityScreen).getKlass() != klass))) {
                                        // Finishing a comment screen that is in front first keeps
                                        // the old comment screen from staying under the new pair.
                                        if (lastActivityScreen instanceof KRKlassCommentActivity) {
                                            activity.finish();
                                        }
                                        Intent intent = new Intent(activity, KRKlassTimelineActivity.class);
                                        intent.putExtra("klass_id", klass.getId());
                                        activity.startActivity(intent);
                                        intent = new Intent(activity, KRKlassCommentActivity.class);
                                        intent.putExtra("klassID", klass.getId());
                                        intent.putExtra("postID", params.getString("postID"));
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                    }
                                }
                                break;
                            }
                            // If the timeline or comment screen of the same klass is in front,
                            // only a comment screen for the post is pushed on top; otherwise this
                            // follows the post case and stacks a timeline under it.
                            case post_comment: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("klassID") && params.containsKey("postID")) {
                                    final KRKlass klass = KRClient.getInstance().getKlasses().get(params.getString("klassID"));
                                    if (klass != null) {
                                        if ((lastActivityScreen instanceof KRKlassTimelineActivity && ((KRKlassTimelineActivity) lastActivityScreen).getKlass() == klass) || (lastActivityScreen instanceof KRKlassCommentActivity && ((KRKlassCommentActivity) lastActivityScreen).getKlass() == klass)) {
                                            Intent intent = new Intent(activity, KRKlassCommentActivity.class);
                                            intent.putExtra("klassID", klass.getId());
                                            intent.putExtra("postID", params.getString("postID"));
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                        } else {
                                            if (lastActivityScreen instanceof KRKlassCommentActivity) {
                                                activity.finish();
                                            }
                                            Intent intent = new Intent(activity, KRKlassTimelineActivity.class);
                                            intent.putExtra("klass_id", klass.getId());
                                            activity.startActivity(intent);
                                            intent = new Intent(activity, KRKlassCommentActivity.class);
                                            intent.putExtra("klassID", klass.getId());
                                            intent.putExtra("postID", params.getString("postID"));
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                        }
                                    }
                                }
                                break;
                            }
                            // Requires both klassID and menu keys, though the menu value is not
                            // read. It opens the last-comments screen with index 1, on top of the
                            // current timeline when that shows the same klass, or else on top of a
                            // newly started timeline.
                            case comment_approve: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("klassID") && params.containsKey("menu")) {
                                    final KRKlass klass = KRClient.getInstance().getKlasses().get(params.getString("klassID"));
                                    if (klass != null) {
                                        if (lastActivityScreen instanceof KRKlassTimelineActivity && ((KRKlassTimelineActivity) lastActivityScreen).getKlass() == klass) {
                                            Intent intent = new Intent(activity, KRLastCommentsPostActivity.class);
                                            intent.putExtra("klassID", klass.getId());
                                            intent.putExtra("index", 1);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                        } else {
                                            // This check uses the resolved activity, not
                                            // lastActivityScreen as the other cases do.
                                            if (activity instanceof KRLastCommentsPostActivity) {
                                                activity.finish();
                                            }
                                            Intent intent = new Intent(activity, KRKlassTimelineActivity.class);
                                            intent.putExtra("klass_id", klass.getId());
                                            activity.startActivity(intent);
                                            intent = new Intent(activity, KRLastCommentsPostActivity.class);
                                            intent.putExtra("klassID", klass.getId());
                                            intent.putExtra("index", 1);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                        }
                                    }
                                }
                                break;
                            }
                            // Opens the join request list sliding up, unless that list is already
                            // in front.
                            case join_request_received: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (!(lastActivityScreen instanceof KRListJoinRequestsActivity)) {
                                    activity.startActivity(new Intent(activity, KRListJoinRequestsActivity.class));
                                    activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                                }
                                break;
                            }
                            // Both a klasswork comment and a klasswork event lead to the same
                            // klasswork bridge screen.
                            case klasswork_comment:
                            case klasswork: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("klassID") && params.containsKey("klassworkID")) {
                                    final KRKlass klass = KRClient.getInstance().getKlasses().get(params.getString("klassID"));
                                    if (klass != null) {
                                        // With the same klass's timeline in front, the bridge is
                                        // pushed directly. Otherwise any klasswork details screen,
                                        // phone or tablet, gets onBack first, and the timeline
                                        // plus bridge are started 1000 ms later from the same
                                        // activity.
                                        if (lastActivityScreen instanceof KRKlassTimelineActivity && ((KRKlassTimelineActivity) lastActivityScreen).getKlass() == klass) {
                                            Intent intent = new Intent(activity, KRKlassworkBridgeActivity.class);
                                            intent.putExtra("klassID", klass.getId());
                                            intent.putExtra("klassworkID", params.getString("klassworkID"));
                                            intent.putExtra("navigation_root", "klasswork");
                                            activity.startActivity(intent);
                                        } else {
                                            // getActivityFromLastScreen returns the same object as
                                            // activity, so the cast on the next line matches the
                                            // check.
                                            if (getActivityFromLastScreen() instanceof KRKlassworkDetailsActivity) {
                                                ((KRKlassworkDetailsActivity) activity).onBack();
                                            }
                                            if (getActivityFromLastScreen() instanceof KRKlassworkDetailsTabletActivity) {
                                                ((KRKlassworkDetailsTabletActivity) activity).onBack();
                                            }
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            final Bundle capturedBundle = params;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(activity, KRKlassTimelineActivity.class);
                                                    intent.putExtra("klass_id", klass.getId());
                                                    activity.startActivity(intent);
                                                    intent = new Intent(activity, KRKlassworkBridgeActivity.class);
                                                    intent.putExtra("klassID", klass.getId());
                                                    intent.putExtra("klassworkID", capturedBundle.getString("klassworkID"));
                                                    intent.putExtra("navigation_root", "klasswork");
                                                    activity.startActivity(intent);
                                                }
                                            }, 1000);
                                        }
                                    }
                                }
                                break;
                            }
                            // Skipped when the same klass's timeline is in front. The request is
                            // loaded by ID; once loaded, the timeline opens first and then either
                            // the appointment list, for appointment requests, or the request
                            // details screen.
                            case request: {
                                ProgressDlg.closeprocess(getAppContext());
                                if (params.containsKey("klassID") && params.containsKey("requestID")) {
                                    final KRKlass klass = KRClient.getInstance().getKlasses().get(params.getString("klassID"));
                                    if (klass != null && (!(lastActivityScreen instanceof KRKlassTimelineActivity) || (lastActivityScreen instanceof KRKlassTimelineActivity && ((KRKlassTimelineActivity) lastActivityScreen).getKlass() != klass))) {
                                        final Bundle capturedBundle = params;
                                        klass.loadRequest(params.getString("requestID"), new KRApiHandler<KRRequest>() {
                                            @Override
                                            public void onSuccess(KRRequest request) {
                                                Intent intent = new Intent(activity, KRKlassTimelineActivity.class);
                                                intent.putExtra("klass_id", klass.getId());
                                                activity.startActivity(intent);
                                                if (request.getType() == KRRequestType.appointment) {
                                                    intent = new Intent(activity, KRListAppointmentActivity.class);
                                                    intent.putExtra("klassID", request.getKlassID());
                                                    intent.putExtra("navigation_root", "appt");
                                                    // Example: a pending or awaiting-response
                                                    // appointment opens the list with defaultTab 2; an
                                                    // appointment in any other status gets no tab extra.
                                                    if (request.getStatus() == KRRequestStatus.pending || request.getStatus() == KRRequestStatus.awaitingresponse) {
                                                        intent.putExtra("defaultTab", 2);
                                                    }
                                                    activity.startActivity(intent);
                                                    activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                                } else {
                                                    intent = new Intent(activity, KRRequestDetailsActivity.class);
                                                    intent.putExtra("klassID", klass.getId());
                                                    // The "reload" extra carries the klass ID, not a
                                                    // flag.
                                                    intent.putExtra("reload", klass.getId());
                                                    intent.putExtra("requestID", capturedBundle.getString("requestID"));
                                                    activity.startActivity(intent);
                                                    activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            }
                            // Copies every bundle key into options as a string; Bundle.getString
                            // returns null for values that are not strings. Books are then
                            // reloaded with a progress dialog on the home screen, and the deep
                            // link is handled whether the load succeeds or fails.
                            case klassbook: {
                                ProgressDlg.closeprocess(getAppContext());
                                final HashMap<String, String> options = new HashMap<String, String>();
                                for (String key : params.keySet()) {
                                    options.put(key, params.getString(key));
                                }
                                ProgressDlg.showProcess(homeActivity, "");
                                KRBookManager.getInstance().loadBooks(true, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
                                    @Override
                                    public void onSuccess(HashMap<String, KRBook> stringKRBookHashMap, Boolean flag) {
                                        handleKlassbookDeepLink(activity, options);
                                    }

                                    @Override
                                    public void onError(KRException e) {
                                        handleKlassbookDeepLink(activity, options);
                                    }
                                });
                                break;
                            }
                            // Shared-book events are handled straight away, without reloading the
                            // book list first.
                            case klassbook_shared: {
                                ProgressDlg.closeprocess(getAppContext());
                                handleKlassbookSharedEvent(activity, params);
                                break;
                            }
                        }
                    }
                } else {
                    // Without an event, only an ACTION_VIEW intent that carries a data URI is
                    // routed; any other intent leads to no navigation.
                    if (activity != null && activity.getIntent() != null && activity.getIntent().getAction() != null && activity.getIntent().getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                        if (activity.getIntent().getData() != null) {
                            ProgressDlg.closeprocess(getAppContext());
                            final Uri uri = activity.getIntent().getData();
                            // The URI text is matched by substring, and "joinklass" is tested
                            // first, so a link containing both words opens the join screen. One
                            // containing only "klassbook" has its query parameters parsed into
                            // options; any other link does nothing.
                            if (uri.toString().contains("joinklass")) {
                                Intent intent = new Intent(activity, KRJoinKlassInfoActivity.class);
                                intent.putExtra("navigation_root", "joinclass");
                                intent.setData(activity.getIntent().getData());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                            } else if (uri.toString().contains("klassbook")) {
                                final HashMap<String, String> options = AppUtil.getQueryString(uri);
                                ProgressDlg.showProcess(homeActivity, "");
                                KRBookManager.getInstance().loadBooks(true, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
                                    @Override
                                    public void onSuccess(HashMap<String, KRBook> stringKRBookHashMap, Boolean flag) {
                                        handleKlassbookDeepLink(activity, options);
                                    }

                                    @Override
                                    public void onError(KRException e) {
                                        ProgressDlg.closeprocess(homeActivity);
                                        handleKlassbookDeepLink(activity, options);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDlg.closeprocess(getAppContext());
            }
        }
        // Cleared on every call, even when there is no last screen to route from.
        notificationQueue = null;
        return null;
    }

    /**
     * Shows a progress dialog on the home screen. A bookID opens that book. Otherwise a "generate"
     * key stores the page on the home screen's intent, selects the book tab and then opens book
     * creation for klassID. If neither key is present, nothing follows the dialog here.
     */
    private void handleKlassbookSharedEvent(final Activity activity, Bundle params) {
        ProgressDlg.showProcess(homeActivity, "");
        if (params.containsKey("bookID")) {
            String bookID = params.getString("bookID");
            if (bookID != null) {
                openBook(activity, bookID);
            }
        } else if (params.containsKey("generate")) {
            final String klassID = params.getString("klassID");
            final String page = params.getString("page");
            Intent intent = homeActivity.getIntent();
            if (page != null) {
                intent.putExtra("type", page);
            }
            openKlassbookTabWithCallback(activity, new PageOpenedCallback() {
                @Override
                public void onPageOpened() {
                    openBookCreation(activity, klassID, page);
                }
            });
        }
    }

    /**
     * Picks one route in order. A page without bookID or generate selects the tab with that page.
     * A generate key opens book creation. A bookID goes to ordering or to the book. Anything else
     * just selects the tab.
     */
    private void handleKlassbookDeepLink(Activity activity, HashMap<String, String> options) {
        // Example: {page: "purchased"} sets type "purchased" and only selects the tab. {generate,
        // bookID} takes the generate branch, because generate is tested before bookID.
        if (options.containsKey("page") && !options.containsKey("bookID") && !options.containsKey("generate")) {
            String page = options.get("page");
            homeActivity.getIntent().putExtra("type", page);
            openKlassbookTabWithCallback(activity, null);
        } else if (options.containsKey("generate")) {
            final String klassID = options.get("klassID"), page = options.get("page");
            Intent intent = homeActivity.getIntent();
            if (page != null) {
                intent.putExtra("type", page);
            }
            openKlassbookTabWithCallback(activity, new PageOpenedCallback() {
                @Override
                public void onPageOpened() {
                    openBookCreation(activity, klassID, page);
                }
            });

        } else if (options.containsKey("bookID")) {
            final String bookID = options.get("bookID"), page = options.get("page"), orderID = options.get("orderID");
            // Example: {bookID: "b1", orderID: "o1"} enters here with page null, so type becomes
            // "purchased". {bookID: "b1"} alone goes to the else branch, sets "saved" and opens
            // the book. Page names are compared ignoring case.
            if ((page != null && (page.equalsIgnoreCase("to_order") || page.equalsIgnoreCase("purchased") || page.equalsIgnoreCase("order"))) || orderID != null) {
                homeActivity.getIntent().putExtra("type", page == null ? "purchased" : page);
                openKlassbookTabWithCallback(activity, new PageOpenedCallback() {
                    @Override
                    public void onPageOpened() {
                        // The cached book is used when present; otherwise it is fetched by ID, and
                        // a null result or an error shows the book-not-found alert.
                        final KRBook book = KRBookManager.getInstance().getBookById(bookID);

                        if (book != null) {
                            openBookOrderingORFinished(homeActivity, book, orderID);
                        } else {
                            KRBookManager.getInstance().fetchOneKlassbook(bookID, new KRApiHandler<KRBook>() {
                                @Override
                                public void onSuccess(KRBook krBook) {
                                    if (krBook != null) {
                                        openBookOrderingORFinished(homeActivity, krBook, orderID);
                                    } else {
                                        MessageDialog.showAlertMsg(homeActivity, getString(R.string.app_name), getString(R.string.str_kb_book_not_found), null);
                                    }
                                }

                                @Override
                                public void onError(KRException e) {
                                    MessageDialog.showAlertMsg(homeActivity, getString(R.string.app_name), getString(R.string.str_kb_book_not_found), null);
                                }
                            });
                        }
                    }
                });
            } else {
                homeActivity.getIntent().putExtra("type", "saved");
                openKlassbookTabWithCallback(activity, new PageOpenedCallback() {
                    @Override
                    public void onPageOpened() {
                        openBook(activity, bookID);
                    }
                });
            }
        } else {
            openKlassbookTabWithCallback(activity, null);
        }
    }

    /**
     * With an order ID, it scans the book's purchases for a matching order ID, ignoring case; if
     * several match, the last one scanned wins. No match shows an order-not-found alert. A paid
     * order opens the confirmation screen, an unpaid one the review screen, and no order ID opens
     * review with a null order.
     */
    private void openBookOrderingORFinished(final Activity activity, KRBook book, String orderId) {
        KROrder order = null;
        if (orderId != null) {
            for (KRBookPurchase purchase : book.getPurchases().values()) {
                if (purchase.getOrderID().equalsIgnoreCase(orderId)) {
                    order = purchase.getOrder();
                }
            }
            if (order == null) {
                MessageDialog.showAlertMsg(homeActivity, getString(R.string.app_name), getString(R.string.str_kb_order_not_found), null);
            } else {
                if (order.isPaid()) {
                    openBookOrderFinished(activity, book.getId(), orderId);
                } else {
                    openBookOrdering(activity, book.getId(), orderId);
                }
            }
        } else {
            openBookOrdering(activity, book.getId(), null);
        }
    }

    /**
     * Opens book creation only when the possibility check returns a nonzero result: 1 slides the
     * screen up, and any other nonzero value, such as 2, slides it in from the right. A result of
     * 0 opens nothing.
     */
    private void openBookCreation(Activity activity, String klassID, String page) {
        int result = KRBookManager.checkCreateBookPossibility(activity);
        if (result != 0) {
            Intent intent = new Intent(activity, KRCreateNewBookActivity.class);
            if (klassID != null) {
                intent.putExtra("klassID", klassID);
            }
            if (page != null) {
                intent.putExtra("page", page);
            }
            activity.startActivity(intent);
            if (result == 1) {
                activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            } else {
                activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        }
    }

    /**
     * Loads the book by ID. Once loaded, a purchased book opens in preview and any other in the
     * editor; if loading fails, preview is opened anyway.
     */
    private void openBook(final Activity activity, final String bookID) {
        KRBookManager.getInstance().loadBook(bookID, new KRApiHandler() {
            @Override
            public void onSuccess() {
                KRBook book = KRBookManager.getInstance().getBookById(bookID);
                if (book.isPurchased()) {
                    openPreviewBookPage(activity, bookID);
                } else {
                    openEditBookPage(activity, bookID);
                }
            }

            @Override
            public void onError(KRException ex) {
                openPreviewBookPage(activity, bookID);
            }
        });
    }

    /**
     * The step to run once the book tab has been selected, after its one-second delay.
     */
    private interface PageOpenedCallback {
        void onPageOpened();
    }

    /**
     * If the editor is not in front, it is started after 1000 ms. If the editor shows a different
     * book, that screen is finished and the new one started after the same delay; if it already
     * shows this book, nothing happens.
     */
    private void openEditBookPage(final Activity activity, final String bookID) {
        if (!(lastActivityScreen instanceof KRBookEditingActivity)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The intent is built from the application context but started from the given
                    // activity, so the new screen joins that activity's task.
                    Intent intent = new Intent(getContext(), KRBookEditingActivity.class);
                    intent.putExtra("bookID", bookID);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }, 1000);
        } else if (lastActivityScreen instanceof KRBookEditingActivity) {
            if (!Objects.equals(((KRBookEditingActivity) lastActivityScreen).getBookID(), bookID)) {
                if (activity != null) {
                    activity.finish();
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), KRBookEditingActivity.class);
                        intent.putExtra("bookID", bookID);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Mirrors openEditBookPage for the preview screen: it starts after 1000 ms, and if preview
     * shows another book that screen is first finished; the same book leaves it as it is.
     */
    private void openPreviewBookPage(final Activity activity, final String bookID) {
        if (!(lastActivityScreen instanceof KRBookPreviewActivity)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), KRBookPreviewActivity.class);
                    intent.putExtra("bookID", bookID);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }, 1000);
        } else if (lastActivityScreen instanceof KRBookPreviewActivity) {
            if (!Objects.equals(((KRBookPreviewActivity) lastActivityScreen).getBookID(), bookID)) {
                if (activity != null) {
                    activity.finish();
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), KRBookPreviewActivity.class);
                        intent.putExtra("bookID", bookID);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Opens the order review screen with both origin flags false and navigation_root "purchase";
     * orderID may be null when no order was named, and the screen slides in from the right.
     */
    private void openBookOrdering(Activity activity, String bookID, String orderID) {
        Intent intent = new Intent(context, KROrderReviewActivity.class);
        intent.putExtra("bookID", bookID);
        intent.putExtra("orderID", orderID);
        intent.putExtra("isOpenedFromPreview", false);
        intent.putExtra("isSharedByClass", false);
        intent.putExtra("navigation_root", "purchase");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Opens the order confirmation screen with the same extras as the review screen, but slides it
     * up instead.
     */
    private void openBookOrderFinished(Activity activity, String bookID, String orderID) {
        Intent intent = new Intent(context, KROrderConfirmedActivity.class);
        intent.putExtra("bookID", bookID);
        intent.putExtra("orderID", orderID);
        intent.putExtra("isOpenedFromPreview", false);
        intent.putExtra("isSharedByClass", false);
        intent.putExtra("navigation_root", "purchase");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Finishes a book preview or editor screen in front, then waits 1000 ms before selecting the
     * book tab. The passed activity is used if it is the home screen, then lastActivityScreen if
     * that is, then the stored homeActivity when the splash screen is in front. The callback runs
     * after the delay even when no tab was selected.
     */
    private void openKlassbookTabWithCallback(final Activity activity, final PageOpenedCallback callback) {
        if ((lastActivityScreen instanceof KRBookPreviewActivity || lastActivityScreen instanceof KRBookEditingActivity) && activity != null) {
            activity.finish();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // lastActivityScreen is read when the delayed task runs, not when it was posted,
                // so a screen finished above may already have changed it.
                if ((lastActivityScreen instanceof HomeActivity || (activity != null && activity instanceof HomeActivity))) {
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).selectKlassBookManually();
                    } else {
                        ((HomeActivity) lastActivityScreen).selectKlassBookManually();
                    }
                } else if (homeActivity != null && lastActivityScreen instanceof SplashActivity) {
                    homeActivity.selectKlassBookManually();
                }
                if (callback != null) {
                    callback.onPageOpened();
                }
            }
        }, 1000);
    }
}

/*
 * Handles Firebase Cloud Messaging for the app: token refreshes and incoming data messages. A new
 * token is sent to KRClient on the main thread, along with the device name and app version. A data
 * message is copied into a Bundle, and the path then depends on whether the app is in the
 * foreground. In the foreground, the screen last recorded in KRApplication is resolved to an
 * Activity, and a SuperActivityToast is shown on it according to the payload's "event" value; its
 * VIEW button hands the bundle to KRApplication.handleRemoteNotification. In the background, a
 * "mute" key only sets the launcher badge; otherwise a system notification on the "klassroom"
 * channel opens SplashActivity with the bundle as extras.
 */
package co.velvovex.klassroom.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.activity.comments.KRListLastCommentsActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.fragment.chat.KRChatOptionsFragment;
import co.velvovex.klassroom.fragment.chat.KRChatSessionFragment;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ScreenConfig;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationsListenerService extends FirebaseMessagingService implements KREventListener {

    /**
     * Every notify call uses this same id with no tag, so each new system notification replaces
     * the one already shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Reassigned on every sendNotification call, so it only holds the manager from the most recent
     * post.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Moves the version lookup and the KRClient registration onto the main thread, because FCM
        // calls onNewToken from a background thread.
        new Handler(getMainLooper()).post(() -> {
            String appVersion = null;
            try {
                // If the package lookup fails, appVersion stays null, and the token is still
                // registered with a null version.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
            KRClient.getInstance().addNotificationToken(token, AppUtil.getDeviceName(), appVersion, null);
        });
    }

    /**
     * Keys read from the data payload. The "mute" key is only tested for presence; its value is
     * never read.
     */
    private final String MESSAGE_TITLE = "title";
    private final String MESSAGE_BODY = "body";
    private final String MESSAGE_PARAMS = "params";
    private final String MESSAGE_MUTE = "mute";

    public NotificationsListenerService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
    }

    /**
     * Called when message is received.
     *
     * @param message message data.
     */
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is used, so a message that carries only a notification block and no
        // data returns here without any effect.
        Map<String, String> payloadDataObject = message.getData();
        if (payloadDataObject.isEmpty()) {
            return;
        }

        // Copies the string pairs into a Bundle so the same object can become Intent extras for
        // SplashActivity or be passed to handleRemoteNotification.
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : payloadDataObject.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }

        // The foreground state is sampled once, and that single value picks the toast branch or
        // the system-notification branch.
        boolean checkAppOnForeground = AppUtil.isAppOnForeground();
        // Clears the application's notificationQueue for every non-empty message, before either
        // branch runs.
        KRApplication.getInstance().notificationQueue = null;

        // A missing title or body becomes an empty string, but only for the system notification.
        // The toast text below reads the bundle keys directly.
        final String title = (data.containsKey(MESSAGE_TITLE)) ? data.getString(MESSAGE_TITLE) : "";
        final String message_ = (data.containsKey(MESSAGE_BODY)) ? data.getString(MESSAGE_BODY) : "";

        if (checkAppOnForeground) {
            try {
                final Bundle extras = data;
                // valueOf throws if "event" is absent or is not a KREvent constant name. The outer
                // catch absorbs the exception, so nothing is shown for such a message.
                final KREvent event = KREvent.valueOf(extras.getString("event"));
                Activity activity;

                // lastActivityScreen may hold a BaseActivity, a BaseFragment or another Fragment.
                // Any other type fails the cast in the last branch, and the outer catch swallows
                // it.
                if (KRApplication.getInstance().lastActivityScreen instanceof BaseActivity) {
                    activity = (BaseActivity) KRApplication.getInstance().lastActivityScreen;
                } else if (KRApplication.getInstance().lastActivityScreen instanceof BaseFragment) {
                    BaseFragment fragment = (BaseFragment) KRApplication.getInstance().lastActivityScreen;
                    activity = fragment.getActivity();
                } else {
                    Fragment fragment = (Fragment) KRApplication.getInstance().lastActivityScreen;
                    activity = fragment.getActivity();
                }

                // With title "Quiz" and body "Due today", the text is "Quiz\n\nDue today". When no
                // title key exists, only the body is shown.
                String toastMessage = (extras.getString(MESSAGE_TITLE) == null) ? extras.getString(MESSAGE_BODY) : extras.getString(MESSAGE_TITLE) + "\n\n" + extras.getString(MESSAGE_BODY);

                // A message whose fromUser equals the signed-in username, ignoring case, produces
                // no toast. Mute does not matter here.
                if (extras.containsKey("fromUser")) {
                    if (KRClient.getInstance().getUser().getUsername().equalsIgnoreCase(extras.getString("fromUser"))) {
                        return;
                    }
                }

                // The toast is built on the messaging thread, but it is shown only from the
                // Runnable posted to the main looper below. It lasts 4500 ms.
                final SuperActivityToast superActivityToast = SuperActivityToast.create(activity, new Style(), 2);
                superActivityToast.setText(toastMessage)
                        .setDuration(4500)
                        .setFrame(3)
                        .setColor(PaletteUtils.getSolidColor("9E9E9E"));

                // The switch runs on the activity's main looper because showing the toast touches
                // views. Any event not listed in the cases shows nothing.
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    public void run() {
                        switch (event) {
                            // Accepted and rejected join requests show a plain toast with no
                            // button, and they ignore the mute key.
                            case join_request_accepted:
                                superActivityToast.show();
                                break;
                            // A received join request always gets a VIEW button; the mute key is
                            // not checked for this event.
                            case join_request_received:
                                superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                superActivityToast.setOnButtonClickListener(
                                        "good_tag_name",
                                        null, new SuperActivityToast.OnButtonClickListener() {
                                            @Override
                                            public void onClick(View view, Parcelable token) {
                                                // The click passes the complete original bundle, the
                                                // same data a background notification would give
                                                // SplashActivity.
                                                KRApplication.getInstance().handleRemoteNotification(extras);
                                            }
                                        });
                                superActivityToast.show();
                                break;
                            case join_request_rejected:
                                superActivityToast.show();
                                break;
                            case klasswork:
                            case post:
                                // In the foreground, a muted message of these kinds shows no toast
                                // at all, and no badge is set either.
                                if (!extras.containsKey(MESSAGE_MUTE)) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                            case post_comment:
                            case klasswork_comment:

                                if (!extras.containsKey(MESSAGE_MUTE)) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                            case comment_approve:
                                // A comment approval is not toasted while the user is already on
                                // KRListLastCommentsActivity.
                                if (!extras.containsKey(MESSAGE_MUTE) && !(activity instanceof KRListLastCommentsActivity)) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                            case request:
                                if (!extras.containsKey(MESSAGE_MUTE)) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                            case chat_message:
                                // Suppresses the chat toast when the last screen is already a chat
                                // view. On tablets that means KRChatSessionFragment or
                                // KRChatOptionsFragment. Otherwise it means KRChatSessionFragment
                                // or KRChatSessionActivity.
                                boolean showChat = true;

                                if (ScreenConfig.isTablet(activity)) {
                                    if ((KRApplication.getInstance().lastActivityScreen instanceof KRChatSessionFragment) || (KRApplication.getInstance().lastActivityScreen instanceof KRChatOptionsFragment)) {
                                        showChat = false;
                                    }
                                } else {
                                    if ((KRApplication.getInstance().lastActivityScreen instanceof KRChatSessionFragment) || (KRApplication.getInstance().lastActivityScreen instanceof KRChatSessionActivity)) {
                                        showChat = false;
                                    }
                                }

                                // The toast needs both conditions: no mute key, and the user is
                                // not already on a chat screen.
                                if (!extras.containsKey(MESSAGE_MUTE) && showChat) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                            case call_started:
                                if (!extras.containsKey(MESSAGE_MUTE)) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                            case klassbook:
                            case klassbook_shared:
                                if (!extras.containsKey(MESSAGE_MUTE)) {
                                    superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                    superActivityToast.setOnButtonClickListener(
                                            "good_tag_name",
                                            null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View view, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                    superActivityToast.show();
                                }
                                break;
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else {
            // In the background, a muted message posts no notification and only sets the launcher
            // badge. applyCount sets the count to 1; it does not add to it.
            if (data.containsKey(MESSAGE_MUTE)) {
                ShortcutBadger.applyCount(NotificationsListenerService.this, 1);
            } else {
                sendNotification(title, message_, data);
            }
        }
    }

    /**
     * On API 26 and above, registers the "klassroom" channel at high importance before each post.
     * OnClearFromRecentService registers the same id at default importance, so both services post
     * to one channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "klassroom";
            String description = "klassroom";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("klassroom", name,
                    importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Send notification.
     *
     * @param title   notification title.
     * @param message notification message.
     * @param data    notification data.
     */
    private void sendNotification(String title, String message, Bundle data) {
        try {
            createNotificationChannel();
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification starts SplashActivity, which receives every payload key as
            // a string extra.
            final Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtras(data);
            // Request code 666 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
            // SplashActivity. Each post overwrites its extras with the newest payload.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 666, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Context appContext = KRApplication.getInstance().getApplicationContext();
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "klassroom")
                    .setSmallIcon(getNotificationIcon())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setColor(Constants.COLOR_PRIMARY)
                    .setContentText(message);

            // The pattern means 0 ms delay, then 1000 ms of vibration. On API 26 and above, the
            // channel's settings govern vibration and sound instead of these builder values.
            notificationBuilder.setVibrate(new long[]{0, 1000});
            // Auto-cancel removes the notification once the user taps it.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

            // The badge is set to 1 only after notify returns. An exception thrown earlier skips
            // this call.
            ShortcutBadger.applyCount(NotificationsListenerService.this, 1);
        } catch (Exception e) {
            // Any failure while building or posting is logged and not rethrown, so message
            // handling still returns normally.
            Log.e("NotificationsListener", "Failed to post notification", e);
        }
    }

    /**
     * Get notification icon.
     *
     * @return notification icon resource.
     */
    private int getNotificationIcon() {
        // Returns ic_logo_lines on every API level.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_logo_lines : R.drawable.ic_logo_lines;
    }

    /**
     * on KREvent
     *
     * @param event event
     */
    public void onKREvent(KREvent event, HashMap<String, Object> args) {
        // counts_updated and app_connect both lead to updateBadge. Every other event is ignored.
        switch (event) {
            case counts_updated:
                updateBadge();
                break;
            case app_connect:
                updateBadge();
                break;
        }
    }

    private void updateBadge() {
    }
}

/*
 * Handles incoming cloud-messaging intents on the IntentService worker thread. Each regular
 * message becomes a system notification when the app is not in the foreground, or an in-app toast
 * on the screen currently shown. Error and deleted message types are ignored. After handling, the
 * wake lock taken by the broadcast receiver is released; a self-sent message returns early and
 * releases the lock itself. A static handler keeps pushing an AlarmManager restart alarm forward,
 * and both onCreate and alarm-delivered restart intents reset that timer.
 */
package co.velvovex.klassroom.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.util.AppUtil;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GCMIntentService extends IntentService {

    /**
     * With a fixed id, each new notification replaces the previous one instead of stacking.
     */
    public static final  int    NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    public static final  String TAG             = "GCMNotificationIntent";
    private final String MESSAGE_TITLE  = "title";
    private final String MESSAGE_BODY   = "body";
    private final String MESSAGE_PARAMS = "params";

    public GCMIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager mNotificationManager;

    /**
     * The handler is static so a new service instance can cancel the pending messages of the
     * previous instance's handler before starting its own. This leaves one re-arm chain running.
     */
    private static RestartServiceHandler sRestartHandler;

    @Override
    public void onCreate() {
        ensureServiceStaysRunning();
        Log.d(TAG, "############# onCreate ###########");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Such a restart
        // can deliver a null intent, hence the null check.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Intents sent by the restart alarm carry this flag. Re-arming here replaces the old
            // handler chain with a fresh one.
            if (intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
                // reset timer
                ensureServiceStaysRunning();
            }
        }
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            // Foreground state is sampled once, before the message is routed.
            boolean isOnForeground = AppUtil.isAppOnForeground();

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type; only regular GCM messages are handled.
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    // ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Any notification queued on the application object is dropped when a new
                    // regular message arrives.
                    KRApplication.getInstance().notificationQueue = null;
                    // Title and body default to empty strings when their keys are absent from the
                    // payload.
                    String title = "";
                    if (extras.containsKey(MESSAGE_TITLE)) {
                        title = extras.getString(MESSAGE_TITLE);
                    }
                    String message = "";
                    if (extras.containsKey(MESSAGE_BODY)) {
                        message = extras.getString(MESSAGE_BODY);
                    }
                    if (!isOnForeground) {
                        // Post notification of received message.
                        sendNotification(title, message, extras);
                    } else {
                        try {

                            // The "event" extra must match a KREvent constant name exactly. A
                            // missing or unknown name throws, which the inner catch absorbs: no
                            // toast is shown, but the wake lock is still released below.
                            KREvent event = KREvent.valueOf(extras.getString("event"));
                            Activity displayedActivity;
                            // The toast needs the hosting Activity. A BaseActivity is used
                            // directly, and anything else is treated as a Fragment and asked for
                            // its activity.
                            if (KRApplication.getInstance().lastActivityScreen instanceof BaseActivity) {
                                displayedActivity = (Activity) (KRApplication.getInstance().lastActivityScreen);
                            } else {
                                displayedActivity = ((Fragment) KRApplication.getInstance().lastActivityScreen).getActivity();
                            }

                            String title1 = extras.getString("title");
                            // For example, title "Quiz" and body "Due today" give "Quiz\n\nDue
                            // today". Without a title, only the body is shown.
                            String body = title1 == null ?
                                    extras.getString("body") :
                                    title1 + "\n\n" + extras.getString("body");

                            // A message whose fromUser equals the logged-in username, ignoring
                            // case, produces no toast. This return skips the release at the end of
                            // the method, so the wake lock is released here.
                            if (extras.containsKey("fromUser")) {
                                if (KRClient.getInstance().getUser().getUsername().equalsIgnoreCase(extras.getString("fromUser"))) {
                                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                                    return;
                                }
                            }


                            // The toast is built on the worker thread, but buttons are set and it
                            // is shown inside the runnable posted to the main looper, because view
                            // work must run on the UI thread. It stays on screen for 4000 ms.
                            final SuperActivityToast superActivityToast = SuperActivityToast.create(displayedActivity, new Style(), 2);
                            superActivityToast.setText(body)
                                              .setDuration(4000)
                                              .setFrame(3)
                                              .setColor(PaletteUtils.getSolidColor("9E9E9E"));

                            Handler mainHandler =
                                    new Handler(displayedActivity.getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Five events get a VIEW button: request,
                                    // join_request_received, post_comment, post and chat_message.
                                    // Tapping the button hands the full payload to
                                    // handleRemoteNotification. Accepted and rejected join
                                    // requests show plain text, and any other event shows nothing.
                                    switch (event) {
                                        case request:
                                            superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));
                                            superActivityToast.setOnButtonClickListener("good_tag_name", null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View v, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });
                                            superActivityToast.show();
                                            break;
                                        case join_request_received:
                                            superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));

                                            superActivityToast.setOnButtonClickListener("good_tag_name", null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View v, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });

                                            superActivityToast.show();
                                            break;
                                        case join_request_accepted:
                                            superActivityToast.show();
                                            break;
                                        case join_request_rejected:
                                            superActivityToast.show();
                                            break;
                                        case post_comment:
                                            superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));

                                            superActivityToast.setOnButtonClickListener("good_tag_name", null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View v, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });

                                            superActivityToast.show();
                                            break;
                                        case post:
                                            superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));

                                            superActivityToast.setOnButtonClickListener("good_tag_name", null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View v, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });

                                            superActivityToast.show();
                                            break;
                                        case chat_message:
                                            superActivityToast.setButtonText(getString(R.string.str_btn_VIEW));

                                            superActivityToast.setOnButtonClickListener("good_tag_name", null, new SuperActivityToast.OnButtonClickListener() {
                                                @Override
                                                public void onClick(View v, Parcelable token) {
                                                    KRApplication.getInstance().handleRemoteNotification(extras);
                                                }
                                            });

                                            superActivityToast.show();
                                            break;
                                    }
                                }
                            };
                            // Posting returns at once, so the wake lock may be released before the
                            // toast actually appears.
                            mainHandler.post(myRunnable);

                        } catch (Exception e) {

                        }
                    }
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);

        } catch (Exception e) {

        }
    }

    private void sendNotification(String title, String msg, Bundle extras) {
        try {
            // Tapping the notification opens SplashActivity carrying the message payload as
            // extras.
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtras(extras);
            // Request code 666 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
            // its extras each time. A tap therefore opens the payload of the latest message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 666, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Drawable draw = ContextCompat.getDrawable(KRApplication.getInstance().getApplicationContext(), R.mipmap.ic_launcher);
            Bitmap largeIcon = ((BitmapDrawable) draw).getBitmap();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(getNotificationIcon())
                           .setVisibility(Notification.VISIBILITY_PUBLIC)
                           .setContentTitle(title)
                           .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                           .setColor(Color.rgb(69, 187, 255))
                           .setTicker(title)
                           .setContentText(msg);

            // The pattern waits 0 ms and then vibrates for 1000 ms. Auto-cancel removes the
            // notification once it is tapped.
            mBuilder.setVibrate(new long[]{0, 1000});
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setContentIntent(contentIntent);

            Notification notification = mBuilder.build();
            mNotificationManager.notify(NOTIFICATION_ID, notification);

            // The launcher badge is set to 1 on every notification, not to a running count.
            ShortcutBadger.applyCount(this, 1);
        } catch (Exception e) {
            // On failure the message is only logged and no notification is posted.
            Log.e(TAG, "Failed to post notification", e);
        }
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= 21);
        return useWhiteIcon ? R.mipmap.ic_launcher : R.mipmap.ic_launcher;
    }

    /**
     * Only API 19 and later get the restart alarm. Earlier versions return without scheduling
     * anything.
     */
    private void ensureServiceStaysRunning() {
        // Periodically schedules a restart of this service through the AlarmManager
        if (Build.VERSION.SDK_INT >= 19) {

            Intent restartServiceIntent = new Intent(this, GCMIntentService.class);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            restartServiceIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            // Cancelling the previous handler's queued messages stops its re-arm loop, so two
            // chains never move the same alarm.
            if (sRestartHandler != null) {
                sRestartHandler.removeCallbacksAndMessages(null);
            }
            RestartServiceHandler handler = new RestartServiceHandler(
                    getApplicationContext(), alarmMgr, restartServiceIntent);
            sRestartHandler = handler;
            // A zero delay makes the first alarm get set as soon as the looper handles the
            // message.
            handler.sendEmptyMessageDelayed(0, 0); // set the timer
        }
    }

    private static class RestartServiceHandler extends Handler {
        Context context;
        Intent restartIntent;
        AlarmManager alarmMgr;

        /**
         * restartAlarmInterval is 1,200,000 ms, which is 20 minutes. resetAlarmTimer is 120,000
         * ms, which is 2 minutes.
         */
        int restartAlarmInterval = (int) (1200 * 1000);
        int resetAlarmTimer = (int) (120 * 1000);

        RestartServiceHandler(Context context, AlarmManager alarmMgr, Intent restartIntent) {
            this.context = context;
            this.alarmMgr = alarmMgr;
            this.restartIntent = restartIntent;
        }

        /**
         * Each message sets the alarm 20 minutes ahead and then schedules itself again in 2
         * minutes. Both the service intent and request code 0 stay the same, so each call to set
         * replaces the earlier alarm. While the process lives, the alarm keeps moving forward and
         * never fires. If the process dies, the loop stops and the last alarm fires within 20
         * minutes, restarting the service with the restart flag.
         */
        @Override
        public void handleMessage(Message msg) {
            // schedule a service restart after restartAlarmInterval, then re-arm after resetAlarmTimer
            PendingIntent pintent = PendingIntent.getService(context, 0, restartIntent, 0);
            // ELAPSED_REALTIME does not wake a sleeping device. An alarm that comes due during
            // sleep is delivered when the device next wakes.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + restartAlarmInterval, pintent);
            this.sendEmptyMessageDelayed(0, resetAlarmTimer);
        }
    }
}

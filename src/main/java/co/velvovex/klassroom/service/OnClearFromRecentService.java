/*
 * A started service that shows a notification for an active conference call and leaves the call if
 * the app's task is removed from recents. onStartCommand puts the service in the foreground with a
 * notification that reopens KRConferenceActivity using the start intent's extras. onTaskRemoved
 * asks KRClient's current call to leave. Once that succeeds, it tells the conference instance the
 * app is terminating and drops the foreground state.
 */
package co.velvovex.klassroom.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.conference.KRConferenceActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.Constants;

public class OnClearFromRecentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        final Intent intent_ = new Intent(this, KRConferenceActivity.class);
        // Copies only the extras of the starting intent, so the reopened activity gets the same
        // call data it was started with.
        intent_.putExtras(intent);
        // Shares request code 666 with NotificationsListenerService. Because the target component
        // differs, the two PendingIntents stay separate.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 666, intent_, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "klassroom")
                .setSmallIcon(getNotificationIcon())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle("Klassly")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notificatio_active_call)))
                .setColor(Constants.COLOR_PRIMARY);
        notificationBuilder.setVibrate(new long[]{0, 1000});
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setContentIntent(contentIntent);
        // Id 555 differs from NotificationsListenerService.NOTIFICATION_ID, so push notifications
        // never replace this call notification.
        startForeground(555, notificationBuilder.build());

        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Leaves the call only when KRClient reports an active call and also returns a non-null
        // call object.
        if (KRClient.getInstance().hasActiveCall() && KRClient.getInstance().getCurrentActiveCall() != null) {
            KRClient.getInstance().getCurrentActiveCall().leave(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // Termination handling and removing the foreground notification run only in
                    // onSuccess, after the leave request completes.
                    KRApplication.getVideoConferenceInstance().onApplicationTerminate();
                    stopForeground(true);
                }
            });

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getNotificationIcon() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_logo_lines : R.drawable.ic_logo_lines;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "klassroom";
            String description = "klassroom";
            // Uses the same channel id as NotificationsListenerService, but at default importance.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("klassroom",
                    name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

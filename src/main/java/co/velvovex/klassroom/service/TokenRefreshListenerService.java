/*
 * A Firebase messaging service that only registers refreshed tokens. onNewToken posts to the main
 * thread, reads the app's version name (null if the lookup fails), and passes the token, device
 * name and version to KRClient.addNotificationToken. Received messages go straight to the base
 * implementation with no handling of their own.
 */
package co.velvovex.klassroom.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.util.AppUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TokenRefreshListenerService extends FirebaseMessagingService {

    private static final String TAG = "TokenRefreshListenerService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new Handler(getMainLooper()).post(() -> {
            String appVersion = null;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
            KRClient.getInstance().addNotificationToken(token, AppUtil.getDeviceName(), appVersion, null);
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}

/*
 * Registers ConferenceConnectionService as an Android telecom phone account and reports incoming
 * calls through it. registerAccounts builds a PhoneAccountHandle from the service's component and
 * canonical class name and registers it with TelecomManager. If that account is not found among
 * the call-capable accounts, it opens the system telecom settings screen. initiateCall looks up
 * the same account and hands the bundle to addNewIncomingCall. Both lookups need API 23 or later
 * and READ_PHONE_STATE. Without the permission they request it, which requires the context to be
 * an Activity, and report no account.
 */
package co.velvovex.klassroom.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.service.ConferenceConnectionService;

import java.util.List;

public class TelekomUtil {

    public static void registerAccounts(Context context) {
        // The handle's id is the service's canonical class name. Later lookups match only on the
        // component's class name.
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(context, ConferenceConnectionService.class), ConferenceConnectionService.class.getCanonicalName());

        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        // Set properties of the Phone account
        PhoneAccount.Builder builder = new PhoneAccount.Builder(handle, "Klassroom");
        // CAPABILITY_CALL_PROVIDER makes this a calling account that the user has to enable in the
        // system settings.
        builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);

        // Register account
        telecomManager.registerPhoneAccount(builder.build());

        // This also returns false below API 23 or while READ_PHONE_STATE is missing, so the
        // settings screen opens in those cases too.
        if (!checkAccountConnection(context)) {
            // Open the telecom phone accounts page so the user can enable the account
            Intent intent = new Intent();
            // Component of the system telecom app's screen for enabling phone accounts.
            intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
            context.startActivity(intent);
        }

    }

    public static void initiateCall(Context context, Bundle params) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        // This can be null, and then no call is reported to the telecom service.
        PhoneAccountHandle phoneAccountHandle = getAccountHandle(context);
        // Null means the permission is missing, the API level is below 23, or no enabled account
        // matched. In each of these cases the call is dropped.
        if (phoneAccountHandle == null) {
            return;
        }

        telecomManager.addNewIncomingCall(phoneAccountHandle, params);
    }

    private static boolean checkAccountConnection(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The cast fails if the context is not an Activity. The request is asynchronous,
                // so this call still returns false; the result arrives with request code
                // Constants.PHONE_STATE.
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        Constants.PHONE_STATE);
            } else {
                // Call-capable accounts include only those the user has enabled, so a registered
                // but disabled account is not found here.
                List<PhoneAccountHandle> accountHandleList = telecomManager.getCallCapablePhoneAccounts();
                for (PhoneAccountHandle handle: accountHandleList
                ) {
                    ComponentName componentName = handle.getComponentName();
                    // Only the class name is compared, not the package, so the first account whose
                    // service has this class name wins.
                    if (componentName.getClassName().equals(ConferenceConnectionService.class.getCanonicalName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static PhoneAccountHandle getAccountHandle(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        Constants.PHONE_STATE);
            } else {
                // The same search as checkAccountConnection, but it returns the matching handle
                // itself.
                List<PhoneAccountHandle> accountHandleList = telecomManager.getCallCapablePhoneAccounts();
                for (PhoneAccountHandle handle: accountHandleList
                ) {
                    ComponentName componentName = handle.getComponentName();
                    if (componentName.getClassName().equals(ConferenceConnectionService.class.getCanonicalName())) {
                        return handle;
                    }
                }
            }
        }
        return null;
    }
}

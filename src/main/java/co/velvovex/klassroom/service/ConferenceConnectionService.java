/*
 * Supplies the Android telecom framework with a ringing incoming-call connection built from the
 * push payload in the request extras, and keeps the newest one in a static field that other code
 * can read or clear. When the user answers, the system call is ended and the app's launch activity
 * is started with the same extras. Reject, abort and hang-up mark the connection disconnected and
 * destroy it.
 */
package co.velvovex.klassroom.service;

import android.content.Intent;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import co.velvovex.klassroom.activity.SplashActivity;

public class ConferenceConnectionService extends ConnectionService {
    public static final String CALLEE      = "to";
    /**
     * Holds only the connection most recently made by createConnection. Each new request
     * overwrites it, and a disconnect clears it only while it still points at the disconnecting
     * object.
     */
    private static Connection  connection;

    public static Connection getConnection() {
        return connection;
    }

    public static void deinitConnection() {
        connection = null;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle,
            final ConnectionRequest request) {

        Connection conn = createConnection(request);
        // The caller name shown by the system UI comes from the "body" extra. The request must
        // carry extras or this call throws.
        conn.setCallerDisplayName(request.getExtras().getString("body"), TelecomManager.PRESENTATION_ALLOWED);
        conn.setRinging();
        return conn;
    }

    private Connection createConnection(final ConnectionRequest request) {
        connection = new Connection() {
            @Override
            public void onDisconnect() {
                super.onDisconnect();
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
                // The identity check keeps a late disconnect of an older connection from clearing
                // a newer one stored in the shared field.
                if (connection == this) {
                    connection = null;
                }
            }

            @Override
            public void onSeparate() {
                super.onSeparate();
            }

            @Override
            public void onAbort() {
                super.onAbort();
                setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                destroy();
            }

            @Override
            public void onAnswer() {
                // Answering does not keep the telecom call live. The call is ended as CANCELED,
                // and the call UI is handed to SplashActivity with the original extras. NEW_TASK
                // is needed because the activity is started from a service context.
                setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                destroy();

                Intent launchCall = new Intent(getBaseContext(), SplashActivity.class);
                launchCall.putExtras(request.getExtras());
                launchCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(launchCall);
            }

            @Override
            public void onReject() {
                super.onReject();
                setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                destroy();
            }

            @Override
            public void onPostDialContinue(boolean proceed) {
                super.onPostDialContinue(true);
            }
        };

        final int capabilities = Connection.CAPABILITY_MUTE;

        connection.setConnectionCapabilities(capabilities);

        // When the "to" extra is absent, the request's own address is shown. Otherwise the extra
        // is parsed, for example "tel:123" becomes the Uri tel:123.
        if (request.getExtras().getString(CALLEE) == null) {
            connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        } else {
            connection.setAddress(Uri.parse(request.getExtras().getString(CALLEE)),
                    TelecomManager.PRESENTATION_ALLOWED);
        }
        connection.setRinging();

        // The whole payload is copied onto the connection so that code reading the connection
        // later sees the same extras.
        connection.setExtras(request.getExtras());

        return connection;
    }
}

/*
 * Five licence states whose toString returns a localized label, resolved from the application's
 * string resources through KRClient whenever it is called.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRLicenceStatus {
    none,
    pending,
    active,
    inactive,
    expired;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        // Each of the five constants has its own case, so the empty string below appears only for
        // a constant added without one.
        switch (this) {
            case none:
                return application.getString(R.string.kr_licence_none);
            case pending:
                return application.getString(R.string.kr_licence_pending);
            case active:
                return application.getString(R.string.kr_licence_active);
            case inactive:
                return application.getString(R.string.kr_licence_inactive);
            case expired:
                return application.getString(R.string.kr_licence_expired);
        }

        return "";
    }

}

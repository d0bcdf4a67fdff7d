/*
 * Three klasswork states whose toString gives a localized label read through the KRClient
 * Application on every call.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRKlassworkStatus {
    draft,
    confirmed,
    removed;

    @Override
    public String toString() {
        Application application = KRClient.getInstance().getApplication();
        // All three constants are covered, so the empty return below is used only by a new
        // constant that lacks a case.
        switch (this) {
            case draft:
                return application.getString(R.string.kr_klassworkstatus_draft);
            case confirmed:
                return application.getString(R.string.kr_klassworkstatus_confirmed);
            case removed:
                return application.getString(R.string.kr_klassworkstatus_removed);
        }

        return "";
    }

}

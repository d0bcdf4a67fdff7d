/*
 * Five plan levels whose toString returns a localized label, fetched from the application's string
 * resources through the Application held by KRClient each time it is called.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRKlassPlan {
    free,
    starter,
    standard,
    full,
    plus;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        // Each constant returns inside the switch, so the trailing empty string is reached only by
        // a constant added later without its own case.
        switch (this) {
            case free:
                return application.getString(R.string.kr_klassplan_free);
            case starter:
                return application.getString(R.string.kr_klassplan_starter);
            case standard:
                return application.getString(R.string.kr_klassplan_standard);
            case full:
                return application.getString(R.string.kr_klassplan_full);
            case plus:
                return application.getString(R.string.kr_klassplan_plus);
        }

        return "";
    }

}

/*
 * Two constants whose toString returns a localized label from the application's string resources,
 * reading the Application from KRClient on each call; the empty string is returned only for a
 * constant without a case.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRGender {
    m,
    f;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        switch (this) {
            case m:
                return application.getString(R.string.kr_gender_m);
            case f:
                return application.getString(R.string.kr_gender_f);
        }

        return "";
    }

}

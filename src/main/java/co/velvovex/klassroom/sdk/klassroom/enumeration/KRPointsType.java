/*
 * Three grading-point styles whose toString returns a localized label through the KRClient
 * Application each time it is called.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRPointsType {
    none,
    letters,
    numbers;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        // Each constant is handled, so the empty string is returned only for one added later
        // without a case.
        switch (this) {
            case none:
                return application.getString(R.string.lbl_klasswork_point_type_none);
            case letters:
                return application.getString(R.string.lbl_klasswork_point_type_letter);
            case numbers:
                return application.getString(R.string.lbl_klasswork_point_type_number);
        }

        return "";
    }

}

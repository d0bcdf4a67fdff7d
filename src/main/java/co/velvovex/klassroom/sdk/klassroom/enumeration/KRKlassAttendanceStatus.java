/*
 * Four attendance states whose toString returns a localized label, looked up in the application's
 * string resources through KRClient on each call.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRKlassAttendanceStatus {
    present,
    late,
    justified,
    unjustified;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        // Every constant has a case here, so the empty string after the switch is returned only if
        // a constant is added without a matching case.
        switch (this) {
            case present:
                return application.getString(R.string.kr_attendance_present);
            case late:
                return application.getString(R.string.kr_attendance_late);
            case justified:
                return application.getString(R.string.kr_attendance_justified);
            case unjustified:
                return application.getString(R.string.kr_attendance_unjustified);
        }

        return "";
    }

}

/*
 * Lists the kinds of request a member can send and maps each to a localized label read from the
 * application that KRClient holds.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRRequestType {
    absence, lateness, care, appointment, question, information;

    @Override
    public String toString() {
        // Looked up on every call, so the KRClient singleton must already hold an application
        // whenever a value is turned into text.
        Application app = KRClient.getInstance().getApplication();
        switch (this) {
            case absence:
                return app.getString(R.string.kr_requesttype_absence);
            case lateness:
                return app.getString(R.string.kr_requesttype_lateness);
            case care:
                return app.getString(R.string.kr_requesttype_care);
            case appointment:
                return app.getString(R.string.kr_requesttype_appointment);
            case question:
                return app.getString(R.string.kr_requesttype_question);
            case information:
                return app.getString(R.string.kr_requesttype_information);
            // Each of the six values has its own case, so no declared value reaches this empty
            // fallback; name() still gives the raw identifier.
            default:
                return "";
        }
    }
}

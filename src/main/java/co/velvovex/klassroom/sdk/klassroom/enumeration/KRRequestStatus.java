/*
 * Holds the states a request can be in and maps each to a localized label read from the
 * application that KRClient holds.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRRequestStatus {
    pending, approved, rejected, cancelled, awaitingresponse;

    @Override
    public String toString() {
        // Requires KRClient to hold an application, since getString is called on it without a null
        // check.
        Application app = KRClient.getInstance().getApplication();
        switch (this) {
            case pending:
                return app.getString(R.string.kr_requeststatus_pending);
            case approved:
                return app.getString(R.string.kr_requeststatus_confirmed);
            case rejected:
                return app.getString(R.string.kr_requeststatus_rejected);
            case awaitingresponse:
                return app.getString(R.string.kr_requeststatus_awaiting);
            case cancelled:
                return app.getString(R.string.kr_requeststatus_cancelled);
            // All five declared values have a case above, so this branch is only a fallback that
            // yields an empty string.
            default:
                return "";
        }
    }
}

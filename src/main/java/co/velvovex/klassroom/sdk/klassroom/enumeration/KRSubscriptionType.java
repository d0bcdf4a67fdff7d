/*
 * Lists subscription tiers and gives each a localized label read from the application that
 * KRClient holds.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRSubscriptionType {
     prime, plus, family, none;
    
    @Override
    public String toString() {
        // KRClient must hold an application here, as getString is called on it for every value.
        Application app = KRClient.getInstance().getApplication();
        // Each tier reads a member-type string resource, and all four values have a case, so the
        // empty default is never reached by a declared value.
        switch (this) {
            case prime:
                return app.getString(R.string.kr_membertype_student);
            case plus:
                return app.getString(R.string.kr_membertype_parentrelative);
            case family:
                return app.getString(R.string.kr_membertype_teacher);
            case none:
                return app.getString(R.string.kr_membertype_admin);
            default:
                return "";
        }
    }
}

/*
 * Six member roles whose toString returns a localized label from the application's string
 * resources via KRClient. KRMemberType.getDefaultRole chooses among member, admin and ghost from
 * this set.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRMemberRole {
    owner,
    admin,
    moderator,
    member,
    ghost,
    disabled;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        // With a case for every constant, the final empty string is returned only when a constant
        // is added without a matching case.
        switch (this) {
            case owner:
                return application.getString(R.string.kr_memberrole_owner);
            case admin:
                return application.getString(R.string.kr_memberrole_admin);
            case moderator:
                return application.getString(R.string.kr_memberrole_moderator);
            case member:
                return application.getString(R.string.kr_memberrole_member);
            case ghost:
                return application.getString(R.string.kr_memberrole_ghost);
            case disabled:
                return application.getString(R.string.kr_memberrole_disabled);
        }

        return "";
    }

}

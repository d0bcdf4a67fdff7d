/*
 * Five member types with localized labels and a default role for each. toString looks the label up
 * in the application's string resources through KRClient on each call, and getDefaultRole maps
 * each type to a KRMemberRole.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRMemberType {
    student,
    parentrelative,
    teacher,
    administration,
    other;

    @Override
    public String toString() {

        Application application = KRClient.getInstance().getApplication();
        // The empty string after this switch is reached only by a constant added without a case.
        switch (this) {
            case student:
                return application.getString(R.string.kr_membertype_student);
            case parentrelative:
                return application.getString(R.string.kr_membertype_parentrelative);
            case teacher:
                return application.getString(R.string.kr_membertype_teacher);
            case administration:
                return application.getString(R.string.kr_membertype_admin);
            case other:
                return application.getString(R.string.kr_membertype_other);
        }

        return "";
    }

    /**
     * student and parentrelative give member, teacher and administration give admin, and other
     * gives ghost. The trailing return also gives ghost, so a new type without a case gets the
     * lowest of these three roles.
     */
    public KRMemberRole getDefaultRole(){
        switch (this){
            case student:
                return KRMemberRole.member;
            case parentrelative:
                return KRMemberRole.member;

            case teacher:
                return KRMemberRole.admin;
            case administration:
                return KRMemberRole.admin;

            case other:
                return KRMemberRole.ghost;
        }

        return KRMemberRole.ghost;
    }
}

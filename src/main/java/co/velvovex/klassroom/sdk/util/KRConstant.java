/*
 * String constants: the shared-preferences file name and two preference key names.
 */
package co.velvovex.klassroom.sdk.util;

public class KRConstant {

    // Preference
    public static final String preferences = "co.velvovex.klassroom.preferences";

    // Call
    public static final String KRAuthToken = "KRAuthToken";
    public static final String KRDeviceID = "KRDeviceID";

}

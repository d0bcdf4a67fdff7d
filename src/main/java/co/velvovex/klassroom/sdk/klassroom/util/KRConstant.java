/*
 * Names the shared-preferences file that KRUtils opens, and two key strings for an auth token and
 * a device ID.
 */
package co.velvovex.klassroom.sdk.klassroom.util;

/**
 * Constants values
 */
public class KRConstant {

    public static final String preferences = "co.velvovex.klassroom.preferences";

    public static final String KRAuthToken = "KRAuthToken";
    public static final String KRDeviceID = "KRDeviceID";
}

/*
 * Lists whether a call member is invited, connected or disconnected.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRCallMemberStatus {
    invited,
    connected,
    disconnected
}

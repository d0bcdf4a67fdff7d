/*
 * Lists the states of a call, from pending through to ended.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRCallStatus {
    pending,
    started,
    ready,
    scheduled,
    ended
}

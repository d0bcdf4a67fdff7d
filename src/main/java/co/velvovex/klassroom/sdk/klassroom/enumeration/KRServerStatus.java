/*
 * Lists the connection states reported to KRServerListener; each prints as its own identifier.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRServerStatus {
    connected, connecting, disconnecting, disconnected, reconnecting
}

/*
 * Lists the connection states of the server link, both steady and in transition.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KRServerStatus {
  connected,
  connecting,
  disconnecting,
  disconnected,
  reconnecting
}

/*
 * Whether a book is still active or has been removed.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookState {
  ACTIVE, REMOVED;
}

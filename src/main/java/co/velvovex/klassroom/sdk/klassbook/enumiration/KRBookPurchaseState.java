/*
 * Steps a book purchase can be in; new purchases start at REQUESTED.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookPurchaseState {
  REQUESTED,
  PAYED,
  CREDITED,
  CANCELLED,
  REJECTED,
  REFUNDED,
  PRINTED,
  POSTED,
  DELIVERED;
}

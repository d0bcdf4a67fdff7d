/*
 * Shipping options for a book order, standard or express.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookShippingType {
  STANDARD, EXPRESS;
}

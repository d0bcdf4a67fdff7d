/*
 * Lists the cover options for a purchase; DIGITAL drops the cover part from the product ID.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookCoverType {
  DIGITAL, SOFT, HARD;
}

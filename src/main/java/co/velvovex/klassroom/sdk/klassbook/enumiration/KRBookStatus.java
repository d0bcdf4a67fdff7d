/*
 * Book stages in lower case, so valueOf lookups must match that case.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookStatus {
  draft, analyzed, generated;
}

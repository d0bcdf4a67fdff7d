/*
 * Kinds of content an element on a page can hold.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRElementType {
  BLANK, IMAGE, VIDEO, AUDIO, TEXT;
}

/*
 * Role a book record plays: instance, template, order or trash.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookType {
  INSTANCE, TEMPLATE, ORDER, TRASH
}

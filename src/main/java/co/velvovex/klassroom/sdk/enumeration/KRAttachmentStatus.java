/*
 * Lists the possible states of an attachment as plain enum constants.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KRAttachmentStatus {
  prepared,
  uploaded,
  linked,
  removed,
  processing,
  failed
}

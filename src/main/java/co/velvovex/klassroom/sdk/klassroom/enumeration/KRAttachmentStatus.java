/*
 * Lists the states an attachment can be in, from prepared to failed.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRAttachmentStatus {
    prepared,
    uploaded,
    linked,
    removed,
    processing,
    failed
}

/*
 * Kinds of post, from a plain message to a klassbook.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRPostType {
    message,
    event,
    assignment,
    poll,
    location,
    checklist,
    homework,
    klassbook
}

/*
 * Two comment filter values: all comments, or only unprocessed ones.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRCommentFilter {
    all,
    unprocessed
}

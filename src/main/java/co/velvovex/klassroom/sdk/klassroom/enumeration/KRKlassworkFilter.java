/*
 * Filters for listing klasswork, from all items to only scheduled ones.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRKlassworkFilter {
    all,
    read,
    correct,
    draft,
    todo,
    scheduled
}

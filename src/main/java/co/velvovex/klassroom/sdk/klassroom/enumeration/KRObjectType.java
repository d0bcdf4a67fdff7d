package co.velvovex.klassroom.sdk.klassroom.enumeration;

/**
 * Kind of object a comment belongs to, as the server names it.
 */
public enum KRObjectType {
    post,
    klasswork
}

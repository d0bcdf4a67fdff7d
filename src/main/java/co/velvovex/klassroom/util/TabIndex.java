/*
 * Names the app's tabs; each ordinal follows declaration order, starting from TAB_CLASS at 0.
 */
package co.velvovex.klassroom.util;

public enum TabIndex {
    TAB_CLASS,
    TAB_CHAT,
    TAB_CALL,
    TAB_PRIME,
    TAB_SETTING,
    TAB_POST,
    TAB_HOMEWORK,
    TAB_REQUEST,
    TAB_KLASSBOOK
}

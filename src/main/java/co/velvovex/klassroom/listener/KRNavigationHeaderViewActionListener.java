package co.velvovex.klassroom.listener;

/**
 * Right action button (icon or label) of the navigation header.
 */
public interface KRNavigationHeaderViewActionListener {
    void onAction();
}

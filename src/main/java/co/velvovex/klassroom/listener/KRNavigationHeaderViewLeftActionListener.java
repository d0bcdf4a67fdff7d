package co.velvovex.klassroom.listener;

/**
 * Left action button (icon or label) of the navigation header; it takes the back button's place.
 */
public interface KRNavigationHeaderViewLeftActionListener {
    void onAction();
}

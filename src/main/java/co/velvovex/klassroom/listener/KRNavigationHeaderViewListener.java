package co.velvovex.klassroom.listener;

/**
 * Back button of the navigation header.
 */
public interface KRNavigationHeaderViewListener {
    void onBack();
}

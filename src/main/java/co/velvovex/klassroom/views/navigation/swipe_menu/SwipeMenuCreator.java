/*
 * Declares the callback that fills in the items of a SwipeMenu passed to it.
 */
package co.velvovex.klassroom.views.navigation.swipe_menu;

public abstract interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}

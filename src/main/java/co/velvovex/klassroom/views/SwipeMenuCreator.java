package co.velvovex.klassroom.views;

/**
 * The interface is to create your menu.
 *
 */

public interface SwipeMenuCreator {

    /**
     * @see SwipeMenu
     */
    void create(SwipeMenu menu);

}

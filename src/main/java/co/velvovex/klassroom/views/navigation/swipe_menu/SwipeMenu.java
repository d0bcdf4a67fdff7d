package co.velvovex.klassroom.views.navigation.swipe_menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions revealed by swiping a row, in the order they are added.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }
}

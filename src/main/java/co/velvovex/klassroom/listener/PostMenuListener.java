package co.velvovex.klassroom.listener;

import co.velvovex.klassroom.model.KRPostMenu;

/**
 * A post menu was picked: menu, optional filter id, and whether the list starts over.
 */
public interface PostMenuListener {
    void onChange(KRPostMenu menu, String filter, boolean shouldReset);
}

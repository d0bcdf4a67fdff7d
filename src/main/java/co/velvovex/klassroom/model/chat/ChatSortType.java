/*
 * Sort choices for the chat list; each constant keeps a string resource id that toString resolves
 * through the application context on every call.
 */
package co.velvovex.klassroom.model.chat;

import androidx.annotation.StringRes;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;

public enum ChatSortType {

    MOST_RECENT(R.string.str_most_recent),
    BY_CLASS(R.string.str_class);

    private final int text;

    ChatSortType(@StringRes int text) {
        this.text = text;
    }

    public String toString() {
        return KRApplication.getInstance().getAppContext().getString(text);
    }
}

/*
 * Chat list density options whose labels come from string resources, read through the application
 * context each time toString runs rather than stored.
 */
package co.velvovex.klassroom.model.chat;

import androidx.annotation.StringRes;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;

public enum ChatViewType {

    COMFORTABLE(R.string.str_comfortable),
    COMPACT(R.string.str_compact);

    private final int text;

    ChatViewType(@StringRes int text) {
        this.text = text;
    }

    public String toString() {
        return KRApplication.getInstance().getAppContext().getString(text);
    }
}

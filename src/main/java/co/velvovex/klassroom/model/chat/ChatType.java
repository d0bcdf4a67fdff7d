/*
 * Chat list filters for all, personal and group chats, each holding a string resource id; toString
 * resolves it through the application context each time, so the label is not cached.
 */
package co.velvovex.klassroom.model.chat;

import androidx.annotation.StringRes;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;

public enum ChatType {

    ALL(R.string.str_chat_all_chats),
    PERSONAL(R.string.str_chat_personal_chats),
    GROUP(R.string.str_chat_group_chats);

    private final int text;

    ChatType(@StringRes int text) {
        this.text = text;
    }

    public String toString() {
        return KRApplication.getInstance().getAppContext().getString(text);
    }
}

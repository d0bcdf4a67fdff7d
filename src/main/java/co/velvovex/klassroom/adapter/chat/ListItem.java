/*
 * Holds a chat together with an int type on a KRObject. Each setter returns the same instance, so
 * calls can be chained.
 */
package co.velvovex.klassroom.adapter.chat;

import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;

public class ListItem extends KRObject {

    private KRChat chat;
    private int type;

    public ListItem(KRChat chat, int type) {
        this.chat = chat;
        this.type = type;
    }

    public KRChat getChat() {
        return chat;
    }

    public ListItem setChat(KRChat chat) {
        this.chat = chat;
        return this;
    }

    public int getType() {
        return type;
    }

    public ListItem setType(int type) {
        this.type = type;
        return this;
    }
}

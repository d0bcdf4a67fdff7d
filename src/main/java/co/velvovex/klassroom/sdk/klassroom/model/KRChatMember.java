/*
 * A single chat membership built from server JSON: it links a user id to a chat id and holds that
 * user's mute flag. It resolves its chat and user through the client caches.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;

import org.json.JSONObject;

/**
 * A chat membership entry. getUser() looks up the users map by userID;
 * getChat() resolves through chatID.
 */
public class KRChatMember extends KRObject {


    private String userID = null;
    private String chatID = null;
    /**
     * Updated locally by KRChat.mute after the server confirms.
     */
    private boolean isMute = false;

    public KRChatMember() {
        super();
    }

    public KRChatMember(JSONObject data) {
        super();
        build(data);
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public KRChat getChat() {
        return KRClient.getInstance().getChats().get(chatID);
    }

    public KRUser getUser() {
        return KRClient.getInstance().getUsers().get(userID);
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    public String getChatID() {
        return chatID;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    /**
     * Only keys present overwrite a field. A bad value stops the remaining fields and is
     * swallowed, leaving the member partly updated.
     */
    public void build(JSONObject data) {
        try {
            if( data.has("id") )
                setId(data.getString("id"));

            if( data.has("userID") )
                setUserID(data.getString("userID"));

            if( data.has("chatID") )
                setChatID(data.getString("chatID"));

            if( data.has("is_mute") )
                setMute(data.getBoolean("is_mute"));

        } catch (Exception e) {
            e.getMessage();

        }
    }
}

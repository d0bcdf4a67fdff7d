package co.velvovex.klassroom.model.chat;

import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;

import java.util.ArrayList;

/**
 * An unsent chat draft: the message being written, with the attachments and thumbnails of the
 * editor, kept while another message is edited.
 */
public class KRSavedChatMessage {
    private KRChatMessage message;
    private ArrayList<Object> attachments;
    private ArrayList<Object> thumbAttachments;

    public KRSavedChatMessage(KRChatMessage message, ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
        this.message = message;
        this.attachments = attachments;
        this.thumbAttachments = thumbAttachments;
    }

    public KRChatMessage getMessage() {
        return message;
    }

    public ArrayList<Object> getAttachmetns() {
        return attachments;
    }

    public ArrayList<Object> getThumbAttachments() {
        return thumbAttachments;
    }
}

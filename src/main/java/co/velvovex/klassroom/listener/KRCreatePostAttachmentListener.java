package co.velvovex.klassroom.listener;

/**
 * Actions on one attachment of the create-post list.
 */
public interface KRCreatePostAttachmentListener {
    void editAttachment(Object attachment);
    void playAttachment(Object attachment);
    void removeAttachment(Object attachment);
}

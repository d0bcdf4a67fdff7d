package co.velvovex.klassroom.listener;

import java.util.ArrayList;

/**
 * Changes of the attachment strip: the full lists after an add or edit, or the one attachment removed.
 */
public interface KRPostMessageAttachmentViewListener {
    void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments);
    void onRemoveAttachments(Object attachment);
}

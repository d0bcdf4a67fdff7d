/*
 * Binds a chat audio attachment to a RecyclerView row: initAudioView passes the message,
 * attachment, optional text, position and max on to the row's view only when that view is a
 * ChatMessageAttachmentAudioViewKt, and does nothing otherwise.
 */
package co.velvovex.klassroom.viewholder.chat

import android.text.SpannableStringBuilder
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentAudioViewKt

class KRChatAttachmentViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    var itemView : View

    init {
        this.itemView = itemView
    }

    fun initAudioView(message: KRChatMessage, krAttachment: KRAttachment, text: SpannableStringBuilder?, position: Int, max: Int) {
        val view = itemView
        if (view is ChatMessageAttachmentAudioViewKt) {
            view.setMessage(message, krAttachment, text, position, max)
        }
    }
}

/*
 * Lists the audio attachments of one chat message in a RecyclerView, one
 * ChatMessageAttachmentAudioViewKt per row, optionally capped to the first max entries. Each
 * holder receives the message, its audio, the shared text, its position and the cap.
 */
package co.velvovex.klassroom.adapter.chat

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage
import co.velvovex.klassroom.viewholder.chat.KRChatAttachmentViewHolder
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentAudioViewKt

class KRChatAudiosAdapter(var context: Context,
                          var message: KRChatMessage,
                          var text: SpannableStringBuilder?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through setOnLongClickListener before any row is long-pressed, since the view's
     * listener calls it unconditionally and always reports the press as handled.
     */
    private lateinit var onLongClickListener: (v: View) -> Boolean



    private var max = 0;

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = ChatMessageAttachmentAudioViewKt(context)
        view.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        )

        view.setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                onLongClickListener.invoke(v)
                return true
            }
        })

        return KRChatAttachmentViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is KRChatAttachmentViewHolder) {
            holder.initAudioView(message, message.audios[position], text, position, max)
        }
    }

    override fun getItemCount(): Int {
        // Zero means no cap; otherwise, for example, five audios with max 3 give three rows, and
        // two audios with max 3 give two.
        return if (max == 0) {
            message.audios.size
        } else {
            minOf(message.audios.size, max)
        }
    }

    fun setMax(max: Int) {
        this.max = max
        // Rebinds every row, because both the row count and the max passed to each holder change.
        notifyDataSetChanged()
    }

    fun setOnLongClickListener(function: (v: View) -> Boolean) {
        this.onLongClickListener = function
    }


}

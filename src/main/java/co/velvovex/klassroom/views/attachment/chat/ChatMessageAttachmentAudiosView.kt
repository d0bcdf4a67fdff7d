/*
 * Lists a chat message's audio attachments in a RecyclerView and shows at most three with a "view
 * all" label when there are more. init inflates the layout and caches the list and label
 * references, which setMessage then dereferences with !!. Each setMessage call builds a new layout
 * manager and adapter and wires the label so that it expands the list.
 */
package co.velvovex.klassroom.views.attachment.chat

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.adapter.chat.KRChatAudiosAdapter
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage

class ChatMessageAttachmentAudiosView : LinearLayout {

    /**
     * Assigned in init during construction. setMessage assumes it is non-null.
     */
    var listDocuments: RecyclerView? = null
    var moreDocs: TextView? = null
    private var post: KRChatMessage? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    fun setMessage(post: KRChatMessage, text: SpannableStringBuilder?) {
        this.post = post

        listDocuments!!.layoutManager = VerticalMenuLayoutManager(context)
        val attachmentAdapter = KRChatAudiosAdapter(context, post, text)
        listDocuments!!.adapter = attachmentAdapter

        when {
            // With 5 audios the adapter gets setMax(3) and the label is shown. With 3 or fewer it
            // gets setMax(0) and the label is hidden.
            post.audios.size > 3 -> {
                attachmentAdapter.setMax(3)
                moreDocs!!.visibility = View.VISIBLE
            }
            else -> {
                attachmentAdapter.setMax(0)
                moreDocs!!.visibility = View.GONE
            }
        }
        // Forwards item long clicks to this view's performLongClick, so a long-click listener set
        // on the view fires. Returning true consumes the event.
        attachmentAdapter.setOnLongClickListener {
            performLongClick()
            true
        }
        // The label is formatted with the total count, for example 5, not with the number shown.
        moreDocs!!.text = context.getString(R.string.str_label_view_audios, post.audios.size)
        // A tap puts the adapter in the same setMax(0) state used for three or fewer audios and
        // hides the label.
        moreDocs!!.setOnClickListener {
            attachmentAdapter.setMax(0)
            moreDocs!!.visibility = View.GONE
        }
    }

    private fun init() {
        inflate(context, R.layout.view_post_attach_file, this)
        listDocuments = findViewById<View>(R.id.lst_attachfile_list) as RecyclerView
        moreDocs = findViewById<View>(R.id.txt_attachfile_viewall) as TextView
    }
}

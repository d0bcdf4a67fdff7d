/*
 * Lists a chat message's document attachments in a RecyclerView through FileMessageAdapter. When
 * there are more than three documents the list is capped with setMax(3) and a label offering all
 * files is shown; tapping it calls setMax(0) and hides the label. The value 0 is passed in every
 * branch that shows the full list.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.FileMessageAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.model.KRChatMessage;

public class ChatMessageAttachmentDocumentView extends LinearLayout{

    RecyclerView listDocuments;
    TextView moreDocs;

    private KRChatMessage post;

    public ChatMessageAttachmentDocumentView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentDocumentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentDocumentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatMessageAttachmentDocumentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMessage (KRChatMessage post) {
        this.post = post;
        // A new layout manager and adapter are created on each binding, so a reused view never
        // keeps the previous message's rows.
        listDocuments.setLayoutManager(new VerticalMenuLayoutManager(getContext()));

        final FileMessageAdapter fileAdapter = new FileMessageAdapter(getContext(), post.getDocuments(), post);
        listDocuments.setAdapter(fileAdapter);

        // Example: 5 documents show 3 rows plus the label; exactly 3 show all 3 and hide the
        // label.
        if (post.getDocuments().size() > 3) {
            fileAdapter.setMax(3);
            moreDocs.setVisibility(VISIBLE);
        } else {
            fileAdapter.setMax(0);
            moreDocs.setVisibility(GONE);
        }

        // The label's text is built from the total document count even when it is hidden.
        moreDocs.setText(getContext().getString(R.string.str_label_view_files, post.getDocuments().size()));

        moreDocs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands in place; the label comes back only on a later setMessage with more than
                // three documents.
                fileAdapter.setMax(0);
                moreDocs.setVisibility(GONE);
            }
        });

    }

    private void init () {
        inflate(getContext(), R.layout.view_post_attach_file, this);

        listDocuments = (RecyclerView) findViewById(R.id.lst_attachfile_list);
        moreDocs = (TextView) findViewById(R.id.txt_attachfile_viewall);
    }
}

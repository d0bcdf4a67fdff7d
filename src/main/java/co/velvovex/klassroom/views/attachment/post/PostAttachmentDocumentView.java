/*
 * Lists a post's document attachments through FileAdapter, capped to a limit, with a 'view all'
 * label that expands the list in place when tapped. Unlike the audio list, it passes no source
 * place or ids to the adapter. setLimit only takes effect if it is called before setAttachments.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.FileAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import java.util.ArrayList;

public class PostAttachmentDocumentView extends LinearLayout {
    TextView moreDocs;
    RecyclerView listDocuments;
    int limit = 3;

    public PostAttachmentDocumentView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentDocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentDocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PostAttachmentDocumentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_post_attach_file, this);
        listDocuments = (RecyclerView) findViewById(R.id.lst_attachfile_list);
        moreDocs = (TextView) findViewById(R.id.txt_attachfile_viewall);

    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }
    /**
     * Each call builds a fresh adapter over the given list. listener is handed to FileAdapter, and
     * setPost uses it to mark the post viewed.
     */
    public void setAttachments(ArrayList<KRAttachment> attachments, final OnClickListener listener)
    {
        VerticalMenuLayoutManager mLayoutManager = new VerticalMenuLayoutManager(getContext());
        listDocuments.setLayoutManager(mLayoutManager);
        final FileAdapter adapter = new FileAdapter(getContext(), attachments, listener);
        listDocuments.setAdapter(adapter);
        // For example, 4 documents with a limit of 3 cap the list at 3 and show the label, while a
        // limit of 0 or less always takes the setMax(0) branch with the label hidden.
        if (attachments.size() > limit && limit > 0)
        {
            adapter.setMax(limit);
            moreDocs.setVisibility(VISIBLE);
        }
        else
        {
            adapter.setMax(0);
            moreDocs.setVisibility(GONE);
        }
        // The label text is set even when the label is hidden, and it uses the total number of
        // documents.
        moreDocs.setText(getContext().getString(R.string.str_label_view_files,attachments.size()));
        moreDocs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setMax(0) is the same value used when no cap is needed, and the label is hidden
                // because there is nothing left to reveal.
                adapter.setMax(0);
                moreDocs.setVisibility(GONE);
            }
        });
    }

    public void setPost(final KRPost post)
    {
        setAttachments(post.getDocuments(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!post.isViewed())post.view(null);
            }
        });
    }
}

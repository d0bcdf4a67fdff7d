/*
 * Shows a post's document attachments as a list backed by FileAdapter. When the documents
 * outnumber limit (3 by default), the adapter is capped at limit and a "view all" label is shown.
 * Tapping the label uncaps the adapter and hides the label.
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
import co.velvovex.klassroom.adapter.FileAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.model.KRPost;

public class PostAttachmentDocumentView extends LinearLayout {
    RecyclerView listDocuments;
    TextView moreDocs;

    private KRPost post;
    /**
     * Takes effect only if set before setPost, which is the only place it is read.
     */
    int limit = 3;

    public PostAttachmentDocumentView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentDocumentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentDocumentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentDocumentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPost(final KRPost post) {
        this.post = post;

        listDocuments.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        final FileAdapter fileAdapter = new FileAdapter(getContext(), post.getDocuments(),post);
        listDocuments.setAdapter(fileAdapter);

        // Strictly greater than limit: with limit 3, five documents show three plus the label,
        // while exactly three show all of them and no label. setMax(0) is used in both places
        // where the full list is meant.
        if (post.getDocuments().size() > limit) {
            fileAdapter.setMax(limit);
            moreDocs.setVisibility(View.VISIBLE);
        } else {
            fileAdapter.setMax(0);
            moreDocs.setVisibility(View.GONE);
        }

        // Set even when the label is hidden, using the full document count.
        moreDocs.setText(getContext().getString(R.string.str_label_view_files, post.getDocuments().size()));
        moreDocs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows every document at once. The list stays expanded until setPost runs again.
                fileAdapter.setMax(0);
                moreDocs.setVisibility(View.GONE);
            }
        });
    }

    private void init() {
        // Same layout and ids as the audio list view.
        inflate(getContext(), R.layout.view_post_attach_file, this);
        listDocuments = (RecyclerView) findViewById(R.id.lst_attachfile_list);
        moreDocs = (TextView) findViewById(R.id.txt_attachfile_viewall);
    }
}

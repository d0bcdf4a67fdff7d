/*
 * Lists a post's audio attachments in a RecyclerView through FileAdapter. When there are more than
 * limit items, the adapter is capped at limit and a "view all" label appears. Tapping the label
 * lifts the cap and hides the label.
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

public class PostAttachmentAudiosView extends LinearLayout {
    RecyclerView listAudios;
    TextView moreAudios;

    private KRPost post;
    /**
     * Read only inside setPost, so setLimit must be called first to take effect.
     */
    int limit = 3;

    public PostAttachmentAudiosView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentAudiosView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentAudiosView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentAudiosView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPost(final KRPost post) {
        this.post = post;

        listAudios.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        final FileAdapter fileAdapter = new FileAdapter(getContext(), post.getAudios(),post);
        listAudios.setAdapter(fileAdapter);


        // The comparison is strict: with limit 3, four audios give setMax(3) and a visible label,
        // while three audios give setMax(0) and no label. The value 0 is passed wherever the full
        // list is meant to show.
        if (post.getAudios().size() > limit) {
            fileAdapter.setMax(limit);
            moreAudios.setVisibility(View.VISIBLE);
        } else {
            fileAdapter.setMax(0);
            moreAudios.setVisibility(View.GONE);
        }

        // The label shows the total audio count, not the number that is hidden.
        moreAudios.setText(getContext().getString(R.string.str_label_view_audios, post.getAudios().size()));
        moreAudios.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding cannot be undone here; only another setPost call caps the list again.
                fileAdapter.setMax(0);
                moreAudios.setVisibility(View.GONE);
            }
        });
    }

    private void init() {
        // Uses the same layout as the document list, so the two views share view ids.
        inflate(getContext(), R.layout.view_post_attach_file, this);
        listAudios = (RecyclerView) findViewById(R.id.lst_attachfile_list);
        moreAudios = (TextView) findViewById(R.id.txt_attachfile_viewall);
    }
}

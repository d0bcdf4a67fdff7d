/*
 * Shows a post's checklist: its title and its items in a list that is capped at three rows when
 * there are more, with a "view items" link that lifts the cap. Each constructor calls init() to
 * inflate the layout and look up the views before setPost uses them. The adapter made in setPost
 * is shared with the link's tap handler, which changes that adapter's limit.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRListElementAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

public class PostAttachmentListView extends LinearLayout {
    RecyclerView listElements;
    TextView moreElements;
    TextView txtTitle;
    private KRPost post;

    public PostAttachmentListView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * post.getChecklist() and its item list must be non-null, because both are read with no check.
     */
    public void setPost(KRPost post) {
        this.post = post;

        txtTitle.setText(post.getChecklist().getTitle());

        listElements.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        // A new adapter and layout manager are made on each bind, so state from an earlier post,
        // such as a lifted cap, does not carry over.
        final KRListElementAdapter fileAdapter = new KRListElementAdapter(getContext(), post.getChecklist().getItems(), post);

        listElements.setAdapter(fileAdapter);

        // With 5 items the cap is 3 and the link shows; with 3 or fewer the limit is 0 and the
        // link is hidden. The tap handler also sets 0 when it hides the link.
        if (post.getChecklist().getItems().size() > 3) {
            fileAdapter.setMax(3);
            moreElements.setVisibility(VISIBLE);
        } else {
            fileAdapter.setMax(0);
            moreElements.setVisibility(GONE);
        }

        // The link text always reports the full item count, for example 5, not the number still
        // hidden.
        moreElements.setText(getContext().getString(R.string.str_label_view_items, post.getChecklist().getItems().size()));

        // The handler captures this bind's adapter, so a later setPost attaches a new handler for
        // the new adapter.
        moreElements.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                fileAdapter.setMax(0);
                moreElements.setVisibility(GONE);
            }
        });
    }

    private void init() {
        inflate(getContext(), R.layout.view_post_attach_list, this);

        listElements = findViewById(R.id.lst_attachfile_list);
        moreElements = findViewById(R.id.txt_attachfile_viewall);
        txtTitle = findViewById(R.id.txtTitle);
    }
}

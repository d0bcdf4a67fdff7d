/*
 * Shows a post's checklist as a titled list that is collapsed to three entries, with a "view all"
 * label, when it has more items. setPost gives the checklist items and the post to a list adapter
 * and sets the adapter's maximum. Tapping the label sets the maximum back to 0 and hides the
 * label.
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
import co.velvovex.klassroom.adapter.KRListElementAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.model.KRPost;

public class PostAttachmentListView extends LinearLayout {
    TextView moreElements;
    RecyclerView listElements;
    TextView txtTitle;

    private KRPost post;


    public PostAttachmentListView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setPost(final KRPost post){
        this.post = post;

        txtTitle.setText(post.getChecklist().getTitle());

        // A new layout manager and adapter are built on every call and replace those of any
        // earlier post.
        listElements.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        final KRListElementAdapter fileAdapter = new KRListElementAdapter(getContext(), post.getChecklist().getItems(), post);
        listElements.setAdapter(fileAdapter);

        // Here 0 is the uncollapsed setting, the same value the label's click applies. For
        // example, five items get max 3 and a visible label, while two items get max 0 and no
        // label.
        if(post.getChecklist().getItems().size() > 3){
            fileAdapter.setMax(3);
            moreElements.setVisibility(VISIBLE);
        }else{
            fileAdapter.setMax(0);
            moreElements.setVisibility(GONE);
        }

        // The label is formatted with the total item count, for example 5 for a five-item list
        // rather than the 2 hidden items. It is filled even when the label is hidden.
        moreElements.setText(getContext().getString(R.string.str_label_view_items, post.getChecklist().getItems().size()));
        moreElements.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click acts on the adapter captured from this call, which is the one
                // currently attached.
                fileAdapter.setMax(0);
                moreElements.setVisibility(GONE);
            }
        });
    }

    private void init(){
        inflate(getContext(), R.layout.view_post_attach_list, this);

        listElements = (RecyclerView)findViewById(R.id.lst_attachfile_list);
        moreElements = (TextView)findViewById(R.id.txt_attachfile_viewall);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
    }
}

/*
 * Lists a post's audio attachments in a RecyclerView through FileAdapter, capped to a limited
 * number of rows, with a 'view all' label that expands the list in place when tapped. The limit is
 * read only when setAttachments runs, so setLimit must be called before it to take effect. setPost
 * passes in the post's audios with the klass source place and a listener that marks the post
 * viewed.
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
import co.velvovex.klassroom.player.music.lib.model.SourcePlace;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import java.util.ArrayList;

public class PostAttachmentAudiosView extends LinearLayout{
    TextView moreAudios;
    RecyclerView listAudios;
    /**
     * The default cap on visible rows. A limit of zero or less never shows the view-all label.
     */
    int limit = 3;
    public PostAttachmentAudiosView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentAudiosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentAudiosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PostAttachmentAudiosView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_post_attach_file, this);
        listAudios = (RecyclerView) findViewById(R.id.lst_attachfile_list);
        moreAudios = (TextView) findViewById(R.id.txt_attachfile_viewall);
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }
    /**
     * Each call makes a new layout manager and adapter, so rebinding replaces the previous list
     * entirely; place, klassworkID and postID are handed to the adapter as given.
     */
    public void setAttachments(ArrayList<KRAttachment> attachments, SourcePlace place, String klassworkID, String postID, final OnClickListener listener)
    {
        VerticalMenuLayoutManager mLayoutManager = new VerticalMenuLayoutManager(getContext());
        listAudios.setLayoutManager(mLayoutManager);
        final FileAdapter adapter = new FileAdapter(getContext(), attachments, listener);
        listAudios.setAdapter(adapter);
        adapter.setSourcePlace(place);
        adapter.setKlassworkID(klassworkID);
        adapter.setPostID(postID);
        // The cap applies only when there are more items than the limit. With 5 audios and a limit
        // of 3, setMax(3) runs and the label shows; with 3 audios, setMax(0) runs and the label is
        // hidden, which is the same adapter state a tap on the label produces.
        if (attachments.size() > limit && limit > 0)
        {
            adapter.setMax(limit);
            moreAudios.setVisibility(VISIBLE);
        }
        else
        {
            adapter.setMax(0);
            moreAudios.setVisibility(GONE);
        }
        // The label always reports the total count, not the number of hidden rows.
        moreAudios.setText(getContext().getString(R.string.str_label_view_audios,attachments.size()));
        moreAudios.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setMax(0);
                moreAudios.setVisibility(GONE);
            }
        });
    }

    public void setPost(final KRPost post)
    {
        setAttachments(post.getAudios(), SourcePlace.KLASS, null,  post.getId(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!post.isViewed())post.view(null);
            }
        });
    }
}

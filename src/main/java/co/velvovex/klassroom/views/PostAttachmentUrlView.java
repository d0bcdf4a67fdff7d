/*
 * Shows a link preview for a post: a title, a shortened description and an optional cover picture.
 * Tapping anywhere on the view opens the link in an external app. setPost takes the link data from
 * the post, fills the three views and sets the click listener on this view itself.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRPostUrl;

import com.squareup.picasso.Picasso;

public class PostAttachmentUrlView extends LinearLayout {
    TextView title;
    TextView description;
    ImageView cover;

    private KRPost post;


    public PostAttachmentUrlView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentUrlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentUrlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentUrlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setPost(final KRPost post){
        this.post = post;
        final KRPostUrl url = post.getUrl();

        title.setText(url.getTitle());
        // The description is cut to at most 100 characters and "..." is always appended. A
        // 40-character text shows all 40 plus "...", and a 250-character one shows its first 100
        // plus "...". Math.min keeps substring in range for short text; a null description throws
        // NullPointerException.
        description.setText(url.getDescription().substring(0, Math.min(100, url.getDescription().length())) + "...");

        // Null or empty image URLs hide the cover entirely. The VISIBLE call in this branch brings
        // the cover back if an earlier post hid it.
        if(url.getImageUrl() != null && !url.getImageUrl().isEmpty()){
            cover.setVisibility(VISIBLE);

            Picasso.with(this.getContext())
                   .load(url.getImageUrl())
                   .fit().centerCrop()
                   .placeholder(R.drawable.classroom)
                   .fit().centerCrop()
                   .error(R.drawable.classroom)
                   .fit().centerCrop()
                   .into(cover);
        }else{
            cover.setVisibility(GONE);
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the source URL lets the system choose the handling app. If no
                // installed app accepts the URI, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url.getFromUrl()));

                PostAttachmentUrlView.this.getContext().startActivity(intent);
            }
        });
    }

    private void init(){
        inflate(getContext(), R.layout.view_post_attach_url, this);

        title = (TextView)findViewById(R.id.txt_attachurl_title);
        description = (TextView)findViewById(R.id.txt_attachurl_description);
        cover = (ImageView)findViewById(R.id.img_attachurl_picture);
    }
}

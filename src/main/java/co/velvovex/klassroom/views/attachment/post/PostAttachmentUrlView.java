/*
 * Shows a post's link preview as a title, a shortened description and an optional cover image, and
 * opens the link when the whole view is tapped. Every constructor runs init, so the child views
 * are found before setPost fills them. On a tap, the link goes first to any app that can view it,
 * and to the in-app WebViewActivity only if that start fails.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostUrl;

import com.squareup.picasso.Picasso;

public class PostAttachmentUrlView extends LinearLayout {

    ImageView cover;
    TextView description;
    TextView title;

    private KRPost post;

    public PostAttachmentUrlView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentUrlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Reads everything from post.getUrl(), so the post must carry a URL object with a non-null
     * description. Each call replaces the click listener, so a reused view always opens the latest
     * link.
     */
    public void setPost(KRPost post) {
        this.post = post;

        final KRPostUrl url = post.getUrl();

        title.setText(url.getTitle());
        // Keeps at most the first 100 characters and always adds "...": a 30-character description
        // shows whole plus the dots, while a 250-character one is cut to 100.
        description.setText(url.getDescription().substring(0, Math.min(100, url.getDescription().length())) + "...");

        // A null or empty image URL collapses the cover with GONE instead of leaving an empty
        // frame; otherwise Picasso loads it, showing the classroom drawable while loading and on
        // error.
        if (url.getImageUrl() != null && !url.getImageUrl().isEmpty()) {
            cover.setVisibility(View.VISIBLE);

            Picasso.with(getContext())
                    .load(url.getImageUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom).fit().centerCrop()
                    .error(R.drawable.classroom).fit().centerCrop()
                    .into(cover);
        } else {
            cover.setVisibility(View.GONE);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity throws when no app handles ACTION_VIEW for this URI, which lands
                // in the catch below.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url.getFromUrl()));
                    getContext().startActivity(i);
                } catch (Exception e) {
                    // The fallback hands the same link and the title to WebViewActivity under the
                    // extra keys "api_url" and "title".
                    Intent i = new Intent(getContext(), WebViewActivity.class);
                    i.putExtra("api_url", url.getFromUrl());
                    i.putExtra("title", url.getTitle());
                    getContext().startActivity(i);
                }
            }
        });
    }

    private void init() {
        inflate(getContext(), R.layout.view_post_attach_url, this);

        title = (TextView) findViewById(R.id.txt_attachurl_title);
        description = (TextView) findViewById(R.id.txt_attachurl_description);
        cover = (ImageView) findViewById(R.id.img_attachurl_picture);
    }
}

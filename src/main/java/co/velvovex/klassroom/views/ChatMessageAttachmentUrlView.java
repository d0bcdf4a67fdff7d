/*
 * Renders a link preview card from a message's URL data: a title, a shortened description and an
 * optional cover image. Tapping anywhere on the card opens the source address through an
 * ACTION_VIEW intent.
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
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.sdk.model.KRPostUrl;

import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentUrlView extends LinearLayout{
    TextView title;
    TextView description;
    ImageView cover;

    private KRChatMessage post;

    public ChatMessageAttachmentUrlView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentUrlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentUrlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatMessageAttachmentUrlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMessage (KRChatMessage post) {
        this.post = post;
        final KRPostUrl url = post.getUrl();

        title.setText(url.getTitle());
        // Keeps at most the first 100 characters and always appends "...": a 40-character
        // description shows in full plus "...", and a 250-character one is cut to 100 plus "...".
        // The description must be non-null.
        description.setText(url.getDescription().substring(0, Math.min(100,url.getDescription().length())) + "...");

        // The cover is hidden when there is no image URL, so a reused view shows no previous
        // cover.
        if (url.getImageUrl() != null && !url.getImageUrl().isEmpty()) {
            cover.setVisibility(VISIBLE);
            Picasso.with(getContext()).load(url.getImageUrl()).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(cover);
        } else {
            cover.setVisibility(GONE);
        }

        // The listener is set on the card itself and replaced on each binding, capturing this
        // message's URL data.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the original page address, not the preview image URL.
                intent.setData(Uri.parse(url.getFromUrl()));
                getContext().startActivity(intent);
            }
        });
    }

    private void init () {
        inflate(getContext(), R.layout.view_post_attach_url, this);

        title = (TextView) findViewById(R.id.txt_attachurl_title);
        description = (TextView) findViewById(R.id.txt_attachurl_description);
        cover = (ImageView) findViewById(R.id.img_attachurl_picture);
    }
}

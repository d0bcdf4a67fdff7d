/*
 * Shows the first video attachment of a chat message in one of two states. While the attachment
 * status is processing, a placeholder layout is shown. Otherwise a thumbnail and a play button are
 * shown, and the button marks the message as viewed and hands the video URL to another app through
 * ACTION_VIEW with the video/mp4 type. Each binding first cancels and clears the previous
 * thumbnail load and click handler.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.enumeration.KRAttachmentStatus;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.model.KRAttachment;
import co.velvovex.klassroom.sdk.model.KRChatMessage;

import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentVideoView extends LinearLayout {

    RelativeLayout viewProcessing;
    FrameLayout viewUploaded;
    ImageView thumb;
    ImageButton playButton;

    private KRChatMessage post;

    public ChatMessageAttachmentVideoView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatMessageAttachmentVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMessage (final KRChatMessage post) {
        this.post = post;
        // Requires at least one video attachment; an empty list makes get(0) throw.
        final KRAttachment attachment = post.getVideos().get(0);
        // Cancelling the pending load stops a late download for the previous message from filling
        // this recycled view; the image and listener are cleared for the same reason.
        Picasso.with(getContext()).cancelRequest(thumb);
        thumb.setImageDrawable(null);
        playButton.setOnClickListener(null);
        // While processing there is nothing to play, so the play button keeps the null listener
        // set above.
        if (attachment.getStatus() == KRAttachmentStatus.processing) {
            viewProcessing.setVisibility(VISIBLE);
            viewUploaded.setVisibility(GONE);
        } else {
            viewProcessing.setVisibility(GONE);
            viewUploaded.setVisibility(VISIBLE);

            // Without a URL the uploaded layout shows an empty thumbnail and the play button does
            // nothing.
            if (attachment.getUrl() != null && !attachment.getUrl().isEmpty()) {
                Picasso.with(getContext()).load(attachment.getThumbUrl()).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(thumb);
                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewed mark is sent before the launch, so it is recorded even if no
                        // app can play the video.
                        if (!post.isViewed()) {
                            post.view(null);
                        }

                        // Launch failures, such as having no app for video/mp4, are caught and
                        // shown as an error alert carrying the exception's localized message.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(attachment.getUrl()), "video/mp4");
                            getContext().startActivity(intent);
                        } catch (Exception ex) {
                            MessageDialog.showErrorAlert(getContext(), new KRException(ex.getLocalizedMessage()));
                        }
                    }
                });
            }
        }
    }

    private void init () {
        // Inflates the layout and caches its children; every constructor calls this before
        // setMessage can be used.
        inflate(getContext(), R.layout.view_post_attach_video, this);

        playButton = (ImageButton) findViewById(R.id.btn_attachvideo_play);
        thumb = (ImageView) findViewById(R.id.img_attachvideo_thumb);
        viewUploaded = (FrameLayout) findViewById(R.id.layout_attachvideo_uploaded);
        viewProcessing = (RelativeLayout) findViewById(R.id.layout_attachvideo_processing);
    }
}

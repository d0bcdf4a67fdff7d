/*
 * Shows a post's first video either as a "processing" panel or as a thumbnail with a play button.
 * setPost picks the panel from the attachment status. For a finished video with a playback URL, it
 * loads the thumbnail and makes the play button mark the post viewed and hand the URL to an
 * external player. Without a URL, it cancels any pending thumbnail load, shows the placeholder and
 * removes the button's listener.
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
import co.velvovex.klassroom.sdk.model.KRPost;

import com.squareup.picasso.Picasso;

public class PostAttachmentVideoView extends LinearLayout {
    ImageButton playButton;
    ImageView thumb;
    FrameLayout viewUploaded;
    RelativeLayout viewProcessing;

    private KRPost post;


    public PostAttachmentVideoView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setPost(final KRPost post){
        this.post = post;
        // Only the first entry of getVideos() is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        final KRAttachment attachment = (KRAttachment) post.getVideos().get(0);

        // Each branch sets both panels, so the state from a previously shown post never stays
        // visible.
        if(attachment.getStatus() == KRAttachmentStatus.processing){
            viewProcessing.setVisibility(VISIBLE);
            viewUploaded.setVisibility(GONE);
        }else{
            viewProcessing.setVisibility(GONE);
            viewUploaded.setVisibility(VISIBLE);

            // Playback is enabled only when a non-empty video URL exists, while the thumbnail
            // itself comes from the separate getThumbUrl field.
            if(attachment.getUrl() != null && !attachment.getUrl().isEmpty()){
                Picasso.with(this.getContext())
                       .load(attachment.getThumbUrl())
                       .fit().centerCrop()
                       .placeholder(R.drawable.classroom)
                       .fit().centerCrop()
                       .error(R.drawable.classroom)
                       .fit().centerCrop()
                       .into(thumb);

                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view is recorded only while isViewed() is false, and view is called
                        // with null, so there is no completion callback.
                        if(!post.isViewed()){
                            post.view(null);
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type is fixed to video/mp4, so the system offers the apps
                            // registered for that type.
                            intent.setDataAndType(Uri.parse(attachment.getUrl()), "video/mp4");

                            PostAttachmentVideoView.this.getContext().startActivity(intent);
                        }catch(Exception e){
                            MessageDialog.showErrorAlert(PostAttachmentVideoView.this.getContext(), new KRException(e.getLocalizedMessage()));
                        }
                    }
                });
            }else{
                // Cancelling first stops a still-running load from an earlier post from replacing
                // the placeholder after it is set.
                Picasso.with(this.getContext()).cancelRequest(thumb);
                thumb.setImageResource(R.drawable.classroom);
                playButton.setOnClickListener(null);
            }
        }
    }

    private void init(){
        // init must fill all four fields before setPost runs, because setPost dereferences each of
        // them without checks.
        inflate(getContext(), R.layout.view_post_attach_video, this);

        playButton = (ImageButton)findViewById(R.id.btn_attachvideo_play);
        thumb = (ImageView)findViewById(R.id.img_attachvideo_thumb);
        viewUploaded = (FrameLayout)findViewById(R.id.layout_attachvideo_uploaded);
        viewProcessing = (RelativeLayout)findViewById(R.id.layout_attachvideo_processing);
    }
}

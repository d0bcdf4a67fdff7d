package co.velvovex.klassroom.views.attachment.post;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.squareup.picasso.Picasso;

public class PostAttachmentVideoView extends LinearLayout {


   /**
    * Receives download-button taps; the view itself downloads nothing.
    */
   public interface OnDownloadListener {
        void onDownload();
    }

    Button btnDownload;
    ImageButton playButton;
    ImageView thumb;
    RelativeLayout viewProcessing;
    RelativeLayout viewUploaded;

    /**
     * Read when the button is tapped, not when it is bound, so a listener set after setAttachment
     * still gets the tap.
     */
    public OnDownloadListener onDownloadListener;

    public PostAttachmentVideoView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * clickListener runs before the player is launched and may be null. While the status is
     * processing, none of the buttons are rewired, so they keep any listeners from an earlier
     * bind.
     */
    public void setAttachment(final KRAttachment attachment, KRKlass klass, boolean enableDownload, final OnClickListener clickListener) {
        if (attachment.getStatus() == KRAttachmentStatus.processing) {
            viewProcessing.setVisibility(VISIBLE);
            viewUploaded.setVisibility(GONE);
        } else {
            viewProcessing.setVisibility(GONE);
            viewUploaded.setVisibility(VISIBLE);

            // The thumbnail is loaded from getThumbUrl, but only when the playable URL is present,
            // since the play button is wired only in that case.
            if (attachment.getUrl() != null && !attachment.getUrl().isEmpty()) {
                Picasso.with(getContext())
                        .load(attachment.getThumbUrl())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.classroom).fit().centerCrop()
                        .error(R.drawable.classroom).fit().centerCrop()
                        .into(thumb);

                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (clickListener != null) {
                            clickListener.onClick(view);
                        }

                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(attachment.getUrl()), "video/mp4");
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            // If even the chooser cannot start, the message of that second
                            // exception is wrapped in a KRException and shown in MessageDialog's
                            // error alert.
                            try {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(attachment.getUrl()), "video/*");
                                Intent chooser = Intent.createChooser(intent, "Complete action using");
                                getContext().startActivity(chooser);
                            } catch (Exception e1) {
                                // show an error message to the user
                                MessageDialog.showErrorAlert(getContext(), new KRException(e1.getLocalizedMessage()));
                            }
                        }
                    }
                });
            } else {
                // Cancelling stops a load still pending from an earlier bind from replacing the
                // default image, and the null listener removes any old play action.
                Picasso.with(getContext()).cancelRequest(thumb);
                thumb.setImageResource(R.drawable.classroom);
                playButton.setOnClickListener(null);
            }

            // if the class has been unlocked for members
            if (klass != null && klass.hasBeenUnlockedForMembers()) {
                // The checks run in order and only the last can show the button: enableDownload
                // true makes it VISIBLE even after the two hides above. When it is false, the
                // button is hidden if the class is unlocked for members or the member is not a
                // parent; otherwise it keeps whatever visibility it already had.
                btnDownload.setVisibility(GONE);
            }

            // if the member is not parent
            if (klass != null && klass.getMember().isParent() == false) {
                btnDownload.setVisibility(GONE);
            }

            // if the download button can be displayed
            if (enableDownload) {
                btnDownload.setVisibility(VISIBLE);
            }

            // Wired on every non-processing bind, even while the button is hidden.
            btnDownload.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDownloadListener != null) {
                        onDownloadListener.onDownload();
                    }
                }
            });
        }
    }

    /**
     * The post must have at least one video, since only index 0 is used. Download is always
     * disabled here, and the first play tap calls post.view(null) only while isViewed() reports
     * false.
     */
    public void setPost(final KRPost post) {

        setAttachment(post.getVideos().get(0), post.getKlass(), false, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!post.isViewed()) {
                    post.view(null);
                }
            }
        });
    }

    /**
     * Looks up the children of view_post_attach_video; all five are used by setAttachment without
     * null checks.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_video, this);

        playButton = (ImageButton) findViewById(R.id.btn_attachvideo_play);
        thumb = (ImageView) findViewById(R.id.img_attachvideo_thumb);
        viewUploaded = (RelativeLayout) findViewById(R.id.layout_attachvideo_uploaded);
        viewProcessing = (RelativeLayout) findViewById(R.id.layout_attachvideo_processing);
        btnDownload = (Button) findViewById(R.id.btnDownload);
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }
}

/*
 * Shows a video attachment in a chat message and switches between a processing layout and an
 * uploaded layout according to the attachment status. Once uploaded with a non-empty URL, the
 * thumbnail is loaded and the play button marks the message viewed and hands the URL to an
 * external player as video/mp4. The download button only forwards to an OnDownloadListener set by
 * the caller. A time and read-status row appears when the caption builder is empty and is hidden
 * otherwise. setMessage must run before initDateAndReadStatus, which reads the stored message.
 */
package co.velvovex.klassroom.views.attachment.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentVideoView extends LinearLayout {
    KRColorImageView playButton;
    ImageView thumb;
    RelativeLayout viewProcessing;
    RelativeLayout viewUploaded;
    Button btnDownload;
    LinearLayout llDate;
    KRColorImageView imgStatus;
    TextView txtTime;

    /**
     * Set by setMessage and read by initDateAndReadStatus, which throws NullPointerException if
     * called first.
     */
    private KRChatMessage post;
    /**
     * Can be set directly or through setOnDownloadListener; it is read at click time, so setting
     * it after setMessage still works.
     */
    public OnDownloadListener onDownloadListener;


    public ChatMessageAttachmentVideoView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ChatMessageAttachmentVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    // Public
    public void setMessage(final KRChatMessage post, final KRAttachment attachment, final SpannableStringBuilder stringBuilder) {
        this.post = post;

        // With no listener set, a click on the download button does nothing.
        btnDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDownloadListener != null) {
                    onDownloadListener.onDownload();
                }
            }
        });

        // Only the processing status shows the processing layout; every other status, or a null
        // one, takes the uploaded branch.
        if (attachment.getStatus() == KRAttachmentStatus.processing) {
            viewProcessing.setVisibility(View.VISIBLE);
            viewUploaded.setVisibility(View.GONE);
        } else {
            viewProcessing.setVisibility(View.GONE);
            viewUploaded.setVisibility(View.VISIBLE);

            // The thumbnail and play action are set up only when the video URL is non-empty; the
            // image itself comes from getThumbUrl.
            if (attachment.getUrl() != null && !attachment.getUrl().isEmpty()) {
                Picasso
                        .with(getContext())
                        .load(attachment.getThumbUrl())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.classroom)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.classroom)
                        .fit()
                        .centerCrop()
                        .into(thumb);

                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls view(null) only while the message is unviewed, so replaying an
                        // already viewed message skips it.
                        if (!post.isViewed()) {
                            post.view(null);
                        }
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Giving the MIME type lets video players match the intent; if no app
                            // handles it, the exception appears as an error alert wrapped in
                            // KRException.
                            i.setDataAndType(Uri.parse(attachment.getUrl()), "video/mp4");
                            getContext().startActivity(i);
                        } catch (Exception ex) {
                            MessageDialog.showErrorAlert(getContext(),new KRException(ex.getLocalizedMessage()));
                        }
                    }
                });

            } else {
                // Cancelling the pending request stops an earlier thumbnail load on a recycled
                // view from replacing the placeholder later.
                Picasso.with(getContext()).cancelRequest(thumb);
                thumb.setImageResource(R.drawable.classroom);
                // Removing the listener keeps a recycled view from playing a previous message's
                // URL.
                playButton.setOnClickListener(null);
            }
        }

        // stringBuilder must be non-null; it is only tested for emptiness here.
        if (stringBuilder.toString().isEmpty())
            initDateAndReadStatus();
        else
            removeDateAndReadStatus();
    }

    // Private
    private void init() {
        inflate(getContext(), R.layout.view_chat_attach_video, this);

        playButton = findViewById(R.id.btn_attachvideo_play);
        thumb = findViewById(R.id.img_attachvideo_thumb);
        viewUploaded = findViewById(R.id.layout_attachvideo_uploaded);
        viewProcessing = findViewById(R.id.layout_attachvideo_processing);
        btnDownload = findViewById(R.id.btnDownload);

        llDate = findViewById(R.id.llDate);
        imgStatus = findViewById(R.id.imgStatus);
        txtTime = findViewById(R.id.txtTime);
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    /**
     * For the owner, the icon starts as a single check and switches to the double check once the
     * view count reaches 1, so a count of 0 shows ic_check_line and a count of 3 shows
     * ic_checkx_2. Other users see no status icon.
     */
    public void initDateAndReadStatus() {
        llDate.setVisibility(VISIBLE);

        if (post.isOwner()) {
            imgStatus.setVisibility(VISIBLE);

            imgStatus.setImageResource(R.drawable.ic_check_line);
            if (post.getViewsCount() >= 1) {
                imgStatus.setImageResource(R.drawable.ic_checkx_2);
            }
        } else {
            imgStatus.setVisibility(GONE);
        }

        // The message date is shown in 24-hour form.
        txtTime.setText(DateUtil.convertTimeToString24H(getContext(), post.getDate()));
    }

    public void removeDateAndReadStatus() {
        llDate.setVisibility(GONE);
    }

    // Interface
    public interface OnDownloadListener {
        void onDownload();
    }

}

/*
 * Shows a link preview inside a chat message: title, a source line, an optional preview image and
 * an optional description. setMessage rebinds everything each call, setting visibility and colours
 * in both branches so a recycled view keeps nothing from an earlier message. A tap anywhere on the
 * view tries to open the link in an external app and falls back to the in-app WebViewActivity when
 * starting that app throws. Colours depend on whether the current user owns the message.
 */
package co.velvovex.klassroom.views.attachment.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostUrl;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentUrlView extends LinearLayout {

    TextView txtUrlTitle;
    TextView txtUrl;
    TextView description;
    ImageView cover;

    /**
     * Last message bound by setMessage.
     */
    private KRChatMessage post;
    /**
     * Accent block and icon, tinted white for the owner's messages and turquoise otherwise.
     */
    private FrameLayout flFileColor;
    private KRColorImageView imgFileIcon;


    public ChatMessageAttachmentUrlView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentUrlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ChatMessageAttachmentUrlView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    // Public
    public void setMessage(final KRChatMessage post) {
        this.post = post;
        // Expects getUrl() to be non-null, since its fields are read without a check.
        final KRPostUrl url = post.getUrl();

        txtUrlTitle.setText(url.getTitle());
        // Joins the service URL and the localized link label with a bullet, giving "<service> •
        // <label>".
        txtUrl.setText(url.getServiceUrl() + " \u2022 " + getContext().getString(R.string.str_url_link));

        // The image is shown only for a non-null, non-empty URL; GONE also removes the space it
        // would take.
        if (url.getImageUrl() != null && !url.getImageUrl().isEmpty()) {
            cover.setVisibility(View.VISIBLE);
            Picasso
                    .with(getContext())
                    .load(url.getImageUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .into(cover);
        } else {
            cover.setVisibility(View.GONE);
        }
        // Only a null description hides the field; an empty string keeps it visible with no text.
        if (url.getDescription() == null) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
        }
        description.setText(url.getDescription());

        // The listener sits on the whole view, not the image, and replaces any listener from an
        // earlier bind.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // startActivity throws when no app can handle the URI; any exception here sends
                // the link to the in-app web view.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url.getFromUrl()));
                    getContext().startActivity(i);
                } catch (Exception ex) {
                    Intent webViewActivity = new Intent(getContext(), WebViewActivity.class);
                    // The extra keys "api_url" and "title" must match the ones WebViewActivity
                    // reads.
                    webViewActivity.putExtra("api_url", url.getFromUrl());
                    webViewActivity.putExtra("title", url.getTitle());
                    getContext().startActivity(webViewActivity);
                }
            }
        });


        // Both branches set all five colours, which keeps recycled views from mixing owner and
        // non-owner styling.
        if (post.isOwner()){
            txtUrlTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            txtUrl.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            description.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            flFileColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            imgFileIcon.setImgColor(ContextCompat.getColor(getContext(), R.color.white));


        }else {
            txtUrlTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.krTextBlack));
            txtUrl.setTextColor(ContextCompat.getColor(getContext(), R.color.krGrey));
            description.setTextColor(ContextCompat.getColor(getContext(), R.color.krGrey));

            flFileColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krTurquoise));
            imgFileIcon.setImgColor(ContextCompat.getColor(getContext(), R.color.krTurquoise));

        }
    }

    // Private
    private void init() {
        // Inflates into this view and caches the children that setMessage fills in.
        inflate(getContext(), R.layout.view_chat_attach_url, this);

        txtUrlTitle = findViewById(R.id.txtUrlTitle);
        description = findViewById(R.id.txt_attachurl_description);
        txtUrl = findViewById(R.id.txtUrl);
        cover = findViewById(R.id.img_attachurl_picture);

        flFileColor = findViewById(R.id.flFileColor);
        imgFileIcon = findViewById(R.id.imgFileIcon);

    }

}

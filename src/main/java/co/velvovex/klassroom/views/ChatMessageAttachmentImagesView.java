/*
 * Shows up to three image thumbnails from a chat message and a "+N" overlay for any beyond three,
 * and opens MediaGalleryActivity when a tile is tapped. setMessage first hides the second and
 * third tiles and the overlay, then reveals each one only as far as the image count allows, so a
 * reused view keeps no tiles from an earlier message. The gallery receives the whole message
 * serialized to JSON by Gson plus the index of the tapped tile.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.MediaGalleryActivity;
import co.velvovex.klassroom.sdk.model.KRAttachment;
import co.velvovex.klassroom.sdk.model.KRChatMessage;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentImagesView extends LinearLayout {
    FrameLayout overlay;
    TextView count;

    ImageView image1;
    ImageView image2;
    ImageView image3;

    LinearLayout layout2;
    FrameLayout layout3;

    private KRChatMessage post;

    public ChatMessageAttachmentImagesView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentImagesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentImagesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatMessageAttachmentImagesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMessage (final KRChatMessage post) {
        final Context context = getContext();
        this.post = post;

        // Reset to the one-image state before the count decides what to reveal.
        layout2.setVisibility(GONE);
        layout3.setVisibility(GONE);
        count.setVisibility(GONE);
        overlay.setVisibility(GONE);

        // The first tile has no visibility toggle; it is loaded only when at least one image
        // exists.
        if (post.getImages().size() > 0) {
            // Loads the thumbnail URL, not the full image; the same drawable serves as placeholder
            // while loading and as fallback on failure, cropped to fit the view.
            Picasso.with(context).load(((KRAttachment) post.getImages().get(0)).getThumbUrl()).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(image1);
        }

        if (post.getImages().size() > 1) {
            layout2.setVisibility(VISIBLE);
            Picasso.with(context).load(((KRAttachment) post.getImages().get(1)).getThumbUrl()).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(image2);
        }

        if (post.getImages().size() > 2) {
            layout3.setVisibility(VISIBLE);
            Picasso.with(context).load(((KRAttachment) post.getImages().get(2)).getThumbUrl()).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(image3);
        }

        // Example: 7 images show three tiles and "+4" over the third.
        if (post.getImages().size() > 3) {
            overlay.setVisibility(VISIBLE);
            count.setVisibility(VISIBLE);
            count.setText("+" + (post.getImages().size() - 3));
        }

        // One listener serves all three tiles and tells them apart by comparing the clicked view's
        // reference.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                Intent intent = new Intent(context, MediaGalleryActivity.class);
                intent.putExtra("post", gson.toJson(post));
                // The first tile is matched by its ImageView, the others by their container
                // layouts, since those are the views the listener is attached to.
                if (v == image1) {
                    intent.putExtra("item", 0);
                }
                if (v == layout2) {
                    intent.putExtra("item", 1);
                }
                if (v == layout3) {
                    intent.putExtra("item", 2);
                }
                // The context is cast to Activity for the slide-up transition, so this view must
                // be hosted in an Activity context.
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        };

        image1.setOnClickListener(clickListener);
        layout2.setOnClickListener(clickListener);
        layout3.setOnClickListener(clickListener);
    }

    private void init () {

        inflate(getContext(), R.layout.view_post_attach_image, this);

        overlay = (FrameLayout) findViewById(R.id.frm_attachimage_overlay);
        count = (TextView) findViewById(R.id.txt_attachimage_count);
        image1 = (ImageView) findViewById(R.id.img_attachimage_1);
        image2 = (ImageView) findViewById(R.id.img_attachimage_2);
        image3 = (ImageView) findViewById(R.id.img_attachimage_3);
        layout2 = (LinearLayout) findViewById(R.id.lay_attachimage_2);
        layout3 = (FrameLayout) findViewById(R.id.frm_attachimage_3);
    }
}

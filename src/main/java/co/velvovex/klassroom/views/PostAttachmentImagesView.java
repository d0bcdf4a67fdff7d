/*
 * Shows up to three thumbnails of a post's images in a card and opens a gallery screen when one is
 * tapped. Each constructor calls init, which inflates the layout and caches the child views.
 * setPost then hides every optional region, reveals the second slot, the third slot and the "+N"
 * overlay according to the image count, and attaches one shared click listener. The listener
 * serializes the whole post for the gallery activity, so setPost must run before any tap.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.MediaGalleryActivity;
import co.velvovex.klassroom.sdk.model.KRAttachment;
import co.velvovex.klassroom.sdk.model.KRPost;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class PostAttachmentImagesView extends CardView {
    ImageView image1;
    ImageView image2;
    ImageView image3;
    /**
     * layout2 and layout3 wrap the second and third thumbnails; they, not image2 and image3,
     * receive the clicks for those slots.
     */
    LinearLayout layout2;
    FrameLayout layout3;
    /**
     * count and overlay are always switched together and are shown only when there are more than
     * three images.
     */
    TextView count;
    FrameLayout overlay;

    private KRPost post;


    public PostAttachmentImagesView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentImagesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentImagesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void setPost(final KRPost post){
        this.post = post;

        // Everything optional is reset to GONE first, so calling setPost again with a post that
        // has fewer images does not leave old slots visible.
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        count.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);

        // image1 is never hidden; with zero images it is not loaded and keeps whatever drawable it
        // already had.
        if(post.getImages().size() > 0){
            // Picasso loads the thumbnail URL scaled to the view's bounds and centre-cropped,
            // showing the classroom drawable while loading and if the load fails.
            Picasso.with(this.getContext())
                   .load(((KRAttachment) post.getImages().get(0)).getThumbUrl())
                   .fit().centerCrop()
                   .placeholder(R.drawable.classroom)
                   .fit().centerCrop()
                   .error(R.drawable.classroom)
                   .fit().centerCrop()
                   .into(image1);
        }

        if(post.getImages().size() > 1){
            layout2.setVisibility(View.VISIBLE);

            Picasso.with(this.getContext())
                   .load(((KRAttachment) post.getImages().get(1)).getThumbUrl())
                   .fit().centerCrop()
                   .placeholder(R.drawable.classroom)
                   .fit().centerCrop()
                   .error(R.drawable.classroom)
                   .fit().centerCrop()
                   .into(image2);
        }

        if(post.getImages().size() > 2){
            layout3.setVisibility(View.VISIBLE);

            Picasso.with(this.getContext())
                   .load(((KRAttachment) post.getImages().get(2)).getThumbUrl())
                   .fit().centerCrop()
                   .placeholder(R.drawable.classroom)
                   .fit().centerCrop()
                   .error(R.drawable.classroom)
                   .fit().centerCrop()
                   .into(image3);
        }

        if(post.getImages().size() > 3){
            overlay.setVisibility(View.VISIBLE);
            count.setVisibility(View.VISIBLE);
            // The label counts only the images not shown: seven images fill three slots and
            // display "+4".
            count.setText("+" + (post.getImages().size() - 3));
        }

        // One listener serves all three slots and tells them apart by comparing the clicked view
        // with each field.
        View.OnClickListener galleryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson parser = new Gson();

                Intent intent = new Intent(PostAttachmentImagesView.this.getContext(), MediaGalleryActivity.class);
                // The gallery receives the post as a Gson JSON string under "post", and
                // Crashlytics records the post id before the gallery starts.
                intent.putExtra("post", parser.toJson(post));
                Crashlytics.setString("postID", post.getId());

                // The "item" extra is the index 0, 1 or 2 of the tapped slot.
                if(v == image1){
                    intent.putExtra("item", 0);
                }
                if(v == layout2){
                    intent.putExtra("item", 1);
                }
                if(v == layout3){
                    intent.putExtra("item", 2);
                }

                // The context is cast to Activity to apply the slide-up transition, so this view
                // must be inflated with an Activity context or the cast throws ClassCastException.
                PostAttachmentImagesView.this.getContext().startActivity(intent);
                ((Activity)PostAttachmentImagesView.this.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        };

        image1.setOnClickListener(galleryClickListener);
        layout2.setOnClickListener(galleryClickListener);
        layout3.setOnClickListener(galleryClickListener);
    }

    private void init(){
        // Every later method dereferences these fields, so each id looked up below must exist in
        // the inflated layout; findViewById returns null otherwise.
        inflate(getContext(), R.layout.view_post_attach_image, this);

        overlay = (FrameLayout)findViewById(R.id.frm_attachimage_overlay);
        count = (TextView)findViewById(R.id.txt_attachimage_count);

        image1 = (ImageView)findViewById(R.id.img_attachimage_1);
        image2 = (ImageView)findViewById(R.id.img_attachimage_2);
        image3 = (ImageView)findViewById(R.id.img_attachimage_3);
        layout2 = (LinearLayout)findViewById(R.id.lay_attachimage_2);
        layout3 = (FrameLayout)findViewById(R.id.frm_attachimage_3);
    }
}

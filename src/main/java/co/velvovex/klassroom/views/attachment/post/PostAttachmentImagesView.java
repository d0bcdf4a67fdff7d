/*
 * Shows a post's image attachments as a card with up to four thumbnails and a "+N" overlay for any
 * further images, and opens the gallery activity at the tapped image. init() must run first, from
 * every constructor, because setAttachments uses the views it looks up. setAttachments first
 * resets every optional block to hidden, then reveals blocks by image count, reweights the top and
 * lower rows, and wires the tap and download handlers. It can be called again on a reused view,
 * since every visibility it changes is set again.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.MediaGalleryActivity2;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostAttachmentImagesView extends androidx.cardview.widget.CardView {
    /**
     * The list from the last setAttachments call. The gallery tap handler serialises this list to
     * JSON when tapped.
     */
    ArrayList<KRAttachment> images;

    FrameLayout overlay;
    TextView count;
    ImageView image1;
    ImageView image2;
    ImageView image3;
    ImageView image4;
    LinearLayout blockImage2;
    FrameLayout blockImage3;
    FrameLayout blockImage4;

    FrameLayout blockTop;
    Button btnDownload;

    private String klassID;
    /**
     * Called from the download button; the button's tap handler checks it for null, so it may be
     * left unset.
     */
    public PostAttachmentVideoView.OnDownloadListener onDownloadListener;
    private KRKlass klass;

    public PostAttachmentImagesView(@NonNull Context context) {
        super(context);
        init();
    }

    public PostAttachmentImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentImagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * images must be non-null because its size is read before any check; klass may be null, which
     * hides the download button unless showDownload is true.
     */
    public void setAttachments(KRKlass klass, ArrayList<KRAttachment> images, String id, boolean showDownload) {
        this.images = images;
        this.klass = klass;
        this.klassID = klass != null ? klass.getId() : null;

        // Reset first so a view reused for a post with fewer images does not keep blocks, the
        // count or the overlay from an earlier call.
        blockImage2.setVisibility(GONE);
        blockImage3.setVisibility(GONE);
        blockImage4.setVisibility(GONE);
        count.setVisibility(GONE);
        overlay.setVisibility(GONE);

        // With an empty list nothing is loaded into image1, so it keeps whatever drawable it
        // already had.
        if (images.size() > 0) {
            Picasso
                .with(getContext())
                .load(images.get(0).getThumbUrl())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.classroom)
                .fit()
                .centerCrop()
                .error(R.drawable.classroom)
                .fit()
                .centerCrop()
                .into(image1)
            ;
        }

        // Layout weights of the top row (s1) and the lower block (s2): one image gives 150/0, two
        // give 75/75, and three or more give 50/100.
        int s1 = 150;
        int s2 = 0;

        // Each size check builds on the one before, so a list of 3 passes the first three checks
        // and ends with weights 50/100.
        if (images.size() > 1) {
            s1 = 75;
            s2 = 75;
            blockImage2.setVisibility(VISIBLE);

            Picasso
                    .with(getContext())
                    .load(images.get(1).getThumbUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .into(image2)
            ;
        }

        if (images.size() > 2) {
            s1 = 50;
            s2 = 100;
            blockImage3.setVisibility(VISIBLE);

            Picasso
                    .with(getContext())
                    .load(images.get(2).getThumbUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .into(image3)
            ;
        }

        // A fourth image shows its block but leaves the weights from the three-image case.
        if (images.size() > 3) {
            blockImage4.setVisibility(VISIBLE);

            Picasso
                    .with(getContext())
                    .load(images.get(3).getThumbUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .into(image4)
            ;
        }

        // Only images beyond the fourth are counted; for example, 7 images show "+3" over the
        // fourth block.
        if (images.size() > 4) {
            overlay.setVisibility(VISIBLE);
            count.setVisibility(VISIBLE);

            count.setText("+" + (images.size() - 4));
        }

        // New params replace the old ones on every call, so the weights do not pile up across
        // calls.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, s1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, s2);
        // The top margin is copied from the current params because creating new ones would
        // otherwise drop it.
        lp2.topMargin = ((LinearLayout.LayoutParams)blockImage2.getLayoutParams()).topMargin;

        blockTop.setLayoutParams(lp1);
        blockImage2.setLayoutParams(lp2);

        // One listener serves all four targets and tells them apart by identity. image1 is matched
        // by the image view itself, but the others are matched by their blocks.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Gson gson = new Gson();

                Intent intent = new Intent(getContext(), MediaGalleryActivity2.class);

                intent.putExtra("images", gson.toJson(images));
                intent.putExtra("klassID", klassID);
                // The post id is recorded as a Crashlytics custom key at tap time, not at bind
                // time.
                FirebaseCrashlytics.getInstance().setCustomKey("postID", id);

                // The index picks the starting image in the gallery; a view that matches none of
                // these checks sends no "item" extra.
                if (view == image1) {
                    intent.putExtra("item", 0);
                }

                if (view == blockImage2) {
                    intent.putExtra("item", 1);
                }

                if (view == blockImage3) {
                    intent.putExtra("item", 2);
                }

                if (view == blockImage4) {
                    intent.putExtra("item", 3);
                }

                // The Activity cast throws if the view was inflated with a context that is not an
                // Activity.
                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        };

        image1.setOnClickListener(ocl);
        blockImage2.setOnClickListener(ocl);
        blockImage3.setOnClickListener(ocl);
        blockImage4.setOnClickListener(ocl);

        // Hidden when there is no klass, when the klass has been unlocked for members, or when the
        // current member is not a parent. showDownload then forces it visible regardless.
        // Otherwise the button is shown.
        if (this.klass != null) {
            btnDownload.setVisibility(VISIBLE);
            if (this.klass.hasBeenUnlockedForMembers()) {
                btnDownload.setVisibility(GONE);
            }

            if (!this.klass.getMember().isParent()) {
                btnDownload.setVisibility(GONE);
            }
        } else {
            btnDownload.setVisibility(GONE);
        }

        if (showDownload) {
            btnDownload.setVisibility(VISIBLE);
        }

        // The label is formatted with the total image count, including images beyond the four
        // shown.
        btnDownload.setText(getContext().getString(R.string.download_images, images.size()));
        btnDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDownloadListener != null) {
                    onDownloadListener.onDownload();
                }
            }
        });
    }

    /**
     * Binding from a post never forces the download button on, so its visibility comes only from
     * the klass checks.
     */
    public void setPost(KRPost post) {
        this.setAttachments(post.getKlass(), post.getImages(), post.getId(), false);
    }

    /**
     * Inflates the layout into this card and caches its child views; every constructor calls this
     * before any setter.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_image, this);

        overlay = findViewById(R.id.frm_attachimage_overlay);
        count = findViewById(R.id.txt_attachimage_count);
        image1 = findViewById(R.id.img_attachimage_1);
        image2 = findViewById(R.id.img_attachimage_2);
        image3 = findViewById(R.id.img_attachimage_3);
        image4 = findViewById(R.id.img_attachimage_4);
        blockImage2 = findViewById(R.id.blockImage2);
        blockImage3 = findViewById(R.id.blockImage3);
        blockImage4 = findViewById(R.id.blockImage4);
        blockTop = findViewById(R.id.blockTop);
        btnDownload = findViewById(R.id.btnDownload);
    }

    public void setOnDownloadListener(PostAttachmentVideoView.OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    public interface OnDownloadListener {
        void onDownload();
    }
}

/*
 * Shows a post's klassbook cover with a preview button that opens the book preview screen for that
 * book. Each constructor calls init() to inflate the layout and look up the views before setPost
 * can use them. setPost stores the klassbook, loads its cover, sets the button label and attaches
 * the tap handler that reads the stored klassbook.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassbook.KRBookPreviewActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostKlassbook;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.github.florent37.shapeofview.shapes.RoundRectView;
import com.squareup.picasso.Picasso;

public class PostAttachmentKlassbookView extends androidx.cardview.widget.CardView {
    KRPostKlassbook klassbook;

    ImageView image1;
    RoundRectView rrvButton;
    KRTextView txtBtnText;
    public PostAttachmentVideoView.OnDownloadListener onDownloadListener;

    public PostAttachmentKlassbookView(@NonNull Context context) {
        super(context);
        init();
    }

    public PostAttachmentKlassbookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentKlassbookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * post must be non-null. If the post has no klassbook or no cover URL, no load is started and
     * image1 is left as it is.
     */
    public void setPost(KRPost post) {
        klassbook = post.getKlassbook();

        if (klassbook != null && klassbook.getCoverUrl() != null) {
            // centerInside fits the whole cover inside the view without cropping it.
            Picasso
                    .with(getContext())
                    .load(klassbook.getCoverUrl())
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.classroom)
                    .fit()
                    .centerInside()
                    .error(R.drawable.classroom)
                    .fit()
                    .centerInside()
                    .into(image1)
            ;
        }

        // The label is set on every bind, so it does not depend on the layout's default text.
        txtBtnText.setText(getContext().getString(R.string.button_preview));

        // Reads the klassbook field when tapped, so it uses whatever setPost stored last and does
        // nothing if it is null. The context must be an Activity for both casts.
        rrvButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (klassbook == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), KRBookPreviewActivity.class);
                intent.putExtra("bookID", klassbook.getBookID());
                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    /**
     * Inflates the klassbook attachment layout and caches the cover image, the button and its
     * label.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_klassbook, this);

        image1 = findViewById(R.id.img_attachimage_1);
        rrvButton = findViewById(R.id.rrvButton);
        txtBtnText = findViewById(R.id.txtBtnText);
    }

    public void setOnDownloadListener(PostAttachmentVideoView.OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    public interface OnDownloadListener {
        void onDownload();
    }
}

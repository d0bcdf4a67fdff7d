/*
 * Shows a photo thumbnail in a recycler grid, loaded either from a klass attachment or from a
 * local gallery image, with an optional selection mark. Selection takes two steps: setSelectable
 * sets the mode, then initSelectable applies the selected state. A selected photo gets a dark
 * purple overlay and check; an unselected one gets a white check circle. For attachments, a long
 * press asks to save the image, and saveImage finds the uploader, asks AppUtil.verifyKlass and
 * calls KRManageMediaUtil.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.GalleryImage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.github.florent37.shapeofview.shapes.CircleView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhotosViewHolder extends RecyclerView.ViewHolder {

    ImageView imgThumb;
    KRColorImageView imgSelector;
    KRAttachment attachment;
    KRKlass klass;
    FrameLayout flOverlay;
    FrameLayout flCheckBackground;
    CircleView circleViewCheck;
    /**
     * Read by initSelectable, so it must be set before that call to take effect.
     */
    private boolean isSelectable;
    private boolean isSelected;

    public PhotosViewHolder(View itemView) {
        super(itemView);

        imgThumb = itemView.findViewById(R.id.media_imgThumb);
        imgSelector = itemView.findViewById(R.id.imgSelector);
        flOverlay = itemView.findViewById(R.id.flOverlay);
        flCheckBackground = itemView.findViewById(R.id.flCheckBackground);
        circleViewCheck = itemView.findViewById(R.id.circleViewCheck);
    }

    /**
     * Every attachment gets the save-image dialog whatever its type; there is no video branch
     * here. The long-click listener is replaced on each bind so it acts on the current attachment.
     */
    public void initWithAttachment(final KRAttachment attachment, KRKlass theKlass) {
        this.klass = theKlass;
        // The thumbnail is fit and center-cropped, with the classroom drawable used while loading
        // and on error.
        Picasso.with(itemView.getContext())
                .load(attachment.getThumbUrl()).fit().centerCrop()
                .placeholder(R.drawable.classroom).fit().centerCrop()
                .error(R.drawable.classroom).fit().centerCrop()
                .into(imgThumb);
        this.attachment = attachment;
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MessageDialog.showAlertMsg(itemView.getContext(),
                        itemView.getContext().getString(R.string.app_name),
                        itemView.getContext().getString(R.string.str_dialog_content_save_image),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                saveImage();

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                return true;
            }
        });
    }

    /**
     * Loads the thumbnail from the local file path held by the gallery image rather than from a
     * URL.
     */
    public void initWithPhoto(GalleryImage image, KRKlass theKlass) {
        this.klass = theKlass;
        Picasso.with(itemView.getContext())
                .load(new File(image.getDATA())).fit().centerCrop()
                .placeholder(R.drawable.classroom).fit().centerCrop()
                .error(R.drawable.classroom).fit().centerCrop()
                .into(imgThumb);
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    /**
     * Example: after setSelectable(true), initSelectable(false) shows an empty white check circle
     * with no overlay; after setSelectable(false), both the overlay and the check are hidden
     * whatever the argument.
     */
    public void initSelectable(boolean selected) {
        isSelected = selected;
        if (isSelectable) {
            if (selected) {
                setSelected();
            } else {
                setUnselected();
            }
        } else {
            flOverlay.setVisibility(View.GONE);
            circleViewCheck.setVisibility(View.GONE);
        }
    }

    private void setSelected() {
        flOverlay.setVisibility(View.VISIBLE);
        circleViewCheck.setVisibility(View.VISIBLE);
        flCheckBackground.setBackgroundColor(itemView.getResources().getColor(R.color.krPurpleDark));
    }

    private void setUnselected() {
        circleViewCheck.setVisibility(View.VISIBLE);
        flOverlay.setVisibility(View.GONE);
        flCheckBackground.setBackgroundColor(itemView.getResources().getColor(R.color.white));
    }

    /**
     * Does nothing if no attachment has been bound. The Activity is obtained through
     * AppUtil.unwrapContext rather than a direct cast of the view's context.
     */
    private void saveImage() {
        if (attachment != null) {
            Activity activity = AppUtil.unwrapContext(itemView.getContext());
            KRUser user = null;
            // The last post whose attachments contain this id supplies the uploader; otherwise the
            // chat's user is used.
            if (attachment.getKlass() != null && attachment.getKlass().getPosts() != null) {
                for (KRPost post : attachment.getKlass().getPosts().values()) {
                    if (post.getAttachments().containsKey(attachment.getId())) {
                        user = post.getUser();
                    }
                }
            }

            if (user == null && attachment.getChat() != null) {
                user = attachment.getChat().getUser();
            }

            // verifyKlass is told whether the uploader's username equals the signed-in user's,
            // ignoring case; a false result skips the save.
            if (AppUtil.verifyKlass(klass, activity, 1223, "gallery_download_image",
                    user != null &&
                            user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
                final KRAttachment urlAttachment = attachment;

                // The folder is named after the attachment's klass, or gets a fixed name when
                // there is none.
                KRManageMediaUtil.saveImage(activity, urlAttachment,
                        Constants.DOWNLOAD_DIR,
                        urlAttachment.getKlass() != null ? urlAttachment.getKlass().getName() : "Klassly", null);
            }
        }
    }
}

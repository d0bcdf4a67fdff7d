/*
 * Shows one klass attachment as a thumbnail in a sectioned list and offers to save it to the
 * device on long press. initWithAttachment loads the thumbnail and stores the attachment and
 * klass. It then branches on the attachment type, which decides whether the play icon shows and
 * which save routine the confirm button runs. Both save routines find the uploader the same way
 * and ask AppUtil.verifyKlass whether to go ahead. If allowed, they hand the attachment to
 * KRManageMediaUtil with a folder named after the attachment's klass.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MediaViewHolder extends SectionedViewHolder {
    public MediaViewHolder(View itemView) {
        super(itemView);

        imgThumb = itemView.findViewById(R.id.media_imgThumb);
        imgPlay = itemView.findViewById(R.id.media_imgPlay);
        // The play icon starts hidden and is shown only once a bound attachment turns out to be a
        // video.
        imgPlay.setVisibility(View.GONE);
    }

    ImageView imgThumb;
    ImageView imgPlay;
    KRAttachment attachment;
    KRKlass klass;

    /**
     * Must run on every bind because holders are recycled: it resets the play icon and replaces
     * the long-click listener, so the dialog text and save action match the current attachment.
     * The klass argument is kept apart from attachment.getKlass() and is the one passed to
     * verifyKlass.
     */
    public void initWithAttachment(final KRAttachment attachment, KRKlass theKlass) {
        this.klass = theKlass;
        // Picasso sizes the image to the thumbnail view and center-crops it, showing the same
        // classroom drawable while loading and if the load fails.
        Picasso.with(itemView.getContext())
                .load(attachment.getThumbUrl()).fit().centerCrop()
                .placeholder(R.drawable.classroom).fit().centerCrop()
                .error(R.drawable.classroom).fit().centerCrop()
                .into(imgThumb);

        this.attachment = attachment;
        if (attachment.getType() == KRAttachmentType.video) {
            imgPlay.setVisibility(View.VISIBLE);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MessageDialog.showAlertMsg(itemView.getContext(),
                            itemView.getContext().getString(R.string.app_name),
                            itemView.getContext().getString(R.string.str_dialog_content_save_video),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveVideo();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        } else {
            imgPlay.setVisibility(View.GONE);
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
    }

    /**
     * The item view's context is cast to Activity, so this holder must be inflated under an
     * Activity context.
     */
    private void saveVideo() {

        Activity activity = (Activity) itemView.getContext();
        KRUser user = null;
        // Scans every post of the attachment's klass for one whose attachments map contains this
        // attachment id; if several match, the last one visited wins, and the map's iteration
        // order decides which that is.
        if (attachment.getKlass() != null && attachment.getKlass().getPosts() != null) {
            for (KRPost post : attachment.getKlass().getPosts().values()) {
                if (post.getAttachments().containsKey(attachment.getId())) {
                    user = post.getUser();
                }
            }
        }

        // An attachment not found in any post falls back to its chat's user.
        if (user == null && attachment.getChat() != null) {
            user = attachment.getChat().getUser();
        }

        // The last argument is true only when an uploader was found and their username equals the
        // signed-in user's, ignoring case; for example "Ana" and "ana" match. Nothing is saved
        // when verifyKlass returns false.
        if (AppUtil.verifyKlass(klass, activity, 1223, "gallery_download_video",
                user != null &&
                        user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
            final KRAttachment urlAttachment = attachment;
            // saveVideos takes a list, so the single attachment is wrapped in a one-element list.
            ArrayList<KRAttachment> attachments = new ArrayList<>();
            attachments.add(urlAttachment);

            final String folderName;
            if (urlAttachment.getKlass() != null) {
                folderName = urlAttachment.getKlass().getName();
            } else {
                // A fixed folder name is used when the attachment has no klass.
                folderName = "Klassly";
            }
            KRManageMediaUtil.saveVideos(activity,
                    attachments,
                    Constants.DOWNLOAD_DIR,
                    folderName, null);
        }
    }

    /**
     * Uses the same uploader lookup and check as saveVideo but with the image event key, and
     * passes the single attachment straight to saveImage.
     */
    private void saveImage() {
        Activity activity = (Activity) itemView.getContext();
        KRUser user = null;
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

        if (AppUtil.verifyKlass(klass, activity, 1223, "gallery_download_image",
                user != null &&
                        user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
            final KRAttachment urlAttachment = attachment;
            final String folderName;
            if (urlAttachment.getKlass() != null) {
                folderName = urlAttachment.getKlass().getName();
            } else {
                folderName = "Klassly";
            }
            KRManageMediaUtil.saveImage(activity, urlAttachment,
                    Constants.DOWNLOAD_DIR,
                    folderName, null);
        }
    }
}

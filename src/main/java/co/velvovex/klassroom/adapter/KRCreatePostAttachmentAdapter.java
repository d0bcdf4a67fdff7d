/*
 * Shows the attachments of a post being composed, one tile each. It uses two caller-owned lists
 * indexed by the same position: attachments holds the items and thumbattachments holds their
 * thumbnails. A thumbnail can be a Bitmap, a file path, or null, which shows a placeholder. The
 * attachment's type decides whether the edit and play buttons appear and what tapping the
 * thumbnail does. The close, edit and play buttons pass the item at that position to the
 * KRCreatePostAttachmentListener.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRCreatePostAttachmentListener;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostChecklist;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.util.TextUtil;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class KRCreatePostAttachmentAdapter extends RecyclerView.Adapter<KRCreatePostAttachmentAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference, so the caller's changes show up after a notify. thumbattachments must be
     * at least as long as this list, or binding a row fails with an index error.
     */
    private ArrayList<Object> attachments;
    private ArrayList<Object> thumbattachments;
    /**
     * Optional; while it is null, button taps do nothing.
     */
    private KRCreatePostAttachmentListener listener;

    public KRCreatePostAttachmentAdapter(Context context, ArrayList<Object> attachments, ArrayList<Object> thumbattachments) {
        this.context = context;
        this.attachments = attachments;
        this.thumbattachments = thumbattachments;
    }

    public void setListener(KRCreatePostAttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the four views of a tile so onBindViewHolder does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgThumbnail;
        public ImageView imgPlay;
        public ImageView btnEdit;
        public ImageView btnClose;

        public ViewHolder(View itemView) {
            super(itemView);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.column_newpost_imgThumbnail);
            imgPlay = (ImageView) itemView.findViewById(R.id.column_newpost_imgPlay);
            btnEdit = (ImageView) itemView.findViewById(R.id.column_newpost_btnEdit);
            btnClose = (ImageView) itemView.findViewById(R.id.column_newpost_btnClose);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_newpost_attachment, parent, false);

        return new ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Holders are recycled, so the buttons are hidden first and shown again only when the item
        // calls for them; otherwise a previous row's buttons would remain visible.
        holder.btnEdit.setVisibility(View.GONE);
        holder.imgPlay.setVisibility(View.GONE);
        // Tints the close icon black with SRC_ATOP, which keeps the icon's shape.
        holder.btnClose.getDrawable().setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);

        // A Bitmap thumbnail is set directly. Anything else that is not null is treated as a file
        // path.
        if (thumbattachments.get(position) instanceof Bitmap) {
            holder.imgThumbnail.setImageBitmap((Bitmap) thumbattachments.get(position));
        } else {
            if (thumbattachments.get(position) != null) {
                // A thumbnail that is neither a Bitmap nor a String would fail this cast.
                File imgFile = new File((String) thumbattachments.get(position));
                if (imgFile.exists()) {
                    // The placeholder covers the load. A path to a missing file, or a null
                    // thumbnail, shows the placeholder drawable itself.
                    Glide.with(context).load(imgFile).placeholder(R.drawable.classroom).into(holder.imgThumbnail);
                } else {
                    Glide.with(context).load(R.drawable.classroom).placeholder(R.drawable.classroom).into(holder.imgThumbnail);
                }
            } else {
                Glide.with(context).load(R.drawable.classroom).placeholder(R.drawable.classroom).into(holder.imgThumbnail);
            }
        }

        // Cleared so that a recycled holder does not keep the previous item's tap action.
        holder.imgThumbnail.setOnClickListener(null);

        // A KRFile's mime type is compared, ignoring case, with category words. "image" shows
        // edit, "video" shows play, and "document" or "audio" make a tap show the file name.
        if (attachments.get(position) instanceof KRFile) {

            final KRFile file = (KRFile) attachments.get(position);
            if (file.getMimeType().equalsIgnoreCase("image")) {
                holder.btnEdit.setVisibility(View.VISIBLE);
            }
            if (file.getMimeType().equalsIgnoreCase("video")) {
                holder.imgPlay.setVisibility(View.VISIBLE);
            }
            if (file.getMimeType().equalsIgnoreCase("document")) {
                holder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, file.getFileName(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (file.getMimeType().equalsIgnoreCase("audio")) {
                holder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, file.getFileName(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (attachments.get(position) instanceof KRAttachment) {
            // A remote attachment uses its thumbnail URL when it has one. Otherwise it shows an
            // audio icon or a generic file icon, and a tap shows its name and size.
            final KRAttachment attachment = (KRAttachment) attachments.get(position);

            if(attachment.getThumbUrl()!=null){
                Picasso.with(context).load(attachment.getThumbUrl()).fit().centerCrop().placeholder(R.drawable.icon_attach_file).fit().centerCrop().error(R.drawable.icon_attach_file).fit().centerCrop().into(holder.imgThumbnail);
            }
            else {
                if (attachment.getType() == KRAttachmentType.audio) {
                    holder.imgThumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_attach_audio));
                } else {
                    holder.imgThumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_attach_file));
                }
            }
            holder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The size is turned into text by TextUtil.humanReadableByteCount before it is
                    // shown.
                    Toast.makeText(context, attachment.getName() + "\n" + TextUtil.humanReadableByteCount(attachment.getSize(), true), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Events, checklists and polls can be edited, but a poll only while it has no votes. For
        // example, a poll with 3 votes shows no edit button.
        if (attachments.get(position) instanceof KRPostEvent || attachments.get(position) instanceof KRPostPoll || attachments.get(position) instanceof KRPostChecklist) {

            if(attachments.get(position) instanceof KRPostPoll){
                KRPostPoll poll = (KRPostPoll) attachments.get(position);
                if(poll.getTotalVotes()==0){
                    holder.btnEdit.setVisibility(View.VISIBLE);
                }
            }else{
                holder.btnEdit.setVisibility(View.VISIBLE);
            }

        }

        // The position is captured at bind time. The size check avoids an index error if the list
        // has shrunk since this row was bound.
        holder.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if(attachments.size()>position) {
                        listener.removeAttachment(attachments.get(position));
                    }
                }
            }
        });
        // Edit follows the same position capture and size check as close.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if(attachments.size()>position) {
                        listener.editAttachment(attachments.get(position));
                    }
                }
            }
        });

        // Play is only visible for video files, but its tap is wired the same way for every tile.
        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if(attachments.size()>position) {
                        listener.playAttachment(attachments.get(position));
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // Only attachments decides the count; thumbattachments is read at the same positions.
        return attachments.size();
    }

}

/*
 * Shows a chat message's file attachments as file rows. Rows are styled white on transparent for
 * the sender's own message and dark and turquoise for other people's. Tapping a row opens the
 * rewritten URL with ACTION_VIEW and marks the message viewed, and a long press goes to the
 * optional listener. When the message text is empty, the last visible row also shows the send time
 * and, for the owner, a read-status tick. setMax caps the number of rows.
 */
package co.velvovex.klassroom.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;

public class FileMessageAdapter extends RecyclerView.Adapter<FileMessageAdapter.ViewHolder> {
    private Context context;
    private ArrayList<KRAttachment> arrItems;
    private KRChatMessage post;
    /**
     * Only whether this text is empty is read here; it decides which row carries the time.
     */
    SpannableStringBuilder text;
    private View.OnLongClickListener onLongClickListener;

    /**
     * 0 means no cap; see getItemCount.
     */
    private int max;

    public FileMessageAdapter(Context c, ArrayList<KRAttachment> items, KRChatMessage post, SpannableStringBuilder text) {
        this.post = post;
        context = c;
        arrItems = items;
        this.text = text;
    }

    public void setMax(int max) {
        this.max = max;
        notifyDataSetChanged();
    }

    @Override
    public FileMessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attach_file, parent, false);
        return new FileMessageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final KRAttachment attachment = arrItems.get(position);
        holder.txtFileName.setText(attachment.getName());
        holder.txtExtension.setText(attachment.getExension());
        holder.txtSize.setText(TextUtil.humanReadableByteCount(attachment.getSize(), true));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                String url = null;
                // Non-asset URLs are lowercased and ".ext" is replaced with "/name", so
                // ".../ABC.PDF" with name "Notes.pdf" becomes ".../abc/Notes.pdf"; asset URLs are
                // used as they are.
                if (attachment.getUrl() != null && attachment.getUrl().indexOf("/asset/") < 0) {
                    url = attachment.getUrl().toLowerCase().replace("." + attachment.getExension().toLowerCase(), "/" + attachment.getName());
                } else {
                    url = attachment.getUrl();
                }
                if (url != null) {
                    // If no app can open the file, the exception is swallowed, and the only
                    // visible effect of the tap is the view marking below.
                    myIntent.setData(Uri.parse(url));
                    try {
                        view.getContext().startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can view this file type.
                    }
                }

                // The message is marked viewed even when the URL is null or opening failed.
                if (!post.isViewed()) {
                    post.view(null);
                }
            }
        });

        holder.itemView.setOnLongClickListener(view -> {
            if (onLongClickListener != null) {
                onLongClickListener.onLongClick(view);
            }
            // Returning true consumes the long press, so no click follows it even when no listener
            // is set.
            return true;
        });

        // Both branches set the same six properties, so a row's look depends only on who owns the
        // message.
        if (post.isOwner()) {
            holder.txtFileName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.txtExtension.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.txtSize.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.flFileColor.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.background_rounded_card_transparent_white));
            holder.imgFileIcon.setImgColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
        } else {
            holder.txtFileName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.krTextBlack));
            holder.txtExtension.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.krGrey));
            holder.txtSize.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.krGrey));
            holder.flFileColor.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.krTurquoise));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.background_rounded_card_border_grey_1dp));
            holder.imgFileIcon.setImgColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.krTurquoise));
        }

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Only the first row gets the 6dp top margin; other positions reset it to 0 because
        // holders are reused across positions.
        if (position == 0) {
            layoutParams.topMargin = (int) MetricsHelper.dpToPx(6f);
        } else {
            layoutParams.topMargin = 0;
        }

        holder.itemView.setLayoutParams(layoutParams);

        // The time goes on the last visible row when the text is empty. Example: with 4
        // attachments and max 0 it is position 3; with max 2 it is position 1. With max 5 and 3
        // attachments, only the first clause matches, at position 2.
        if ((text.toString().isEmpty() && position == arrItems.size() - 1) || (text.toString().isEmpty() && max != 0 && position == max - 1)) {
            holder.initDateAndReadStatus();
        } else {
            holder.removeDateAndReadStatus();
        }
    }

    @Override
    public int getItemCount() {
        if (max == 0) {
            return arrItems.size();
        } else {
            return Math.min(arrItems.size(), max);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtFileName;
        TextView txtSize;
        TextView txtExtension;
        LinearLayout llDate;
        KRColorImageView imgStatus;
        TextView txtTime;
        FrameLayout flFileColor;
        KRColorImageView imgFileIcon;

        public ViewHolder(View view) {
            super(view);
            txtFileName = view.findViewById(R.id.txt_rowattachfile_name);
            txtSize = view.findViewById(R.id.txt_rowattachfile_size);
            txtExtension = view.findViewById(R.id.txt_rowattachfile_extension);
            llDate = view.findViewById(R.id.llDate);
            imgStatus = view.findViewById(R.id.imgStatus);
            txtTime = view.findViewById(R.id.txtTime);
            flFileColor = view.findViewById(R.id.flFileColor);
            imgFileIcon = view.findViewById(R.id.imgFileIcon);
        }

        /**
         * The owner sees a single check, swapped for a double check once getViewsCount is at least
         * 1. Other people see no status icon and grey time text; the time is the message date
         * formatted as 24-hour.
         */
        public void initDateAndReadStatus() {
            llDate.setVisibility(View.VISIBLE);
            if (post.isOwner()) {
                txtTime.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white_50));
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.ic_check_line);
                if (post.getViewsCount() >= 1) {
                    imgStatus.setImageResource(R.drawable.ic_checkx_2);
                }
            } else {
                imgStatus.setVisibility(View.GONE);
                txtTime.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
            }

            txtTime.setText(DateUtil.convertTimeToString24H(itemView.getContext(), post.getDate()));
        }

        /**
         * Hides the whole date group, including the status icon.
         */
        public void removeDateAndReadStatus() {
            llDate.setVisibility(View.GONE);
        }
    }

    /**
     * The listener can be set after binding, because it is looked up at long-press time.
     */
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}

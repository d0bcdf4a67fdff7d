/*
 * Renders one chat message into a recycled RecyclerView row and wires the row's user actions.
 * initWithMessage is the entry point. It fills the avatar, name, date and read status, builds the
 * styled text through processText, and shows at most one kind of attachment. It then measures the
 * text with StaticLayout to decide where the date sits. Every bind first resets the attachment
 * fields and the attachment container, because the same holder is reused for other messages.
 * Long-pressing opens an options dialog (edit, save media, copy, delete), and results go back to
 * the adapter's owner through OnSelectListener.
 */
package co.velvovex.klassroom.viewholder.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.chat.KRChatViewListActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.chat.KRChatMessageAdapter;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.EmojiUtils;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NoLongClickMovementMethod;
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentAudiosView;
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentDocumentView;
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentImagesView;
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentLocationView;
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentUrlView;
import co.velvovex.klassroom.views.attachment.chat.ChatMessageAttachmentVideoView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.shapeofview.RoundRectView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every public view field is filled by the constructor or by initWithMessage, and each bind
 * overwrites the state left by the previous message. Any view context cast to Activity here
 * requires the row to be inflated with an Activity context.
 */
public class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView imgUserPic;
    public TextView txtUsername;
    public TextView txtMessageDate;
    public TextView txtMessage;
    public LinearLayout viewMessage;
    public LinearLayout layoutAttachment;
    public ChatMessageAttachmentImagesView postAttachmentImageView;
    public ChatMessageAttachmentUrlView postAttachmentUrlView;
    public ChatMessageAttachmentLocationView postAttachmentLocationView;
    public ChatMessageAttachmentVideoView postAttachmentVideoView;
    public ChatMessageAttachmentAudiosView postAttachmentAudioView;
    public ChatMessageAttachmentDocumentView postAttachmentDocumentView;
    public LinearLayout llMessageBubbleContainer;
    public TextView txtViews;
    public ImageView imgViews;
    public LinearLayout viewViews;
    public LinearLayout viewBubble;
    public TextView txtTranslate;
    /**
     * Set from outside and never checked at construction, so each callback site tests it for null
     * before calling.
     */
    public OnSelectListener onSelectListener;
    public TextView txtReadMore;
    /**
     * Holds the message from the latest initWithMessage call. Click listeners, displayOptions and
     * processText read it, so it must be assigned before any of them run.
     */
    private KRChatMessage message;

    private final RoundRectView rrvAttachment;
    private final LinearLayout llTextContainer;
    private final LinearLayout llDateContainer;
    private final KRColorImageView imgReadStatus;
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Looks up the row's child views once. The attachment view fields stay null here and are
     * created anew on each bind.
     */
    public ChatMessageViewHolder(View v) {
        super(v);

        txtUsername = (TextView) v.findViewById(R.id.chat_txtName);
        txtMessage = (TextView) v.findViewById(R.id.chat_txtMessage);
        txtMessageDate = v.findViewById(R.id.chat_txtDate);
        imgUserPic = (CircleImageView) v.findViewById(R.id.chat_imgUser);
        viewMessage = v.findViewById(R.id.chat_viewMessage);
        viewViews = v.findViewById(R.id.viewViews);
        txtViews = v.findViewById(R.id.txtViews);
        imgViews = v.findViewById(R.id.imgViews);
        viewBubble = v.findViewById(R.id.viewBubble);
        txtTranslate = v.findViewById(R.id.txt_rowpost_translate);
        txtReadMore = v.findViewById(R.id.txtReadMore);
        rrvAttachment = v.findViewById(R.id.rrvAttachment);
        llTextContainer = v.findViewById(R.id.llTextContainer);
        llDateContainer = v.findViewById(R.id.llDateContainer);
        imgReadStatus = v.findViewById(R.id.imgReadStatus);

        llMessageBubbleContainer = v.findViewById(R.id.llMessageBubbleContainer);
        layoutAttachment = v.findViewById(R.id.chat_viewAttachment);
    }

    /**
     * Binds one message. isEdit switches the bubble to its edit look and stops attachment
     * long-presses from reaching the bubble. The adapter supplies readMoreCache, the set of
     * message ids already expanded, and updateItem to rebind after expanding.
     */
    public void initWithMessage(final KRChatMessage message, boolean isEdit, KRChatMessageAdapter krChatMessageAdapter) {
        // Must precede processText, which resolves mention names through this.message's chat
        // members and students.
        this.message = message;

        // May be null when the author is no longer in the client's user map. The branches below
        // show the deleted-user label and the default picture in that case.
        final KRUser user = KRClient.getInstance().getUsers().get(message.getUserID());

        txtMessageDate.setText(DateUtil.convertTimeToString24H(itemView.getContext(), message.getDate()));
        SpannableStringBuilder spannableStringBuilder = processText(message.getText());
        txtMessage.setText(spannableStringBuilder);
        // Clears the previous bind's attachment views. isWithoutAttachments later reads these
        // fields to decide the text container's top margin.
        postAttachmentAudioView = null;
        postAttachmentVideoView = null;
        postAttachmentDocumentView = null;
        postAttachmentImageView = null;
        postAttachmentLocationView = null;
        postAttachmentUrlView = null;

        viewMessage.setVisibility(View.VISIBLE);

        // Avatar and name appear only for other people's messages in group chats, or when the
        // message has no chat. One-to-one chats never show them.
        if (message.getChat() == null || message.getChat().isGroupChat()) {
            if (message.isOwner()) {

                imgUserPic.setVisibility(View.GONE);
                txtUsername.setVisibility(View.GONE);
            } else {
                imgUserPic.setVisibility(View.VISIBLE);
                txtUsername.setVisibility(View.VISIBLE);

                if (user != null) {
                    txtUsername.setText(user.getName());
                    Picasso.with(itemView.getContext()).load(user.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().error(R.drawable.img_profile).centerCrop().fit().into(imgUserPic);
                } else {
                    txtUsername.setText(R.string.str_user_deleted);
                    Picasso.with(itemView.getContext()).load(R.drawable.img_profile).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().error(R.drawable.img_profile).centerCrop().fit().into(imgUserPic);
                }
            }
        } else {

            imgUserPic.setVisibility(View.GONE);
            txtUsername.setVisibility(View.GONE);
        }

        // Only the sender sees the views row and read icon. The single check is replaced by the
        // double check once anyone has viewed the message.
        if (message.isOwner()) {
            viewViews.setVisibility(View.VISIBLE);
            imgReadStatus.setVisibility(View.VISIBLE);
            imgReadStatus.setImageResource(R.drawable.ic_check_line);

            if (message.getChat() != null && message.getChat().isGroupChat()) {
                if (message.getViewsCount() > 0) {
                    imgViews.setVisibility(View.VISIBLE);

                    // The second format argument is max(member count, viewsCount), so it is never
                    // below the first. With 5 members and 3 views the arguments are 3 and 5; with
                    // 2 members and 3 views they are 3 and 3.
                    txtViews.setText(itemView.getContext().getString(R.string.str_label_seenby, message.getViewsCount(), Math.max(message.getChat().getMembers().size(), message.getViewsCount())).toLowerCase());

                    imgReadStatus.setImageResource(R.drawable.ic_checkx_2);
                } else {
                    imgViews.setVisibility(View.GONE);

                    txtViews.setText(itemView.getContext().getString(R.string.str_label_unseen).toLowerCase());
                }
            } else {

                // Outside group chats a single view is enough to count as seen.
                if (message.getViewsCount() >= 1) {
                    imgReadStatus.setImageResource(R.drawable.ic_checkx_2);
                    imgViews.setVisibility(View.VISIBLE);

                    txtViews.setText(itemView.getContext().getString(R.string.str_label_seen).toLowerCase());
                } else {
                    imgViews.setVisibility(View.GONE);

                    txtViews.setText(itemView.getContext().getString(R.string.str_label_unseen).toLowerCase());
                }
            }
        } else {

            viewViews.setVisibility(View.GONE);
        }

        viewViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionView();
            }
        });

        // Drops views added by an earlier bind of this recycled holder before any attachment is
        // added.
        layoutAttachment.removeAllViews();

        rrvAttachment.setVisibility(View.GONE);
        // The cast requires layoutAttachment's parent to be a FrameLayout. Width and height start
        // at WRAP_CONTENT, and each attachment branch below overrides them.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;

        layoutAttachment.setLayoutParams(params);

        boolean hasRR = false;
        boolean withoutText = false;

        // The bubble's tail side gets the tighter 8dp corner: bottom-right for the sender,
        // bottom-left for others. The URL branch later resets both to 8dp.
        if (message.isOwner()) {
            rrvAttachment.setBottomLeftRadiusDp(16);
            rrvAttachment.setBottomRightRadiusDp(8);
        } else {
            rrvAttachment.setBottomLeftRadiusDp(8);
            rrvAttachment.setBottomRightRadiusDp(16);
        }

        // The branches are exclusive and checked in this order: videos, images, audios, documents,
        // location, URL. A message carrying several kinds shows only the first match.
        if (message.getVideos().size() > 0) {
            rrvAttachment.setVisibility(View.VISIBLE);

            boolean isMultiple = false;

            // One video view per attachment is stacked vertically, each 250dp tall. Tapping
            // download on any of them saves all of the message's videos.
            for (KRAttachment attachment : message.getVideos()) {
                postAttachmentVideoView = new ChatMessageAttachmentVideoView(itemView.getContext());
                postAttachmentVideoView.setMessage(message, attachment, spannableStringBuilder);
                postAttachmentVideoView.setOnDownloadListener(new ChatMessageAttachmentVideoView.OnDownloadListener() {
                    @Override
                    public void onDownload() {
                        downloadVideo(message);
                    }
                });

                layoutAttachment.addView(postAttachmentVideoView);

                LinearLayout.LayoutParams attachmentParams = (LinearLayout.LayoutParams) postAttachmentVideoView.getLayoutParams();

                // Gives every video after the first a gap of 10 density-scaled pixels.
                if (isMultiple) {
                    attachmentParams.topMargin = (int) (AppUtil.getDensity((Activity) itemView.getContext()) * 10);
                }

                attachmentParams.height = MetricsHelper.dpToPx(250);
                postAttachmentVideoView.setLayoutParams(attachmentParams);

                postAttachmentVideoView.setOnLongClickListener(view -> {
                    if (!isEdit) {
                        viewBubble.performLongClick();
                    }

                    return true;
                });

                isMultiple = true;
            }

            params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
            params.width = MetricsHelper.dpToPx(250);

            // The container height is fixed to 250dp only for exactly one video. Several stacked
            // videos need the height to wrap.
            if (message.getVideos().size() == 1) {
                params.height = MetricsHelper.dpToPx(250);
                withoutText = true;
            }

            layoutAttachment.setLayoutParams(params);

            // hasRR is set only for video, image and URL attachments. It makes the text be
            // measured against the attachment width rather than the bubble width.
            hasRR = true;
        } else if (message.getImages().size() > 0) {
            postAttachmentImageView = new ChatMessageAttachmentImagesView(itemView.getContext());
            rrvAttachment.setVisibility(View.VISIBLE);

            layoutAttachment.addView(postAttachmentImageView);
            postAttachmentImageView.setMessage(message, spannableStringBuilder);

            params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
            params.width = MetricsHelper.dpToPx(250);
            params.height = MetricsHelper.dpToPx(250);

            layoutAttachment.setLayoutParams(params);

            // withoutText is true only for exactly one image. Several images still get the fixed
            // 250x250dp container.
            withoutText = message.getImages().size() == 1;

            postAttachmentImageView.setOnLongClickListener(view -> {
                if (!isEdit) {
                    viewBubble.performLongClick();
                }

                return true;
            });

            hasRR = true;
        } else if (message.getAudios().size() > 0) {
            postAttachmentAudioView = new ChatMessageAttachmentAudiosView(itemView.getContext());
            rrvAttachment.setVisibility(View.VISIBLE);

            layoutAttachment.addView(postAttachmentAudioView);
            postAttachmentAudioView.setMessage(message, spannableStringBuilder);

            params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
            params.width = MetricsHelper.dpToPx(250);

            layoutAttachment.setLayoutParams(params);

            postAttachmentAudioView.setOnLongClickListener(view -> {
                if (!isEdit) {
                    viewBubble.performLongClick();
                }

                return true;
            });
        } else if (message.getDocuments().size() > 0) {
            postAttachmentDocumentView = new ChatMessageAttachmentDocumentView(itemView.getContext());
            // Documents fill the container's width, and the container in turn matches its parent.
            LinearLayout.LayoutParams documentParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            postAttachmentDocumentView.setLayoutParams(documentParams);

            rrvAttachment.setVisibility(View.VISIBLE);

            layoutAttachment.addView(postAttachmentDocumentView);
            postAttachmentDocumentView.setMessage(message, spannableStringBuilder);

            params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;

            layoutAttachment.setLayoutParams(params);

            postAttachmentDocumentView.setOnLongClickListener(view -> {
                if (!isEdit) {
                    viewBubble.performLongClick();
                }
                return true;
            });
        } else if (message.getLocation() != null) {
            postAttachmentLocationView = new ChatMessageAttachmentLocationView(itemView.getContext());
            rrvAttachment.setVisibility(View.VISIBLE);

            layoutAttachment.addView(postAttachmentLocationView);
            postAttachmentLocationView.setMessage(message);

            params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = MetricsHelper.dpToPx(256);

            layoutAttachment.setLayoutParams(params);

            postAttachmentLocationView.setOnLongClickListener(view -> {
                if (!isEdit) {
                    viewBubble.performLongClick();
                }

                return true;
            });
        } else if (message.getUrl() != null) {
            postAttachmentUrlView = new ChatMessageAttachmentUrlView(itemView.getContext());

            rrvAttachment.setVisibility(View.VISIBLE);

            layoutAttachment.addView(postAttachmentUrlView);
            postAttachmentUrlView.setMessage(message);

            params = (FrameLayout.LayoutParams) layoutAttachment.getLayoutParams();
            params.width = MetricsHelper.dpToPx(250);

            layoutAttachment.setLayoutParams(params);

            rrvAttachment.setBottomLeftRadiusDp(8);
            rrvAttachment.setBottomRightRadiusDp(8);

            postAttachmentUrlView.setOnLongClickListener(view -> {
                if (!isEdit) {
                    viewBubble.performLongClick();
                }

                return true;
            });

            hasRR = true;
        }

        // The label names the current user's post language, taken from KRLanguage.
        if (!this.message.canTranslate()) {
            txtTranslate.setVisibility(View.GONE);
        } else {
            txtTranslate.setText(itemView.getContext().getString(R.string.str_label_translate, KRLanguage.language(KRClient.getInstance().getUser().getPostLanguage())));
            txtTranslate.setVisibility(View.VISIBLE);
            txtTranslate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog closes on both the success and the error callback. The
                    // listener hears about the translation only on success.
                    ProgressDlg.showProcess(itemView.getContext(), "");
                    ChatMessageViewHolder.this.message.translate(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            if (onSelectListener != null) {
                                onSelectListener.onTranslate(ChatMessageViewHolder.this.message);
                            }

                            ProgressDlg.closeprocess(itemView.getContext());
                        }

                        @Override
                        public void onError(KRException exception) {
                            ProgressDlg.closeprocess(itemView.getContext());
                        }
                    });
                }
            });
        }

        // Text of 200 or more characters is cut unless this message id is already in the adapter's
        // expanded set. For example, 250 characters become the first 200 plus "...", 203 in all.
        if (spannableStringBuilder.length() >= 200 && !krChatMessageAdapter.readMoreCache.contains(message.getId())) {
            txtReadMore.setVisibility(View.VISIBLE);

            // delete works on the same builder, so the shortened text is also what the layout
            // measurement and emoji checks below see.
            spannableStringBuilder = spannableStringBuilder.delete(200, spannableStringBuilder.length());
            spannableStringBuilder.append("...");

            txtMessage.setText(spannableStringBuilder);
        } else {
            txtReadMore.setVisibility(View.GONE);
        }

        txtReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the expansion and rebinds the row. On the next initWithMessage the cache
                // check fails, so the full text is shown.
                krChatMessageAdapter.readMoreCache.add(message.getId());
                krChatMessageAdapter.updateItem(message);
            }
        });

        // The width the text can wrap in is the relevant layout-param width minus 8dp padding on
        // each side.
        int availableWidth;

        if (hasRR) {
            availableWidth = layoutAttachment.getLayoutParams().width - (2 * MetricsHelper.dpToPx(8));
        } else {
            availableWidth = llMessageBubbleContainer.getLayoutParams().width - (2 * MetricsHelper.dpToPx(8));
        }

        // Get the bounds of the text
        StaticLayout textLayout = new StaticLayout(spannableStringBuilder, txtMessage.getPaint(), availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        StaticLayout dateLayout = new StaticLayout(txtMessageDate.getText(), txtMessageDate.getPaint(), availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        // The date's used width is the right edge of its last line, plus 19dp for the read-status
        // icon beside it.
        float dateWithStatusWidth = dateLayout.getLineRight(dateLayout.getLineCount() - 1);
        dateWithStatusWidth += MetricsHelper.dpToPx(19);

        LinearLayout.LayoutParams lpDate = (LinearLayout.LayoutParams) llDateContainer.getLayoutParams();
        lpDate.topMargin = MetricsHelper.dpToPx(6);

        // For wrapped text, the free space on the first and last lines decides the date's
        // placement. For example, with a 600px layout width, a last line ending at 300px and a
        // date taking 150px, lastLineSpace is 300. If the first line is nearly full (space under
        // 150) and no translate link shows, the date is pulled up 15dp into the last line's empty
        // end.
        if (textLayout.getLineCount() > 1) {
            float firstLineSpace = textLayout.getWidth() - textLayout.getLineRight(0);
            float lastLineSpace = textLayout.getWidth() - textLayout.getLineRight(textLayout.getLineCount() - 1);

            llTextContainer.setOrientation(LinearLayout.VERTICAL);

            if (lastLineSpace > dateWithStatusWidth && firstLineSpace < dateWithStatusWidth && txtTranslate.getVisibility() != View.VISIBLE) {
                lpDate.topMargin = -MetricsHelper.dpToPx(15);
            } else {
                lpDate.topMargin = -MetricsHelper.dpToPx(1);
            }
        } else {
            // A single line sits beside the date horizontally, unless the translate link needs the
            // vertical stack.
            if (txtTranslate.getVisibility() == View.VISIBLE) {
                llTextContainer.setOrientation(LinearLayout.VERTICAL);
                lpDate.topMargin = -MetricsHelper.dpToPx(2);
            } else {
                llTextContainer.setOrientation(LinearLayout.HORIZONTAL);
            }
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) txtMessage.getLayoutParams();

        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // With a measured attachment width, the text view height is fixed to StaticLayout's height
        // at that width, so it wraps to the attachment rather than the bubble.
        if (hasRR && !spannableStringBuilder.toString().isEmpty()) {
            int currentAvailableWidth = layoutAttachment.getLayoutParams().width - (2 * MetricsHelper.dpToPx(8));

            StaticLayout staticLayout = new StaticLayout(spannableStringBuilder, txtMessage.getPaint(), currentAvailableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
            lp.height = staticLayout.getHeight();
        }

        txtMessage.setLayoutParams(lp);

        rrvAttachment.setBorderWidthDp(0);
        rrvAttachment.setBorderColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));

        if (withoutText && !spannableStringBuilder.toString().isEmpty()) {
            rrvAttachment.setBorderWidthDp(8);
        } else if (spannableStringBuilder.toString().isEmpty()) {
            rrvAttachment.setBorderWidthDp(8);
        } else if (!spannableStringBuilder.toString().isEmpty()) {
            rrvAttachment.setBorderWidthDp(8);
        }

        // Hides the text container when the (possibly truncated) text is empty, so attachment-only
        // messages show no empty text row.
        setMessageDateAndReadStatus(message, spannableStringBuilder);

        LinearLayout.LayoutParams lpTextContainer = (LinearLayout.LayoutParams) llTextContainer.getLayoutParams();
        lpTextContainer.topMargin = 0;

        // Only plain-text messages get the 8dp top margin. Attachment rows start the text directly
        // under the attachment.
        if (isWithoutAttachments()) {
            lpTextContainer.topMargin = MetricsHelper.dpToPx(8);
        }

        // Runs after the layout steps because, outside edit mode, handleEmojisInMessage changes
        // text size, bubble background and date styling.
        setEditMode(isEdit, user, spannableStringBuilder);

        // Any emoji forces the vertical stack and a 2dp date margin, overriding the placement
        // chosen from the measured line widths above.
        if (EmojiUtils.containsEmoji(spannableStringBuilder.toString())) {
            llTextContainer.setOrientation(LinearLayout.VERTICAL);
            lpDate.topMargin = MetricsHelper.dpToPx(2);
        }

        // lpTextContainer and lpDate were only mutated until now. Setting them here applies all of
        // those changes at once.
        llTextContainer.setLayoutParams(lpTextContainer);
        llDateContainer.setLayoutParams(lpDate);
    }

    /**
     * In edit mode only the background and colors change. Outside it the method also applies emoji
     * styling, owner or other colors, and the click and long-click handlers.
     */
    private void setEditMode(boolean hasEditMode,
                             KRUser user,
                             SpannableStringBuilder spannableStringBuilder) {

        if (hasEditMode) {
            viewBubble.setBackgroundResource(R.drawable.background_comment_edit);
            txtMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krTextBlack));
            txtMessage.setLinkTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
        } else {
            // Disable Edit

            handleEmojisInMessage(spannableStringBuilder);

            // White text is used only for the sender's own messages with a known author, matching
            // the gradient bubble set by setViewBubbleBackground.
            if (user != null && message.isOwner()) {

                txtMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                txtMessage.setLinkTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            } else {
                txtMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
                txtMessage.setLinkTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
            }

            // A long-press on the bubble opens the options dialog. Attachment views and the text
            // view forward their long-presses here.
            viewBubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    displayOptions(message);
                    return true;
                }
            });

            viewBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showViews();
                }
            });

            // Forwards text long-presses to the bubble. NoLongClickMovementMethod keeps link
            // clicks working in the text.
            txtMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    viewBubble.performLongClick();
                    return true;
                }
            });

            txtMessage.setMovementMethod(NoLongClickMovementMethod.getInstance());
        }
    }

    /**
     * Emoji-only text drops the bubble and grows the font as the UTF-16 length shrinks. Length
     * under 3 (for example one surrogate-pair emoji) gives 64sp, under 5 gives 48sp, under 7 gives
     * 32sp. Longer emoji-only text keeps a normal bubble at 18sp. Other text uses 14sp.
     */
    private void handleEmojisInMessage(SpannableStringBuilder spannableStringBuilder) {
        if (EmojiUtils.isContainsOnlyEmojis(spannableStringBuilder.toString())) {

            txtTranslate.setVisibility(View.GONE);

            // Emoji-only rows have no bubble behind them, so the date gets its own padded pill
            // background.
            llDateContainer.setPadding(
                    MetricsHelper.dpToPx(7),
                    MetricsHelper.dpToPx(3),
                    MetricsHelper.dpToPx(7),
                    MetricsHelper.dpToPx(3));

            llDateContainer.setBackgroundResource(R.drawable.background_chat_time);

            if (spannableStringBuilder.toString().length() < 3) {
                viewBubble.setBackgroundResource(R.color.transparent);
                txtMessage.setTextSize(64);
            } else if (spannableStringBuilder.toString().length() < 5) {
                viewBubble.setBackgroundResource(R.color.transparent);
                txtMessage.setTextSize(48);
            } else if (spannableStringBuilder.toString().length() < 7) {
                viewBubble.setBackgroundResource(R.color.transparent);
                txtMessage.setTextSize(32);
            } else {
                // Long emoji runs return to a normal bubble, so the date's pill background and
                // padding are removed again.
                llDateContainer.setBackgroundResource(R.color.transparent);
                setViewBubbleBackground(message.isOwner());
                llDateContainer.setPadding(0, 0, 0, 0);
                txtMessage.setTextSize(18);
            }

        } else {
            setViewBubbleBackground(message.isOwner());

            llDateContainer.setBackgroundResource(R.color.transparent);
            llDateContainer.setPadding(0, 0, 0, 0);
            txtMessage.setTextSize(14);
        }
    }

    private void setViewBubbleBackground(boolean isOwner) {
        if (isOwner) {
            viewBubble.setBackgroundResource(R.drawable.background_gradient_purpure_blue);
        } else {
            viewBubble.setBackgroundResource(R.drawable.button_white_round_corners_4dp);
        }
    }

    /**
     * True only when no attachment branch ran on this bind. That depends on initWithMessage
     * nulling all six fields first.
     */
    private boolean isWithoutAttachments() {
        return postAttachmentAudioView == null &&
                postAttachmentVideoView == null &&
                postAttachmentDocumentView == null &&
                postAttachmentImageView == null &&
                postAttachmentLocationView == null &&
                postAttachmentUrlView == null;
    }

    /**
     * Only toggles the text container's visibility by whether the text is empty. The message
     * argument is not read.
     */
    private void setMessageDateAndReadStatus(KRChatMessage message, SpannableStringBuilder spannableStringBuilder) {
        if (spannableStringBuilder.toString().isEmpty()) {
            llTextContainer.setVisibility(View.GONE);
        } else {
            llTextContainer.setVisibility(View.VISIBLE);
        }
    }

    private SpannableStringBuilder processText(String totalText) {
        String regex = "<(.*?)>"; // <> <user_id|mention>
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(totalText);
        StringBuffer sb = new StringBuffer();
        SpannableStringBuilder sp = new SpannableStringBuilder();

        while (m.find()) {

            int start = m.start();
            int end = m.end();

            // Clearing sb on each match means appendReplacement writes only the text since the
            // previous match plus this replacement. That chunk is then appended to sp.
            sb.setLength(0);

            String foundText = m.group();
            boolean isURLLink = true;

            String s = foundText.replace("<", "").replace(">", "");
            String[] parts = s.split("\\|");

            // Three or more parts, such as "<a|b|c>", are not mentions and fall through to the
            // link handling.
            if (parts.length == 2) {
                isURLLink = false;
                String userId = parts[0];
                String username = "@" + parts[1];

                // The name embedded in the token is kept unless the chat's klass lists the id as a
                // member (user name) or a student (full name). Members are checked first.
                if (message.getChat() != null && message.getChat().getKlass().getMembers().containsKey(userId)) {
                    username = "@" + message.getChat().getKlass().getMembers().get(userId).getUser().getName();
                } else if (message.getChat() != null && message.getChat().getKlass().getStudents().containsKey(userId)) {
                    username = "@" + message.getChat().getKlass().getStudents().get(userId).getFullName();
                }

                s = username;
            }

            // quoteReplacement keeps "$" or "\" in names from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
            sp.append(sb.toString());

            // The replacement is the last thing appended to sp, so its span starts at sp's length
            // minus s's length. In "Hi @Sam", that is 7 - 4 = 3.
            final int spanStart = sp.length() - s.length();

            sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary)), spanStart, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (isURLLink) {
                String url = (s.indexOf("http") != 0 ? "http://" : "") + s;

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        // If no app handles the ACTION_VIEW intent, startActivity throws, and the
                        // link opens in the in-app WebViewActivity instead.
                        try {

                            // Opened with the system handler
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            itemView.getContext().startActivity(i);
                        } catch (Exception ex) {

                            // Opened in WebView
                            Intent intent = new Intent(itemView.getContext(), WebViewActivity.class);

                            intent.putExtra("api_url", url);
                            intent.putExtra("title", itemView.getContext().getString(R.string.str_title_opened_link));

                            itemView.getContext().startActivity(intent);
                        }
                    }
                };

                sp.setSpan(clickableSpan, spanStart, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Appends the text after the last match, or the whole text when nothing matched.
        sb.setLength(0);
        m.appendTail(sb);
        sp.append(sb.toString());

        return sp;
    }

    /**
     * For the sender, a bubble tap toggles the views row and notifies onShowView. Taps on others'
     * messages do nothing.
     */
    public void showViews() {
        if (message.isOwner()) {
            if (viewViews.getVisibility() == View.GONE) {
                viewViews.setVisibility(View.VISIBLE);
            } else {
                viewViews.setVisibility(View.GONE);
            }

            if (onSelectListener != null) {
                onSelectListener.onShowView(message);
            }
        }
    }

    /**
     * Opens the viewer list for the sender's own message. It needs a non-null chat for the klass
     * id and an Activity context for the slide-up transition.
     */
    public void actionView() {
        if (message.isOwner()) {
            Intent intent = new Intent(itemView.getContext(), KRChatViewListActivity.class);
            intent.putExtra("klassID", message.getChat().getKlassID());
            intent.putExtra("chatID", message.getChatID());
            intent.putExtra("messageID", message.getId());

            itemView.getContext().startActivity(intent);
            ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    private void displayOptions(final KRChatMessage message) {
        // The dialog appears only if at least one option could be offered. Otherwise the
        // long-press is consumed silently.
        if (message.canEdit() || message.canDelete() ||
                !message.getAttachments().isEmpty() || !message.getText().isEmpty()) {
            final ArrayList<DialogOptionsItem> options = new ArrayList<>();

            if (message.canEdit()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_message), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (onSelectListener != null) {
                            onSelectListener.onSelect(message);
                        }
                    }
                }));
            }

            if (message.getImages().size() > 0) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_images), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        downloadImage(message);
                    }
                }));
            }

            if (message.getVideos().size() > 0) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_videos), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        downloadVideo(message);
                    }
                }));
            }

            if (message.getAudios().size() > 0) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_audios), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        downloadAudio(message);
                    }
                }));
            }

            if (!message.getText().isEmpty()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_copy_text), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Copies the text after mention resolution, so the clipboard gets "@Name"
                        // rather than the raw bracket tokens.
                        SpannableStringBuilder spannableStringBuilder = processText(message.getText());

                        AppUtil.copyToClipBoard(itemView.getContext(), spannableStringBuilder.toString());
                    }
                }));
            }

            // Only the sender gets the combined copy of text and attachments, and only when there
            // are attachments or a location.
            if ((!message.getAttachments().isEmpty() || message.getLocation() != null)
                    && message.isOwner()) {

                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_copy_text_attachments), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        SpannableStringBuilder spannableStringBuilder = processText(message.getText());

                        AppUtil.copyToClipBoardMessage(itemView.getContext(), spannableStringBuilder.toString(), message);
                    }
                }));
            }

            if (message.canDelete()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_message), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(
                                itemView.getContext(),
                                itemView.getContext().getString(R.string.str_dialog_title_delete_message),
                                itemView.getContext().getString(R.string.str_dialog_content_delete_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // After confirmation the delete goes through the message's
                                        // chat. On success the listener receives onSelect(null);
                                        // errors are shown in an alert.
                                        message.getChat().deleteMessage(message.getId(), new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if (onSelectListener != null) {
                                                    onSelectListener.onSelect(null);
                                                }
                                            }

                                            @Override
                                            public void onError(KRException exception) {
                                                MessageDialog.showErrorAlert(itemView.getContext(), exception);
                                            }
                                        });
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                    }
                }));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());

            builder.setTitle(R.string.str_dialog_options_title);
            // Options were added in display order, so the adapter's selectedIndex maps directly
            // into the same list.
            builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(), options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int selectedIndex) {
                    DialogOptionsItem item = options.get(selectedIndex);

                    if (item.clickListener != null) {
                        item.clickListener.onClick();
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * The save helpers below need an Activity context and a non-null chat, whose name is passed
     * with Constants.DOWNLOAD_DIR.
     */
    private void downloadImage(final KRChatMessage message) {
        KRManageMediaUtil.saveImages((Activity) itemView.getContext(), message.getImages(), Constants.DOWNLOAD_DIR, message.getChat().getName(), null);
    }

    private void downloadVideo(final KRChatMessage message) {
        KRManageMediaUtil.saveVideos((Activity) itemView.getContext(), message.getVideos(), Constants.DOWNLOAD_DIR, message.getChat().getName(), null);
    }

    private void downloadAudio(final KRChatMessage message) {
        KRManageMediaUtil.saveAudios((Activity) itemView.getContext(), message.getAudios(), Constants.DOWNLOAD_DIR, message.getChat().getName(), null);
    }

    /**
     * Despite its parameter name, this only shows or hides the views row.
     */
    public void displayDate(boolean displayDate) {
        viewViews.setVisibility(displayDate ? View.VISIBLE : View.GONE);
    }

    /**
     * onSelect carries a message to edit, or null after a delete. onShowView reports a bubble tap
     * on the sender's message. onTranslate reports a finished translation.
     */
    public interface OnSelectListener {
        void onSelect(KRChatMessage message);

        void onShowView(KRChatMessage message);

        void onTranslate(KRChatMessage message);
    }
}

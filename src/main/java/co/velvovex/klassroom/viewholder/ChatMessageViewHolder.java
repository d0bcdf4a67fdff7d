/*
 * Binds one chat message into a list row: its text with highlighted mentions and links, the
 * sender's name and photo for other people's messages in group chats, a seen/unseen row for the
 * user's own messages, at most one attachment view, an optional translate action, and an inline
 * editor when edit mode is requested. initWithMessage must run first, because it stores the
 * message that processText, every click handler, showViews and actionView read. Outcomes go
 * outward through OnSelectListener rather than changing list data here. A long press opens an
 * options dialog to edit, delete or save image, video and audio attachments into a per-chat
 * download folder on a background task.
 */
package co.velvovex.klassroom.viewholder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRChatViewListActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRAttachment;
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.sdk.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.ChatMessageAttachmentAudioView;
import co.velvovex.klassroom.views.ChatMessageAttachmentDocumentView;
import co.velvovex.klassroom.views.ChatMessageAttachmentImagesView;
import co.velvovex.klassroom.views.MessageDialog;
import co.velvovex.klassroom.views.ProgressDlg;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One holder is reused across many messages, so each bind resets every visibility and listener it
 * touches instead of relying on the previous state.
 */
public class ChatMessageViewHolder extends SectionViewHolder {
    /**
     * Set on every initWithMessage call and null before the first one. The anonymous listeners
     * read this field, so after a rebind they act on the newest message.
     */
    private KRChatMessage message;
    public TextView txtUsername;
    public TextView txtMessage;
    public TextView txtMessageDate;
    public CircleImageView imgUserPic;
    public LinearLayout viewMessage;
    public LinearLayout viewEdit;
    public TextView btnCancel;
    public TextView btnUpdate;
    public TextView txtEditMessage;
    public LinearLayout viewViews;
    public TextView txtViews;
    public ImageView imgViews;
    public LinearLayout viewBubble;
    public TextView txtTranslate;
    public FrameLayout layoutAttachment;
    /**
     * Each attachment view is created once per holder in the constructor and re-added on each
     * bind, so there is one instance of each type per row.
     */
    public co.velvovex.klassroom.views.ChatMessageAttachmentLocationView postAttachmentLocationView;
    public co.velvovex.klassroom.views.ChatMessageAttachmentUrlView postAttachmentUrlView;
    public co.velvovex.klassroom.views.ChatMessageAttachmentVideoView postAttachmentVideoView;
    public co.velvovex.klassroom.views.ChatMessageAttachmentAudioView postAttachmentAudioView;
    public ChatMessageAttachmentDocumentView postAttachmentDocumentView;
    public ChatMessageAttachmentImagesView postAttachmentImageView;

    /**
     * The holder's only way to report user actions; the receiver decides how the list reacts.
     */
    public interface OnSelectListener {
        /**
         * Receives the message when Edit is chosen, and null after Cancel, a successful update or
         * a successful delete.
         */
        void onSelect(KRChatMessage message);

        /**
         * Called after the owner taps the bubble and the seen row has just been toggled.
         */
        void onShowView(KRChatMessage message);

        /**
         * Called only when translation succeeds, before the progress dialog is closed.
         */
        void onTranslate(KRChatMessage message);
    }

    /**
     * May stay null; every call site checks it before calling.
     */
    public OnSelectListener onSelectListener;

    /**
     * Looks up the row's child views by id and builds the attachment views with the row's context;
     * none of them is attached yet.
     */
    public ChatMessageViewHolder(View view) {
        super(view);
        txtUsername = view.findViewById(R.id.chat_txtName);
        txtMessage = view.findViewById(R.id.chat_txtMessage);
        txtMessageDate = view.findViewById(R.id.chat_txtDate);
        imgUserPic = view.findViewById(R.id.chat_imgUser);
        viewMessage = view.findViewById(R.id.chat_viewMessage);
        viewEdit = view.findViewById(R.id.chat_viewEdit);
        btnCancel = view.findViewById(R.id.chat_btnCancel);
        btnUpdate = view.findViewById(R.id.chat_btnUpdate);
        txtEditMessage = view.findViewById(R.id.chat_txtEditMessage);
        viewViews = view.findViewById(R.id.viewViews);
        txtViews = view.findViewById(R.id.txtViews);
        imgViews = view.findViewById(R.id.imgViews);
        viewBubble = view.findViewById(R.id.viewBubble);
        txtTranslate = view.findViewById(R.id.txt_rowpost_translate);
        layoutAttachment = view.findViewById(R.id.chat_viewAttachment);

        // These views have no parent until initWithMessage adds one of them to layoutAttachment.
        postAttachmentLocationView = new co.velvovex.klassroom.views.ChatMessageAttachmentLocationView(view.getContext());
        postAttachmentUrlView = new co.velvovex.klassroom.views.ChatMessageAttachmentUrlView(view.getContext());
        postAttachmentVideoView = new co.velvovex.klassroom.views.ChatMessageAttachmentVideoView(view.getContext());
        postAttachmentAudioView = new ChatMessageAttachmentAudioView(view.getContext());
        postAttachmentDocumentView = new ChatMessageAttachmentDocumentView(view.getContext());
        postAttachmentImageView = new ChatMessageAttachmentImagesView(view.getContext());
    }

    public void initWithMessage(KRChatMessage message, boolean isEditMode) {
        this.message = message;
        // The user is looked up by the message's user id in the client's user map, and is only
        // read below for other people's messages in group chats.
        KRUser user = KlassroomClient.getInstance().getUsers().get(message.getUserID());
        txtMessageDate.setText(DateUtil.convertTimeToString(itemView.getContext(), message.getDate()));

        // processText reads this.message's chat and class members, so the field must be assigned
        // first, as it is above.
        SpannableStringBuilder builder = processText(message.getText());

        txtMessage.setText(builder);
        // Both panes start hidden; setEditMode then shows exactly one of them, the editor or the
        // message.
        viewMessage.setVisibility(View.GONE);
        viewEdit.setVisibility(View.GONE);

        // Display name and user photo
        if (!message.getChat().isGroupChat()) {
            // In a chat that is not a group, sender name and photo are hidden whoever wrote the
            // message.
            txtUsername.setVisibility(View.GONE);
            imgUserPic.setVisibility(View.GONE);
        } else {

            // In group chats only messages from others show a name and photo; the user's own
            // messages never do.
            if (message.isOwner()) {

                imgUserPic.setVisibility(View.GONE);
                txtUsername.setVisibility(View.GONE);
            } else {

                imgUserPic.setVisibility(View.VISIBLE);
                txtUsername.setVisibility(View.VISIBLE);
                txtUsername.setText(user.getName());
                // Loads the sender's thumbnail scaled to fit with centre crop, and shows
                // img_profile while loading and when loading fails.
                Picasso.with(itemView.getContext()).load(user.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().
                        error(R.drawable.img_profile).centerCrop().fit().into(imgUserPic);
            }

        }

        // The seen row is shown only for the user's own messages and starts visible on each bind;
        // showViews and displayDate toggle it later.
        if (message.isOwner()) {

            viewViews.setVisibility(View.VISIBLE);
            if (message.getChat().isGroupChat()) {
                if (message.getViewsCount() > 0) {

                    imgViews.setVisibility(View.VISIBLE);
                    // The total passed to the string is max(members, views), so it is never below
                    // the seen count: 3 views among 10 members give 3 and 10, while 5 views with 4
                    // members give 5 and 5.
                    txtViews.setText(itemView.getContext().getString(R.string.str_label_seenby, message.getViewsCount(), Math.max(message.getChat().getMembers().size(), message.getViewsCount())).toLowerCase());
                } else {

                    imgViews.setVisibility(View.GONE);
                    txtViews.setText(itemView.getContext().getString(R.string.str_label_unseen).toLowerCase());
                }

            } else {
                // In a chat that is not a group, a single view is enough for the seen label and
                // icon.
                if (message.getViewsCount() >= 1) {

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
        // Attached for every message; actionView itself ignores taps on messages the user does not
        // own.
        viewViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                actionView();
            }
        });

        // Runs after the bind above so that the edit or message pane and its listeners match the
        // isEditMode flag for this row.
        setEditMode(isEditMode);

        // attachment
        layoutAttachment.removeAllViews();
        // removeAllViews above detaches the previous bind's attachment view; without it, re-adding
        // the same instance would fail because a view may have only one parent.
        layoutAttachment.setVisibility(View.GONE);
        // Only the first kind found is shown, in this order: videos, images, audios, documents,
        // location, URL. A message with both images and a location shows only the images.
        if (message.getVideos().size() > 0) {

            layoutAttachment.setVisibility(View.VISIBLE);
            layoutAttachment.addView(postAttachmentVideoView);
            postAttachmentVideoView.setMessage(message);
        } else if (message.getImages().size() > 0) {

            layoutAttachment.setVisibility(View.VISIBLE);
            layoutAttachment.addView(postAttachmentImageView);
            postAttachmentImageView.setMessage(message);
        } else if (message.getAudios().size() > 0) {

            layoutAttachment.setVisibility(View.VISIBLE);
            layoutAttachment.addView(postAttachmentAudioView);
            postAttachmentAudioView.setMessage(message);
        } else if (message.getDocuments().size() > 0) {

            layoutAttachment.setVisibility(View.VISIBLE);
            layoutAttachment.addView(postAttachmentDocumentView);
            postAttachmentDocumentView.setMessage(message);
        } else if (message.getLocation() != null) {

            layoutAttachment.setVisibility(View.VISIBLE);
            layoutAttachment.addView(postAttachmentLocationView);
            postAttachmentLocationView.setMessage(message);
        } else if (message.getUrl() != null) {

            layoutAttachment.setVisibility(View.VISIBLE);
            layoutAttachment.addView(postAttachmentUrlView);
            postAttachmentUrlView.setMessage(message);
        }
        if (!this.message.canTranslate()) {
            txtTranslate.setVisibility(View.GONE);
        } else {
            // The label is filled with the display name of the current user's post language, not
            // the message's own language.
            txtTranslate.setText(itemView.getContext().getString(R.string.str_label_translate, co.velvovex.klassroom.model.KRLanguage.language(KlassroomClient.getInstance().getUser().getPostLanguage())));
            txtTranslate.setVisibility(View.VISIBLE);
            txtTranslate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog opens before the request and is closed in both
                    // callbacks, so a failed translation also dismisses it.
                    ProgressDlg.showProcess(itemView.getContext(),"");
                    ChatMessageViewHolder.this.message.translate(new KRApiHandler(){
                        @Override
                        public void onSuccess() {
                            if (onSelectListener != null)
                                onSelectListener.onTranslate(ChatMessageViewHolder.this.message);
                            ProgressDlg.closeprocess(itemView.getContext());
                        }

                        @Override
                        public void onError(KRException e) {
                            ProgressDlg.closeprocess(itemView.getContext());
                        }
                    });
                }
            });
        }
    }

    private SpannableStringBuilder processText(String inputText)
    {
        // Highlight mentions (<userID|name>) and links (<url>)

        StringBuffer sb = new StringBuffer();
        SpannableStringBuilder newBuilder = new SpannableStringBuilder();
        // The reluctant .*? makes "<a> and <b>" two tokens; a greedy match would take "a> and <b"
        // as one.
        Pattern alertPattern = Pattern.compile("<(.*?)>");
        Matcher alertMatcher = alertPattern.matcher(inputText);
        while (alertMatcher.find()) {

            int inicio = 0;
            int fin = 0;
            inicio = alertMatcher.start();
            fin = alertMatcher.end();
            // The buffer is cleared per match, so appendReplacement leaves only the plain text
            // since the previous token plus this token's replacement, and that segment is added to
            // newBuilder.
            sb.setLength(0);

            String text = alertMatcher.group();
            text = text.replace("<","").replace(">","");
            // split drops trailing empty parts, so a token ending in a pipe, such as "u1|", yields
            // one item and is treated as a link.
            String[] items = text.split("\\|");
            String finalText = "";
            boolean isURL = true;

            if (items.length == 2)
            {
                String userID = items[0];
                // The name written in the token is the fallback; class members are checked before
                // students, so a matching member name wins.
                finalText = "@"+items[1];
                if (message.getChat().getKlass().getMembers().containsKey(userID))
                    finalText = "@" + message.getChat().getKlass().getMembers().get(userID).getUser().getName();
                else if (message.getChat().getKlass().getStudents().containsKey(userID))
                    finalText = "@" + message.getChat().getKlass().getStudents().get(userID).getFullName();
                isURL = false;
            }
            else
            {
                finalText = text;
                isURL = true;
            }
            // quoteReplacement keeps a $ or backslash in a user's name from being read as a group
            // reference, which would change the text or throw.
            alertMatcher.appendReplacement(sb, Matcher.quoteReplacement(finalText));
            newBuilder.append(sb.toString());
            // The segment just appended ends with finalText, so subtracting its length from the
            // builder's length gives where the coloured span starts.
            inicio = newBuilder.length() - finalText.length();
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later at the end from joining the
            // colour or click span.
            newBuilder.setSpan(foregroundSpan,inicio,newBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (isURL)
            {
                String mURL= finalText;
                if (text.indexOf("http") != 0)
                    mURL = "http://"+text;
                final String url = mURL;
                ClickableSpan click = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Opens the address with a generic VIEW intent from the row's context and
                        // leaves the choice of app to the system.
                        Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
                        itemView.getContext().startActivity(viewIntent);

                    }
                };
                newBuilder.setSpan(click,inicio,newBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // appendTail adds the text after the last token; when the input has no tokens at all, the
        // whole string is copied unchanged with no spans.
        sb.setLength(0);
        alertMatcher.appendTail(sb);
        newBuilder.append(sb.toString());
        return newBuilder;


    }

    /**
     * Edit mode shows the editor with Update and Cancel. Otherwise the message pane is shown, a
     * long press opens the options dialog, and a tap toggles the seen row.
     */
    private void setEditMode(boolean isEditMode) {
        if (isEditMode) {
            viewEdit.setVisibility(View.VISIBLE);

            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Blank text sends no request and gives no feedback; the editor stays open.
                    if (!TextUtil.isNullOrEmpty(txtEditMessage.getText().toString())) {
                        // On success the listener gets onSelect(null) and the keyboard is hidden;
                        // on error an alert is shown and the editor stays open with the typed
                        // text.
                        message.getChat().editMessage(message.getId(), txtEditMessage.getText().toString(), new KRApiHandler() {
                            @Override
                            public void onSuccess() {

                                if (onSelectListener != null)
                                    onSelectListener.onSelect(null);
                                KeyboardUtil.hideKeyboard(itemView.getContext());
                            }

                            @Override
                            public void onError(KRException e) {
                                MessageDialog.showErrorAlert(itemView.getContext(), e);
                            }
                        });
                    }
                }
            });

            // Cancel sends no request; it only reports onSelect(null) and hides the keyboard.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSelectListener != null)
                        onSelectListener.onSelect(null);
                    KeyboardUtil.hideKeyboard(itemView.getContext());
                }
            });

            // The editor is prefilled with the raw text, so mention and link tokens are kept
            // when the message is saved.
            txtEditMessage.setText(this.message.getText());
        } else {
            // In edit mode this pane stays hidden because initWithMessage hid it, so the editor
            // takes its place.
            viewMessage.setVisibility(View.VISIBLE);
            // Returning true consumes the long press, so the tap listener below is not also
            // triggered by it.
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
        }
    }

    /**
     * Has an effect only on the user's own messages: it flips viewViews between visible and gone
     * and then notifies the listener. Taps on other messages do nothing.
     */
    public  void showViews(){
        if (message.isOwner()){

            if (viewViews.getVisibility() == View.GONE) {
                viewViews.setVisibility(View.VISIBLE);
            } else {
                viewViews.setVisibility(View.GONE);
            }
            if (onSelectListener != null)
                onSelectListener.onShowView(message);
        }
    }

    /**
     * For the user's own messages, opens the view-list screen with the class, chat and message ids
     * as extras and a slide-up transition. The row's context must be an Activity, because it is
     * cast to one for the transition.
     */
    public  void actionView() {
        if (message.isOwner()) {
            Intent intent = new Intent(itemView.getContext(), KRChatViewListActivity.class);
            intent.putExtra("klassID", message.getChat().getKlassID());
            intent.putExtra("chatID", message.getChatID());
            intent.putExtra("messageID", message.getId());
            itemView.getContext().startActivity(intent);
            ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    /**
     * The AsyncTasks below are anonymous inner classes that hold this holder and its Activity; the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private void displayOptions(KRChatMessage message)
    {
        // With nothing to edit, delete or save, the long press opens no dialog. The options list
        // is built fresh on each long press from the message's current permissions and
        // attachments.
        if (message.canEdit() || message.canDelete() || message.getAttachments().size() > 0) {
            ArrayList<DialogOptionsItem> options = new ArrayList<>();
            if (message.canEdit()) {
                // Edit only hands the message to the listener; the editor opens when the row is
                // bound again with edit mode on.
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_message), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (onSelectListener != null)
                            onSelectListener.onSelect(message);
                    }
                }));
            }
            if (message.canDelete()) {

                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_message), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {

                        // Deletion needs confirmation; the negative button's handler is empty, so
                        // dismissing sends nothing.
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_message), itemView.getContext().getString(R.string.str_dialog_content_delete_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                message.getChat().deleteMessage(message.getId(), new  KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (onSelectListener != null)
                                            onSelectListener.onSelect(null);
                                    }

                                    @Override
                                    public void onError(KRException e) {
                                        MessageDialog.showErrorAlert(itemView.getContext(), e);
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                }));
            }
            // Shown only when the message has images; the option downloads every image into the
            // chat's folder and registers each one with the media store.
            if (message.getImages().size() > 0) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_images), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {

                        // Both storage permissions are required. If either is missing they are
                        // requested with code 1201, and this click starts no download.
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        if (EasyPermissions.hasPermissions(itemView.getContext(), perms)) {

                            final Activity context = (Activity) itemView.getContext();
                            // The dialog starts at 1 of N; the loop updates the same message
                            // through ProgressDlg.pd as it moves on.
                            ProgressDlg.showProcess(itemView.getContext(),itemView.getContext().getString(R.string.str_progress_download_files,1,  message.getImages().size()));

                            new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    // The folder is named after the chat, but
                                    // chatDownloadDirectory falls back to the base download
                                    // directory if that name would resolve outside it.
                                    String dirName = message.getChat().getName();
                                    int i = 1;
                                    File file = chatDownloadDirectory(dirName);
                                    file.mkdirs();
                                    boolean exist = file.exists();
                                    for(KRAttachment attachment : message.getImages())
                                    {
                                        // i changes on every pass, so the inner Runnable needs
                                        // this per-pass copy to capture.
                                        int finalC = i;
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDlg.pd.setMessage(itemView.getContext().getString(R.string.str_progress_download_files, finalC,  message.getImages().size()));

                                            }
                                        });
                                        // The saved file name is the last path segment of the
                                        // attachment URL.
                                        String fileName = FilenameUtils.getName(attachment.getUrl());
                                        try {
                                            File savingFile = new File(file + "/" + fileName);
                                            // A false result from saveFileFromUrl is turned into
                                            // an exception so it takes the same path as a thrown
                                            // error: logged, then the loop moves to the next
                                            // image.
                                            if (AppUtil.saveFileFromUrl(attachment.getUrl(), savingFile)) {


                                                // Registers the file with the media store: title and
                                                // description are the attachment name, date taken is
                                                // the current time in milliseconds, the bucket id is
                                                // the hash of the lower-cased path, and _data points
                                                // at the saved file.
                                                ContentValues values = new ContentValues();
                                                values.put(MediaStore.Images.ImageColumns.TITLE, attachment.getName());
                                                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, attachment.getName());
                                                long mTimestamp = System.currentTimeMillis();
                                                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(mTimestamp));
                                                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, savingFile.toString().toLowerCase(Locale.US).hashCode());
                                                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, savingFile.getName().toLowerCase(Locale.US));
                                                values.put("_data", savingFile.getAbsolutePath());
                                                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                                // Scans the external storage root rather than the
                                                // single saved file; the completion callback is
                                                // empty.
                                                MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {

                                                    }
                                                });

                                            } else
                                                throw new Exception("Error Saving");
                                        } catch (Exception e) {
                                            System.out.println(e);
                                        }
                                        // Runs whether the save succeeded or failed, so the
                                        // progress count still advances after a failure.
                                        i++;
                                    }
                                    // The dialog is closed on the UI thread after the last
                                    // attachment, whatever each one's result was.
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                        }
                                    });
                                    return null;
                                }
                            }.execute();
                        }
                        else
                            EasyPermissions.requestPermissions((Activity) itemView.getContext(), itemView.getContext().getString(R.string.str_guide_permission_storage), 1201, perms);
                    }
                }));
            }

            // Same flow as the image option, but over the message's videos and using video columns
            // and the video content URI.
            if (message.getVideos().size() > 0) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_videos), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {

                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        if (EasyPermissions.hasPermissions(itemView.getContext(), perms)) {
                            final Activity a = (Activity) itemView.getContext();
                            ProgressDlg.showProcess(itemView.getContext(),itemView.getContext().getString(R.string.str_progress_download_files,1, message.getVideos().size()));

                            new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    String dirName = message.getChat().getName();
                                    int i = 1;
                                    // The same chatDownloadDirectory check applies here, so videos
                                    // from one chat land in the same folder as its images.
                                    File file = chatDownloadDirectory(dirName);
                                    file.mkdirs();
                                    boolean exist = file.exists();
                                    for(KRAttachment attachment : message.getVideos())
                                    {
                                        int finalC = i;
                                        a.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reads the video count again on each update, so the
                                                // total shown is the size of getVideos at that
                                                // moment.
                                                ProgressDlg.pd.setMessage(itemView.getContext().getString(R.string.str_progress_download_files, finalC,  message.getVideos().size()));

                                            }
                                        });
                                        String fileName = FilenameUtils.getName(attachment.getUrl());
                                        try {
                                            File savingFile = new File(file + "/" + fileName);
                                            if (AppUtil.saveFileFromUrl(attachment.getUrl(), savingFile)) {


                                                ContentValues values = new ContentValues();
                                                values.put(MediaStore.Video.VideoColumns.TITLE, attachment.getName());
                                                values.put(MediaStore.Video.VideoColumns.DESCRIPTION, attachment.getName());
                                                long mTimestamp = System.currentTimeMillis();
                                                values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, Long.valueOf(mTimestamp));
                                                // The bucket id is built the same way as for images:
                                                // the hash of the lower-cased full path of the saved
                                                // file.
                                                values.put(MediaStore.Video.VideoColumns.BUCKET_ID, savingFile.toString().toLowerCase(Locale.US).hashCode());
                                                values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, savingFile.getName().toLowerCase(Locale.US));
                                                values.put("_data", savingFile.getAbsolutePath());
                                                a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                                MediaScannerConnection.scanFile(a, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {

                                                    }
                                                });

                                            } else
                                                throw new Exception("Error Saving");
                                        } catch (Exception e) {
                                            // Only the message text of the error is logged; the
                                            // loop goes on to the next video.
                                            System.out.println(e.getLocalizedMessage());
                                        }
                                        i++;
                                    }
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                        }
                                    });
                                    return null;
                                }
                            }.execute();
                        }
                    else
                                EasyPermissions.requestPermissions((Activity) itemView.getContext(), itemView.getContext().getString(R.string.str_guide_permission_storage), 1201, perms);
                    }
                }));
            }
            // Same download flow for audio files, but the media-store entry carries album data
            // instead of bucket data.
            if (message.getAudios().size() > 0) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_audios), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {

                        // Same two storage permissions and the same request code 1201 as the image
                        // and video options.
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        if (EasyPermissions.hasPermissions(itemView.getContext(), perms)) {
                            final Activity a = (Activity) itemView.getContext();
                            ProgressDlg.showProcess(itemView.getContext(),itemView.getContext().getString(R.string.str_progress_download_files,1, message.getAudios().size()));

                            new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    String dirName = message.getChat().getName();
                                    int i = 1;
                                    File file = chatDownloadDirectory(dirName);
                                    file.mkdirs();
                                    boolean exist = file.exists();
                                    for(KRAttachment attachment : message.getAudios())
                                    {
                                        int finalC = i;
                                        a.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDlg.pd.setMessage(itemView.getContext().getString(R.string.str_progress_download_files, finalC,  message.getAudios().size()));

                                            }
                                        });
                                        String fileName = FilenameUtils.getName(attachment.getUrl());
                                        try {
                                            File savingFile = new File(file + "/" + fileName);
                                            if (AppUtil.saveFileFromUrl(attachment.getUrl(), savingFile)) {


                                                ContentValues values = new ContentValues();
                                                values.put(MediaStore.Audio.AudioColumns.TITLE, attachment.getName());
                                                // DATE_ADDED is stored in seconds, so the current
                                                // time in milliseconds is divided by 1000:
                                                // 1,700,000,000,500 ms becomes 1,700,000,000.
                                                values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, Long.valueOf(System.currentTimeMillis() / 1000));
                                                // The chat name is used as the album, and its
                                                // lower-cased hash as the album key, so audio saved
                                                // from one chat is grouped together.
                                                values.put(MediaStore.Audio.AudioColumns.ALBUM, message.getChat().getName());
                                                values.put(MediaStore.Audio.AudioColumns.ALBUM_KEY, message.getChat().getName().toLowerCase(Locale.US).hashCode());
                                                values.put(MediaStore.Audio.AudioColumns.ALBUM, message.getChat().getName());
                                                values.put("_data", savingFile.getAbsolutePath());
                                                a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                                                MediaScannerConnection.scanFile(a, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {

                                                    }
                                                });

                                            } else
                                                throw new Exception("Error Saving");
                                        } catch (Exception e) {
                                            System.out.println(e.getLocalizedMessage());
                                        }
                                        // Advances the progress number even when a download
                                        // failed.
                                        i++;
                                    }
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                        }
                                    });
                                    return null;
                                }
                            }.execute();
                        } else
                            EasyPermissions.requestPermissions((Activity) itemView.getContext(), itemView.getContext().getString(R.string.str_guide_permission_storage), 1201, perms);
                    }
                }));
            }
            // The dialog rows come from the same options list used in the click handler, so
            // position `which` maps straight to the chosen item.
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle(R.string.str_dialog_options_title);
            builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(), options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogOptionsItem item = options.get(which);
                    // An item without a listener is allowed and does nothing when tapped.
                    if (item.clickListener != null)
                        item.clickListener.onClick();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns DOWNLOAD_DIR/dirName only when its canonical path lies strictly inside the base
     * download directory; otherwise, or when resolving paths throws, it returns the base. For
     * example, "Math" gives the Math subfolder, while "../Math" resolves outside the base and
     * gives the base itself.
     */
    private static File chatDownloadDirectory(String dirName) {
        File base = new File(Constants.DOWNLOAD_DIR, "");
        File dir = new File(Constants.DOWNLOAD_DIR, dirName);
        try {
            // The separator is appended so that a sibling folder whose name merely starts with the
            // base name, such as DlOther next to Dl, fails the prefix test.
            if (dir.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
                return dir;
        } catch (IOException e) {
            System.out.println(e.getLocalizedMessage());
        }
        return base;
    }

    /**
     * Shows or hides the seen row viewViews; the date label txtMessageDate is not touched here.
     */
    public void displayDate(boolean displayed) {
       if(displayed){
           viewViews.setVisibility(View.VISIBLE);

       }else{
           viewViews.setVisibility(View.GONE);
       }
    }
}

/*
 * Chat input bar built from a text field, a send button, an attachment/close button and a
 * collapsible attachment panel, switching between composing a new message and editing an existing
 * one. Text changes pass through an internal watcher that forwards them to a single external
 * watcher and then recomputes the send button state, which also refreshes the attachment button
 * icon. In edit mode the send and close buttons raise comment_update and comment_cancel events
 * through KlassroomManager instead of calling the host's listeners. Attachments are held as two
 * index-aligned lists, items and their thumbnail bitmaps, mirrored between this view and the
 * panel. Until initChatAttachment installs the panel's listener, panel changes are not copied
 * here, and hosts forward onActivityResult so picker and recorder results reach the panel.
 */
package co.velvovex.klassroom.views.edit_text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostLocation;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sucho.placepicker.AddressData;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.HashMap;

public class KRChatEditText extends LinearLayout {

    private EditText edtComment;
    private KRColorImageView btnPost;
    /**
     * The one external watcher; addTextChangedListener replaces it rather than adding another, and
     * it is called before the send button state is recomputed.
     */
    private TextWatcher textWatcher;
    private LinearLayout disabledHint;
    private TextView txtStatusHint;

    private LinearLayout viewNewComment;
    /**
     * Message being edited: the send button writes the field text into it before raising
     * comment_update, and removed attachments are recorded on it. It holds whatever was last
     * passed to setIsEditMode or setCopiedMessage, possibly null.
     */
    private KRChatMessage copiedMessage;

    private boolean isInEditMode;

    private KRPostMessageAttachmentView chatAttachment;

    private FrameLayout flContainer;

    private KRColorImageView imgClose;

    private boolean isActive;
    /**
     * Items (server attachments, a location or picked media) and their thumbnail bitmaps, paired
     * by index and copied to and from the panel's own lists.
     */
    ArrayList<Object> attachments = new ArrayList<>();
    ArrayList<Object> thumbAttachments = new ArrayList<>();

    public KRChatEditText(Context context) {
        super(context);
        init(context, null);
    }

    public KRChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_chat_edit_field, this);
        edtComment = findViewById(R.id.edtComment);
        btnPost = findViewById(R.id.btnPost);
        disabledHint = findViewById(R.id.disabledHint);
        txtStatusHint = findViewById(R.id.txtStatusHint);
        viewNewComment = findViewById(R.id.viewNewComment);
        imgClose = findViewById(R.id.imgClose);
        chatAttachment = findViewById(R.id.chatAttachment);
        flContainer = findViewById(R.id.flContainer);

        // Starting collapsed makes initAttachmentButton show the attachments icon rather than a
        // close icon.
        chatAttachment.postMessageExpandable.setExpanded(false);

        // Registered once on the field; the external watcher can be swapped at any time without
        // registering again.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
                // Send is active when the trimmed text is non-empty or the panel holds an
                // attachment, so a field of only spaces with no attachments leaves it inactive.
                setSendButtonActive(!s.toString().trim().isEmpty() || chatAttachment.attachments.size() > 0);
            }
        };

        if (edtComment != null) {
            edtComment.addTextChangedListener(watcher);
        }

        imgClose.setVisibility(VISIBLE);
        // Installs the default close handler, which toggles the panel with no host callback; a
        // later onCancelButtonClickListener call replaces it.
        onCancelButtonClickListener(null);
    }

    /**
     * Chooses icons for four cases: edit mode shows a blue or a plain check, compose mode shows
     * the send icon, tinted grey and with a mood icon at the end of the field only when inactive.
     * The color filter is cleared first so an earlier grey tint does not carry into the active
     * icon.
     */
    public void setSendButtonActive(boolean isActive) {
        this.isActive = isActive;
        btnPost.clearColorFilter();
        if (this.isActive) {
            if (isInEditMode) {
                btnPost.setImageResource(R.drawable.ic_check_round_blue);
            } else {
                btnPost.setImageResource(R.drawable.icon_send_msg);
                btnPost.clearColorFilter();
                edtComment.setCompoundDrawables(null, null, null, null);
            }
        } else {
            if (isInEditMode) {
                btnPost.setImageResource(R.drawable.ic_check_round);
            } else {
                btnPost.setImageResource(R.drawable.icon_send_msg);
                btnPost.setImgColor(ContextCompat.getColor(getContext(), R.color.krGrey));
                edtComment.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.icon_add_mood), null);
            }
        }
        // The attachment/close icon also depends on edit mode and panel state, so it is refreshed
        // with every send state change.
        initAttachmentButton();
    }

    /**
     * Three outcomes: edit mode gives a red close icon, an expanded panel in compose mode gives an
     * untinted round close icon, and otherwise the grey attachments icon.
     */
    private void initAttachmentButton() {
        if (isInEditMode || chatAttachment.postMessageExpandable.isExpanded()) {
            imgClose.setImageResource(R.drawable.ic_close_round);
            imgClose.clearColorFilter();
            if (isInEditMode) {
                imgClose.setImageResource(R.drawable.ic_close);
                imgClose.setImgColor(ContextCompat.getColor(getContext(), R.color.krRed));
            }
        } else {
            imgClose.setImageResource(R.drawable.ic_attachments);
            imgClose.setImgColor(ContextCompat.getColor(getContext(), R.color.krGrey));
            imgClose.setVisibility(View.VISIBLE);
        }

    }

    public void setSendButtonImage(int resId) {
        btnPost.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    /**
     * Takes a color resource id, not a color value; it is resolved here before tinting.
     */
    public void setSendButtonColor(int colorRes) {
        int color = getResources().getColor(colorRes);
        btnPost.setImgColor(color);
    }

    public void setEditTextText(int resId) {
        edtComment.setText(resId);
    }

    public void setEditTextText(String text) {
        edtComment.setText(text);
    }

    public void setEditTextHint(String hint) {
        edtComment.setHint(hint);
    }

    public void setEditTextHint(int hint) {
        edtComment.setHint(hint);
    }

    public void setFocused(boolean isFocused) {
        if (isFocused) {
            edtComment.requestFocus();
            KeyboardUtil.showKeyboard(getContext(), edtComment);
        } else {
            edtComment.clearFocus();
            KeyboardUtil.hideKeyboard(getContext());
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    /**
     * In edit mode the host listener is bypassed: the current field text overwrites
     * copiedMessage's text and the message travels as the "message" entry of a comment_update
     * event. This path relies on copiedMessage having been set.
     */
    public void onSendButtonClickListened(View.OnClickListener listener) {
        btnPost.setOnClickListener(view -> {
            if (isInEditMode) {
                HashMap<String, Object> params = new HashMap<>();
                copiedMessage.setText(edtComment.getText().toString());
                params.put("message", copiedMessage);
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.comment_update, params);
            } else {
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }

    /**
     * Edit mode drops the attachments and raises comment_cancel without changing isInEditMode;
     * compose mode toggles the panel and then calls the host listener. The icon is refreshed last,
     * after the panel's expanded state has changed.
     */
    public void onCancelButtonClickListener(View.OnClickListener listener) {
        imgClose.setOnClickListener(v -> {
            if (isInEditMode) {
                resetAttachments();
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.comment_cancel);
            } else {
                chatAttachment.postMessageExpandable.toggle(true);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
            initAttachmentButton();
        });
    }

    /**
     * Swaps the input area and panel for the hint; enabled states of the field and buttons are
     * left as they are.
     */
    public void setCommentDisabled(boolean disabled) {
        if (disabled) {
            flContainer.setVisibility(GONE);
            disabledHint.setVisibility(VISIBLE);
            chatAttachment.setVisibility(GONE);
        } else {
            flContainer.setVisibility(VISIBLE);
            disabledHint.setVisibility(GONE);
            chatAttachment.setVisibility(VISIBLE);
        }
    }

    /**
     * Clearing the text fires the watcher, so the send button is recomputed; false only disables
     * the field and keeps its text.
     */
    public void setTextSent(boolean isSent) {
        if (isSent) {
            edtComment.setText(null);
            edtComment.setEnabled(true);
        } else {
            edtComment.setEnabled(false);
        }
    }

    /**
     * Passing true enables the button, false disables it.
     */
    public void enableSendButton(boolean isSending) {
        btnPost.setEnabled(isSending);
    }

    public void enableTextField(boolean isSending) {
        edtComment.setEnabled(isSending);
    }

    public String getText() {
        return edtComment.getText().toString();
    }

    /**
     * The message is stored even when leaving edit mode, so passing null there clears
     * copiedMessage. Entering fills the field and panel from the message and expands the panel;
     * leaving clears text and attachments and collapses it. The send check here counts text of
     * only spaces as content, unlike the watcher's trimmed check.
     */
    public void setIsEditMode(KRChatMessage message, boolean isEditMode) {
        isInEditMode = isEditMode;
        this.copiedMessage = message;
        if (isInEditMode) {
            initWithMessage(message);
            chatAttachment.postMessageExpandable.setExpanded(true, true);
        } else {
            edtComment.setText("");
            resetAttachments();
            chatAttachment.postMessageExpandable.setExpanded(false, true);
        }
        setSendButtonActive(!edtComment.getText().toString().isEmpty() || chatAttachment.attachments.size() > 0);
        // The field may have been disabled by setTextSent(false) or enableTextField(false); every
        // mode switch enables it again.
        enableTextField(true);
    }

    /**
     * Binds the panel to the chat's klass in chat mode, collapsed and vertical, and installs the
     * listener that keeps this view's lists in step with the panel's.
     */
    public void initChatAttachment(KRChat chat) {
        chatAttachment.setKlass(chat.getKlass());
        chatAttachment.setIsChat(true);
        chatAttachment.postMessageExpandable.setOrientation(LinearLayout.VERTICAL);
        chatAttachment.postMessageExpandable.setExpanded(false);
        chatAttachment.listener = new KRPostMessageAttachmentViewListener() {
            @Override
            public void onUpdateAttachments(ArrayList<Object> objects, ArrayList<Object> thumbs) {
                // Replaces rather than merges, so after each update the local lists equal the
                // panel's latest lists.
                attachments.clear();
                thumbAttachments.clear();
                attachments.addAll(objects);
                thumbAttachments.addAll(thumbs);
                // Unlike the watcher, untrimmed text counts here, so spaces alone keep send
                // active.
                if (getText().isEmpty() && getAttachments().size() <= 0) {
                    setSendButtonActive(false);
                } else {
                    setSendButtonActive(true);
                }
            }

            @Override
            public void onRemoveAttachments(Object attachmentRemove) {
                // The check passes whenever copiedMessage is set, in or out of edit mode. A
                // removed server attachment is queued by id in the message's toRemove list, a
                // removed location clears the message's location, and other items such as newly
                // picked media change nothing on the message.
                if ((isInEditMode && copiedMessage != null) || copiedMessage != null) {
                    if (attachmentRemove instanceof KRAttachment) {
                        copiedMessage.getToRemove().add(((KRAttachment) attachmentRemove).getId());
                    } else if (attachmentRemove instanceof KRPostLocation) {
                        copiedMessage.setLocation(null);
                    }
                    if (chatAttachment.attachments.isEmpty()) {
                        chatAttachment.showButtons();
                    }
                }
            }
        };
        chatAttachment.btnMore.setVisibility(View.GONE);
        chatAttachment.btnLocation.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the field itself, so a caller that changes it changes what isEmpty and the send
     * checks see.
     */
    public ArrayList<Object> getAttachments() {
        return attachments;
    }

    public ArrayList<Object> getThumbAttachments() {
        return thumbAttachments;
    }

    /**
     * Resetting first keeps the copies from stacking on earlier items; both arguments should be
     * the same length since items and thumbs pair by index. The panel receives its own copies of
     * the elements and then redraws.
     */
    public void setAttachmentsThumbs(ArrayList<Object> attachments, ArrayList<Object> thumbs) {
        resetAttachments();
        this.attachments.addAll(attachments);
        this.thumbAttachments.addAll(thumbs);
        chatAttachment.attachments.addAll(this.attachments);
        chatAttachment.thumbAttachments.addAll(this.thumbAttachments);
        chatAttachment.reloadAttachment();
    }

    /**
     * Clears this view's and the panel's lists together so the two stay in step.
     */
    public void resetAttachments() {
        attachments.clear();
        thumbAttachments.clear();
        chatAttachment.resetAttachments();
    }

    public ArrayList<KRFile> getFiles() {
        return chatAttachment.getFiles();
    }

    public KRPostLocation getLocation() {
        return chatAttachment.getLocation();
    }

    /**
     * Dispatches a finished picker, camera, crop, recorder or location result to the panel by
     * request code. Codes not listed are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop results pass even when not OK so the crop branch can check its own code; every
        // other request code needs RESULT_OK.
        if (resultCode != Activity.RESULT_OK && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            return;
        }
        switch (requestCode) {
            case Constants.kIMAGE_BLUR: {
                // Expects the returned Intent to carry an "image_path" extra; a result without
                // extras throws here.
                String mediaPath = data.getExtras().getString("image_path");
                chatAttachment.didEditPicture(mediaPath);
                break;
            }
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    chatAttachment.didEditPicture(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
                break;
            }

            case Constants.kCAMERA: {
                // Camera and audio recorder results do not read data, so these two branches work
                // with a null Intent.
                chatAttachment.didFinishTakingPicture();
                break;
            }
            case Constants.kIMAGE_PICK: {
                chatAttachment.didSelectImage(data.getData());
                break;
            }
            case Constants.kCAMERA_VIDEO: {
                chatAttachment.didFinishTakingVideo(data.getData());
                break;
            }
            case Constants.kVIDEO_PICK: {
                chatAttachment.didSelectVideo(data.getData());
                break;
            }
            case Constants.kGALLERY_MULTIPLE: {
                chatAttachment.didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                break;
            }
            case Constants.kGALLERY_VIDEO: {
                // Only the first selected video is used; an empty result list would throw.
                chatAttachment.didSelectVideo(Matisse.obtainResult(data).get(0));
                break;
            }
            case Constants.kFILE_PICK: {
                chatAttachment.didSelectFile(data.getData());
                break;
            }

            case Constants.kAUDIO_RECORD: {
                chatAttachment.didFinishRecordAudio();
                break;
            }
            case Constants.kAUDIO_PICK: {
                chatAttachment.didSelectAudio(data.getData());
                break;
            }

            case Constants.kVIDEO_PLAY: {
                chatAttachment.didPlayVideo(data.getData());
                break;
            }

            case Constants.kLOCATION_PICK: {
                AddressData addressData = data.getParcelableExtra("ADDRESS_INTENT");
                chatAttachment.didSelectLocation(addressData);
                break;
            }

            case Constants.kVIDEO_TRIM: {
                chatAttachment.didEditVideo(data);
                break;
            }
        }
    }

    public KRPostMessageAttachmentView getChatAttacmentView() {
        return chatAttachment;
    }

    public EditText getEditText() {
        return edtComment;
    }

    /**
     * Text replaces the field, then each server attachment and an optional location become
     * item/thumb pairs, added locally and copied to the panel. With neither attachments nor
     * location it returns before resetting, so the lists keep what they held. selectedType ends as
     * the type of the last attachment iterated, or location when there is one; types outside the
     * four cases leave it unchanged.
     */
    public void initWithMessage(KRChatMessage message) {
        initWithText(message.getText(), false);
        HashMap<String, KRAttachment> attachments = message.getAttachments();
        if (message.getAttachments() == null && message.getLocation() == null) {
            return;
        }
        resetAttachments();
        // a message may carry only a location
        if (attachments == null) {
            attachments = new HashMap<>();
        }

        for (KRAttachment attachment : attachments.values()) {
            if (attachment.getThumbUrl() != null) {
                // The classroom drawable holds the thumb's place, so each attachment still gets
                // exactly one thumb. The bitmap, bounded to 320x320 with fitCenter, is loaded off
                // the UI thread and then takes that place in the panel, whose listener copies it
                // here; a failed load keeps the drawable. The load is not tied to the screen, so
                // Glide does not take the bitmap back while the lists still hold it.
                Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.classroom);
                // Decoding inside the loop gives each attachment its own placeholder object, so
                // the callback's indexOf finds this attachment's slot and not another's.
                thumbAttachments.add(placeholder);
                Glide.with(getContext().getApplicationContext())
                        .asBitmap()
                        .load(attachment.getThumbUrl())
                        .fitCenter()
                        .into(new CustomTarget<Bitmap>(320, 320) {
                            @Override
                            public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
                                // a thumb in Glide's memory cache is ready at once, before the lists are handed on
                                int index = thumbAttachments.indexOf(placeholder);
                                // A negative index means the slot is gone, for example after
                                // resetAttachments, so nothing is written.
                                if (index >= 0) {
                                    thumbAttachments.set(index, bmp);
                                }
                                // The panel holds a separate copy made at the end of this method.
                                // If the bitmap arrives after that copy, the panel still has the
                                // placeholder and is patched and redrawn; if it arrived earlier,
                                // the copy already took the bitmap and indexOf returns -1.
                                index = chatAttachment.thumbAttachments.indexOf(placeholder);
                                if (index >= 0) {
                                    chatAttachment.thumbAttachments.set(index, bmp);
                                    chatAttachment.reloadAttachment();
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable drawable) {
                            }
                        });
            } else {
                // Without a thumb URL, audio gets the audio icon and every other type the generic
                // file icon.
                if (attachment.getType() == KRAttachmentType.audio) {
                    thumbAttachments.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_audio));
                } else {
                    thumbAttachments.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_file));
                }
            }
            switch (attachment.getType()) {
                case image:
                    chatAttachment.selectedType = KRPostMessageAttachmentView.Type.image;
                    break;
                case video:
                    chatAttachment.selectedType = KRPostMessageAttachmentView.Type.video;
                    break;
                case audio:
                    chatAttachment.selectedType = KRPostMessageAttachmentView.Type.audio;
                    break;
                case document:
                    chatAttachment.selectedType = KRPostMessageAttachmentView.Type.document;
                    break;
            }
            this.attachments.add(attachment);
        }

        // The location goes last with its own icon, keeping items and thumbs aligned.
        if (message.getLocation() != null) {
            this.attachments.add(message.getLocation());
            thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attached_location));
            chatAttachment.selectedType = KRPostMessageAttachmentView.Type.location;
        }

        // The panel was reset above, so after these appends it holds exactly the pairs built here.
        chatAttachment.attachments.addAll(this.attachments);
        chatAttachment.thumbAttachments.addAll(thumbAttachments);
        chatAttachment.reloadAttachment();
    }

    public void initWithText(String text, boolean shouldInsertAtCursor) {
        Editable editable = edtComment.getText();
        SpannableStringBuilder builder = TextUtil.processTextURL(text, getContext(), R.color.krTextColor);

        if (shouldInsertAtCursor) {
            // Selection is -1 when there is no cursor, hence the clamp to 0, and a backwards
            // selection has start > end, hence min and max. For "hello" selected from 3 back to 1,
            // inserting "abcd" replaces chars 1 to 3 to give "habcdlo" with the caret at 1 + 4 =
            // 5.
            int start = Math.max(edtComment.getSelectionStart(), 0);
            int end = Math.max(edtComment.getSelectionEnd(), 0);
            editable.replace(Math.min(start, end), Math.max(start, end), builder, 0, builder.length());
            edtComment.setSelection(Math.min(start, end) + builder.length());
        } else {
            // Editing the Editable in place fires the text watcher, so the send button updates as
            // well.
            editable.clear();
            editable.insert(0, builder);
            edtComment.setSelection(editable.length());
        }
    }

    public KRChatMessage getCopiedMessage() {
        return copiedMessage;
    }

    /**
     * Loads a non-null message without entering edit mode; null only forgets the stored message
     * and leaves text and attachments alone.
     */
    public void setCopiedMessage(KRChatMessage copiedMessage) {
        this.copiedMessage = copiedMessage;
        if (copiedMessage != null) {
            initWithMessage(copiedMessage);
        }
    }

    public boolean isEditing() {
        return isInEditMode;
    }

    /**
     * Uses the local attachment list, which the panel listener fills, plus trimmed text, so spaces
     * with no attachments count as empty.
     */
    public boolean isEmpty() {
        return edtComment.getText().toString().trim().isEmpty() && attachments.isEmpty();
    }
}

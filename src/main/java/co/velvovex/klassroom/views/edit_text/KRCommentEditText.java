/*
 * A comment input bar built from an inflated layout that holds a text field, a post button, a
 * close button and a disabled-state hint. An inner TextWatcher forwards each text callback to one
 * optional outside watcher, then tints and enables the post button by whether the trimmed text is
 * non-empty. Two flags, edit mode and attendance-note mode, route clicks. Post raises a
 * comment_update event through KlassroomManager in edit mode outside attendance-note mode, and
 * calls the caller's listener otherwise. Close raises comment_cancel outside attendance-note mode.
 * setIsEditMode and setAttendanceNoteMode set the flags, fill the field and refresh the button.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.HashMap;

public class KRCommentEditText extends LinearLayout {

    private EditText edtComment;

    private KRColorImageView btnPost;

    private KRColorImageView imgClose;

    private LinearLayout viewNewComment;

    private LinearLayout disabledHint;

    private TextView txtStatusHint;

    /**
     * Picks the check-mark icons over the tinted send icon, and, while the attendance flag is
     * clear, sends post clicks to the comment_update event instead of the caller's listener.
     */
    private boolean isInEditMode;

    /**
     * While true, both post and close clicks go to the listeners passed in by the caller rather
     * than to app events.
     */
    private boolean isInAttendanceNoteMode;

    /**
     * Only one outside watcher is held; it is called from the inner watcher rather than attached
     * to the field itself.
     */
    private TextWatcher textWatcher;

    /**
     * Sent as "commentID" in the comment_update payload; only setIsEditMode assigns it.
     */
    private String commentID;

    //constructors

    public KRCommentEditText(final Context context) {
        super(context);
        init(context, null);
    }

    public KRCommentEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRCommentEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    //initialize the component and view

    public void init(final Context context, final AttributeSet attrs) {
        // Inflating with this view as root makes the layout's views children here, so the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_comment_field, this);
        edtComment = findViewById(R.id.edtComment);
        btnPost = findViewById(R.id.btnPost);
        disabledHint = findViewById(R.id.disabledHint);
        txtStatusHint = findViewById(R.id.txtStatusHint);
        viewNewComment = findViewById(R.id.viewNewComment);
        imgClose = findViewById(R.id.imgClose);

        // Wrapping keeps the post-button logic in place no matter which outside watcher is set
        // later, or whether none is.
        TextWatcher innerTextWatcher = new TextWatcher() {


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
                // Trimming makes whitespace-only text such as "   " leave the button inactive.
                String text = s.toString().trim();
                setSendButtonActive(!text.isEmpty());
            }
        };
        if (edtComment != null) {
            edtComment.addTextChangedListener(innerTextWatcher);
        }

        // Installs the default close handler with no caller listener, so close raises
        // comment_cancel at once, and in attendance-note mode does nothing until a listener is
        // passed.
        onCancelButtonClickListener(null);
    }

    public void setSendButtonActive(final boolean isActive) {

        // Drops any color filter left from an earlier state before the new image and tint are
        // applied.
        btnPost.clearColorFilter();
        if (isActive) {
            // Edit mode uses separate untinted check icons for active and inactive, while send
            // mode keeps one icon and tints it blue or grey.
            if (isInEditMode) {
                btnPost.setImageResource(R.drawable.ic_check_round_blue);
            } else {
                btnPost.setImageResource(R.drawable.icon_send_msg);
                btnPost.setImgColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            }

        } else {
            if (isInEditMode) {
                btnPost.setImageResource(R.drawable.ic_check_round);
            } else {
                btnPost.setImageResource(R.drawable.icon_send_msg);
                btnPost.setImgColor(ContextCompat.getColor(getContext(), R.color.krGrey));
            }
        }
        // The enabled state always follows isActive, so an inactive button takes no clicks.
        enableSendButton(isActive);
    }

    public void setSendButtonImage(int sendButtonImage){
        btnPost.setImageResource(sendButtonImage);
    }

    public void setSendButtonColor(int colorRes){
        // Resources.getColor here takes a color resource ID, not a color value.
        btnPost.setImgColor(getResources().getColor(colorRes));
    }

    public void setEditTextText(int text) {
        edtComment.setText(text);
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

    public void setFocused(final boolean isFocused) {
        if (isFocused) {
            edtComment.requestFocus();
            KeyboardUtil.showKeyboard(getContext(), edtComment);
        } else {
            edtComment.clearFocus();
            KeyboardUtil.hideKeyboard(getContext());
        }
    }

    /**
     * This replaces any earlier watcher; passing null stops forwarding.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {

        this.textWatcher = textWatcher;
    }

    /**
     * Each call replaces the click handler. In edit mode outside attendance-note mode the given
     * listener is never called.
     */
    public void onSendButtonClickListened(View.OnClickListener onClickListener) {
        btnPost.setOnClickListener(view -> {

            if (isInEditMode && !isInAttendanceNoteMode) {

                KlassroomManager klassroomManager = KlassroomManager.getInstance();

                HashMap<String, Object> map = new HashMap<>();
                map.put("commentID", commentID);
                // The field text is sent as is, without trimming.
                map.put("text", edtComment.getText().toString());

                klassroomManager.triggerEvent(KRAppEvent.comment_update, map);
            } else {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    /**
     * This replaces the handler set in init. The listener runs only in attendance-note mode.
     */
    public void onCancelButtonClickListener(View.OnClickListener onClickListener) {
        imgClose.setOnClickListener(view -> {
            if (!isInAttendanceNoteMode) {
                KlassroomManager klassroomManager = KlassroomManager.getInstance();
                klassroomManager.triggerEvent(KRAppEvent.comment_cancel);
            } else {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    public void setCommentDisabled(final boolean isCommentDisabled) {
        if (isCommentDisabled) {
            this.viewNewComment.setVisibility(GONE);
            this.disabledHint.setVisibility(VISIBLE);
        } else {
            this.viewNewComment.setVisibility(VISIBLE);
            this.disabledHint.setVisibility(GONE);
        }
    }

    /**
     * After true, the post button ends up disabled: setText(null) runs the inner watcher, which
     * sees empty text and disables the button right after it was enabled.
     */
    public void setTextSent(final boolean isTextSent) {
        if (isTextSent) {
            btnPost.setEnabled(true);
            edtComment.setText(null);
            edtComment.setEnabled(true);
        } else {
            btnPost.setEnabled(false);
            edtComment.setEnabled(false);
        }
    }

    public void enableSendButton(final boolean isEnabled) {
        btnPost.setEnabled(isEnabled);
    }

    public void enableTextField(final boolean isEnabled) {
        edtComment.setEnabled(isEnabled);
    }

    public String getText() {
        return edtComment.getText().toString();
    }

    public void setIsEditMode(String comment, String commentID, boolean isEditMode) {
        this.isInEditMode = isEditMode;
        this.isInAttendanceNoteMode = false;
        this.commentID = commentID;
        // The close button is shown only in edit mode.
        this.imgClose.setVisibility(isEditMode ? VISIBLE : GONE);
        if (isEditMode) {
            // The comment passes through TextUtil.processTextURL with the krTextColor color before
            // it is shown.
            this.edtComment.setText(TextUtil.processTextURL(comment, getContext(), R.color.krTextColor));
        } else {
            this.edtComment.setText("");
        }
        // The watcher already ran a trimmed check during setText. This untrimmed check runs last,
        // so a comment of "  " leaves the button active.
        setSendButtonActive(!edtComment.getText().toString().isEmpty());
        enableTextField(true);
    }

    /**
     * Attendance-note mode also turns on edit mode. setIsEditMode later resets both isInEditMode
     * and isInAttendanceNoteMode.
     */
    public void setAttendanceNoteMode(String comment) {
        this.isInEditMode = true;
        this.isInAttendanceNoteMode = true;
        this.imgClose.setVisibility(VISIBLE);
        // A null comment becomes "", which leaves the post button inactive.
        this.edtComment.setText(comment == null ? "" : comment);
        setSendButtonActive(!edtComment.getText().toString().isEmpty());
        enableTextField(true);
    }

}

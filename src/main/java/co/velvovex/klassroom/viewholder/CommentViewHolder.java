/*
 * Binds one comment into a chat-style row: author name, a relative date, the author's avatar, the
 * text with its links processed, colours that depend on whether the current user wrote it, a prime
 * badge and border, and approval and translate controls. initWithComment stores the comment in a
 * field and then calls setEditMode, which reads that field, so binding must go through
 * initWithComment first. A tap on the bubble or a long press on the text opens an options dialog
 * (edit, copy, delete) that reports through OnSelectListener. Accept, reject and translate call
 * the server and report success through OnActionListener.
 */
package co.velvovex.klassroom.viewholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NoLongClickMovementMethod;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    /**
     * The comment from the latest initWithComment call. setEditMode and the translate click read
     * it, so a recycled holder acts on whatever comment was bound last.
     */
    private KRComment comment;
    public TextView txtUsername;
    public TextView txtComment;
    public FrameLayout frameComment;
    public ImageView imgPrime;
    public TextView txtCommentDate;
    public CircleImageView imgUserPic;
    public LinearLayout viewComment;
    public LinearLayout llTranslate;
    public TextView txtApproval;
    public ImageView btnReject,btnAccept;
    public LinearLayout viewButtons;
    public TextView txtTranslate;

    /**
     * Called only after the matching server call succeeds. On error, accept and reject show an
     * error alert instead, and translate only closes the progress dialog.
     */
    public interface OnActionListener {
        void onAccept(KRComment comment);
        void onReject(KRComment comment);

        void onTranslate(KRComment comment);
    }

    /**
     * May stay null. Every call site checks for null first, so with no listener a successful
     * action is simply not reported.
     */
    OnActionListener onActionListener;

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * onSelect is fired by the Edit option. deleteComment is fired with the comment's id, and only
     * after the user confirms in the delete dialog.
     */
    public interface OnSelectListener {
        void onSelect(KRComment comment);
        void deleteComment(String commentId);
    }

    private ListContainerAdapter postAdapter;


    /**
     * Assigned directly by the owner rather than through a setter. Both uses check it for null.
     */
    public OnSelectListener onSelectListener;

    public CommentViewHolder(View itemView,ListContainerAdapter postAdapter) {
        super(itemView);
        this.postAdapter = postAdapter;
        txtUsername = (TextView) itemView.findViewById(R.id.comment_txtName);
        txtComment = (TextView) itemView.findViewById(R.id.comment_txtComment);
        frameComment = (FrameLayout)itemView.findViewById(R.id.comment_frameComment);
        imgPrime = (ImageView)itemView.findViewById(R.id.imgPrime);
        txtCommentDate = (TextView) itemView.findViewById(R.id.comment_txtDate);
        imgUserPic = (CircleImageView) itemView.findViewById(R.id.comment_imgUser);
        viewComment = (LinearLayout) itemView.findViewById(R.id.comment_viewComment);
        llTranslate = itemView.findViewById(R.id.llTranslate);
        txtApproval = (TextView) itemView.findViewById(R.id.txtApproval);
        btnAccept = (ImageView) itemView.findViewById(R.id.btnAccept);
        btnReject = (ImageView) itemView.findViewById(R.id.btnReject);
        viewButtons = (LinearLayout) itemView.findViewById(R.id.viewButtons);
        txtTranslate = itemView.findViewById(R.id.txt_rowpost_translate);

    }

    /**
     * The row is styled for self or other authors first. setEditMode then either keeps that
     * styling or replaces it with the edit styling, and it also installs or removes the click
     * handlers.
     */
    public void initWithComment(final KRComment comment, boolean isEditing) {
        this.comment = comment;
        // The author is looked up by the comment's user ID in the client's user map. The name and
        // the thumbnail URL both come from that entry.
        KRUser user = KRClient.getInstance().getUsers().get(comment.getUserID());
        txtUsername.setText(user.getName());
        txtCommentDate.setText(DateUtil.convertDateToPrettyString(comment.getDate()));
        // The profile drawable is shown while the thumbnail loads and again if the load fails.
        Picasso.with(itemView.getContext()).load(user.getThumbImageUrl()).fit()
                .centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .error(R.drawable.img_profile)
                .centerCrop()
                .fit().into(imgUserPic);
        // Link colour passed to processTextURL: white when the comment's user ID matches the
        // logged-in username (case ignored), krText otherwise.
        txtComment.setText(TextUtil.processTextURL(comment.getText(),itemView.getContext(),
                comment.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()) ? R.color.white : R.color.krText));
        // Installs the movement method that handles touches on the spans produced by
        // processTextURL.
        txtComment.setMovementMethod(NoLongClickMovementMethod.getInstance());
        // setEditMode repeats this same branch when editing is off, so a change to self/other
        // colours has to be made in both places.
        if (comment.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername())) {
            frameComment.setBackgroundResource(R.drawable.background_comment_self);
            txtComment.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            txtUsername.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            txtComment.setLinkTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));

        } else {
            frameComment.setBackgroundResource(R.drawable.background_comment_other);
            txtUsername.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krTextBlack));
            txtComment.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krTextBlack));
            txtComment.setLinkTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krText));
        }


        // Prime styling is cleared when the comment has no klass, so a recycled view does not keep
        // the border and badge from a previous bind.
        if (comment.getKlass() != null) {
            // The author must be present in the klass member map before get is called, and that
            // member must be prime. Otherwise the border and badge are cleared.
            if (comment.getKlass().getMembers().containsKey(comment.getUserID()) &&
                    comment.getKlass().getMembers().get(comment.getUserID()).isPrime()) {
                // The scaled width is truncated to int, so density 2.75 gives 13 px.
                int border = (int) (AppUtil.getDensity() * 5);
                int color = ContextCompat.getColor(itemView.getContext(), R.color.krOrange);

                imgUserPic.setBorderWidth(border);
                imgUserPic.setBorderColor(color);
                imgPrime.setVisibility(View.VISIBLE);
            } else {
                // The border width and color are reset, the color to 0 (fully transparent).
                imgUserPic.setBorderWidth(0);
                imgUserPic.setBorderColor(0);
                imgPrime.setVisibility(View.GONE);
            }
        } else {
            imgUserPic.setBorderWidth(0);
            imgUserPic.setBorderColor(0);
            imgPrime.setVisibility(View.GONE);
        }

        // Reset to visible on every bind.
        viewComment.setVisibility(View.VISIBLE);
        // Accept/reject buttons appear only for a comment that is not yet valid and that the
        // current user can validate. The approval label shows for any comment that is not valid.
        // Example: invalid with canValidate false gives the label and no buttons.
        viewButtons.setVisibility((!comment.isValid() && comment.canValidate()) ? View.VISIBLE : View.GONE);
        txtApproval.setVisibility(comment.isValid() ? View.GONE : View.VISIBLE);


        // Must run after this.comment is assigned above, because setEditMode reads the field.
        setEditMode(isEditing);

        // Listeners are replaced on every bind, so each one captures the comment of the current
        // bind.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               rejectComment(comment);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptComment(comment);
            }
        });

        // The label text uses the language name of the current user's post language.
        if(!this.comment.canTranslate()){
           llTranslate.setVisibility(View.GONE);
       }else {
            txtTranslate.setText(itemView.getContext().getString(R.string.str_label_translate, KRLanguage.language(KRClient.getInstance().getUser().getPostLanguage())));
            llTranslate.setVisibility(View.VISIBLE);
            txtTranslate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog is closed on both outcomes, but onTranslate fires only
                    // on success.
                    ProgressDlg.showProcess(itemView.getContext(),"");
                    // Uses the field, not the parameter, so the click translates whichever comment
                    // is bound when it happens.
                    CommentViewHolder.this.comment.translate(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            if (onActionListener != null) onActionListener.onTranslate(CommentViewHolder.this.comment);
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

    /**
     * In edit mode the row gets the edit background, dark text and blue links. Its click and
     * long-click handlers are removed, so the options dialog cannot open while editing.
     */
    private void setEditMode(boolean isEditMode) {
        if (isEditMode) {
            frameComment.setBackgroundResource(R.drawable.background_comment_edit);
            txtUsername.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krTextBlack));
            txtComment.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krTextBlack));
            txtComment.setLinkTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krBlue));
            frameComment.setOnClickListener(null);
            txtComment.setOnLongClickListener(null);
        } else {
            if (comment.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername())) {
                frameComment.setBackgroundResource(R.drawable.background_comment_self);
                txtComment.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                txtUsername.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                txtComment.setLinkTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            } else {
                frameComment.setBackgroundResource(R.drawable.background_comment_other);
                txtUsername.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krTextBlack));
                txtComment.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krTextBlack));
                txtComment.setLinkTextColor(ContextCompat.getColor(itemView.getContext(),R.color.krText));
            }

            // A tap on the bubble and a long press on the text open the same options dialog.
            frameComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayOptions(comment);
                }
            });

            txtComment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    displayOptions(comment);
                    // Returning true consumes the long press, so no other handling follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Returns early when the comment has no klass, or when all three options would be absent (no
     * edit, no delete, empty text). So the dialog never opens empty, and copy is not offered for a
     * comment without a klass.
     */
    private void displayOptions(KRComment comment) {
        if (comment.getKlass() == null
                || (!comment.canEdit() && !comment.canDelete() && comment.getText().isEmpty())
        ) {
            return;
        }

        final ArrayList<DialogOptionsItem> options = new ArrayList<>();
        if (comment.getKlass() != null && comment.canEdit()) {
            // Edit only hands the comment to onSelectListener; the editing happens in the
            // listener.
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_comment), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(comment);
                    }
                }
            }));
        }

        if (!comment.getText().isEmpty()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_copy_text), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    // The text is processed again and only its plain string is copied, so the
                    // clipboard gets no spans.
                    SpannableStringBuilder rawContent = TextUtil.processTextURL(comment.getText(),itemView.getContext(),
                            comment.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()) ? R.color.white : R.color.krText);
                    AppUtil.copyToClipBoard(itemView.getContext(), rawContent.toString());
                }
            }));
        }
        if (comment.canDelete()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_comment), new DialogOptionsItem.OnClickListener() {
                        @Override
                        public void onClick() {
                            // The positive button passes the comment id to deleteComment. The
                            // negative button does nothing and just dismisses.
                            MessageDialog.showAlertMsg(itemView.getContext(),
                                    itemView.getContext().getString(R.string.str_dialog_title_delete_comment),
                                    itemView.getContext().getString(R.string.str_dialog_content_delete_comment),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (onSelectListener != null) {
                                                onSelectListener.deleteComment(comment.getId());
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                        }
                    }
            ));
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setTitle(R.string.str_dialog_options_title);
        DialogOptionsAdaper dialogOptionAdapter = new DialogOptionsAdaper(itemView.getContext(), options);
        builder.setAdapter(dialogOptionAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position in the adapter built from this same list. The order
                // in which options are added is the order shown and the order looked up.
                DialogOptionsItem item = options.get(which);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });
        builder.show();
    }


    /**
     * Shows a confirmation first. Confirming shows a progress dialog and calls the klass's
     * approveComment. Success closes the progress and notifies onAccept; an error closes it and
     * shows the exception in an alert. The negative action is null.
     */
    public void acceptComment(KRComment comment) {
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.app_name),
                itemView.getContext().getString(R.string.str_dialog_content_comment_accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_guide_comment_accept));
                        comment.getKlass().approveComment(comment, new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(itemView.getContext());
                                if(onActionListener != null){
                                    onActionListener.onAccept(comment);
                                }
                            }

                            @Override
                            public void onError(KRException e) {
                                ProgressDlg.closeprocess(itemView.getContext());
                                MessageDialog.showErrorAlert(itemView.getContext(), e);
                            }
                        });
                    }
                },
                null);
    }

    /**
     * Same flow as acceptComment, but it uses the klass's rejectComment, notifies onReject, and
     * shows its own title, message and progress text.
     */
    public void rejectComment(KRComment comment) {
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.str_dialog_title_request_reject),
                itemView.getContext().getString(R.string.str_dialog_content_comment_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_guide_comment_reject));
                        comment.getKlass().rejectComment(comment, new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(itemView.getContext());
                                if(onActionListener != null){
                                    onActionListener.onReject(comment);
                                }
                            }

                            @Override
                            public void onError(KRException e) {
                                ProgressDlg.closeprocess(itemView.getContext());
                                MessageDialog.showErrorAlert(itemView.getContext(), e);
                            }
                        });
                    }
                },
                null);
    }
}

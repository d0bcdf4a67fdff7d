/*
 * Shows one comment as a row with the author's name, avatar, text and relative date, and lets a
 * viewer approve, reject, translate or open it. Each constructor inflates the row layout and
 * caches its child views. setComment then fills those views from a KRComment and wires every click
 * handler to that comment. Accept and reject ask for confirmation first, show a progress dialog
 * while the klass call runs, and report success to the registered OnActionListener; translate
 * reports the translated comment the same way. Tapping the row opens the comment's post or
 * klasswork screen.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRKlassCommentActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkBridgeActivity;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRObjectType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class LastCommentView extends LinearLayout {
    public CircleImageView imgProfile;
    public TextView txtDate;
    public TextView txtDescription;
    public TextView txtName;
    public ImageView btnReject;
    public ImageView btnAccept;
    public LinearLayout viewButtons;
    public TextView txtTranslate;
    public LinearLayout llTranslate;
    public ImageView imgPrime;
    /**
     * Optional; every callback checks it for null, so the row works with no listener set.
     */
    OnActionListener onActionListener;
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Callbacks run only after the server call succeeds; onTranslate receives the same comment
     * object that was translated.
     */
    public interface OnActionListener {
        void onAccept();
        void onReject();
        void onTranslate(KRComment comment);
    }

    public LastCommentView(Context context) {
        super(context);
        init();
    }

    public LastCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LastCommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LastCommentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Set by setComment and read by showPost; the row click handler is only installed once this is
     * set.
     */
    private KRComment comment;

    /**
     * Must run after init has filled the view fields; calling it again on a reused row replaces
     * every click handler, so actions always target the latest comment.
     */
    public void setComment(KRComment comment) {
        this.comment = comment;
        txtName.setText(comment.getUser().getName());
        txtDescription.setText(comment.getText());
        txtDate.setText(DateUtil.convertDateToPrettyString(getContext(),comment.getDate()));
        // Approve and reject buttons appear only while the comment is not yet valid.
        viewButtons.setVisibility(comment.isValid()?GONE:VISIBLE);
        // Picasso loads the author's thumbnail asynchronously and shows the default profile
        // drawable while loading and when the load fails.
        Picasso.with(getContext()).load(comment.getUser().getThumbImageUrl())
                .fit().centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit().centerCrop()
                .error(R.drawable.img_profile)
                .fit().centerCrop()
                .into(imgProfile);

        btnReject.setOnClickListener(v->{
            rejectComment(comment);
        });

        btnAccept.setOnClickListener(v->{
            acceptComment(comment);
        });

        setOnClickListener(v->{
            showPost();
        });

        // Prime styling is applied only when the comment carries its klass; without one, the
        // border and badge keep whatever state a previous binding left. The author counts as prime
        // only if the klass member map has an entry for the comment's user id and that member is
        // prime.
        if (comment.getKlass() != null) {
            if (comment.getKlass().getMembers().containsKey(comment.getUserID()) && ((KRMember) comment.getKlass().getMembers().get(comment.getUserID())).isPrime()) {
                // The scaled width is truncated to int, so density 2.75 gives 13 px.
                imgProfile.setBorderWidth((int) (AppUtil.getDensity() * 5));
                imgProfile.setBorderColor(ContextCompat.getColor(getContext(), R.color.krOrange));
                imgPrime.setVisibility(VISIBLE);
            } else {
                imgProfile.setBorderColor(Color.TRANSPARENT);
                imgPrime.setVisibility(GONE);
            }
        }

        // The translate row is shown only for comments that report they can be translated.
        if (!comment.canTranslate()) {
            llTranslate.setVisibility(GONE);
        } else {
            // The label names the target language, taken from the signed-in user's post language
            // setting.
            txtTranslate.setText(getContext().getString(R.string.str_label_translate, KRLanguage.language(KRClient.getInstance().getUser().getPostLanguage())));
            llTranslate.setVisibility(VISIBLE);
            txtTranslate.setOnClickListener(v -> {
                // The progress dialog has an empty message; both outcomes close it, and a failed
                // translation shows no error.
                ProgressDlg.showProcess(getContext(), "");
                comment.translate(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        // The listener is notified before the dialog closes, so it handles the
                        // translated comment while progress is still on screen.
                        if (onActionListener != null)
                            onActionListener.onTranslate(comment);
                        ProgressDlg.closeprocess(getContext());
                    }

                    @Override
                    public void onError(KRException error) {
                        ProgressDlg.closeprocess(getContext());
                    }
                });
            });
        }
    }

    /**
     * Nothing is sent until the user confirms the dialog, whose cancel button has no handler. The
     * comment must have a klass, because approval goes through it.
     */
    public void acceptComment(KRComment comment) {
        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_comment_accept), (dialog, which) -> {
            ProgressDlg.showProcess(getContext(),getContext().getString(R.string.str_guide_comment_accept));
            comment.getKlass().approveComment(comment,new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(getContext());
                    if (onActionListener!= null) onActionListener.onAccept();
                }

                @Override
                public void onError(KRException error) {
                    ProgressDlg.closeprocess(getContext());
                    // On failure the listener is not called and the error is shown in an alert
                    // instead.
                    MessageDialog.showErrorAlert(getContext(),error);
                }
            });
        }, null);
    }

    /**
     * Follows the same steps as acceptComment with its own texts and the klass reject call;
     * onReject fires only after the server succeeds.
     */
    public void rejectComment(KRComment comment) {
        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.str_dialog_title_request_reject), getContext().getString(R.string.str_dialog_content_comment_cancel), (dialog, which) -> {
            ProgressDlg.showProcess(getContext(),getContext().getString(R.string.str_guide_comment_reject));
            comment.getKlass().rejectComment(comment,new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(getContext());
                    if (onActionListener!= null) onActionListener.onReject();
                }

                @Override
                public void onError(KRException error) {
                    ProgressDlg.closeprocess(getContext());
                    MessageDialog.showErrorAlert(getContext(),error);
                }
            });
        }, null);
    }

    /**
     * Post comments open the comment screen with a slide transition, which needs the context to be
     * an Activity. Klasswork comments open the klasswork bridge with navigation_root set to
     * klasswork. Any other object type does nothing.
     */
    private void showPost() {
        if (comment.getObjectType() == KRObjectType.post) {
            Intent intent = new Intent(getContext(),KRKlassCommentActivity.class);
            // Both intents carry the object id, comment id and klass id, so the target screen
            // receives which object, comment and klass to show.
            intent.putExtra("postID",comment.getObjectID());
            intent.putExtra("commentID",comment.getId());
            intent.putExtra("klassID",comment.getKlassID());
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        } else if (comment.getObjectType() == KRObjectType.klasswork) {
            Intent intent = new Intent(getContext(),KRKlassworkBridgeActivity.class);
            intent.putExtra("klassworkID",comment.getObjectID());
            intent.putExtra("commentID",comment.getId());
            intent.putExtra("klassID",comment.getKlassID());
            intent.putExtra("navigation_root","klasswork");
            getContext().startActivity(intent);
        }
    }

    private void init() {
        // Inflating with this as the root attaches the layout as children, so the lookups below
        // search only this row.
        inflate(getContext(), R.layout.row_last_comment, this);
        imgProfile = findViewById(R.id.comment_imgUser);
        txtDate = findViewById(R.id.txtDate);
        txtDescription = findViewById(R.id.txtDescription);
        txtName = findViewById(R.id.txtName);
        btnAccept = findViewById(R.id.btnAccept);
        btnReject = findViewById(R.id.btnReject);
        viewButtons = findViewById(R.id.viewButtons);
        txtTranslate = findViewById(R.id.txtTranslate);
        llTranslate = findViewById(R.id.llTranslate);
        imgPrime = findViewById(R.id.imgPrime);
    }
}

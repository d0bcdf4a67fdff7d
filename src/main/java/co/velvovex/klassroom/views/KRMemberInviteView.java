/*
 * Renders one class invite as a row with its email, status and creation date, and lets the user
 * cancel it. setAttachment fills the row and wires the delete button. Pressing delete asks for
 * confirmation, then cancels the invite through the API. On success it tells the OnActionListener
 * so the owner can drop the row; API errors are shown in an error dialog instead.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassInvite;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

public class KRMemberInviteView extends LinearLayout {
    KRKlassInvite invite;

    TextView txtEmail;
    TextView txtStatus;
    TextView txtDate;

    ImageButton btnDelete;

    private KRAttachment post;

    /**
     * Notified only after a successful cancel; may be null.
     */
    OnActionListener onActionListener;

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public KRMemberInviteView(Context context) {
        super(context);
        init();
    }

    public KRMemberInviteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRMemberInviteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRMemberInviteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must be called before the delete button works, since its click listener is attached here;
     * the invite stored here is the one deleteInvite cancels.
     */
    public void setAttachment(KRKlassInvite invite) {
        this.invite = invite;

        txtEmail.setText(invite.getEmail());
        txtStatus.setText(invite.displayStatus());
        txtDate.setText(DateUtil.convertDateToPrettyString(getContext(), invite.getCreatedAt()));

        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               deleteInvite();
            }
        });

    }

    /**
     * Runs from every constructor, inflating the row layout into this view so the text and button
     * lookups below find their children.
     */
    private void init() {
        inflate(getContext(), R.layout.row_member_invite, this);

        txtEmail = findViewById(R.id.txtEmail);
        txtStatus = findViewById(R.id.txtStatus);
        txtDate = findViewById(R.id.txtDate);
        btnDelete = findViewById(R.id.btnDelete);
    }

    void deleteInvite() {
        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name),
                getContext().getString(R.string.str_dialog_content_delete_invite), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Nothing changes locally until the server confirms; only then is the listener
                // asked to remove the row.
                invite.cancel(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        if (onActionListener != null) {
                            onActionListener.onRemove();
                        }
                    }

                    @Override
                    public void onError(KRException exception) {
                        MessageDialog.showErrorAlert(getContext(), exception);
                    }
                });

            }
        }, new DialogInterface.OnClickListener() {
            // The negative choice does nothing further.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public interface OnActionListener {
        void onRemove();
    }

}

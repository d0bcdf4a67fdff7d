/*
 * Binds one video call row: a status colour strip, the title, the creator's name and avatar, the
 * class name, a date line, and start/join and cancel/terminate buttons. The buttons' text,
 * visibility and actions depend on the call status, on whether the user created the call, and on
 * whether it is the client's current active call. Taps lead through confirmation dialogs to
 * delete, terminate or join on the KRCall, and a successful join opens KRConferenceActivity with
 * the call id. Joining while another call is connected first leaves that call and stops the app's
 * video conference. The last bound call is kept in a field that the click actions read.
 */
package co.velvovex.klassroom.viewholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.conference.KRConferenceActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallMemberStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class KRCallsViewHolder extends RecyclerView.ViewHolder
{
    private ImageView imgThumb;
    private TextView txtName;
    private TextView txtOwner;
    private TextView txtDate;
    private ImageView btnUnmute;
    private ImageView btnMenu;
    private TextView btnStartJoinCall;
    private TextView btnLeaveCall;
    private FrameLayout layoutClosed;
    private FrameLayout viewColor;
    private MaterialBadgeTextView badge;
    private LinearLayout layout;
    private TextView txtMembers;
    /**
     * Replaced on every bind, so the click handlers always act on the call most recently shown in
     * this row.
     */
    private KRCall krCall;
    private int[] colors = new int[]{R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};

    public KRCallsViewHolder(View itemView)
    {
        super(itemView);
        imgThumb = itemView.findViewById(R.id.img_rowclass_thumb);
        txtName = itemView.findViewById(R.id.txt_rowclass_name);
        txtDate = itemView.findViewById(R.id.txtDate);
        txtOwner = itemView.findViewById(R.id.txt_rowclass_owner);
        txtMembers = itemView.findViewById(R.id.txtMembers);
        btnUnmute = itemView.findViewById(R.id.btn_unmute);
        // The grey tint is applied once here rather than per bind, and it stays on the drawable.
        btnUnmute.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorGrey), PorterDuff.Mode.SRC_ATOP);
        btnMenu = itemView.findViewById(R.id.btn_rowclass_menu);
        btnStartJoinCall = itemView.findViewById(R.id.btnStartJoinCall);
        btnLeaveCall = itemView.findViewById(R.id.btnLeaveCall);
        layoutClosed = itemView.findViewById(R.id.lay_rowclass_closed);
        viewColor = itemView.findViewById(R.id.viewColor);
        badge = itemView.findViewById(R.id.txt_rowclass_badge);
        layout = itemView.findViewById(R.id.layout_rowclass_menu);
    }

    public void initWithCall(final KRCall krCall, int index)
    {
        this.krCall = krCall;
        // Scheduled and pending share yellow; a status outside these cases leaves the strip colour
        // from the previous bind.
        switch (krCall.getStatus())
        {
            case scheduled:
            case pending:
                viewColor.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                break;
            case started:
                viewColor.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krGreen));
                break;
            case ready:
                viewColor.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krTurquoise));
                break;
            case ended:
                viewColor.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
                break;
        }
        layout.setClickable(false);
        txtName.setText(krCall.getTitle());
        // The owner line formats the creator's full name into str_label_classowner.
        txtOwner.setText(itemView.getContext().getString(R.string.str_label_classowner, krCall.getCreator().getFullname()));
        // Loads the creator's main image into the thumbnail, showing the classroom drawable while
        // it loads and if the load fails.
        Picasso.with(itemView.getContext()).load(krCall.getCreator().getMainImageUrl()).
                fit().
                centerCrop().
                placeholder(R.drawable.classroom).
                fit().
                centerCrop().
                error(R.drawable.classroom).
                fit().
                centerCrop().
                into(imgThumb);
        btnMenu.setOnClickListener(null);
        btnMenu.setSoundEffectsEnabled(false);
        btnMenu.setOnClickListener(view -> displayCallOptions());
        // Setting a listener makes the view clickable again, so the menu layout takes taps and
        // does nothing with them, even after the setClickable(false) above.
        layout.setOnClickListener(null);
        layout.setSoundEffectsEnabled(false);
        layout.setOnClickListener(view -> {
        });

        btnUnmute.setVisibility(View.GONE);

        // Resets the join button to visible, blue and white text on every bind, because the
        // active-call branch removes the background and turns the text green; without this a
        // recycled row would keep that look.
        btnStartJoinCall.setVisibility(View.VISIBLE);
        // Falls back to lbl_undefined when the call has no class.
        txtMembers.setText(krCall.getKlass() != null ? krCall.getKlass().getName() : itemView.getContext().getString(R.string.lbl_undefined));
        btnStartJoinCall.setBackgroundResource(R.drawable.button_rounded_blue);
        btnStartJoinCall.setTextColor(itemView.getContext().getResources().getColor(R.color.white));
        // Scheduled calls show Start and Cancel only to the creator; a missing scheduled time
        // leaves an empty string in the date text.
        if (krCall.getStatus() == KRCallStatus.scheduled)
        {
            btnStartJoinCall.setText(R.string.str_btn_start);
            btnStartJoinCall.setOnClickListener(view -> joinCall());
            btnStartJoinCall.setVisibility(krCall.isCreator() ? View.VISIBLE : View.GONE);
            txtDate.setText(itemView.getContext().getString(R.string.lbl_scheduled_at, krCall.getScheduledAt() != null ? DateUtil.convertDateToPrettyString(krCall.getScheduledAt()) : ""));
            btnLeaveCall.setText(R.string.str_btn_cancel);
            btnLeaveCall.setVisibility(krCall.isCreator() ? View.VISIBLE : View.GONE);
            btnLeaveCall.setOnClickListener(view -> deleteCall());
        } else if (krCall.getStatus() == KRCallStatus.started)
        {
            btnStartJoinCall.setText(R.string.str_btn_join_now);
            btnStartJoinCall.setOnClickListener(view -> joinCall());
            btnLeaveCall.setVisibility(krCall.isCreator() ? View.VISIBLE : View.GONE);
            txtDate.setText(itemView.getContext().getString(R.string.lbl_started_at, krCall.getStartedAt() != null ? DateUtil.convertDateToPrettyString(krCall.getStartedAt()) : ""));
            btnLeaveCall.setText(R.string.str_btn_terminate);
            btnLeaveCall.setOnClickListener(view -> deleteCall());
            // This call is the one the user is currently connected to
            if (KRClient.getInstance().getCurrentActiveCall() != null &&
                    krCall.getMemberStatus() == KRCallMemberStatus.connected &&
                    krCall.getId().equalsIgnoreCase(KRClient.getInstance().getCurrentActiveCall().getId()))
            {
                // Turns the join button into a green, tap-free label for the call the user is in;
                // the next bind's reset restores it.
                btnStartJoinCall.setBackground(null);
                btnStartJoinCall.setTextColor(itemView.getContext().getResources().getColor(R.color.green_color_picker));
                btnStartJoinCall.setText(R.string.str_btn_active_call);
                btnStartJoinCall.setOnClickListener(null);
            }
        } else
        {
            btnStartJoinCall.setVisibility(View.GONE);
            btnLeaveCall.setVisibility(View.GONE);
        }

        layoutClosed.setVisibility(View.GONE);

        badge.setVisibility(View.GONE);

        itemView.setLongClickable(true);
        itemView.setClickable(true);
        // Returning true marks every long press as handled, so it triggers nothing further.
        itemView.setOnLongClickListener(view -> true);

        btnMenu.setVisibility(View.GONE);
        btnMenu.setOnClickListener(view -> displayCallOptions());
    }

    /**
     * Scheduled calls are deleted and any other status is terminated; in practice the button shows
     * only for scheduled and started calls. Both paths use the same confirmation text, the
     * negative button does nothing, and an API error is shown with its message.
     */
    private void deleteCall()
    {
        if (krCall.getStatus() == KRCallStatus.scheduled)
            MessageDialog.showAlertMsg(itemView.getContext(),
                    itemView.getContext().getString(R.string.app_name),
                    itemView.getContext().getString(R.string.str_dialog_title_delete_call),
                    (dialog, which) -> krCall.delete(new KRApiHandler()
                    {
                        @Override
                        public void onSuccess()
                        {
                            ProgressDlg.closeprocess(itemView.getContext());
                        }

                        @Override
                        public void onError(KRException errorResponse)
                        {
                            ProgressDlg.closeprocess(itemView.getContext());
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), errorResponse.getMessage());
                        }
                    }),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
        else
            MessageDialog.showAlertMsg(itemView.getContext(),
                    itemView.getContext().getString(R.string.app_name),
                    itemView.getContext().getString(R.string.str_dialog_title_delete_call),
                    (dialog, which) -> krCall.terminate(new KRApiHandler()
                    {
                        @Override
                        public void onSuccess()
                        {
                            ProgressDlg.closeprocess(itemView.getContext());
                        }

                        @Override
                        public void onError(KRException errorResponse)
                        {
                            ProgressDlg.closeprocess(itemView.getContext());
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), errorResponse.getMessage());
                        }
                    }),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
    }

    /**
     * Builds a one-item options dialog titled with the call name; tapping an entry runs its
     * clickListener when it is set.
     */
    private void displayCallOptions()
    {
        ArrayList<DialogOptionsItem> options = new ArrayList<>();
        DialogOptionsItem item = new DialogOptionsItem(itemView.getContext().getString(R.string.lbl_list_of_members), 0, 0, () ->
        {

        });
        options.add(item);
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setTitle(krCall.getTitle());
        builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(), options), (dialog, which) ->
        {
            // which is the tapped position in the adapter, which lines up with the options list.
            DialogOptionsItem selectedItem = options.get(which);
            if (selectedItem.clickListener != null)
                selectedItem.clickListener.onClick();
        });
        builder.show();
    }

    /**
     * Asks the server to join the call, then starts KRConferenceActivity with the call id under
     * the "callID" extra only after success; errors go to the base handler.
     */
    final void _joinCall()
    {
        krCall.join(new KRApiHandler()
        {
            @Override
            public void onError(KRException errorResponse)
            {
                super.onError(errorResponse);
            }

            @Override
            public void onSuccess()
            {
                Intent intent = new Intent(itemView.getContext(), KRConferenceActivity.class);
                intent.putExtra("callID", krCall.getId());
                itemView.getContext().startActivity(intent);
            }
        });
    }

    /**
     * With no connected active call, the user joins at once. Otherwise a confirmation dialog
     * appears, declining does nothing, and accepting starts the leave, stop and join chain.
     */
    private void joinCall()
    {
        // Leave the currently connected call first, then join this one
        if (KRClient.getInstance().getCurrentActiveCall() != null &&
                KRClient.getInstance().getCurrentActiveCall().getMemberStatus() == KRCallMemberStatus.connected)
            MessageDialog.showAlertMsg(itemView.getContext(),
                    itemView.getContext().getString(R.string.app_name),
                    itemView.getContext().getString(R.string.str_dialog_title_you_have_active_call),
                    (dialog, which) -> KRClient.getInstance().getCurrentActiveCall().leave(new KRApiHandler()
                    {
                        @Override
                        public void onSuccess()
                        {
                            super.onSuccess();
                            // Stops the app's conference only after the server confirms the leave,
                            // then joins; if leaving fails, this call is not joined.
                            KRApplication.getVideoConferenceInstance().requestCallStop();
                            _joinCall();
                        }
                    }), (dialog, which) ->
                    {

                    });
        else
            _joinCall();
    }
}

/*
 * Binds one chat to a recycled list row and wires the row's actions. initWithChat fills in the
 * name, last-message preview, time, unread and read marks, the member or role line, the mute icon
 * and the badge, then applies closed-chat and tablet highlight styling on top. It stores the chat
 * in a field that the click, mute, delete and option handlers read later, so it must run before
 * any of them can fire. Destructive actions open a confirm dialog first, then call the chat's API
 * with a progress dialog that both callbacks close. Tapping the row opens the chat in a tablet
 * fragment or a phone activity.
 */
package co.velvovex.klassroom.viewholder.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRUpdateChatActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.fragment.chat.KRChatSessionFragment;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.avatar.KRChatMembersView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * View holder for one chat row. It is reused across adapter positions, so every bind must reset
 * each view state it may have changed for an earlier chat.
 */
public class KRChatViewHolder extends RecyclerView.ViewHolder {
    private TextView txtRoleMembers;
    private FrameLayout rightView;
    private LinearLayout llRowClassMenu;
    private LinearLayout llInfoContainer;
    private FrameLayout flDelete;
    private FrameLayout flMute;
    private FrameLayout flOption;
    private KRColorImageView imgMuteMenu;
    private KRColorImageView imgNewMessage;
    private KRTextView txtTime;
    private TextView txtMessage;
    private TextView txtName;
    /**
     * Chat of the latest bind. It is null until initWithChat runs, and it is replaced on each
     * rebind.
     */
    private KRChat chat;
    private final KRChatMembersView imgChatMembers;
    private KRColorImageView imgMute;
    private final KRColorImageView imgReadStatus;
    private LinearLayout llRowBackground;
    private MaterialBadgeTextView badge;
    private FrameLayout layoutClosed;
    private FrameLayout flChatRowItem;
    /**
     * Optional callback fired after a row tap has started navigation to the chat.
     */
    private OnSelectChatListener onSelectChatListener;
    private int[] colors = {R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};

    /**
     * Looks up every child view once, so binds don't search the tree again. findViewById returns
     * null for an id missing from the inflated layout, and later calls on that field would throw.
     */
    public KRChatViewHolder(View itemView) {
        super(itemView);
        this.imgChatMembers = itemView.findViewById(R.id.imgChatMembers);
        this.txtName = itemView.findViewById(R.id.txtName);
        this.txtTime = itemView.findViewById(R.id.txtTime);
        this.txtRoleMembers = itemView.findViewById(R.id.txtRoleMembers);
        this.txtMessage = itemView.findViewById(R.id.txtMessage);
        this.imgNewMessage = itemView.findViewById(R.id.imgNewMessage);
        this.imgMuteMenu = itemView.findViewById(R.id.imgMuteMenu);
        this.flOption = itemView.findViewById(R.id.flOption);
        this.flMute = itemView.findViewById(R.id.flMute);
        this.flDelete = itemView.findViewById(R.id.flDelete);
        this.flChatRowItem = itemView.findViewById(R.id.flChatRowItem);
        this.llInfoContainer = itemView.findViewById(R.id.llInfoContainer);
        this.llRowClassMenu = itemView.findViewById(R.id.llRowClassMenu);
        this.rightView = itemView.findViewById(R.id.rightView);
        this.imgMute = itemView.findViewById(R.id.imgMute);
        this.imgReadStatus = itemView.findViewById(R.id.imgReadStatus);
        this.layoutClosed = itemView.findViewById(R.id.lay_rowclass_closed);
        this.llRowBackground = itemView.findViewById(R.id.llRowBackground);
        this.badge = itemView.findViewById(R.id.txt_rowclass_badge);
        // Marks the menu container as not clickable in its own right.
        this.llRowClassMenu.setClickable(false);
    }

    /**
     * Sets every visual state from the chat, because a recycled row still carries the previous
     * chat's text, colors, visibility and listeners. Later blocks deliberately override earlier
     * ones: closed styling replaces the unread colors, and tablet highlighting replaces both.
     */
    public void initWithChat(KRChat chat,int position,boolean isCurrentClass) {
        this.chat = chat;
        this.txtName.setText(chat.getName());
        // Hide the new-message dot first. A recycled row may still show it, and it is turned back
        // on only for unread chats.
        this.imgNewMessage.setVisibility(View.GONE);
        imgChatMembers.initWithChat(chat);
        imgChatMembers.setDefaultGradientColor();
        if (chat.getLastMessage() != null) {

            // A null short description passes null to setText, which clears the preview. Otherwise
            // URLs are processed and the result is turned into plain text with toString().
            txtMessage.setText(chat.getLastMessage().getShortDescription(itemView.getContext()) != null ? TextUtil.processTextURL(chat.getLastMessage().getShortDescription(itemView.getContext()), itemView.getContext(), R.color.krTextBlack).toString() : null);
            // The stored message date is wrapped in a Joda DateTime so DateUtil can format it
            // relative to now.
            txtTime.setText(DateUtil.calendar(itemView.getContext(), new DateTime(chat.getLastMessage().getDate())));
            // With unread messages (for example 3), the time and preview turn dark purple, the dot
            // shows, the name is bold and the avatar is marked unread. With 0 they go grey and
            // normal.
            if (chat.getUnreadMessages() > 0) {
                txtTime.setTextColor(itemView.getResources().getColor(R.color.krPurpleDark));
                txtMessage.setTextColor(itemView.getResources().getColor(R.color.krPurpleDark));
                this.imgNewMessage.setVisibility(View.VISIBLE);
                // The bold face is derived from the current typeface. The else branch and the
                // no-message branch rebuild it as NORMAL, so a recycled row doesn't stay bold.
                this.txtName.setTypeface(Typeface.create(txtName.getTypeface(), Typeface.BOLD));
                imgChatMembers.setReadStatus(false);
            }else{
                txtTime.setTextColor(itemView.getResources().getColor(R.color.krGrey));
                txtMessage.setTextColor(itemView.getResources().getColor(R.color.krGrey));
                this.imgNewMessage.setVisibility(View.GONE);
                this.txtName.setTypeface(Typeface.create(txtName.getTypeface(), Typeface.NORMAL));

                imgChatMembers.setReadStatus(true);
            }
        }else{
            // With no last message, preview and time are cleared. Their colors are set further
            // down by the closed or highlight blocks.
            txtMessage.setText(null);
            txtTime.setText(null);
            this.txtName.setTypeface(Typeface.create(txtName.getTypeface(), Typeface.NORMAL));
            imgChatMembers.setReadStatus(true);
        }
        // Closed chats get a black-and-white avatar, and open ones are restored to color.
        imgChatMembers.setViewBlackWhite(chat.isClosed());
        if (chat.isGroupChat()) {
            txtRoleMembers.setVisibility(View.VISIBLE);
            // Singular and plural strings are picked by member count: exactly 1 uses
            // str_val_member, while 0 or 2 and more use str_val_members.
            if (chat.getMembers().size() == 1) {
                txtRoleMembers.setText(itemView.getContext().getString(R.string.str_val_member, chat.getMembers().size()));
            } else {
                txtRoleMembers.setText(itemView.getContext().getString(R.string.str_val_members, chat.getMembers().size()));
            }
        }else{
            // In a one-to-one chat, the line shows the other user's description from the class
            // member map, keyed by getWithUser(). If there is no class or no entry, the text is
            // cleared.
            if (chat.getKlass() != null && chat.getKlass().getMembers().get(chat.getWithUser()) != null) {
                txtRoleMembers.setText(chat.getKlass().getMembers().get(chat.getWithUser()).getDescription());
            } else {
                txtRoleMembers.setText(null);
            }

            // The role line is hidden only when a member entry exists and its description is
            // empty. With no class or no entry it stays visible but carries no text.
            if (chat.getKlass() != null && chat.getKlass().getMembers().get(chat.getWithUser()) != null && chat.getKlass().getMembers().get(chat.getWithUser()).getDescription().isEmpty()) {
                txtRoleMembers.setVisibility(View.GONE);
            }else{
                txtRoleMembers.setVisibility(View.VISIBLE);
            }
        }
        // The read mark is hidden by default and shown only when the user sent the last message.
        imgReadStatus.setVisibility(View.GONE);
        if (chat.getLastMessage() != null && chat.getLastMessage().isOwner()) {
            imgReadStatus.setVisibility(View.VISIBLE);
            imgReadStatus.setImageResource(R.drawable.ic_check_line_gradient);
            // A view count above zero switches the single check to the double check. For example,
            // viewsCount 2 gives ic_checkx_2, and 0 keeps ic_check_line_gradient.
            if (chat.getLastMessage().getViewsCount() > 0) {
                imgReadStatus.setImageResource(R.drawable.ic_checkx_2);
            }
        }

        // The mute icon shows only when a member record exists and is muted, so a null member
        // counts as unmuted.
        imgMute.setVisibility((chat.getMember() != null && chat.getMember().isMute()) ? View.VISIBLE : View.GONE);
        // The badge shows the unread count with its default gradient. The tablet highlight below
        // may replace that background with white.
        badge.setBadgeCount(chat.getUnreadMessages());
        badge.setDefaultGradientColor();

        // The background is reset to white before the closed check, so a recycled closed row
        // doesn't keep its grey.
        llRowBackground.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        // A closed chat replaces the preview with the closed label in red, whatever the last
        // message was. Visibility is forced back on in case setSmalType hid it earlier.
        if (chat.isClosed()) {
            llRowBackground.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krGreyLight));
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(R.string.str_chat_closed);
            txtMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
        }else if (chat.getLastMessage() == null || chat.getUnreadMessages() <= 0){
            txtMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
        }

        // On a tablet, the row of the current selection gets a gradient background and white text
        // and icons. This overrides the colors set above, including the red closed label.
        if (isCurrentClass && ScreenConfig.isTablet(itemView.getContext())) {
            llRowBackground.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.background_gradient_purpure_blue));
            txtMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white_50));
            txtName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            txtRoleMembers.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            txtTime.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white_50));
            imgMute.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.white_50));
            imgReadStatus.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            badge.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        }else{
            txtName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));
            txtRoleMembers.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
            txtTime.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
            imgMute.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
            // Removes any tint left by the tablet highlight on a recycled row, so the read icon
            // shows its own colors.
            imgReadStatus.clearColorFilter();
            badge.setDefaultGradientColor();
        }
        // A long press opens the options dialog. Returning true consumes the event, so no click
        // follows it.
        flChatRowItem.setLongClickable(true);
        flChatRowItem.setClickable(true);
        flChatRowItem.setOnLongClickListener(v -> {
            displayChatOptions();
            return true;
        });

        flChatRowItem.setOnClickListener(v -> {
            // Navigation and the listener run only when the clicked view's id isn't
            // btn_rowclass_menu. goChatDetail runs before the listener is told about the
            // selection.
            if (v.getId() != R.id.btn_rowclass_menu) {
                goChatDetail();
                if (onSelectChatListener !=null) onSelectChatListener.onChatSelected(chat);
            }
        });

        // The button listeners are re-registered on every bind, so they act on the chat just bound
        // and not on one from an earlier position.
        initMuteButton();
        initDeleteButton(chat);
        initOptionButton();
    }

    /**
     * Clears the old listener, turns off the click sound, then attaches the same options dialog
     * that the long press opens.
     */
    private void initOptionButton() {
        flOption.setOnClickListener(null);
        flOption.setSoundEffectsEnabled(false);
        flOption.setOnClickListener(v -> displayChatOptions());
    }

    /**
     * The swipe delete button picks its action from two flags. A creator of a group deletes it, a
     * member of a group leaves it, and both roles leave a one-to-one chat through
     * leaveConversation.
     */
    private void initDeleteButton(KRChat chat) {
        flDelete.setOnClickListener(v -> {
            if (chat.isCreator()) {
                if (chat.isGroupChat()) {
                    deleteGroupChat(chat);
                }else{
                    leaveConversation(chat);
                }
            }else{
                if (chat.isGroupChat()) {
                    leaveGroupChat(chat);
                }else{
                    leaveConversation(chat);
                }
            }
        });
    }

    /**
     * The icon and action reflect the mute state at bind time. After muting, the button keeps its
     * old behavior until the row is bound again.
     */
    private void initMuteButton() {
        if (chat.getMember() != null && chat.getMember().isMute()) {
            imgMuteMenu.setImageResource(R.drawable.ic_notifications_white_24dp);
            flMute.setOnClickListener(v -> unMute(chat));
        }else{
            imgMuteMenu.setImageResource(R.drawable.ic_notifications_off);
            flMute.setOnClickListener(v -> mute(chat));
        }
    }

    /**
     * Asks for confirmation, then calls mute(true, null). No handler is passed, so no progress or
     * error is shown here, and the cancel button does nothing.
     */
    private void mute(KRChat selectedChat) {
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.str_dialog_item_mute),
                itemView.getContext().getString(R.string.str_dialog_content_mute_chat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedChat.mute(true,null);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }
    /**
     * Mirror of mute: after confirmation it calls mute(false, null), again with no result handler.
     */
    private void unMute(KRChat selectedChat) {
        MessageDialog.showAlertMsg(itemView.getContext(),
                itemView.getContext().getString(R.string.str_dialog_item_unmute),
                itemView.getContext().getString(R.string.str_dialog_content_unmute_chat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedChat.mute(false,null);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }


    /**
     * Builds the option list in display order. The dialog maps the tapped index straight into this
     * list. A creator of an open group gets 5 entries: mute toggle, members, edit title, delete
     * and close. A non-creator gets 2: mute toggle and leave.
     */
    private void displayChatOptions() {
        // Copies the field into a local, so every option acts on the chat shown when the dialog
        // opened, even if the holder is rebound meanwhile.
        KRChat k = chat;
        ArrayList<DialogOptionsItem> options = new ArrayList<>();
        if (k.getMember() != null && k.getMember().isMute()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_unmute), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    unMute(k);
                }
            }));
        }
        else {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_mute), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    mute(k);
                }
            }));
        }
        if (k.isCreator()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.add_remove_members), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    // KRUpdateChatActivity is given only the chat id, under the "chatID" key.
                    Intent intent = new Intent(itemView.getContext(), KRUpdateChatActivity.class);
                    intent.putExtra("chatID", k.getId());
                    itemView.getContext().startActivity(intent);
                }
            }));
            if (k.isGroupChat()) {

                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_chat), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                        builder.setTitle(itemView.getContext().getString(R.string.app_name));
                        builder.setMessage(itemView.getContext().getString(R.string.str_dialog_chat_update_title));

                        // The input starts with the current title. OK trims it and passes it to
                        // updateTitle with no handler, so an empty title is sent as is and
                        // failures aren't shown.
                        final EditText input = new EditText(itemView.getContext());
                        input.setHint(itemView.getContext().getString(R.string.enter_title));
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        input.setText(k.getTitle());
                        builder.setView(input);

                        builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String title = input.getText().toString().trim();
                                k.updateTitle(title,null);
                            }
                        });
                        builder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        MessageDialog.showDialog(builder);
                    }
                }));

                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_groupchat), 0,0,new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        deleteGroupChat(k);
                    }
                }));

            }else{
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_chat), 0,0,new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        leaveConversation(k);
                    }
                }));
            }

            // Close is offered only for open chats and Open only for closed ones, so exactly one
            // of the two appears.
            if (!k.isClosed()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_close_chat), 0,0,new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_close_chat),
                                itemView.getContext().getString(R.string.str_dialog_content_close_chat), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The progress dialog opens before the async close call.
                                        // Both onSuccess and onError close it, so it can't stay on
                                        // screen after a reply.
                                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_close_chat));
                                        k.close(new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                            }

                                            @Override
                                            public void onError(KRException e) {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                                MessageDialog.showAlertMsg(itemView.getContext(),
                                                        itemView.getContext().getString(R.string.str_title_error), e.getMessage());
                                            }
                                        });
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'no' button was clicked
                                    }
                                });

                    }
                }));
            }else{
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_open_chat), 0,0,new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_open_chat),
                                itemView.getContext().getString(R.string.str_dialog_content_open_chat), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Same progress pattern as closing, applied to reopening
                                        // the chat.
                                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_open_chat));
                                        k.open(new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                            }

                                            @Override
                                            public void onError(KRException e) {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                                MessageDialog.showAlertMsg(itemView.getContext(),
                                                        itemView.getContext().getString(R.string.str_title_error), e.getMessage());
                                            }
                                        });
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'no' button was clicked
                                    }
                                });

                    }
                }));
            }
        }else{
            if (k.isGroupChat()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_chat), 0,0,new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        leaveGroupChat(k);
                    }
                }));
            }else{
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_chat), 0,0,new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        leaveConversation(k);
                    }
                }));
            }
        }

        // The options dialog is titled with the chat name and renders the list through
        // DialogOptionsAdaper.
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setTitle(k.getName());
        builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(),options), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, matching the order in which options were added.
                // An item without a listener is ignored.
                DialogOptionsItem item = options.get(which);
                if (item.clickListener!=null)
                {
                    item.clickListener.onClick();
                }
            }
        });
        builder.show();
    }

    /**
     * Confirms, shows progress, then deletes the chat. An error closes progress and shows the
     * exception message. Success only closes progress.
     */
    private void deleteGroupChat(KRChat selectedChat) {
        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_groupchat),
                itemView.getContext().getString(R.string.str_dialog_content_delete_groupchat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_delete_groupchat));
                        selectedChat.delete(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(itemView.getContext());
                            }

                            @Override
                            public void onError(KRException e) {
                                ProgressDlg.closeprocess(itemView.getContext());
                                MessageDialog.showAlertMsg(itemView.getContext(),
                                        itemView.getContext().getString(R.string.str_title_error),e.getMessage());
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'no' button was clicked
                    }
                });
    }

    /**
     * Leaving a one-to-one chat uses its own dialog texts. The progress text and the call through
     * leave() are shared with leaveGroupChat.
     */
    private void leaveConversation(KRChat selectedChat) {
        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leave_chat),
                itemView.getContext().getString(R.string.str_dialog_content_leave_chat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_chat));
                        leave(selectedChat);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'no' button was clicked
                    }
                });
    }

    /**
     * Same flow as leaveConversation with group-specific dialog texts.
     */
    private void leaveGroupChat(KRChat selectedChat) {
        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leave_groupchat),
                itemView.getContext().getString(R.string.str_dialog_content_leave_groupchat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_chat));
                        leave(selectedChat);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'no' button was clicked
                    }
                });
    }

    /**
     * Expects the caller to have opened the progress dialog already, since both callbacks close
     * it.
     */
    private void leave(KRChat chat) {
        chat.leave(new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(itemView.getContext());
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(itemView.getContext());
                MessageDialog.showAlertMsg(itemView.getContext(),
                        itemView.getContext().getString(R.string.str_title_error),e.getMessage());
            }
        });

    }

    /**
     * On a tablet, a fragment tagged "chatSession" is reused through setChat, or else created into
     * R.id.sessionFragment. On a phone, KRChatSessionActivity starts with the chat id and the
     * "chat" navigation root. Both paths cast the context to BaseActivity, so the row must be
     * inflated with such an activity's context.
     */
    private void goChatDetail() {

        KRChat chat = this.chat;
        if (ScreenConfig.isTablet(itemView.getContext())) {
            KRChatSessionFragment fragment = (KRChatSessionFragment) ((BaseActivity) itemView.getContext()).getSupportFragmentManager().findFragmentByTag("chatSession");
            if(fragment !=null)
            {
                fragment.setChat(chat);

            }else
            {
                ((BaseActivity) itemView.getContext()).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.sessionFragment, KRChatSessionFragment.newInstance(this.chat.getId(),null,"chat"), "chatSession").commit();
            }

        }else{
            // The extras "chatID" and "navigation_root" are the keys this screen is started with.
            Intent intent = new Intent(itemView.getContext(), KRChatSessionActivity.class);
            intent.putExtra("chatID", chat.getId());
            intent.putExtra("navigation_root", "chat");
            itemView.getContext().startActivity(intent);
            ((BaseActivity) itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);

        }

    }

    /**
     * Only hides views. Passing false changes nothing. Call it after initWithChat, because the
     * bind sets the role line visible again.
     */
    public void setSmalType(boolean smalType) {
        if (smalType) {
            txtRoleMembers.setVisibility(View.GONE);
            txtMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Collapsing hides the info, menu and right areas and shrinks the row to wrap its content.
     * Expanding restores them and fills the parent width. The cast requires the row's parent to be
     * a FrameLayout.
     */
    public void setCollapsed(boolean collapsed) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) flChatRowItem.getLayoutParams();
        if (collapsed) {
            llInfoContainer.setVisibility(View.GONE);
            llRowClassMenu.setVisibility(View.GONE);
            rightView.setVisibility(View.GONE);
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        }else{
            llInfoContainer.setVisibility(View.VISIBLE);
            llRowClassMenu.setVisibility(View.VISIBLE);
            rightView.setVisibility(View.VISIBLE);
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        // The params are set again so the width change triggers a new layout.
        flChatRowItem.setLayoutParams(params);
    }

    /**
     * Replaces any earlier listener. null turns the callback off, since the tap handler checks for
     * null.
     */
    public void setOnSelectChatListener(OnSelectChatListener onSelectChatListener) {
        this.onSelectChatListener = onSelectChatListener;
    }
    /**
     * Told which chat was tapped, after navigation to it has been started.
     */
    public interface OnSelectChatListener
    {
        public void onChatSelected(KRChat chat);
    }
}

/*
 * Shows the options panel for one chat: its name, a role or member-count line, a notification
 * switch, a filterable member list, and actions to add or remove members, rename, delete, close or
 * reopen, or leave the chat. newInstance puts only the chat ID and a navigation name into the
 * arguments. onCreateView looks the chat up in KRClient's chat cache, fetching the chats first
 * when it is missing, then binds the views and lets updateUI fill them and attach listeners. Each
 * action confirms through MessageDialog and then calls KRChat. onKREvent rebuilds the panel when
 * this chat is edited, opened or closed, and removes the panel when the chat is left or deleted.
 */
package co.velvovex.klassroom.fragment.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRUpdateChatActivity;
import co.velvovex.klassroom.adapter.chat.KRChatMemberListAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.FontUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.spinner.KRSpinner;
import co.velvovex.klassroom.views.switches.KRSwitch;
import co.velvovex.klassroom.views.text_view.KRIconTextView;
import co.velvovex.klassroom.views.text_view.KRTextView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import com.skydoves.balloon.ArrowConstraints;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.util.HashMap;
import java.util.HashSet;

public class KRChatOptionsFragment extends BaseFragment {

    /**
     * Argument key for the chat ID; the add-or-remove-members row reuses it as the intent extra
     * key when it opens KRUpdateChatActivity.
     */
    private static String CHAT_ID_STRING      = "chatID";
    /**
     * Argument key for the navigation stack name that onKREvent pops on phones when the fragment
     * back stack cannot be popped.
     */
    private static String NAVIGATION_NAME_STRING = "navigationName";

    private ConstraintLayout clAddRemMembers, clEditGroupTitle, clDeleteChat, clCloseSession,clNotifications;
    private KRTextView txtName, txtRole;
    private KRSwitch mSwitch;
    private RecyclerView lstMember;
    private KRSpinner spnMemberFilter;

    /**
     * Chooses which list the adapter shows: true for the members view, false for the students
     * view. The filter popup flips it and highlights the button that matches it.
     */
    private boolean isByMember = true;

    private MaterialBadgeTextView mtvMembersCount;
    private KRChatMemberListAdapter memberListAdapter;

    private KRColorImageView imgFilter,imgNotification;
    private KRIconTextView itvCloseSession, itvDeleteChat,itvAddRemMembers,itvEditGroupTitle;
    private String navigationName;

    /**
     * The chat this panel shows, or null when its ID is not found among KRClient's chats. It can
     * also be replaced through setChat.
     */
    KRChat chat;

    /**
     * updateUI fills this with the klass member records of the chat's members, leaving out its
     * creator. It is never cleared, so each rebuild adds into the same set.
     */
    private HashSet<KRMember> members = new HashSet<>();

    /**
     * Only the chat ID is stored, so the chat is looked up again from KRClient when the view is
     * built. The chat must not be null, since its ID is read here.
     */
    public static KRChatOptionsFragment newInstance(KRChat chat, String navigationName) {

        Bundle args = new Bundle();
        args.putString(NAVIGATION_NAME_STRING, navigationName);
        args.putString(CHAT_ID_STRING, chat.getId());
        KRChatOptionsFragment fragment = new KRChatOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_chat_options, null);
        // When the chat is cached, initVariable binds and fills the views at once. Otherwise only
        // the following initUI binds them now, and _initAfter fills them once the chats have been
        // fetched.
        initVariable(rootView);
        initUI(rootView);
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Stops KRClient events from reaching onKREvent once the fragment is gone, then tells the
        // app that the chat options panel is hidden.
        KRClient.getInstance().removeEventListener(this);
        KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_options_hidden);

        super.onDestroy();
    }

    /**
     * Reads the navigation name and chat ID from the arguments. A cached chat is filled in at
     * once. Otherwise all chats are fetched and the lookup is repeated in onSuccess, where chat
     * can still be null; updateUI then only attaches the adapter and returns. Only onSuccess is
     * handled here. With no arguments, chat stays null and the views are bound but never filled.
     */
    public void initVariable(final View rootView) {
        Bundle extras = getArguments();
        if (extras != null) {
            navigationName = extras.getString(NAVIGATION_NAME_STRING);
            final String strChatID = extras.getString(CHAT_ID_STRING);
            chat = KRClient.getInstance().getChats().get(strChatID);
            if (chat != null) {
                _initAfter(rootView);
            } else {
                KRClient.getInstance().getChats(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        chat = KRClient.getInstance().getChats().get(strChatID);
                        _initAfter(rootView);
                    }
                });
            }
        }
    }

    /**
     * The views are bound here first because on the cached path this runs before onCreateView's
     * own initUI call, and updateUI needs the bound views.
     */
    private void _initAfter(View rootView) {
        initUI(rootView);
        updateUI();
    }

    /**
     * Only looks up views and sets the list's layout manager. It reads no chat state, so it can
     * run before the chat is known and can be repeated.
     */
    public void initUI(View rootView){

        txtName         = rootView.findViewById(R.id.txtName);
        txtRole         = rootView.findViewById(R.id.txtRole);
        clNotifications  = rootView.findViewById(R.id.clNotifications);
        clAddRemMembers = rootView.findViewById(R.id.clAddRemMembers);
        clEditGroupTitle = rootView.findViewById(R.id.clEditGroupTitle);
        clDeleteChat = rootView.findViewById(R.id.clDeleteChat);
        clCloseSession = rootView.findViewById(R.id.clCloseSession);
        itvCloseSession = rootView.findViewById(R.id.itvCloseSession);
        itvDeleteChat = rootView.findViewById(R.id.itvDeleteChat);
        itvAddRemMembers = rootView.findViewById(R.id.itvAddRemMembers);
        itvEditGroupTitle = rootView.findViewById(R.id.itvEditGroupTitle);


        mSwitch         = rootView.findViewById(R.id.mSwitch);
        imgFilter       = rootView.findViewById(R.id.imgFilter);
        spnMemberFilter = rootView.findViewById(R.id.spnMemberFilter);
        mtvMembersCount = rootView.findViewById(R.id.mtvMembersCount);
        imgNotification = rootView.findViewById(R.id.imgNotification);
        lstMember       = rootView.findViewById(R.id.lst_memberlist_list);
        lstMember.setLayoutManager(new VerticalMenuLayoutManager(getActivity()));
    }

    /**
     * Rebuilds the panel from chat; it runs at setup, from setChat and from onKREvent. The adapter
     * is created again on every call and the listeners are set again, so initUI must have bound
     * the views first.
     */
    private void updateUI() {

        // The adapter is created even when chat is null, so the list always has an adapter before
        // the early return below.
        memberListAdapter = new KRChatMemberListAdapter(getActivity(), chat, isByMember);
        lstMember.setAdapter(memberListAdapter);

        if (chat != null){
            // collect the klass members of this chat, except its creator
            for(String key: chat.getMembers().keySet()){
                // The creator's ID is compared ignoring case. A member is added only when the chat
                // has a klass whose member map holds that ID, so members outside the klass are
                // skipped.
                if (key.equalsIgnoreCase(chat.getCreatedBy()) == false){
                    if (chat.getKlass() != null && chat.getKlass().getMembers().containsKey(key)){
                        members.add(chat.getKlass().getMembers().get(key));
                    }
                }
            }


            txtName.setText(chat.getName());

            if(chat.isGroupChat()){
                txtRole.setVisibility(View.VISIBLE);
                // One member gives str_val_member with 1; three members give str_val_members with
                // 3.
                if(chat.getMembers().size() == 1){
                    txtRole.setText(getActivity().getString(R.string.str_val_member, chat.getMembers().size()));
                } else {
                    txtRole.setText(getActivity().getString(R.string.str_val_members, chat.getMembers().size()));
                }
            } else {
                // In a one-to-one chat the role line shows the other user's description from the
                // klass. It is hidden when there is no klass, when the user is not in it, or when
                // the description is empty.
                if (chat.getKlass() != null && chat.getKlass().getMembers().get(chat.getWithUser()) != null) {
                    txtRole.setText(chat.getKlass().getMembers().get(chat.getWithUser()).getDescription());
                    if(chat.getKlass().getMembers().get(chat.getWithUser()).getDescription().isEmpty()){
                        txtRole.setVisibility(View.GONE);
                    } else {
                        txtRole.setVisibility(View.VISIBLE);
                    }
                } else {
                    txtRole.setVisibility(View.GONE);
                }
            }
        } else {
            // The chat is not in the list, for example because it was deleted, so the panel stays
            // empty.
            return;
        }
        imgFilter.setOnClickListener(view -> initMemberFilter());

        // The badge counts every chat member, the creator included, unlike the members set filled
        // above.
        mtvMembersCount.setBadgeCount(chat.getMembers().size(), false);
        // Checked means notifications are on: the switch is on only when a member record exists
        // and is not muted. It is set before the new listener is attached, but on a rebuild the
        // listener from the earlier updateUI call is still attached and sees this change.
        mSwitch.setChecked(chat.getMember() == null || chat.getMember().isMute() ? false : true);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean currentlyMute = (chat.getMember() != null && chat.getMember().isMute());

                // the switch shows notifications on, so a change is needed when it matches the mute state
                if (isChecked == currentlyMute){
                    // A muted chat switched on gives isChecked true and currentlyMute true, so the
                    // unmute dialog opens. When updateUI syncs the switch to the current state,
                    // isChecked differs from currentlyMute and no dialog opens.
                    if (isChecked) {
                        unMute(chat);
                    } else {
                        mute(chat);
                    }
                }

            }
        });

        // open the screen to add or remove chat members
        clAddRemMembers.setOnClickListener(view -> {
            // Only the chat ID is passed, under the same key this fragment uses for its arguments.
            Intent i = new Intent(getActivity(), KRUpdateChatActivity.class);
            i.putExtra(CHAT_ID_STRING,chat.getId());
            getActivity().startActivity(i);
        });

        // Opens a rename dialog whose text field is prefilled with the chat's current title.
        clEditGroupTitle.setOnClickListener(view -> {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.app_name));
            builder.setMessage(getActivity().getString(R.string.str_dialog_chat_update_title));


            final EditText text = new EditText(getActivity());
            text.setHint(getActivity().getString(R.string.enter_title));
            text.setInputType(InputType.TYPE_CLASS_TEXT);
            text.setText(chat.getTitle());
            builder.setView(text);

            // dialog buttons
            builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The title is trimmed. With a null handler, nothing here shows progress or
                    // errors or refreshes the panel; onKREvent rebuilds the panel when a
                    // chat_edited event for this chat arrives.
                    String inputTitle = text.getText().toString().trim();
                    chat.updateTitle(inputTitle, null);
                }
            });
            builder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            MessageDialog.showDialog(builder);
        });

        // Only the creator sees this row, as set in the visibility block below. It deletes a group
        // chat, and leaves the conversation otherwise.
        clDeleteChat.setOnClickListener(view -> {
            if (chat.isGroupChat()){
                deleteGroupChat(chat);
            } else {
                leaveConversation(chat);
            }
        });

        // For the creator this row closes or reopens the chat; for anyone else it leaves the chat.
        // updateITVCloseChat sets the matching label and icon.
        clCloseSession.setOnClickListener(view -> {
            if (chat.isCreator()){
                if (chat.isClosed()) { openSession(); } else { closeSession(); }
            } else {
                if (chat.isGroupChat()){
                    leaveGroupChat(chat);
                } else {
                    leaveConversation(chat);
                }
            }
        });

        // creator permissions and behaviours
        if (chat.isCreator()) {
            clCloseSession.setVisibility(View.VISIBLE);
            clDeleteChat.setVisibility(View.VISIBLE);
            clAddRemMembers.setVisibility(View.VISIBLE);
            // Renaming is offered only for group chats, and only to the creator.
            clEditGroupTitle.setVisibility(chat.isGroupChat() ? View.VISIBLE : View.GONE);
        } else {
            // Non-creators only get the leave row; deleting, member changes and renaming stay
            // hidden from them.
            clCloseSession.setVisibility(View.VISIBLE);
            clDeleteChat.setVisibility(View.GONE);
            clAddRemMembers.setVisibility(View.GONE);
            clEditGroupTitle.setVisibility(View.GONE);
        }

        updateITVCloseChat();
        updateNotification();
        updateITVDeleteChat();
        updateITVFont();

        memberListAdapter.updateItems();
    }

    private void updateITVFont(){
        itvCloseSession.setTextTypeface(FontUtil.FontType.MEDIUM);
        itvDeleteChat.setTextTypeface(FontUtil.FontType.MEDIUM);
        itvAddRemMembers.setTextTypeface(FontUtil.FontType.MEDIUM);
        itvEditGroupTitle.setTextTypeface(FontUtil.FontType.MEDIUM);
    }

    /**
     * Shows a popup under the filter icon with two choices, using the availability layout with its
     * buttons relabelled as members and students. Its width ratio is 0.5 on phones and 0.3 on
     * other screens.
     */
    private void initMemberFilter() {
        Balloon balloon = new Balloon.Builder(getActivity())
                .setArrowSize(10)
                .setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setArrowVisible(true)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setCornerRadius(10f)
                .setWidthRatio(ScreenConfig.isPhone(getActivity()) ? 0.5f : 0.3f)
                .setLayout(R.layout.view_chat_availability)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(getActivity())
                .build();
        balloon.showAlignBottom(imgFilter);

        balloon.setOnBalloonInitializedListener(balloonView -> {
            Button btnAvailable = balloonView.findViewById(R.id.btnAvailable);
            Button btnNotAvailable = balloonView.findViewById(R.id.btnNotAvailable);

            btnAvailable.setText(getActivity().getString(R.string.str_label_members));
            btnNotAvailable.setText(getActivity().getString(R.string.students));
            // The button that matches isByMember gets the grey rounded background, and the other
            // button has none.
            if (isByMember){
                btnAvailable.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_rounded_lightgray));
                btnNotAvailable.setBackground(null);
            } else {
                btnAvailable.setBackground(null);
                btnNotAvailable.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_rounded_lightgray));
            }

            btnAvailable.setOnClickListener(v -> {
                // Tapping the choice that is already active does nothing and leaves the popup
                // open. Otherwise the filter flips, the adapter reloads for the new filter, and
                // the popup closes.
                if (!isByMember) {
                    isByMember = true;
                    memberListAdapter.updateItems(isByMember);
                    balloon.dismiss();
                }
            });

            btnNotAvailable.setOnClickListener(v -> {
                if (isByMember){
                    isByMember = false;
                    memberListAdapter.updateItems(isByMember);
                    balloon.dismiss();
                }
            });
        });
    }

    /**
     * The creator gets the power icon, with open text in the default gradient colours when the
     * chat is closed, or red close text when it is open. Everyone else gets red leave text with
     * the log-out icon.
     */
    private void updateITVCloseChat() {
        if (chat.isCreator()){
            itvCloseSession.setIconResource(R.drawable.ic_power);
            if (chat.isClosed()){
                itvCloseSession.setText(getActivity().getString(R.string.str_dialog_item_open_chat));
                itvCloseSession.setDefaultIconTextGradientColor(true,true);
            } else {
                itvCloseSession.setText(getActivity().getString(R.string.str_dialog_item_close_chat));
                itvCloseSession.setIconColor(ContextCompat.getColor(getActivity(), R.color.krRed));
                itvCloseSession.setTextColor(ContextCompat.getColor(getActivity(), R.color.krRed));
            }
        } else {
            itvCloseSession.setText(getActivity().getString(R.string.str_dialog_item_leave_chat));
            itvCloseSession.setIconResource(R.drawable.ic_log_out);
            itvCloseSession.setIconColor(ContextCompat.getColor(getActivity(), R.color.krRed));
            itvCloseSession.setTextColor(ContextCompat.getColor(getActivity(), R.color.krRed));
        }
    }

    /**
     * A group chat labels the row as deleting the group, and a one-to-one chat labels it as
     * leaving, matching the branch in the clDeleteChat click listener.
     */
    private void updateITVDeleteChat() {
        if (chat.isGroupChat()){
            itvDeleteChat.setText(getActivity().getString(R.string.str_dialog_item_delete_groupchat));
        } else {
            itvDeleteChat.setText(getActivity().getString(R.string.str_dialog_item_leave_chat));
        }
    }

    /**
     * Greys the icon and uses black text when the chat is muted or there is no member record,
     * matching the switch's off state. Otherwise it clears the icon filter and restores the
     * gradient text.
     */
    private void updateNotification(){
        if (chat.getMember() == null || chat.getMember().isMute()){
            imgNotification.setImgColor(ContextCompat.getColor(getActivity(),R.color.krGrey));
            mSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.krTextBlack));
        } else {
            imgNotification.clearColorFilter();
            mSwitch.setTextDefaultGradientColor();
        }
    }

    /**
     * Asks for confirmation, and on confirm mutes with a null handler, so no progress or error is
     * shown. Cancel does nothing.
     */
    private void mute(KRChat chat) {
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_item_mute), getActivity().getString(R.string.str_dialog_content_mute_chat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chat.mute(true, null);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

    }

    /**
     * Same flow as mute, but on confirm it passes false to turn notifications back on.
     */
    private void unMute(KRChat chat) {
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_item_unmute), getActivity().getString(R.string.str_dialog_content_unmute_chat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chat.mute(false, null);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

    }

    /**
     * On confirm, shows a progress dialog and deletes the chat. Both outcomes close the progress
     * dialog, and a failure also shows the exception message. Removing the panel is left to
     * onKREvent.
     */
    private void deleteGroupChat(KRChat chat){
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_title_delete_groupchat), getActivity().getString(R.string.str_dialog_content_delete_groupchat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDlg.showProcess(getActivity(), getActivity().getString(R.string.str_progress_delete_groupchat));
                chat.delete(new KRApiHandler(){
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(getActivity());
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(getActivity());
                        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_title_error), exception.getMessage());
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Confirmation for leaving a one-to-one chat. The progress dialog opened here is closed by
     * leave.
     */
    private void leaveConversation(KRChat chat){
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_title_leave_chat), getActivity().getString(R.string.str_dialog_content_leave_chat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDlg.showProcess(getActivity(), getActivity().getString(R.string.str_progress_leave_chat));
                leave(chat);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Same flow as leaveConversation, but with the group-chat texts; both methods share leave.
     */
    private void leaveGroupChat(KRChat chat){
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_title_leave_groupchat), getActivity().getString(R.string.str_dialog_content_leave_groupchat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDlg.showProcess(getActivity(), getActivity().getString(R.string.str_progress_leave_chat));
                leave(chat);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Closes the progress dialog the caller opened, after success and after an error, and shows
     * the error message on failure.
     */
    private void leave(KRChat chat){
        chat.leave(new KRApiHandler(){
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(getActivity());
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(getActivity());
                MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_title_error), exception.getMessage());
            }
        });
    }

    /**
     * Creator-only path: confirm, show progress, then close the chat. The row's label changes only
     * when updateUI runs again, for example from onKREvent on chat_closed.
     */
    private void closeSession() {
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_title_close_chat), getActivity().getString(R.string.str_dialog_content_close_chat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDlg.showProcess(getActivity(), getActivity().getString(R.string.str_progress_close_chat));

                chat.close(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(getActivity());
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(getActivity());

                        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_title_error), exception.getMessage());
                    }
                });

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Mirror of closeSession: confirm, show progress, then reopen the chat, closing the progress
     * dialog on both outcomes.
     */
    private void openSession() {
        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_dialog_title_open_chat), getActivity().getString(R.string.str_dialog_content_open_chat), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ProgressDlg.showProcess(getActivity(), getActivity().getString(R.string.str_progress_open_chat));

                chat.open(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(getActivity());
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(getActivity());
                        MessageDialog.showAlertMsg(getActivity(), getActivity().getString(R.string.str_title_error), exception.getMessage());
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Reacts only to events about this chat, compared by ID ignoring case. Edit, open and close
     * events carry the chat object under "chat"; leave and delete events carry only its ID under
     * "chatID".
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> userData){
        super.onKREvent(event, userData);

        if (event == KREvent.chat_edited || event == KREvent.chat_open || event == KREvent.chat_closed){
            KRChat chatSent = (KRChat) userData.get("chat");

            if (chatSent != null && chat != null && chatSent.getId().equalsIgnoreCase(chat.getId())){
                updateUI();
            }
        }

        if (event == KREvent.chat_left || event == KREvent.chat_deleted) {
            String strChatID = (String) userData.get("chatID");

            // The activity is required because every removal path below goes through its fragment
            // manager or passes it to NavigationContoller.
            if (strChatID != null && getActivity() != null && chat != null && strChatID.equalsIgnoreCase(chat.getId())){

                // On tablets the panel is removed in place, also after the state was saved. On
                // phones the back stack is popped if it has entries and the state is not saved yet,
                // since a pop cannot run after that; otherwise the named navigation stack is popped.
                if (ScreenConfig.isTablet(getActivity())) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                } else {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0 && !getActivity().getSupportFragmentManager().isStateSaved()) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        NavigationContoller.getInstance().pop(navigationName, (BaseActivity) getActivity());
                    }
                }
            }
        }
    }

    /**
     * Replaces the shown chat and rebuilds at once. initUI must have bound the views already, and
     * a null chat only resets the adapter.
     */
    public void setChat(KRChat chat) {
        this.chat = chat;
        updateUI();
    }
}

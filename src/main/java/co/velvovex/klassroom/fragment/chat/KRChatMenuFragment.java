/*
 * Shows the chat list menu: a tab bar that filters chats by type, the user's avatar with an
 * availability picker, and a button that starts chat creation. onCreateView registers the fragment
 * for events, binds the views, and then runs an init chain. That chain makes sure a user exists,
 * connecting first if needed. On tablets it resolves a chat named in the arguments. It then reads
 * the availability and builds the adapter in loadChat, which ends in updateUI. On tablets it also
 * hosts the chat session fragment and collapses or expands the list and options panels, driven by
 * the isChatsOpened and isOptionsOpened flags and by app events. SDK chat events reload the list.
 */
package co.velvovex.klassroom.fragment.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.chat.KRCreateChatActivity;
import co.velvovex.klassroom.adapter.chat.KRChatAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.chat.ChatSortType;
import co.velvovex.klassroom.model.chat.ChatType;
import co.velvovex.klassroom.model.chat.ChatViewType;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.avatar.KRUserView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.skydoves.balloon.ArrowConstraints;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.util.ArrayList;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Listens to two event sources: SDK events (KREvent), which reload the list, and app events
 * (KRAppEvent), which coordinate the tablet panels with other screens; navigationHeaderView is
 * inherited, not declared here.
 */
public class KRChatMenuFragment extends BaseFragment implements KREventListener, KRAppEventListener {

    private KRTopTabView topTabView;
    private RecyclerView rvChats;
    private KRTextView txtSelectChat;
    private KRUser user;

    private KRUserView userView;

    private KRChatAdapter adpChat;

    private FrameLayout flUserContainer;

    private Guideline glLeft;

    private RelativeLayout rlChats;

    private ExpandableLayout elOptions;

    private RelativeLayout rlCollapsButton;
    private KRColorImageView imgCollapsIcon;

    /**
     * Tablet-only panel flags read by updateCollapsedState; the chat list starts expanded and the
     * options panel collapsed.
     */
    private boolean isOptionsOpened = false;
    private boolean isChatsOpened = true;

    /**
     * Last availability the server confirmed; the avatar falls back to it when a change is
     * cancelled or fails.
     */
    boolean oldStatus = false;

    /**
     * Message to open in the session; it is handed over once by setChatSelectedInChatSession and
     * then cleared.
     */
    private String mesageID;

    private ChatType chatType = ChatType.ALL;
    /**
     * Index order must match the tab order built in initTopTabView: 0 is ALL, 1 is PERSONAL, 2 is
     * GROUP.
     */
    private ArrayList<ChatType> chatTypes = new ArrayList<>();

    /**
     * Chat waiting to be selected once the UI is ready; it is set only from the tablet arguments
     * and cleared after use.
     */
    private KRChat selectChat = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.fragment_chat_new, null);

        KlassroomManager.getInstance().addEventListener(this);

        // initUI must run first, because the init chain can end synchronously in loadChat, which
        // uses rvChats and navigationHeaderView.
        initUI(currentView);
        initVariable();

        return currentView;
    }

    private void initVariable() {
        user = KRClient.getInstance().getUser();
        chatTypes.clear();
        chatTypes.add(ChatType.ALL);
        chatTypes.add(ChatType.PERSONAL);
        chatTypes.add(ChatType.GROUP);
        if (user == null) {
            // The connect is asynchronous, so no adapter exists until it succeeds; onResume skips
            // loadChat while user is still null for the same reason.
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    user = KRClient.getInstance().getUser();
                    __initAfter();
                }
            });
        } else {
            __initAfter();
        }
    }

    private void __initAfter() {
        // Only tablets preselect a chat from the arguments; phones go straight to _initAfter.
        if(ScreenConfig.isTablet(getActivity()) && getArguments() != null && getArguments().containsKey("chatID")) {
            final String chatID = getArguments().getString("chatID");
            mesageID = getArguments().getString("messageID");
            // Tries the cached chats first and, if the chat is missing, fetches them and looks
            // again; if it is still absent, selectChat stays null and updateUI selects nothing.
            selectChat = KRClient.getInstance().getChats().get(chatID);
            if(selectChat == null){
                KRClient.getInstance().getChats(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        selectChat = KRClient.getInstance().getChats().get(chatID);
                        _initAfter();
                    }
                });
            }else{
                _initAfter();
            }
        }else{
            _initAfter();
        }
    }

    private void _initAfter() {
        // Seeds oldStatus from the live user so initUserView shows the current availability.
        oldStatus =  KRClient.getInstance().getUser().isAvailable();
        loadChat();
    }

    private void initUI(View currentView) {
        KRNavigationHeaderView _navigationHeaderView = currentView.findViewById(R.id.navigationHeaderViewMain);
        if (_navigationHeaderView != null) {
            _navigationHeaderView.lblTitle.setText(R.string.str_label_tab_chats);
        }
        this.navigationHeaderView = currentView.findViewById(R.id.navigationHeaderView);
        this.navigationHeaderView.lblTitle.setText("");
        this.topTabView = navigationHeaderView.getTopTabView();

        rvChats = currentView.findViewById(R.id.rvChats);
        txtSelectChat = currentView.findViewById(R.id.txtSelectChat);

        userView = new KRUserView(currentView.getContext());

        flUserContainer = currentView.findViewById(R.id.flUserContainer);

        glLeft = currentView.findViewById(R.id.glLeft);

        rlChats = currentView.findViewById(R.id.rlChats);

        elOptions = currentView.findViewById(R.id.elOptions);

        rlCollapsButton = currentView.findViewById(R.id.rlCollapsButton);

        imgCollapsIcon = currentView.findViewById(R.id.imgCollapsIcon);
    }

    private void loadChat() {
        // The adapter, layout manager and load listener are set up once; later calls only refresh
        // the header through updateUI.
        if (adpChat == null) {
            adpChat = new KRChatAdapter(getActivity());
            rvChats.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
            rvChats.setAdapter(adpChat);
            adpChat.setOnLoadListener(new KRChatAdapter.OnLoadListener() {
                @Override
                public void onLoaded(int result, boolean isStudent) {
                    // Waits for the next animation frame so the scroll to the top happens after
                    // the list has taken the loaded items.
                    rvChats.postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            rvChats.scrollToPosition(0);
                        }
                    });
                }
            });

            ChatSortType sortType = KlassroomManager.getChatSortType(getContext());
            ChatViewType viewType = KlassroomManager.getChatViewType(getContext());
            // The first load always uses ALL, whatever chatType holds, with the stored sort and
            // view preferences.
            adpChat.reload(sortType, viewType, ChatType.ALL);
        }

        updateUI();
    }

    /**
     * Called again after many SDK events, so every step must be repeatable: each call replaces the
     * action listener, rebuilds the tabs and avatar, and on tablets reapplies the panel state.
     */
    public void updateUI() {

        navigationHeaderView.setActionButtonImage(R.drawable.ic_new_chat);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {

            @Override
            public void onAction() {
                createChat();
            }
        });
        navigationHeaderView.setButtonActionPadding(10);

        initTopTabView();
        initUserView();

        if(ScreenConfig.isTablet(getActivity())) {
            navigationHeaderView.initChatMenuTabletNavigation();

            // The click handler changes no views itself; onAppEvent's chat_options_hidden branch
            // is what closes the options and reapplies the layout with the toggled value.
            rlCollapsButton.setOnClickListener(view -> {
                isChatsOpened = !isChatsOpened;

                HashMap<String, Object> params = new HashMap<>();
                params.put("isChatsOpened", isChatsOpened);

                KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_options_hidden, params);
            });

            updateCollapsedState();

            // Applies the chat from the arguments once and clears it, so later updateUI calls do
            // not reopen it.
            if(selectChat != null && adpChat != null) {
                adpChat.setSelectedChat(selectChat);
                setChatSelectedInChatSession(selectChat);
                selectChat = null;
            }
        }
    }

    private void initTopTabView() {
        this.topTabView.setVisibility(View.VISIBLE);
        this.topTabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                // Maps the tab index to a type; for example, tapping index 2 reloads the adapter
                // with GROUP and broadcasts chat_type_changed with that type.
                chatType = chatTypes.get(index);
                adpChat.reload(chatType);

                HashMap<String, Object> params = new HashMap<>();
                params.put("chatType", chatType);

                KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_type_changed, params);
            }
        });

        // The first tab gets a text label and icon id 0; the other two get empty labels with
        // icons. All three arrays are indexed like chatTypes.
        this.topTabView.setOptionsWithIcons(new String[]{getString(R.string.str_chat_all), "", ""},
                new int[]{0, R.drawable.ic_conversations, R.drawable.ic_students},
                new int[]{R.color.white, R.color.white, R.color.white},
                new int[]{0, 0, 0});
    }

    private void initUserView() {
        // Needs user to be non-null, which the init chain ensures before it reaches here.
        this.userView.initWithImage(user.getThumbImageUrl(), user.getFirstName(), R.color.krGreenLight);
        // A view can have only one parent, so the avatar is detached from the header or from
        // flUserContainer before being re-added. removeAllViews also clears any other children of
        // that parent.
        if (userView.getParent() != null)
            ((FrameLayout) userView.getParent()).removeAllViews();
        navigationHeaderView.addLeftActionView(userView);

        this.userView.setStatus(oldStatus);

        userView.setOnClickListener(view -> {
            initAvailableToChat();
        });
    }
    private void initAvailableToChat(){
        // Pops up the availability picker under the avatar. It is half the screen wide on phones
        // and 30% otherwise, and it is tied to the activity's lifecycle.
        Balloon balloon = new Balloon.Builder(getActivity())
                .setArrowSize(10)
                .setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setArrowVisible(true)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setCornerRadius(10)
                .setWidthRatio(ScreenConfig.isPhone(getActivity()) ? 0.5f : 0.3f )
                .setLayout(R.layout.view_chat_availability)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(getActivity())
                .build();

        balloon.showAlignBottom(userView);
        // Highlights the button for the current status. Tapping the choice that is already active
        // does nothing and leaves the balloon open.
        balloon.setOnBalloonInitializedListener(view -> {

            Button btnAvailable = view.findViewById(R.id.btnAvailable);
            Button btnNotAvailable = view.findViewById(R.id.btnNotAvailable);
            if(oldStatus){
                btnAvailable.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_rounded_lightgray));
                btnNotAvailable.setBackground(null);
            }else{
                btnAvailable.setBackground(null);
                btnNotAvailable.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_rounded_lightgray));
            }

            btnAvailable.setOnClickListener(view1 -> {
                if(!oldStatus) {
                    changeStatus(true);
                    balloon.dismiss();
                }
            });

            btnNotAvailable.setOnClickListener(view1 -> {
                if(oldStatus) {
                    changeStatus(false);
                    balloon.dismiss();
                }
            });
        });
    }
    private void createChat() {

        // Counts open klasses that have at least one member the user may chat with
        int count = 0;
        for (KRKlass klass : KRClient.getInstance().getKlasses().values()) {
            // More than one active member is required because the user counts as one of them. The
            // inner break makes each klass count at most once.
            if (!klass.isClosed() && klass.getActiveMembers().size() > 1) {
                for (KRMember member : klass.getActiveMembers().values()) {
                    if (klass.getMember().canChat(member)) {
                        count++;
                        break;
                    }
                }
            }
        }

        if (count == 0) {
            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_content_nochat));
            return;
        }

        Intent intent = new Intent(getActivity(), KRCreateChatActivity.class);
        // Member mode is on only when exactly one klass qualifies. For example, with three open
        // klasses where only one has a chattable member, count is 1 and member mode is on.
        intent.putExtra("memberMode", (count == 1));
        startActivity(intent);

    }

    private void setUserStatus(boolean isAvailable) {
        if (this.userView != null)
            this.userView.setStatus(isAvailable);

    }

    /**
     * Collapsed, the list shrinks to a 77dp rail, the header is hidden, and the avatar moves
     * centred into flUserContainer. Expanded, the avatar goes back to the header and a width of 0
     * lets the ConstraintLayout constraints size the list.
     */
    public void setChatsCollapsedState(boolean isCollapsed) {
        // adpChat is used without a null check, so this may only be called after loadChat has
        // created it.
        adpChat.setChatsCollapsed(isCollapsed);
        if(isCollapsed) {
            flUserContainer.setVisibility(View.VISIBLE);
            navigationHeaderView.setVisibility(View.GONE);
            flUserContainer.removeAllViews();

            if(this.userView.getParent() != null)
                ((FrameLayout)this.userView.getParent()).removeAllViews();

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            flUserContainer.addView(userView, layoutParams);

            ConstraintLayout.LayoutParams chatsLayoutParams = (ConstraintLayout.LayoutParams) rlChats.getLayoutParams();
            chatsLayoutParams.width = MetricsHelper.dpToPx(77);
            rlChats.setLayoutParams(chatsLayoutParams);
        } else {
            flUserContainer.setVisibility(View.GONE);
            navigationHeaderView.setVisibility(View.VISIBLE);
            // Emptying the container first frees the avatar, so it can be added back to the
            // header.
            flUserContainer.removeAllViews();
            navigationHeaderView.addLeftActionView(userView);

            ConstraintLayout.LayoutParams chatsLayoutParams = (ConstraintLayout.LayoutParams) rlChats.getLayoutParams();
            chatsLayoutParams.width = 0;
            rlChats.setLayoutParams(chatsLayoutParams);
        }
    }

    private void updateCollapseButtonState() {
        // The arrow is rotated 180 degrees while the chats are open and 0 while they are
        // collapsed.
        imgCollapsIcon.setRotation(isChatsOpened ? 180 : 0);
    }

    private void setOptionsCollapsedState(boolean isCollapsed) {
        // The second argument makes the panel animate rather than jump.
        elOptions.setExpanded(!isCollapsed, true);
    }

    private void updateCollapsedState() {
        if(ScreenConfig.isTablet(getActivity())) {
            // For example, after chat_options_shown (chats closed, options open) the list
            // collapses to the rail and the options panel expands.
            setChatsCollapsedState(!isChatsOpened);
            setOptionsCollapsedState(!isOptionsOpened);
            updateCollapseButtonState();
        }
    }

    /**
     * Asks for confirmation, then calls the server. Only a success moves oldStatus and the avatar
     * to the new value; an error or a cancel puts the avatar back to oldStatus. The two branches
     * differ only in the prompt and the value sent.
     */
    public void changeStatus(final boolean status){
        if(status) {

            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_title_available), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    KRClient.getInstance().getUser().setAvailable(true, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            oldStatus = status;
                            setUserStatus(status);
                        }

                        @Override
                        public void onError(KRException e) {
                            setUserStatus(oldStatus);
                            MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), e.getMessage());
                        }
                    });


                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setUserStatus(oldStatus);
                }
            });


        }else {

            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_title_unavailable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    KRClient.getInstance().getUser().setAvailable(false, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            oldStatus = status;
                            setUserStatus(status);
                        }

                        @Override
                        public void onError(KRException e) {
                            setUserStatus(oldStatus);
                            MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), e.getMessage());
                        }
                    });
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setUserStatus(oldStatus);
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a user the pending connect calls loadChat once it succeeds.
        if (user != null)
            loadChat();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        KlassroomManager.getInstance().removeEventListener(this);
    }

    /**
     * Lets other screens select a chat directly. It clears any pending chat from the arguments so
     * a later updateUI does not override this choice.
     */
    public void selectChatManually(final KRChat chat){

        if(chat != null && adpChat != null) {
            adpChat.setSelectedChat(chat);
            setChatSelectedInChatSession(chat);
            selectChat = null;
        }
    }

    public KRChat getChat() {
        // Finds the session fragment by the "chatSession" tag in the activity's fragment manager,
        // so the context must be a BaseActivity.
        final KRChatSessionFragment fragmentByTag = (KRChatSessionFragment) ((BaseActivity) getContext()).getSupportFragmentManager().findFragmentByTag("chatSession");
        if(fragmentByTag != null){
            return fragmentByTag.getChat();
        }
        return null;
    }

    private void setChatSelectedInChatSession(KRChat chat){
        // Reuses the session fragment if one exists. Otherwise it puts a new one into
        // R.id.sessionFragment under the "chatSession" tag, which is where later lookups find it.
        final KRChatSessionFragment fragmentByTag = (KRChatSessionFragment) ((BaseActivity) getContext()).getSupportFragmentManager().findFragmentByTag("chatSession");
        if(fragmentByTag != null){
            fragmentByTag.setMessageID(mesageID);
            fragmentByTag.setChat(chat);
        }else{
            ((BaseActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.sessionFragment, KRChatSessionFragment.newInstance(chat.getId(), mesageID, "chat"), "chatSession").commit();
        }

        // The message id is used once, so later chats open without jumping to a message.
        mesageID = null;
    }

    private void reloadChats() {
        // While the tablet list is collapsed to the rail, it always uses the COMFORTABLE view
        // instead of the stored one. In both cases the current chatType filter is kept.
        if(getActivity() != null && ScreenConfig.isTablet(getActivity()) && !isChatsOpened) {
            adpChat.reload(ChatViewType.COMFORTABLE, chatType);
        }else{
            ChatSortType sortType = KlassroomManager.getChatSortType(getActivity());
            ChatViewType viewType = KlassroomManager.getChatViewType(getActivity());
            adpChat.reload(sortType, viewType, chatType);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads when the fragment becomes visible, which makes up for SDK events that onKREvent
        // ignored while it was hidden.
        if (!hidden && adpChat != null) {
            reloadChats();
        }

        // On tablets the session fragment is hidden and shown along with this menu;
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved.
        if(ScreenConfig.isTablet(getActivity())) {

            loadChat();
            FragmentManager fm = ((BaseActivity) getContext()).getSupportFragmentManager();
            KRChatSessionFragment currentFragment = (KRChatSessionFragment) fm.findFragmentByTag("chatSession");
            if (currentFragment != null) {
                if (hidden) {
                        fm.beginTransaction().hide(currentFragment).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().show(currentFragment).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {

        if(ScreenConfig.isTablet(getContext())) {

            // Opening the options forces the chat list to collapse.
            if(event == KRAppEvent.chat_options_shown) {
                isOptionsOpened = true;
                isChatsOpened = false;
                updateCollapsedState();
            }

            if(event == KRAppEvent.chat_options_hidden) {
                isOptionsOpened = false;
                updateCollapsedState();
            }
            // Unlike chat_options_hidden, this only collapses the options panel and leaves the
            // chat list width as it is.
            if(event == KRAppEvent.chat_options_close) {
                isOptionsOpened = false;
                setOptionsCollapsedState(true);
            }

            // Selects the chat carried in the "chat" param, opens it in the session and collapses
            // the options.
            if(event == KRAppEvent.chat_going_be_created) {
                KRChat chat = (KRChat) params.get("chat");
                if(adpChat != null)
                    adpChat.setSelectedChat(chat);
                setChatSelectedInChatSession(chat);
                setOptionsCollapsedState(true);
            }
            // Hides the placeholder that asks the user to pick a chat.
            if(event == KRAppEvent.chat_session_opened) {
                if(txtSelectChat != null)
                    txtSelectChat.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);

        // Ignores events until the adapter exists and while the fragment is hidden.
        if ((this.adpChat != null && !isHidden())) {

            if(
		            event == KREvent.chat_created ||
		            event == KREvent.chat_edited ||
		            event == KREvent.chat_open ||
		            event == KREvent.chat_closed ||
		            event == KREvent.chat_deleted ||
		            event == KREvent.chat_leave ||
		            event == KREvent.chat_left ||
		            event == KREvent.chat_message ||
		            event == KREvent.chat_message_deleted ||
		            event == KREvent.app_connect ||
	                event == KREvent.counts_updated) {

                // Reloads with the current filter, then refreshes the header, tabs and avatar.
                reloadChats();
                updateUI();
            }

            // Only moves the selection to the recreated chat, without reloading the list.
            if(event == KREvent.chat_recreated)
            {
                KRChat chat = (KRChat) params.get("chat");
                adpChat.setSelectedChat(chat);
            }
        }
    }
}

/*
 * Drives the toolbar row at the top of the chat list: the search view, the sort and view-type
 * spinners, a new-chat button and the empty-state views. User choices reach the shared
 * KRChatAdapter as reloads carrying the current sort, view and chat type, and sort and view
 * choices are saved through KlassroomManager. The holder also listens to KlassroomManager app
 * events that report loaded chat counts and chat type changes. On tablets, the same events report
 * the options panel opening and closing, which collapses or restores the toolbar. The search,
 * spinners and buttons do nothing until initWithChat has run.
 */
package co.velvovex.klassroom.viewholder.chat;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.chat.KRCreateChatActivity;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.adapter.chat.KRChatAdapter;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.chat.ChatSortType;
import co.velvovex.klassroom.model.chat.ChatType;
import co.velvovex.klassroom.model.chat.ChatViewType;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KREmptyDataView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.search_view.KRSearchView;
import co.velvovex.klassroom.views.spinner.KRSpinner;
import co.velvovex.klassroom.views.text_view.KRTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRChatToolbarViewHolder extends RecyclerView.ViewHolder implements KRAppEventListener {

    private KRTextView txtChatType;
    private KRSpinner spnSort;
    private KRSpinner spnViewType;
    private KRSearchView svSearch;
    private RelativeLayout lay_chat_empty;
    private KREmptyDataView searchEmpty;
    private Button btnGo;
    private KRColorImageView imgNewChat;
    private FrameLayout flDividerNewChat;

    /**
     * The order of these lists sets the spinner positions, so indexOf on them maps a current value
     * to its selected row.
     */
    private ArrayList<ChatViewType> viewTypes = new ArrayList<>();
    private ArrayList<ChatSortType> sortTypes = new ArrayList<>();
    private KRChatAdapter adpChat;
    /**
     * Current sort, view and chat type, sent to the adapter on reload; collapsing sends
     * COMFORTABLE in place of the view type but leaves this field unchanged.
     */
    private ChatSortType sortType = ChatSortType.MOST_RECENT;
    private ChatViewType viewType = ChatViewType.COMFORTABLE;
    private ChatType chatType = ChatType.ALL;
    private OnSelectListener onSelectListener;

    private boolean isOptionsOpened = false;
    /**
     * Starts true and is only changed by the tablet option events in onAppEvent.
     */
    private boolean isChatsOpened = true;

    public KRChatToolbarViewHolder(View itemView) {
        super(itemView);

        txtChatType = itemView.findViewById(R.id.txtChatType);
        spnSort = itemView.findViewById(R.id.spnSort);
        spnViewType = itemView.findViewById(R.id.spnViewType);
        svSearch = itemView.findViewById(R.id.svSearch);
        lay_chat_empty = itemView.findViewById(R.id.lay_chat_empty);
        searchEmpty = itemView.findViewById(R.id.searchEmpty);
        btnGo = itemView.findViewById(R.id.btnGo);
        imgNewChat = itemView.findViewById(R.id.imgNewChat);
        flDividerNewChat = itemView.findViewById(R.id.flDividerNewChat);

        viewTypes.clear();
        viewTypes.add(ChatViewType.COMFORTABLE);
        viewTypes.add(ChatViewType.COMPACT);

        sortTypes.clear();
        sortTypes.add(ChatSortType.MOST_RECENT);
        sortTypes.add(ChatSortType.BY_CLASS);

        // Removing before adding guards against the same holder being registered twice.
        KlassroomManager.getInstance().removeEventListener(this);
        KlassroomManager.getInstance().addEventListener(this);
        // The row follows the window: a list that is gone, with its screen, no longer keeps
        // this holder registered, and a row attached again is registered again.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                KlassroomManager.getInstance().removeEventListener(KRChatToolbarViewHolder.this);
                KlassroomManager.getInstance().addEventListener(KRChatToolbarViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                KlassroomManager.getInstance().removeEventListener(KRChatToolbarViewHolder.this);
            }
        });
    }

    public void initWithChat(KRChatAdapter adpChat, ChatSortType sortType, ChatViewType viewType) {
        this.adpChat = adpChat;
        this.sortType = sortType;
        this.viewType = viewType;

        // The search view is set up in a posted task, so it runs later on the view's message queue
        // rather than during this call; the chat adapter becomes its query listener.
        svSearch.post(() -> {
            svSearch.setBackground(R.drawable.search_rounded_lightgray);
            svSearch.setSearchHint(R.string.str_label_search);
            svSearch.setTypingTimeout(300);
            svSearch.setMinCharToSearch(0);
            svSearch.setOnQueryTextListener(adpChat);
        });

        // The button and the new-chat icon both run the same klass check in createChat.
        btnGo.setOnClickListener((view) -> createChat());

        imgNewChat.setOnClickListener((view) -> createChat());

        initSortFilter();
        initViewTypeFilter();

        updateChatType();
    }

    private void updateChatType() {
        if (txtChatType != null) {
            txtChatType.setText(chatType.toString());
        }
    }

    private void createChat() {
        // Counts klasses where a chat could start: the klass is not closed, has more than one
        // active member, and has at least one active member that klass.getMember() can chat with.
        // The break stops at the first such member, so each klass adds at most one. Example: three
        // klasses, one closed, one with a single member and one that qualifies, give a count of 1.
        int countKlasses = 0;

        for(KRKlass klass : KRClient.getInstance().getKlasses().values()) {
            if(!klass.isClosed() && klass.getActiveMembers().size() > 1){
                for (KRMember member : klass.getActiveMembers().values()) {
                    if (klass.getMember().canChat(member)) {
                        countKlasses++;
                        break;
                    }
                }
            }
        }

        // With no qualifying klass an alert is shown instead of opening the screen; exactly one
        // sets memberMode true, and two or more set it false.
        if(countKlasses == 0) {
            MessageDialog.showAlertMsg(
                itemView.getContext(),
                itemView.getContext().getString(R.string.app_name),
                itemView.getContext().getString(R.string.str_dialog_content_nochat)
            );
        } else {
            Intent intent = new Intent(itemView.getContext(), KRCreateChatActivity.class);
            intent.putExtra("memberMode", countKlasses == 1);
            itemView.getContext().startActivity(intent);
        }
    }

    private void initEmptyView(int size, boolean withSearch) {
        // Picks one of three states. An empty result with search shows searchEmpty with no text
        // and no separator. An empty list without search shows lay_chat_empty. Any nonzero size
        // hides both.
        if( size == 0 ) {
            if(withSearch) {
                lay_chat_empty.setVisibility(View.GONE);
                searchEmpty.setVisibility(View.VISIBLE);
                searchEmpty.initWithText(null);
                searchEmpty.setSeparatorVisibility(false);
            } else {
                searchEmpty.setVisibility(View.GONE);
                lay_chat_empty.setVisibility(View.VISIBLE);
            }
        } else {
            searchEmpty.setVisibility(View.GONE);
            lay_chat_empty.setVisibility(View.GONE);
        }
    }

    private void initViewTypeFilter() {
        // A spinner that already has a listener was set up by an earlier initWithChat, so when the
        // holder is bound again this block is skipped and the spinner keeps its current selection.
        if (spnViewType.getOnItemSelectedListener() == null) {
            spnViewType.setChevronVisibility(true);
            spnViewType.setSortTextVisibility(false);
            spnViewType.setFilterIconVisibility(false);
            spnViewType.initDefaultSpinner(new KRHelpQuestionsAdapter<>(itemView.getContext(), viewTypes), viewTypes.indexOf(viewType));
            spnViewType.setOnItemSelectedListener(new KRSpinner.OnItemSelectedListener<ChatViewType>() {
                @Override
                public void onItemSelected(ChatViewType item) {
                    // A choice equal to the current value does nothing; a new one is stored, saved
                    // through KlassroomManager and sent to the adapter together with the current
                    // sort and chat type.
                    if( item != viewType ) {
                        viewType = item;
                        KlassroomManager.setChatViewType(viewType, itemView.getContext());

                        if (adpChat != null) {
                            adpChat.reload(sortType, viewType, chatType);
                        }
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
            spnViewType.setSelected(viewTypes.indexOf(viewType));
        }
    }

    private void initSortFilter() {
        if (spnSort.getOnItemSelectedListener() == null) {
            spnSort.setChevronVisibility(true);
            spnSort.setSortText(itemView.getContext().getString(R.string.str_chat_sort_by));
            spnSort.initDefaultSpinner(new KRHelpQuestionsAdapter<>(itemView.getContext(), sortTypes), sortTypes.indexOf(sortType));
            spnSort.setOnItemSelectedListener(new KRSpinner.OnItemSelectedListener<ChatSortType>() {
                @Override
                public void onItemSelected(ChatSortType item) {
                    // Same rule as the view-type spinner: only a changed sort is stored, saved and
                    // used to reload the adapter.
                    if( item != sortType ) {
                        sortType = item;
                        KlassroomManager.setChatSortType(sortType, itemView.getContext());

                        if (adpChat != null) {
                            adpChat.reload(sortType, viewType, chatType);
                        }
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
            spnSort.setSelected(sortTypes.indexOf(sortType));
        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    private void updateCollapsedState() {
        // Only tablets collapse the toolbar; on phones this leaves it as it is.
        if (ScreenConfig.isTablet(this.itemView.getContext())) {
            setChatsCollapsedState(!isChatsOpened);
        }
    }

    public void setChatsCollapsedState(boolean isCollapsed) {
        // Collapsing never changes the stored viewType, so restoring can reload the adapter with
        // it. Example: with COMPACT stored, collapsing reloads as COMFORTABLE and expanding
        // reloads as COMPACT; with COMFORTABLE stored, neither step reloads.
        if(isCollapsed) {
            /** Collapse the toolbar: remove the searchbar and the filters,
             * show the "create new chat" button and display the list as comfortable
             */
            svSearch.setVisibility(View.GONE);
            txtChatType.setVisibility(View.GONE);
            spnSort.setVisibility(View.GONE);
            spnViewType.setVisibility(View.GONE);

            flDividerNewChat.setVisibility(View.VISIBLE);
            imgNewChat.setVisibility(View.VISIBLE);

            if(viewType != ChatViewType.COMFORTABLE && adpChat != null) {
                adpChat.reload(sortType, ChatViewType.COMFORTABLE, chatType);
            }

        } else {
            // Reset the viewtype of the adapter
            if(viewType != ChatViewType.COMFORTABLE && adpChat != null) {
                adpChat.reload(sortType, viewType, chatType);
            }

            // The search view, the chat type label and both spinners come back, and the new-chat
            // icon and its divider, used only when collapsed, are hidden.
            svSearch.setVisibility(View.VISIBLE);
            txtChatType.setVisibility(View.VISIBLE);
            spnSort.setVisibility(View.VISIBLE);
            spnViewType.setVisibility(View.VISIBLE);

            flDividerNewChat.setVisibility(View.GONE);
            imgNewChat.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> hashMap) {
        if (event == KRAppEvent.chats_loaded) {
            // The chats_loaded map must hold both withSearch and size; the casts unbox them, so a
            // missing key throws NullPointerException.
            boolean withSearch = (boolean) hashMap.get("withSearch");
            int size = (int) hashMap.get("size");

            initEmptyView(size, withSearch);
        }

        if (event == KRAppEvent.chat_type_changed) {
            // Only the label changes here; the adapter receives the new chat type on its next
            // reload.
            chatType = (ChatType) hashMap.get("chatType");
            updateChatType();
        }

        // Option-panel events are ignored on phones. Showing options always collapses the toolbar.
        // Hiding them takes isChatsOpened from the map when present, otherwise keeps the last
        // value, then collapses or expands to match.
        if(ScreenConfig.isTablet(this.itemView.getContext())) {
            if (event == KRAppEvent.chat_options_shown) {
                isOptionsOpened = true;
                isChatsOpened = false;
                updateCollapsedState();
            }

            if (event == KRAppEvent.chat_options_hidden) {
                isOptionsOpened = false;
                isChatsOpened = hashMap.containsKey("isChatsOpened") ? (boolean) hashMap.get("isChatsOpened") : isChatsOpened;
                updateCollapsedState();
            }
        }
    }

    public interface OnSelectListener {
        void onBookSelected(KRKlassbookProductType type);
    }
}

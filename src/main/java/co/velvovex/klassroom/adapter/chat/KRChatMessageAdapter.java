/*
 * Shows a chat's messages newest first, plus one extra row that holds either the loader or an
 * empty-chat notice. Older pages are fetched through chat.getMessages(refDate) when scrolling
 * nears the end of the list. refDate is the oldest message date seen so far. isLoading and
 * reloadMore stop overlapping or useless requests. updateItems rebuilds data from the chat's
 * message map after each fetch and after many UI actions. While the adapter is attached, another
 * user's unviewed message that stays on screen for a second is marked viewed; timers still pending
 * are cancelled on detach.
 */
package co.velvovex.klassroom.adapter.chat;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalReverseLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;
import co.velvovex.klassroom.viewholder.chat.ChatMessageViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRChatMessageAdapter extends ListContainerAdapter {
    /**
     * View types: left rows are other users' messages, right rows are the current user's, and
     * loader or empty is the one extra row.
     */
    private static final int VIEW_CHAT_LEFT = 0;
    private static final int VIEW_CHAT_RIGHT = 1;
    private static final int VIEW_CHAT_LOADER = 2;
    private static final int VIEW_CHAT_EMPTY = 3;

    private OnAdapterListener onAdapterListener;
    private OnEditModeListener onEditModeListener;
    /**
     * Compared by reference when binding to flag the selected message.
     */
    public  KRChatMessage selectedMessage;
    public LoaderViewHolder loaderViewHolder = null;
    /**
     * Paging cursor: it starts at now, updateItems lowers it to the oldest message date, and
     * loadMore passes it to fetch older messages.
     */
    public  Date refDate = new Date();
    /**
     * Becomes false once a fetch reports no more messages, which stops the scroll listener from
     * calling loadMore.
     */
    public  boolean reloadMore = true;
    /**
     * Set by the scroll listener before it calls loadMore and cleared in both callbacks, so only
     * one fetch runs at a time from scrolling.
     */
    private boolean isLoading = false;
    /**
     * Until the first fetch finishes, an empty list shows the loader row instead of the empty
     * notice.
     */
    private boolean isFirstTime = true;
    /**
     * Cleared on each rebuild; the first right-side message bound after that has its date added to
     * showViews.
     */
    private boolean forceShowStatus = false;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Ids of messages whose date is shown; onShowView toggles entries, and entries persist across
     * rebuilds.
     */
    public ArrayList<String> showViews = new ArrayList<>();
    /**
     * Pending view-mark timers keyed by message; this map and runnableViewCache gain and lose each
     * key together.
     */
    HashMap<KRChatMessage, android.os.Handler> handlerViewCache = new HashMap<>();
    HashMap<KRChatMessage, Runnable> runnableViewCache = new HashMap<>();

    public interface OnAdapterListener {
        void onLoad(boolean isFirstTime, int totalCount);
    }

    public interface OnEditModeListener {
        void onEditModeChanged(KRChatMessage krChatMessage, boolean editMode);
    }

    public ArrayList<KRChatMessage> data = new ArrayList<>();
    private Activity activity;
    public KRChat chat;

    public KRChatMessageAdapter(Activity activity, KRChat krChat){
        this.activity = activity;
        this.chat = krChat;
    }

    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    public void setOnEditModeListener(OnEditModeListener onEditModeListener) {
        this.onEditModeListener = onEditModeListener;
    }

    @Override
    public ArrayList<KRChatMessage> getItems() {
        return data;
    }

    /**
     * Shows the spinner and requests messages older than refDate; both callbacks rebuild the list.
     * It does not set isLoading itself.
     */
    public void loadMore(){
        if(loaderViewHolder != null) loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);

        chat.getMessages(refDate, new KRApiHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean hasMore) {
                isLoading = false;
                // The server's hasMore decides whether scrolling may page again.
                reloadMore = hasMore;
                isFirstTime = false;

                if(loaderViewHolder != null){
                    if(!hasMore){
                        loaderViewHolder.itemLoader.setVisibility(View.INVISIBLE);
                    } else {
                        loaderViewHolder.itemLoader.setVisibility(View.INVISIBLE);
                    }
                }

                updateItems();

                // A successful fetch resets the chat's unread count to zero.
                chat.setUnreadMessages(0);
            }

            @Override
            public void onError(KRException ex) {
                // reloadMore is left unchanged on error, so a later scroll can try again.
                isLoading = false;
                isFirstTime = false;

                if(loaderViewHolder != null){
                    loaderViewHolder.itemLoader.setVisibility(View.INVISIBLE);
                }

                updateItems();
            }
        });
    }

    @Override
    public void updateItems() {
        forceShowStatus = false;
        data = new ArrayList<>();

        Date date = new Date();

        for(KRChatMessage obj: chat.getMessages().values()){
            data.add(obj);

            if(obj.getDate().getTime() < refDate.getTime()){
                refDate = obj.getDate();
            }
        }

        // Newest first: the comparator compares the second date to the first, so index 0 holds the
        // latest message.
        Collections.sort(data, new Comparator<KRChatMessage>() {
            @Override
            public int compare(KRChatMessage krChatMessage, KRChatMessage t1) {
                return t1.getDate().compareTo(krChatMessage.getDate());
            }
        });

        // The listener gets the new count before the view is told to refresh.
        if(onAdapterListener != null) onAdapterListener.onLoad(isFirstTime, data.size());

        notifyDataSetChanged();
    }

    @Override
    public void updateItem(KRChatMessage post) {
        // Does nothing when the message is not in the current list.
        int pos = data.indexOf(post);
        if (pos >= 0) {
            notifyItemChanged(pos);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case VIEW_CHAT_LEFT:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_chat_left, parent, false);

                return new ChatMessageViewHolder(itemView);
            case VIEW_CHAT_RIGHT:
                View itemView2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_chat_right, parent, false);

                return new ChatMessageViewHolder(itemView2);
            case VIEW_CHAT_LOADER:
                View itemView3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_progressbar, parent, false);

                // A new loader holder is made for every loader row and the latest is kept, so
                // loadMore and its callbacks can reach the spinner.
                loaderViewHolder = new LoaderViewHolder(itemView3);

                return loaderViewHolder;
            case VIEW_CHAT_EMPTY:
                View itemView4 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_post_empty, parent, false);

                return new EmptyPostViewHolder(itemView4);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the last message is the extra row. Example: with 3 messages the
        // count is 4, and position 3 is the loader; the empty type is used only when there are no
        // messages and the first load has finished.
        if(data.size() == 0 || (position > (data.size()-1))){
            if(getItemCount() == 1 && data.size() == 0 && !isFirstTime){
                return VIEW_CHAT_EMPTY;
            }
            return VIEW_CHAT_LOADER;
        }

        KRChatMessage krChatMessage = data.get(position);
        // The right side is for messages whose user id matches the current user's username,
        // ignoring case.
        if(krChatMessage.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername())){
            return VIEW_CHAT_RIGHT;

        }
        return VIEW_CHAT_LEFT;
    }

    @Override
    public int getItemCount() {
        // There is always one extra row beyond the messages, so an empty chat still has one row.
        if(data.size() == 0) return 1;

        return data.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int i) {
        if(recyclerViewHolder != null){
            if(getItemViewType(i) == VIEW_CHAT_LEFT || getItemViewType(i) == VIEW_CHAT_RIGHT){
                KRChatMessage krChatMessage = data.get(i);

                ChatMessageViewHolder vh = (ChatMessageViewHolder) recyclerViewHolder;
                // The selected flag is true only when this exact object is the selected message.
                vh.initWithMessage(krChatMessage, selectedMessage == krChatMessage, KRChatMessageAdapter.this);

                vh.onSelectListener = new ChatMessageViewHolder.OnSelectListener() {
                    @Override
                    public void onSelect(KRChatMessage message) {
                        updateEditMode(message);
                    }

                    @Override
                    public void onShowView(KRChatMessage message) {
                        // Toggles date display for this message and then rebuilds the whole list.
                        if(showViews.contains(message.getId())){
                            showViews.remove(message.getId());
                        }
                        else {
                            showViews.add(message.getId());
                        }

                        updateItems();
                    }

                    @Override
                    public void onTranslate(KRChatMessage message) {
                        updateItems();
                    }
                };

                // Only the first right-side message bound after a rebuild is forced to show its
                // date, and it stays in showViews afterwards.
                if(recyclerViewHolder.getItemViewType() == VIEW_CHAT_RIGHT && !forceShowStatus){
                    forceShowStatus = true;

                    if(!showViews.contains(krChatMessage.getId())){
                        showViews.add(krChatMessage.getId());
                    }
                }

                vh.displayDate(showViews.contains(krChatMessage.getId()));
            } else if(getItemViewType(i) == VIEW_CHAT_EMPTY){
                EmptyPostViewHolder vh = (EmptyPostViewHolder) recyclerViewHolder;
                vh.initChatEmpty(recyclerViewHolder.itemView.getContext().getString(R.string.str_chat_empty));
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Installed on attach and removed on detach; it handles both view-marking and paging.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                VerticalReverseLayoutManager linearLayoutManager = (VerticalReverseLayoutManager) recyclerView.getLayoutManager();
                final int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = getItemCount();

                // Mark a visible message as viewed if it is still on screen one second later
                for(int i=firstVisibleItem; i<=lastVisibleItem; i++){
                    // The extra row's position is past the end of data, so data.get throws there;
                    // the catch skips that position and the loop goes on.
                    try {
                        final int finalI = i;
                        final KRChatMessage message = data.get(i);
                        // Schedules a mark only for another user's unviewed message that has no
                        // timer pending yet.
                        if(!message.isViewed() && !message.isOwner() && !handlerViewCache.containsKey(message) && !runnableViewCache.containsKey(message)){
                            // The Handler is created during onScrolled on the UI thread, so the
                            // delayed check also runs on the UI thread.
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    VerticalReverseLayoutManager linearLayoutManager = (VerticalReverseLayoutManager) recyclerView.getLayoutManager();
                                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                                    // The check is by the message's current position, so a
                                    // rebuilt list during the second is taken into account.
                                    int pos = data.indexOf(message);
                                    if(pos >= 0 && pos <= lastVisibleItem && pos >= firstVisibleItem){
                                        message.view(null);
                                    }

                                    // Both entries are removed whether or not the mark was sent,
                                    // so the message can be scheduled again on a later scroll.
                                    handlerViewCache.remove(message);
                                    runnableViewCache.remove(message);
                                }
                            };
                            handlerViewCache.put(message, handler);
                            runnableViewCache.put(message, runnable);
                            handler.postDelayed(runnable, 1000);
                        }
                    } catch (Exception ignored){

                    }
                }

                // Pages when the last visible row is either the extra row or the last message.
                // Example: with 20 messages the count is 21, so last visible position 19 or 20
                // triggers a fetch.
                if((lastVisibleItem == getItemCount()-1 || lastVisibleItem == getItemCount()-2) && !isLoading && reloadMore){
                    isLoading = true;
                    loadMore();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Removes this adapter's listener, so a detached list neither pages nor schedules marks.
        if(scrollListener != null) recyclerView.removeOnScrollListener(scrollListener);

        // Cancels every pending mark before both maps are cleared.
        for(KRChatMessage message: handlerViewCache.keySet()){
            handlerViewCache.get(message).removeCallbacks(runnableViewCache.get(message));
        }
        handlerViewCache.clear();
        runnableViewCache.clear();
    }

    /**
     * Points the adapter at another chat and resets the paging cursor and reloadMore; data,
     * isFirstTime and showViews are not changed here.
     */
    public void setChat(KRChat chat) {
        this.chat = chat;
        this.refDate = new Date();
        this.reloadMore = true;
    }

    public ArrayList<KRChatMessage> getMessages(){
        return data;
    }

    /**
     * Changes the highlighted message and rebuilds the list so the rows pick up the change.
     */
    public void setSelectedMessage(KRChatMessage message){
        this.selectedMessage = message;
        updateItems();
    }

    /**
     * A non-null message reports edit mode on for that message; null reports edit mode off.
     */
    public void updateEditMode(KRChatMessage message){
        if(message != null){
            if(onEditModeListener != null){
                onEditModeListener.onEditModeChanged(message, true);
            }
        } else {
            if(onEditModeListener != null){
                onEditModeListener.onEditModeChanged(null, false);
            }
        }
    }
}

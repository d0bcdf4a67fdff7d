/*
 * Groups a chat's messages into one section per calendar day and shows them newest first, with
 * each day's label drawn in the section footer and one extra trailing section holding a single
 * loader row. Binding that loader row calls loadMore, which asks the chat for messages before
 * refDate. Its callback stores whether more remain and calls updateItems, which rebuilds the day
 * lists from chat.getMessages() and refreshes the whole list. isLoading stops a second request
 * while one is pending, and once reloadMore is false paging stops. A scroll listener marks unread
 * messages from other users as viewed once they stay on screen for a second.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalReverseLayoutManager;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.ChatMessageViewHolder;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRNewChatMessageAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    /**
     * Row types for messages: RIGHT is used for the signed-in user's messages and LEFT for
     * everyone else's, and onCreateViewHolder inflates a different layout for each.
     */
    private static final int VIEW_CHAT_LEFT    = 0;
    private static final int VIEW_CHAT_RIGHT = 1;
    /**
     * Compared by reference in onBindViewHolder, so only this same message object is drawn as
     * selected.
     */
    public KRChatMessage selectedMessage;
    private Activity activity;
    /**
     * Paging cursor: it starts at the time the adapter is built, and updateItems moves it back to
     * the oldest loaded message, so each loadMore asks for messages before that.
     */
    public Date refDate = new Date();
    private OnAdapterListener onAdapterListener;
    /**
     * Holds the Boolean from the last successful load; once it is false the loader row is hidden
     * and no further load starts.
     */
    private boolean reloadMore = true;
    /**
     * Set to true just before the loader row calls loadMore and cleared in both callbacks, so
     * rebinding the loader while a request runs does not start another.
     */
    private boolean isLoading = false;
    private boolean isFirstTime = true;
    /**
     * Reset by updateItems; the first right-hand message bound afterwards sets it and gets its
     * date line shown.
     */
    private boolean forceShowStatus = false;
    /**
     * Ids of messages whose date line is displayed; onShowView toggles an id in or out.
     */
    public ArrayList<String> readMoreCache = new ArrayList<>();
    /**
     * Pending view-marking per message: an entry exists from scheduling until its runnable runs,
     * which blocks a second timer for the same message.
     */
    HashMap<KRChatMessage,Handler> handlerViewCache = new HashMap<>();
    HashMap<KRChatMessage,Runnable> runnableViewCache = new HashMap<>();

    public KRChat chat;

    public interface OnAdapterListener {
        /**
         * size is the number of day sections, not the number of messages.
         */
        void onLoad(boolean isFirstTime,int size);
    }

    /**
     * The last loader row that was bound, kept so loadMore's callbacks can hide its spinner; it is
     * null until the loader section is first bound.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

    /**
     * Day keys in yyyy-MM-dd form, sorted newest first; index i is section i, and
     * dataAttachmentByDate holds that day's messages. updateItems replaces these objects, so
     * references taken earlier go stale.
     */
    public ArrayList<String> dataDate = new ArrayList<>();
    public HashMap<String, ArrayList<KRChatMessage>> dataAttachmentByDate = new HashMap<>();
    public HashMap<String, String> data = new HashMap<>();

    public KRNewChatMessageAdapter(Activity activity, KRChat chat) {
        this.activity = activity;
        this.chat = chat;
    }


    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    /**
     * Shows the spinner, then requests the page older than refDate. When called from the loader
     * row, isLoading has already been set.
     */
    public void loadMore() {
        if (loaderViewHolder != null)
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);

        chat.getMessages(refDate , new KRApiHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean of) {
                isLoading = false;
                // of tells whether more messages remain. On error reloadMore keeps its value, so
                // if it was true the loader row starts a new request the next time it is bound.
                reloadMore = of ;
                if (loaderViewHolder != null)
                    if (!of)
                        loaderViewHolder.viewLoader.setVisibility(View.INVISIBLE);
                    else {
                        loaderViewHolder.viewLoader.setVisibility(View.INVISIBLE);
                    }
                // Rebuilds the sections from the chat's updated message map, which also moves
                // refDate back to the new oldest message.
                updateItems();
                chat.setUnreadMessages(0);
            }
            @Override
            public void onError(KRException exception) {
                isLoading = false;
                if (loaderViewHolder != null)
                    loaderViewHolder.viewLoader.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Rebuilds all sections from the chat's full message map. Each message goes into the list for
     * its day key, new keys are appended to dataDate, and refDate is lowered to any earlier
     * message date. The days are then sorted, each day's messages are sorted newest first, the
     * listener is told, and the whole list is refreshed.
     */
    public void updateItems() {
        forceShowStatus = false;
        dataDate = new ArrayList<>();
        dataAttachmentByDate = new HashMap<>();
        data = new HashMap<>();

        Date minDate = new Date();

        for (KRChatMessage message : chat.getMessages().values()) {

            // Zero-padded year-month-day keys compare as strings in the same order as the days
            // themselves, which the sort below relies on.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date = sdf.format(message.getDate());
            if (!dataAttachmentByDate.containsKey(date)) {
                dataAttachmentByDate.put(date, new ArrayList<KRChatMessage>());
            }
            if (!dataDate.contains(date)) {
                dataDate.add(date);
            }
            dataAttachmentByDate.get(date).add(message);

            if (message.getDate().getTime() < this.refDate.getTime())
                this.refDate = message.getDate();
        }
        // Comparing rhs to lhs gives descending order, so the newest day becomes section 0.
        Collections.sort(dataDate, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {

                return rhs.compareTo(lhs);

            }
        });

        for (String date : dataDate) {
            // rhs before lhs again, so within a day the newest message is at relative position 0.
            Collections.sort(dataAttachmentByDate.get(date), new Comparator<KRChatMessage>() {
                @Override
                public int compare(KRChatMessage lhs, KRChatMessage rhs) {

                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });


        }

        if (onAdapterListener != null)
            onAdapterListener.onLoad(isFirstTime,dataDate.size());
        // Only the first rebuild reports true to onLoad.
        isFirstTime = false;
        notifyDataSetChanged();

    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SectionedViewHolder h = null;


        switch (viewType) {
            case VIEW_CHAT_RIGHT: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_right, parent, false);
                h = new ChatMessageViewHolder(v);

                break;
            }
            case VIEW_CHAT_LEFT: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_left, parent, false);
                h = new ChatMessageViewHolder(v);
                break;
            }
            case SectionedRecyclerViewAdapter.VIEW_TYPE_FOOTER: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                h = new KRSectionDateViewHolder(v);
                break;
            }
           case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER: {
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                  h = new KRSectionDateViewHolder(v);
                  break;
            }

            case SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
                h = new KRGenericListViewHolder(v);
                break;
            }

        }

        return h;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {

        if (section >= dataDate.size() )
                return super.getItemViewType(section, relativePosition, absolutePosition);
        KRChatMessage msg = dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition);

        if  (msg.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername()))
                return VIEW_CHAT_RIGHT;
            else
        return VIEW_CHAT_LEFT;

    }

    @Override
    public int getSectionCount() {
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {
        if (section<dataDate.size())
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        else
            return 1;


    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, final int section, boolean expanded) {
        KRSectionDateViewHolder _holder = ((KRSectionDateViewHolder) holder);
        _holder.sectionTitle.setVisibility(View.GONE);
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

        if (holder != null) {
            final KRSectionDateViewHolder _holder = ((KRSectionDateViewHolder) holder);

            if (section < dataDate.size()) {

                _holder.sectionTitle.setVisibility(View.VISIBLE);
                _holder.sectionTitle.setTextColor(ContextCompat.getColor(activity,R.color.white));
                _holder.sectionTitle.setBackground(ContextCompat.getDrawable(activity,R.drawable.button_rounded_darkgray));
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date convertedDate = format.parse(dataDate.get(section));
                    _holder.sectionTitle.setText( DateUtil.convertDateToShortPrettyString(activity,convertedDate));
                } catch (ParseException e) {
                    _holder.sectionTitle.setText(dataDate.get(section));
                }
            } else
                _holder.sectionTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePos, int p3) {

        if (holder != null) {

            if (holder.getItemViewType() == VIEW_CHAT_LEFT || holder.getItemViewType() == VIEW_CHAT_RIGHT) {

                final KRChatMessage message = dataAttachmentByDate.get(dataDate.get(section)).get(relativePos);
                final ChatMessageViewHolder _holder = ((ChatMessageViewHolder) holder);

                boolean isSelected = selectedMessage == message;

                _holder.initWithMessage(message,isSelected);
                _holder.onSelectListener = new ChatMessageViewHolder.OnSelectListener() {
                    @Override
                    public void onSelect(KRChatMessage message) {
                        setSelectedMessage(message);
                    }

                    @Override
                    public void onShowView(KRChatMessage message) {
                        // Toggles the date line for this message, then rebuilds so it is drawn.
                        if (readMoreCache.contains(message.getId()))
                            readMoreCache.remove(message.getId());
                        else
                            readMoreCache.add(message.getId());

                        updateItems();

                    }

                    @Override
                    public void onTranslate(KRChatMessage message) {
                        updateItems();
                    }
                };
                // After each rebuild, the first own message bound gets its id added to
                // readMoreCache so its date line shows. The id stays there through later rebuilds
                // until onShowView removes it.
                if (holder.getItemViewType() == VIEW_CHAT_RIGHT && !forceShowStatus) {
                    forceShowStatus = true;
                    if (!readMoreCache.contains(message.getId()))
                        readMoreCache.add(message.getId());
                }
                _holder.displayDate(readMoreCache.contains(message.getId()) );
            } else {
                final KRGenericListViewHolder _holder = ((KRGenericListViewHolder) holder);
                // Kept so loadMore's callbacks can change this row's spinner.
                loaderViewHolder = ((KRGenericListViewHolder) holder);
                _holder.initWithLoader();

                // With no more pages the loader is hidden. Otherwise one load starts unless one is
                // already pending, and the spinner is shown.
                if (!reloadMore) {
                    _holder.viewLoader.setVisibility(View.GONE);
                } else {
                    if (!isLoading) {

                        if (reloadMore) {
                            isLoading = true;
                            loadMore();
                        }

                    }
                    _holder.viewLoader.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);


        // After every scroll, each visible row is checked for view-marking.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                VerticalReverseLayoutManager linearLayoutManager = (VerticalReverseLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                int totalViewed = getItemCount();


                for (int i = firstVisibleItemPosition;i<=lastVisibleItemPosition;i++){

                    // Converts the absolute adapter position into a section and an item index.
                    ItemCoord p = getRelativePosition(i);

                    System.out.println(p);
                    // A relative position of -1 and the bounds check below skip rows that are not
                    // messages, including the loader section.
                    if (p.relativePos()!=-1) {
                        if (p.section()<dataDate.size() && p.relativePos()<dataAttachmentByDate.get(dataDate.get(p.section())).size()) {

                            final KRChatMessage m = dataAttachmentByDate.get(dataDate.get(p.section())).get(p.relativePos());

                            // Only unread messages the user does not own are considered, and only
                            // when none is already waiting on a timer.
                            if (!m.isViewed() && !m.isOwner() && !handlerViewCache.containsKey(m)  && !runnableViewCache.containsKey(m))    {
                                 Handler handler = new Handler();
                                final int finalI = i;
                                // marks the message as viewed if it is still visible after a second
                                Runnable viewRunnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        VerticalReverseLayoutManager linearLayoutManager = (VerticalReverseLayoutManager) recyclerView.getLayoutManager();
                                        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                                        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                                        // The absolute position captured at scheduling is compared
                                        // with the visible range one second later; if the list has
                                        // scrolled it out of view, the message stays unread.
                                        if (finalI<=lastVisibleItemPosition && finalI >= firstVisibleItemPosition)
                                            m.view(null);

                                        // Entries are removed whether or not the message was
                                        // marked, so a later scroll can schedule it again.
                                        handlerViewCache.remove(m);
                                        runnableViewCache.remove(m);



                                    }
                                };
                                handlerViewCache.put(m,handler);
                                runnableViewCache.put(m,viewRunnable);
                                // The Handler is created on the thread that received the scroll
                                // callback, so the runnable runs there after 1000 ms.
                                handler.postDelayed(viewRunnable,1000);
 
                            }
                        }
                    }


                }

                if ((lastVisibleItemPosition == totalViewed-1 || lastVisibleItemPosition == totalViewed -2) && !isLoading) {
                    // more messages are loaded when the loader row is bound
                }
            }
        });
    }



    /**
     * Stores the selection and rebuilds so rows are rebound with the new isSelected flag; passing
     * null clears the selection.
     */
    public void setSelectedMessage(KRChatMessage selectedMessage) {
        this.selectedMessage = selectedMessage;
        updateItems();
    }

    @Override
    public boolean showFooters() {
        return true;
    }
}

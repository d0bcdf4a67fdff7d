/*
 * Shows a class's requests as a timeline in a RecyclerView: a cover row, one row per request, then
 * a trailing loader, empty or first row. Pages come from klass.requestHistory, using refDate (the
 * oldest request date seen so far) as the cursor. Each page is merged into the requests map by id.
 * updateItems then filters that map by the selected menu and the search text, sorts it newest
 * first, and swaps the result into data. Choosing a menu through onChange clears the map, resets
 * the cursor and bumps loadGeneration, so replies to older requests are ignored. Scrolling to the
 * last row asks for the next page.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.CoverViewHolder;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.FirstPostViewHolder;
import co.velvovex.klassroom.viewholder.KRInformationalViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;
import co.velvovex.klassroom.viewholder.RequestViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRRequestAdapter extends KRBaseTimelineAdapter{
    private static final int VIEW_COVER = 0;
    private static final int VIEW_LOADER = 2;
    private static final int VIEW_REQUEST = 3;
    private static final int VIEW_EMPTY = 4;
    private static final int VIEW_FIRST =5 ;
    private static final int VIEW_INFORMATIONAL = 6;
    private Context context;
    private String filter;
    /**
     * Menu whose filter is currently applied both to server loads and to local filtering.
     */
    public KRPostMenu selectedMenu = KRPostMenu.request;
    /**
     * Paging cursor sent to requestHistory. It starts at now and moves back to the oldest date
     * among the requests shown.
     */
    public Date refDate = new Date();
    public LoaderViewHolder loaderViewHolder=null;
    public EmptyPostViewHolder emptyPostViewHolder=null;
    public KRInformationalViewHolder informationalViewHolder=null;
    public FirstPostViewHolder firstPostViewHolder=null;

    private HashMap<String,KRRequest> requests=new HashMap<>();
    private ArrayList<KRRequest> data=new ArrayList<>();
    /**
     * Holds the server's "more" flag from the last page.
     */
    private boolean reloadMore=true;
    /**
     * Starts true because the constructor already starts a load, so the scroll listener cannot
     * start a second one before the first reply arrives.
     */
    private boolean isLoading=true;
    /**
     * Incremented on each menu reset. Each load captures it, and its callbacks return early if it
     * has changed since.
     */
    private int loadGeneration=0;
    /**
     * True until the first reply for the current menu arrives. Until then an empty list shows the
     * loader rather than the empty row.
     */
    private boolean isFirstTime=true;
    private boolean isPhotoRowVisible =true;
    /**
     * Per-request Handler and Runnable caches.
     */
    HashMap<KRRequest,Handler> handlerViewCache =new HashMap<>();
    HashMap<KRRequest, Runnable> runnableViewCache= new HashMap<>();
    private String searchFilter;
    private RecyclerView mRecyclerView;
    public KRRequestAdapter(Context context, KRKlass klass) {
        super(klass);
        this.context=context;
        initMenus();
        loadMore();
    }

    private void initMenus(){
        // Every branch below builds the same seven menus in the same order.
        if ((klass.isAdmin()||klass.isOwner())||klass.isModerator()) {
            if (klass.getMember().getType() != KRMemberType.parentrelative && klass.getMember().getType() != KRMemberType.parentrelative) {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.request,
                        KRPostMenu.unprocessed_requests,
                        KRPostMenu.unread_requests,
                        KRPostMenu.question,
                        KRPostMenu.absence,
                        KRPostMenu.lateness,
                        KRPostMenu.care));
            } else {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.request,
                        KRPostMenu.unprocessed_requests,
                        KRPostMenu.unread_requests,
                        KRPostMenu.question,
                        KRPostMenu.absence,
                        KRPostMenu.lateness,
                        KRPostMenu.care));
            }
        }
        else{
            if (klass.getMember().getType() != KRMemberType.parentrelative && klass.getMember().getType() != KRMemberType.parentrelative) {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.request,
                        KRPostMenu.unprocessed_requests,
                        KRPostMenu.unread_requests,
                        KRPostMenu.question,
                        KRPostMenu.absence,
                        KRPostMenu.lateness,
                        KRPostMenu.care));
            } else {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.request,
                        KRPostMenu.unprocessed_requests,
                        KRPostMenu.unread_requests,
                        KRPostMenu.question,
                        KRPostMenu.absence,
                        KRPostMenu.lateness,
                        KRPostMenu.care));
            }
        }
    }

    @Override
    public void setKlass(KRPostMenu menu, boolean userActionRequest, KRKlass klass) {
        // The listener is notified with the current menu before any of the checks below, so it
        // fires even when the call returns early.
        if (onNewMenuSelectListener != null) onNewMenuSelectListener.onNewMenuSelected(selectedMenu, null);
        // A call that is not a user action continues only when both classes are non-null and their
        // ids differ. A user action always continues past this check.
        if (((this.klass == null || klass == null) || this.klass.getId().equalsIgnoreCase(klass.getId())) && !userActionRequest) return;
        // The check uses the menu list built for the current class, before initMenus runs again
        // for the new one.
        if (!this.menu.contains(menu)) return;
        selectedMenu = menu;
        super.setKlass(menu, userActionRequest, klass);
        initMenus();
        if (this.coverViewHolder != null) {
            coverViewHolder.cleanSpinners(selectedMenu==null?KRPostMenu.request:selectedMenu);
            coverViewHolder.initWithKlassRequest(this.klass, this,selectedMenu);

        }

        // Passing true forces a full reset and reload even when the menu has not changed.
        onChange(selectedMenu, null, true);

    }

    public void setRequests(HashMap<String, KRRequest> data) {
        // A null argument empties the map. Otherwise entries are added or replaced by request id,
        // so later pages merge into earlier ones.
        if (data == null) this.requests.clear();
        else {
            for (KRRequest request : data.values())
                requests.put(request.getId(), request);
        }
    }

    public HashMap<String,KRRequest> getRequests() {
        return requests;
    }

    @Override
    public void updateItems() {
        // Requests dated more than 30 seconds after the current time are left out of most menus.
        Date handlerMaxDate = new Date(new Date().getTime() + 30 * 1000);
        ArrayList<KRRequest> finalRequestList=new ArrayList();
        for (KRRequest request : requests.values()) {
            // With a search text set, a request is kept only if its text, cancel message,
            // response, first recipient name, first student name or author name contains that
            // text, ignoring case. A null cancel message or response counts as no match.
            if (!TextUtil.isNullOrEmpty(searchFilter) && (!request.getText().toLowerCase().contains(searchFilter.toLowerCase()) && (request.getCancelMessage() == null || !request.getCancelMessage().toLowerCase().contains(searchFilter.toLowerCase())) && (request.getResponse() == null || !request.getResponse().toLowerCase().contains(searchFilter.toLowerCase())) && !request.getFirstRecipient().getFullname().toLowerCase().contains(searchFilter.toLowerCase()) && !request.getFirstStudent().getFullName().toLowerCase().contains(searchFilter.toLowerCase()) && !request.getUser().getFullname().toLowerCase().contains(searchFilter.toLowerCase())))
                continue;
            switch (selectedMenu) {
                case request:
                    // Outside the 30-second window, the request is skipped before it can move
                    // refDate.
                    if (request.getDate().getTime() > handlerMaxDate.getTime()) continue;
                    if (request.getType() != KRRequestType.appointment)
                        finalRequestList.add(request);

                    // Tracks the oldest date seen so the next loadMore continues from it. With
                    // dates of 10:00 and 09:00, refDate becomes 09:00.
                    if (request.getDate().getTime() <= refDate.getTime())
                        refDate = request.getDate();
                    break;
                case question:
                    if (request.getDate().getTime() > handlerMaxDate.getTime()) continue;
                    if (request.getType() == KRRequestType.question) {
                        finalRequestList.add(request);
                        if (request.getDate().getTime() <= refDate.getTime())
                            refDate = request.getDate();
                    }

                    break;
                case absence:
                    if (request.getDate().getTime() > handlerMaxDate.getTime()) continue;
                    if (request.getType() == KRRequestType.absence) {
                        finalRequestList.add(request);
                        if (request.getDate().getTime() <= refDate.getTime())
                            refDate = request.getDate();
                    }

                    break;
                case appointment:
                    if (request.getDate().getTime() > handlerMaxDate.getTime()) continue;
                    if (request.getType() == KRRequestType.appointment) {
                        finalRequestList.add(request);
                        if (request.getDate().getTime() <= refDate.getTime())
                            refDate = request.getDate();
                    }

                    break;
                case care:
                    if (request.getDate().getTime() > handlerMaxDate.getTime()) continue;
                    if (request.getType() == KRRequestType.care) {
                        finalRequestList.add(request);
                        if (request.getDate().getTime() <= refDate.getTime())
                            refDate = request.getDate();
                    }

                    break;
                case lateness:
                    if (request.getDate().getTime() > handlerMaxDate.getTime()) continue;
                    if (request.getType() == KRRequestType.lateness) {
                        finalRequestList.add(request);
                        if (request.getDate().getTime() <= refDate.getTime())
                            refDate = request.getDate();
                    }

                    break;
                case unprocessed_requests:
                    // Only requests awaiting a response or pending, that are not appointments and
                    // fall within the time window, pass on to the list.
                    if (!(request.getStatus() == KRRequestStatus.awaitingresponse || request.getStatus() == KRRequestStatus.pending) || request.getType() == KRRequestType.appointment || request.getDate().getTime() > handlerMaxDate.getTime())
                        continue;
                    if (request.getType() != KRRequestType.appointment)
                        finalRequestList.add(request);
                    if (request.getDate().getTime() <= refDate.getTime())
                        refDate = request.getDate();
                    break;
                case unread_requests:
                    // Unread means an approved non-appointment request that has a response, is not
                    // yet viewed, was made by the signed-in client user and falls within the time
                    // window.
                    if (request.getType() != KRRequestType.appointment && request.getStatus() == KRRequestStatus.approved && request.getResponse() != null) {
                        if (!request.isViewed() && KRClient.getInstance().getUser().getId().equalsIgnoreCase(request.getUserID()) && request.getDate().getTime() <= handlerMaxDate.getTime()) {
                            if (request.getType() != KRRequestType.appointment)
                                finalRequestList.add(request);
                            if (request.getDate().getTime() <= refDate.getTime())
                                refDate = request.getDate();
                        }
                        break;
                    }
            }
        }

        // Newest first: o2 is compared with o1, so later dates sort earlier.
        Collections.sort(finalRequestList, new Comparator<KRRequest>() {
            @Override
            public int compare(KRRequest o1, KRRequest o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });

        if (mRecyclerView != null) {
            // The new list is assigned and announced together on the next animation frame. Until a
            // RecyclerView is attached, the filtered list is built but never shown.
            mRecyclerView.postOnAnimation(() -> {
                data= finalRequestList;
                notifyDataSetChanged();
            });

        }
    }


    @Override
    public ArrayList getItems() {
        return data;
    }

    @Override
    public void updateItem(int position) {
        notifyItemChanged(position);

    }

    @Override
    public void updateItem(KRRequest request) {
        // Uses indexOf, which relies on KRRequest's equals.
        int index=data.indexOf(request);
        // requests are shown after the cover row
        if(index>=0)
            updateItem(index+1);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast assumes the attached RecyclerView uses VerticalMenuLayoutManager.
                final VerticalMenuLayoutManager mLayoutManager = ((VerticalMenuLayoutManager) mRecyclerView.getLayoutManager());

                mLayoutManager.findFirstVisibleItemPosition();
                // The last item is the trailing loader row. Once it becomes visible and no load is
                // in flight, the next page is requested.
                if (mLayoutManager.findLastVisibleItemPosition() == getItemCount() - 1) {
                    if (!isLoading) {
                        isLoading = true;
                        loadMore();
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_COVER;
        }
        // Rows past the requests, or every row after the cover when data is empty, are the
        // trailing row. With three requests, position 4 is the trailing row.
        if (data.size() == 0 || position > data.size()) {
            // An empty list shows the loader until the first reply arrives, and after that shows
            // the empty or first row.
            if (data.size() == 0 && !isFirstTime) {
                // The first row is used only when the menu is post and no search text is set.
                if (selectedMenu == KRPostMenu.post && TextUtil.isNullOrEmpty(searchFilter)) {
                    return VIEW_FIRST;
                } else {
                    return VIEW_EMPTY;
                }
            }
            return VIEW_LOADER;
        }
        return VIEW_REQUEST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_COVER:
                View vCover = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_klassdeatails_post_cover, parent, false);
                // Cover, loader, empty, first and informational holders are created once and then
                // returned again, while a new request holder is made for each call.
                if(coverViewHolder==null)
                    coverViewHolder = new CoverViewHolder(vCover, klass,selectedMenu);
                return coverViewHolder;
            case VIEW_LOADER:
                View vLoading = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progressbar, parent, false);
                if(loaderViewHolder==null)
                    loaderViewHolder = new LoaderViewHolder(vLoading);
                return loaderViewHolder;
            case VIEW_REQUEST:
                View vPost = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_request_container, parent, false);
                return new RequestViewHolder(vPost);
            case VIEW_EMPTY:
                View vEmpty= LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_empty, parent, false);
                if(emptyPostViewHolder==null)
                    emptyPostViewHolder= new EmptyPostViewHolder(vEmpty);
                return emptyPostViewHolder;
            case VIEW_FIRST:
                View vFirst = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_first, parent, false);
                if (firstPostViewHolder == null)
                    firstPostViewHolder = new FirstPostViewHolder(vFirst);
                return firstPostViewHolder;
            case VIEW_INFORMATIONAL:
                View vInformational = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_informational, parent, false);
                if (informationalViewHolder == null)
                    informationalViewHolder = new KRInformationalViewHolder(vInformational, this);
                // Each time this holder is returned, its update listener is set again to rebuild
                // the filtered list.
                informationalViewHolder.setOnUpdateListener(new KRInformationalViewHolder.OnUpdateListener() {
                    @Override
                    public void onUpdate() {
                        updateItems();
                    }
                });
                return informationalViewHolder;

        }
        // Returns null for a view type not handled above.
        return null;
    }

    @Override
    public int getItemCount() {
        // There is always a cover row and a trailing row. With three requests the count is 5, and
        // with none it is 2.
        if (data.size() == 0)
            return 2;
        return data.size() + 2;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both query callbacks store the text and filter only the requests already loaded. They
        // return false.
        this.searchFilter = query;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        this.searchFilter = newText;
        updateItems();
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
        switch (baseHolder.getItemViewType()) {
            case VIEW_COVER:
                CoverViewHolder coverHolder = (CoverViewHolder) baseHolder;
                coverHolder.initWithKlassRequest(klass, this, selectedMenu);
                break;
            case VIEW_REQUEST:
                RequestViewHolder requestViewHolder = (RequestViewHolder) baseHolder;

                // Adapter positions are offset by the cover row, so position 1 shows data[0].
                if (data.get(position-1) instanceof KRRequest) {
                    KRRequest requestVal = data.get(position - 1);
                    requestViewHolder.initWithRequest(requestVal);

                }

                break;
            case VIEW_EMPTY:
                if (TextUtil.isNullOrEmpty(searchFilter))
                    emptyPostViewHolder.initWithMenu(selectedMenu);
                else
                    emptyPostViewHolder.initWithSearchText(searchFilter);
                break;
            case VIEW_FIRST:
                firstPostViewHolder.initWithKlass(klass);
                break;
            case VIEW_INFORMATIONAL:
                KRInformationalViewHolder informationalViewHolder= (KRInformationalViewHolder) baseHolder;
                informationalViewHolder.initWithKlass(klass);
                break;

        }
    }

    @Override
    public void onChange(KRPostMenu eventObj, String action, boolean userActionRequest) {
        // Nothing happens when the same menu is chosen again without a user action.
        if (this.selectedMenu != eventObj || userActionRequest) {
            if (menu.contains(eventObj)) {
                isLoading=true;
                // Invalidates replies to loads started before this change.
                loadGeneration++;
                selectedMenu = eventObj;
                refDate = new Date();
                // Clears both the adapter's map and the class's stored requests before the new
                // load starts.
                setRequests(null);
                klass.resetRequests();
                isFirstTime=true;
                if(loaderViewHolder!=null&& loaderViewHolder.itemLoader!=null)
                    loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                // Only a user action clears the visible list at once, through the now-empty map.
                // Otherwise the old rows stay until the first reply.
                if (userActionRequest)
                    updateItems();

                this.loadMore();
            }
            if (onNewMenuSelectListener != null) onNewMenuSelectListener.onNewMenuSelected(eventObj, action);
        }
    }

    public void loadMore() {
        // Menus outside the current list never load. The request menu, and any menu not mapped
        // below, loads with the all filter.
        if (!menu.contains(selectedMenu)) return;
        KRRequestFilter filter;
        switch (selectedMenu) {
            case question:
                filter = KRRequestFilter.question;
                break;
            case absence:
                filter = KRRequestFilter.absence;
                break;
            case care:
                filter = KRRequestFilter.care;
                break;
            case lateness:
                filter = KRRequestFilter.lateness;
                break;
            case appointment:
                filter = KRRequestFilter.appointment;
                break;
            case unprocessed_requests:
                filter = KRRequestFilter.unprocessed;
                break;
            case unread_requests:
                filter = KRRequestFilter.unread;
                break;
            case request:
            default:
                filter = KRRequestFilter.all;
        }

        // The generation is captured now and compared in both callbacks.
        final int generation=loadGeneration;
        klass.requestHistory(filter, refDate, new KRApiDoubleHandler<HashMap<String,KRRequest>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String,KRRequest> requests, Boolean more) {
                if (generation!=loadGeneration) return;
                isLoading=false;
                reloadMore=more;
                isFirstTime=false;
                if(loaderViewHolder!=null) {
                    // The loader row stays visible only while the server reports more pages.
                    if (!more) {
                        loaderViewHolder.itemLoader.setVisibility(View.GONE);
                    } else {
                        loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                    }
                }
                // The page is merged and the visible list rebuilt, which also moves refDate back
                // for the next page.
                setRequests(requests);
                updateItems();
                if (onAdapterLoadedListener != null) onAdapterLoadedListener.onAdapterLoaded();
            }

            @Override
            public void onError(KRException e) {
                // Only the loading flag is cleared on error, so the next scroll to the bottom
                // tries again with the same cursor.
                if (generation!=loadGeneration) return;
                isLoading=false;
                if (onAdapterLoadedListener != null) onAdapterLoadedListener.onAdapterLoaded();
            }
        });
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> data) {
        // Expects "selectedMenu" and "klassID" in the event data, and acts only once the cover row
        // exists.
        if(event== KRAppEvent.timeline_change_menu_request&&coverViewHolder!=null)
            setKlass((KRPostMenu) data.get("selectedMenu"),false,KRClient.getInstance().getKlasses().get((String)data.get("klassID")));

        if(event==KRAppEvent.timeline_load_request){
            KRPostMenu eventObj= (KRPostMenu) data.get("selectedMenu");
            // Forces a reset and reload, using the request menu when none is given.
            onChange(eventObj==null?KRPostMenu.request :eventObj,null,true);
        }
        super.onAppEvent(event,data);
    }
}

/*
 * Lists a klass's appointment requests in month sections for one of three tabs (0 upcoming, 1
 * past, 2 pending), followed by one last section holding a single loader row. Fetched requests
 * accumulate in an id-keyed map; updateItems rebuilds dataDate, the sorted month keys, and
 * dataAttachmentByDate from it for the current tab (the pending tab reads klass.getRequests()
 * instead) and moves refDate to the edge of what is listed. Paging runs through binding: when the
 * loader row is bound while more pages remain and no load is running, loadMore asks
 * klass.requestHistory for the tab's filter from refDate, merges the reply and rebuilds.
 * updateItems(int) switches tabs by clearing the map and starting over.
 */
package co.velvovex.klassroom.activity.filterappointment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.viewholder.RequestViewHolder;
import co.velvovex.klassroom.views.attachment.RequestAttachmentView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRAppointmentListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder>{

    private Activity activity;

    private KRKlass klass;

    private OnAdapterListener onAdapterListener;

    /**
     * Every request fetched for the current tab, keyed by id so a page repeating a request
     * replaces it instead of adding a duplicate; emptied on a tab change.
     */
    private HashMap<String, KRRequest> requests = new HashMap<>();

    /**
     * Current tab: 0 upcoming, 1 past, 2 pending; picks both the server filter in loadMore and the
     * grouping rule in updateItems.
     */
    private int selectedIndex = 0;

    /**
     * Paging point passed to requestHistory. Starts at now; updateItems moves it to the latest
     * start date listed for upcoming and to the earliest date listed for past and pending.
     */
    public Date refDate = new Date();

    /**
     * Last hasMore reported by the server; starts true so the first bind of the loader row
     * fetches.
     */
    private boolean reloadMore = true;

    /**
     * Keeps a second fetch from starting while one is out; set before loadMore is called and
     * cleared in its success callback.
     */
    private boolean isLoading = false;

    /**
     * Handed to onLoad; true after a tab change until the first page arrives.
     */
    private boolean isFirstTime = true;

    /**
     * Holder last bound as the loader row; loadMore shows or hides its spinner.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

    public RequestViewHolder requestViewHolder = null;

    /**
     * Month keys, one per section, in display order.
     */
    public ArrayList<String> dataDate = new ArrayList<String>();

    /**
     * Requests per month key, each list sorted by date in updateItems.
     */
    public HashMap<String, ArrayList<KRRequest>> dataAttachmentByDate = new HashMap<String, ArrayList<KRRequest>>();

    /*
        Constructor
     */

    public KRAppointmentListAdapter(Activity activity, KRKlass klass){

        this.activity = activity;
        this.klass = klass;

    }

    /*
        Getter / Setter
     */

    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    /*
        Interface
     */

    public interface OnAdapterListener{
        /**
         * Called after each rebuild with the number of month sections, the loader section not
         * counted.
         */
        void onLoad(boolean isFirstTime, int count);
    }

    /*
        Override
     */

    @Override
    public int getSectionCount() {
        // One section per month plus a final one for the loader, so with no data there is still 1
        // section.
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {

        // Month sections hold their requests; the last section holds exactly one loader row.
        if(section < dataDate.size())
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        else
            return 1;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {

        if(holder != null){

            KRSectionDateViewHolder sectionDateViewHolder = (KRSectionDateViewHolder) holder;

            // The loader section's header is hidden, so only month sections show a title.
            if(section < dataDate.size()){
                sectionDateViewHolder.itemView.setVisibility(View.VISIBLE);

                // Parses the key back with the same yyyy-MM pattern that built it; if parsing
                // fails the raw key is shown.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
                try {

                    Date date = simpleDateFormat.parse(dataDate.get(section));
                    sectionDateViewHolder.sectionTitle.setText(DateUtil.convertDateToMonthYearPrettyString(activity, date));

                } catch (ParseException e) {
                    sectionDateViewHolder.sectionTitle.setText(dataDate.get(section));
                }

            }else{
                sectionDateViewHolder.itemView.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {

        if(holder != null){
            KRGenericListViewHolder genericListViewHolder = (KRGenericListViewHolder) holder;

            //attachment
            if(section < dataDate.size()){

                KRRequest request = dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition);


                // Pending and awaiting-response requests get a freshly inflated request row on
                // each bind, others a new RequestAttachmentView; either way the generic holder is
                // filled anew every time it is bound.
                if(request.getStatus() == KRRequestStatus.pending || request.getStatus() == KRRequestStatus.awaitingresponse){

                    View holderView = LayoutInflater.from(genericListViewHolder.itemView.getContext()).inflate(R.layout.row_request_container, (ViewGroup) genericListViewHolder.itemView.getParent(), false);
                    requestViewHolder = new RequestViewHolder(holderView);
                    requestViewHolder.initWithRequest(request);

                    genericListViewHolder.initWithView(requestViewHolder.itemView);

                }else{

                    RequestAttachmentView requestAttachmentView = new RequestAttachmentView(activity);
                    requestAttachmentView.setRequest(request);

                    genericListViewHolder.initWithView(requestAttachmentView);

                }

            }else{

                // Binding the loader row is the paging trigger; it also records the holder so
                // loadMore can toggle its spinner.
                loaderViewHolder = genericListViewHolder;

                genericListViewHolder.initWithLoader();

                if(reloadMore == false){

                    genericListViewHolder.viewLoader.setVisibility(View.GONE);

                }else{

                    // isLoading is set before the call so rebinding the loader row while the
                    // request is out does not fetch again.
                    if(isLoading == false && reloadMore == true){
                        isLoading = true;

                        loadMore();

                    }

                    genericListViewHolder.viewLoader.setVisibility(View.VISIBLE);
                }

            }

        }

    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType){
            case VIEW_TYPE_HEADER:
            {
                // Headers use the date section layout; every item, request or loader, uses the
                // generic list row, which onBindViewHolder fills. Other view types give null.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                return new KRSectionDateViewHolder(itemView);
            }
            case VIEW_TYPE_ITEM:
            {
                View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_request_container, parent, false);

                requestViewHolder = new RequestViewHolder(holderView);

                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
                return new KRGenericListViewHolder(itemView);
            }
        }

        return null;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                VerticalMenuLayoutManager verticalMenuLayoutManager = ((VerticalMenuLayoutManager) recyclerView.getLayoutManager());
                int fvpos = verticalMenuLayoutManager.findFirstVisibleItemPosition();
                int lvpos = verticalMenuLayoutManager.findLastVisibleItemPosition();

                int itemCount = getItemCount();
                //out of last bound
                if(lvpos == getItemCount()-1){

                    if(isLoading == false && reloadMore == true){

                    }

                }


            }

        });

    }

    /*
        Custom Function
     */

    public void loadMore(){

        // Starts as upcoming; selectedIndex 0, 1 and 2 map to the upcoming, past and pending
        // filters.
        KRRequestFilter requestFilter = KRRequestFilter.appointment_upcoming;

        switch (selectedIndex){
            case 0:
                requestFilter = KRRequestFilter.appointment_upcoming;
                break;
            case 1:
                requestFilter = KRRequestFilter.appointment_past;
                break;
            case 2:
                requestFilter = KRRequestFilter.appointment_pending;
                break;
        }

        if(loaderViewHolder != null){

            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);

        }

        // hasMore reports whether more pages remain; loadedRequests is merged into the id map
        // before the sections are rebuilt.
        klass.requestHistory(requestFilter, refDate, new KRApiDoubleHandler<HashMap<String, KRRequest>, Boolean>() {

            // hasMore replaces reloadMore, so a false reply hides the spinner and stops the loader
            // row from fetching again.
            @Override
            public void onSuccess(HashMap<String, KRRequest> loadedRequests, Boolean hasMore) {

                isLoading = false;

                reloadMore = hasMore;

                isFirstTime = false;

                if(loaderViewHolder != null){

                    if(!reloadMore){

                        loaderViewHolder.viewLoader.setVisibility(View.GONE);

                    }else{

                        loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);

                    }

                }
                //add more
                setRequests(loadedRequests);
                //update items
                updateItems();

            }

        });

    }

    /**
     * Picking a different tab resets paging: refDate back to now, isFirstTime true, the map
     * cleared and the list rebuilt empty before the first page is asked for. loadMore does not set
     * isLoading itself, so it is set here to keep a loader-row bind from starting a second fetch.
     * Picking the current tab does nothing.
     */
    public void updateItems(int index){

        if(index != selectedIndex){

            selectedIndex = index;

            isFirstTime = true;

            refDate = new Date();

            isLoading = true;

            setRequests(null);

            updateItems();

            loadMore();

        }

    }

    /**
     * null clears the map; otherwise entries are merged by request id, overwriting ones already
     * held, and nothing is removed.
     */
    public void setRequests(HashMap<String, KRRequest> requests){

        if(requests == null){
            this.requests.clear();
        }else{

            for(KRRequest request:requests.values()){

                this.requests.put(request.getId(), request);

            }
        }

    }

    public HashMap<String, KRRequest> getRequests(){

        // Returns the map itself, not a copy, so changes through it affect what updateItems lists.
        return this.requests;

    }

    /**
     * Rebuilds the sections from scratch with new list and map objects on each call, then tells
     * the listener and the RecyclerView.
     */
    public void updateItems(){

        dataDate = new ArrayList<String>();
        dataAttachmentByDate = new HashMap<String, ArrayList<KRRequest>>();

        // Upcoming keeps start dates at or after this moment; past keeps those before it.
        Date today = new Date();

        switch (selectedIndex){
            case 0:
            {
                for(KRRequest request:this.requests.values()){

                    // Only appointments that have a start date are listed.
                    if(request.getType() != KRRequestType.appointment || request.getStartDate() == null){
                        continue;
                    }

                    if(request.getStartDate().getTime() < today.getTime()){
                        continue;
                    }

                    // Requests in the same calendar month share a key and so a section.
                    String date = new SimpleDateFormat("yyyy-MM").format(request.getStartDate());

                    if(!dataAttachmentByDate.containsKey(date)){
                        dataAttachmentByDate.put(date, new ArrayList<KRRequest>());
                    }

                    if(!dataDate.contains(date)){
                        dataDate.add(date);
                    }

                    dataAttachmentByDate.get(date).add(request);

                    // refDate moves to the latest start date listed, the point from which the next
                    // upcoming page is asked.
                    if(request.getStartDate().getTime() >= refDate.getTime()){
                        refDate = request.getStartDate();
                    }

                }
                //sort
                Collections.sort(dataDate, new Comparator<String>() {
                    @Override
                    public int compare(String s, String t1) {
                        // yyyy-MM keys compare as strings in calendar order, so this sorts months
                        // ascending; past and pending sort them descending.
                        return s.compareTo(t1);
                    }
                });

                //sort internal

                for(String date:dataDate){

                    Collections.sort(dataAttachmentByDate.get(date), new Comparator<KRRequest>() {
                        @Override
                        public int compare(final KRRequest object1, final KRRequest object2) {
                            // Within a month, the earliest start comes first.
                            return object1.getStartDate().compareTo(object2.getStartDate());
                        }
                    });

                }
            }
            break;

            // Same grouping as upcoming but for start dates before now, with months and requests
            // newest first.
            case 1: // past
            {

                for(KRRequest request:requests.values()){

                    if(request.getType() != KRRequestType.appointment || request.getStartDate() == null){
                        continue;
                    }

                    if(request.getStartDate().getTime() >= today.getTime()){
                        continue;
                    }

                    String date = new SimpleDateFormat("yyyy-MM").format(request.getStartDate());

                    if(!dataAttachmentByDate.containsKey(date)){
                        dataAttachmentByDate.put(date, new ArrayList<KRRequest>());
                    }

                    if(!dataDate.contains(date)){
                        dataDate.add(date);
                    }

                    dataAttachmentByDate.get(date).add(request);

                    // refDate moves to the earliest start date listed, the point from which older
                    // pages are asked.
                    if(request.getStartDate().getTime() < refDate.getTime()){
                        refDate = request.getStartDate();
                    }

                }

                //sort
                Collections.sort(dataDate, new Comparator<String>() {
                    @Override
                    public int compare(String s, String t1) {
                        return t1.compareTo(s);
                    }
                });

                //sort internal
                for(String date:dataDate){
                    ArrayList<KRRequest> arr = dataAttachmentByDate.get(date);
                    Collections.sort(arr, new Comparator<KRRequest>() {

                        @Override
                        public int compare(KRRequest object1, KRRequest object2) {
                            return object2.getStartDate().compareTo(object1.getStartDate());
                        }
                    });

                }

            }
            break;

            case 2: //pending
            {

                // Pending reads klass.getRequests() rather than the fetched map, keeps pending and
                // awaiting-response appointments dated before now, and groups by getDate() instead
                // of getStartDate().
                for(KRRequest request:klass.getRequests().values()){

                    if(request.getType() != KRRequestType.appointment || (request.getStatus() != KRRequestStatus.pending && request.getStatus() != KRRequestStatus.awaitingresponse)){
                        continue;
                    }

                    if(request.getDate().getTime() >= today.getTime()){
                        continue;
                    }

                    String date = new SimpleDateFormat("yyyy-MM").format(request.getDate());

                    if(!dataAttachmentByDate.containsKey(date)){
                        dataAttachmentByDate.put(date, new ArrayList<KRRequest>());
                    }

                    if(!dataDate.contains(date)){
                        dataDate.add(date);
                    }

                    dataAttachmentByDate.get(date).add(request);

                    if(request.getDate().getTime() < refDate.getTime()){
                        refDate = request.getDate();
                    }

                }

                //sort
                Collections.sort(dataDate, new Comparator<String>() {
                    @Override
                    public int compare(String s, String t1) {
                        return t1.compareTo(s);
                    }
                });

                //sort internal
                for(String date:dataDate){
                    ArrayList<KRRequest> arr = dataAttachmentByDate.get(date);
                    Collections.sort(arr, new Comparator<KRRequest>() {

                        @Override
                        public int compare(KRRequest object1, KRRequest object2) {
                            return object2.getDate().compareTo(object1.getDate());
                        }
                    });

                }

            }
            break;
        }

        // isFirstTime lets the listener tell a tab's first result from later pages.
        if(onAdapterListener != null){
            onAdapterListener.onLoad(isFirstTime, dataDate.size());
        }

        notifyDataSetChanged();

    }

}

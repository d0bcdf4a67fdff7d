/*
 * Feeds a sectioned RecyclerView with a class's event posts, grouped into one section per start
 * month, for either the upcoming (index 0) or past (index 1) tab. Pages come from
 * klass.postHistory keyed on refDate. setPosts merges each response into the id-keyed posts map,
 * then updateItems rebuilds the month keys and per-month lists, reports the section count to the
 * listener and refreshes the view. A trailing extra section holds a single loader row, and binding
 * that row requests the next page, so reaching the bottom drives paging. Switching tabs through
 * updateItems(int) wipes the loaded posts and restarts from the current time.
 */
package co.velvovex.klassroom.activity.filterevent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentEventView;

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

public class KREventListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    /**
     * Data
     */
    private Activity activity;
    /**
     * Source of post pages; postHistory is the only call made on it here.
     */
    private KRKlass klass;
    /**
     * Every post loaded for the current tab, keyed by post id, so a post returned by two pages is
     * kept only once; it is emptied on a tab switch.
     */
    private HashMap<String, KRPost> posts = new HashMap<>();

    /**
     * 0 means upcoming and 1 means past; updateItems builds no sections for any other value.
     */
    private int selectedIndex = 0;

    public KREventListAdapter(Activity activity, KRKlass klass) {
        this.activity = activity;
        this.klass = klass;
    }

    /**
     * Listener
     */
    public interface OnAdapterListener {
        /**
         * isFirstTime stays true until the first page of the current tab has arrived; count is the
         * number of month sections, not of posts.
         */
        void onLoad(boolean isFirstTime, int count);
    }
    private OnAdapterListener onAdapterListener;
    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    /**
     * API
     */
    public Date refDate = new Date();
    /**
     * Holds the last "more" flag from the server; once it is false the loader row is hidden and
     * binding it no longer requests a page.
     */
    private boolean reloadMore = true;
    /**
     * Keeps a second page from being requested while one is in flight. onBindViewHolder and a tab
     * switch set it before calling loadMore, and onSuccess clears it.
     */
    private boolean isLoading = false;
    /**
     * Passed to the listener so the screen can tell a tab that has not loaded yet from one that is
     * really empty.
     */
    private boolean isFirstTime = true;

    public void loadMore() {
        KRPostFilter filter = KRPostFilter.event_upcoming;
        if(selectedIndex==0) {
            filter = KRPostFilter.event_upcoming;
        }
        else {
            filter = KRPostFilter.event_past;
        }

        if(loaderViewHolder!=null) {
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }
        // refDate is the paging cursor: updateItems moves it to the latest upcoming or the
        // earliest past start date seen, so each request continues from the edge of the previous
        // pages.
        klass.postHistory(filter, refDate, new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String, KRPost> data, Boolean more) {
                // Clearing isLoading here is what lets the next bind of the loader row request
                // another page.
                isLoading = false;
                reloadMore = more;
                isFirstTime = false;
                if(loaderViewHolder!=null) {
                    if(!more) {
                        loaderViewHolder.viewLoader.setVisibility(View.GONE);
                    }
                    else {
                        loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
                    }
                }

                // Merge first and rebuild second, so updateItems sees the new posts and can
                // advance refDate past them.
                setPosts(data);
                updateItems();
            }
        });
    }

    /**
     * Does nothing when the tab is unchanged. Otherwise it resets the cursor to now, empties the
     * list (the listener then gets isFirstTime true, so no empty message appears yet) and fetches
     * the first page. isLoading is set before the rebuild so the loader row that
     * notifyDataSetChanged rebinds does not fire a second request.
     */
    public void updateItems(int selectedIndex) {
        if(selectedIndex!=this.selectedIndex) {
            this.selectedIndex = selectedIndex;
            isFirstTime = true;
            refDate = new Date();
            isLoading = true;
            setPosts(null);
            updateItems();
            loadMore();
        }
    }

    /**
     * Null clears the map; otherwise posts are added or replaced by id and never removed.
     */
    public void setPosts(HashMap<String, KRPost> data) {
        if(data==null) {
            posts.clear();
        }
        else {
            for(KRPost p: data.values()) {
                posts.put(p.getId(), p);
            }
        }
    }

    /**
     * Rebuilds dataDate and dataAttachmentByDate from scratch on each call and compares against
     * the current time, so a post whose start passes between calls moves from the upcoming list to
     * the past one.
     */
    public void updateItems() {
        dataDate = new ArrayList<>();
        dataAttachmentByDate = new HashMap<>();

        Date now = new Date();
        if(selectedIndex==0) {
            for(KRPost p: posts.values()) {
                // Posts without an event are left out of both tabs.
                if(p.getEvent()==null) {
                    continue;
                }

                if(p.getStartDate().getTime()>=now.getTime()) {
                    // The key is the start month as year-month with a zero-padded month, so plain
                    // string order equals calendar order: month 09 sorts before month 10.
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM");
                    String theKey = simpleFormat.format(p.getStartDate());
                    if(!dataAttachmentByDate.containsKey(theKey)) {
                        dataAttachmentByDate.put(theKey, new ArrayList<KRPost>());
                    }
                    if(!dataDate.contains(theKey)) {
                        dataDate.add(theKey);
                    }

                    dataAttachmentByDate.get(theKey).add(p);

                    // Advances the cursor to the latest upcoming start seen, which includes posts
                    // from earlier pages.
                    if(p.getStartDate().getTime()>=refDate.getTime()) {
                        refDate = p.getStartDate();
                    }
                }
            }

            // Sorts months ascending, and events inside each month by start ascending, so the
            // soonest event comes first.
            Collections.sort(dataDate, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            for(String k: dataDate) {
                Collections.sort(dataAttachmentByDate.get(k), new Comparator<KRPost>() {
                    @Override
                    public int compare(KRPost o1, KRPost o2) {
                        return o1.getStartDate().compareTo(o2.getStartDate());
                    }
                });
            }
        }
        else if(selectedIndex==1) {
            for(KRPost p: posts.values()) {
                if(p.getEvent()==null) {
                    continue;
                }

                // The past tab takes only events that started before now.
                if(p.getStartDate().getTime()<now.getTime()) {
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM");
                    String theKey = simpleFormat.format(p.getStartDate());
                    if(!dataAttachmentByDate.containsKey(theKey)) {
                        dataAttachmentByDate.put(theKey, new ArrayList<KRPost>());
                    }
                    if(!dataDate.contains(theKey)) {
                        dataDate.add(theKey);
                    }

                    dataAttachmentByDate.get(theKey).add(p);
                    // Moves the cursor back to the earliest past start seen.
                    if(p.getStartDate().getTime()<refDate.getTime()) {
                        refDate = p.getStartDate();
                    }
                }
            }

            // Both sorts are reversed here: the newest month comes first and, within a month, the
            // most recent event comes first.
            Collections.sort(dataDate, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareTo(o1);
                }
            });
            for(String k: dataDate) {
                Collections.sort(dataAttachmentByDate.get(k), new Comparator<KRPost>() {
                    @Override
                    public int compare(KRPost o1, KRPost o2) {
                        return o2.getStartDate().compareTo(o1.getStartDate());
                    }
                });
            }
        }

        // The listener is told the section count before notifyDataSetChanged redraws the list.
        if(onAdapterListener!=null) {
            onAdapterListener.onLoad(isFirstTime, dataDate.size());
        }
        notifyDataSetChanged();
    }

    //STATIC VIEW_TYPE
    public final static int VIEW_TYPE_HEADER    = -2;
    /**
     * onCreateViewHolder switches on these values, so they must match the types the base adapter's
     * getItemViewType returns for headers and items.
     */
    public final static int VIEW_TYPE_FEED      = -1;

    //DATA
    public ArrayList<String> dataDate = new ArrayList<>();
    /**
     * Maps each month key to its events. Every key in dataDate has a list here, which getItemCount
     * and the bind methods rely on.
     */
    public HashMap<String, ArrayList<KRPost>> dataAttachmentByDate = new HashMap<>();

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_FEED: {
                View view = inflater.inflate(R.layout.row_generic_list, parent, false);
                return new KRGenericListViewHolder(view);
            }
            case VIEW_TYPE_HEADER: {
                View view = inflater.inflate(R.layout.row_date_section, parent, false);
                return new KRSectionDateViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    @Override
    public int getSectionCount() {
        // One section per month plus a trailing one for the loader. With no months loaded there is
        // still one section, so the loader row binds and starts the first fetch.
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {
        if (section >= dataDate.size()) {
            // The trailing section always has exactly one row, the loader.
            return 1;
        }
        else {
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if(holder != null) {
            KRSectionDateViewHolder headerHolder = (KRSectionDateViewHolder) holder;
            if (section >= dataDate.size()) {
                // The loader section's header is hidden rather than removed.
                headerHolder.itemView.setVisibility(View.GONE);
            }
            else {
                headerHolder.itemView.setVisibility(View.VISIBLE);
                DateFormat format = new SimpleDateFormat("yyyy-MM");
                try {
                    // Parses the key back into the first day of that month to build the localized
                    // month-year title; if parsing fails, the raw key is shown instead.
                    Date d = format.parse(dataDate.get(section));
                    headerHolder.sectionTitle.setText(DateUtil.convertDateToMonthYearPrettyString(activity, d));
                } catch (ParseException e) {
                    headerHolder.sectionTitle.setText(dataDate.get(section));
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if(holder != null) {
            KRGenericListViewHolder itemHolder = (KRGenericListViewHolder) holder;
            if (section >= dataDate.size()) {
                // Remembered so loadMore and onSuccess can toggle its spinner later.
                loaderViewHolder = itemHolder;
                itemHolder.initWithLoader();

                if(!reloadMore) {
                    itemHolder.viewLoader.setVisibility(View.GONE);
                }
                else {
                    // Binding the loader row is what triggers paging; the isLoading guard keeps
                    // repeated binds from stacking requests.
                    if(!isLoading && reloadMore) {
                        isLoading = true;
                        loadMore();
                    }
                    itemHolder.viewLoader.setVisibility(View.VISIBLE);
                }
            }
            else {

                // A new event view is built on each bind and handed to the holder.
                PostAttachmentEventView item = new PostAttachmentEventView(activity);
                item.setPost(dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition));

                item.layout.setCornerRadius(8);
                // Density is cut to an int before multiplying, so a density of 2.75 becomes 2 and
                // gives an elevation of 20.
                item.layout.setElevation((int) AppUtil.getDensity() * 10);
                itemHolder.initWithView(item);
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    /**
     * Null until the loader row is first bound; after that it points at the last holder bound to
     * that row.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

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
                VerticalMenuLayoutManager layoutManager = (VerticalMenuLayoutManager) recyclerView.getLayoutManager();

                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int itemCount = getItemCount();

                if(lastVisibleItemPosition == getItemCount()-1) {
                    if(!isLoading && reloadMore) {
                    }
                }
            }
        });
    }
}

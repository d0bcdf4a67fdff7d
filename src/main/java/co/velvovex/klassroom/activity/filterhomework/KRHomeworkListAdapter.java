/*
 * Feeds a sectioned list of a klass's homework posts grouped by day, for two tabs: index 0 is
 * upcoming and index 1 is past. Pages come from klass.postHistory, using a filter picked from the
 * tab and a refDate cursor, and are merged by id into posts. updateItems then rebuilds sorted day
 * keys (dataDate) and the post lists for each day (dataAttachmentByDate). One extra last section
 * holds a loader row, and binding it starts the next page request while reloadMore is set and no
 * request is in flight. loadGeneration makes responses from before a tab switch be ignored, and
 * OnAdapterListener hears the day count after each rebuild.
 */
package co.velvovex.klassroom.activity.filterhomework;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentHomeworkView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRHomeworkListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    private Activity activity;
    private KRKlass klass;
    /**
     * Keyed by post id, so a post returned on two pages is stored once; cleared only when the tab
     * changes.
     */
    private HashMap<String, KRPost> posts = new HashMap<String, KRPost>();

    /**
     * 0 selects the upcoming filter and list, 1 the past ones.
     */
    private int selectedIndex = 0;


    /**
     * Paging cursor sent to postHistory. It is reset to now on a tab switch, then moved by
     * updateItems to the latest upcoming start or the earliest past start.
     */
    public Date refDate = new Date();
    /**
     * Holds the last page's hasNext; once false, the loader row hides its spinner and requests
     * stop.
     */
    private boolean reloadMore = true;
    /**
     * Guards against a second request while one is pending; callers set it before calling
     * loadMore, which never sets it itself.
     */
    private boolean isLoading = false;
    /**
     * Stays true until the first page of the current tab arrives, so the activity shows no empty
     * view before any answer.
     */
    private boolean isFirstTime = true;
    /**
     * Bumped on every tab switch; each request captures it to spot stale answers.
     */
    private int loadGeneration = 0;

    private OnAdapterListener onAdapterListener;

    /**
     * The most recently bound loader row, kept so a page callback can show or hide its spinner.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

    /**
     * Day keys in "yyyy-MM-dd" form, one per day section; both collections are replaced with new
     * objects on each rebuild.
     */
    public ArrayList<String> dataDate = new ArrayList<String>();
    public HashMap<String, ArrayList<KRPost>> dataAttachmentByDate = new HashMap<String, ArrayList<KRPost>>();

    public KRHomeworkListAdapter(Activity activity , KRKlass klass){
        super();
        this.activity = activity;
        this.klass = klass;
    }

    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    public void loadMore(){
        KRPostFilter filter = KRPostFilter.homework_upcoming;
        if (selectedIndex == 0) {
            filter = KRPostFilter.homework_upcoming;

        } else {
            filter = KRPostFilter.homework_past;
        }

        if(loaderViewHolder != null) {
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }
        // Example: a tab 0 request captures generation 0, then the user switches tabs and
        // loadGeneration becomes 1. When the old answer arrives, 0 != 1, so it is dropped and its
        // upcoming posts never enter the past list.
        final int generation = loadGeneration;
        klass.postHistory(filter, refDate,
                new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {
                    @Override
                    public void onSuccess(HashMap<String, KRPost> streamPosts, Boolean hasNext) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        isLoading = false;
                        reloadMore = hasNext;
                        isFirstTime = false;
                        if(loaderViewHolder != null) {
                            if(!hasNext) {
                                loaderViewHolder.viewLoader.setVisibility(View.GONE);
                            }else{
                                loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
                            }
                        }
                        // New posts are merged first, then every section is rebuilt from the full
                        // map.
                        setPosts(streamPosts);
                        updateItems();
                    }

                    @Override
                    public void onError(KRException e) {
                        // Cleared so that binding the loader row again asks for the page once
                        // more.
                        if (generation != loadGeneration) {
                            return;
                        }
                        isLoading = false;
                    }
                });
    }

    /**
     * Does nothing when the tab is unchanged. isLoading is set before the rebuild so that a loader
     * row bound after notifyDataSetChanged cannot start a second request, and loadMore then
     * fetches the first page.
     */
    public void updateItems(int tabIndex){
        if(tabIndex != selectedIndex) {
            this.selectedIndex = tabIndex;
            isFirstTime = true;
            refDate = new Date();
            loadGeneration++;
            setPosts(null);
            isLoading = true;
            updateItems();
            loadMore();
        }
    }
    /**
     * A null argument clears everything; otherwise posts are added or overwritten by id and never
     * removed.
     */
    public void setPosts(HashMap<String, KRPost> posts){
        if(posts == null){
            this.posts.clear();
        }else{
            for(KRPost krPost : posts.values()){
                this.posts.put(krPost.getId(), krPost);
            }
        }
    }

    /**
     * Rebuilds the sections from scratch against the current time. Because of that, a refresh
     * moves posts whose start has passed out of the upcoming tab.
     */
    public void updateItems(){
        this.dataDate = new ArrayList<String>();
        this.dataAttachmentByDate = new HashMap<String, ArrayList<KRPost>>();

        Date currentDate = new Date();

        if (selectedIndex == 0) {
            for (KRPost post : posts.values()) {
                // Drops posts without homework and those starting before now; a post starting
                // exactly now counts as upcoming.
                if (post.getHomework() == null || post.getStartDate().getTime() < currentDate.getTime()) {
                    continue;
                }

                // The fixed-width, zero-padded key makes string order match date order, so "-09"
                // sorts before "-10" in the sort below.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String date = format.format(post.getStartDate());

                if (!dataAttachmentByDate.containsKey(date)) {
                    dataAttachmentByDate.put(date, new ArrayList<KRPost>());
                }
                if (!dataDate.contains(date)) {
                    dataDate.add(date);
                }

                dataAttachmentByDate.get(date).add(post);

                // Moves the cursor forward to the latest upcoming start seen, so the next page
                // continues after it.
                if(post.getStartDate().getTime() >= refDate.getTime()){
                    refDate = post.getStartDate();
                }
            }

            // Upcoming shows the earliest day first, and the earliest post first within each day.
            Collections.sort(dataDate, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            for(String time : dataDate){
                Collections.sort(dataAttachmentByDate.get(time), new Comparator<KRPost>() {
                    @Override
                    public int compare(KRPost o1, KRPost o2) {
                        return o1.getStartDate().compareTo(o2.getStartDate());
                    }
                });
            }
        }else if (selectedIndex == 1) {
            // The past tab reads the klass's own post map rather than the pages merged into posts.
            // Posts starting at or after now are skipped, which keeps them out of both tabs at
            // once.
            for (KRPost post : klass.getPosts().values()) {
                if (post.getHomework() == null || post.getStartDate().getTime() >= currentDate.getTime() ) {
                    continue;
                }

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String date = format.format(post.getStartDate());

                if (!dataAttachmentByDate.containsKey(date)) {
                    dataAttachmentByDate.put(date, new ArrayList<KRPost>());
                }
                if (!dataDate.contains(date)) {
                    dataDate.add(date);
                }

                dataAttachmentByDate.get(date).add(post);

                // Moves the cursor back to the earliest past start seen, so the next page reaches
                // further into the past.
                if(post.getStartDate().getTime() < refDate.getTime()){
                    refDate = post.getStartDate();
                }
            }
            // Past shows the newest day first, and the newest post first within each day.
            Collections.sort(dataDate, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareTo(o1);
                }
            });

            for(String time : dataDate){
                Collections.sort(dataAttachmentByDate.get(time), new Comparator<KRPost>() {
                    @Override
                    public int compare(KRPost o1, KRPost o2) {
                        return o2.getStartDate().compareTo(o1.getStartDate());
                    }
                });
            }
        }

        if(onAdapterListener != null) {
            // Reports the number of day sections, not posts, along with whether the first page is
            // still pending.
            onAdapterListener.onLoad(isFirstTime, dataDate.size());
        }


        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // section header
            case -2:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                KRSectionDateViewHolder vh = new KRSectionDateViewHolder(view);
                return vh;
            }
            // section item
            case -1:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
                KRGenericListViewHolder vh = new KRGenericListViewHolder(view);
                return vh;
            }
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    @Override
    public int getSectionCount() {
        // The extra section after the days holds the loader row: 3 days give 4 sections, and
        // section 3 is the loader.
        return dataDate.size()+1;
    }

    @Override
    public int getItemCount(int section) {
        // A day section has one row per post, and the loader section always has exactly one row.
        if (section < dataDate.size()) {
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        }
        return 1;
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if(holder != null) {
            KRSectionDateViewHolder vh = (KRSectionDateViewHolder) holder;
            // The loader section's header is hidden so only its spinner row shows; a key that
            // fails to parse is shown as raw text.
            if (section < dataDate.size()) {
                vh.itemView.setVisibility(View.VISIBLE);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date timeAt = dateFormat.parse(dataDate.get(section));
                    vh.sectionTitle.setText(DateUtil.convertFullDateToPrettyString(activity, timeAt));
                } catch (ParseException e) {
                    vh.sectionTitle.setText(dataDate.get(section));
                }
            }else{
                vh.itemView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if(holder != null) {
            KRGenericListViewHolder vh = (KRGenericListViewHolder) holder;
            if (section < dataDate.size()) {
                // A new homework view is built on every bind instead of reusing the holder's
                // content.
                PostAttachmentHomeworkView postAttachmentListView = new PostAttachmentHomeworkView(activity);
                postAttachmentListView.setPost(dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition));
                vh.initWithView(postAttachmentListView);
            } else {
                // Remembered so that loadMore and its callback can toggle this row's spinner.
                loaderViewHolder = vh;
                vh.initWithLoader();
                if (!reloadMore) {
                    vh.viewLoader.setVisibility(View.GONE);
                } else {
                    // Binding this row, which happens when the list end comes into view, is what
                    // drives paging; a request starts only if none is pending.
                    if(!isLoading && reloadMore) {
                        isLoading = true;
                        loadMore();
                    }
                    vh.viewLoader.setVisibility(View.VISIBLE);
                }
            }
        }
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
                VerticalMenuLayoutManager layoutManager = ((VerticalMenuLayoutManager)recyclerView.getLayoutManager());
                int firstVisibleItemPosition =   layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = getItemCount();
                if (lastVisibleItemPosition == totalItemCount - 1) {

                    if (!isLoading ) {
                        if(reloadMore) {

                        }
                    }
                }
            }
        });
    }

    /**
     * Called at the end of every updateItems rebuild.
     */
    public interface OnAdapterListener {
        void onLoad(boolean firstLoad, int numberOfRecord);
    }
}

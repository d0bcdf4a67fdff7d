/*
 * Shows a class's comments grouped into day sections, newest day first, with one extra trailing
 * section holding a single loader row that fetches older comments as it scrolls into view. Each
 * fetched page is merged into data keyed by comment id. updateItems rebuilds the day keys and
 * per-day lists from that map for the selected tab, then notifies the listener and redraws. The
 * scroll listener sets isLoading and calls loadMore, which asks klass.commentHistory for comments
 * before refDate, updates the paging flags and calls updateItems. updateItems(int) switches tabs
 * by redrawing from held comments before fetching again.
 */
package co.velvovex.klassroom.activity.comments;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.enumeration.KRCommentFilter;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRComment;
import co.velvovex.klassroom.sdk.model.KRKlass;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.LastCommentView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRLastCommentsListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
    private Activity activity;
    private OnAdapterListener onAdapterListener;
    private KRKlass klass;
    /**
     * Tab index: 0 lists comments whose isValid() is true and fetches with the all filter; 1 lists
     * those with isValid() false and fetches with the unprocessed filter.
     */
    private int selectedIndex = 0;


    /**
     * Paging cursor. It starts at now; each fetched page lowers it to its oldest comment's date,
     * and updateItems to the oldest displayed comment's, so each loadMore asks for older comments.
     */
    public Date refDate = new Date();
    /**
     * Turns false once a response reports no more pages; the loader spinner is then hidden and the
     * scroll listener stops calling loadMore.
     */
    private boolean reloadMore = true;

    /**
     * Set by the scroll listener before a request; only loadMore's handler clears it.
     */
    private boolean isLoading = false;
    /**
     * True until a page arrives, and again right after a tab switch; passed to
     * OnAdapterListener.onLoad with each rebuild.
     */
    private boolean isFirstTime = true;

    /**
     * The loader row's holder, kept by onBindViewHolder so loadMore can show or hide its spinner;
     * null until that row is first bound.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

    /**
     * Day keys in "yyyy-MM-dd" form, one per section, sorted newest first; dataAttachmentByDate
     * holds each day's shown comments in newest-first order.
     */
    public ArrayList<String> dataDate = new ArrayList<>();
    public HashMap<String, ArrayList<KRComment>> dataAttachmentByDate = new HashMap<String, ArrayList<KRComment>>();
    /**
     * Every fetched comment keyed by id, across pages and tabs, so a comment fetched twice is
     * stored once and the later copy replaces the earlier.
     */
    public HashMap<String, KRComment> data = new HashMap<String, KRComment>();

    public KRLastCommentsListAdapter(Activity activity, KRKlass klass) {
        this.activity = activity;
        this.klass = klass;
    }

    public void setOnAdapterListener(OnAdapterListener listener) {
        onAdapterListener = listener;
    }

    public void loadMore() {
        KRCommentFilter currentFilter = KRCommentFilter.unprocessed;
        if(selectedIndex == 0)
            currentFilter = KRCommentFilter.all;

        if(loaderViewHolder != null) {
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }

        klass.commentHistory(currentFilter, refDate, new KRApiHandler<ArrayList<Object>>() {
            @Override
            public void onSuccess(ArrayList<Object> response) {
                // The response is a two-element list: the page of comments at index 0 and whether
                // more pages exist at index 1.
                Boolean canLoadMore = (Boolean) response.get(1);
                ArrayList<KRComment> responseComments = (ArrayList<KRComment>) response.get(0);

                isLoading = false;
                reloadMore = canLoadMore;
                isFirstTime = false;

                for (KRComment comment : responseComments) {
                    data.put(comment.getId(), comment);
                    // The cursor passes every fetched comment, shown or not, so a page the tab
                    // filters out entirely still leads on to older comments.
                    if (comment.getDate().getTime() < refDate.getTime())
                        refDate = comment.getDate();
                }


                if(loaderViewHolder != null) {
                    if(!canLoadMore) {
                        loaderViewHolder.viewLoader.setVisibility(View.GONE);
                    } else {
                        loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
                    }
                }

                updateItems();
            }

            @Override
            public void onError(KRException e) {
                // Cleared so that the loader row coming into view again asks for the page once
                // more.
                isLoading = false;
            }
        });
    }

    /**
     * Tab switch: redraws at once from comments already held, resets the cursor to now (after the
     * redraw, which lowers it), then fetches the first page for the new tab.
     */
    public void updateItems(int index) {
        selectedIndex = index;
        isFirstTime = true;

        updateItems();
        refDate = new Date();
        loadMore();
    }

    public void updateItems() {
        dataDate = new ArrayList<String>();
        dataAttachmentByDate = new HashMap<String, ArrayList<KRComment>>();
        Date now = new Date();
        // update data source
        for (KRComment comment : data.values()) {
            Boolean isProcess = comment.isValid();
            // Comments outside the selected tab stay in data and come back when that tab is
            // selected again.
            if ((selectedIndex == 0 && isProcess) || (selectedIndex == 1 && !isProcess)) {
                // Comments dated now or later are left out of the sections.
                if (comment.getDate().getTime() >= now.getTime())
                    continue;
                // Groups comments by calendar day in the default time zone that SimpleDateFormat
                // uses.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateKey = simpleDateFormat.format(comment.getDate());
                if (!dataAttachmentByDate.containsKey(dateKey))
                    dataAttachmentByDate.put(dateKey, new ArrayList<KRComment>());

                if (!dataDate.contains(dateKey))
                    dataDate.add(dateKey);

                dataAttachmentByDate.get(dateKey).add(comment);

                if(comment.getDate().getTime() < refDate.getTime())
                    refDate = comment.getDate();
            }
        }

        // Zero-padded year-month-day keys compare as strings in the same order as the days they
        // name, so the reversed compareTo puts the newest day first.
        Collections.sort(dataDate, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

        for (String date : dataDate) {
            // Within each day the newest comment comes first.
            Collections.sort(dataAttachmentByDate.get(date), new Comparator<KRComment>() {
                @Override
                public int compare(KRComment lhs, KRComment rhs) {
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });
        }

        // isFirstTime is true for the redraw done inside updateItems(int) and false once a page
        // has arrived; the count excludes the loader section.
        if(onAdapterListener != null)
            onAdapterListener.onLoad(isFirstTime, dataDate.size());

        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 builds the row holder that onBindViewHolder casts to and -2 the header holder that
        // onBindHeaderViewHolder casts to; any other view type gets null.
        switch (viewType) {
            case -1:
                return new KRGenericListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false));
            case -2:
                return new KRSectionDateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false));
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
        // The extra section after the last day holds the loader row.
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {
        // Each day section has one row per comment that day, and the trailing section has exactly
        // one, the loader. Example: two days with 3 and 1 comments give three sections with 3, 1
        // and 1 rows.
        return section < dataDate.size() ? dataAttachmentByDate.get(dataDate.get(section)).size() : 1;
    }

    // Bind Section
    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if (holder != null) {
            KRSectionDateViewHolder sectionViewHolder = (KRSectionDateViewHolder) holder;
            // The trailing loader section's header is hidden, so only its loader row shows.
            if (section < dataDate.size()) {
                sectionViewHolder.itemView.setVisibility(View.VISIBLE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // The key is parsed back into a Date for DateUtil; if parsing fails the raw
                    // key is shown instead.
                    Date realDate = simpleDateFormat.parse(dataDate.get(section));
                    sectionViewHolder.sectionTitle.setText(DateUtil.convertDateToShortPrettyString(activity, realDate));
                } catch (ParseException e) {
                    sectionViewHolder.sectionTitle.setText(dataDate.get(section));
                }
            } else {
                sectionViewHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if (holder != null) {
            KRGenericListViewHolder viewHolder = (KRGenericListViewHolder) holder;
            if (section < dataDate.size()) {

                // A new LastCommentView is built on every bind and handed to the reused holder.
                LastCommentView lastCommentView = new LastCommentView(activity);
                KRComment comment = dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition);
                lastCommentView.setComment(comment);
                // Accepting or rejecting rebuilds the sections from data without a fetch, so the
                // list follows each comment's current isValid state.
                lastCommentView.setOnActionListener(new LastCommentView.OnActionListener() {
                    @Override
                    public void onAccept() {
                        updateItems();
                    }

                    @Override
                    public void onReject() {
                        updateItems();
                    }
                });

                viewHolder.initWithView(lastCommentView);
            } else {
                // Kept so loadMore can toggle the spinner later; the spinner shows only while more
                // pages remain.
                loaderViewHolder = viewHolder;
                viewHolder.initWithLoader();
                if(!reloadMore) {
                    viewHolder.viewLoader.setVisibility(View.GONE);
                } else {
                    viewHolder.viewLoader.setVisibility(View.VISIBLE);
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
                // Assumes the RecyclerView uses VerticalMenuLayoutManager; any other manager fails
                // this cast.
                VerticalMenuLayoutManager layoutManager = (VerticalMenuLayoutManager) recyclerView.getLayoutManager();
                layoutManager.findFirstVisibleItemPosition();
                // The loader row is always the last adapter position, so lastVisiblePos reaching
                // getItemCount() - 1 means it is on screen.
                int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                getItemCount();
                // load the next page once the loader row becomes visible
                if (lastVisiblePos == getItemCount() - 1 && !isLoading && reloadMore) {
                    // Set before the request so scroll events during it do not start a second one.
                    // loadMore's handler clears it when the page arrives or fails.
                    isLoading = true;
                    loadMore();
                }
            }
        });
    }


    /**
     * Called after each rebuild with whether it is a first-load redraw and how many day sections
     * there are.
     */
    public static interface OnAdapterListener {
        public void onLoad(boolean isFirstTime, int countItems);
    }
}

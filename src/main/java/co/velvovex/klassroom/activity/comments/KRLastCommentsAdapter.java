/*
 * Shows a class's comments in a sectioned RecyclerView, one section per calendar day with the
 * newest day first, and one extra section after them that holds a single loader row. Outside code
 * fills the public data map; updateItems filters it by the selected tab, groups comments by their
 * yyyy-MM-dd date string, sorts both levels, reports the day count through OnAdapterListener and
 * refreshes the list. When scrolling makes the loader row the last visible position, loadMore
 * runs; it picks the comment filter for the tab and shows the loader. Accepting, rejecting or
 * translating a bound comment rebuilds the sections.
 */
package co.velvovex.klassroom.activity.comments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCommentFilter;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.LastCommentView;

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

public class KRLastCommentsAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    /**
     * Called at the end of each rebuild with the first-load flag and the number of day sections,
     * which is not the number of comments.
     */
    public interface OnAdapterListener {
        void onLoad(boolean isFirstTime, int count);
    }

    public KRKlass klass;
    public Activity activity;
    /**
     * 0 shows valid comments and uses the all filter; 1 shows invalid ones and uses the
     * unprocessed filter. In updateItems any other value matches no comment.
     */
    public int selectedIndex = 0;
    public KRCommentFilter type;
    /**
     * Holds the date of the oldest comment shown so far; updateItems only moves it earlier.
     */
    public Date refDate = new Date();
    /**
     * When false, the loader row is hidden and scrolling to the end no longer calls loadMore.
     */
    public boolean reloadMore = true;
    public boolean isLoading = false;
    public boolean isFirstTime = true;

    public OnAdapterListener onAdapterListener;

    public KRLastCommentsAdapter(final Activity activity, KRKlass klass) {
        this.activity = activity;
        this.klass = klass;
    }

    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    /**
     * Maps the selected tab to the filter kept in type. It shows the loader only if the loader row
     * has been bound at least once.
     */
    public void loadMore() {
        if (selectedIndex == 0) {
            type = KRCommentFilter.all;
        } else {
            type = KRCommentFilter.unprocessed;
        }
        if (loaderViewHolder != null) {
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holder of the trailing loader row, captured when that row is bound; it is null until then.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

    /**
     * Resets isFirstTime before rebuilding, so onLoad reports a first load, and refDate to now
     * after it, so the first page of the new tab starts from the newest comments.
     */
    public void updateItems(int index) {
        selectedIndex = index;
        isFirstTime = true;
        updateItems();
        refDate = new Date();
        loadMore();
    }

    /**
     * Rebuilds the day grouping from data for the current selectedIndex and leaves isFirstTime
     * unchanged, so a caller that wants a first-load report must set that flag first.
     */
    public void updateItems() {
        dataDate = new ArrayList<>();
        dataAttachmentByDate = new HashMap<>();

        // Comments dated at or after this moment are left out.
        Date now = new Date();
        for (KRComment comment : data.values()) {
            if ((selectedIndex == 0 && comment.isValid()) || (selectedIndex == 1 && !comment.isValid())) {
                if (comment.getDate().getTime() < now.getTime()) {
                    // The day key uses the device's default time zone. Its fixed-width,
                    // zero-padded form lets plain string comparison order keys by date.
                    DateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String dateString = shortFormat.format(comment.getDate());
                    if (!dataAttachmentByDate.containsKey(dateString)) {
                        dataAttachmentByDate.put(dateString, new ArrayList<KRComment>());
                    }
                    // dataDate holds each day once, so after sorting it gives the section order.
                    if (!dataDate.contains(dateString)) {
                        dataDate.add(dateString);
                    }
                    dataAttachmentByDate.get(dateString).add(comment);
                    // refDate only moves earlier, so after the loop it is the oldest shown comment
                    // date, or an older value it already held.
                    if (comment.getDate().getTime() < refDate.getTime()) {
                        refDate = comment.getDate();
                    }
                }
            }
        }

        // Sort item by date
        Collections.sort(dataDate, new Comparator<String>() {
            @Override
            public int compare(String t0, String t1) {
                // Reversed comparison puts the newest day first; a key ending in -10 sorts ahead
                // of one ending in -09.
                return t1.compareTo(t0);
            }
        });

        for (String date : dataDate) {
            // Within a day, comments run newest first by full timestamp.
            Collections.sort(dataAttachmentByDate.get(date), new Comparator<KRComment>() {
                @Override
                public int compare(KRComment t0, KRComment t1) {
                    return t1.getDate().compareTo(t0.getDate());
                }
            });
        }

        if (onAdapterListener != null) {
            // Reports days, not comments: a tab with comments on 3 days reports 3.
            onAdapterListener.onLoad(isFirstTime, dataDate.size());
        }

        notifyDataSetChanged();

    }

    /**
     * Day keys in display order, one per section.
     */
    public ArrayList<String> dataDate = new ArrayList<>();
    /**
     * The comments of each day key, sorted newest first by updateItems.
     */
    public HashMap<String, ArrayList<KRComment>> dataAttachmentByDate = new HashMap<>();
    /**
     * All known comments, filled by outside code. HashMap iteration order is unspecified, so
     * updateItems sorts the results afterwards.
     */
    public HashMap<String, KRComment> data = new HashMap<>();

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers use the date section row and items use the generic list row; the loader row is
        // an ordinary item inflated from the same layout.
        switch(viewType) {
            case VIEW_TYPE_HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                return new KRSectionDateViewHolder(headerView);
            case VIEW_TYPE_ITEM:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
                return new KRGenericListViewHolder(itemView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    @Override
    public int getSectionCount() {
        // One extra section after the days holds the loader. With 3 days there are 4 sections: 0
        // to 2 for the days and 3 for the loader.
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {
        if (section < dataDate.size()) {
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        } else {
            // The loader section has exactly one item.
            return 1;
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if (holder != null) {
            final KRSectionDateViewHolder sectionHolder = (KRSectionDateViewHolder) holder;
            // The header of the loader section is hidden, so no title appears above the loader.
            if (section < dataDate.size()) {
                sectionHolder.itemView.setVisibility(View.VISIBLE);
                DateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // The key is parsed back into a Date for the pretty label; if parsing fails,
                    // the raw key is shown instead.
                    Date date = shortFormat.parse(dataDate.get(section));
                    sectionHolder.sectionTitle.setText(DateUtil.convertDateToShortPrettyString(activity, date));
                } catch (ParseException e) {
                    sectionHolder.sectionTitle.setText(dataDate.get(section));
                }
            } else {
                sectionHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if (holder != null) {
            final KRGenericListViewHolder itemHolder = (KRGenericListViewHolder) holder;
            if (section < dataDate.size()) {
                // A new LastCommentView is built on every bind and handed to the holder.
                LastCommentView commentView = new LastCommentView(activity);
                commentView.setComment(dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition));
                // Each action rebuilds the sections from data for the same tab, leaving refDate
                // and isFirstTime as they are.
                commentView.setOnActionListener(new LastCommentView.OnActionListener() {
                    @Override
                    public void onAccept() {
                        updateItems();
                    }

                    @Override
                    public void onReject() {
                        updateItems();
                    }

                    @Override
                    public void onTranslate(KRComment comment) {
                        updateItems();
                    }
                });
                itemHolder.initWithView(commentView);
            } else {
                // Remembering the loader holder lets loadMore show it later; on every bind its
                // visibility follows reloadMore.
                loaderViewHolder = itemHolder;
                itemHolder.initWithLoader();
                if (!reloadMore) {
                    itemHolder.viewLoader.setVisibility(View.GONE);
                } else {
                    itemHolder.viewLoader.setVisibility(View.VISIBLE);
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


                // The cast requires the RecyclerView to use VerticalMenuLayoutManager, as the list
                // activity in this package sets it.
                VerticalMenuLayoutManager mLayoutManager = (VerticalMenuLayoutManager) recyclerView.getLayoutManager();
                final int firstItem = mLayoutManager.findFirstVisibleItemPosition();
                final int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                // This total counts headers and items, so its last position is the loader row.
                // With one day of 2 comments there are 2 headers plus 3 items, so the last
                // position is 4.
                int totalItemCount = getItemCount();

                if (lastVisiblePosition == totalItemCount - 1) {
                    // isLoading is set before the call, so later scroll events at the end skip it
                    // while it stays true.
                    if (!isLoading && reloadMore) {
                        isLoading = true;
                        loadMore();
                    }
                }



            }
        });

    }
}

/*
 * Pages backwards through a klass's document-filtered post history and groups each post's document
 * attachments into one section per day, newest day first. refDate is the paging cursor: it starts
 * at now, and each rebuild moves it to the oldest post date seen, so the next postHistory call
 * continues from there. The sections are one per day key plus a final one-row loader section.
 * Binding that loader row starts the next fetch while the last page reported more and no fetch is
 * running. After every rebuild onAdapterListener.onLoad receives isFirstTime and the number of day
 * sections.
 */
package co.velvovex.klassroom.activity.filterdocument;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.attachment.post.PostAttachmenSingletDocumentView;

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

public class KRDocumentListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    private Activity activity;
    private KRKlass klass;
    private HashMap<String, KRPost> posts = new HashMap<>();
    private int selectedIndex = 0;
    /**
     * Reset to now by updateItems(int) and moved earlier by updateItems() to the oldest post date;
     * loadMore passes it to postHistory.
     */
    public Date refDate = new Date();
    /**
     * Holds hasMore from the last page. While it is true, the loader row stays visible and
     * binding it fetches again.
     */
    private boolean reloadMore = true;
    /**
     * True while a postHistory request is in flight, so repeated binds of the loader row do not
     * start a second request.
     */
    private boolean isLoading = false;
    /**
     * True from a reset until the first page arrives; the activity uses it to hold back the empty
     * view.
     */
    private boolean isFirstTime = true;
    /**
     * Most recently bound loader row, kept so loadMore can show or hide its spinner.
     */
    public KRGenericListViewHolder loaderViewHolder = null;

    /**
     * Day keys in "yyyy-MM-dd" form, sorted newest first; index i is section i.
     */
    public ArrayList<String> dataDate = new ArrayList<>();
    public HashMap<String, ArrayList<KRAttachment>> dataAttachmentByDate = new HashMap<>();
    /**
     * Attachment id mapped to the id of its post; binding uses it to find the post in
     * klass.getPosts().
     */
    public HashMap<String, String> data = new HashMap<>();

    private OnAdapterListener onAdapterListener;

    public KRDocumentListAdapter(Activity activity, KRKlass klass) {
        this.activity = activity;
        this.klass = klass;
    }

    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    /**
     * Shows the spinner, then requests the next page of document posts using refDate.
     */
    public void loadMore() {
        final KRPostFilter filter = KRPostFilter.document;
        if (loaderViewHolder != null) {
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }
        klass.postHistory(filter, refDate, new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String, KRPost> models, Boolean hasMore) {
                // Clearing the flag lets the next bind of the loader row fetch again, but only
                // while hasMore is true.
                isLoading = false;
                reloadMore = hasMore;
                isFirstTime = false;

                if (loaderViewHolder != null) {
                    if (!hasMore) {
                        loaderViewHolder.viewLoader.setVisibility(View.GONE);
                    } else {
                        loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
                    }
                }
                // Merges the page into the posts already held, then rebuilds the sections.
                setPosts(models);
                updateItems();
            }
        });
    }

    /**
     * Restarts paging: refDate goes back to now and posts are cleared. isLoading is set first so
     * the loader bind caused by the empty rebuild does not start a second fetch alongside
     * loadMore.
     */
    public void updateItems(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.isFirstTime = true;
        this.refDate = new Date();
        this.isLoading = true;
        this.setPosts(null);

        this.updateItems();
        this.loadMore();
    }

    public void setPosts(HashMap<String, KRPost> models) {
        // Null empties the post map; otherwise posts are merged by id and a later copy replaces an
        // earlier one.
        if (models == null) {
            posts.clear();
        } else {
            for (KRPost post : models.values()) {
                posts.put(post.getId(), post);
            }
        }
    }

    public void updateItems() {

        // New collections are built on every call, so the whole grouping is recomputed from the
        // posts map each time.
        dataDate = new ArrayList<>();
        dataAttachmentByDate = new HashMap<>();
        data = new HashMap<>();

        Date currentDate = new Date();

        for (KRPost post : posts.values()) {

            // The cursor moves to the oldest post even if that post has no documents, so paging
            // still advances past pages without attachments.
            if (post.getDate().getTime() < refDate.getTime()) {
                refDate = post.getDate();
            }

            // Posts dated in the future and posts without documents add no section.
            if (post.getDate().getTime() < currentDate.getTime() && post.getDocuments().size() > 0) {
                for (KRAttachment attachment : post.getDocuments()) {
                    // An attachment without a URL is skipped and creates no day key.
                    if(TextUtil.isNullOrEmpty(attachment.getUrl())){
                        continue;
                    }
                    // The key is the post's calendar day in the default time zone; several posts
                    // on the same day share one section.
                    String key = new SimpleDateFormat("yyyy-MM-dd").format(post.getDate());
                    if (!dataAttachmentByDate.containsKey(key)) {
                        dataAttachmentByDate.put(key, new ArrayList<KRAttachment>());
                    }

                    if (!dataDate.contains(key)) {
                        dataDate.add(key);
                    }

                    dataAttachmentByDate.get(key).add(attachment);
                    data.put(attachment.getId(), post.getId());

                    if (post.getDate().getTime() < refDate.getTime()) {
                        refDate = post.getDate();
                    }
                }
            }
        }

        // Fixed-width year-month-day keys sort as strings in date order; comparing date2 to date1
        // puts the newest day first.
        Collections.sort(dataDate, new Comparator<String>() {
            @Override
            public int compare(String date1, String date2) {
                return date2.compareTo(date1);
            }
        });

        if (onAdapterListener != null) {
            // The count is the number of day sections, not of attachments.
            onAdapterListener.onLoad(isFirstTime, dataDate.size());
        }

        notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ///////////  Override : Base Actions Method
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Date headers use the section-date row; attachment rows and the loader row both use the
        // generic list row.
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                return new KRSectionDateViewHolder(view);
            }
            case VIEW_TYPE_ITEM: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
                return new KRGenericListViewHolder(view);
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
        // One more section than there are days, holding the loader. For example, 3 day keys give
        // sections 0 to 3, and section 3 is the loader.
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {
        // Any section past the day keys has exactly one item, the loader row.
        if (section < dataDate.size()) {
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        }
        return 1;
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        if (holder != null) {
            KRSectionDateViewHolder viewHolder = (KRSectionDateViewHolder) holder;
            if (section < dataDate.size()) {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                Date sectionDate;
                try {
                    // The key is parsed back to a Date for the short pretty label; if parsing
                    // fails, the raw key is shown.
                    sectionDate = fmt.parse(dataDate.get(section));
                    viewHolder.sectionTitle.setText(DateUtil.convertDateToShortPrettyString(activity, sectionDate));
                } catch (ParseException e) {
                    viewHolder.sectionTitle.setText(dataDate.get(section));
                }
            } else {
                // The loader section gets no visible header.
                viewHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        if (holder != null) {
            KRGenericListViewHolder viewHolder = (KRGenericListViewHolder) holder;
            if (section < dataDate.size()) {

                KRAttachment attachment = dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition);
                // A new document view is built on every bind and handed to the recycled holder.
                PostAttachmenSingletDocumentView view = new PostAttachmenSingletDocumentView(activity);
                // The post is looked up in the klass's own post map through the attachment-to-post
                // mapping, not in this adapter's posts.
                KRPost attachmentPost = klass.getPosts().get(data.get(attachment.getId()));
                view.setAttachment(attachment, attachmentPost);

                viewHolder.initWithView(view);

            } else {
                // Remembered so the next loadMore response can toggle this row's spinner.
                loaderViewHolder = viewHolder;
                viewHolder.initWithLoader();
                if (!reloadMore) {
                    viewHolder.viewLoader.setVisibility(View.GONE);
                } else {
                    // Binding the loader row is what drives paging: it fetches when the last page
                    // reported more and no request is in flight.
                    if (!isLoading && reloadMore) {
                        isLoading = true;
                        loadMore();
                    }
                    viewHolder.viewLoader.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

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

                // The cast requires the RecyclerView to use VerticalMenuLayoutManager; any other
                // layout manager throws ClassCastException on the first scroll.
                VerticalMenuLayoutManager linearLayoutManager = (VerticalMenuLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPost = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPost = linearLayoutManager.findLastVisibleItemPosition();
                int itemCount = getItemCount();
                // Loading more is triggered from the loader row binding, not from scrolling
                if (lastVisibleItemPost == getItemCount() - 1) {
                    if (!isLoading && reloadMore) {
                    }
                }
            }
        });
    }

    /**
     * Called after every rebuild of the sections, including the empty rebuild done by
     * updateItems(int).
     */
    public static interface OnAdapterListener {
        public void onLoad(boolean isFirstTime, int count);
    }
}

/*
 * Feeds a RecyclerView with a class's timeline: row 0 is a cover, row 1 an informational header,
 * then the filtered posts, then one trailing row that shows a loader, an empty state or a
 * first-post prompt. Pages come from klass.postHistory and are merged into a map keyed by post id;
 * updateItems filters that map by the selected menu, sorts it and swaps it into the bound list on
 * the next animation frame. refDate is the paging cursor, and loadGeneration lets onChange discard
 * answers to requests made for an earlier menu. Scrolling marks plain posts as viewed after a
 * one-second dwell and calls loadMore once the last row shows.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.viewholder.CoverViewHolder;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.FirstPostViewHolder;
import co.velvovex.klassroom.viewholder.KRInformationalViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;
import co.velvovex.klassroom.viewholder.PostViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRPostAdapter extends KRBaseTimelineAdapter {

    /**
     * Menu whose filter decides which cached posts are shown and which KRPostFilter loadMore
     * requests; it must be one of the entries in menu for loading to happen.
     */
    public KRPostMenu selectedMenu = KRPostMenu.post;

    /**
     * Row type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; only their distinctness matters.
     */
    private static final int VIEW_COVER = 0;
    private static final int VIEW_POST = 1;
    private static final int VIEW_LOADER = 2;
    private static final int VIEW_EMPTY = 4;
    private static final int VIEW_FIRST = 5;
    private static final int VIEW_INFORMATIONAL = 6;

    /**
     * Filtered, sorted posts actually bound to rows; the post at adapter position p is data.get(p
     * - 2). It is only replaced inside updateItems' animation callback, never mutated in place.
     */
    private ArrayList<KRPost> data = new ArrayList<>();
    /**
     * Paging cursor passed to postHistory. onChange resets it to now, and updateItems moves it to
     * the oldest shown post (the latest one for scheduled) so the next page continues from there.
     */
    public Date refDate = new Date();

    private boolean reloadMore = true;
    /**
     * Starts true so the scroll listener cannot start a second load before the constructor's first
     * request answers; it is set false in both callbacks.
     */
    private boolean isLoading = true;
    /**
     * Bumped by each onChange that starts a reload; loadMore captures it, and a callback whose
     * captured value differs is ignored, so a late page for an old menu never mixes into the new
     * one.
     */
    private int loadGeneration = 0;
    /**
     * True until a page has arrived for the current menu; while true an empty list shows the
     * loader row instead of the empty or first-post row.
     */
    private boolean isFirstTime = true;
    private boolean isPhotoRowVisible = true;

    /**
     * Single shared holders: onCreateViewHolder creates each once and returns the same instance
     * afterwards, and onChange and loadMore reach into loaderViewHolder to show or hide its
     * spinner.
     */
    public LoaderViewHolder loaderViewHolder = null;
    public EmptyPostViewHolder emptyPostViewHolder = null;
    public KRInformationalViewHolder informationalViewHolder = null;
    public FirstPostViewHolder firstPostViewHolder = null;

    private Context context;
    private RecyclerView mRecyclerView;

    /**
     * One pending view-marking timer per post, keyed by the post object; both maps are checked
     * before scheduling so a post gets at most one timer at a time, and the runnable removes both
     * entries when it fires.
     */
    HashMap<KRPost, Handler> handlerViewCache = new HashMap<>();
    HashMap<KRPost, Runnable> runnableViewCache = new HashMap<>();

    /**
     * Every post fetched for the current menu since the last reset, keyed by post id; updateItems
     * derives data from it.
     */
    private HashMap<String, KRPost> posts = new HashMap<>();

    /**
     * initMenus must run before loadMore, because loadMore only fetches when selectedMenu (post by
     * default) is in the menu list.
     */
    public KRPostAdapter(Context context, KRKlass klass) {
        super(klass);
        this.context = context;
        this.initMenus();
        this.loadMore();
    }

    /**
     * Builds the menu list that setKlass, onChange, loadMore and the scroll listener check with
     * contains. Admins, owners and moderators get the scheduled entry; every other member gets the
     * same list without it.
     */
    private void initMenus() {
        if(klass.isAdmin()||klass.isOwner()||klass.isModerator()){
            if(klass.getMember().getType()==KRMemberType.parentrelative || klass.getMember().getType()==KRMemberType.parentrelative){
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.post,
                        KRPostMenu.scheduled,
                        KRPostMenu.pin,
                        KRPostMenu.favorite,
                        KRPostMenu.event,
                        KRPostMenu.photo,
                        KRPostMenu.video,
                        KRPostMenu.document,
                        KRPostMenu.audio,
                        KRPostMenu.list,
                        KRPostMenu.poll,
                        KRPostMenu.location
                ));
            }else{
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.post,
                        KRPostMenu.scheduled,
                        KRPostMenu.pin,
                        KRPostMenu.favorite,
                        KRPostMenu.event,
                        KRPostMenu.photo,
                        KRPostMenu.video,
                        KRPostMenu.document,
                        KRPostMenu.audio,
                        KRPostMenu.list,
                        KRPostMenu.poll,
                        KRPostMenu.location
                ));
            }

        }else{
            if(klass.getMember().getType()==KRMemberType.parentrelative || klass.getMember().getType()==KRMemberType.parentrelative) {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.post,
                        KRPostMenu.pin,
                        KRPostMenu.favorite,
                        KRPostMenu.event,
                        KRPostMenu.photo,
                        KRPostMenu.video,
                        KRPostMenu.document,
                        KRPostMenu.audio,
                        KRPostMenu.list,
                        KRPostMenu.poll,
                        KRPostMenu.location
                ));
            }else{
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.post,
                        KRPostMenu.pin,
                        KRPostMenu.favorite,
                        KRPostMenu.event,
                        KRPostMenu.photo,
                        KRPostMenu.video,
                        KRPostMenu.document,
                        KRPostMenu.audio,
                        KRPostMenu.list,
                        KRPostMenu.poll,
                        KRPostMenu.location
                ));
            }

        }
    }

    /**
     * Merges a page into the cache: a post whose id is already present is replaced by the new copy
     * and all others are kept, so pages accumulate. Passing null is the reset path used by
     * onChange.
     */
    public void setPosts(HashMap<String, KRPost> posts) {
        if (posts == null) {
            this.posts.clear();
            return;
        }
        for (KRPost p : posts.values()) {
            this.posts.put(p.getId(), p);
        }
    }

    @Override
    public void setKlass(KRPostMenu menu, boolean force, KRKlass klass) {
        if(onNewMenuSelectListener != null)
            onNewMenuSelectListener.onNewMenuSelected(selectedMenu, null);

        if(((this.klass != null && klass != null && this.klass.getId().equalsIgnoreCase(klass.getId()) == false) ||  force) && this.menu.contains(menu)) {
            selectedMenu = menu;
            super.setKlass(menu, force, klass);
            // The new class may grant a different role, so the list is rebuilt and a menu it no
            // longer allows (scheduled for a non-moderator, say) falls back to post.
            this.initMenus();
            if (!this.menu.contains(selectedMenu)) {
                selectedMenu = KRPostMenu.post;
            }
            if (coverViewHolder != null) {
                coverViewHolder.cleanSpinners(selectedMenu == null ? KRPostMenu.post : selectedMenu);
                coverViewHolder.initWithKlassPost(this.klass);
            }

            // Forced so the reload happens even when the menu did not change.
            onChange(selectedMenu, null, true );

        }
    }
    public HashMap<String, KRPost> getPosts() {
        return posts;
    }

    @Override
    public void updateItems() {
        // Tolerance of 30 seconds: a post dated up to 30 s in the future still counts as
        // published, and a scheduled post must be at least 30 s ahead to count as scheduled.
        // Example: now 12:00:00 gives dateCheck 12:00:30.
        final Date current = new Date();
        long dateCheck = current.getTime() + (1000 * 30);
        ArrayList<KRPost> sort = new ArrayList<>();

        // Each case keeps the posts that match its menu and lowers refDate to the oldest kept
        // date, so with refDate at 11:00 and kept posts at 10:00 and 09:00 the cursor ends at
        // 09:00 for the next page.
        for (KRPost p : posts.values()) {
            switch (selectedMenu) {
                case pin:
                    if (p.isPinned() && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;

                case scheduled:
                    // Scheduled posts are kept by their scheduled time; a moderator sees only
                    // posts whose user id matches the signed-in user, other allowed roles see all.
                    // The cursor here moves forward to the latest date instead of back.
                    if (p.getScheduledAt() != null && p.getScheduledAt().getTime() >= dateCheck){
                        if(klass.isModerator()){
                            if(p.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId())){
                                sort.add(p);
                            }
                        }else{
                            sort.add(p);
                        }

                        if (p.getDate().getTime() >= refDate.getTime())
                            refDate = p.getDate();
                    }
                    break;
                case favorite:
                    if (p.isFavorite() && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case post:
                    if (p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case audio:
                    if (p.getAudios().size() > 0 && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case photo:
                    if (p.getImages().size() > 0 && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case video:
                    if (p.getVideos().size() > 0 && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case document:
                    if (p.getDocuments().size() > 0 && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case event:
                    if (p.getEvent() != null && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case location:
                    if (p.getLocation() != null && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case list:
                    if (p.getChecklist() != null && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;
                case poll:
                    if (p.getPoll() != null && p.getDate().getTime() <= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;

                case klassbook:
                    if(p.getKlassbook() != null && p.getDate().getTime() >= dateCheck) {
                        sort.add(p);
                        if (p.getDate().getTime() <= refDate.getTime()) {
                            refDate = p.getDate();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Scheduled posts run oldest first so the next to publish leads; every other menu shows
        // newest first, which is the order onBindViewHolder relies on when it treats data.get(0)
        // as the newest post.
        if (selectedMenu == KRPostMenu.scheduled) {
            Collections.sort(sort, new Comparator<KRPost>() {
                @Override
                public int compare(KRPost p1, KRPost p2) {
                    return p1.getDate().compareTo(p2.getDate());
                }
            });
        } else {
            Collections.sort(sort, new Comparator<KRPost>() {
                @Override
                public int compare(KRPost p1, KRPost p2) {
                    return p2.getDate().compareTo(p1.getDate());
                }
            });
        }
        // The list swap and notify are posted to the next animation frame so the data change does
        // not happen in the middle of a layout or scroll pass. Before the adapter is attached
        // nothing is swapped, so data keeps its old contents.
        if (mRecyclerView != null) {
            mRecyclerView.postOnAnimation(() -> {
                data = sort;
                notifyDataSetChanged();
            });
        }
    }


    @Override
    public  ArrayList getItems() {
        return data;
    }

    @Override
    public  void updateItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void updateItem(KRPost item) {
        // Looks the post up by indexOf, which depends on KRPost equality; a post not in the bound
        // list is ignored.
        int position = this.data.indexOf(item);
        if (position < 0) return;
        // posts start after the cover and informational rows
        this.updateItem(position + 2);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                // The cast assumes the list uses VerticalMenuLayoutManager.
                VerticalMenuLayoutManager lm = (VerticalMenuLayoutManager)mRecyclerView.getLayoutManager();
                int firstVisibleItem = lm.findFirstVisibleItemPosition();
                int lastVisibleItem = lm.findLastVisibleItemPosition();

                if (menu.contains(selectedMenu)) {
                    for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                        // Only post rows qualify: index 0 (cover) and 1 (informational) are
                        // skipped, and so is the last row, the loader. With 3 posts the count is
                        // 6, so i runs over 2..4 and maps to data indices 0..2.
                        if (data.size() > 0 && i > 1 && i < getItemCount() - 1) {
                            final KRPost post = data.get(i - 2);

                            // Only unviewed posts with no video, audio or document and no
                            // signature or reply requirement are marked by scrolling, and only if
                            // no timer is pending for them.
                            if ((post.isViewed() == false && post.getVideos().size() == 0 && post.getAudios().size() == 0 && post.getDocuments().size() == 0 && post.isRequireSignature() == false &&  post.isRequireReply() == false) && handlerViewCache.containsKey(post) == false && runnableViewCache.containsKey(post) == false) {
                                Handler handler = new Handler();
                                int finalI = i;
                                Runnable r = new Runnable() {
                                    public void run() {
                                        VerticalMenuLayoutManager lm = (VerticalMenuLayoutManager)mRecyclerView.getLayoutManager();
                                        int firstVisibleItem = lm.findFirstVisibleItemPosition();
                                        int lastVisibleItem = lm.findLastVisibleItemPosition();
                                        // After the one-second delay the stored position is
                                        // checked against the current visible range, so a post
                                        // scrolled away in the meantime is not marked; the cache
                                        // entries are cleared either way so it can be retried
                                        // later.
                                        if (finalI <= lastVisibleItem && finalI >= firstVisibleItem) {
                                            post.view(null);
                                        }
                                        handlerViewCache.remove(post);
                                        runnableViewCache.remove(post);
                                    }
                                };
                                handlerViewCache.put(post, handler);
                                runnableViewCache.put(post, r);
                                handler.postDelayed(r, 1000);
                            }
                        }
                    }
                }

                //last post reached
                if (lastVisibleItem == getItemCount() - 1 && isLoading == false) {
                    isLoading = true;
                    loadMore();
                }

            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return VIEW_COVER;
        }else if(data.size() != 0 &&  position == 1){
            return VIEW_INFORMATIONAL;
        }else if(data.size() != 0 &&  position <= data.size() + 1){
            return VIEW_POST;
        }else if(data.size() == 0 && isFirstTime == false){
            if(selectedMenu == KRPostMenu.post)
                return VIEW_FIRST;
            else
                return VIEW_EMPTY;
        }else{
            return VIEW_LOADER;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every type except VIEW_POST returns one cached holder; if it already exists the view
        // just inflated is discarded.
        switch (viewType) {
            case VIEW_COVER:
                View coverView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_klassdeatails_post_cover, parent, false);
                if (coverViewHolder == null) {
                    coverViewHolder = new CoverViewHolder(coverView, klass, selectedMenu);
                }
                return coverViewHolder;
            case VIEW_POST:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_container, parent, false);
                return new PostViewHolder(view, this, true);
            case VIEW_LOADER:
                View loaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progressbar, parent, false);
                if (loaderViewHolder == null) {
                    loaderViewHolder = new LoaderViewHolder(loaderView);
                }
                return loaderViewHolder;
            case VIEW_EMPTY:
                View viewEmpty = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_empty, parent, false);
                if (emptyPostViewHolder == null) {
                    emptyPostViewHolder = new EmptyPostViewHolder(viewEmpty);
                }
                return emptyPostViewHolder;
            case VIEW_FIRST:
                View viewfp = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_first, parent, false);
                if (firstPostViewHolder == null) {
                    firstPostViewHolder = new FirstPostViewHolder(viewfp);
                }
                return firstPostViewHolder;
            case VIEW_INFORMATIONAL:
                View viewinf = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_informational, parent, false);
                if (informationalViewHolder == null) {
                    informationalViewHolder = new KRInformationalViewHolder(viewinf, this);
                }
                // The listener is reattached each time the informational row is created so an
                // update from it rebuilds the list through updateItems.
                informationalViewHolder.setOnUpdateListener(new KRInformationalViewHolder.OnUpdateListener() {
                    @Override
                    public void onUpdate() {
                        updateItems();
                    }
                });
                return informationalViewHolder;
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        if (data.size() == 0) {
            return 2;
        }
        return data.size() + 3;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_COVER:
                CoverViewHolder coverView = (CoverViewHolder) holder;
                coverView.initWithKlassPost(klass);
                break;
            case VIEW_POST:
                if (data.get(position - 2) instanceof KRPost) {
                    PostViewHolder vh = (PostViewHolder) holder;
                    KRPost criteriaPOst = data.get(position - 2);
                    KRPost firstPost = data.get(0);
                    boolean isEditable = false;

                    // Edit rights come from the client's lock level. Level 1 allows posts newer
                    // than the first bound post minus lockLevelHistory days: with 2 days the
                    // window is 2 × 86,400,000 = 172,800,000 ms, so if the first post is on day 10
                    // everything after day 8 is editable. Level 2 allows all; any other level
                    // allows only the row at position 2, the first post.
                    switch(KRClient.getInstance().getLockLevel()) {
                        case 1:
                            isEditable = criteriaPOst.getDate().getTime() > (firstPost.getDate().getTime() - (KRClient.getInstance().getLockLevelHistory() * 24 * 60 * 60 * 1000 ) );
                            break;

                        case 2:
                            isEditable = true;
                            break;

                        default:
                            if(position == 2) {
                                isEditable = true;
                            }
                            break;
                    }

                    vh.initWithPost(criteriaPOst, isEditable);
                }
                break;

            case VIEW_FIRST:
                FirstPostViewHolder fh = (FirstPostViewHolder) holder;
                fh.initWithKlass(this.klass);
                break;
            case VIEW_EMPTY:
                EmptyPostViewHolder eh = (EmptyPostViewHolder) holder;
                eh.initWithMenu(selectedMenu);
                break;
            case VIEW_INFORMATIONAL:
                KRInformationalViewHolder kh = (KRInformationalViewHolder) holder;
                kh.initWithKlass(klass);
                break;
        }

    }



    @Override
    public void onChange(KRPostMenu menu, String extra, boolean force) {
        if (selectedMenu != menu || force) {
            if (this.menu.contains(menu)) {
                isLoading = true;
                // Incrementing before the new request invalidates any request already in flight
                // for the old menu.
                loadGeneration++;
                selectedMenu = menu;
                refDate = new Date();
                // The class's own post cache and this adapter's map are both cleared, and
                // isFirstTime is restored so the trailing row shows the loader until the first
                // page lands.
                klass.resetPosts();
                setPosts(null);
                isFirstTime = true;
                if (loaderViewHolder != null) {
                    if (loaderViewHolder.itemLoader != null)
                        loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                }
                // A forced change rebuilds the list at once from the now empty map, clearing the
                // old posts from the screen before the fetch completes.
                if (force) {
                    updateItems();
                }
                loadMore();
            }
            if (onNewMenuSelectListener != null) {
                onNewMenuSelectListener.onNewMenuSelected(menu, extra);
            }
        }
    }

    public void loadMore() {
        // Translates the menu into the server filter; the list menu maps to checklist and the post
        // menu to all, as does any menu without its own case.
        if (menu.contains(selectedMenu)) {
            KRPostFilter postFilter;
            switch (selectedMenu) {
                case pin:
                    postFilter = KRPostFilter.pin;
                    break;
                case scheduled:
                    postFilter = KRPostFilter.scheduled;
                    break;
                case favorite:
                    postFilter = KRPostFilter.favorite;
                    break;
                case post:
                    postFilter = KRPostFilter.all;
                    break;
                case audio:
                    postFilter = KRPostFilter.audio;
                    break;
                case photo:
                    postFilter = KRPostFilter.photo;
                    break;
                case video:
                    postFilter = KRPostFilter.video;
                    break;
                case document:
                    postFilter = KRPostFilter.document;
                    break;
                case event:
                    postFilter = KRPostFilter.event;
                    break;
                case location:
                    postFilter = KRPostFilter.location;
                    break;
                case list:
                    postFilter = KRPostFilter.checklist;
                    break;
                case poll:
                    postFilter = KRPostFilter.poll;
                    break;
                case homework:
                    postFilter = KRPostFilter.homework;
                    break;
                default:
                    postFilter = KRPostFilter.all;
                    break;
            }

            // Captured before the request so the callbacks can tell whether onChange started a
            // newer load meanwhile.
            final int generation = loadGeneration;
            klass.postHistory(postFilter, refDate, new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {
                @Override
                public void onSuccess(HashMap<String, KRPost> posts, Boolean hasMore) {
                    if (generation != loadGeneration)
                        return;

                    isLoading = false;
                    // Records whether the server reports more pages; the spinner visibility just
                    // below follows the same flag.
                    reloadMore = hasMore;
                    isFirstTime = false;
                    if (loaderViewHolder != null) {
                        // The loader stays visible only while hasMore is true.
                        if (hasMore == false) {
                            loaderViewHolder.itemLoader.setVisibility(View.GONE);
                        } else
                            loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                    }
                    //onAdapterLoadedListener callBack
                    if(onAdapterLoadedListener != null) {
                        onAdapterLoadedListener.onAdapterLoaded();
                    }
                    // The page is merged before updateItems so the rebuilt list includes it; the
                    // class's unread count is then reset to 0.
                    setPosts(posts);
                    updateItems();

                    klass.setUnreadPosts(0);
                }

                @Override
                public void onError(KRException error) {
                    // A stale error is ignored too. On a current error only isLoading is cleared,
                    // so scrolling to the end can retry; isFirstTime is left as it was, so a
                    // failed first load keeps showing the loader.
                    if (generation != loadGeneration)
                        return;
                    isLoading = false;

                    //onAdapterLoadedListener callBack
                    if(onAdapterLoadedListener != null) {
                        onAdapterLoadedListener.onAdapterLoaded();
                    }
                }
            });
        }
    }


    @Override
    public void onAppEvent(KRAppEvent event , HashMap<String, Object> objects) {
        if(event == KRAppEvent.timeline_change_menu_post) {
            KRPostMenu menu = (KRPostMenu)objects.get("selectedMenu");
            if (coverViewHolder != null) {
                setKlass(menu == null ? KRPostMenu.post : menu, false, KRClient.getInstance().getKlasses().get((String)objects.get("klassID")));
            }
        }

        if(event == KRAppEvent.timeline_load_post) {
            KRPostMenu menu = (KRPostMenu)objects.get("selectedMenu");
            onChange(menu == null ? KRPostMenu.post : menu, null, true );
        }

        super.onAppEvent(event, objects);
    }
}

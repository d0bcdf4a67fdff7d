/*
 * Shows a class's posts on an album screen as a RecyclerView list, loading them page by page from
 * the class's post history. Each successful page is merged into posts by setPosts. updateItems
 * then copies posts not yet shown into data, sorts them newest first and notifies the view. The
 * list always ends with one extra row, either a loader or an empty placeholder. Scrolling marks
 * visible posts as viewed after a delay and requests the next page when that last row appears. In
 * select mode, taps change a post's album id.
 */
package co.velvovex.klassroom.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;
import co.velvovex.klassroom.viewholder.PostViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class KRKlassAlbumDetailsAdapter extends ListContainerAdapter {

    /**
     * Row types returned by getItemViewType; the loader and empty types each map to a single
     * cached holder.
     */
    private static final int VIEW_POST = 1;
    private static final int VIEW_LOADER = 2;
    private static final int VIEW_EMPTY = 3;

    //Oldest loaded post date, used to request the next page of history
    public Date refDate = new Date();

    public LoaderViewHolder loaderViewHolder = null;
    private EmptyPostViewHolder emptyPostViewHolder = null;

    //pending delayed "viewed" marks per post
    private HashMap<KRPost, Handler> handlerViewCache = new HashMap<>();
    /**
     * Paired with handlerViewCache by post; both maps are checked before scheduling, so a post has
     * at most one pending mark, and both entries are removed when the mark runs.
     */
    private HashMap<KRPost, Runnable> runnableViewCache = new HashMap<>();
    /**
     * Only the posts currently shown, kept sorted newest first; posts holds everything loaded
     * since the last clear.
     */
    private ArrayList<KRObject> data = new ArrayList<>();

    private KRKlass klass;
    private final KRKlassAlbum album;
    private RecyclerView mRecyclerView;
    private OnAdapterEvantListener adapterEventListener;

    /**
     * selectedPosts drives what select-mode rows show as picked; selectedPostsOld records which
     * posts were already in this album when loaded, and that changes what a tap does.
     */
    private HashSet<KRPost> selectedPosts = new HashSet<>();
    private HashSet<KRPost> selectedPostsOld = new HashSet<>();
    private HashMap<String, KRPost> posts = new HashMap<>();

    /**
     * isLoading starts true, so scrolling cannot start a request before the first load returns;
     * reloadMore follows the server's hasMore; isFirstTime keeps the loader row, not the empty
     * row, until a load succeeds.
     */
    private boolean reloadMore = true;
    private boolean isLoading = true;
    private boolean isFirstTime = true;

    private KRPostFilter filter = KRPostFilter.all;
    private boolean isInSelectMode = false;

    public KRKlassAlbumDetailsAdapter(KRKlass klass, KRKlassAlbum album){
        super();

        this.klass = klass;
        this.album = album;
    }

    @Override
    public ArrayList getItems() {
        return this.data;
    }

    @Override
    public void updateItem(int position) {
        this.notifyItemChanged(position);
    }

    @Override
    public void updateItem(final KRPost post) {
        // indexOf relies on KRPost equality; if that finds nothing, the loop below falls back to
        // matching ids, ignoring case.
        int pos = this.data.indexOf(post);

        if (pos >= 0){
            this.updateItem(pos);
            // The class's post cache is refreshed only for ids it already holds, never extended.
            if(this.klass.getPosts().containsKey(post.getId()))
                this.klass.getPosts().put(post.getId(), post);
        } else{
            for (int i = 0; i < this.data.size(); i++){
                if(this.data.get(i).getId().equalsIgnoreCase(post.getId())) {
                    // The row takes the class's cached copy for that id, not the post passed in.
                    this.data.set(i, this.klass.getPosts().get(post.getId()));
                    this.updateItem(i);
                }
            }
        }
    }

    public void setPosts(HashMap<String, KRPost> posts){
        // null empties the map; otherwise posts are merged by id, so earlier pages stay and a post
        // loaded twice keeps its latest copy.
        if(posts == null){
            this.posts.clear();
        } else {
            for (KRPost post : posts.values()) {
                this.posts.put(post.getId(), post);
            }
        }
    }

    public HashMap<String, KRPost> getPosts(){
        return this.posts;
    }

    @Override
    public void updateItems() {
        Date currDate = new Date();
        // Posts dated more than 30 seconds ahead are left out of the list, but they stay in posts
        // and are checked again on each call.
        currDate = new Date(currDate.getTime() + 30000L);

        for (KRPost post : this.posts.values()) {
            if (post.getDate().getTime() <= currDate.getTime() && !this.data.contains(post)) {
                this.data.add(post);

                // Posts already in this album start out selected and count as originally attached
                // for the toggle logic below.
                if(!TextUtil.isNullOrEmpty(post.getAlbumID()) && post.getAlbumID().equalsIgnoreCase(album.getId())){
                    this.selectedPosts.add(post);
                    this.selectedPostsOld.add(post);
                }

                // refDate moves back to the oldest post added, so the next loadMore asks for
                // history before it.
                if (post.getDate().getTime() <= this.refDate.getTime()) {
                    this.refDate = post.getDate();
                }
            }
        }

        // The parameters are swapped against the usual order, which makes the sort newest first:
        // for A dated 10 and B dated 20, compare(A, B) compares B to A, returns a positive value
        // and puts B before A.
        Collections.sort(this.data, new Comparator<KRObject>() {
            @Override
            public int compare(KRObject data2, KRObject data1) {

                KRPost post1 = (KRPost) data1;
                KRPost post2 = (KRPost) data2;

                return post1.getDate().compareTo(post2.getDate());
            }
        });

        if(this.adapterEventListener != null){
            this.adapterEventListener.onEmptyAdapter(this.data.isEmpty());
            this.adapterEventListener.onPostSelected();
        }

        notifyDataSetChanged();
    }

    public void deleteItem(final KRPost objPost) {

        int pos = this.data.indexOf(objPost);
        if (pos != -1) {
            // Only the shown list changes; the post stays in posts, so the next updateItems adds
            // it back.
            this.data.remove(objPost);
            this.notifyItemRemoved(pos);
        }

    }

    @Override
    public int getItemCount() {
        // Both branches give size + 1; the extra last row is the loader or the empty placeholder.
        return (this.data.size() == 0)? 1 : this.data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 posts, positions 0 to 2 are posts and 3 is the loader; with no posts, position 0
        // is the loader while isFirstTime is true and the empty row after that.
        if ((this.data.size() != 0) && (position < this.data.size())){
            return VIEW_POST;
        } else if(this.data.size() == 0 && !this.isFirstTime){
            return VIEW_EMPTY;
        } else {
            return VIEW_LOADER;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView mRecyclerView) {
        super.onAttachedToRecyclerView(mRecyclerView);

        this.mRecyclerView  = mRecyclerView;

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast requires the RecyclerView to use VerticalMenuLayoutManager.
                VerticalMenuLayoutManager vlm = (VerticalMenuLayoutManager) KRKlassAlbumDetailsAdapter.this.mRecyclerView.getLayoutManager();

                int firstVisibleItem = vlm.findFirstVisibleItemPosition();
                int lastVisibleItem = vlm.findLastVisibleItemPosition();

                for (int i = firstVisibleItem; i <= lastVisibleItem; i++){

                    // Limits the loop to indexes inside data, which skips the trailing row.
                    if (KRKlassAlbumDetailsAdapter.this.data.size() > 0 && i >= 0 && i < KRKlassAlbumDetailsAdapter.this.getItemCount()-1){
                        final KRPost post = (KRPost) KRKlassAlbumDetailsAdapter.this.data.get(i);

                        // Only unviewed posts without videos or audio are marked automatically.
                        if(!post.isViewed()  && post.getVideos().size() == 0 && post.getAudios().size() == 0){

                            if(!handlerViewCache.containsKey(post) && !runnableViewCache.containsKey(post)){
                                // A no-argument Handler posts to the looper of the thread running
                                // the scroll callback, so the mark runs there about a second
                                // later.
                                final Handler handler = new Handler();
                                final int finalI = i;
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        VerticalMenuLayoutManager vlm = (VerticalMenuLayoutManager) KRKlassAlbumDetailsAdapter.this.mRecyclerView.getLayoutManager();

                                        int firstVisibleItem = vlm.findFirstVisibleItemPosition();
                                        int lastVisibleItem = vlm.findLastVisibleItemPosition();

                                        // The visibility check uses the index saved at scheduling
                                        // time, while the post marked is the one captured then.
                                        if (finalI <= lastVisibleItem && finalI >= firstVisibleItem){
                                            post.view(null);
                                        }

                                        // Clearing both entries lets the post be scheduled again
                                        // on a later scroll if it is still unviewed.
                                        handlerViewCache.remove(post);
                                        runnableViewCache.remove(post);
                                    }
                                };

                                handlerViewCache.put(post, handler);
                                runnableViewCache.put(post, runnable);
                                handler.postDelayed(runnable, 1000);
                            }

                        }
                    }

                }
                // Fires once per approach to the end: isLoading is set before the request and
                // cleared only by its callback.
                if((lastVisibleItem == KRKlassAlbumDetailsAdapter.this.getItemCount()-1) && !KRKlassAlbumDetailsAdapter.this.isLoading && KRKlassAlbumDetailsAdapter.this.reloadMore){
                    KRKlassAlbumDetailsAdapter.this.isLoading = true;
                    loadMore(KRKlassAlbumDetailsAdapter.this.isInSelectMode ? "" : KRKlassAlbumDetailsAdapter.this.album.getId());
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_POST:

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_container, parent, false);
                viewHolder = new PostViewHolder(v, this, true);

                break;
            case VIEW_LOADER:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progressbar, parent, false);
                // Only the first loader and empty holders are kept; later calls return the cached
                // holder, which is the one loadMore shows or hides.
                if (this.loaderViewHolder == null) { this.loaderViewHolder = new LoaderViewHolder(v); }
                viewHolder = this.loaderViewHolder;

                break;

            case VIEW_EMPTY:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_empty, parent, false);
                if (this.emptyPostViewHolder == null) { this.emptyPostViewHolder = new EmptyPostViewHolder(v); }
                viewHolder = this.emptyPostViewHolder;

                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case VIEW_POST:

                if (this.data.get(position) instanceof KRPost){
                    KRPost post = (KRPost) this.data.get(position);
                    PostViewHolder viewHolder = (PostViewHolder) holder;

                    viewHolder.initWithPost(post, true);
                    viewHolder.setSelectable(this.isInSelectMode);
                    // A post shows as picked only while it is in selectedPosts and still has an
                    // album id.
                    viewHolder.setSelected(this.selectedPosts.contains(post) && !TextUtil.isNullOrEmpty(post.getAlbumID()));
                    viewHolder.setSelectListener(() -> {
                        // For a post that was in the album when loaded, a tap switches its album
                        // id between this album and empty, and the post stays in selectedPosts. A
                        // post picked on this screen is dropped from selectedPosts. An unpicked
                        // post gets this album's id and is added.
                        if(this.selectedPosts.contains(post)){
                            if(this.selectedPostsOld.contains(post)){
                                if(TextUtil.isNullOrEmpty(post.getAlbumID())){
                                    post.setAlbumID(this.album.getId());
                                } else {
                                    post.setAlbumID("");
                                }
                            } else {
                                this.selectedPosts.remove(post);
                            }
                        } else {
                            post.setAlbumID(this.album.getId());
                            this.selectedPosts.add(post);
                        }

                        if(this.adapterEventListener != null){
                            this.adapterEventListener.onPostSelected();
                        }
                    });
                }
                break;
            case VIEW_EMPTY:
                // Relies on onCreateViewHolder having cached emptyPostViewHolder for this type.
                emptyPostViewHolder.initWithMenu(KRPostMenu.albums);
                break;
            case VIEW_LOADER:

                break;

        }

    }

    public void showPosts(boolean isFirstTime, String albumId) {
        this.isLoading = true;
        // History restarts from now; updateItems moves refDate back as older posts arrive.
        this.refDate = new Date();
        this.isFirstTime = isFirstTime;

        if(this.loaderViewHolder != null && this.loaderViewHolder.itemLoader != null){
            this.loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
        }
        loadMore(albumId);
    }

    public void loadMore(String albumId) {
        this.klass.postHistory(this.filter, albumId, this.refDate, new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String, KRPost> posts, Boolean hasMore) {

                KRKlassAlbumDetailsAdapter.this.isLoading = false;
                // A false hasMore stops scroll-triggered paging and hides the loader spinner.
                KRKlassAlbumDetailsAdapter.this.reloadMore = hasMore;
                KRKlassAlbumDetailsAdapter.this.isFirstTime = false;

                if (KRKlassAlbumDetailsAdapter.this.loaderViewHolder != null) {
                    if (!hasMore) {
                        KRKlassAlbumDetailsAdapter.this.loaderViewHolder.itemLoader.setVisibility(View.GONE);
                    } else {
                        KRKlassAlbumDetailsAdapter.this.loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                    }
                }

                KRKlassAlbumDetailsAdapter.this.setPosts(posts);
                KRKlassAlbumDetailsAdapter.this.updateItems();
            }

            @Override
            public void onError(KRException e) {
                // Only the loading flag is reset, so the next scroll to the end retries from the
                // same refDate.
                KRKlassAlbumDetailsAdapter.this.isLoading = false;
            }
        });
    }

    public void filterBy(KRPostMenu filterMenuItem, boolean isInSelectMode){
        switch (filterMenuItem){
            case post:
                this.filter = KRPostFilter.all;
                break;
            case photo:
                this.filter = KRPostFilter.photo;
                break;
            case audio:
                this.filter = KRPostFilter.audio;
                break;
            case video:
                this.filter = KRPostFilter.video;
                break;
            case event:
                this.filter = KRPostFilter.event;
                break;
            case favorite:
                this.filter = KRPostFilter.favorite;
                break;
            case scheduled:
                this.filter = KRPostFilter.scheduled;
                break;
            case pin:
                this.filter = KRPostFilter.pin;
                break;
            case document:
                this.filter = KRPostFilter.document;
                break;
            case location:
                this.filter = KRPostFilter.location;
                break;
            case poll:
                this.filter = KRPostFilter.poll;
                break;
            // The list item maps to the checklist filter; post and any unlisted item fall back to
            // all.
            case list:
                this.filter = KRPostFilter.checklist;
                break;
            case homework:
                this.filter = KRPostFilter.homework;
                break;

            default:
                this.filter = KRPostFilter.all;
                break;
        }

        // Every filter change clears and reloads, keeping the current isFirstTime.
        reloadPosts(isInSelectMode, this.isFirstTime);
    }

    public HashSet<KRPost> getSelectedItems(){
        return this.selectedPosts;
    }

    /**
     * Counts only selected posts that still have an album id; an originally attached post that was
     * tapped off stays in getSelectedItems with an empty id but is not counted.
     */
    public int getSelectedItemsSize(){
        int length = 0;
        for (KRPost post : this.selectedPosts) {
            if(!TextUtil.isNullOrEmpty(post.getAlbumID())){
                length++;
            }
        }

        return length;
    }

    public void reloadPosts(boolean isInSelectMode, boolean isFirstTime){
        // The cleared state reaches the screen only when updateItems calls notifyDataSetChanged
        // after a successful load.
        this.data.clear();
        this.posts.clear();
        this.selectedPosts.clear();
        this.selectedPostsOld.clear();
        this.isInSelectMode = isInSelectMode;
        if(isInSelectMode){
            // Select mode passes null as the album id here, while the scroll listener passes an
            // empty string in the same mode.
            this.showPosts(isFirstTime, null);
        } else {
            this.showPosts(isFirstTime, this.album.getId());
        }
    }

    public void setOnAdapterEmptyListener(OnAdapterEvantListener listener){
        this.adapterEventListener = listener;
    }

    /**
     * Both callbacks fire after each updateItems; onPostSelected also fires after each tap in
     * select mode.
     */
    public interface OnAdapterEvantListener {
        void onEmptyAdapter(boolean isEmpty);
        void onPostSelected();
    }
}

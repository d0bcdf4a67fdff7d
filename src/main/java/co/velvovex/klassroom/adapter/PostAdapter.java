/*
 * Feeds a RecyclerView with a class's posts or requests, laid out as a cover row, one row per
 * item, and a footer row that shows a loader, an empty notice or a first-post prompt. onChange
 * picks a menu, resets the paging state and the class caches, and calls loadMore, which asks the
 * class for one more page of history from refDate. Each successful reply calls updateItems, which
 * rebuilds the list from the class caches for that menu, sorts it and redraws. The scroll listener
 * set in onAttachedToRecyclerView calls loadMore again when the footer comes into view, and marks
 * simple posts viewed once they stay on screen for a second. Adapter positions sit one above
 * indexes in data because of the cover row.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.PostMenuListener;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.enumeration.KRRequestFilter;
import co.velvovex.klassroom.sdk.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRKlass;
import co.velvovex.klassroom.sdk.model.KRObject;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRRequest;
import co.velvovex.klassroom.viewholder.CoverViewHolder;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.FirstPostViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;
import co.velvovex.klassroom.viewholder.PostViewHolder;
import co.velvovex.klassroom.viewholder.RequestViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves both as the list adapter and as the PostMenuListener whose onChange switches the shown
 * menu; this adapter is handed to the cover and post holders when they are built.
 */
public class PostAdapter extends ListContainerAdapter implements PostMenuListener {
    // Attributes
    private KRKlass klass;
    /**
     * Set in onAttachedToRecyclerView; the scroll callbacks and delayed view checks read its
     * layout manager and cast it to VerticalMenuLayoutManager, so the list must use that manager.
     */
    private RecyclerView mRecyclerView;
    /**
     * Rows between the cover and the footer, replaced wholesale by updateItems; it holds only
     * KRPost for a post menu or only KRRequest for a request menu, and adapter position p maps to
     * data index p - 1.
     */
    private ArrayList<KRObject> data = new ArrayList<>();
    /**
     * Menus that list posts; membership here decides the row type, whether scroll view tracking
     * runs and which history call loadMore makes.
     */
    private ArrayList<KRPostMenu> pmenu = new ArrayList<>();
    /**
     * Menus that list requests; a menu in neither list still gets request-type rows from
     * getItemViewType, but loadMore makes no call for it.
     */
    private ArrayList<KRPostMenu> rmenu = new ArrayList<>();
    /**
     * Pending view checks keyed by post; an entry lives from the moment a check is scheduled until
     * its runnable runs, which keeps the scroll listener from scheduling a second check for the
     * same post.
     */
    HashMap<KRPost, Handler> handlerViewCache = new HashMap<>();
    /**
     * Runnables matching handlerViewCache, always added and removed together with it.
     */
    HashMap<KRPost, Runnable> runnableViewCache = new HashMap<>();
    /**
     * Null until the first onChange; updateItems switches on it, and a switch on a null enum
     * throws NullPointerException, so a menu must be chosen before the list is rebuilt.
     */
    public KRPostMenu selectedMenu = null;
    /**
     * Paging cursor passed to the history calls; updateItems moves it to the oldest date among
     * kept items (for scheduled posts, the latest), and onChange resets it to now.
     */
    public Date refDate = new Date();
    /**
     * Last paging answer from the server callback; once false, the scroll listener stops asking
     * for more until onChange sets it back to true.
     */
    private boolean reloadMore = true;
    /**
     * Keeps loads from overlapping: true while a history call is in flight and from construction,
     * so scrolling cannot start a load until a reply or an error clears it.
     */
    private boolean isLoading = true;
    /**
     * True until the first reply after a menu change, so an empty list shows the loader instead of
     * an empty notice while the first page is still pending.
     */
    private boolean isFirstTime = true;
    /**
     * Footer and cover holders are single instances, built once by onCreateViewHolder and reused
     * afterwards; loadMore and onChange toggle the loader's spinner directly through this field.
     */
    public LoaderViewHolder loaderViewHolder = null;
    public EmptyPostViewHolder emptyPostViewHolder = null;
    public FirstPostViewHolder firstPostViewHolder = null;
    public CoverViewHolder coverViewHolder = null;

    // Internals
    private Context context;

    /**
     * Rebuilds data from the class caches for selectedMenu and redraws the whole list. Each case
     * keeps items dated no later than now plus a small margin, sorts them newest first and pulls
     * refDate back to the oldest date it keeps. For example, with refDate at now and kept posts
     * dated yesterday and last week, refDate ends at last week, so the next loadMore passes last
     * week's date.
     */
    @Override
    public void updateItems() {
        // Epoch milliseconds; the 30000 ms margin keeps items stamped up to 30 seconds ahead of
        // the device clock.
        long now = new Date().getTime() + 30000;
        switch (selectedMenu) {
            case post:
                // A fresh list is assigned instead of clearing the old one, so a list obtained
                // earlier from getItems keeps its old rows.
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    if (post.getDate().getTime() <= now) {
                        // The main feed leaves out homework posts, yet they still move refDate
                        // because that check sits outside the homework test.
                        if(post.getHomework() == null) data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                // Descending by date: y is compared with x, so a later date comes first; the cast
                // holds because this case only adds KRPost.
                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case photo:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Photo feed keeps posts with at least one image that are already due.
                    if (post.getImages().size() > 0 && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case document:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Document feed keeps posts carrying at least one document.
                    if (post.getDocuments().size() > 0 && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case video:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Video feed keeps posts carrying at least one video.
                    if (post.getVideos().size() > 0 && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case audio:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Audio feed keeps posts carrying at least one audio item.
                    if (post.getAudios().size() > 0 && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case event:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Event feed keeps posts that carry an event.
                    if (post.getEvent() != null && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        // Events are ordered by start date, latest start first, while the filter
                        // above still tests the post date.
                        return ((KRPost)y).getStartDate().compareTo(((KRPost)x).getStartDate());
                    }
                });

                break;
            case list:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // The list menu maps to posts that carry a checklist.
                    if (post.getChecklist() != null && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case homework:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Homework menu keeps exactly the posts the main feed drops.
                    if (post.getHomework() != null && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case poll:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Poll feed keeps posts that carry a poll.
                    if (post.getPoll() != null && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case pin:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Pinned and favorite feeds test the post's own flags, not a separate list.
                    if (post.isPinned() && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case favorite:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    if (post.isFavorite() && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case scheduled:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Scheduled posts run the other way: a post is kept only when its scheduled
                    // time is at least now plus 30 seconds, and one without a scheduled time is
                    // skipped.
                    if (post.getScheduledAt() != null && post.getScheduledAt().getTime() >= now) {
                        data.add(post);
                        // Here refDate only moves later; since onChange sets it to now, it stays
                        // at now unless a kept post's date lies after the present.
                        if(post.getDate().getTime() >= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        // Ascending: the earliest post date comes first, the reverse of every
                        // other menu.
                        return ((KRPost)x).getDate().compareTo(((KRPost)y).getDate());
                    }
                });

                break;
            case location:
                data = new ArrayList<>();
                for (KRPost post : klass.getPosts().values()) {
                    // Location feed keeps posts that carry a location.
                    if (post.getLocation() != null && post.getDate().getTime() <= now) {
                        data.add(post);
                        if(post.getDate().getTime() <= refDate.getTime()) refDate = post.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRPost)y).getDate().compareTo(((KRPost)x).getDate());
                    }
                });

                break;
            case request:
                data = new ArrayList<>();
                // Request menus read the request cache instead of posts and fill data with
                // KRRequest only, so getItemViewType must treat them as request rows.
                for (KRRequest request : klass.getRequests().values()) {
                    if (request.getDate().getTime() <= now) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        // Newest request first, by request date; every request menu uses this same
                        // order.
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
            case question:
                data = new ArrayList<>();
                for (KRRequest request : klass.getRequests().values()) {
                    // Each typed request menu keeps requests of just one KRRequestType.
                    if (request.getDate().getTime() <= now && request.getType() == KRRequestType.question) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
            case absence:
                data = new ArrayList<>();
                for (KRRequest request : klass.getRequests().values()) {
                    if (request.getDate().getTime() <= now && request.getType() == KRRequestType.absence) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
            case appointment:
                data = new ArrayList<>();
                for (KRRequest request : klass.getRequests().values()) {
                    if (request.getDate().getTime() <= now && request.getType() == KRRequestType.appointment) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
            case care:
                data = new ArrayList<>();
                for (KRRequest request : klass.getRequests().values()) {
                    if (request.getDate().getTime() <= now && request.getType() == KRRequestType.care) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
            case lateness:
                data = new ArrayList<>();
                for (KRRequest request : klass.getRequests().values()) {
                    if (request.getDate().getTime() <= now && request.getType() == KRRequestType.lateness) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
            case unprocessed_requests:
                data = new ArrayList<>();
                for (KRRequest request : klass.getRequests().values()) {
                    // Unprocessed means a request the current user sent that is awaiting a
                    // response (user ID compared without case), or one listing the user among
                    // recipients that is still pending; either kind must also be due.
                    if( ((request.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername()) && request.getStatus() == KRRequestStatus.awaitingresponse)
                            || (request.getRecipients().contains(KlassroomClient.getInstance().getUser().getUsername()) && request.getStatus() == KRRequestStatus.pending))
                            && request.getDate().getTime() <= now ) {
                        data.add(request);
                        if(request.getDate().getTime() <= refDate.getTime()) refDate = request.getDate();
                    }
                }

                Collections.sort(data, new Comparator<KRObject>() {
                    @Override
                    public int compare(KRObject x, KRObject y) {
                        return ((KRRequest) y).getDate().compareTo(((KRRequest) x).getDate());
                    }
                });

                break;
        }

        // A full reload, since the whole list object was replaced.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, which updateItems replaces rather than changes in place.
     */
    @Override
    public ArrayList getItems() {
        return data;
    }

    /**
     * Takes an adapter position, not a data index.
     */
    @Override
    public void updateItem(int index) {
        notifyItemChanged(index);
    }

    /**
     * Finds the post with indexOf, so it relies on KRPost equality, and adds one for the cover
     * row; a post not in the list (index -1) is ignored. With the post at data index 2, row 3 is
     * redrawn.
     */
    @Override
    public void updateItem(KRPost post) {
        int index = data.indexOf(post);
        if(index >= 0) updateItem(index + 1);
    }

    /**
     * Keeps the RecyclerView and adds the scroll listener that drives both view marking and
     * paging.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast fails unless the list uses VerticalMenuLayoutManager.
                VerticalMenuLayoutManager myLayoutManager = (VerticalMenuLayoutManager) mRecyclerView.getLayoutManager();
                int first = myLayoutManager.findFirstVisibleItemPosition();
                int last = myLayoutManager.findLastVisibleItemPosition();

                // View tracking runs only for post menus, since request rows hold KRRequest and
                // the cast below would fail on them.
                if (pmenu.contains(selectedMenu)) {
                    for (int i = first; i <= last; i++) {
                        // Skips the cover at position 0 and the footer at getItemCount() - 1; with
                        // three posts, positions 1 to 3 are checked and read data indexes 0 to 2.
                        if (i > 0 && i < getItemCount() - 1) {
                            final KRPost post = (KRPost) data.get(i - 1);
                            // Only unviewed posts with no video, audio or documents and no
                            // required signature or reply are marked on sight; the two cache
                            // checks stop a second check being scheduled while one is waiting.
                            if (!post.isViewed() &&
                                    post.getVideos().size() == 0 &&
                                    post.getAudios().size() == 0 &&
                                    post.getDocuments().size() == 0 &&
                                    !post.isRequireSignature() &&
                                    !post.isRequireReply() &&
                                    !handlerViewCache.containsKey(post) &&
                                    !runnableViewCache.containsKey(post)){

                                // Captures the adapter position at scheduling time; a second later
                                // the runnable compares this position, not the post, with the
                                // visible range.
                                final int finalI = i;
                                // A Handler built with no argument uses the Looper of the calling
                                // thread, here the one delivering scroll events.
                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the visible range again when the delay ends, so a
                                        // row scrolled away within the second is not marked;
                                        // either way both cache entries are dropped, letting a
                                        // later scroll schedule the post again if it is still
                                        // unviewed.
                                        VerticalMenuLayoutManager lm = (VerticalMenuLayoutManager) mRecyclerView.getLayoutManager();
                                        int firstV = lm.findFirstVisibleItemPosition();
                                        int lastV = lm.findLastVisibleItemPosition();
                                        if (finalI <= lastV && finalI >= firstV) {
                                            // Passes no completion handler to view.
                                            post.view(null);
                                        }
                                        handlerViewCache.remove(post);
                                        runnableViewCache.remove(post);
                                    }
                                };

                                // Entries go into the caches before posting, so scroll events
                                // during the wait find them and skip the post.
                                handlerViewCache.put(post, handler);
                                runnableViewCache.put(post, runnable);

                                // A post counts as seen only if its row is still visible 1000 ms
                                // later.
                                handler.postDelayed(runnable, 1000);
                            }
                        }
                    }
                }

                // The footer coming into view starts the next page unless a load is running or the
                // last reply said there is no more; isLoading is set first so scroll events before
                // the reply start nothing else.
                if (last == getItemCount()-1 && !isLoading && reloadMore) {
                    isLoading = true;
                    loadMore();
                }
            }
        });
    }


    // Post View Types
    private static final int VIEW_COVER = 0;
    /**
     * Row types from getItemViewType; the cover is always position 0 and the loader, empty or
     * first-post row is always the last position.
     */
    private static final int VIEW_POST = 1;
    private static final int VIEW_LOADER = 2;
    private static final int VIEW_REQUEST = 3;
    private static final int VIEW_EMPTY = 4;
    private static final int VIEW_FIRST = 5;

    /**
     * Stores the context and class and fills the post and request menus from the member's role.
     * The request menu is the same in every branch; the post menu gains the scheduled entry only
     * for an admin, owner or moderator whose member type is not parentrelative.
     */
    public PostAdapter(Context context, KRKlass klass) {
        this.context = context;
        this.klass = klass;

        // Initialize Menu
        if (klass.isAdmin() || klass.isOwner() || klass.isModerator()) {
            if (klass.getMember().getType() == KRMemberType.parentrelative || klass.getMember().getType() == KRMemberType.parentrelative) {
                // Wrapping Arrays.asList in a new ArrayList makes the menu a resizable list of its
                // own.
                pmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.post, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event, KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.homework, KRPostMenu.location}));
                rmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.appointment, KRPostMenu.lateness, KRPostMenu.care}));
            } else {
                pmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.post, KRPostMenu.scheduled, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event, KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.homework, KRPostMenu.location}));
                rmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.appointment, KRPostMenu.lateness, KRPostMenu.care}));
            }
        } else {
            if (klass.getMember().getType() == KRMemberType.parentrelative || klass.getMember().getType() == KRMemberType.parentrelative) {
                pmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.post, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event, KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.homework, KRPostMenu.location}));
                rmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.appointment, KRPostMenu.lateness, KRPostMenu.care}));
            } else {
                pmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.post, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event, KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.homework, KRPostMenu.location}));
                rmenu = new ArrayList<>(Arrays.asList(
                        new KRPostMenu[]{KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.appointment, KRPostMenu.lateness, KRPostMenu.care}));
            }
        }
    }

    /**
     * Maps a position to a row type: 0 is the cover, 1 up to data.size() are item rows, and the
     * last position is the footer. For example, two items give a count of 4, so position 3 is the
     * footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_COVER;
        } else if (position < getItemCount() - 1) {
            // Any menu outside pmenu, null included, gives request rows.
            if (pmenu.contains(selectedMenu)) {
                return VIEW_POST;
            } else {
                return VIEW_REQUEST;
            }
        } else if (data.size() == 0 && !isFirstTime) {
            // After the first reply with nothing to show, the main post menu offers a first-post
            // prompt and other menus an empty notice; before that reply the footer stays a loader.
            if (selectedMenu == KRPostMenu.post)
                return VIEW_FIRST;
            else
                return VIEW_EMPTY;
        } else {
            return VIEW_LOADER;
        }
    }

    /**
     * Inflates a row for the view type; cover, loader, empty and first-post holders are built once
     * and that same instance is returned on every later call, while post and request holders are
     * new each time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View v;
        switch (viewType) {
            case VIEW_COVER:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_klassdeatails_post_cover, viewGroup, false);
                // A cached holder keeps the view it was first built with, so later inflations for
                // this type are not shown.
                if (coverViewHolder == null) {
                    // The cover holder receives the menu selected at the moment it is first built.
                    coverViewHolder = new CoverViewHolder(v, klass, this, selectedMenu);
                }

                viewHolder = coverViewHolder;
                break;
            case VIEW_POST:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_post_container, viewGroup, false);
                viewHolder = new PostViewHolder(v, this, true);
                break;
            case VIEW_REQUEST:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_request_container, viewGroup, false);
                viewHolder = new RequestViewHolder(v);
                break;
            case VIEW_LOADER:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_progressbar, viewGroup, false);
                if (loaderViewHolder == null) {
                    loaderViewHolder = new LoaderViewHolder(v);
                }

                viewHolder = loaderViewHolder;
                break;
            case VIEW_EMPTY:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_post_empty, viewGroup, false);
                if (emptyPostViewHolder == null) {
                    emptyPostViewHolder = new EmptyPostViewHolder(v);
                }

                viewHolder = emptyPostViewHolder;
                break;
            case VIEW_FIRST:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_post_first, viewGroup, false);
                if (firstPostViewHolder == null) {
                    firstPostViewHolder = new FirstPostViewHolder(v);
                }

                viewHolder = firstPostViewHolder;
                break;
        }

        return viewHolder;
    }

    /**
     * Always two more than data, for the cover and the footer, so even an empty list shows both
     * rows.
     */
    @Override
    public int getItemCount() {
        return data.size() + 2;
    }

    /**
     * Fills a row by its view type, reading data at position - 1 for item rows; the instanceof
     * checks leave a row as it was when the entry is not of the expected class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        switch (viewHolder.getItemViewType()) {
            case VIEW_COVER:
                CoverViewHolder verticalMenuViewHolder = (CoverViewHolder) viewHolder;
                // Binds through the cached coverViewHolder field, which is the single cover holder
                // onCreateViewHolder returns.
                coverViewHolder.initWithKlass(klass);
                break;
            case VIEW_POST:
                if (data.get(position - 1) instanceof KRPost) {
                    PostViewHolder postViewHolder = (PostViewHolder) viewHolder;
                    KRPost post = (KRPost) data.get(position - 1);
                    // Level 1 opens the first post and recent history, level 2 opens all, others only the first post
                    boolean unlocked = false;
                    // At level 1 the cutoff is now minus getLockLevelHistory days in milliseconds;
                    // with a history of 7 that is now minus 604,800,000 ms, so a post from 10 days
                    // ago at position 5 stays locked, and one dated exactly at the cutoff is
                    // locked too.
                    int lockLevel = KlassroomClient.getInstance().getLockLevel();
                    if (lockLevel == 1) {
                        if (position != 1 && post.getDate().getTime() <= new Date().getTime() - KlassroomClient
                                .getInstance()
                                .getLockLevelHistory() * 24 * 60 * 60 * 1000) {
                            unlocked = false;
                        } else {
                            unlocked = true;
                        }
                    } else if (lockLevel == 2) {
                        unlocked = true;
                    } else {
                        if (position == 1) {
                            unlocked = true;
                        }
                    }
                    postViewHolder.initWithPost(post, unlocked);
                }
                break;
            case VIEW_REQUEST:
                if (data.get(position - 1) instanceof KRRequest) {
                    ((RequestViewHolder) viewHolder).initWithRequest((KRRequest) data.get(position - 1));
                }
                break;
            case VIEW_EMPTY:
                // Empty and first-post rows bind through their cached fields, which hold the
                // holders onCreateViewHolder returned.
                emptyPostViewHolder.initWithMenu(selectedMenu);
                break;
            case VIEW_FIRST:
                firstPostViewHolder.initWithKlass(klass);
                break;
        }
    }

    /**
     * Does nothing when the menu is already selected. Otherwise it resets the cursor and flags,
     * calls resetPosts and resetRequests on the class, shows the spinner, optionally rebuilds the
     * list at once and then asks for the first page. isLoading is set before the request so the
     * scroll listener cannot start a second load while it runs.
     */
    @Override
    public void onChange(KRPostMenu menu, boolean mustRefresh) {
        if (selectedMenu != menu) {
            isLoading = true;
            selectedMenu = menu;
            refDate = new Date();
            reloadMore = true;
            klass.resetPosts();
            klass.resetRequests();
            isFirstTime = true;

            if (loaderViewHolder != null && loaderViewHolder.itemLoader != null) {
                loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
            }
            if (mustRefresh) {
                // With mustRefresh, updateItems runs right after the class reset, so the rows
                // reflect the reset caches before the reply arrives.
                updateItems();
            }
            loadMore();
        }
    }

    /**
     * Requests one page of history for the selected menu from refDate, using a post filter for
     * post menus or a request filter for request menus; a menu in neither list makes no call. On
     * success the Boolean reply becomes reloadMore, sets the spinner and triggers updateItems; an
     * error only clears isLoading, so the next footer scroll tries again.
     */
    public void loadMore() {
        if (pmenu.contains(selectedMenu)) {
            // Defaults to all; each post menu maps to the filter of the same kind, with list
            // mapping to checklist.
            KRPostFilter filter = KRPostFilter.all;
            switch (selectedMenu) {
                case post:
                    filter = KRPostFilter.all;
                    break;
                case homework:
                    filter = KRPostFilter.homework;
                    break;
                case poll:
                    filter = KRPostFilter.poll;
                    break;
                case photo:
                    filter = KRPostFilter.photo;
                    break;
                case video:
                    filter = KRPostFilter.video;
                    break;
                case document:
                    filter = KRPostFilter.document;
                    break;
                case audio:
                    filter = KRPostFilter.audio;
                    break;
                case event:
                    filter = KRPostFilter.event;
                    break;
                case list:
                    filter = KRPostFilter.checklist;
                    break;
                case location:
                    filter = KRPostFilter.location;
                    break;
                case favorite:
                    filter = KRPostFilter.favorite;
                    break;
                case pin:
                    filter = KRPostFilter.pin;
                    break;
                case scheduled:
                    filter = KRPostFilter.scheduled;
                    break;
            }
            // The callback writes adapter state, changes view visibility and calls
            // notifyDataSetChanged, which Android requires on the main thread.
            klass.postHistory(filter, refDate, new KRApiHandler<Boolean>() {
                @Override
                public void onSuccess(Boolean receivedData) {
                    isLoading = false;
                    // A false reply means no more pages: the spinner is hidden and paging stops
                    // until onChange resets reloadMore.
                    reloadMore = receivedData;
                    isFirstTime = false;
                    if (loaderViewHolder != null) {
                        if (!receivedData) {
                            loaderViewHolder.itemLoader.setVisibility(View.GONE);
                        } else {
                            loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                        }
                    }

                    updateItems();

                    // Only the post branch resets the class's unread post count, after the list is
                    // rebuilt.
                    klass.setUnreadPosts(0);
                }

                @Override
                public void onError(KRException exception) {
                    // Clearing isLoading on error lets the next scroll retry from the same
                    // refDate.
                    isLoading = false;
                }
            });
        } else if (rmenu.contains(selectedMenu)) {
            // Defaults to all; unprocessed_requests maps to the unprocessed filter and the other
            // request menus map by name.
            KRRequestFilter filter = KRRequestFilter.all;
            switch (selectedMenu) {
                case request:
                    filter = KRRequestFilter.all;
                    break;
                case unprocessed_requests:
                    filter = KRRequestFilter.unprocessed;
                    break;
                case question:
                    filter = KRRequestFilter.question;
                    break;
                case absence:
                    filter = KRRequestFilter.absence;
                    break;
                case appointment:
                    filter = KRRequestFilter.appointment;
                    break;
                case care:
                    filter = KRRequestFilter.care;
                    break;
                case lateness:
                    filter = KRRequestFilter.lateness;
                    break;
            }

            // Handled the same way as the post history reply, except that the unread post count is
            // left alone.
            klass.requestHistory(filter, refDate, new KRApiHandler<Boolean>() {
                @Override
                public void onSuccess(Boolean receivedData) {
                    isLoading = false;
                    reloadMore = receivedData;
                    isFirstTime = false;
                    if (loaderViewHolder != null) {
                        if (!receivedData) {
                            loaderViewHolder.itemLoader.setVisibility(View.GONE);
                        } else {
                            loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                        }
                    }

                    updateItems();
                }

                @Override
                public void onError(KRException exception) {
                    isLoading = false;
                }
            });
        }
    }
}

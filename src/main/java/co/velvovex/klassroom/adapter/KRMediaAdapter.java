/*
 * Shows a klass's photo or video attachments in a grid grouped under day headers, newest day
 * first, and pages older posts in from the server as the user scrolls. Posts accumulate in a map
 * keyed by id. updateItems regroups them by day into the section lists and rebuilds the span array
 * that the grid's span lookup reads. loadMore requests posts bounded by refDate, which updateItems
 * moves back to the oldest post seen, and merges each accepted response before rebuilding.
 * Switching between photos and videos clears the posts and restarts paging from now.
 */
package co.velvovex.klassroom.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.MediaGalleryActivity2;
import co.velvovex.klassroom.layoutmanager.GridMenuLayoutManager;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.viewholder.MediaViewHolder;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRMediaAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> implements SearchView.OnQueryTextListener {
    private Context context;
    private KRKlass klass;
    private OnClickListener onClickListener;
    private HashMap<String, KRPost> posts = new HashMap<>();
    private OnAdapterListener onAdapterListener;
    /**
     * Bound for the next history request. It starts at now and moves back to the oldest post seen,
     * so each page reaches further back.
     */
    public Date refDate = new Date();
    /**
     * The server's last more-flag; once it is false, scrolling stops requesting pages.
     */
    private boolean reloadMore = true;
    /**
     * Starts true, so scroll paging stays off until a first loadMore response clears it. It is
     * also set before each scroll-triggered request, so repeated scroll events do not stack
     * requests.
     */
    private boolean isLoading = true;
    /**
     * True until the first successful page, and again after a mode switch; it is passed to onLoad.
     */
    private boolean isFirstTime = true;
    /**
     * Bumped on each loadMore call; only the response to the latest request is applied.
     */
    private int loadGeneration = 0;
    private String filter;
    public boolean isByPhoto;
    /**
     * All shown attachments in display order, newest day first; the gallery receives this list
     * along with the tapped item's index.
     */
    public ArrayList<KRAttachment> dataByMedia = new ArrayList<>();
    /**
     * Day keys in yyyy-MM-dd form, one per section, sorted newest first.
     */
    public ArrayList<String> dataByDate = new ArrayList<>();
    public HashMap<String, ArrayList<KRAttachment>> dataByDateMedia = new HashMap<>();
    private RecyclerView mRecyclerView;
    /**
     * Span size per adapter position, rebuilt by updateItems: 3 for a day header and 1 for a media
     * cell.
     */
    int[] span = new int[0];

    public KRMediaAdapter(Context context, KRKlass klass, boolean isPhoto, RecyclerView mRecyclerView){
        this.context = context;
        this.klass = klass;
        this.isByPhoto = isPhoto;
        this.mRecyclerView = mRecyclerView;

        // Requires the RecyclerView to already hold a GridMenuLayoutManager.
        GridMenuLayoutManager layoutManager = (GridMenuLayoutManager) mRecyclerView.getLayoutManager();

        GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Reads the span array by adapter position, so the array must keep the same
                    // length and order as the rows the adapter lays out.
                    return span[position];
                }
            };
            layoutManager.setSpanSizeLookup(mSpanSizeLookup);
    }

    public void setOnAdapterListener(OnAdapterListener onAdapterListener){
        this.onAdapterListener = onAdapterListener;
    }

    public void setOnClickListener(OnClickListener callback){
        this.onClickListener = callback;
    }

    @SuppressLint("WrongConstant")
    public void updateItems(boolean isByPhoto){
        // Only a real switch between photos and videos resets anything; passing the current mode
        // is ignored. The reset clears the posts, draws the empty grid, restarts history from now
        // and fetches the first page.
        if (this.isByPhoto != isByPhoto){
            this.isByPhoto = isByPhoto;

            isFirstTime = true;
            refDate = new Date();
            setPosts(null);
            updateItems();
            loadMore();

        }
    }


    /**
     * Null clears everything; otherwise posts merge in by id, and a repeated id replaces the
     * stored post.
     */
    public void setPosts(HashMap<String, KRPost> posts){
        if (posts == null)
            this.posts.clear();
        else
            for (KRPost post : posts.values()) {
                this.posts.put(post.getId(), post);
            }
    }

    @SuppressLint("WrongConstant")
    public void updateItems(){
        // Fresh collections are made on each rebuild, so a list handed out earlier, such as the
        // one given to the gallery, keeps its old contents.
        dataByMedia = new ArrayList<>();
        dataByDate = new ArrayList<>();
        dataByDateMedia = new HashMap<>();
        String key;
        // pos counts adapter positions: one for each new day header plus one for each attachment.
        int pos = 0;

        if (isByPhoto){
            for (KRPost post : posts.values()) {
                if (post.getImages().size() > 0){
                    // Days are taken from the post date in the device's default time zone.
                    key = new SimpleDateFormat("yyyy-MM-dd").format(post.getDate());
                    if (!dataByDateMedia.containsKey(key))
                        dataByDateMedia.put(key, new ArrayList<>());

                    if (!dataByDate.contains(key)) {
                        dataByDate.add(key);
                        pos ++;
                    }

                    // Attachments within a day follow the map's iteration order, which is not
                    // sorted.
                    dataByDateMedia.get(key).addAll(post.getImages());
                    pos += post.getImages().size();

                    // Moves the next request's bound back to this older post, using its start date
                    // when it has one.
                    if (post.getDate().getTime() < refDate.getTime()){
                        refDate = post.getStartDate() == null? post.getDate() : post.getStartDate();
                    }
                }
            }
        }else{
            // Same grouping as above, over videos instead of images.
            for (KRPost post : posts.values()) {
                if (post.getVideos().size() > 0){
                    key = new SimpleDateFormat("yyyy-MM-dd").format(post.getDate());
                    if (!dataByDateMedia.containsKey(key))
                        dataByDateMedia.put(key, new ArrayList<>());

                    if (!dataByDate.contains(key)) {
                        dataByDate.add(key);
                        pos ++;
                    }

                    dataByDateMedia.get(key).addAll(post.getVideos());
                    pos += post.getVideos().size();

                    if (post.getDate().getTime() < refDate.getTime()){
                        refDate = post.getStartDate() == null? post.getDate() : post.getStartDate();
                    }
                }
            }
        }

        // yyyy-MM-dd keys compare as text in date order, so comparing b to a puts the newest day
        // first.
        Collections.sort(dataByDate, new Comparator<String>() {
            @SuppressLint("WrongConstant")
            public int compare(String a_, String b_)
            {
                return b_.compareTo(a_);
            }
        });

        // The second pass walks the sections in display order, each header followed by its items.
        // For example, a newer day A with two photos and an older day B with one give span
        // [3,1,1,3,1] and put three attachments in dataByMedia.
        span = new int[pos];
        pos = 0;
        for (String sectionDate : dataByDate){
            span[pos] = 3;
            pos ++;
            for (KRAttachment attachment : dataByDateMedia.get(sectionDate)){
                dataByMedia.add(attachment);
                span[pos] = 1;
                pos ++;
            }
        }


        // count is the number of day sections, not the number of attachments.
        if (onAdapterListener != null)
            onAdapterListener.onLoad(isFirstTime, dataByDate.size());

        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        SectionedViewHolder viewHolder = null;
        // Only the library's item and header view types are inflated here.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View rowMedia = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_media, parent, false);
                viewHolder = new MediaViewHolder(rowMedia);
                break;

            case VIEW_TYPE_HEADER:
                View headerDate = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                viewHolder = new KRSectionDateViewHolder(headerDate);
                break;
        }

        return viewHolder;

    }

    @Override
    public int getSectionCount() {
        return dataByDate.size();
    }

    @Override
    public int getItemCount(int section) {
        // A section's items are found through its day key.
        return dataByDateMedia.get(dataByDate.get(section)).size();
    }

    @Override
    public void onBindHeaderViewHolder(final SectionedViewHolder holder,final int section, boolean expanded) {
        if (holder != null) {

            KRSectionDateViewHolder header_holder = (KRSectionDateViewHolder) holder;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Turns the day key back into a Date for a short display string, and shows the raw
                // key if parsing fails.
                Date d = simpleDateFormat.parse(dataByDate.get(section));
                header_holder.sectionTitle.setText(DateUtil.convertDateToShortPrettyString(d));
            } catch (ParseException e) {
                header_holder.sectionTitle.setText(dataByDate.get(section));
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, final int section, final int relativePosition, int absolutePosition) {
        if (holder != null) {
            MediaViewHolder photo_holder = (MediaViewHolder) holder;


            // Uses the section and the position within it, not the absolute adapter position.
            KRAttachment attachment = dataByDateMedia.get(dataByDate.get(section)).get(relativePosition);
            photo_holder.initWithAttachment(attachment, klass);

            photo_holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Photos open the in-app gallery over the whole list; videos are handed to
                    // whichever app handles ACTION_VIEW for the URL with type video/mp4.
                    if(isByPhoto) {
                        Intent intent = new Intent(context, MediaGalleryActivity2.class);
                        // The list goes through the shared manager rather than the intent, and the
                        // start index is found by equals in dataByMedia.
                        KlassroomManager.getInstance().cacheMedias = dataByMedia;
                        intent.putExtra("list", true);
                        intent.putExtra("klassID", klass.getId());
                        // Records the klass id as a Crashlytics custom key before the gallery
                        // opens.
                        FirebaseCrashlytics.getInstance().setCustomKey("medialist", klass.getId());
                        intent.putExtra("item", dataByMedia.indexOf(attachment));
                        context.startActivity(intent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(attachment.getUrl()), "video/mp4");
                        context.startActivity(intent);
                    }


                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Stores the text and rebuilds the grid from the posts already held; no new page is
        // requested.
        filter = query;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter = newText;
        updateItems();
        return false;
    }

    public interface OnClickListener{
        void onClick(KRMember member);
    }

    public interface OnAdapterListener{
        void onLoad(boolean isFirstTime, int count);
    }

    public void loadMore(){
        // Asks for posts of the current media type, passing refDate as the bound.
        KRPostFilter type = isByPhoto ? KRPostFilter.photo : KRPostFilter.video;
        // Capturing the new generation lets both callbacks drop a response once a later request
        // has started, for example after a mode switch.
        final int generation = ++loadGeneration;
         klass.postHistory(type, refDate,  new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String, KRPost> posts, Boolean isMore) {
                if (generation != loadGeneration)
                    return;
                isLoading = false;
                // The server's more-flag decides whether scrolling may request another page.
                reloadMore = isMore;
                isFirstTime = false;
                setPosts(posts);
                updateItems();
            }

            @Override
            public void onError(KRException error) {
                if (generation != loadGeneration)
                    return;
                // Clearing the flag lets a later scroll retry, while reloadMore and the posts stay
                // as they were.
                isLoading = false;
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView( final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Replaces the RecyclerView given to the constructor with the one actually attached.
        this.mRecyclerView = recyclerView;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                GridMenuLayoutManager layoutManager = (GridMenuLayoutManager) mRecyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // fetch more posts when nearing the end of the list
                if (lastVisibleItemPosition > getItemCount() - 3
                        && !isLoading
                        && reloadMore){
                    // Set before the request so further scroll events cannot start another one
                    // until a response clears it. The check counts headers too, so with 20
                    // positions it fires once the last visible position reaches 18.
                    isLoading = true;
                    loadMore();
                }
            }
        });
    }
}

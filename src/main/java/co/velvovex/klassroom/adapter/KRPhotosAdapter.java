/*
 * Shows a photo grid in one of two modes: images attached to a klass's posts (after a book's user
 * library) or images from the device's shared media store. In klass mode, loadMore asks the klass
 * for photo posts older than refDate, setPosts merges them by id, and updateItems rebuilds the
 * flat attachment list and moves refDate back for the next page. In device mode the whole media
 * store is read once on a background thread and handed back on the main thread. The grid always
 * ends with one extra row, a loader or an empty-state row. Scrolling onto that row triggers the
 * next loadMore while isLoading is false and reloadMore is true.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.GalleryImage;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostFilter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;
import co.velvovex.klassroom.viewholder.PhotosViewHolder;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KRPhotosAdapter extends ListContainerAdapter {
    private static final int VIEW_TYPE_LOADER = 1;
    private static final int VIEW_TYPE_PHOTO = 2;
    private static final int VIEW_TYPE_EMPTY = 3;
    /**
     * Posts loaded so far in klass mode, keyed by post id, so a post returned by two pages is kept
     * once.
     */
    private HashMap<String, KRPost> posts = new HashMap();
    private String filter;
    /**
     * Paging cursor for postHistory. It starts at now, and updateItems moves it back to the oldest
     * photo post seen, so each request asks for older posts.
     */
    public Date refDate = new Date();
    /**
     * Set false when the server reports no more pages, after any device load, or when there is no
     * klass. The scroll listener only pages while it is true.
     */
    private boolean reloadMore = true;
    /**
     * Set before each request and cleared by every completion path. It keeps the scroll listener
     * from starting a second loadMore while one is pending.
     */
    private boolean isLoading = true;
    /**
     * True until the first load of a mode finishes. While it is true, an empty list shows the
     * loader row instead of the empty-state row.
     */
    private boolean isFirstTime = true;
    /**
     * A single holder is reused for the loader row so the loadMore callbacks can show or hide its
     * spinner directly. It is null until the first loader row is created.
     */
    public LoaderViewHolder loaderViewHolder = null;
    public EmptyPostViewHolder emptyPostViewHolder = null;
    private RecyclerView mRecyclerView;
    private Context context;
    private KRKlass klass;
    private final KRBook book;
    public boolean isDevicePhoto;
    private OnAdapterListener onAdapterListener;
    private OnClickListener onClickListener;
    /**
     * Grid span count, captured by updateItems(boolean) for the span lookup.
     */
    private int spanSize = 0;
    public ArrayList<KRAttachment> klassImages = new ArrayList<>();
    public ArrayList<GalleryImage> deviceImages = new ArrayList<>();
    int[] span = {};

    public KRPhotosAdapter(Context context, KRKlass klass, boolean isDevicePhoto, RecyclerView mRecyclerView, KRBook book) {
        this.context = context;
        this.klass = klass;
        this.book = book;
        this.isDevicePhoto = isDevicePhoto;
        this.mRecyclerView = mRecyclerView;
    }

    public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Switches mode and restarts loading from scratch. The RecyclerView must already use a
     * GridLayoutManager, or the cast below fails.
     */
    public void updateItems(boolean isDevicePhoto) {
        this.isDevicePhoto = isDevicePhoto;
        GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        spanSize = gridLayoutManager.getSpanCount();
        // The lookup reads spanSize and the current mode's list at layout time, so it stays
        // correct after later updates without being installed again.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the loader/empty row takes the full width when there are no images
                boolean isEmpty = (KRPhotosAdapter.this.isDevicePhoto ? deviceImages : klassImages).size() == 0;
                // Example with 3 spans: with no images, position 0 gets width 3 so the loader or
                // empty row fills the line. With 10 images, every cell, including the trailing
                // loader at position 10, gets width 1.
                return position == 0 && isEmpty ? spanSize : 1;
            }
        });
        // isFirstTime is reset so the emptied grid shows a loader rather than the empty text. A
        // fresh refDate makes the next request start from the present.
        isFirstTime = true;
        isLoading = true;
        refDate = new Date();
        // Clearing posts and rebuilding before loadMore empties the grid at once, so the previous
        // mode's images are not shown while the new load runs.
        this.setPosts(null);
        updateItems();
        loadMore();
    }

    /**
     * Merges a page into the posts map under each post's own id, replacing any post with the same
     * id; the keys of the given map are not used. Passing null clears everything instead.
     */
    public void setPosts(HashMap<String, KRPost> posts) {
        if (posts == null) {
            this.posts.clear();
        } else {
            for (KRPost p : posts.values()) {
                this.posts.put(p.getId(), p);
            }
        }
    }

    /**
     * Rebuilds klassImages from scratch out of the book library and every merged post, updates the
     * paging cursor, reports the count to the listener and redraws.
     */
    public void updateItems() {
        // This only shows the spinner while a request is pending. Hiding it is left to the
        // loadMore callbacks.
        if (this.loaderViewHolder != null && this.loaderViewHolder.itemLoader != null) {
            if (this.isLoading)
                this.loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
        }
        // In device mode klassImages stays empty, because only the device list is shown.
        klassImages = new ArrayList<>();
        if (!isDevicePhoto) {
            ArrayList<KRPost> sorted = new ArrayList<>(this.posts.values());
            // Newest first, so post images appear from most recent to oldest, after the book's
            // library items.
            Collections.sort(sorted, new Comparator<KRPost>() {
                @Override
                public int compare(KRPost o1, KRPost o2) {
                    return o2.getDate().compareTo(o1.getDate());
                }
            });
            if (this.book != null)
                klassImages.addAll(this.book.getUserLibrary().values());
            for (KRPost p : sorted) {
                if (p.getImages().size() > 0) {
                    klassImages.addAll(p.getImages());
                    int items = p.getImages().size();
                    // refDate only moves backward, to the post's start date when it has one.
                    // Example: refDate is now and posts dated day 10 and day 8 carry images; after
                    // the loop refDate is day 8 (or that post's start date), and the next
                    // postHistory asks for older posts. Posts without images never move it.
                    if (p.getDate().getTime() < this.refDate.getTime()) {
                        this.refDate = p.getStartDate() == null ? p.getDate() : p.getStartDate();
                    }
                }
            }
        }
        if (this.onAdapterListener != null)
            this.onAdapterListener.onLoad(isFirstTime, (isDevicePhoto ? deviceImages : klassImages).size());
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // For the loader and empty rows, once the shared holder exists it is returned and the view
        // just inflated is not used.
        switch (viewType) {
            case VIEW_TYPE_PHOTO:
                View imageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_photo, parent, false);
                return new PhotosViewHolder(imageView);
            case VIEW_TYPE_LOADER:
                View loaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progressbar, parent, false);
                if (loaderViewHolder == null) {
                    loaderViewHolder = new LoaderViewHolder(loaderView);
                }
                return loaderViewHolder;
            case VIEW_TYPE_EMPTY:
                View emptyPostView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_empty, parent, false);
                if (emptyPostViewHolder == null) {
                    emptyPostViewHolder = new EmptyPostViewHolder(emptyPostView);
                }
                return emptyPostViewHolder;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // An empty list gives one row for the loader or empty state. Otherwise the count is the
        // images plus one trailing loader row; for example, 12 images give 13 rows, with positions
        // 0–11 as photos and 12 as the loader.
        int totalItems = (isDevicePhoto ? deviceImages : klassImages).size();
        return totalItems == 0 ? 1 : totalItems + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int totalItems = (isDevicePhoto ? deviceImages : klassImages).size();
        // The position equal to the image count is the trailing row. An empty list shows the
        // empty-state row once the first load has finished, and the loader before that.
        if (totalItems == 0 || position >= totalItems) {
            return totalItems == 0 && !isFirstTime ? VIEW_TYPE_EMPTY : VIEW_TYPE_LOADER;
        } else {
            return VIEW_TYPE_PHOTO;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Photo rows index the current mode's list by adapter position, and a click passes the
        // bound item to the listener.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_PHOTO:
                PhotosViewHolder photosViewHolder = (PhotosViewHolder) holder;
                if (isDevicePhoto) {
                    final GalleryImage image = deviceImages.get(position);
                    photosViewHolder.initWithPhoto(image, this.klass);
                    photosViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onClickListener != null)
                                onClickListener.onClick(image);
                        }
                    });
                } else {
                    final KRAttachment attachment = klassImages.get(position);
                    photosViewHolder.initWithAttachment(attachment, this.klass);
                    photosViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onClickListener != null)
                                onClickListener.onClick(attachment);
                        }
                    });
                }
                break;
            case VIEW_TYPE_EMPTY:
                // Fills the empty-state row with the photos tab label.
                emptyPostViewHolder.initWithText(context.getString(R.string.st_tab_photos));
                break;
            default:
                break;
        }
    }

    /**
     * Starts one load for the current mode. Callers set isLoading first (updateItems(boolean) and
     * the scroll listener do), and each completion path below clears it again.
     */
    public void loadMore() {
        if (isDevicePhoto) {
            // Device images are replaced as a whole, never appended, so device mode has a single
            // page.
            deviceImages = new ArrayList<>();
            // Each call creates a new single-thread executor to run the media query off the main
            // thread. shutdown lets the queued task finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                ArrayList<GalleryImage> images = getImages();
                // The result goes back through a main-looper handler, so adapter state and views
                // are changed on the main thread.
                handler.post(() -> {
                    this.deviceImages = images;
                    this.isLoading = false;
                    this.isFirstTime = false;
                    // No further paging in device mode, because the whole store was read at once.
                    this.reloadMore = false;
                    if (this.loaderViewHolder != null) {
                        this.loaderViewHolder.itemLoader.setVisibility(reloadMore ? View.VISIBLE : View.GONE);
                    }
                    this.updateItems();
                });
            });
            executor.shutdown();
        } else {
            // Without a klass there is nothing to query, so this path shows an alert, ends loading
            // and leaves the grid showing the empty-state row.
            if (this.klass == null) {
                MessageDialog.showAlertMsg(this.context, this.context.getString(R.string.app_name), this.context.getString(R.string.str_kb_klass_not_found));
                this.isLoading = false;
                this.reloadMore = false;
                this.isFirstTime = false;
                if (this.loaderViewHolder != null) {
                    this.loaderViewHolder.itemLoader.setVisibility(reloadMore ? View.VISIBLE : View.GONE);
                }
                this.setPosts(null);
                this.updateItems();
            } else
                klass.postHistory(KRPostFilter.photo, refDate, new KRApiDoubleHandler<HashMap<String, KRPost>, Boolean>() {

                    @Override
                    public void onSuccess(HashMap<String, KRPost> posts, Boolean more) {
                        isLoading = false;
                        // more decides whether the scroll listener may request another page, and
                        // whether the spinner stays visible at the end of the grid.
                        reloadMore = more;
                        isFirstTime = false;
                        if (loaderViewHolder != null) {
                            if (!more)
                                loaderViewHolder.itemLoader.setVisibility(View.GONE);
                            else
                                loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);

                        }
                        setPosts(posts);
                        updateItems();
                    }

                    @Override
                    public void onError(KRException error) {
                        // reloadMore keeps its previous value here, so a later scroll onto the
                        // last row can request the page again.
                        isLoading = false;
                        isFirstTime = false;
                        if (loaderViewHolder != null) {
                            loaderViewHolder.itemLoader.setVisibility(View.GONE);
                        }
                        MessageDialog.showErrorAlert(context, error);
                        updateItems();
                    }

                });
        }
    }

    /**
     * Reads every image row from the external media store, most recently added first, into
     * GalleryImage objects, keeping each column as a string. loadMore calls it on its background
     * thread.
     */
    public ArrayList<GalleryImage> getImages() {
        ArrayList<GalleryImage> tempList = new ArrayList<>();
        try {
            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DESCRIPTION, MediaStore.Images.ImageColumns.IS_PRIVATE, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.PICASA_ID};

            final String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // try-with-resources closes the cursor even when a column read throws. A null or empty
            // cursor yields an empty list.
            try (Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, orderBy)) {

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            GalleryImage galleryImage = new GalleryImage();
                            galleryImage.setID(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));

                            galleryImage.setDATA(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));

                            galleryImage.setDATE_ADDED(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));

                            galleryImage.setDATE_MODIFIED(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)));

                            galleryImage.setDISPLAY_NAME(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));

                            galleryImage.setHEIGHT(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT)));

                            galleryImage.setMIME_TYPE(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)));

                            galleryImage.setSIZE(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));

                            galleryImage.setTITLE(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE)));

                            galleryImage.setWIDTH(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH)));

                            galleryImage.setBUCKET_DISPLAY_NAME(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));

                            galleryImage.setBUCKET_ID(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));

                            galleryImage.setDATE_TAKEN(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)));

                            galleryImage.setDESCRIPTION(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION)));

                            galleryImage.setIS_PRIVATE(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.IS_PRIVATE)));

                            galleryImage.setLATITUDE(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE)));

                            galleryImage.setLONGITUDE(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)));

                            galleryImage.setMINI_THUMB_MAGIC(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC)));

                            galleryImage.setORIENTATION(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));

                            galleryImage.setPICASA_ID(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.PICASA_ID)));

                            // The album name is the name of the directory holding the file; for
                            // example, a path ending in /Pictures/Trip/a.jpg gives "Trip". Rows
                            // without a path get no album name.
                            File parent = galleryImage.getDATA() == null ? null : new File(galleryImage.getDATA()).getParentFile();
                            if (parent != null)
                                galleryImage.setALBUM_NAME(parent.getName());

                            tempList.add(galleryImage);

                        } while (cursor.moveToNext());
                    }
                }

            }
            }

        } catch (Exception e) {
            // On any failure, the images read so far are still returned. The spinner is hidden
            // through the main thread because this method runs off it.
            Log.e("IMAGES", e.toString());
            isLoading = false;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loaderViewHolder != null) {
                    loaderViewHolder.itemLoader.setVisibility(View.GONE);
                }
            });
            return tempList;
        }
        return tempList;
    }

    /**
     * Called after each rebuild with whether it was the mode's first load and how many items are
     * shown.
     */
    public interface OnAdapterListener {
        void onLoad(boolean firstTime, int totalElements);
    }

    /**
     * Receives the tapped item: an attachment in klass mode or a gallery image in device mode.
     */
    public interface OnClickListener {
        void onClick(KRAttachment attach);

        void onClick(GalleryImage image);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
                // lastVisible > count - 2 means the last row, the loader, is visible. Example: 30
                // images give 31 rows, so paging starts once position 30 shows. isLoading is set
                // before loadMore so further scroll events do not start a second request.
                if (lastVisibleItemPosition > getItemCount() - 2 && !isLoading && reloadMore) {
                    isLoading = true;
                    loadMore();
                }
            }
        });
    }
}

/*
 * Wraps a horizontal RecyclerView of students that keeps one item snapped to the middle and can
 * center an item by position, either instantly or animated. Setup happens once, on the first
 * initWithMemberHorizontal call, which wires the layout manager, snap helper, decoration, adapter
 * listener and a KRMiddleItemFinder scroll listener. Adapter events are forwarded to the outside
 * AdapterEventListener and then used to center the loaded, selected or clicked student.
 * KRMiddleItemFinder reports the middle item to the callback field, which asks the adapter to load
 * that student's info. The same callback passes scroll start and finish on to
 * ScrollingStateListener.
 */
package co.velvovex.klassroom.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRKlassworkUserAdapter;
import co.velvovex.klassroom.item_decorator.KRCenterDecoration;
import co.velvovex.klassroom.layoutmanager.KRCenterZoomFadeLayoutManager;
import co.velvovex.klassroom.listener.KRMiddleItemFinder;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.KRCenterSmoothScroller;

public class KRUserListView extends RelativeLayout {

    /**
     * Receives the scroll start and finish events that KRMiddleItemFinder reports through the
     * callback field; when no listener is set, the events are dropped.
     */
    public interface ScrollingStateListener {
        void onScrollStarted();
        void onScrollFinished();
    }

    /**
     * Both offsets go to KRCenterDecoration, and the cover offset also goes to KRMiddleItemFinder;
     * both are zero here.
     */
    private static final int RECYCLER_VIEW_ITEM_OFFSET_PX = 0;
    private static final int RECYCLER_VIEW_ITEM_COVER_OFFSET_PX = 0;
    /**
     * Delay in milliseconds handed to KRMiddleItemFinder together with the callback.
     */
    private static final int USER_SELECT_DELAY_MILLSEC = 300;

    private RecyclerView rvStudentList;
    private KRKlassworkUserAdapter klassworkUserAdapter;
    private GestureDetector gestureDetector;
    private KRKlassworkUserAdapter.AdapterEventListener adapterEventListener;
    private ScrollingStateListener scrollingStateListener;

    public KRUserListView(Context context) {
        super(context);
        init();
    }

    public KRUserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRUserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRUserListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so rvStudentList is bound before any public method can run.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_student_list, this);
        rvStudentList = findViewById(R.id.rvStudentList);
    }

    /**
     * Only the first call builds the list. Later calls skip all setup, so the klass, klasswork and
     * id passed then are not used, and they only reload the adapter's items.
     */
    public void initWithMemberHorizontal(KRKlass klass, String relatedKlassworkId,KRKlasswork klasswork){
        if(klassworkUserAdapter ==null) {
            klassworkUserAdapter = new KRKlassworkUserAdapter(getContext(), klass, klasswork,relatedKlassworkId);
            LinearLayoutManager linearLayoutManager = new KRCenterZoomFadeLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            rvStudentList.setLayoutManager(linearLayoutManager);
            SnapHelper snapHelper = new LinearSnapHelper();
            // A RecyclerView holds a single OnFlingListener, and attachToRecyclerView throws
            // IllegalStateException when one is already set, so the listener is cleared first to
            // let the new helper attach.
            snapHelper.attachToRecyclerView(null);
            rvStudentList.setOnFlingListener(null);
            snapHelper.attachToRecyclerView(rvStudentList);

            rvStudentList.addItemDecoration(new KRCenterDecoration(RECYCLER_VIEW_ITEM_OFFSET_PX,RECYCLER_VIEW_ITEM_COVER_OFFSET_PX));

            klassworkUserAdapter.setOnAdapterEventListener(new KRKlassworkUserAdapter.AdapterEventListener() {
                @Override
                public void onAdapterLoaded(boolean isTeacher, String userName, String relatedId) {
                    if(adapterEventListener!=null){
                        adapterEventListener.onAdapterLoaded(isTeacher, userName,relatedId);
                    }

                    // Centers the first student whose id equals relatedId, ignoring case. When no
                    // student matches, the list is not scrolled.
                    if(relatedId !=null){
                        for(KRStudent student:klassworkUserAdapter.getItems()){
                            if(relatedId.equalsIgnoreCase(student.getId())){
                                scrollToCenter(klassworkUserAdapter.getItems().indexOf(student));
                                break;
                            }
                        }
                    }else{
                        // With no related id, the first item is centered.
                        scrollToCenter(0);
                    }
                }

                @Override
                public void onItemSelected(String itemId, int itemPosition) {
                    if(adapterEventListener!=null){
                        adapterEventListener.onItemSelected(itemId, itemPosition);
                    }
                    // A selection jumps to the center without animation. A click, handled below,
                    // animates instead.
                    scrollToCenter(itemPosition);
                }

                @Override
                public void onItemClicked(String itemId, int itemPosition) {
                    if(adapterEventListener!=null){
                        adapterEventListener.onItemClicked(itemId, itemPosition);
                    }

                    smoothScrollToPositionInCenter(itemPosition);
                }
            });



            // Registered only after the adapter exists, so callback.onItemFound can always reach
            // klassworkUserAdapter.
            rvStudentList.addOnScrollListener( new KRMiddleItemFinder(getContext(), linearLayoutManager, callback, RECYCLER_VIEW_ITEM_COVER_OFFSET_PX,USER_SELECT_DELAY_MILLSEC));

            rvStudentList.setAdapter(klassworkUserAdapter);
        }
        // Runs on every call, including the first one right after setup.
        klassworkUserAdapter.updateItems();
    }

    /**
     * Posted to the next animation frame so it runs after pending layout. Nothing happens if no
     * layout manager is set. The scroll itself is done by KRCenterSmoothScroller.
     */
    public void smoothScrollToPositionInCenter(int itemPosition) {
        rvStudentList.postOnAnimation(() -> {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvStudentList.getLayoutManager();
            if (linearLayoutManager != null) {
                RecyclerView.SmoothScroller smoothScroller = new KRCenterSmoothScroller(getContext());
                smoothScroller.setTargetPosition(itemPosition);
                linearLayoutManager.startSmoothScroll(smoothScroller);
            }
        });
    }

    /**
     * As a field initializer this is assigned before any constructor body runs, so it is never
     * null when initWithMemberHorizontal passes it to KRMiddleItemFinder.
     */
    KRMiddleItemFinder.MiddleItemCallback callback = new KRMiddleItemFinder.MiddleItemCallback() {
        @Override
        public void onItemFound(int position) {
            klassworkUserAdapter.loadStudentInfo(position);
        }

        @Override
        public void onScrollFinished() {
            if(scrollingStateListener !=null){
                scrollingStateListener.onScrollFinished();
            }
        }

        @Override
        public void onScrollStarted() {
            if(scrollingStateListener !=null){
                scrollingStateListener.onScrollStarted();
            }
        }
    };

    public void setAdapterEventListener(KRKlassworkUserAdapter.AdapterEventListener adapterEventListener){
        this.adapterEventListener = adapterEventListener;
    }

    public KRKlassworkUserAdapter.AdapterEventListener getAdapterEventListener() {
        return adapterEventListener;
    }

    public void setScrollingStateListener(ScrollingStateListener scrollingStateListener) {
        this.scrollingStateListener = scrollingStateListener;
    }

    public ScrollingStateListener getScrollingStateListener() {
        return scrollingStateListener;
    }

    /**
     * The layout manager is read now, but the offset is computed on the next frame, once children
     * are measured. The offset puts the item's left edge where its middle lands on the list's
     * middle, taking the first visible child's width as the item width. For example, a list 1080
     * wide with a child 200 wide gives an offset of 540 - 100 = 440. With no laid-out children
     * nothing scrolls.
     */
    public void scrollToCenter(int position){
         LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvStudentList.getLayoutManager();

        rvStudentList.postOnAnimation(() -> {
            int center = rvStudentList.getMeasuredWidth()/2;
            View firstChild = rvStudentList.getChildAt(0);
            if(linearLayoutManager != null && firstChild != null) {
                linearLayoutManager.scrollToPositionWithOffset(position,
                        center-(firstChild.getWidth()/2));
            }
        });
    }

    /**
     * calculateSpeedPerPixel divides this by densityDpi. At 420 dpi that is 70 / 420, about 0.167
     * ms per pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 70f;

    /**
     * Indices into the two-element distance array; DIMENSION is its length.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;
    private static final int DIMENSION = 2;

    /**
     * Returns null when the layout manager cannot supply scroll vectors, because
     * LinearSmoothScroller needs them to find its target.
     */
    private LinearSmoothScroller createSnapScroller(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound( @NonNull View targetView, RecyclerView.State state, @NonNull Action action) {
                // The duration comes from the larger of the two axis distances. When it works out
                // to 0, the action is left unchanged.
                int[] snapDistances = calculateDistanceToFinalSnap(layoutManager, targetView);
                final int dx = snapDistances[HORIZONTAL];
                final int dy = snapDistances[VERTICAL];
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
    }

    /**
     * An axis that the layout manager cannot scroll keeps a distance of 0.
     */
    private int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[DIMENSION];
        if (layoutManager.canScrollHorizontally()) {
            out[HORIZONTAL] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));;
        }

        if (layoutManager.canScrollVertically()) {
            out[VERTICAL] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));
        }
        return out;
    }

    private int distanceToCenter(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView, OrientationHelper helper) {
        // Example: decorated start 300 and width 200 give a child center of 400. With a total
        // space of 1000 the container center is 500, so the result is -100, a negative value
        // meaning the child sits before the center.
        final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
        final int containerCenter;
        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getTotalSpace() / 2;
        } else {
            containerCenter = helper.getEnd() / 2;
        }
        return childCenter - containerCenter;
    }

    /**
     * Does nothing until initWithMemberHorizontal has created the adapter.
     */
    public void updateItems(boolean isLoaded){
        if(klassworkUserAdapter!=null) {
            klassworkUserAdapter.updateItems(isLoaded);
        }
    }

}

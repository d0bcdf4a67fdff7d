/*
 * Mutable bundle of book display settings: single page, grid, edit and preview flags, a width and
 * height, and references to the views and services the book UI works with. It is made either
 * through the eleven-argument constructor or through the nested builder from getBuilder, whose
 * build hands its fields straight to that constructor. Most setters return this so calls chain,
 * but setViewPager and setRecyclerView return void. Neither the constructor nor the builder
 * accepts a ViewPager2, so getVpBook returns null until setViewPager is called.
 */
package co.velvovex.klassroom.model.klassbook;

import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.sdk.klassbook.KRDataManagerService;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureFrameLayout;

public class KRBookOptions {
    private boolean isSinglePageMode;
    private boolean isGridVisible;
    private boolean isEditMode;
    private boolean isPreviewPage;
    /**
     * Both stay 0 when built without withActualWidth or withActualHeight.
     */
    private int actualWidth;
    private int actualHeight;
    private RelativeLayout bookContainer;
    private GestureController gestureController;
    private ViewPager2 vpBook;
    private RecyclerView rvBook;
    private KRDataManagerService dataManagerService;
    private GestureFrameLayout gflZoomable;

    /**
     * The four booleans come in the order single page, preview, grid, edit, which differs from the
     * field order; since all are boolean, a swapped argument still compiles, so match positions
     * with care.
     */
    public KRBookOptions(
            boolean isSinglePageMode,
            boolean isPreviewPage,
            boolean isGridVisible,
            boolean isEditMode,
            int actualWidth,
            int actualHeight,
            RelativeLayout bookContainer,
            GestureController gestureController,
            GestureFrameLayout gflZoomable,
            KRDataManagerService dataManagerService,
            RecyclerView rvBook
    ) {
        this.isSinglePageMode = isSinglePageMode;
        this.isPreviewPage = isPreviewPage;
        this.isGridVisible = isGridVisible;
        this.isEditMode = isEditMode;
        this.actualWidth = actualWidth;
        this.actualHeight = actualHeight;
        // View, controller and service objects are stored by reference, so these options and their
        // callers share the same instances.
        this.bookContainer = bookContainer;
        this.gestureController = gestureController;
        this.dataManagerService = dataManagerService;
        this.gflZoomable = gflZoomable;
        this.rvBook = rvBook;
    }

    public boolean isPreviewPage() {
        return isPreviewPage;
    }

    /**
     * Changing a flag after construction mutates this instance, so every holder of the object sees
     * the new value at once.
     */
    public KRBookOptions setPreviewPage(boolean previewPage) {
        isPreviewPage = previewPage;
        return this;
    }

    public boolean isSinglePageMode() {
        return isSinglePageMode;
    }

    public KRBookOptions setSinglePageMode(boolean singlePageMode) {
        isSinglePageMode = singlePageMode;
        return this;
    }

    public boolean isGridVisible() {
        return isGridVisible;
    }

    public KRBookOptions setGridVisible(boolean gridVisible) {
        isGridVisible = gridVisible;
        return this;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public KRBookOptions setEditMode(boolean editMode) {
        isEditMode = editMode;
        return this;
    }

    /**
     * The builder's constructor is private, so this is the only way to get one; each call returns
     * a fresh builder with all flags false, sizes 0 and references null.
     */
    public static KRBookOptionsBuilder getBuilder() {
        return new KRBookOptionsBuilder();
    }

    public int getActualWidth() {
        return actualWidth;
    }

    public KRBookOptions setActualWidth(int actualWidth) {
        this.actualWidth = actualWidth;
        return this;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    public KRBookOptions setActualHeight(int actualHeight) {
        this.actualHeight = actualHeight;
        return this;
    }

    public RelativeLayout getBookContainer() {
        return bookContainer;
    }

    public KRBookOptions setBookContainer(RelativeLayout bookContainer) {
        this.bookContainer = bookContainer;
        return this;
    }

    public GestureController getGestureController() {
        return gestureController;
    }

    public KRBookOptions setGestureController(GestureController gestureController) {
        this.gestureController = gestureController;
        return this;
    }

    public void setViewPager(ViewPager2 vpBook) {
        this.vpBook = vpBook;
    }

    /**
     * Replaces the RecyclerView given at construction; unlike most setters here it returns void,
     * so it cannot be chained.
     */
    public void setRecyclerView(RecyclerView rvBook) {
        this.rvBook = rvBook;
    }

    public ViewPager2 getVpBook() {
        return vpBook;
    }

    public RecyclerView getRvBook() {
        return rvBook;
    }

    public KRDataManagerService getDataManagerService() {
        return dataManagerService;
    }

    public KRBookOptions setDataManagerService(KRDataManagerService dataManagerService) {
        this.dataManagerService = dataManagerService;
        return this;
    }

    public GestureFrameLayout getGflZoomable() {
        return gflZoomable;
    }

    public KRBookOptions setGflZoomable(GestureFrameLayout gflZoomable) {
        this.gflZoomable = gflZoomable;
        return this;
    }

    /************** Builder **********************/
    public static class KRBookOptionsBuilder {
        /**
         * These mirror the outer fields except that there is no ViewPager2, and recyclerView feeds
         * the outer rvBook.
         */
        private boolean isSinglePageMode;
        private boolean isGridVisible;
        private boolean isEditMode;
        private boolean isPreviewPage;
        private int actualWidth;
        private int actualHeight;
        private RelativeLayout bookContainer;
        private GestureController gestureController;
        private KRDataManagerService dataManagerService;
        private GestureFrameLayout gflZoomable;
        private RecyclerView recyclerView;

        private KRBookOptionsBuilder() {
        }

        public KRBookOptionsBuilder withIsSinglePageMode(boolean isSinglePageMode) {
            this.isSinglePageMode = isSinglePageMode;
            return this;
        }

        public KRBookOptionsBuilder withIsGridVisible(boolean isGridVisible) {
            this.isGridVisible = isGridVisible;
            return this;
        }

        public KRBookOptionsBuilder withIsEditMode(boolean isEditMode) {
            this.isEditMode = isEditMode;
            return this;
        }

        public KRBookOptionsBuilder withActualWidth(int actualWidth) {
            this.actualWidth = actualWidth;
            return this;
        }

        public KRBookOptionsBuilder withActualHeight(int actualHeight) {
            this.actualHeight = actualHeight;
            return this;
        }

        public KRBookOptionsBuilder withContainer(RelativeLayout bookContainer) {
            this.bookContainer = bookContainer;
            return this;
        }

        public KRBookOptionsBuilder withPreviewPage(boolean isPreviewPage) {
            this.isPreviewPage = isPreviewPage;
            return this;
        }

        /**
         * Each call makes a new options object from the current builder state, so one builder can
         * produce several instances that share the same view references.
         */
        public KRBookOptions build() {
            return new KRBookOptions(
                    isSinglePageMode,
                    isPreviewPage,
                    isGridVisible,
                    isEditMode,
                    actualWidth,
                    actualHeight,
                    bookContainer,
                    gestureController,
                    gflZoomable,
                    dataManagerService,
                    recyclerView
            );
        }

        /**
         * Supplies the controller the built options return from getGestureController; without it
         * that getter yields null.
         */
        public KRBookOptionsBuilder withController(GestureController controller) {
            gestureController = controller;
            return this;
        }

        /**
         * Writes the same field as setGflZoomable, so whichever of the two runs last decides the
         * value passed to build.
         */
        public KRBookOptionsBuilder withControllerView(GestureFrameLayout controllerView) {
            gflZoomable = controllerView;
            return this;
        }

        public GestureFrameLayout getGflZoomable() {
            return gflZoomable;
        }

        public KRBookOptionsBuilder setGflZoomable(GestureFrameLayout gflZoomable) {
            this.gflZoomable = gflZoomable;
            return this;
        }

        public KRDataManagerService getDataManagerService() {
            return dataManagerService;
        }

        /**
         * The service and the RecyclerView have only set-prefixed methods here, not with-prefixed
         * ones; both return the builder and chain like the rest.
         */
        public KRBookOptionsBuilder setDataManagerService(KRDataManagerService dataManagerService) {
            this.dataManagerService = dataManagerService;
            return this;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public KRBookOptionsBuilder setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }
    }

}

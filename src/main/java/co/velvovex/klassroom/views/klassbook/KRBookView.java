/*
 * Hosts a book as a cover preview, a vertical scrolling list of pages, or a horizontal pager. It
 * inflates all three views, then removes the ones the chosen mode does not use. setBook or
 * setBookWithPages must run first: they create the shared pages adapter, pick the mode from the
 * options and attach the gesture listener that locks paging while zoomed. setOnPageChangeListener
 * then keeps the current page index in a field, which updateBook uses to restore the scroll after
 * a reload. The nested transformer makes pager pages curl in place instead of sliding.
 */
package co.velvovex.klassroom.views.klassbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.HorizontalMenuLayoutManager;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.flipviewpager.PageCurl;
import co.velvovex.klassroom.views.klassbook.adapter.KRPagesAdapter;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;

import java.util.ArrayList;
import java.util.HashMap;

public class KRBookView extends ConstraintLayout {

    private ViewPager2 vpBook;
    private RecyclerView rvBook;
    private KRPageView pvCover;
    private KRBook book;
    private KRBookOptions bookOptions;
    private KRPagesAdapter pagesAdapter;
    private LinearLayout container;
    /**
     * Last page index reported by the pager callbacks or by the list when its scrolling stops;
     * updateBook scrolls back to it.
     */
    private int position = 0;
    /**
     * Top edge in pixels of the first visible list item, measured when list scrolling stops.
     */
    private int offset;

    public KRBookView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public KRBookView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRBookView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates into this view itself, so the children looked up here exist right after
     * construction; context and attrs are not read. Any of the four view fields may later be set
     * to null by setBook or setBookWithPages.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_book, this);
        rvBook = findViewById(R.id.rvBook);
        vpBook = findViewById(R.id.vpBook);
        pvCover = findViewById(R.id.pvCover);
        container = findViewById(R.id.container);
    }

    /**
     * Chooses one of three modes from the options: preview page, single-page vertical list, or
     * horizontal pager. Views removed from the container are also nulled and nothing restores
     * them, so a later call can only use the views that earlier calls left in place.
     */
    public void setBook(KRBook book, KRBookOptions bookOptions) {
        this.book = book;
        this.bookOptions = bookOptions;
        // The data manager service, when present, receives the book before any view is built.
        if (bookOptions.getDataManagerService() != null) {
            bookOptions.getDataManagerService().setKlassbook(book);
        }

        if (bookOptions.isPreviewPage()) {
            if (vpBook != null) {
                vpBook.setVisibility(GONE);
                container.removeView(vpBook);
                vpBook = null;
            }

            if (rvBook != null) {
                rvBook.setVisibility(GONE);
                container.removeView(rvBook);
                rvBook = null;
            }

            if (pvCover != null) {
                pvCover.setVisibility(VISIBLE);
                // With a preview, the cover shows the preview's first page at index 0; without
                // one, the cover builds its preview from the whole book.
                if (book.getPreview() != null) {
                    pvCover.setPage(
                            book.getPreview().getPages().get(0),
                            book,
                            book.getRuntime(),
                            bookOptions,
                            0
                    );
                } else {
                    pvCover.setPagePreview(book, bookOptions);
                }
            }
        } else {
            // The adapter is created once, and only that first creation resets the data manager's
            // history. Later calls just replace the pages, so the list and the pager keep using
            // the same adapter instance.
            if (pagesAdapter == null) {
                if (bookOptions.getDataManagerService() != null) {
                    bookOptions.getDataManagerService().resetHistory();
                }

                // Pages come from the full content when it is present and fall back to the preview
                // otherwise; the same choice is made in the else branch and in handleSwapElements.
                pagesAdapter = new KRPagesAdapter(getContext(), book, (book.getContent() != null ? book.getContent() : book.getPreview()).getPages(), bookOptions);
                pagesAdapter.setHasStableIds(true);
            } else {
                pagesAdapter.setPages((book.getContent() != null ? book.getContent() : book.getPreview()).getPages(), book);
            }

            bookOptions.setViewPager(vpBook);

            if (bookOptions.isSinglePageMode()) {
                if (vpBook != null) {
                    vpBook.setVisibility(GONE);
                    container.removeView(vpBook);
                    vpBook = null;
                }

                if (pvCover != null) {
                    pvCover.setVisibility(GONE);
                    container.removeView(pvCover);
                    pvCover = null;
                }

                if (rvBook != null) {
                    // Layout manager, adapter and the options' list reference are set only on the
                    // first pass, while the list has no adapter; later calls reuse them.
                    if (rvBook.getAdapter() == null) {
                        rvBook.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
                        rvBook.setAdapter(pagesAdapter);
                        bookOptions.setRecyclerView(rvBook);
                    }

                    rvBook.setVisibility(VISIBLE);
                    // Removing before adding keeps the listener registered once, however often
                    // setBook runs.
                    bookOptions.getGestureController().removeOnStateChangeListener(stateChangeListener);
                    bookOptions.getGestureController().addOnStateChangeListener(stateChangeListener);
                }
            } else {
                if (rvBook != null) {
                    rvBook.setVisibility(GONE);
                    container.removeView(rvBook);
                    rvBook = null;
                }

                if (pvCover != null) {
                    pvCover.setVisibility(GONE);
                    container.removeView(pvCover);
                    pvCover = null;
                }

                if (vpBook != null) {
                    vpBook.setVisibility(VISIBLE);
                    vpBook.setAdapter(pagesAdapter);
                    // Pages are spaced 16 dp apart while sliding.
                    vpBook.setPageTransformer(new MarginPageTransformer(MetricsHelper.dpToPx(16)));
                    bookOptions.getGestureController().removeOnStateChangeListener(stateChangeListener);
                    bookOptions.getGestureController().addOnStateChangeListener(stateChangeListener);
                }
            }
        }

    }

    /**
     * Shows the given pages in the list with a horizontal layout manager, replacing any manager
     * set before, and hides the cover and the pager. Unlike setBook, it does not touch the data
     * manager service or the gesture listener.
     */
    public void setBookWithPages(KRBook book, KRBookOptions bookOptions, ArrayList<KRPage> pages) {
        this.book = book;
        this.bookOptions = bookOptions;
        if (pagesAdapter == null) {
            pagesAdapter = new KRPagesAdapter(getContext(), book, pages, bookOptions);
            pagesAdapter.setHasStableIds(true);
        } else {
            pagesAdapter.setPages(pages, book);
        }

        if (rvBook != null) {
            rvBook.setVisibility(VISIBLE);
            rvBook.setLayoutManager(new HorizontalMenuLayoutManager(getContext()));
            rvBook.setAdapter(pagesAdapter);
        }

        if (pvCover != null) {
            pvCover.setVisibility(GONE);
            container.removeView(pvCover);
            pvCover = null;
        }

        if (vpBook != null) {
            vpBook.setVisibility(GONE);
            vpBook = null;
        }
    }

    /**
     * Passes the swap data to the adapter together with the content pages, or the preview pages
     * when content is null; does nothing before an adapter exists.
     */
    public void handleSwapElements(HashMap<String, Object> data, KRBook book) {
        if (pagesAdapter != null) {
            pagesAdapter.handleSwapElements(data, book, (book.getContent() != null ? book.getContent() : book.getPreview()).getPages());
        }
    }

    /**
     * Registers on the pager if it still exists, otherwise on the list; with neither, the listener
     * is dropped. Each call adds a new callback and keeps the earlier ones.
     */
    public void setOnPageChangeListener(ViewPager2.OnPageChangeCallback onPageChangeListener) {
        if (vpBook != null) {
            vpBook.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    // Both pager callbacks record the index in the outer position field before
                    // forwarding it.
                    KRBookView.this.position = position;
                    if (onPageChangeListener != null)
                        onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    KRBookView.this.position = position;
                    if (onPageChangeListener != null)
                        onPageChangeListener.onPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    if (onPageChangeListener != null)
                        onPageChangeListener.onPageScrollStateChanged(state);
                }
            });
        } else if (rvBook != null) {
            rvBook.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Only the vertical manager that single-page mode installs is read. The
                    // horizontal manager from setBookWithPages is skipped.
                    VerticalMenuLayoutManager linearLayoutManager = recyclerView.getLayoutManager() instanceof VerticalMenuLayoutManager
                            ? (VerticalMenuLayoutManager) recyclerView.getLayoutManager() : null;
                    // Only an idle list is measured: the first visible item becomes the position
                    // and its top edge the offset. Example: if item 3 starts 120 px above the list
                    // top, the listener gets onPageScrolled(3, -120, -120).
                    if (linearLayoutManager != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        position = linearLayoutManager.findFirstVisibleItemPosition();
                        View view = linearLayoutManager.findViewByPosition(position);

                        // If that item has no view, the previous offset is reported again.
                        if (view != null) {
                            offset = view.getTop();
                        }
                        if (onPageChangeListener != null)
                            onPageChangeListener.onPageScrolled(position, offset, offset);
                    }
                }
            });
        }
    }

    /**
     * Reloads through setBook, then restores the saved position field. In single-page mode the
     * offset argument, not the offset field, sets the item's top edge; otherwise the pager jumps
     * there without animation.
     */
    public void updateBook(KRBook book, KRBookOptions bookOptions, int offset) {
        this.book = book;
        this.bookOptions = bookOptions;
        setBook(book, bookOptions);

        if (bookOptions.isSinglePageMode()) {
            scrollToPositionWithOffset(position, offset);
        } else {
            scrollToPosition(position, false);
        }
    }

    /**
     * Moves whichever of the pager and the list still exist; the list ignores smooth and jumps.
     */
    public void scrollToPosition(int position, boolean smooth) {
        if (vpBook != null) {
            vpBook.setCurrentItem(position, smooth);
        }
        if (rvBook != null && rvBook.getLayoutManager() != null) {
            rvBook.getLayoutManager().scrollToPosition(position);
        }
    }

    /**
     * Acts only on the list and expects its manager to be the vertical one that single-page mode
     * installs.
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        if (rvBook != null && rvBook.getLayoutManager() != null) {
            ((VerticalMenuLayoutManager) rvBook.getLayoutManager()).scrollToPositionWithOffset(position, offset);
        }
    }

    public KRBook getBook() {
        return book;
    }

    public KRBookOptions getBookOptions() {
        return bookOptions;
    }

    public KRPagesAdapter getPagesAdapter() {
        return pagesAdapter;
    }

    /**
     * Locks page swipes on the pager, or scrolling on the list, while zoom is above 1, and unlocks
     * them at zoom 1 or below. The pager takes precedence when both exist. States reported while
     * the gesture controller is animating are skipped, so they leave the lock as it was.
     */
    GestureController.OnStateChangeListener stateChangeListener = new GestureController.OnStateChangeListener() {
        @Override
        public void onStateChanged(State state) {
            if (!bookOptions.getGestureController().isAnimating()) {
                if (vpBook != null) {
                    vpBook.setUserInputEnabled(!(state.getZoom() > 1f));
                } else if (rvBook != null && rvBook.getLayoutManager() != null) {
                    ((VerticalMenuLayoutManager) rvBook.getLayoutManager()).setScrollingEnabled(!(state.getZoom() > 1f));
                }
            }
        }

        // Resets are ignored; only onStateChanged drives the lock.
        @Override
        public void onStateReset(State oldState, State newState) {
        }
    };

    // Help how to place the book view in activity
    public static final String EXAMPLE_OF_PLACING_BOOK_VIEW =
            "<androidx.constraintlayout.widget.ConstraintLayout\n" +
                    "            android:id=\"@+id/clContainer\"\n" +
                    "            android:layout_width=\"match_parent\"\n" +
                    "            android:layout_height=\"wrap_content\"\n" +
                    "            app:layout_constraintEnd_toEndOf=\"parent\"\n" +
                    "            app:layout_constraintStart_toStartOf=\"parent\"\n" +
                    "            app:layout_constraintTop_toTopOf=\"parent\"\n" +
                    "            android:background=\"#F0F2F6\"\n" +
                    "            android:paddingTop=\"30dp\"\n" +
                    "            android:paddingBottom=\"30dp\"\n" +
                    "            >\n" +
                    "\n" +
                    "            <RelativeLayout\n" +
                    "                android:id=\"@+id/rlCoverContainer\"\n" +
                    "                android:layout_width=\"match_parent\"\n" +
                    "                android:layout_height=\"wrap_content\"\n" +
                    "                app:layout_constraintEnd_toEndOf=\"parent\"\n" +
                    "                app:layout_constraintStart_toStartOf=\"parent\"\n" +
                    "                app:layout_constraintTop_toTopOf=\"parent\"\n" +
                    "                android:background=\"@color/white\"\n" +
                    "                >\n" +
                    "\n" +
                    "                <co.velvovex.klassroom.views.klassbook.KRBookView\n" +
                    "                    android:id=\"@+id/bvCover\"\n" +
                    "                    android:layout_width=\"wrap_content\"\n" +
                    "                    android:layout_height=\"wrap_content\"\n" +
                    "                    android:layout_centerInParent=\"true\"\n" +
                    "                    />\n" +
                    "\n" +
                    "            </RelativeLayout>\n" +
                    "\n" +
                    "        </androidx.constraintlayout.widget.ConstraintLayout>";

    /**
     * Makes each PageCurl page stay in place and curl instead of sliding; page views of any other
     * type are left untouched.
     */
    public static class PageCurlPageTransformer implements ViewPager2.PageTransformer {
        public PageCurlPageTransformer() {
        }

        @Override
        public void transformPage(@NonNull View page, float position) {
            if (page instanceof PageCurl) {
                // Example: at position 0.5 on a 1000 px wide page, the translation is -500 px,
                // which cancels the pager's own shift of half a width. Pages at -1, at 1 or beyond
                // are reset to 0.
                if (position > -1 && position < 1) {
                    // Counter the pager's slide so the page stays in place while it curls
                    float width = page.getWidth();
                    page.setTranslationX(-position * width);
                } else {
                    page.setTranslationX(0);
                }

                // The curl factor is the raw position from -1 to 1 inclusive, so neighbours that
                // are exactly one page away get a factor of -1 or 1.
                if (position <= 1 && position >= -1) {
                    ((PageCurl) page).setCurlFactor(position);
                }
            }
        }
    }

}

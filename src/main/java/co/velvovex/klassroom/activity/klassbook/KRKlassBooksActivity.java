/*
 * Lists the books of one klass under one filter. The klass ID, the filter ordinal and the
 * shared-list choice arrive as extras. After the views are bound it fetches the klass list,
 * resolves the klass, and on the first updateUI builds the adapter, search and layout and queues a
 * full load. loadMore asks the book manager to load books, and on success reload rebuilds the
 * list. It takes the manager's list for the filter, keeps books of this klass, sorts them and
 * hands them to the adapter through updateUI. Book events from the SDK trigger the same reload, a
 * purchase closes the screen, and a duplicated book opens its preview after a delay.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.klassbook.KRBooksAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.klassbook.KRKlassbookFilter;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.search_view.KRSearchView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRKlassBooksActivity extends BaseActivity implements KREventListener {
    /**
     * Intent extra key for the klass ID; without it the activity finishes.
     */
    public static String KLASS_ID_STRING = "klassId";

    private KRSearchView svSearch;
    private FrameLayout viewNoResult;
    private RecyclerView rvProduct;
    private ImageView imgPostSeparator;
    protected SwipeRefreshLayout swipeToRefresh;
    private TextView subTitle;

    /**
     * Klass whose books are shown; reload compares it case-insensitively with each book's klass
     * ID.
     */
    private String klassId;
    /**
     * Looked up in the client's klass map once klasses are fetched; if the ID is not in the map it
     * stays null and the title is not set.
     */
    private KRKlass klass;
    /**
     * Set from the filter extra; reload switches on it, so it must be non-null before the first
     * load completes.
     */
    private KRKlassbookFilter filter = null;
    /**
     * Only read for the shared filter, where it chooses between the manager's two shared lists.
     */
    private boolean isClassSharings = false;
    private KRBooksAdapter booksAdapter = null;
    /**
     * Rows handed to the adapter; reload replaces this list object rather than clearing it, and
     * updateUI passes the new one on with setBooks.
     */
    private ArrayList<KRBook> krBooks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_klassbooks);

        initUI();

        // Closed when the first load succeeds or fails.
        ProgressDlg.showProcess(this, "");

        initVariable();
    }

    private void initVariable() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(KLASS_ID_STRING)) {
                klassId = intent.getStringExtra(KLASS_ID_STRING);
            } else {
                // finish only schedules closing, so the remaining extras below are still read and
                // klassId stays null.
                finish();
            }

            if (intent.hasExtra("filter")) {
                // The int extra is an ordinal, e.g. 0 gives the first constant of
                // KRKlassbookFilter; an out-of-range value throws.
                filter = KRKlassbookFilter.values()[intent.getIntExtra("filter", 0)];
            }

            if (intent.hasExtra("isClassSharings")) {
                isClassSharings = intent.getBooleanExtra("isClassSharings", false);
            }

            // klass is null on first start, so the klass list is fetched and the klass is looked
            // up in the callback before updateUI runs.
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(klassId);
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        }
    }

    private void _initAfter() {
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        rvProduct = (RecyclerView) findViewById(R.id.rvProduct);
        svSearch = (KRSearchView) findViewById(R.id.svSearch);
        viewNoResult = (FrameLayout) findViewById(R.id.viewNoResult);
        subTitle = (TextView) findViewById(R.id.subTitle);
        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        imgPostSeparator = (ImageView) findViewById(R.id.imgPostSeparator);
    }

    public void updateUI() {
        if (klass != null) {
            navigationHeaderView.lblTitle.setText(klass.getName());
        }
        // Shows the current list size, which is zero before the first load.
        navigationHeaderView.setSubTitle(getString(R.string.lbl_number_klassbooks, krBooks.size()), false);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRKlassBooksActivity.this);
            }
        });

        // The adapter is built once. Swipe colours, search wiring, layout manager and listeners
        // are set only on this first call, and later calls just hand over the new list and filter.
        if (booksAdapter == null) {
            swipeToRefresh.setColorSchemeResources(R.color.colorPrimary,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);
            // Pull-to-refresh starts a full load; the adapter's reload listener or the load error
            // turns the spinner off.
            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeToRefresh.setRefreshing(true);
                    loadMore(true);
                }
            });

            booksAdapter = new KRBooksAdapter(this, krBooks, filter, navigationName);
            svSearch.setBackground(R.drawable.search_rounded_lightgray_bordered);
            // The adapter itself receives the search query changes.
            svSearch.setOnQueryTextListener(booksAdapter);
            svSearch.setSearchHint(R.string.search_a_klassbook);
            svSearch.setQueryHint(R.string.search_a_klassbook);
            svSearch.setTypingTimeout(0);
            svSearch.setMinCharToSearch(0);

            // Tablets get a wrapping, centred row layout so several books share a row; phones get
            // a vertical list.
            if (ScreenConfig.isTablet(this)) {
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
                layoutManager.setFlexWrap(FlexWrap.WRAP);
                layoutManager.setFlexDirection(FlexDirection.ROW);
                layoutManager.setAlignItems(AlignItems.STRETCH);
                layoutManager.setJustifyContent(JustifyContent.CENTER);
                rvProduct.setLayoutManager(layoutManager);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                rvProduct.setLayoutManager(layoutManager);
            }

            rvProduct.setHasFixedSize(true);
            rvProduct.setAdapter(booksAdapter);

            imgPostSeparator.setVisibility(View.GONE);
            subTitle.setText(R.string.lbl_klassbook_no_books);

            // The adapter reports its item count after reloading; the subtitle count and the
            // no-result view follow that count.
            booksAdapter.setOnReloadListener(new KRBooksAdapter.OnReloadListener() {
                @Override
                public void onReload(int totalItem) {
                    swipeToRefresh.setRefreshing(false);
                    navigationHeaderView.setSubTitle(getString(R.string.lbl_number_klassbooks, totalItem), false);
                    viewNoResult.setVisibility(totalItem == 0 ? View.VISIBLE : View.GONE);
                }
            });

            // The first load is queued on the refresh view instead of run inline, so it starts
            // after this setup returns.
            swipeToRefresh.post(new Runnable() {
                @Override
                public void run() {
                    loadMore(true);
                }
            });
        } else {
            booksAdapter.setBooks(krBooks, filter);
        }
    }

    public void reload() {
        // A fresh list is built each time and handed to the adapter through updateUI at the end.
        krBooks = new ArrayList<>();

        ArrayList<KRBook> tmpBooks = new ArrayList<>();
        // Picks the manager's list for the filter. A constant not listed here leaves the list
        // empty, and a null filter throws.
        switch (filter) {
            case purchased:
                tmpBooks = KRBookManager.getInstance().getPurchasedBooksList();
                break;
            case to_order:
                tmpBooks = KRBookManager.getInstance().getToOrderBooksList();
                break;
            case shared:
                if (isClassSharings) {
                    tmpBooks = KRBookManager.getInstance().getMySharedKlassBooksList();
                } else {
                    tmpBooks = KRBookManager.getInstance().getMySharedBooksList();
                }
                break;
            case saved:
                tmpBooks = KRBookManager.getInstance().getActiveBooksList();
                break;
            case trash:
                tmpBooks = KRBookManager.getInstance().getRemovedBooksList();
                break;
        }

        if (filter == KRKlassbookFilter.purchased) {
            // one entry per purchase of each book
            for (KRBook book : tmpBooks) {
                if (book.getKlassID().equalsIgnoreCase(klassId)) {
                    for (KRBookPurchase purchase : book.getPurchases().values()) {
                        try {
                            // Each clone carries one purchase ID, e.g. a book bought twice gives
                            // two rows with different purchase IDs, and a book with no purchases
                            // gives no row.
                            KRBook clone = (KRBook) book.clone();
                            clone.setPurchaseID(purchase.getId());
                            krBooks.add(clone);
                        } catch (CloneNotSupportedException e) {
                            // A book that cannot be cloned is left out for that purchase.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Other filters add each matching book once, as the manager holds it.
            for (KRBook book : tmpBooks) {
                if (book.getKlassID().equalsIgnoreCase(klassId)) {
                    krBooks.add(book);
                }
            }
        }

        // Oldest first, using updatedAt or else createdAt. A book with both dates null throws.
        Collections.sort(krBooks, new Comparator<KRBook>() {
            @Override
            public int compare(KRBook item1, KRBook item2) {
                Date itemDate1 = item1.getUpdatedAt() == null ? item1.getCreatedAt() : item1.getUpdatedAt();
                Date itemDate2 = item2.getUpdatedAt() == null ? item2.getCreatedAt() : item2.getUpdatedAt();
                return itemDate1.compareTo(itemDate2);
            }
        });
        // Rebinds the title, the count and the adapter with the sorted list.
        updateUI();
    }

    public void loadMore(boolean reload) {
        // The reload flag is passed through to the manager. The returned map and flag are not
        // used; reload reads the manager's lists instead.
        KRBookManager.getInstance().loadBooks(reload, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String, KRBook> books, Boolean moreAvailabe) {
                ProgressDlg.closeprocess(KRKlassBooksActivity.this);
                reload();
            }

            @Override
            public void onError(KRException krException) {
                // Stops the pull spinner here; on success the adapter's reload listener does that.
                swipeToRefresh.setRefreshing(false);
                ProgressDlg.closeprocess(KRKlassBooksActivity.this);
                MessageDialog.showErrorAlert(KRKlassBooksActivity.this, krException);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears any focus held inside the list, then gives focus to the list itself.
        if (rvProduct != null) {
            rvProduct.clearFocus();
            rvProduct.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onKREvent(KREvent evt, HashMap<String, Object> data) {
        super.onKREvent(evt, data);
        // Remove, restore and update events rebuild the list only once the adapter exists and the
        // event carries a non-null book; the book is used only for that check.
        if ((evt == KREvent.klassbook_removed
                || evt == KREvent.klassbook_restored
                || evt == KREvent.klassbook_updated) && booksAdapter != null && data.containsKey("book")) {
            KRBook book = (KRBook) data.get("book");
            if (book != null) {
                reload();
            }
        }

        if (evt == KREvent.klassbook_eliminated && booksAdapter != null && data.containsKey("book")) {
            KRBook book = (KRBook) data.get("book");
            if (book != null) {
                reload();
            }
        }


        // A purchase closes this screen once the list has been set up.
        if (evt == KREvent.klassbook_purchased && booksAdapter != null) {
            finish();
        }

        // Unlike the other events this does not wait for the adapter. It rebuilds the list, then
        // shows a progress dialog for 2500 ms before opening the copy's preview.
        if (evt == KREvent.klassbook_duplicated) {
            final KRBook book = (KRBook) data.get("book");
            if (book != null) {
                reload();

                ProgressDlg.showProcess(this, "");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDlg.closeprocess(KRKlassBooksActivity.this);
                        // The preview is opened by book ID with a slide-up enter animation.
                        Intent intent = new Intent(KRKlassBooksActivity.this, KRBookPreviewActivity.class);
                        intent.putExtra("bookID", book.getBookID());
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                }, 2500);
            }
        }
    }
}

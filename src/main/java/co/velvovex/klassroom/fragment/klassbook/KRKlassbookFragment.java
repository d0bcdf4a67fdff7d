/*
 * Shows a tabbed library of books, where a horizontal tab strip picks a KRKlassbookFilter. The
 * discover filter shows a shared adapter in either a vertical RecyclerView or a paged ViewPager2,
 * depending on screen height. Every other filter shows a book list with pull-to-refresh.
 * onViewCreated registers for events and calls initVariable, which either fetches products first
 * (then _initAfter) or goes straight to initUI and updateUI; initUI must run before updateUI
 * because updateUI uses the views it finds. Tab changes, refresh, resume, unhiding and
 * configuration changes all go through loadMore, which asks KRBookManager for books and calls
 * updateUI on success. Per-tab counts live on the KRKlassbookFilter enum constants, written by
 * setStvTabViewCounts and read by the tab strip.
 */
package co.velvovex.klassroom.fragment.klassbook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookPreviewActivity;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.adapter.KRScrollingTabAdapter;
import co.velvovex.klassroom.adapter.klassbook.KRKlassbookAdapter;
import co.velvovex.klassroom.adapter.klassbook.KRKlassbookDiscoverAdapter;
import co.velvovex.klassroom.adapter.klassbook.KRKlassbookDiscoverRVAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.klassbook.KRKlassbookFilter;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.viewholder.klassbook.KRBooksListRowViewHolder;
import co.velvovex.klassroom.views.KRInfoActionView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRScrollingTabView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Receives app events through onAppEvent and overrides onKREvent. It is registered with
 * KlassroomManager from onViewCreated until onDestroy, so events can arrive while the fragment is
 * hidden or paused.
 */
public class KRKlassbookFragment extends BaseFragment implements KRAppEventListener {
    /**
     * Currently selected tab. It starts at discover, may be replaced by the "type" argument, and
     * changes on tab selection; updateUI uses it to pick the container and adapter.
     */
    private KRKlassbookFilter filter = KRKlassbookFilter.discover;
    /**
     * Read from the "navigation_root" argument and passed only to the list adapter when it is
     * first created.
     */
    private String navigationName;
    private KRScrollingTabView<KRKlassbookFilter> stvTabView;
    private KRKlassbookAdapter klassbookAdapter;
    private RelativeLayout rlParentContainer;
    private FrameLayout viewNoResult;
    protected SwipeRefreshLayout swipeToRefresh;
    private RecyclerView rvProduct;
    private ImageView imgPostSeparator;
    private KRTopTabView ttbSharedByClass;
    private KRInfoActionView krInfoAction;
    /**
     * True when index 0 (class books) of the shared top tab is selected. initSharedTabView forces
     * it back to true whenever the filter is not shared; it feeds setBooks and the info panel
     * rule.
     */
    private boolean isSharedByMyClass = true;
    /**
     * Set when the info action switches to the shared tab, and consumed and reset in
     * updateSharedTopTabView.
     */
    private boolean shouldOpenClassShared = false;
    private TextView subTitle;
    private KRKlassbookDiscoverRVAdapter adapter;
    private ViewPager2 vpDiscover;
    private ExpandableLayout expandableInfoAction;
    /**
     * Written by both the pager and the list scroll callbacks; their state callbacks read it to
     * decide whether to hide or show the info panel.
     */
    boolean isScrollingUp = false;
    boolean isOnboardingShowing=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container at this point.
        return inflater.inflate(R.layout.fragment_klassbook, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before initVariable so events raised during the product fetch still reach
        // this fragment; removed in onDestroy.
        KlassroomManager.getInstance().addEventListener(this);
        initVariable(view);
    }


    private void initVariable(View view) {
        Bundle arg = getArguments();
        if (arg != null) {
            navigationName = arg.getString("navigation_root");
            if (arg.containsKey("type")) {
                // Parsed through getFilter, so unknown names fall back to discover instead of
                // throwing.
                filter = getFilter(arg.getString("type"));
            }
        }
        // Shown before any branch. It is closed on the fetch error path, in _initAfter on failure,
        // in loadMore callbacks, or by an adapter's reload listener.
        ProgressDlg.showProcess(getActivity(), "");
        // Products count as missing when the map is empty or has no "kb.digital" entry; then they
        // are fetched before any view is set up.
        if (KRClient.getInstance().getProductObjects().size() == 0 || KRClient.getInstance().getProductObjects().get("kb.digital") == null) {
            KRClient.getInstance().fetchProducts(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter(view);
                }

                @Override
                public void onError(KRException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    // The fetch is asynchronous, so the view's context is checked before dialogs
                    // are shown on it.
                    if (view != null && view.getContext() != null) {
                        ProgressDlg.closeprocess(view.getContext());
                        MessageDialog.showErrorAlert(view.getContext(), exception);
                    }
                }
            });
        } else {
            // Cached products path: the UI is built from books KRBookManager already holds,
            // without loadMore. onResume runs after this and triggers the load, because rvProduct
            // is now set.
            initUI(view);
            updateUI(true);
        }
    }

    /**
     * Tries the exact enum constant name first; valueOf throws for an unknown name, and the catch
     * maps aliases. For example, "to_order" resolves directly, "order" maps to saved, and "xyz"
     * falls back to discover.
     */
    private KRKlassbookFilter getFilter(String filterStr) {
        try {
            return KRKlassbookFilter.valueOf(filterStr);
        } catch (Exception ex) {
            switch (filterStr) {
                case "saved":
                    return KRKlassbookFilter.saved;
                case "order":
                    return KRKlassbookFilter.saved;
                case "purchased":
                    return KRKlassbookFilter.purchased;
                case "shared":
                    return KRKlassbookFilter.shared;
                default:
                    return KRKlassbookFilter.discover;
            }
        }
    }

    /**
     * Runs after a successful fetch and checks the products again. If "kb.digital" is still
     * absent, it closes the progress dialog, records the failure and alerts, and the alert's
     * button sends a HomeActivity host to its klasses section. Otherwise it builds the UI and,
     * unlike the cached path, loads books at once.
     */
    private void _initAfter(View view) {
        if (KRClient.getInstance().getProductObjects().size() == 0 || KRClient.getInstance().getProductObjects().get("kb.digital") == null) {
            ProgressDlg.closeprocess(view.getContext());
            FirebaseCrashlytics.getInstance().recordException(new KRException("Products still empty"));
            MessageDialog.showAlertMsg(view.getContext(), getString(R.string.app_name),
                    getString(R.string.str_error_try_to_reload_app), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a HomeActivity host is redirected; any other host just
                            // dismisses the alert.
                            if (getActivity() instanceof HomeActivity) {
                                ((HomeActivity) getActivity()).selectKlassesManually();
                            }
                        }
                    });
            return;
        }
        initUI(view);
        updateUI(true);
        loadMore(true, true);
    }

    /**
     * Also fills the inherited navigationHeaderView field. Every later init method dereferences
     * these views, so this must run first.
     */
    private void initUI(View view) {
        navigationHeaderView = view.findViewById(R.id.navigationHeaderView);
        stvTabView = view.findViewById(R.id.stvTabView);
        rvProduct = view.findViewById(R.id.rvProduct);
        vpDiscover = view.findViewById(R.id.vpDiscover);
        swipeToRefresh = view.findViewById(R.id.swipeToRefresh);
        viewNoResult = view.findViewById(R.id.viewNoResult);
        subTitle = view.findViewById(R.id.subTitle);
        imgPostSeparator = view.findViewById(R.id.imgPostSeparator);
        ttbSharedByClass = view.findViewById(R.id.ttbSharedByClass);
        krInfoAction = view.findViewById(R.id.krInfoAction);
        expandableInfoAction = view.findViewById(R.id.expandableInfoAction);
        rlParentContainer = view.findViewById(R.id.rlParentContainer);
    }

    /**
     * Rebuilds the screen for the current filter. isSoftUpdate is handed on to the list adapter's
     * setBooks. It is called from async callbacks, so it returns early when the fragment is no
     * longer attached.
     */
    public void updateUI(boolean isSoftUpdate) {
        if (!isAdded()) return;
        initNavigationHeaderView();
        initEmptyView();
        initSharedTabView();
        initStvTabView();
        initSwipeToRefresh();
        initInfoView();
        // Scroll callbacks are added on every call to updateUI.
        initScrollListener();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Discover has no pull-to-refresh; its adapter's reload listener only closes the progress
        // dialog and stops any spinner.
        if (filter == KRKlassbookFilter.discover) {
            rvProduct.setLayoutManager(layoutManager);
            swipeToRefresh.setEnabled(false);
            // The discover adapter is created once and reused across tab switches, so its listener
            // is set only at creation.
            if (adapter == null && getActivity() != null) {
                adapter = new KRKlassbookDiscoverRVAdapter();
                adapter.setOnReloadListener(new KRKlassbookDiscoverAdapter.OnReloadListener() {
                    @Override
                    public void onReload(int row) {
                        ProgressDlg.closeprocess(getContext());
                        swipeToRefresh.setRefreshing(false);
                    }
                });
            }
            // Screens whose pixel height is at most the 650dp conversion use the vertical list,
            // and taller ones use the pager. onAppEvent repeats this same test, so both must
            // change together.
            if (getResources().getDisplayMetrics().heightPixels <= MetricsHelper.dpToPx(650f)) {
                rvProduct.setVisibility(View.VISIBLE);
                vpDiscover.setVisibility(View.GONE);
                // Skips setAdapter when the adapter is already attached, so views are not rebuilt
                // on every update.
                if (rvProduct.getAdapter() != adapter)
                    rvProduct.setAdapter(adapter);
            } else {
                rvProduct.setVisibility(View.GONE);
                vpDiscover.setVisibility(View.VISIBLE);
                // On tablets the pager takes half the screen width in landscape and 80% in
                // portrait, truncated to int. For example, 1600 px gives 800 in landscape and 1200
                // px gives 960 in portrait.
                if (ScreenConfig.isTablet(getContext())) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vpDiscover.getLayoutParams();

                    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.5);    //For landscape mode
                    else
                        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);    // for portrait mode


                    vpDiscover.setLayoutParams(params);

                }
                if (vpDiscover.getAdapter() != adapter) {
                    // ViewPager2 keeps its pages in an internal RecyclerView as its first child,
                    // so child-attach listeners are cleared there before the adapter is attached.
                    if (vpDiscover.getChildAt(0) instanceof RecyclerView) {
                        ((RecyclerView) vpDiscover.getChildAt(0)).clearOnChildAttachStateChangeListeners();
                    }
                    // Keeps two pages on each side of the current one laid out offscreen.
                    vpDiscover.setOffscreenPageLimit(2);

                }
                vpDiscover.setAdapter(adapter);
            }
            viewNoResult.setVisibility(View.GONE);
        } else {
            // List filters use only the RecyclerView and allow pull-to-refresh.
            rvProduct.setVisibility(View.VISIBLE);
            vpDiscover.setVisibility(View.GONE);
            swipeToRefresh.setEnabled(true);
            // The list adapter is created once with the filter current at that time; later filter
            // changes reach it through setBooks.
            if (klassbookAdapter == null) {
                rvProduct.setLayoutManager(layoutManager);
                klassbookAdapter = new KRKlassbookAdapter(getActivity(), filter, navigationName);
                // DefaultItemAnimator normally reuses a holder on change only when payloads are
                // present. Book rows are always reused, so a changed row rebinds in place instead
                // of being swapped for a new holder.
                rvProduct.setItemAnimator(new DefaultItemAnimator() {
                    @Override
                    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
                        return viewHolder instanceof KRBooksListRowViewHolder || super.canReuseUpdatedViewHolder(viewHolder, payloads);
                    }
                });
                // A row count of 0 shows the empty view; any other count hides it. The spinner and
                // dialog close either way.
                klassbookAdapter.setOnReloadListener(new KRKlassbookAdapter.OnReloadListener() {
                    @Override
                    public void onReload(int row) {
                        viewNoResult.setVisibility((row == 0) ? View.VISIBLE : View.GONE);
                        swipeToRefresh.setRefreshing(false);
                        ProgressDlg.closeprocess(getContext());
                    }
                });
            }
            // Tab switches set the adapter to null, so it is reattached here after the reload.
            if (rvProduct.getAdapter() != klassbookAdapter)
                rvProduct.setAdapter(klassbookAdapter);
            klassbookAdapter.setBooks(filter, isSharedByMyClass, isSoftUpdate);
        }
        // Counts are refreshed after every rebuild, so the tabs reflect the books just loaded.
        setStvTabViewCounts();
    }

    /**
     * Collapses the info panel with animation. When the collapse completes while the pager is
     * visible, a one-pixel fake drag nudges the pager.
     */
    private void hideInfoView() {
        if (expandableInfoAction.isExpanded()) {
            expandableInfoAction.setExpanded(false, true);
            expandableInfoAction.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
                @Override
                public void onExpansionUpdate(float expansionFraction, int state) {
                    if (state == ExpandableLayout.State.COLLAPSED && vpDiscover.getVisibility() == View.VISIBLE) {
                        vpDiscover.beginFakeDrag();
                        vpDiscover.fakeDragBy(-1f);
                        vpDiscover.endFakeDrag();
                    }
                }
            });
        }
    }

    private void showInfoView() {
        // Nothing is shown when no books are shared with the class.
        if (KRBookManager.getInstance().getMySharedKlassBooksList().size() == 0) return;
        expandableInfoAction.setExpanded(true, true);
    }

    /**
     * The pager treats page 0 as "up": leaving it collapses the info panel, and resting on it
     * expands the panel. The list treats a non-positive dy as "up".
     */
    private void initScrollListener() {
        vpDiscover.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // position is the first visible page. While dragging from page 0 to page 1 it
                // stays 0, so the panel is hidden only once page 1 is reached.
                isScrollingUp = (position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (!isScrollingUp) {
                    // Reads the pager's current scroll state instead of the state argument.
                    if ((vpDiscover.getScrollState() == ViewPager2.SCROLL_STATE_SETTLING || vpDiscover.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) && expandableInfoAction.isExpanded()) {
                        hideInfoView();
                    }
                } else {
                    if (vpDiscover.getScrollState() == ViewPager2.SCROLL_STATE_IDLE && !expandableInfoAction.isExpanded()) {
                        showInfoView();
                    }
                }
            }
        });
        rvProduct.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is negative when scrolling toward the top and 0 when there is no vertical
                // movement; both count as up.
                isScrollingUp = (dy <= 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!isScrollingUp) {
                    if ((recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) && expandableInfoAction.isExpanded()) {
                        hideInfoView();
                    }
                } else {
                    if ((recyclerView.getScrollState() == ViewPager2.SCROLL_STATE_SETTLING || recyclerView.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) && !expandableInfoAction.isExpanded()) {
                        showInfoView();
                    }
                }
            }
        });
    }

    /**
     * Styles the shared-books banner. On click, if the shared tab is already open, it selects the
     * class books option. Otherwise it sets shouldOpenClassShared and switches tabs, and
     * onTabSelected then calls updateSharedTopTabView, which consumes the flag.
     */
    private void initInfoView() {
        krInfoAction.setImgCircleColor(R.color.krRed);
        krInfoAction.setImgMain(R.drawable.ic_share);
        krInfoAction.setImgMainColor(R.color.krRed);
        krInfoAction.setTxtTitle(getActivity().getString(R.string.lbl_kb_book_shared_with_me));
        krInfoAction.setElevation(6);
        krInfoAction.setOnClickListener(v -> {
            if (filter == KRKlassbookFilter.shared) {
                shouldOpenClassShared = false;
                ttbSharedByClass.setSelectedIndex(0);
            } else {
                shouldOpenClassShared = true;
                stvTabView.setSelectedIndex(KRKlassbookFilter.shared);
            }
        });
    }

    /**
     * The listener is attached once, using a null listener as the not-yet-set signal. The option
     * labels set here are later overwritten by titles with counts: index 0 is class books and
     * index 1 is my books.
     */
    private void initSharedTabView() {
        if (ttbSharedByClass.getOnSelectListener() == null) {
            ttbSharedByClass.setOptions(
                    new String[]{getActivity().getString(R.string.st_tab_photos), getActivity().getString(R.string.str_menupost_videos)},
                    new int[]{R.color.krPrimary, R.color.krPurple});
            ttbSharedByClass.setListener(new KRTopTabView.OnSelectListener() {
                @Override
                public void onSelectIndex(int index) {
                    // Acts only after a list adapter exists, meaning a non-discover filter has
                    // been shown at least once.
                    if (klassbookAdapter != null) {
                        isSharedByMyClass = (index == 0);
                        boolean toExpand = !isSharedByMyClass;
                        // The info panel opens when "my books" (index 1) is selected and closes
                        // for class books.
                        expandableInfoAction.setExpanded(toExpand, true);
                        // Both adapters are detached so that updateUI, called from loadMore's
                        // success, reattaches the right one.
                        rvProduct.setAdapter(null);
                        vpDiscover.setAdapter(null);
                        loadMore(false, true);
                    }
                }
            });
        }
        // Off the shared tab the top tab is hidden and the selection resets to class books, so the
        // info-panel rule in setStvTabViewCounts depends only on the count.
        if (filter != KRKlassbookFilter.shared) {
            expandableInfoAction.setExpanded(true, true);
            ttbSharedByClass.setVisibility(View.GONE);
            isSharedByMyClass = true;
        }
    }

    private void initEmptyView() {
        imgPostSeparator.setVisibility(View.GONE);
        subTitle.setText(R.string.lbl_klassbook_no_books);
    }

    /**
     * The header's add button opens book creation with "force" set to true; the subtitle shows the
     * filter's toString.
     */
    private void initNavigationHeaderView() {
        navigationHeaderView.lblTitle.setText(R.string.title_klassbook);
        navigationHeaderView.setActionButtonImage(R.drawable.icon_add);
        navigationHeaderView.setActionButtonEnabled(true);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                openCreateKlassbook(true);
            }
        });
        navigationHeaderView.setSubTitle(filter.toString(), false);
    }

    /**
     * checkCreateBookPossibility returning 0 means nothing opens. Otherwise the create screen
     * starts, sliding up when the result is 1 and sliding from the right for any other value. The
     * header passes true and the discover start event passes false.
     */
    private void openCreateKlassbook(boolean isFromDiscover) {
        int PERMISSION = KRBookManager.checkCreateBookPossibility(getActivity());
        if (PERMISSION != 0) {
            Intent intent = new Intent(getActivity(), KRCreateNewBookActivity.class);
            intent.putExtra("force", isFromDiscover);
            startActivity(intent);
            if (PERMISSION == 1)
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            else
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
        }
    }

    private void initSwipeToRefresh() {
        swipeToRefresh.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        // A pull reloads with a soft update and reset, the same arguments _initAfter uses.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeToRefresh.setRefreshing(true);
                loadMore(true, true);
            }
        });
    }

    /**
     * Builds the six tabs once, in fixed order, guarded by isTabViewBuilded. It then selects the
     * current filter and applies the white background for every filter except discover. The
     * progress dialog shown at the end is closed by a later loadMore or reload listener.
     */
    private void initStvTabView() {
        if (!stvTabView.isTabViewBuilded()) {
            stvTabView.addOption(KRKlassbookFilter.discover.showCountWhenZero(false), R.drawable.ic_star);
            stvTabView.addOption(KRKlassbookFilter.saved, R.drawable.ic_disc_save);
            stvTabView.addOption(KRKlassbookFilter.to_order, R.drawable.ic_arrow_next_black);
            stvTabView.addOption(KRKlassbookFilter.purchased, R.drawable.ic_cart_2);
            stvTabView.addOption(KRKlassbookFilter.shared, R.drawable.ic_parents);
            stvTabView.addOption(KRKlassbookFilter.trash, R.drawable.ic_trash);
            stvTabView.build(new KRScrollingTabAdapter.OnTabSelectListener<KRKlassbookFilter>() {
                @Override
                public void onTabSelected(int position, KRKlassbookFilter item) {
                    // Reselecting the current tab does nothing, including when setSelectedIndex
                    // below reports the already current filter.
                    if (filter != item) {


                        filter = item;

                        // Detaches both adapters before a non-soft reload; updateUI then attaches
                        // the one for the new filter.
                        rvProduct.setAdapter(null);
                        vpDiscover.setAdapter(null);
                        loadMore(false, true);
                        if (filter == KRKlassbookFilter.shared) {
                            updateSharedTopTabView();
                        }
                        // Discover keeps a gradient background; every other tab uses plain white.
                        if (filter == KRKlassbookFilter.discover) {
                            rlParentContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_gradient_purpure_blue));
                        } else {
                            rlParentContainer.setBackground(null);
                            rlParentContainer.setBackgroundColor(getResources().getColor(R.color.white));

                        }
                    }
                }
            });
            stvTabView.setSelectedIndex(filter);
            if (filter != KRKlassbookFilter.discover) {
                rlParentContainer.setBackground(null);
                rlParentContainer.setBackgroundColor(getResources().getColor(R.color.white));
                if (filter == KRKlassbookFilter.shared) {
                    updateSharedTopTabView();
                }
            }
            ProgressDlg.showProcess(getContext(), "");
        }
    }

    /**
     * Titles include counts. For example, 3 own books and 5 class books give "... (3)" at index 1
     * and "... (5)" at index 0. Class books (index 0) are selected, and a pending
     * shouldOpenClassShared is cleared.
     */
    private void updateSharedTopTabView() {
        int myCount = KRBookManager.getInstance().getMySharedBooksList().size();
        int classCount = KRBookManager.getInstance().getMySharedKlassBooksList().size();
        ttbSharedByClass.setVisibility(View.VISIBLE);
        ttbSharedByClass.setTitle(getActivity().getString(R.string.lbl_kb_tab_my_books) + " (" + String.valueOf(myCount) + ")", 1);
        ttbSharedByClass.setTitle(getActivity().getString(R.string.lbl_kb_tab_my_class_books) + " (" + String.valueOf(classCount) + ")", 0);
        ttbSharedByClass.setSelectedIndex(0);
        if (shouldOpenClassShared) {
            shouldOpenClassShared = false;
            ttbSharedByClass.setSelectedIndex(0);
        }
    }

    /**
     * Writes counts onto the enum constants, which are shared process-wide, then redraws the tabs
     * from them. The shared count sums own and class books, so 2 plus 4 gives 6.
     */
    public void setStvTabViewCounts() {
        int sharedCount = KRBookManager.getInstance().getMySharedBooksList().size() + KRBookManager.getInstance().getMySharedKlassBooksList().size();
        int activeBookCount = KRBookManager.getInstance().getActiveBooksList().size();
        int toOrderCount = KRBookManager.getInstance().getToOrderBooksList().size();
        int removedCount = KRBookManager.getInstance().getRemovedBooksList().size();
        int purchaseCount = KRBookManager.getInstance().getPurchasedBooksListCount();
        int toOrder = KRBookManager.getInstance().getToOrderBooksList().size();
        int myCountfiltered = KRBookManager.getInstance().getMySharedBooksList().size();
        int classCountFiltered = KRBookManager.getInstance().getMySharedKlassBooksList().size();
        KRKlassbookFilter.discover.setCount(0);
        KRKlassbookFilter.discover.showCountWhenZero(false);
        KRKlassbookFilter.to_order.setCount(toOrder);
        KRKlassbookFilter.saved.setCount(activeBookCount);
        KRKlassbookFilter.to_order.setCount(toOrderCount);
        KRKlassbookFilter.purchased.setCount(purchaseCount);
        KRKlassbookFilter.shared.setCount(sharedCount);
        KRKlassbookFilter.trash.setCount(removedCount);
        stvTabView.updateTab(KRKlassbookFilter.discover);
        stvTabView.updateTab(KRKlassbookFilter.saved);
        stvTabView.updateTab(KRKlassbookFilter.to_order);
        stvTabView.updateTab(KRKlassbookFilter.purchased);
        stvTabView.updateTab(KRKlassbookFilter.trash);
        krInfoAction.setTxtCount(String.valueOf(classCountFiltered));
        if (krInfoAction != null) {
            // The panel opens only when class books exist and either class books are selected off
            // the shared tab, or my books are selected on it. For example, on the shared tab with
            // 4 class books it opens at index 1 and closes at index 0.
            if (classCountFiltered > 0 && ((isSharedByMyClass && filter != KRKlassbookFilter.shared) || (!isSharedByMyClass && filter == KRKlassbookFilter.shared))) {
                expandableInfoAction.setExpanded(true, true);
            } else {
                expandableInfoAction.setExpanded(false, true);
            }
        }
        // Reapplies the current selection after the counts change.
        stvTabView.setSelectedIndex(stvTabView.getSelectedTab());
        ttbSharedByClass.setTitle(getActivity().getString(R.string.lbl_kb_tab_my_books) + " (" + String.valueOf(myCountfiltered) + ")", 1);
        ttbSharedByClass.setTitle(getActivity().getString(R.string.lbl_kb_tab_my_class_books) + " (" + String.valueOf(classCountFiltered) + ")", 0);
    }

    /**
     * A blocking progress dialog appears only when there are no active books yet. isSoftUpdate
     * goes to loadBooks, and isResetSearch becomes updateUI's isSoftUpdate on success. On error
     * the spinner stops and the exception is shown.
     */
    public void loadMore(boolean isSoftUpdate, boolean isResetSearch) {
        boolean isNeedDialog = (KRBookManager.getInstance().getActiveBooksList().size() == 0);
        if (isNeedDialog) {
            ProgressDlg.showProcess(getActivity(), null);
        }
        KRBookManager.getInstance().loadBooks(isSoftUpdate, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
            @Override
            public void onSuccess(HashMap<String, KRBook> books, Boolean more) {
                ProgressDlg.closeprocess(getContext());
                updateUI(isResetSearch);
            }

            @Override
            public void onError(KRException exception) {
                swipeToRefresh.setRefreshing(false);
                ProgressDlg.closeprocess(getContext());
                MessageDialog.showErrorAlert(getContext(), exception);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads and rebuilds so updateUI re-evaluates the height test and the tablet pager width
        // for the new configuration.
        loadMore(true, false);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);
        // Removed, restored and updated events refresh the list and counts, but only when the list
        // adapter exists and a non-null "book" is present.
        if ((event == KREvent.klassbook_removed || event == KREvent.klassbook_restored || event == KREvent.klassbook_updated)) {
            if (klassbookAdapter != null) {
                if (params.containsKey("book")) {
                    KRBook _book = (KRBook) params.get("book");
                    if (_book != null) {
                        klassbookAdapter.updateItems();
                        setStvTabViewCounts();
                    }
                }
            }
        }
        if (event == KREvent.klassbook_eliminated) {
            if (klassbookAdapter != null) {
                if (params.containsKey("book")) {
                    KRBook _book = (KRBook) params.get("book");
                    if (_book != null) {
                        klassbookAdapter.updateItems();
                        setStvTabViewCounts();
                    }
                }
            }
        }
        // A purchase switches to the purchased tab once the list adapter exists.
        if (event == KREvent.klassbook_purchased && klassbookAdapter != null) {
            stvTabView.setSelectedIndex(KRKlassbookFilter.purchased);
        }
        // After a duplication the list and counts refresh, then the new book's preview opens after
        // 2500 ms on the main thread. A progress dialog covers the wait.
        if (event == KREvent.klassbook_duplicated) {
            KRBook newBook = (KRBook) params.get("book");
            if (newBook != null) {
                if (klassbookAdapter != null) {
                    klassbookAdapter.updateItems();
                    setStvTabViewCounts();
                }
                ProgressDlg.showProcess(getContext(), "");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDlg.closeprocess(getContext());
                        Intent intent = new Intent(getContext(), KRBookPreviewActivity.class);
                        intent.putExtra("bookID", newBook.getBookID());
                        getContext().startActivity(intent);
                        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                }, 2500);

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears focus from the list and then requests it back for the list.
        if (rvProduct != null) {
            rvProduct.clearFocus();
            rvProduct.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated.
        KlassroomManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initOnResume reads getUser, so a missing user triggers connect first and initialization
        // continues only on success.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    initOnResume();
                }
            });
        } else {
            initOnResume();
        }
    }

    private void initOnResume() {
        // rvProduct is null until initUI runs (for example, during a product fetch), so no reload
        // happens that early or while hidden.
        if (rvProduct != null && isAdded() && !isHidden()) {
            loadMore(true, false);
        }
        // A pending shared count is cleared locally after an action tagged "klassbook" is sent.
        if (KRClient.getInstance().getUser().getSharedKlassbookCount() > 0) {
            KRClient.getInstance().addAction(new String[]{"klassbook"}, 0, null);
            KRClient.getInstance().getUser().setSharedKlassbookCount(0);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads when the fragment is shown again after the views exist, and only resets
        // isOnboardingShowing when it is hidden.
        if (!hidden && rvProduct != null && isAdded()) {
            loadMore(true, false);
        } else if (hidden) {
            isOnboardingShowing = false;
        }
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {
        if (event == KRAppEvent.discover_lets_start_clicked) {
            openCreateKlassbook(false);
        }
        if (event == KRAppEvent.discover_go_down_clicked) {
            // Same height test as updateUI: the list scrolls to item 1, otherwise the pager moves
            // one page forward with animation.
            if (getResources().getDisplayMetrics().heightPixels <= MetricsHelper.dpToPx(650f)) {
                rvProduct.scrollToPosition(1);
            } else {
                vpDiscover.setCurrentItem(vpDiscover.getCurrentItem() + 1, true);
            }
        }
        // Lets other screens pick a tab by name; getFilter applies the same alias mapping used for
        // arguments.
        if (event == KRAppEvent.klassbook_tab_select) {
            if (params.containsKey("type")) {
                String type = (String) params.get("type");
                if (type != null && stvTabView != null) {
                    stvTabView.setSelectedIndex(getFilter(type));
                }
            }
        }

    }
}

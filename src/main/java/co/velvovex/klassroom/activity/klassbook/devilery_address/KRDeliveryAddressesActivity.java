/*
 * Lists the user's delivery addresses and opens the add-address screen. onCreate reads the
 * group-order flag and any preselected address id from the intent, binds the views, then runs
 * updateUI. The first updateUI call builds the adapter and wires refresh, reload and click
 * handlers; later calls only hand the current map to the adapter. Every load goes through
 * loadMore, then reload, then updateUI. Loads are triggered by the first posted run,
 * swipe-to-refresh, returning from add-address, and klassbook address events. Events for ids
 * already in the map are applied to the adapter item by item, and unknown ids cause a full reload.
 */
package co.velvovex.klassroom.activity.klassbook.devilery_address;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.klassbook.KRDeliveryAddressesAdapter;
import co.velvovex.klassroom.item_decorator.KRVerticalSpaceItemDecorator;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.util.HashMap;

public class KRDeliveryAddressesActivity extends BaseActivity implements KREventListener {

    protected SwipeRefreshLayout swipeToRefresh;
    /**
     * Keyed by address id, as the containsKey(address.getId()) checks in onKREvent show. reload
     * replaces this reference, so the adapter only sees a new map through setAddrresses.
     */
    private HashMap<String, KRDeliveryAddress> addresses = new HashMap<>();
    private KRDeliveryAddressesAdapter addressesAdapter;
    private RecyclerView rvAddresses;
    private ConstraintLayout clAddAddress;
    private FrameLayout viewNoResult;
    private TextView subTitle;
    /**
     * Stays null when the "addressId" extra is absent. It is read only when the adapter is first
     * built, so later changes would not reach the list.
     */
    private String selectedAddressId;
    private KRKlass klass;
    /**
     * Taken from the "groupOrder" extra with a default of false. It is passed to the adapter and
     * forwarded to the add-address screen.
     */
    private boolean isGroupOrder = false;
    private ImageView imgPostSeparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_delivery_addresses);
        initVariable();
    }

    private void initVariable() {
        final Intent intent = getIntent();
        if (intent != null) {
            isGroupOrder = getIntent().getBooleanExtra("groupOrder", false);

            if (intent.hasExtra("addressId")) {
                selectedAddressId = intent.getStringExtra("addressId");
            }
        }
        // Runs even without an intent, so the views are always bound and the list is always set
        // up.
        _initAfter();
    }

    private void _initAfter() {
        initUI();
        updateUI();
    }

    /**
     * Must run before updateUI, which dereferences every one of these fields.
     */
    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        rvAddresses = findViewById(R.id.rvAddresses);
        clAddAddress = findViewById(R.id.clAddAddress);
        viewNoResult = findViewById(R.id.viewNoResult);
        subTitle = findViewById(R.id.subTitle);
        swipeToRefresh = findViewById(R.id.swipeToRefresh);
        imgPostSeparator = findViewById(R.id.imgPostSeparator);
    }

    /**
     * The header is reset on each call, including each call made by reload. The one-time list
     * setup happens only while the adapter is still null.
     */
    public void updateUI() {
        navigationHeaderView.lblTitle.setText(getString(R.string.lbl_kb_your_delivery_address));
        navigationHeaderView.setSubTitle(getString(R.string.lbl_kb_your_choose_delivery_address), false);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRDeliveryAddressesActivity.this);
            }
        });

        // The adapter is null only on the first call, so the decoration, listeners and first load
        // are attached once. Without this check, each reload would stack another spacing
        // decoration and another load.
        if (addressesAdapter == null) {
            swipeToRefresh.setColorSchemeResources(R.color.colorPrimary,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);
            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeToRefresh.setRefreshing(true);
                    loadMore(true);
                }
            });


            // Built with the map as it is now, which is empty on first setup. Real data arrives
            // later through reload and setAddrresses.
            addressesAdapter = new KRDeliveryAddressesAdapter(this, addresses, selectedAddressId, isGroupOrder);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            // The 10 sp gap is converted to pixels with the current resources, so spacing follows
            // the user's font scale.
            rvAddresses.addItemDecoration(new KRVerticalSpaceItemDecorator ((int) MetricsHelper.spToPx(getResources(), 10), true));
            rvAddresses.setLayoutManager(linearLayoutManager);
            rvAddresses.setAdapter(addressesAdapter);
            imgPostSeparator.setVisibility(View.GONE);
            subTitle.setText(R.string.lbl_kb_no_addresses);
            // The adapter reports its item count after each reload. The spinner stops, and the
            // empty-state view shows only when the count is 0.
            addressesAdapter.setOnReloadListener(new KRDeliveryAddressesAdapter.OnReloadListener() {
                @Override
                public void onReload(int count) {
                    swipeToRefresh.setRefreshing(false);
                    viewNoResult.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                }
            });
            // Posting moves the first load onto the view's message queue, so it runs after this
            // setup finishes rather than inside onCreate.
            swipeToRefresh.post(new Runnable() {
                @Override
                public void run() {
                    loadMore(true);
                }
            });


            clAddAddress.setOnClickListener(v -> {
                ExtensionsKt.disableForTime(v, 1000);

                Intent intent = new Intent(KRDeliveryAddressesActivity.this, KRAddAddressActivity.class);
                intent.putExtra("groupOrder", isGroupOrder);
                // Request code 5000 is matched in onActivityResult. That check ignores the result
                // code, so even a cancelled add refreshes the list.
                startActivityForResult(intent, 5000);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
            });
        } else {
            addressesAdapter.setAddrresses(addresses);
        }
    }

    /**
     * Swaps in the new map, closes any open progress dialog, then reruns updateUI to push the map
     * into the existing adapter.
     */
    public void reload(HashMap<String, KRDeliveryAddress> addresses) {
        this.addresses = addresses;

        ProgressDlg.closeprocess(this);
        updateUI();
    }

    /**
     * The manager returns its map directly, and reload runs on the calling thread.
     */
    public void loadMore(boolean refresh) {
        reload(KRBookManager.getInstance().getDeliveryAddresses(this));
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
        // Added and updated events are handled together, and events arriving before the adapter
        // exists are ignored. If the id is missing from the current map, a full reload brings the
        // new entry in; otherwise the adapter updates that one item in place. The event data must
        // carry a KRDeliveryAddress under "address".
        if ((event == KREvent.klassbook_delivery_address_added || event == KREvent.klassbook_delivery_address_updated) && addressesAdapter != null) {
            KRDeliveryAddress address = (KRDeliveryAddress) data.get("address");
            if (!addresses.containsKey(address.getId())) {
                loadMore(true);
            } else {
                addressesAdapter.updateItem(address);
            }
        }

        // A known id is removed from the adapter directly. An id missing from the map triggers a
        // reload so the list matches the manager again.
        if (event == KREvent.klassbook_delivery_address_deleted && addressesAdapter != null) {
            KRDeliveryAddress address = (KRDeliveryAddress) data.get("address");
            if (!addresses.containsKey(address.getId())) {
                loadMore(true);
            } else {
                addressesAdapter.removeItem(address);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5000) {
            loadMore(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}

/*
 * Shows one klass's appointment requests in a three-tab list (upcoming, past, pending), backed by
 * KRAppointmentListAdapter, with a badge showing the pending count. The klass id comes from the
 * launching intent. If KRClient has no cached klass for that id, the klass list is fetched first
 * and the screen closes if the id is still unknown. Setup then runs in a fixed order: views are
 * bound, listeners and adapter are wired, the default tab is selected and the badge is set. Tab
 * changes reload the adapter, the adapter reports back through onLoad to switch between list and
 * empty view, and SDK events keep the adapter's request map and the badge current.
 */
package co.velvovex.klassroom.activity.filterappointment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentRequestActivity;
import co.velvovex.klassroom.activity.availability.KRAvailabilityActivity;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class KRListAppointmentActivity extends BaseActivity implements KREventListener {

    private KRAppointmentListAdapter adapter;
    private KRKlass klass;

    private FrameLayout viewNoResult;
    private RecyclerView listView;
    private TextView txtNoTitle;
    private KRTopTabView tabView;
    private TextView subTitle;
    private Button btnAvail;
    private ImageView imgAddAppointment;
    private MaterialBadgeTextView apptsBadge;


    /**
     * Last values reported by the adapter's onLoad; initViews reads them to decide between the
     * list and the empty view.
     */
    boolean isFirstTime = true;
    int count = 0;
    /**
     * Tab index from the "defaultTab" extra, 0 when absent; it is applied only after the tab
     * options exist.
     */
    int defaultTab = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_list);
        initVariable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so initVariable reads the new extras instead of those from
        // the first launch when this activity is reused.
        setIntent(intent);
        // Runs the whole setup again, so the adapter and every listener are rebuilt for the new
        // klass id.
        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ///////////  Init Activity Method
    //////////////////////////////////////////////////////////////////////////////////////////

    public void initVariable() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        defaultTab = getIntent().getIntExtra("defaultTab", 0);
        // Null when the id is absent from KRClient's cached klass map.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            // Refreshes the klass map asynchronously, then looks the id up a second time.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    // Every later step dereferences klass, so the screen closes instead of
                    // building UI for an unknown klass.
                    if (klass == null) {
                        finish();
                        return;
                    }
                    // UI setup happens only once klass is non-null, on this path or the cached one
                    // below.
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    public void _initAfter() {
        initUI();
        updateUI();
        // Must follow updateUI, because that is where the tab options and the select listener are
        // set.
        tabView.setSelectedIndex(defaultTab);
        updateBadge();
    }

    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        tabView = (KRTopTabView) findViewById(R.id.viewTab);
        viewNoResult = (FrameLayout) findViewById(R.id.viewNoResult);
        listView = (RecyclerView) findViewById(R.id.listView);
        txtNoTitle = (TextView) findViewById(R.id.txtNoTitle);
        subTitle = (TextView) findViewById(R.id.subTitle);
        btnAvail = findViewById(R.id.btnAvail);
        imgAddAppointment = findViewById(R.id.btn_add_appointment);
        apptsBadge = (MaterialBadgeTextView)findViewById(R.id.apptsBadge);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_menupost_appointment);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        listView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new VerticalMenuLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // A new adapter is created on every setup pass, including after onNewIntent.
        adapter = new KRAppointmentListAdapter(this, klass);
        listView.setAdapter(adapter);

        // Each adapter load copies the loaded state into this activity's fields and then refreshes
        // the empty-state view.
        adapter.setOnAdapterListener(new KRAppointmentListAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean isFirstTime, int count) {
                KRListAppointmentActivity.this.isFirstTime = isFirstTime;
                KRListAppointmentActivity.this.count = count;
                initViews();
            }
        });

        // Tab order defines the indices: 0 upcoming, 1 past, 2 pending. The same indices drive the
        // initViews switch and are passed to adapter.updateItems.
        tabView.setOptions(new String[]{getString(R.string.upcoming), getString(R.string.past), StringUtils.capitalize(getString(R.string.pending))}
                , new int[]{R.color.krPrimary, R.color.krRed, R.color.krOrange});
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                adapter.updateItems(index);
            }
        });

        btnAvail.setVisibility(View.GONE);

        // Opens the availability screen for this klass with navigation_root "avails", sliding it
        // up over this screen.
        btnAvail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(KRListAppointmentActivity.this, KRAvailabilityActivity.class);
                nextScreen.putExtra("klassID", klass.getId());
                nextScreen.putExtra("navigation_root", "avails");
                KRListAppointmentActivity.this.startActivity(nextScreen);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        imgAddAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(KRListAppointmentActivity.this, KRAppointmentRequestActivity.class);
                nextScreen.putExtra("klassID", klass.getId());
                KRMemberType memberType = klass.getMember().getType();
                // Parent-relative and student members count as parents; every other member type
                // sends false.
                boolean is_parent = memberType == KRMemberType.parentrelative || memberType == KRMemberType.student;
                nextScreen.putExtra("isParent", is_parent);
                nextScreen.putExtra("navigation_root", "appt");
                KRListAppointmentActivity.this.startActivity(nextScreen);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    public void initViews() {
        subTitle.setVisibility(View.GONE);

        // The empty view appears only after a load has finished with zero items. While the first
        // load is pending (isFirstTime true, count 0) the list stays visible.
        if (count == 0 && !isFirstTime) {
            listView.setVisibility(View.GONE);
            viewNoResult.setVisibility(View.VISIBLE);

            // An index outside 0 to 2 leaves the previous message in place.
            switch (tabView.getSelectedIndex()) {
                case 0:
                    txtNoTitle.setText(R.string.no_upcoming_appointment);
                    break;
                case 1:
                    txtNoTitle.setText(R.string.no_past_appointment);
                    break;
                case 2:
                    txtNoTitle.setText(R.string.no_pending_appointment);
                    break;
            }

        } else {
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }

    private void updateBadge(){
        // The badge shows the klass's pending-appointment count.
        apptsBadge.setBadgeCount(klass.getPendingAppointments());
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> objects) {
        super.onKREvent(event, objects);
        // Events that arrive before setup has finished, for example while the klass fetch is
        // pending, are ignored.
        if (adapter == null) {
            return;
        }

        // After a reconnect the adapter fetches again and the badge is refreshed.
        if (event == KREvent.app_connect) {
            adapter.loadMore();
            updateBadge();
        }

        if (event == KREvent.counts_updated) {
            updateBadge();
        }

        if(event == KREvent.request_deleted){
            // The request is found by its "requestID" in the adapter's map. It is removed only if
            // it belongs to this klass, with ids compared case-insensitively.
            KRRequest request = adapter.getRequests().get(objects.get("requestID"));
            if(request != null && request.getKlassID().equalsIgnoreCase(klass.getId())){
                adapter.getRequests().remove(request.getId());
                adapter.updateItems();
            }

        }

        if(event == KREvent.request_viewed){
            // A viewed request changes nothing in the map; the list is rebuilt only so that row
            // can redraw.
            KRRequest request = adapter.getRequests().get(objects.get("requestID"));
            if(request != null && request.getKlassID().equalsIgnoreCase(klass.getId())){
                adapter.updateItems();
            }
        }

        if(event == KREvent.request){
            // A new or changed request for this klass is stored under its id, replacing any entry
            // with the same id, and the list is rebuilt.
            KRRequest request = (KRRequest) objects.get("request");
            if(request != null && request.getKlassID().equalsIgnoreCase(klass.getId())){
                adapter.getRequests().put(request.getId(), request);
                adapter.updateItems();
            }
        }
    }
}

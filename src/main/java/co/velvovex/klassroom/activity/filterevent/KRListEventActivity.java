/*
 * Shows a class's events under Upcoming and Past tabs. The class id comes from the "klassID"
 * intent extra. If the client has no cached class, the screen fetches the class list once and
 * closes when the id is still unknown. Once the class is known, views are looked up, a
 * KREventListAdapter is attached and tab picks are forwarded to it. The adapter's onLoad callback
 * stores its state in isFirstTime and count, and initViews uses them to swap the list for the
 * empty message.
 */
package co.velvovex.klassroom.activity.filterevent;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRListEventActivity extends BaseActivity implements KREventListener {

    RecyclerView listView;
    TextView txtNoTitle;
    TextView subTitle;
    KRTopTabView tabView;

    private KRKlass klass;

    private KREventListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_list);

        //init variable after onCreate
        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    FrameLayout viewNoResult;

    public void initVariable() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if(klass==null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // Looked up again after the refresh; finish() closes the screen if the id is
                    // still unknown, and return stops the rest of setup.
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if(klass==null) {
                        finish();
                        return;
                    }
                    _initAfter();
                }
            });
        }
        else {
            _initAfter();
        }
    }

    /**
     * initUI must run before updateUI, because updateUI uses the views that initUI finds.
     */
    public void _initAfter() {
        initUI();
        updateUI();

        // The adapter already starts on index 0, so even if this choice reaches the tab listener
        // it changes nothing in the adapter; the first page comes from the adapter binding its
        // loader row.
        tabView.setSelectedIndex(0);

    }

    public void initUI() {
        navigationHeaderView    = findViewById(R.id.navigationHeaderView);
        tabView                 = findViewById(R.id.viewTab);

        viewNoResult            = findViewById(R.id.viewNoResult);

        listView                = findViewById(R.id.listView);
        txtNoTitle              = findViewById(R.id.txtNoTitle);
        subTitle                = findViewById(R.id.subTitle);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_menupost_events);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        listView.setNestedScrollingEnabled(false);
        listView.setLayoutManager(new VerticalMenuLayoutManager(KRListEventActivity.this));

        // The adapter is created only here, after the class is known, which is why onResume checks
        // it for null.
        adapter = new KREventListAdapter(this, klass);
        listView.setAdapter(adapter);

        adapter.setOnAdapterListener(new KREventListAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean _isFirstTime, int _count) {
                isFirstTime = _isFirstTime;
                count = _count;
                initViews();
            }
        });

        // Option order sets the indices the adapter expects: 0 for upcoming, 1 for past.
        tabView.setOptions(new String[]{
                getString(R.string.upcoming),
                getString(R.string.past),
        }, new int[]{
                R.color.krPrimary,
                R.color.krRed
        });
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                adapter.updateItems(index);
            }
        });
    }

    /**
     * The empty message shows only after a load has finished with zero month sections; during the
     * first load the list stays visible so its loader row can show.
     */
    public void initViews() {
        subTitle.setVisibility(View.GONE);

        if(count==0 && !isFirstTime) {
            listView.setVisibility(View.INVISIBLE);
            viewNoResult.setVisibility(View.VISIBLE);

            // The message text follows the tab and is read from the tab view rather than from the
            // adapter.
            int selectedIndex = tabView.getSelectedIndex();
            if(selectedIndex==0) {
                txtNoTitle.setText(R.string.no_upcoming_event);
            }
            else if(selectedIndex==1) {
                txtNoTitle.setText(R.string.no_past_event);
            }
        }
        else {
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on resume regroups the posts against the current time, so events that started
        // while the screen was away leave the upcoming tab.
        if(adapter!=null) {
            adapter.updateItems();
            initViews();
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
    }

    //Event
    boolean isFirstTime = true;
    /**
     * Last values reported by the adapter's onLoad; count is the number of month sections, and
     * initViews reads both.
     */
    int count = 0;
}

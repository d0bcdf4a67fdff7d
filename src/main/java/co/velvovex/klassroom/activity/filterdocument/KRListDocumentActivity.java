/*
 * Shows the document attachments posted in one klass as a single list built by
 * KRDocumentListAdapter, with the tab bar hidden. onCreate looks up the klass from the "klassID"
 * extra in KRClient's cache, binds the views and creates the adapter. No tab listener is
 * registered here, so the first fetch starts when the adapter binds its loader row. Each adapter
 * rebuild reports back through onLoad, which switches between the list and the "no document" view.
 */
package co.velvovex.klassroom.activity.filterdocument;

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
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRListDocumentActivity extends BaseActivity implements KREventListener {

    private KRDocumentListAdapter adapter;
    private KRKlass klass;

    private FrameLayout viewNoResult;
    private RecyclerView listView;
    private TextView txtNoTitle;
    private KRTopTabView tabView;
    private TextView subTitle;

    /**
     * Copies of the adapter's last onLoad values, read by initViews.
     */
    boolean isFirstTime = true;
    int count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_list);

        initVariable();
        initUI();
        updateUI();

        // No select listener is set in this activity, so selecting tab 0 does not itself trigger a
        // reload.
        tabView.setSelectedIndex(0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ///////////  Init Activity Method
    //////////////////////////////////////////////////////////////////////////////////////////

    public void initVariable() {
        String strKlassID = getIntent().getStringExtra("klassID");
        // Only the cached klass map is consulted; no fetch is made when the id is not present.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
    }

    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        tabView = (KRTopTabView) findViewById(R.id.viewTab);
        viewNoResult = (FrameLayout) findViewById(R.id.viewNoResult);
        listView = (RecyclerView) findViewById(R.id.listView);
        txtNoTitle = (TextView) findViewById(R.id.txtNoTitle);
        subTitle = (TextView)findViewById(R.id.subTitle);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_menupost_files);
        navigationHeaderView.enableCloseButton();

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        // Documents are not split into tabs, so the tab bar is hidden.
        tabView.setVisibility(View.GONE);
        listView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new VerticalMenuLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        adapter = new KRDocumentListAdapter(this, klass);
        listView.setAdapter(adapter);

        // Each adapter rebuild copies its state into this activity's fields and refreshes the
        // empty view.
        adapter.setOnAdapterListener(new KRDocumentListAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean isFirstTime, int count) {
                KRListDocumentActivity.this.isFirstTime = isFirstTime;
                KRListDocumentActivity.this.count = count;
                initViews();
            }
        });
    }

    public void initViews() {
        // INVISIBLE hides the subtitle but keeps its space in the layout, unlike GONE.
        subTitle.setVisibility(View.INVISIBLE);
        // The empty view is shown only once a page has arrived and produced zero day sections.
        // Before the first response the list stays visible.
        if (count == 0 && !isFirstTime) {
            listView.setVisibility(View.INVISIBLE);
            viewNoResult.setVisibility(View.VISIBLE);

            txtNoTitle.setText(R.string.no_document);
        } else {
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> objects) {
        // Only the base handling runs; SDK events do not refresh this list.
        super.onKREvent(event, objects);

    }
}

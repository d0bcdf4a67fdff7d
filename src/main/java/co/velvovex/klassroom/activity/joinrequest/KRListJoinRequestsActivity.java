/*
 * Screen listing join requests in two tabs, received and sent, backed by
 * KRJoinRequestsListAdapter. updateUI creates the adapter and registers two callbacks: tab
 * selection passes the index to the adapter, and the adapter's onLoad stores the first-load flag
 * and section count, then redraws the empty state and tab title in initViews. onStart asks the
 * adapter to fetch, and join-request events rebuild the list from the cache.
 */
package co.velvovex.klassroom.activity.joinrequest;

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

public class KRListJoinRequestsActivity extends BaseActivity implements KREventListener {
  boolean isFirstTime = true;
  int count = 0;
  private RecyclerView listView;
  private FrameLayout viewNoResult;
  private KRJoinRequestsListAdapter adapter;
  private KRTopTabView tabView;
  private KRKlass klass;
  private TextView txtNoTitle, subTitle;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_generic_list);

    initVariable();
    initUI();
    updateUI();

    // Runs after updateUI so the adapter and the tab listener exist when the first tab is
    // selected.
    tabView.setSelectedIndex(0);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void initVariable() {
    String klassID = getIntent().getStringExtra("klassID");
    // Null when the class ID is not in the client's map; the value is only handed to the adapter.
    klass = KRClient.getInstance().getKlasses().get(klassID);
  }

  public void initUI() {
    navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
    tabView = findViewById(R.id.viewTab);
    viewNoResult = findViewById(R.id.viewNoResult);
    listView = findViewById(R.id.listView);
    txtNoTitle = findViewById(R.id.txtNoTitle);
    subTitle = findViewById(R.id.subTitle);


  }

  public void updateUI() {
    navigationHeaderView.lblTitle.setText(R.string.str_title_requests);
    navigationHeaderView.enableCloseButton();
    navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
      @Override
      public void onBack() {
        finish();
        // The header shows a close button, and closing uses the slide_up_leave animation instead
        // of the usual back transition.
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
      }
    });

    listView.setNestedScrollingEnabled(false);
    listView.setLayoutManager(new VerticalMenuLayoutManager(this));
    adapter = new KRJoinRequestsListAdapter(this, klass);
    listView.setAdapter(adapter);
    adapter.setOnAdapterListener(new KRJoinRequestsListAdapter.OnAdapterListener() {
      @Override
      public void onLoad(boolean isFirstLoad, int resultNumber) {
        // Both values come from the adapter's latest rebuild; count is its section count.
        isFirstTime = isFirstLoad;
        count = resultNumber;

        initViews();
      }
    });

    tabView.setOptions(new String[]{getString(R.string.tab_joinrequest_0), getString(R.string.tab_joinrequest_1)}, new int[]{R.color.krPrimary, R.color.krPurple});

    tabView.setListener(new KRTopTabView.OnSelectListener() {
      @Override
      public void onSelectIndex(int index) {
        adapter.updateItems(index);
      }
    });
  }

  public void initViews() {

    subTitle.setVisibility(View.GONE);

    // isFirstTime keeps the list visible during the rebuild right after a tab switch, so the empty
    // message appears only once the server has answered with nothing.
    if (count == 0 && !isFirstTime) {
      listView.setVisibility(View.INVISIBLE);
      viewNoResult.setVisibility(View.VISIBLE);
      switch (tabView.getSelectedIndex()) {
        case 0:
          txtNoTitle.setText(R.string.tab_joinrequest_0_no);
          break;
        case 1:
          txtNoTitle.setText(R.string.tab_joinrequest_1_no);
          // Resets the sent tab's title when it is empty, removing any count added below; the
          // received tab's title is never changed here.
          tabView.setTitle(getString(R.string.tab_joinrequest_1), 1);
          break;
      }
    } else {
      listView.setVisibility(View.VISIBLE);
      viewNoResult.setVisibility(View.GONE);
      if (tabView.getSelectedIndex() == 1) {
        // Adds the count only on tab 1: 3 sections give the label plus " (3)", and 0 gives the
        // plain label.
        tabView.setTitle(getString(R.string.tab_joinrequest_1) + ((count == 0) ? "" : " (" + String.valueOf(count) + ")"), 1);
      }
    }


  }

  @Override
  public void onKREvent(KREvent event, HashMap<String, Object> data) {
    super.onKREvent(event, data);

    // Only these six join-request events rebuild the list from the cached requests; any other
    // event reaches just the base handler.
    if (event == KREvent.join_request_sent || event == KREvent.join_request_received || event == KREvent.join_request_accepted || event == KREvent.join_request_rejected || event == KREvent.join_request_cancelled || event == KREvent.join_request_processed) {
      adapter.updateItems();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Fetches again each time the screen becomes visible, including on return from another screen.
    adapter.loadMore();
  }


}

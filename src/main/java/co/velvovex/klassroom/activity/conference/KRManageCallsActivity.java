/*
 * Lists the user's calls in two tabs, active and scheduled, and shows an empty-state panel when
 * the selected tab has no calls. The adapter loads the calls and reports each reload through
 * onReload, which reruns updateUI. SDK events about classes, the connection and calls trigger a
 * reload too. updateUI reads the counts from the client, not from the adapter.
 * isScheduledCallsTab, set by the tab listener, chooses which empty message applies.
 */
package co.velvovex.klassroom.activity.conference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRCallsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRManageCallsActivity extends BaseActivity implements KREventListener {
    private LinearLayout llCalls;
    private RelativeLayout rlEmpty;
    private TextView txtEmptySubTitle;
    private RecyclerView rvCalls;
    private VerticalMenuLayoutManager verticalMenuLayoutManager;
    private KRCallsAdapter krCallsAdapter;
    private KRTopTabView tabView;
    /**
     * true when tab index 1, the scheduled list, is selected; it starts false, so the active tab
     * applies first.
     */
    private boolean isScheduledCallsTab;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_manage_calls);

        // initUI finds the views and creates the adapter, so it must run before updateUI, which
        // touches the tab view and the empty panel.
        initUI();
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        navigationHeaderView.setListener(() -> onBack());
        navigationHeaderView.lblTitle.setText(R.string.jitsi_header_manage_calls);

        navigationHeaderView.setActionButtonImage(R.drawable.icon_add);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                showAlert();
            }
        });

        llCalls = findViewById(R.id.llCalls);
        rlEmpty = findViewById(R.id.rlEmpty);
        rvCalls = (RecyclerView) findViewById(R.id.rvCalls);
        txtEmptySubTitle = findViewById(R.id.subTitle);

        verticalMenuLayoutManager = new VerticalMenuLayoutManager(this);
        rvCalls.setLayoutManager(verticalMenuLayoutManager);

        tabView = (KRTopTabView) findViewById(R.id.viewTab);
        tabView.setOptions(new String[]{
                        getString(R.string.st_tab_photos),
                        getString(R.string.str_menupost_videos)
                },
                new int[]{
                        R.color.krPrimary,
                        R.color.krPurple
                });
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                if (krCallsAdapter != null) {
                    // Index 1 switches the adapter to scheduled calls and any other index to
                    // active ones; taps before the adapter exists are ignored.
                    isScheduledCallsTab = (index == 1) ? true : false;
                    krCallsAdapter.reload(isScheduledCallsTab);
                }
            }
        });
        rvCalls.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        loadClass();
    }


    private void showAlert() {
        MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_dialog_title_conference_in_menu),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
    }

    private void loadClass() {
        krCallsAdapter = new KRCallsAdapter();
        rvCalls.setAdapter(krCallsAdapter);
        // Whenever the adapter reports a reload, the tab counts and empty state are redrawn.
        krCallsAdapter.setOnReloadListener(new KRCallsAdapter.OnReloadListener() {
            @Override
            public void onReload() {
                updateUI();
            }
        });
        krCallsAdapter.reload();

    }

    public void updateUI(){
        tabView.setVisibility(View.VISIBLE);
        tabView.setTitle(getString(R.string.lbl_tab_active) + " (" + String.valueOf(countActiveCalls()) + ")", 0);
        tabView.setTitle(getString(R.string.lbl_tab_scheduled) + " (" + String.valueOf(countReadyCalls()) + ")", 1);

        // Both views are reset to show the list first, so a tab that has calls again shows the
        // list. E.g. on the active tab with 0 active calls the panel shows the active message, and
        // on the scheduled tab with 0 scheduled calls it shows the scheduled one. Otherwise the
        // list stays visible even if the other tab is empty.
        rlEmpty.setVisibility(View.GONE);
        rvCalls.setVisibility(View.VISIBLE);
        if(countActiveCalls() == 0 && isScheduledCallsTab==false) {
            rlEmpty.setVisibility(View.VISIBLE);
            rvCalls.setVisibility(View.GONE);
            txtEmptySubTitle.setText(getString(R.string.empty_post_active));
        }else if(countReadyCalls() == 0 && isScheduledCallsTab==true){
            rlEmpty.setVisibility(View.VISIBLE);
            rvCalls.setVisibility(View.GONE);
            txtEmptySubTitle.setText(getString(R.string.empty_post_scheduled));
        }
    }

    /**
     * Counts are read from the client on each call, so updateUI queries each list twice.
     */
    private int countActiveCalls() {
        return KRClient.getInstance().getAllActiveCalls().size();
    }

    private int countReadyCalls() {
        return KRClient.getInstance().getAllScheduledCalls().size();
    }

    private void onBack() {
        NavigationContoller.getInstance().pop(navigationName, this);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
        // Any of these events can change which calls exist or their state, so the list is reloaded
        // and the UI redrawn; they are ignored until loadClass has created the adapter.
        if (event == KREvent.klass_created ||
                event == KREvent.app_connect ||
                event == KREvent.call_ended ||
                event == KREvent.call_started ||
                event == KREvent.call_member_disconnected) {
            if (krCallsAdapter != null) {
                krCallsAdapter.reload();
                updateUI();
            }
        }
    }
}

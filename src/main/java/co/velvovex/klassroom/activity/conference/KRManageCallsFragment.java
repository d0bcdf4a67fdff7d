/*
 * Shows the user's conference calls in two tabs, active at index 0 and scheduled at index 1, and
 * shows an empty-state panel when the selected tab has no calls. onCreateView binds the views in
 * initUI, which ends by creating the KRCallsAdapter in loadClass, and then calls updateUI to set
 * the tab counts and choose between the list and the empty panel. Whenever the adapter reloads, or
 * one of the listed KREvents arrives, updateUI runs again. All counts are read fresh from the
 * KRClient singleton, so the tab titles and the empty state follow the client's current call
 * lists.
 */
package co.velvovex.klassroom.activity.conference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRCallsAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRManageCallsFragment extends BaseFragment implements KREventListener {

    private RecyclerView rvCalls;
    private LinearLayout llCalls;
    private RelativeLayout rlEmpty;

    private VerticalMenuLayoutManager menuLayoutManager;
    private TextView txtEmptySubTitle;
    private KRCallsAdapter krCallsAdapter;
    private boolean isScheduledCallsTab;
    private KRTopTabView tabView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_manage_calls, null);
        // initUI must run before updateUI, because updateUI uses tabView, rlEmpty, rvCalls and
        // txtEmptySubTitle, and initUI is what assigns them.
        initUI(view);
        updateUI();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initUI(View view) {

        navigationHeaderView = (KRNavigationHeaderView) view.findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.jitsi_header_manage_calls);
        navigationHeaderView.setActionButtonImage(R.drawable.icon_add);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                showAlert();
            }
        });


        rvCalls = view.findViewById(R.id.rvCalls);
        llCalls = view.findViewById(R.id.llCalls);
        rlEmpty = view.findViewById(R.id.rlEmpty);
        txtEmptySubTitle = view.findViewById(R.id.subTitle);
        menuLayoutManager = new VerticalMenuLayoutManager(getContext());

        rvCalls.setLayoutManager(menuLayoutManager);
        tabView = view.findViewById(R.id.viewTab);
        // Defines two tabs with one colour each; the labels given here are placeholders that
        // updateUI overwrites with the active and scheduled titles and their counts.
        tabView.setOptions(
                new String[]{
                        getString(R.string.st_tab_photos),
                        getString(R.string.str_menupost_videos),

                },
                new int[]{
                        R.color.krPrimary,
                        R.color.krPurple
                });

        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                // Selections made before loadClass has created the adapter are ignored; loadClass
                // then loads whichever index is selected by that time.
                if (krCallsAdapter != null) {
                    isScheduledCallsTab = (index == 1);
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

        // Called last because it needs both rvCalls, to attach the adapter, and tabView, to read
        // the selected index.
        this.loadClass();

    }

    private void showAlert(){
        MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_title_conference_in_menu), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });


    }

    /**
     * Creates the adapter and its reload listener only once, so repeated calls reuse the same
     * adapter and just reload it for the current tab.
     */
    private void loadClass() {
        if (krCallsAdapter == null) {
            krCallsAdapter = new KRCallsAdapter();
            rvCalls.setAdapter(krCallsAdapter);
            krCallsAdapter.setOnReloadListener(new KRCallsAdapter.OnReloadListener() {
                @Override
                public void onReload() {
                    // Keeps the tab counts and the empty panel in step with each adapter reload.
                    updateUI();
                }
            });
        }
        // true selects the scheduled list and false the active list, matching tab index 1 and
        // index 0.
        krCallsAdapter.reload(tabView.getSelectedIndex() == 1);
    }

    /**
     * Resets to "list visible" first and then shows the empty panel only when the selected tab's
     * own count is zero. For example, with 0 active and 3 scheduled calls, tab 0 shows the panel
     * with the active empty text, while tab 1 shows the list. Tab titles read as the label
     * followed by the count in parentheses, such as "(3)".
     */
    public void updateUI() {
        tabView.setVisibility(View.VISIBLE);
        tabView.setTitle(getString(R.string.lbl_tab_active) + " (" + String.valueOf(countActiveCalls()) + ")", 0);
        tabView.setTitle(getString(R.string.lbl_tab_scheduled) + " (" + String.valueOf(countReadyCalls()) + ")", 1);
        rlEmpty.setVisibility(View.GONE);
        rvCalls.setVisibility(View.VISIBLE);
        if (countActiveCalls() == 0 && tabView.getSelectedIndex() == 0) {
            rlEmpty.setVisibility(View.VISIBLE);
            rvCalls.setVisibility(View.GONE);
            txtEmptySubTitle.setText(getString(R.string.empty_post_active));
        } else if (countReadyCalls() == 0 && tabView.getSelectedIndex() == 1) {
            rlEmpty.setVisibility(View.VISIBLE);
            rvCalls.setVisibility(View.GONE);
            txtEmptySubTitle.setText(getString(R.string.empty_post_scheduled));
        }
    }

    /**
     * Each call asks KRClient for the full list and returns its size; the list is not cached here.
     */
    private int countActiveCalls() {
        return KRClient.getInstance().getAllActiveCalls().size();
    }

    private int countReadyCalls() {
        return KRClient.getInstance().getAllScheduledCalls().size();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
        // Only these five events change the call lists shown here; any other event is passed to
        // the base class and ignored.
        if (event == KREvent.klass_created
                || event == KREvent.app_connect
                || event == KREvent.call_ended
                || event == KREvent.call_started
                || event == KREvent.call_member_disconnected)  {
            // Events that arrive before the adapter exists are skipped; loadClass performs the
            // first load itself.
            if (krCallsAdapter != null) {
                krCallsAdapter.reload(tabView.getSelectedIndex() == 1);
                updateUI();
            }
        }
    }


}

/*
 * Shared base for the klass timeline screens. It reads the klass id and starting menu from the
 * fragment arguments, looks the klass up in the client's klass map, and finishes the host activity
 * when either is missing. Subclasses override updateUI to create their adapter and pull-to-refresh
 * handler, then call this version, which sets the layout manager, the spinner colours and a loaded
 * listener that stops the spinner. The fragment registers for manager events in onCreate and
 * unregisters itself and its adapter in onDestroy. The event callbacks swap the klass or the menu
 * when the timeline changes either one.
 */
package co.velvovex.klassroom.fragment.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRBaseTimelineAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

import java.util.HashMap;

public class KRBaseTimelineFragment extends BaseFragment implements KREventListener, KRAppEventListener {

    public RecyclerView rvContainer;
    protected SwipeRefreshLayout swipeToRefresh;
    protected KRBaseTimelineAdapter adapter;
    /**
     * Starts as post, but onCreateView overwrites it from the arguments, and
     * Bundle.getSerializable gives null when the "selectedMenu" key is absent.
     */
    protected KRPostMenu selectedMenu = KRPostMenu.post;
    protected String filter;
    protected String strKlassID;
    protected KRKlass mKlass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mKlass, adapter and selectedMenu across configuration changes,
        // and onCreate, with the registration below, is not repeated for it.
        setRetainInstance(true);
        KlassroomManager.getInstance().addEventListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post_timeline, null);

        if (getArguments() != null && getArguments().containsKey("klassId")) {
            strKlassID = getArguments().getString("klassId");
            mKlass = KRClient.getInstance().getKlasses().get(strKlassID);
            selectedMenu = (KRPostMenu) getArguments().getSerializable("selectedMenu");

            // Map lookup yields null for an id that is not loaded, so an unknown id also closes
            // the activity.
            if (strKlassID == null || mKlass == null) {
                getActivity().finish();
            } else {
                // initUI must come first, because updateUI and every subclass override dereference
                // rvContainer and swipeToRefresh.
                initUI(v);
                updateUI();
            }
        } else {
            getActivity().finish();
        }

        return v;
    }

    private void initUI(View v) {


        rvContainer = (RecyclerView) v.findViewById(R.id.rvContainer);
        swipeToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeToRefresh);
    }

    public void updateUI () {
        if (mKlass != null) {
            rvContainer.setNestedScrollingEnabled(false);
            rvContainer.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
            swipeToRefresh.setColorSchemeResources(
                    R.color.colorPrimary,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);
            swipeToRefresh.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("selectedMenu", selectedMenu);
                }
            });
            // Each shown subclass assigns adapter before calling super.updateUI, so this listener
            // attaches to their adapter and turns off the spinner that their refresh handlers
            // switch on.
            adapter.setOnAdapterLoadedListener(new KRBaseTimelineAdapter.OnAdapterLoadedListener() {
                @Override
                public void onAdapterLoaded() {
                    swipeToRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Applies the change only when the recycler has an adapter, its cover row is bound
     * (coverViewHolder non-null) and its menu list contains the requested menu; otherwise the
     * request is dropped silently.
     */
    public void selectMenu (KRPostMenu selectedMenu, boolean shouldReset, KRKlass klass) {
        if (rvContainer == null) return;
        KRBaseTimelineAdapter cAdapter = (KRBaseTimelineAdapter) rvContainer.getAdapter();
        if (cAdapter != null && cAdapter.coverViewHolder != null) {
            boolean shouldMenuSelected = cAdapter.menu.contains(selectedMenu);
            if (shouldMenuSelected) setKlass(selectedMenu, shouldReset, klass);
        }
    }

    /**
     * Replaces the klass, derives strKlassID from it and stores the menu, without touching the
     * adapter or the list; klass must be non-null because getId is called on it.
     */
    public void setKlass (KRPostMenu selectedMenu, boolean shouldReset, KRKlass klass) {
        mKlass = klass;
        strKlassID = mKlass.getId();
        this.selectedMenu = selectedMenu;
    }

    public KRKlass getKlass () {
        return mKlass;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the adapter as well as the fragment, so neither gets manager events after
        // destruction.
        KlassroomManager.getInstance().removeEventListener(this);
        KlassroomManager.getInstance().removeEventListener(adapter);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {
        // Params must carry a "klassID" that names a loaded klass, since setKlass dereferences the
        // lookup result; the current menu is kept.
        if (event == KRAppEvent.timeline_change_klass) {
            String newKlassID = (String) params.get("klassID");
            KRKlass klass = KRClient.getInstance().getKlasses().get(newKlassID);
            setKlass(selectedMenu, true, klass);
        }
        if (event == KRAppEvent.timeline_change_menu) {
            KRPostMenu newMenu = (KRPostMenu) params.get("selectedMenu");
            // Unboxed directly, so "shouldReset" must be present for this event; the change then
            // goes through selectMenu's adapter checks.
            boolean shouldReset = (Boolean) params.get("shouldReset");
            String newKlassID = (String) params.get("klassID");
            KRKlass klass = KRClient.getInstance().getKlasses().get(newKlassID);
            selectMenu(newMenu, shouldReset, klass);
        }
    }
}

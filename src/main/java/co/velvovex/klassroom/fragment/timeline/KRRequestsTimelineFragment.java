/*
 * Request timeline for one klass. Each updateUI resets the klass's requests, builds a
 * KRRequestAdapter once, zeroes its unread request count and wires pull-to-refresh to a
 * timeline_load_request app event. Manager events edit the adapter's request map, keyed by id, and
 * rebuild its list, but only while the adapter's current menu is one it offers and the event
 * concerns the shown klass. Count updates refresh position 0 under any menu.
 */
package co.velvovex.klassroom.fragment.timeline;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velvovex.klassroom.adapter.KRBaseTimelineAdapter;
import co.velvovex.klassroom.adapter.KRRequestAdapter;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;

import java.util.Date;
import java.util.HashMap;

public class KRRequestsTimelineFragment extends KRBaseTimelineFragment {

    @Override
    public void updateUI() {
        if (mKlass != null) {
            // Runs on every updateUI, before the adapter check.
            mKlass.resetRequests();

            if (adapter == null) {
                adapter = new KRRequestAdapter(getContext(), mKlass);
                rvContainer.setAdapter(adapter);
                adapter.setOnNewMenuSelectListener(new KRBaseTimelineAdapter.OnNewMenuSelectListener() {
                    @Override
                    public void onNewMenuSelected(KRPostMenu menu, String _filter) {
                        selectedMenu = menu;
                        filter = _filter;
                    }
                });
            }

            // Viewing the timeline clears the unread request count each time the UI is updated.
            mKlass.setUnreadRequests(0);

            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeToRefresh.setRefreshing(true);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("selectedMenu", selectedMenu);
                    KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_load_request, params);
                }
            });
        }
        super.updateUI();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);
        if (mKlass == null) return;
        if (rvContainer == null) return;
        // The cast relies on updateUI having set a KRRequestAdapter.
        KRRequestAdapter mAdapter = (KRRequestAdapter) rvContainer.getAdapter();

        if (event == KREvent.counts_updated) {
            mAdapter.updateItem(0);
        }

        KRPostMenu selectedMenu = mAdapter.selectedMenu;
        boolean shouldMenuSelected = mAdapter.menu.contains(selectedMenu);

        if (shouldMenuSelected) {
            if (event == KREvent.request_deleted) {
                // This event carries ids only; a null klassID is skipped, and an id not in the map
                // leaves it unchanged, though the list is still rebuilt.
                String requestID = (String) params.get("requestID");
                String klassID = (String) params.get("klassID");
                if (klassID != null && klassID.equalsIgnoreCase(mKlass.getId())) {
                    mAdapter.getRequests().remove(requestID);
                    mAdapter.updateItems();
                }
            }

            if (event == KREvent.request_viewed) {
                KRRequest request = (KRRequest) params.get("request");
                if (request == null) {
                    // The raw param value is used as the map key when no request object is sent.
                    request = mAdapter.getRequests().get(params.get("requestID"));
                }
                if (request != null) {
                    if (request.getKlassID().equalsIgnoreCase(mKlass.getId())) {
                        // The map is left as is; only the rows are rebuilt.
                        mAdapter.updateItems();
                    }
                }
            }

            if (event == KREvent.request) {
                KRRequest request = (KRRequest) params.get("request");
                if (request != null) {
                    if (request.getKlassID().equalsIgnoreCase(mKlass.getId())) {
                        // Adds the request or replaces it by id.
                        mAdapter.getRequests().put(request.getId(), request);
                        mAdapter.updateItems();
                    }
                }
            }

            if (event == KREvent.app_connect) {
                // Reconnect keeps loaded requests and pages again from now.
                mAdapter.refDate = new Date();
                mAdapter.loadMore();
            }

            // Unlike the other timelines, this one listens for klass_leave; it drops every loaded
            // request and reloads from the current time.
            if (event == KREvent.klass_leave) {
                mAdapter.refDate = new Date();
                mAdapter.getRequests().clear();
                mAdapter.loadMore();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

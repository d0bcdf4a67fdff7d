/*
 * Klasswork timeline for one klass. It builds a KRKlassworkAdapter once, adds a decoration that
 * draws a due-date header above the first item of each day, and wires pull-to-refresh to a
 * timeline_load_klasswork app event. Manager events patch the adapter's klasswork map, keyed by
 * id, and refresh rows, but only when the adapter's current menu is one it offers and the item
 * belongs to the shown klass. Subjects are reloaded on every resume and every klass change;
 * success refreshes position 0, and failure shows the error and closes the activity. Item i of the
 * adapter list sits at adapter position i+1.
 */
package co.velvovex.klassroom.fragment.timeline;

import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRBaseTimelineAdapter;
import co.velvovex.klassroom.adapter.KRKlassworkAdapter;
import co.velvovex.klassroom.item_decorator.RecyclerSectionItemDecoration;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;

public class KRKlassworkTimelineFragment extends KRBaseTimelineFragment {

    @Override
    public void updateUI() {
        if (mKlass != null) {
            // Adapter and decoration are created only on the first call; the refresh listener
            // below is re-attached on every call.
            if (adapter == null) {
                KRKlassworkAdapter cAdapter = new KRKlassworkAdapter(getContext(), mKlass);
                RecyclerSectionItemDecoration sectionItemDecoration =
                        new RecyclerSectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                                true, getSectionCallback());
                rvContainer.addItemDecoration(sectionItemDecoration);
                adapter = cAdapter;
                rvContainer.setAdapter(adapter);
                adapter.setOnNewMenuSelectListener(new KRBaseTimelineAdapter.OnNewMenuSelectListener() {
                    @Override
                    public void onNewMenuSelected(KRPostMenu menu, String _filter) {
                        // Keeps the fragment's menu and filter in step with the user's pick in the
                        // adapter, so the next refresh asks for that menu.
                        selectedMenu = menu;
                        filter = _filter;
                    }
                });
            }
            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner stays on until the base class's loaded listener clears it; the
                    // reload itself goes out as an app event carrying the current menu.
                    swipeToRefresh.setRefreshing(true);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("selectedMenu", selectedMenu);
                    KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_load_klasswork, params);
                }
            });
        }
        // Runs last because the base version needs adapter to be assigned.
        super.updateUI();
    }

    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback() {
        return new RecyclerSectionItemDecoration.SectionCallback() {

            @Override
            public boolean isSection(int position) {
                ArrayList items = adapter.getItems();
                if (items.size() > 0 && position-1 >= 0 && position-1 < items.size()) {
                    KRKlasswork klasswork = (KRKlasswork) items.get(position-1);
                    // A new section starts unless the previous item is due on the same day
                    return !(position-1 != 0
                            && ((KRKlasswork) items.get(position-2)).getDueDate() != null && klasswork.getDueDate() != null
                            && DateUtils.isSameDay(((KRKlasswork) items.get(position-2)).getDueDate(), klasswork.getDueDate()));
                } else {
                    return false;
                }
            }

            @Override
            public Date getSectionHeader(int position) {
                ArrayList items = adapter.getItems();
                if (items.size() > 0 && position-1 >= 0 && position-1 < items.size()) {
                    KRKlasswork klasswork = (KRKlasswork) items.get(position-1);
                    if (klasswork != null && klasswork.getDueDate() != null) {
                        return klasswork.getDueDate();
                    }
                }
                return null;
            }
        };
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);
        if (mKlass == null) return;
        if (rvContainer == null) return;
        // The cast relies on updateUI having set a KRKlassworkAdapter. The local selectedMenu is
        // the adapter's and shadows the fragment field.
        KRKlassworkAdapter mAdapter = (KRKlassworkAdapter) rvContainer.getAdapter();
        KRPostMenu selectedMenu = mAdapter.selectedMenu;

        // Handled before the menu check, so count updates refresh position 0 under any menu.
        if (event == KREvent.counts_updated) {
            mAdapter.updateItem(0);
        }

        boolean shouldMenuSelected = mAdapter.menu.contains(selectedMenu);

        if (shouldMenuSelected) {
            if (event == KREvent.klasswork_viewed || event == KREvent.klasswork_update ||
                    event == KREvent.klasswork_comment || event == KREvent.klasswork_comment_deleted) {
                // These events carry only "klassworkID". Items missing from the adapter's map are
                // ignored, and a match refreshes position index+1 (item 3 → position 4).
                KRKlasswork klasswork = mAdapter.getKlassworks().get((String) params.get("klassworkID"));
                if (klasswork != null) {
                    if (mKlass.getId().equalsIgnoreCase(klasswork.getKlassID())) {
                        int index = mAdapter.getItems().indexOf(klasswork);
                        if (index != -1) {
                            mAdapter.updateItem(index + 1);
                        }
                    }
                }
            }

            if (event == KREvent.klasswork) {
                KRKlasswork klasswork = (KRKlasswork) params.get("klasswork");
                if (klasswork != null) {
                    if (mKlass.getId().equalsIgnoreCase(klasswork.getKlassID())) {
                        // Adds the item or replaces it by id; updateItems then rebuilds the
                        // visible list from the map.
                        mAdapter.getKlassworks().put(klasswork.getId(), klasswork);
                        mAdapter.updateItems();
                    }
                }
            }

            if (event == KREvent.klasswork_deleted) {
                KRKlasswork klasswork = (KRKlasswork) params.get("klasswork");
                // Takes the object from params first and falls back to an id lookup, so a deletion
                // with neither is ignored.
                if (klasswork == null) {
                    klasswork = mAdapter.getKlassworks().get((String) params.get("klassworkID"));
                }
                if (klasswork != null) {
                    if (mKlass.getId().equalsIgnoreCase(klasswork.getKlassID())) {
                        mAdapter.getKlassworks().remove(klasswork.getId());
                        mAdapter.updateItems();
                    }
                }
            }

            if (event == KREvent.klass_joined || event == KREvent.klass_left || event == KREvent.member_removed) {
                mAdapter.updateItem(0);
                // Restarts paging: the reference date moves to one year from now, loaded items are
                // dropped, and loadMore fetches again.
                mAdapter.refDate = new DateTime().plusYears(1).toDate();
                mAdapter.getKlassworks().clear();
                mAdapter.loadMore();
            }

            if (event == KREvent.app_connect) {
                // On reconnect the loaded map is kept, and paging restarts from the same
                // one-year-ahead reference.
                mAdapter.refDate = new DateTime().plusYears(1).toDate();
                mAdapter.loadMore();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subjects reload on every resume, not just on first creation.
        loadSubjects();
    }

    private void loadSubjects () {
        if (mKlass != null) {
            mKlass.loadSubjects(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    initAfter();
                }

                @Override
                public void onError(KRException error) {
                    super.onError(error);
                    // The callback can arrive after the fragment has left its activity, so the
                    // toast and finish run only while one is attached.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });
        }
    }

    private void initAfter () {
        if (adapter != null) {
            // Position 0 is refreshed once subjects are available; the null check covers a load
            // finishing before an adapter exists.
            adapter.updateItem(0);
        }
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {
        super.onAppEvent(event, params);
        // Runs after the base class has swapped mKlass, so loadSubjects reads the new klass.
        if (event == KRAppEvent.timeline_change_klass) {
            loadSubjects();
        }
    }
}

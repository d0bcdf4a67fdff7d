/*
 * Base for timeline list adapters that react to app-wide timeline events. The constructor
 * registers the adapter with the KlassroomManager singleton, and onAppEvent turns klass, menu and
 * filter changes into calls to setKlass and onChange. Here setKlass only stores the klass and
 * onChange is empty, so any reloading comes from overrides.
 */
package co.velvovex.klassroom.adapter;

import android.widget.SearchView;

import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.viewholder.CoverViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class KRBaseTimelineAdapter extends ListContainerAdapter implements SearchView.OnQueryTextListener, KRAppEventListener {
    public CoverViewHolder coverViewHolder = null;
    public ArrayList<KRPostMenu> menu = new ArrayList<>();
    public KRKlass klass;
    protected OnAdapterLoadedListener onAdapterLoadedListener;
    protected OnNewMenuSelectListener onNewMenuSelectListener;


    public KRBaseTimelineAdapter(KRKlass klass) {
        this.klass = klass;
        // Registering in the constructor means each instance receives events from the moment it is
        // created.
        KlassroomManager.getInstance().addEventListener(this);
    }

    public void setOnAdapterLoadedListener(OnAdapterLoadedListener onAdapterLoadedListener) {
        this.onAdapterLoadedListener = onAdapterLoadedListener;
    }

    public void setOnNewMenuSelectListener(OnNewMenuSelectListener onNewMenuSelectListener) {
        this.onNewMenuSelectListener = onNewMenuSelectListener;
    }

    public void setKlass(KRPostMenu selectedMenu, boolean updateFromCache, KRKlass klass) {
        this.klass = klass;
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> eventData) {
        // The new klass is looked up by the klassID in the event data, among the klasses held by
        // the KRClient singleton.
        if (event == KRAppEvent.timeline_change_klass) {
            setKlass((KRPostMenu)eventData.get("selectedMenu"), true, KRClient.getInstance().getKlasses().get((String)eventData.get("klassID")));
        }

        // A menu change is applied only once a cover row exists, and it keeps the current klass.
        if (event == KRAppEvent.timeline_change_menu && coverViewHolder != null) {
            setKlass((KRPostMenu)eventData.get("selectedMenu"), true, this.klass);
        }

        if (event == KRAppEvent.timeline_change_filter_menu) {
            KRPostMenu selectedMenu = (KRPostMenu)eventData.get("selectedMenu");
            // A missing selectedMenu falls back to KRPostMenu.post. shouldReset must be present,
            // because a null Boolean fails when it is unboxed to boolean.
            onChange( selectedMenu == null ? KRPostMenu.post : selectedMenu, (String)eventData.get("filter"), (Boolean)eventData.get("shouldReset"));
        }
    }

    public void onChange(KRPostMenu selectedMenu, String filter, boolean shouldReset) {
        //Override me
    }

    /**
     * Returning false leaves the query for the SearchView's default handling. The same holds for
     * text changes below.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public interface OnAdapterLoadedListener
    {
        public void onAdapterLoaded();
    }

    public interface OnNewMenuSelectListener
    {
        public void onNewMenuSelected(KRPostMenu menu, String filter);
    }
}

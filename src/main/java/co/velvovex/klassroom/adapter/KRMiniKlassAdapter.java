/*
 * Lists klasses from the shared KRClient store for a compact picker, leaving out the klass already
 * selected and putting the most recently active first. Each reload rebuilds the list from the
 * store and applies the current name filter, which the SearchView callbacks set just before
 * reloading. It then refreshes the RecyclerView and calls the optional reload listener. Tapping a
 * row records that klass as selected and passes it, with its position, to the event listener; the
 * list is not rebuilt until the next reload.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.KRMiniKlassViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KRMiniKlassAdapter extends RecyclerView.Adapter<KRMiniKlassViewHolder> implements android.widget.SearchView.OnQueryTextListener {
    private Context context;
    /**
     * Matched as a lowercase substring of klass names; null or empty turns filtering off.
     */
    String filter = null;
    private ArrayList<KRKlass> data = new ArrayList<>();
    private KRKlass selectedKlass = null;

    public KRMiniKlassAdapter(Context context, KRKlass selectedKlass) {
        this.context = context;
        this.selectedKlass = selectedKlass;
    }


    /**
     * Defaults to open klasses, and the search callbacks come through here, so searching never
     * shows closed klasses.
     */
    public void reload() {
        reload(false);
    }

    public void reload(boolean closed) {
        data.clear();

        for (KRKlass klass : KRClient.getInstance().getKlasses().values()) {
            // Both sides are lowercased, so a filter of "ma" matches a klass named "Math".
            if (!TextUtil.isNullOrEmpty(filter) && !klass.getName().toLowerCase().contains(filter.toLowerCase())){
                 continue;
            }

            // Keep only klasses whose closed state matches, excluding the currently selected one
            if (closed && klass.isClosed() || !closed && !klass.isClosed()) {
                // selectedKlass must be non-null here because its id is read for every klass; the
                // id match ignores case.
                if(!klass.getId().equalsIgnoreCase(selectedKlass.getId())) {
                    data.add(klass);
                }
            }
        }

        // Most recent activity first
        Collections.sort(data, new Comparator<KRKlass>(){
            @Override
            public int compare(KRKlass klass1, KRKlass klass2){
                // A missing date counts as the epoch, so klasses with no activity end up last in
                // the descending order.
                Date lastActivityKlass1 =(klass1.getLastActivityDate() == null ? new Date(0) : klass1.getLastActivityDate()) ;
                Date lastActivityKlass2 =(klass2.getLastActivityDate() == null? new Date(0) : klass2.getLastActivityDate());
                return lastActivityKlass2.compareTo(lastActivityKlass1);
            }
        });

        // The listener runs after the adapter is notified, so it sees the rebuilt item count.
        notifyDataSetChanged();
        if (onReloadListener != null) {
            onReloadListener.onReload();
        }
    }

    public interface OnReloadListener {
        void onReload();
    }

    private OnReloadListener onReloadListener;

    public void setOnReloadListener(OnReloadListener listener) {
        this.onReloadListener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter = query;
        this.reload();
        // Returning false leaves the SearchView's default handling in place.
        return  false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter = newText;
        this.reload();
        return  false;
    }

    public interface AdapterEventListener {
        public void onItemClicked(KRKlass klass, int position);
    }

    private AdapterEventListener adapterEventListener;

    public void setAdapterEventListener(AdapterEventListener listener) {
        this.adapterEventListener = listener;
    }

    /**
     * Returns the live backing list, which the next reload clears and refills.
     */
    public ArrayList<KRKlass> getItems() {
        return data;
    }

    @Override
    public KRMiniKlassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_klasswork_user, parent, false);
        return new KRMiniKlassViewHolder(view);
    }

    @Override
    public void onBindViewHolder(KRMiniKlassViewHolder holder, int position) {
        KRKlass klass = data.get(position);
        holder.initWithKlass(klass, position);
        holder.setCircleVisible(false);
        holder.itemView.setOnClickListener( v -> {
            // Only remembered here; the tapped row stays listed until a later reload excludes it.
            selectedKlass = klass;
            if(adapterEventListener != null) {
                adapterEventListener.onItemClicked(klass, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onViewAttachedToWindow(KRMiniKlassViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever reload reorders the list.
        return position;
    }
}

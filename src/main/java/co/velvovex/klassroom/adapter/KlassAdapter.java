/*
 * Shows the user's klasses from KRClient, filtered by search text and archived state and sorted by
 * latest activity first. A demo klass is put at the top when the shown conditions hold. The
 * adapter is also the SearchView listener, so every query change stores the filter and reloads.
 * getItemViewType and getItemCount follow three cases: an empty list shows one empty row; a list
 * holding only the demo shows the demo and then an empty row; otherwise there is one klass row per
 * entry.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.EmptyKlassesViewHolder;
import co.velvovex.klassroom.viewholder.KRKlassViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KlassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SearchView.OnQueryTextListener {
    private static final int KLASS_VIEW = 0;
    private static final int EMPTY_VIEW = 1;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * A null or empty filter matches every klass; otherwise names are matched by case-insensitive
     * substring.
     */
    String filter = null;
    private OnReloadListener onReloadListener;
    private ArrayList<KRKlass> data = new ArrayList<>();

    public KlassAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    public void reload() {
        reload(false);
    }

    /**
     * Rebuilds data from scratch. When onlyArchived is true only closed klasses are kept;
     * otherwise only open ones.
     */
    public void reload(boolean onlyArchived) {
        data.clear();
        ArrayList<KRKlass> klasses = new ArrayList<>();
        for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
            // filter by the user's search text and by archived state
            if ((TextUtil.isNullOrEmpty(filter) || krKlass.getName().toLowerCase().contains(filter.toLowerCase())) && ((onlyArchived && krKlass.isClosed()) || (!onlyArchived && !krKlass.isClosed()))) {
                // The matches gather in a separate list so they can be sorted before the demo is
                // put ahead of them.
                klasses.add(krKlass);
            }
        }

        Collections.sort(klasses, new Comparator<KRKlass>() {
            @Override
            public int compare(KRKlass o1, KRKlass o2) {
                // A missing date counts as the epoch, so klasses with no activity sort last.
                Date date = o1.getLastActivityDate() == null ? new Date(0) : o1.getLastActivityDate();
                Date date2 = o2.getLastActivityDate() == null ? new Date(0) : o2.getLastActivityDate();
                // The comparison is reversed, so the newest activity comes first.
                return date2.compareTo(date);
            }
        });

        // The demo klass has a fixed id and is marked as demo; getItemViewType and getItemCount
        // use that mark to detect the demo-only case.
        KRKlass demoKlass = new KRKlass();
        demoKlass.setId("#klassdemo#");
        demoKlass.setDemo(true);

        // show the demo klass on the active list when a sandbox is available, not in use, and not hidden by the user
        if (!onlyArchived && KRClient.getInstance().getSandbox() && !KRClient.getInstance().isSandbox() && !KRClient.getInstance().getUser().getProperties().optBoolean("hideDemo", false)) {
            data.add(demoKlass);
        }

        // Real klasses always follow the demo when it is shown.
        data.addAll(klasses);


        notifyDataSetChanged();
        if (onReloadListener != null) {
            // Called after the refresh, so the listener sees the new contents.
            onReloadListener.onReload();
        }
    }

    public void setOnReloadListener(OnReloadListener listener) {
        onReloadListener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter = query;
        reload();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter = newText;
        reload();
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case EMPTY_VIEW:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_create_join_class, parent, false);
                return new EmptyKlassesViewHolder(v);
            case KLASS_VIEW:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_class, parent, false);
                return new KRKlassViewHolder(v);
        }

        // Only KLASS_VIEW and EMPTY_VIEW come from getItemViewType; any other type throws.
        throw new IllegalStateException("Unexpected view holder type: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case KLASS_VIEW:
                final KRKlass current = data.get(position);
                final KRKlassViewHolder klassHolder = (KRKlassViewHolder) holder;
                // The last argument is true only when the demo is the sole entry.
                klassHolder.initWithKlass(current, position, data.size() == 1 && data.get(0).isDemo());
                break;
            case EMPTY_VIEW:
                final EmptyKlassesViewHolder emptyKlassesViewHolder = (EmptyKlassesViewHolder) holder;
                // Receives 0 when no klass matched and 1 when only the demo is present.
                emptyKlassesViewHolder.init(data.size());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // If the only klass is the demo klass, show it first and then the empty view.
        if (data.size() == 1 && data.get(0).isDemo()) {
            if (position == 0) {
                return KLASS_VIEW;
            } else {
                return EMPTY_VIEW;
            }
        }


        if (data.isEmpty()) {
            return EMPTY_VIEW;
        } else {
            return KLASS_VIEW;
        }
    }

    @Override
    public int getItemCount() {

        // If the only klass is the demo klass, show it first and then the empty view.
        if (data.size() == 1 && data.get(0).isDemo()) {
            // The demo row plus an empty row that follows it.
            return 2;
        }

        if (data.isEmpty()) {
            // A single empty row stands in for an empty list.
            return 1;
        } else {
            return data.size();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnReloadListener {
        void onReload();
    }
}

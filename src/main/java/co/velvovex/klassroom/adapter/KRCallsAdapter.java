/*
 * Shows calls from the shared KRClient instance in a RecyclerView. reload picks active calls
 * sorted by start time or scheduled calls sorted by scheduled time, rebinds the list and then
 * tells an optional reload listener. Each row is filled by KRCallsViewHolder.initWithCall with the
 * call and its position.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.viewholder.KRCallsViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KRCallsAdapter extends RecyclerView.Adapter<KRCallsViewHolder> {

    /**
     * Owned by the adapter; reload empties and refills it in place.
     */
    private ArrayList<KRCall> data;
    private OnReloadListener onReloadListener;

    public KRCallsAdapter()
    {
        super();
        this.data = new ArrayList<>();
    }

    public void reload()
    {
        // With no argument, the active calls are loaded.
        this.reload(false);
    }

    public void reload(boolean isPassedCall)
    {
        // Cleared first, so a reload replaces the list instead of appending to it.
        this.data.clear();
        if(!isPassedCall){
            this.data.addAll(KRClient.getInstance().getAllActiveCalls());
            Collections.sort(this.data, new Comparator<KRCall>() {
                @Override
                public int compare(KRCall call1, KRCall call2) {
                    // Sorts by start time, earliest first; a null start time counts as the epoch,
                    // so such calls come first.
                    return (call1.getStartedAt() == null ? new Date(0) : call1.getStartedAt()).compareTo(call2.getStartedAt() == null ? new Date(0) : call2.getStartedAt());
                }
            });
        }
        else{
            // When isPassedCall is true, the scheduled calls are loaded instead.
            this.data.addAll(KRClient.getInstance().getAllScheduledCalls());

            Collections.sort(this.data, new Comparator<KRCall>() {
                @Override
                public int compare(KRCall call1, KRCall call2) {
                    // Same ordering as above, by scheduled time, with null also treated as the
                    // epoch.
                    return (call1.getScheduledAt() == null ? new Date(0) : call1.getScheduledAt()).compareTo(call2.getScheduledAt() == null ? new Date(0) : call2.getScheduledAt());
                }
            });
        }

        notifyDataSetChanged();
        // The listener runs after notifyDataSetChanged, so it sees the new item count.
        if (this.onReloadListener != null)
        {
            this.onReloadListener.onReload();
        }
    }

    public void setOnReloadListener(OnReloadListener onReloadListener)
    {
        this.onReloadListener = onReloadListener;
    }

    @NonNull
    @Override
    public KRCallsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_call, parent, false);
        return new KRCallsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KRCallsViewHolder holder, int position) {
        KRCall call = this.data.get(position);
        holder.initWithCall(call, position);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull KRCallsViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        // An item's id is only its index, so it changes whenever reload reorders the list.
        return position;
    }

    public interface OnReloadListener
    {
        void onReload();
    }
}

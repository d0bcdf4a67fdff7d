/*
 * Lists delivery addresses and lets one be picked. The addresses come in as a map keyed by string.
 * reload flattens that map into the shown list, with the default address first and the rest after
 * it in the map's iteration order. Each row is told whether its address id matches the selected
 * id, ignoring case, and whether this is a group order. Tapping a row makes its address the
 * selected one and redraws all rows.
 */
package co.velvovex.klassroom.adapter.klassbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.viewholder.klassbook.KRAddressViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class KRDeliveryAddressesAdapter extends RecyclerView.Adapter<KRAddressViewHolder> {

    private ArrayList<KRDeliveryAddress> data = new ArrayList<>();
    private OnReloadListener onReloadListener;
    private AdapterEventListener adapterEventListener;
    private Context context;
    private HashMap<String, KRDeliveryAddress> addrresses = new HashMap<>();
    /**
     * Id of the highlighted address; null matches no row, since equalsIgnoreCase returns false for
     * null.
     */
    private String selectedAddressId = null;
    private final boolean isGroupOrder;

    public KRDeliveryAddressesAdapter(Context context, HashMap<String, KRDeliveryAddress> addrresses, String selectedAddressId, boolean isGroupOrder) {
        this.context = context;
        this.selectedAddressId = selectedAddressId;
        this.isGroupOrder = isGroupOrder;
        setAddrresses(addrresses);
    }


    public void reload() {
        data.clear();


        // Only the first default the map yields is added, at index 0; the second loop skips
        // defaults, so any other default is not listed.
        for (KRDeliveryAddress address : addrresses.values()) {
            if (address.isDefault()) {
                data.add(address);
                break;
            }
        }

        for (KRDeliveryAddress address : addrresses.values()) {
            if (!address.isDefault())
                data.add(address);
        }

        // Notifying before the reload listener runs means the listener sees the adapter already
        // holding the new list.
        notifyDataSetChanged();

        if (onReloadListener != null)
            onReloadListener.onReload(data.size());
    }

    public void setAddrresses(HashMap<String, KRDeliveryAddress> addrresses) {
        this.addrresses = addrresses;
        reload();
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }
    public void setAdapterEventListener(AdapterEventListener adapterEventListener) {
        this.adapterEventListener = adapterEventListener;
    }

    public ArrayList<KRDeliveryAddress> getItems() {
        return this.data;
    }

    /**
     * Looks the address up with equals and swaps in the given object, so the row redraws from the
     * newer copy; an address not in the list is ignored.
     */
    public void updateItem(KRDeliveryAddress addr) {
        int index = data.indexOf(addr);
        if (index != -1) {
            data.set(index, addr);
            notifyItemChanged(index);
        }
    }

    public void removeItem(KRDeliveryAddress addr) {
        int index = data.indexOf(addr);
        // Removal touches only the shown list, not the map, so the next reload brings the address
        // back unless the map changed too.
        if (index != -1) {
            data.remove(index);
            notifyItemRemoved(index);
        }
    }


    @Override
    public KRAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_address, parent, false);
        return new KRAddressViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(KRAddressViewHolder holder, int position) {
        final KRDeliveryAddress address = data.get(position);
        holder.initWithAddress(address, address.getId().equalsIgnoreCase(selectedAddressId));
        holder.setGroupOrder(isGroupOrder);

        holder.itemView.setOnClickListener(v -> {
            // Every row is redrawn, not just this one, so the row selected before loses its
            // highlight.
            selectedAddressId = address.getId();
            notifyDataSetChanged();
        });

    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public interface OnReloadListener {
        void onReload(int count);
    }

    public interface AdapterEventListener {
        void onItemClicked(KRKlass klass, int position);


    }
}

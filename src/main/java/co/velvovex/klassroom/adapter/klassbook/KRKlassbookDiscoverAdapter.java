/*
 * Feeds a RecyclerView with the product list for a discovery screen. update copies the non-deleted
 * products into the adapter's own list, sorts them from highest to lowest price, notifies an
 * optional reload listener and then redraws. Each row is a KRBookOfferViewHolder. Selecting a book
 * in a row opens KRProductDetailActivity for that product type and passes along the navigation
 * name given to the constructor.
 */
package co.velvovex.klassroom.adapter.klassbook;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassbook.KRProductDetailActivity;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductModel;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.viewholder.klassbook.KRBookOfferViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRKlassbookDiscoverAdapter extends ListContainerAdapter {

    /**
     * Callback that update fires with a reload type code before the list is redrawn.
     */
    public interface OnReloadListener {
        void onReload(int reloadType);
    }

    private final Activity activity;
    /**
     * The adapter's own backing list. update refills it in place, so getData and getItems both
     * hand out this same list object.
     */
    private ArrayList<KRKlassbookProductModel> data = new ArrayList<>();
    private String navigationName;
    private OnReloadListener onReloadListener;

    public KRKlassbookDiscoverAdapter(Activity activity, String navigationName) {
        this.activity = activity;
        this.navigationName = navigationName;

    }

    /**
     * The argument list is not modified; only its non-deleted entries are copied in. An empty
     * argument leaves the adapter empty.
     */
    public void update(ArrayList<KRKlassbookProductModel> data) {
        this.data.clear();
        for(KRKlassbookProductModel model : data) {
            if (!model.getProduct().isDeleted()) {
                this.data.add(model);
            }
        }
        // Comparing o2 with o1 gives descending price order, so prices 5, 20 and 10 end up as 20,
        // 10, 5.
        Collections.sort(this.data, new Comparator<KRKlassbookProductModel>() {
            public int compare(KRKlassbookProductModel o1, KRKlassbookProductModel o2) {
                return o2.getPrice().compareTo(o1.getPrice());
            }
        });
        // The listener hears about the reload before notifyDataSetChanged, and only if it was set
        // before update is called.
        if (onReloadListener != null) {
            onReloadListener.onReload(1);
        }
        notifyDataSetChanged();
    }

    public ArrayList<KRKlassbookProductModel> getData() {
        return this.data;
    }

    @Override
    public ArrayList<KRKlassbookProductModel> getItems() {
        return data;
    }

    @Override
    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout and holder type, so getItemViewType is not overridden.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book_product, parent, false);
        return new KRBookOfferViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (this.data.get(position) instanceof KRKlassbookProductModel) {
            KRBookOfferViewHolder productHolder = (KRBookOfferViewHolder) holder;
            productHolder.initWithProduct(this.data.get(position));
            // A fresh listener is attached on every bind, so a recycled holder reports the product
            // of its current position.
            productHolder.setOnSelectListener(new KRBookOfferViewHolder.OnSelectListener() {
                @Override
                public void onBookSelected(KRKlassbookProductType productID) {
                    Intent intent = new Intent(activity, KRProductDetailActivity.class);
                    // The product type is sent as its enum name string, together with the screen
                    // name this adapter was built with.
                    intent.putExtra("productType", productID.name());
                    intent.putExtra("navigationName", navigationName);
                    activity.startActivity(intent);
                    // Slides the detail screen in from the right while the current screen does not
                    // animate.
                    activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim); 
                }
            });
        }
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }
}

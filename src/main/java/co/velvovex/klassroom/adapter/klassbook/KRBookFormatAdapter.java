/*
 * Shows the purchasable formats of one book as rows and keeps a single selection among them. Every
 * row is bound with its own product plus the book and pricing the adapter holds for all rows. A
 * row counts as selected when its product id matches the selected product's id, ignoring case. A
 * pick made inside a row becomes the new selection, is passed to the select listener, and redraws
 * every row so only one stays highlighted. setData replaces all of this state at once and then
 * goes through update.
 */
package co.velvovex.klassroom.adapter.klassbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.viewholder.klassbook.KRBookFormatViewHolder;

import java.util.ArrayList;

public class KRBookFormatAdapter extends ListContainerAdapter {

    private ArrayList<KRKlassbookProduct> data = new ArrayList<>();
    private OnReloadListener onReloadListener;
    private KRKlassbookProduct selectedBookFormat;
    private OnSelectListener onSelectListener;
    private KRBook book;
    private KRPricing pricing;

    public KRBookFormatAdapter(ArrayList<KRKlassbookProduct> data, KRKlassbookProduct selectedBookFormat, KRBook book, KRPricing pricing) {
        this.selectedBookFormat = selectedBookFormat;
       this.data =data;
        this.book =book;
        this.pricing = pricing;
    }


    /**
     * Sets the selection, book and pricing before update runs, so the redraw it triggers binds
     * rows against the new values rather than the old ones.
     */
    public void setData(ArrayList<KRKlassbookProduct> data, KRKlassbookProduct selectedBookFormat, KRBook book, KRPricing pricing) {
        this.selectedBookFormat = selectedBookFormat;
        this.data = data;
        this.book =book;
        this.pricing = pricing;
        update(data);
    }

    public void update(ArrayList<KRKlassbookProduct> data) {
        this.data = data;
        if (onReloadListener != null)
            onReloadListener.onReload(1);
        notifyDataSetChanged();
    }

    /**
     * getData and getItems hand out the same live list, so a caller that edits it must then call
     * update for the rows to show the change.
     */
    public ArrayList<KRKlassbookProduct> getData() {
        return data;
    }

    public ArrayList<KRKlassbookProduct> getItems() {
        return this.data;
    }

    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book_format, parent, false);
        return new KRBookFormatViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       // A null entry in the list leaves the recycled row exactly as it was last bound.
       if(data.get(position)!=null) {
        KRBookFormatViewHolder holder1 = (KRBookFormatViewHolder) holder;
        KRKlassbookProduct bookFormat = data.get(position);


           holder1.initWithProduct(bookFormat, book, pricing);

        if (selectedBookFormat != null) {
            // With no selection nothing is set, so the row keeps whatever selected state its
            // holder already has.
            holder1.setSelected(selectedBookFormat.getId().equalsIgnoreCase(bookFormat.getId()));
        }

        holder1.setOnSelectListener(new KRBookFormatViewHolder.OnSelectListener() {
            @Override
            public void onBookSelected(KRKlassbookProduct bookFormat, KRKlassbookProduct.ProductPrices productPrices) {
                // Remembering the pick here lets later binds mark it; the full redraw below then
                // clears the highlight from the row picked before.
                selectedBookFormat = bookFormat;
                if (onSelectListener != null)
                    onSelectListener.onBookSelected(bookFormat,productPrices);
                notifyDataSetChanged();
            }
        });
    }
}

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public interface OnReloadListener {
        void onReload(int count);
    }

    public interface OnSelectListener {
        void onBookSelected(KRKlassbookProduct bookFormat, KRKlassbookProduct.ProductPrices productPrices);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}

/*
 * Lists the prime offers held by the KRClient singleton below a fixed cover row at position 0, so
 * adapter position p shows data index p-1. updateItems copies and sorts the offers,
 * getItemViewType picks the cover or offer layout by position, and onBindViewHolder fills the
 * offer rows. updateItem(KRPost) finds an item in the data and refreshes its shifted row.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPrimeOffer;
import co.velvovex.klassroom.viewholder.PrimeCoverViewHolder;
import co.velvovex.klassroom.viewholder.PrimeOfferViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrimeOffersAdapter extends ListContainerAdapter {

    private static final int VIEW_COVER = 0;
    private static final int VIEW_PRIME = 1;
    private Context context;
    /**
     * Sorted copy of the offers, empty until updateItems first runs; the cover row shows
     * regardless.
     */
    private ArrayList<KRObject> data;
    private RecyclerView mRecyclerView;

    // Provide a suitable constructor (depends on the kind of dataset)
    public PrimeOffersAdapter(Context context) {
        data = new ArrayList<>();
        this.context = context;
    }

    @Override
    public void updateItems() {
        data = new ArrayList<>();
        for (KRPrimeOffer offer : KRClient.getInstance().getOffers().values()) {
            data.add(offer);
        }
        // Offers in the same read state are ordered by end date, latest first; otherwise an unread
        // offer (neither redeemed nor viewed) is placed after a read one, e.g. unread A against
        // viewed B returns 1, so A follows B.
        Collections.sort(data, new Comparator<KRObject>() {
            @Override
            public int compare(KRObject object1, KRObject object2) {
                KRPrimeOffer post1 = (KRPrimeOffer) object1;
                KRPrimeOffer post2 = (KRPrimeOffer) object2;
                boolean isPost1Unread = !post1.isRedeemed() && !post1.isViewed();
                boolean isPost2Unread = !post2.isRedeemed() && !post2.isViewed();
                if (isPost1Unread == isPost2Unread)
                    return post2.getEndDate().compareTo(post1.getEndDate());
                else
                    return isPost1Unread && !isPost2Unread ? 1 : -1;
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public ArrayList getItems() {
        return data;
    }

    @Override
    public void updateItem(int index) {
        // The index is an adapter position, already counting the cover row.
        notifyItemChanged(index);
    }

    @Override
    public void updateItem(KRPost item) {
        // An item not in the offer list gives -1 and nothing is refreshed; one at data index 2
        // refreshes adapter row 3.
        int index = data.indexOf(item);
        if (index >= 0) {
            updateItem(index + 1); //PRIME COVER SHIFT
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the cover, every other in-range position is an offer, and anything past
        // the end falls back to 0, the cover type.
        if (position == 0)
            return VIEW_COVER;
        else if (position < getItemCount())
            return VIEW_PRIME;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_COVER:
                View coverView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_prime_cover, parent, false);
                return new PrimeCoverViewHolder(coverView);
            case VIEW_PRIME:
                View primeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_prime_offer, parent, false);
                return new PrimeOfferViewHolder(primeView);
            default:
                return null;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One extra row for the cover, so the count is at least 1 even with no offers.
        return data.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_COVER:
                // The cover row has no data to bind.
                PrimeCoverViewHolder coverViewHolder = (PrimeCoverViewHolder) holder;
                break;
            case VIEW_PRIME:
                // Shifts back by one for the cover; the type check skips a row whose entry is not
                // a KRPrimeOffer.
                if (data.get(position - 1) instanceof KRPrimeOffer) {
                    PrimeOfferViewHolder offerViewHolder = (PrimeOfferViewHolder) holder;
                    offerViewHolder.initWithOffer((KRPrimeOffer) data.get(position - 1));
                }
                break;
        }
    }
}

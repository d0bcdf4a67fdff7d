/*
 * Holds the current user's subscriptions for the selected tab and binds them to rows, passing row
 * clicks to an optional listener. updateItems(int) stores the tab index and then rebuilds.
 * updateItems() rebuilds the list from the client's user on every call: it keeps subscriptions
 * whose user ID matches, ignoring case, splits them by expiry, sorts them and notifies the view.
 */
package co.velvovex.klassroom.activity.subscriptions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.viewholder.KRSubscriptionViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRSubscriptionsAdapter extends RecyclerView.Adapter<KRSubscriptionViewHolder> {

    /**
     * 0 selects unexpired subscriptions and 1 selects expired ones. Any other value leaves data
     * empty.
     */
    private int selectedIndex = 0;
    /**
     * The activity reads this directly in initViews to choose the empty state. Each rebuild
     * replaces it with a new list instead of clearing it.
     */
    public ArrayList<KRSubscription> data = new ArrayList<>();

    private OnClickListener onViewClickListener;
    private Activity activity;

    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public KRSubscriptionsAdapter(Activity activity) {
        this.activity = activity;
    }

    /** MARK: Update Data **/

    public void updateItems(int index) {
        this.selectedIndex = index;

        updateItems();
    }

    public void updateItems() {
        data = new ArrayList<>();

        switch( selectedIndex ) {
            case 0:
                // Activated
                for( KRSubscription subscription : KRClient.getInstance().getUser().getSubscriptions().values() ) {
                    // Subscriptions with a null user ID are skipped, and the ID comparison ignores
                    // case.
                    if (subscription.getUserID() != null && subscription.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId()) && !subscription.isExpired()) {
                        data.add(subscription);
                    }
                }
                break;
            case 1:
                // Expired
                for( KRSubscription subscription : KRClient.getInstance().getUser().getSubscriptions().values() ) {
                    if( subscription.getUserID() != null && subscription.getUserID().equalsIgnoreCase( KRClient.getInstance().getUser().getId())) {

                        if( subscription.isExpired() ) {
                            data.add(subscription);
                        }
                    }
                }
                break;
        }

        // Sorts newest expiration first, because arg1 is compared against arg0. Example: a date
        // next year sorts before one from last month. A null expiration date on arg1 throws a
        // NullPointerException.
        Collections.sort(data, new Comparator<KRSubscription>() {
            public int compare(KRSubscription arg0, KRSubscription arg1) {
                return arg1.getExpirationDate().compareTo(arg0.getExpirationDate());
            }
        });

        notifyDataSetChanged();
    }

    /** MARK: Cell Life Cycle **/
    @Override
    public KRSubscriptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The application
        // context is used for inflating.
        View v = LayoutInflater.from(KRApplication.getContext()).inflate(R.layout.view_subscription_row, viewGroup, false);
        return new KRSubscriptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(KRSubscriptionViewHolder viewHolder, int position) {
        final KRSubscription subscription = data.get(position);

        viewHolder.initWithSubscription(subscription);

        // The listener field is read at click time, so a listener set after binding still receives
        // clicks.
        viewHolder.itemView.setOnClickListener(view -> {
            if( onViewClickListener != null ) {
                onViewClickListener.onClick(subscription);
            }
        });
    }

    /** MARK: Others **/

    public int getItemCount() {
        return data.size();
    }

    public void setOnClickListener(OnClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    public interface OnClickListener {
        void onClick(KRSubscription subscription);
    }
}

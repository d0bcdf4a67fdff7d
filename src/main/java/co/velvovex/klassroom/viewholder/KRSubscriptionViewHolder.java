/*
 * Shows one subscription row with a styled name, child count, pretty-printed expiration date and a
 * price in the subscription's own currency, falling back to the n_a text when there is no price or
 * it can't be formatted.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.SubscriptionUtil;

import java.text.NumberFormat;
import java.util.Currency;

public class KRSubscriptionViewHolder extends RecyclerView.ViewHolder {
    private TextView txtProductTitle;
    private TextView txtSubTitle;
    private TextView txtExpirationDateTitle;
    private TextView txtSubPrice;

    /**
     * Kept from the last initWithSubscription call.
     */
    private KRSubscription subscription;

    private OnDeleteListener onDeleteListener;

    public KRSubscriptionViewHolder(@NonNull View itemView) {
        super(itemView);
        initUI(itemView);
    }

    private void initUI(@NonNull View itemView) {
        txtProductTitle = itemView.findViewById(R.id.txt_subscription_name);
        txtSubTitle = itemView.findViewById(R.id.txt_subscription_child_count);
        txtExpirationDateTitle = itemView.findViewById(R.id.txt_subscription_renewal);
        txtSubPrice = itemView.findViewById(R.id.txt_subscription_price);
    }

    public void initWithSubscription(KRSubscription subscription) {
        this.subscription = subscription;

        txtProductTitle.setText(SubscriptionUtil.getSubscriptionStyledTitle(itemView.getContext(), subscription));
        txtSubTitle.setText(SubscriptionUtil.getFormattedChildrenCount(itemView.getContext(), subscription));

        txtExpirationDateTitle.setText(DateUtil.convertDateToPrettyString(subscription.getExpirationDate()));

        // A price of exactly 0 shows the n_a text instead of a formatted amount.
        if (subscription.getPrice() == 0)
            txtSubPrice.setText(R.string.n_a);
        else {
            try {
                // Uses the device's default locale with the subscription's currency: a price of 5
                // with unit "USD" gives "$5.00" in a US English locale. Currency.getInstance
                // throws for a null unit or one that isn't an ISO 4217 code, and the catch turns
                // either case into the n_a text.
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(subscription.getUnit()));
                String price = format.format(subscription.getPrice());
                txtSubPrice.setText(price);
            } catch (Exception e) {
                txtSubPrice.setText(R.string.n_a);
            }
        }
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public interface OnDeleteListener {
        void onDelete(KRSubscription subscription);
    }
}

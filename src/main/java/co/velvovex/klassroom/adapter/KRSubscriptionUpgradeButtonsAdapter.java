/*
 * Shows upgrade choices as tappable rows built from KRUpgradeButtonModel entries. Each row gets a
 * title and price line chosen by child count, and a hint chosen by billing period. Tapping a row
 * hands its model to the registered listener. reloadData swaps in a new list and refreshes every
 * row.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRUpgradeButtonModel;

import java.util.ArrayList;

public class KRSubscriptionUpgradeButtonsAdapter extends RecyclerView.Adapter<KRSubscriptionUpgradeButtonsAdapter.KRUpgradeButtonsViewHolder> {

    /**
     * The empty initial list is replaced by the constructor's argument.
     */
    private ArrayList<KRUpgradeButtonModel> KRUpgradeButtonModels = new ArrayList<>();
    private OnButtonClickListener onButtonClickListener;

    public KRSubscriptionUpgradeButtonsAdapter(ArrayList<KRUpgradeButtonModel> KRUpgradeButtonModels) {
        this.KRUpgradeButtonModels = KRUpgradeButtonModels;
    }

    @NonNull
    @Override
    public KRUpgradeButtonsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_upgrade_button, parent, false);

        return new KRUpgradeButtonsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull KRUpgradeButtonsViewHolder holder, int position) {
        KRUpgradeButtonModel current = KRUpgradeButtonModels.get(position);
        Context context = holder.itemView.getContext();

        // set text (from model, strings.xml)
        String upgradeText;
        String upgradePrice;

        // Only a child count of exactly 2 selects the "plus" texts. Every other count, such as 1
        // or 3, gets the unlimited texts.
        if (current.getChildCount() == 2) {
            upgradeText = context.getString(R.string.subscription_upgrade_to_prime_plus);
            // The price line uses getFormattedPrice, while the hint below uses
            // getFullFormattedPrice.
            upgradePrice = context.getString(R.string.subscription_upgrade_to_prime_add_children_1, current.getFormattedPrice());
        } else {
            upgradeText = context.getString(R.string.subscription_upgrade_to_prime_unlimited);
            upgradePrice = context.getString(R.string.subscription_upgrade_to_prime_add_children_unlimited, current.getFormattedPrice());
        }
        holder.upgradeToPrimeText.setText(upgradeText);
        holder.upgradeToPrimePrice.setText(upgradePrice);


        String hint;
        // Chooses the month or year hint wording by the model's billing period.
        if (current.isMonthly()) {
            hint = context.getString(R.string.subscription_upgrade_to_prime_hint_month, current.getFullFormattedPrice());

        } else {
            hint = context.getString(R.string.subscription_upgrade_to_prime_hint_year, current.getFullFormattedPrice());

        }
        holder.upgradeToPrimeHint.setText(hint);

        // set the onclick listener for the button
        holder.itemView.setOnClickListener((view) -> {
            // The listener field is read at tap time, so a listener set after binding still gets
            // taps; with none set, a tap does nothing. The model passed is the one captured when
            // the row was bound.
            if (onButtonClickListener != null) {
                onButtonClickListener.OnButtonClick(current);
            }
        });
    }

    @Override
    public int getItemCount() {
        return KRUpgradeButtonModels.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps in the caller's list and redraws all rows.
     */
    public void reloadData(ArrayList<KRUpgradeButtonModel> models) {
        this.KRUpgradeButtonModels = models;
        notifyDataSetChanged();
    }

    class KRUpgradeButtonsViewHolder extends RecyclerView.ViewHolder {
        TextView upgradeToPrimeText;
        TextView upgradeToPrimePrice;
        TextView upgradeToPrimeHint;

        public KRUpgradeButtonsViewHolder(View itemView) {
            super(itemView);

            upgradeToPrimeText = itemView.findViewById(R.id.txt_upgrade);
            upgradeToPrimePrice = itemView.findViewById(R.id.txt_upgrade_price);
            upgradeToPrimeHint = itemView.findViewById(R.id.txt_upgrade_hint);
        }
    }

    public interface OnButtonClickListener {
        void OnButtonClick(KRUpgradeButtonModel model);
    }

    /**
     * Registers the receiver for row taps; passing null turns taps off.
     */
    public void setOnBUpgradeButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }


}

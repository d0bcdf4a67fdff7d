/*
 * Turns one subscription Offer into a flat list of rows for a RecyclerView and binds each row by
 * its kind: a header per feature group, a row per feature, and a footer with price text. setData
 * stores the offer and calls updateItems, which rebuilds the row list and refreshes the view. The
 * RowType ordinal of each row is its view type, so onCreateViewHolder and onBindViewHolder both
 * branch on the same enum. Footer rows also build a family price from the offer and from two
 * entries in the KRClient product map.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.subscription_plans.Feature;
import co.velvovex.klassroom.model.subscription_plans.FeatureWithType;
import co.velvovex.klassroom.model.subscription_plans.Features;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class KRSubFeaturesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only to resolve the footer's formatted price string.
     */
    Activity activity;
    /**
     * Null until setData runs, and updateItems reads it without a check, so setData must come
     * before any direct call to updateItems.
     */
    private Offer data = null;
    /**
     * Rows in display order; RecyclerView positions index straight into this list.
     */
    private ArrayList<FeatureWithType> dataType = new ArrayList<>();
    LayoutInflater inflater;

    public KRSubFeaturesAdapter(Activity activity) {
        this.activity = activity;
    }

    public void updateItems() {

        // Clearing first stops rows from piling up when setData is called more than once.
        dataType.clear();
        for (Features features : data.getFeaturesArrayList()) {
            // Each group adds exactly one header before its features. For example, a group of
            // three features whose last one is flagged yields header, feature, feature, footer.
            dataType.add(new FeatureWithType(FeatureWithType.RowType.HEADER, features.getForWho(), features.getForWhoColor()));

            for (Feature feature : features.getFeatures()) {
                // A feature flagged as last becomes a footer, which is bound with title, value and
                // price text instead of a check or value cell.
                if (feature.isLastFeature()) {
                    dataType.add(new FeatureWithType(FeatureWithType.RowType.FOOTER, feature));
                } else {
                    dataType.add(new FeatureWithType(FeatureWithType.RowType.FEATURE, feature));
                }
            }

        }

        // Full refresh, because the row count and row types may all have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataType.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the enum ordinal as the view type, the same number onCreateViewHolder and
        // onBindViewHolder compare against.
        return dataType.get(position).getType().ordinal();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so an id names a slot in the list, not a particular feature.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FeatureWithType.RowType.FEATURE.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sub_feature_item, parent, false);
            return new FeatureViewHolder(v);
        } else if (viewType == FeatureWithType.RowType.HEADER.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_text_header, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == FeatureWithType.RowType.FOOTER.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_text_footer, parent, false);
            return new FooterViewHolder(v);
        }

        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == FeatureWithType.RowType.FEATURE.ordinal()) {
            final FeatureWithType current = dataType.get(position);
            FeatureViewHolder featureViewHolder = ((FeatureViewHolder) holder);

            featureViewHolder.txtFeatureName.setText(current.getFeature().getTitle());

            // A string value wins: the text is shown and the check icon hidden. Otherwise the icon
            // is shown, with a check when the boolean is true and no image when it is false.
            if (current.getFeature().getStringValue() != null) {
                featureViewHolder.txtFeatureValue.setVisibility(View.VISIBLE);
                featureViewHolder.imgCheck.setVisibility(View.GONE);

                featureViewHolder.txtFeatureValue.setText(current.getFeature().getStringValue());
            } else {
                featureViewHolder.txtFeatureValue.setVisibility(View.GONE);
                featureViewHolder.imgCheck.setVisibility(View.VISIBLE);

                if (current.getFeature().isBoolValue()) {
                    featureViewHolder.imgCheck.setImageResource(R.drawable.ic_check_line);
                } else {
                    // Clearing the drawable matters because holders are recycled; without it a
                    // check bound earlier would remain on a false feature.
                    featureViewHolder.imgCheck.setImageDrawable(null);
                }
            }

        } else if (holder.getItemViewType() == FeatureWithType.RowType.HEADER.ordinal()) {
            final FeatureWithType current = dataType.get(position);
            HeaderViewHolder headerViewHolder = ((HeaderViewHolder) holder);

            headerViewHolder.txtHeader.setText(current.getForWhoTitle());
            // setTextColor takes a color int, so getColor must hold a resolved color, not a
            // resource id.
            headerViewHolder.txtHeader.setTextColor(current.getColor());
        } else if (holder.getItemViewType() == FeatureWithType.RowType.FOOTER.ordinal()) {
            final FeatureWithType current = dataType.get(position);
            FooterViewHolder footerViewHolder = ((FooterViewHolder) holder);

            footerViewHolder.txtFooter.setText(current.getFeature().getTitle());
            footerViewHolder.txtFooterValue.setText(current.getFeature().getStringValue());

            // Uses the default locale's number pattern, so grouping and decimal marks follow the
            // device locale.
            DecimalFormat df = new DecimalFormat();
            double basePrice = data.getPrice();
            double familyPrice = getPriceWithDiscount(data);

            String strFamilyPrice = df.format(familyPrice) + data.getCurrency();
            // The second figure is base plus family price. Example: price 10 and family price 5
            // give "5" and "15", each followed by the currency.
            String strBasePrice = df.format(basePrice + familyPrice) + data.getCurrency();

            String string = activity.getString(R.string.lbl_teacher_subscription_feature_comfort_family, strFamilyPrice, strBasePrice);

            // The suffix is added only for a positive discount. For example, 20 appends "(-20%)".
            if (data.getFamilyPriceDiscount() > 0) {
                string += "(-" + df.format(data.getFamilyPriceDiscount()) + "%)";
            }

            footerViewHolder.txtFooterPrice.setText(string);
        }
    }

    /**
     * Takes the gap between the comfort and starter product prices, cut to an int, then lowers it
     * by the offer's family discount percent.
     */
    private double getPriceWithDiscount(Offer offerData) {
        int price;

        double comfort = KRClient.getInstance().getProductObjects().get("klass.starter.comfort").getPrice();
        double base = KRClient.getInstance().getProductObjects().get("klass.starter").getPrice();

        // The cast drops any fraction. For example, 15.5 minus 10 gives 5.
        price = (int) (comfort - base);
        // With no discount the truncated gap is returned as is.
        if (offerData.getFamilyPriceDiscount() == 0) {
            return price;
        }

        // Dividing by a float literal keeps the fraction. For example, a gap of 5 with a 30
        // percent discount gives 5 * 70 / 100 = 3.5.
        return (price * (100 - offerData.getFamilyPriceDiscount())) / 100.f;
    }

    /**
     * Entry point for new data: it stores the offer and rebuilds every row at once.
     */
    public void setData(Offer data) {
        this.data = data;
        updateItems();
    }


    /**
     * Holds the name text, value text and check icon; onBindViewHolder shows either the value or
     * the icon, never both.
     */
    class FeatureViewHolder extends RecyclerView.ViewHolder {
        TextView txtFeatureName;
        TextView txtFeatureValue;
        KRColorImageView imgCheck;

        public FeatureViewHolder(View itemView) {
            super(itemView);

            txtFeatureName = itemView.findViewById(R.id.txtFeatureName);
            txtFeatureValue = itemView.findViewById(R.id.txtFeatureValue);
            imgCheck = itemView.findViewById(R.id.imgCheck);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView txtHeader;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            txtHeader = itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Holds the footer's title, value and computed price lines.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView txtFooter;
        TextView txtFooterValue;
        TextView txtFooterPrice;

        public FooterViewHolder(View itemView) {
            super(itemView);

            txtFooterValue = itemView.findViewById(R.id.txtFooterValue);
            txtFooter = itemView.findViewById(R.id.txtFooter);
            txtFooterPrice = itemView.findViewById(R.id.txtFooterPrice);
        }
    }
}

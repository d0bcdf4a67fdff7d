/*
 * Supplies the pages of a looping pager of teacher subscription plans: free, initial and full,
 * with full marked as recommended. The plans are kept as small JSON objects holding a type and an
 * optional recommend flag. Each page looks up its offer text and price from DummyDataUtil by that
 * type. Building a page also wires its See all link to a bottom sheet of the plan's features and
 * reports the page's plan to the listener.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.fragment.KRBottomSubFeaturesDialogFragment;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.DummyDataUtil;

import com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRSubFeaturePagerAdapter extends InfinitePagerAdapter {

    FragmentActivity context;
    LayoutInflater inflater;
    JSONArray arrItems;
    /**
     * Set from the constructor argument; the FREE default only stands until then.
     */
    private KRTeacherSubscriptions selectedSubscription = KRTeacherSubscriptions.FREE;
    private OnPageSelectListener onPageSelectListener;

    public KRSubFeaturePagerAdapter(FragmentActivity context, KRKlass klass, KRTeacherSubscriptions subcription) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrItems = new JSONArray();
        selectedSubscription = subcription;
        // The order here is page order. FREE is stored as its name, while INITIAL and FULL are
        // stored as enum objects. getView reads them back with optString and valueOf, so each
        // stored value must turn into a constant's exact name as a string.
        try {

            // Setup Offers
            JSONObject itemFree = new JSONObject();
            itemFree.put("type", KRTeacherSubscriptions.FREE.name());
            arrItems.put(itemFree);

            JSONObject itemIntial = new JSONObject();
            itemIntial.put("type", KRTeacherSubscriptions.INITIAL);
            arrItems.put(itemIntial);

            JSONObject itemFull = new JSONObject();
            itemFull.put("type", KRTeacherSubscriptions.FULL);
            itemFull.put("recommend", true);
            arrItems.put(itemFull);
        } catch (JSONException e) {}
    }

    @Override
    public int getItemCount() {
        return arrItems.length();
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {

        JSONObject item = arrItems.optJSONObject(position);

        // Reuses the recycled page view when the pager passes one, and inflates only otherwise.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.view_teacher_sub_plan, null);
        }

        TextView txtOfferTitle = itemView.findViewById(R.id.txtOfferTitle);
        TextView txtDescription = itemView.findViewById(R.id.txtDescription);
        TextView txtPriceDescription = itemView.findViewById(R.id.txtPriceDescription);
        TextView txtSeeAll = itemView.findViewById(R.id.txtSeeAll);
        TextView txtCurrency = itemView.findViewById(R.id.txtCurrency);
        TextView txtCurrency2 = itemView.findViewById(R.id.txtCurrency2);
        TextView txtPrice = itemView.findViewById(R.id.txtPrice);
        TextView txtRecommend = itemView.findViewById(R.id.txtRecommend);
        LinearLayout llContainer = itemView.findViewById(R.id.llContainer);

        KRTeacherSubscriptions mSubscription = KRTeacherSubscriptions.valueOf(item.optString("type"));
        Offer offer = DummyDataUtil.getTeacherSubscriptionOffers(mSubscription, itemView.getContext());

        // With no offer for the type, the text fields keep whatever the layout or a recycled page
        // last showed.
        if (offer != null) {
            // A default DecimalFormat follows the device locale, with grouping and up to three
            // decimals, so a price of 1234.5 shows as "1,234.5" in an English locale.
            DecimalFormat df = new DecimalFormat();
            txtOfferTitle.setText(offer.getOfferTitle());
            txtDescription.setText(offer.getDescription());
            txtPriceDescription.setText(offer.getPriceDescription());
            txtCurrency.setText(offer.getCurrency());
            txtPrice.setText(df.format(offer.getPrice()));
        }

        KRTeacherSubscriptions selectedPlan = selectedSubscription;
        KRTeacherSubscriptions itemPlan = offer != null ? offer.getType() : mSubscription;
        boolean isRecommended = item.optBoolean("recommend");

        // Styling is reset to the plain card before the recommended look is applied, because a
        // recycled view may still carry the blue styling of the full plan.
        txtRecommend.setVisibility(View.GONE);
        llContainer.setBackground(itemView.getResources().getDrawable(R.drawable.background_post));
        txtOfferTitle.setTextColor(itemView.getResources().getColor(R.color.krTextBlack));
        txtPrice.setTextColor(itemView.getResources().getColor(R.color.krTextBlack));
        txtCurrency.setTextColor(itemView.getResources().getColor(R.color.krTextBlack));
        txtCurrency2.setTextColor(itemView.getResources().getColor(R.color.krTextBlack));

        if (isRecommended) {
            txtRecommend.setVisibility(View.VISIBLE);
            llContainer.setBackground(itemView.getResources().getDrawable(R.drawable.background_rounded_card_border));
            txtOfferTitle.setTextColor(itemView.getResources().getColor(R.color.krBlue));
            txtPrice.setTextColor(itemView.getResources().getColor(R.color.krBlue));
            txtCurrency.setTextColor(itemView.getResources().getColor(R.color.krBlue));
            txtCurrency2.setTextColor(itemView.getResources().getColor(R.color.krBlue));
        }


        // showNow commits the bottom sheet at once and passes it the plan's type string.
        txtSeeAll.setOnClickListener(view -> {
            KRBottomSubFeaturesDialogFragment dialogFragment = KRBottomSubFeaturesDialogFragment.newInstance(item.optString("type"));
            dialogFragment.showNow(context.getSupportFragmentManager(), "features");
        });


        // Fires each time a page view is built, not when the user settles on a page, so it reports
        // the plan whose page was built most recently.
        if (onPageSelectListener != null) {
            onPageSelectListener.onPageSelected(KRTeacherSubscriptions.valueOf(item.optString("type")));
        }

        return itemView;
    }

    public void setOnPageSelectListener(OnPageSelectListener onPageSelectListener) {
        this.onPageSelectListener = onPageSelectListener;
    }

    public interface OnPageSelectListener {
        void onPageSelected(KRTeacherSubscriptions subscription);
    }

}

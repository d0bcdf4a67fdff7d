/*
 * Shows one subscription Offer as a selectable card with its title, short price description, price
 * and currency, and a recommended badge for the FULL type. setSelected switches the border, text
 * colours and check icon between a grey and a blue state. setOnClickListened makes a tap select
 * the card before the caller is told. The comfort price and discount rows are filled from two
 * products in KRClient's product map but stay hidden.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.text.DecimalFormat;

public class KRTeacherSubPlanMiniView extends ConstraintLayout {

    TextView txtTitle;
    TextView txtPriceDescription;

    KRColorImageView imgSelected;

    TextView txtCurrency;
    TextView txtPrice;

    TextView txtComfort;
    TextView txtComfortPriceDiscount;
    TextView txtComfortPrice;

    TextView txtRecommend;

    LinearLayout llContainer;

    /**
     * Holds the value of the last setSelected call. The override below never calls super, so the
     * View's own selected state is not changed.
     */
    private boolean isSelected;

    private Offer offer;

    TextView txtCurrency2;

    public KRTeacherSubPlanMiniView(Context context) {
        super(context);
        init(context, null);
    }

    public KRTeacherSubPlanMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRTeacherSubPlanMiniView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_teacher_sub_plan_mini, this);

        txtTitle = findViewById(R.id.txtTitle);
        txtPriceDescription = findViewById(R.id.txtPriceDescription);
        imgSelected = findViewById(R.id.imgSelected);
        txtCurrency = findViewById(R.id.txtCurrency);
        txtCurrency2 = findViewById(R.id.txtCurrency2);
        txtPrice = findViewById(R.id.txtPrice);
        txtComfortPriceDiscount = findViewById(R.id.txtComfortPriceDiscount);
        txtComfortPrice = findViewById(R.id.txtComfortPrice);
        txtRecommend = findViewById(R.id.txtRecommend);
        llContainer = findViewById(R.id.llContainer);
        txtComfort = findViewById(R.id.txtComfort);


    }

    /**
     * With a null offer, the texts are left as they were and only the recommended badge is hidden.
     */
    public void initWithOffer(Offer offer) {
        DecimalFormat sign = new DecimalFormat();
        DecimalFormat format_discount = new DecimalFormat();
        DecimalFormat format = new DecimalFormat();
        // Sign output is "+" followed by the amount and the currency. The discount output wraps
        // the percent, so 20 becomes "(-20%)".
        sign.setPositivePrefix("+");
        if (offer != null) sign.setPositiveSuffix(offer.getCurrency());
        format_discount.setPositivePrefix("(-");
        format_discount.setPositiveSuffix("%)");
        this.offer = offer;
        if (offer != null) {
            txtTitle.setText(offer.getOfferTitle());
            txtPriceDescription.setText(offer.getPriceDescriptionShort());
            String amountToBePaid = sign.format(getPriceWithDiscount(offer));

            // The comfort rows are hidden here even though their texts are set just below.
            txtComfortPrice.setVisibility(View.GONE);
            txtComfortPriceDiscount.setVisibility(View.GONE);
            txtComfort.setVisibility(View.GONE);
            txtComfortPrice.setText(amountToBePaid);
            txtComfortPriceDiscount.setText(format_discount.format(offer.getFamilyPriceDiscount()));
            txtCurrency.setText(offer.getCurrency());
            txtPrice.setText(format.format(offer.getPrice()));
        }

        // The badge is hidden first and shown again only for a FULL offer, so reusing the card for
        // another offer clears a stale badge.
        boolean shouldRecommend = offer != null && offer.getType() == KRTeacherSubscriptions.FULL;
        txtRecommend.setVisibility(GONE);
        if (shouldRecommend) txtRecommend.setVisibility(VISIBLE);
    }

    /**
     * Resets everything to the grey, unselected look and then applies the blue look only when
     * selected, so the result never depends on the previous state.
     */
    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;

        llContainer.setBackground(getResources().getDrawable(R.drawable.background_rounded_card_border_grey));
        txtTitle.setTextColor(getResources().getColor(R.color.krTextBlack));
        txtPrice.setTextColor(getResources().getColor(R.color.krTextBlack));
        txtCurrency.setTextColor(getResources().getColor(R.color.krTextBlack));
        txtCurrency2.setTextColor(getResources().getColor(R.color.krTextBlack));
        imgSelected.setVisibility(GONE);

        if (isSelected) {
            llContainer.setBackground(getResources().getDrawable(R.drawable.background_rounded_card_border));
            txtTitle.setTextColor(getResources().getColor(R.color.krBlue));
            txtPrice.setTextColor(getResources().getColor(R.color.krBlue));
            txtCurrency.setTextColor(getResources().getColor(R.color.krBlue));
            txtCurrency2.setTextColor(getResources().getColor(R.color.krBlue));
            imgSelected.setVisibility(VISIBLE);
        }
    }

    public Offer getSelectedOffer() {
        return offer;
    }

    /**
     * Both product keys must be present in KRClient's product map, because their prices are read
     * without checks.
     */
    public double getPriceWithDiscount(Offer offer) {
        KRProduct comfortProduct = (KRProduct) KRClient.getInstance().getProductObjects().get("klass.starter.comfort");
        KRProduct starterProduct = (KRProduct) KRClient.getInstance().getProductObjects().get("klass.starter");

        // Casting truncates the difference, so prices of 10.5 and 4.0 give 6. A discount of 25
        // then gives 6 * 75 / 100.0F = 4.5. A discount of 0 skips that step.
        double priceToPay = (int) (comfortProduct.getPrice() - starterProduct.getPrice());
        if (offer.getFamilyPriceDiscount() != 0) {
            priceToPay = (int) priceToPay * (100 - offer.getFamilyPriceDiscount()) / 100.0F;
        }

        return priceToPay;

    }

    /**
     * Replaces any earlier click listener. A tap marks only this card as selected, and any other
     * cards are left unchanged.
     */
    public void setOnClickListened(View.OnClickListener onClickListened) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(true);
                if (onClickListened != null)
                    onClickListened.onClick(v);
            }
        });
    }
}

/*
 * Shows the order screen for a teacher subscription plan. It reads intent extras (source,
 * isRequest, klassID, subscriptionType) and looks the klass up in the KRClient cache, fetching the
 * klass list first when it is not cached. Only then does it bind views and wire listeners. Plan
 * cards are built after llPlanContainer has been laid out, because each card's width is a share of
 * the container width. Building the cards also sets `offer`, which updateValues reads to price the
 * order from classCount and the family checkbox. The subscribe button opens either a request sheet
 * or a payment sheet. A successful result dismisses this screen through NavigationContoller.
 */
package co.velvovex.klassroom.activity.subscriptions.teacher;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.KRBottomSubPaymentDialogFragment;
import co.velvovex.klassroom.fragment.KRBottomSubRequestDialogFragment;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.KRTeacherSubPlanMiniView;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.stripe.android.PaymentSession;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as an app event listener for as long as it exists, from onCreate until
 * onDestroy.
 */
public class KRTeacherSubBuyActivity extends BaseActivity implements KRAppEventListener {



    private LinearLayout llPlanContainer;
    private FrameLayout flMinus;
    private FrameLayout flPlus;
    private TextView txtCount;
    private TextView txtMyCommandValue, txtSubtotalValue, txtFamilyOptionPrice, txtFamilyDescriptionDiscount, txtFamilyDescription, txtTotalValue;
    private Button btnSubscribe;
    private PaymentSession paymentSession;

    private KRTeacherSubscriptions selectedSubscription;

    private MaterialCheckBox checkBoxFamilyOption;
    private ConstraintLayout clClassNumber;

    /**
     * Number of classes being ordered; the minus button keeps it at 1 or more, while the plus
     * button has no upper bound.
     */
    private int classCount = 1;
    /**
     * Not reassigned anywhere in this class, so updateUI always hides clClassNumber.
     */
    private boolean shouldShowClassCount = false;
    /**
     * Offer currently priced; set by initPlans for the plan matching selectedSubscription and
     * replaced by updatePlanView, and dereferenced by updateValues.
     */
    private Offer offer;
    private String source;

    /**
     * Chooses between the request flow and the payment flow, and the button label that goes with
     * each.
     */
    private boolean isRequest;
    /**
     * Stays null when no klassID extra was passed, or when the fetch does not find that id; the
     * dialogs then receive a null klass id.
     */
    private KRKlass klass;

    private String[] name = {""};
    private String[] email = {""};
    private String[] address = {""};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the listener's lifetime matches the
        // activity's.
        KlassroomManager.getInstance().addEventListener(this);
        setContentView(R.layout.activity_subscription_teacher_order);
        initVariables();
    }

    /**
     * Every branch ends in _initAfter, so UI setup waits for the klass lookup whenever the klass
     * is not already cached.
     */
    private void initVariables()
    {
        source = getIntent().getStringExtra("source");
        isRequest = getIntent().getBooleanExtra("isRequest", false);

        if (getIntent().hasExtra("klassID"))
        {
            String strKlassID = getIntent().getStringExtra("klassID");
            this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
            if (this.klass == null)
            {
                // The fetch is asynchronous; its success callback repeats the lookup and then
                // continues the same setup path.
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);

                        _initAfter();
                    }
                });
            }
            else
            {
                _initAfter();
            }
        }
        else
        {
            _initAfter();
        }
    }

    private void _initAfter()
    {
        // Enum.valueOf throws if the extra is missing or does not match a constant name, so
        // callers must pass a valid KRTeacherSubscriptions name.
        selectedSubscription = KRTeacherSubscriptions.valueOf(getIntent().getStringExtra("subscriptionType"));

        initUI();
        updateUI();
    }

    private void initUI()
    {
        // navigationHeaderView is declared in BaseActivity and is only assigned here.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        llPlanContainer = findViewById(R.id.llPlanContainer);
        flMinus = findViewById(R.id.flMinus);
        flPlus = findViewById(R.id.flPlus);
        txtCount = findViewById(R.id.txtCount);
        txtMyCommandValue = findViewById(R.id.txtMyCommandValue);
        txtSubtotalValue = findViewById(R.id.txtSubtotalValue);
        txtFamilyOptionPrice = findViewById(R.id.txtFamilyOptionPrice);
        txtFamilyDescriptionDiscount = findViewById(R.id.txtFamilyDescriptionDiscount);
        txtFamilyDescription = findViewById(R.id.txtFamilyDescription);
        txtTotalValue = findViewById(R.id.txtTotalValue);
        checkBoxFamilyOption = findViewById(R.id.checkBoxFamilyOption);
        clClassNumber = findViewById(R.id.clClassNumber);
        btnSubscribe = findViewById(R.id.btnSubscribe);

    }

    private void updateUI()
    {
        // A FREE selection is treated as FULL, so the FULL card is the one marked selected and its
        // offer is priced.
        if (selectedSubscription == KRTeacherSubscriptions.FREE)
        {
            selectedSubscription = KRTeacherSubscriptions.FULL;
        }
        navigationHeaderView.lblTitle.setText(getString(R.string.lbl_teacher_subscription_your_order));
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });

        // Decrements only above 1, so the count never reaches zero and the totals are not
        // recomputed at the floor.
        flMinus.setOnClickListener(v -> {
            if (classCount > 1)
            {
                classCount--;

                updateValues();
            }
        });
        flPlus.setOnClickListener(v -> {
            classCount++;
            updateValues();
        });
        // Toggling the family option recomputes the totals with or without the family price.
        checkBoxFamilyOption.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateValues();
        });

        clClassNumber.setVisibility(shouldShowClassCount ? View.VISIBLE : View.GONE);

            btnSubscribe.setText(isRequest ? R.string.lbl_teacher_subscription_request : R.string.lbl_teacher_subscription_pay);
            // Both sheets receive the klass id (or null), the source, the family flag and the
            // subscription id, but the two newInstance calls take the last two arguments in a
            // different order.
            btnSubscribe.setOnClickListener(v -> {
            if (isRequest)
            {
                KRBottomSubRequestDialogFragment f = KRBottomSubRequestDialogFragment.newInstance(klass != null ? klass.getId() : null, source, checkBoxFamilyOption.isChecked(), selectedSubscription.getId());

                // A successful request dismisses the screen at once, whereas a successful payment
                // first shows a thank-you alert and dismisses only when it is closed.
                f.setOnSuccessListener(new KRBottomSubPaymentDialogFragment.OnSuccessListener() {
                    @Override
                    public void onSuccess() {

                        NavigationContoller.getInstance().dismiss(navigationName, KRTeacherSubBuyActivity.this);
                    }
                });

                f.show(getSupportFragmentManager(), "SubRequestForm");
            }
            else {

                KRBottomSubPaymentDialogFragment f = KRBottomSubPaymentDialogFragment.newInstance(klass != null ? klass.getId() : null, source, selectedSubscription.getId(), checkBoxFamilyOption.isChecked());
                f.setOnSuccessListener(new KRBottomSubPaymentDialogFragment.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                       MessageDialog.showAlertMsg(KRTeacherSubBuyActivity.this, getString(R.string.app_name), getString(R.string.thankyou_buy_licence), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NavigationContoller.getInstance().dismiss(navigationName, KRTeacherSubBuyActivity.this);
                            }
                        });

                    }
                });

                f.show(getSupportFragmentManager(), "SubRequestForm");
            }
        });


        // Defers initPlans until llPlanContainer has a measured width.
        llPlanContainer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    }

    /**
     * Total = classCount × (product price + family price) truncated to int, and subtotal = product
     * price × classCount; for example, with price 10, family price 4 and two classes, the total is
     * 28 and the subtotal is 20, both shown with the currency prefix.
     */
    private void updateValues() {

        txtCount.setText(String.valueOf(classCount));
        int familyPrice = 0;
        if (checkBoxFamilyOption.isChecked())
        {
            familyPrice = getPriceWithDiscount(offer);
        }


        DecimalFormat numberFormat = new DecimalFormat();
        DecimalFormat numberFormatPrice = new DecimalFormat();
        DecimalFormat deviseFormat = new DecimalFormat();

        // The discount formatter wraps a value as "(-N%)", so 20 reads "(-20%)". The price
        // formatter gives "+N" followed by the currency, and the total formatter puts the currency
        // in front.
        deviseFormat.setPositivePrefix(offer.getCurrency());
        numberFormat.setPositivePrefix("(-");
        numberFormat.setPositiveSuffix("%)");
        numberFormatPrice.setPositivePrefix("+");
        numberFormatPrice.setPositiveSuffix(offer.getCurrency());

        txtTotalValue.setText(deviseFormat.format((int)(classCount * (offer.getProduct().getPrice() + familyPrice))));
        txtSubtotalValue.setText(deviseFormat.format(offer.getProduct().getPrice() * classCount));

        // The family views are set GONE on every call, while their texts are still refreshed just
        // below.
        checkBoxFamilyOption.setVisibility(View.GONE);
        txtFamilyDescriptionDiscount.setVisibility(View.GONE);
        txtFamilyOptionPrice.setVisibility(View.GONE);
        txtFamilyDescription.setVisibility(View.GONE);

        txtFamilyOptionPrice.setText(numberFormatPrice.format(getPriceWithDiscount(offer)));
        txtFamilyDescriptionDiscount.setText(numberFormat.format(offer.getFamilyPriceDiscount()));

        // Offer types without a case leave txtMyCommandValue unchanged.
        switch (offer.getType())
        {
            case INITIAL:
                txtMyCommandValue.setText(getResources().getString(R.string.lbl_teacher_subscription_offer_initial));
                break;
            case STANDARD:
                txtMyCommandValue.setText(getResources().getString(R.string.lbl_teacher_subscription_offer_standard));
                break;
            case FULL:
                txtMyCommandValue.setText(getResources().getString(R.string.lbl_teacher_subscription_offer_full));
                break;
            case PLUS:
                txtMyCommandValue.setText(getResources().getString(R.string.lbl_teacher_subscription_offer_plus));
                break;
            default:
                break;
        }

    }

    /**
     * priceDetra is the price of "klass.starter.comfort" minus that of "klass.starter", truncated
     * to int, so both keys must exist in getProductObjects. A non-zero discount is applied as a
     * percentage with integer division; for example, 15 − 10 = 5, and a 20% discount gives 5 × 80
     * / 100 = 4.
     */
    public int getPriceWithDiscount(Offer offer)
    {
        int price = 0;

        int priceDetra = (int) (KRClient.getInstance().getProductObjects().get("klass.starter.comfort").getPrice() - KRClient.getInstance().getProductObjects().get("klass.starter").getPrice());

        if (offer.getFamilyPriceDiscount() != 0)
        {
            price = (priceDetra * (100 - offer.getFamilyPriceDiscount()) / 100);
        }
        else
        {
            price = priceDetra;
        }

        return price;
    }

    /**
     * Only INITIAL and FULL cards are built, each taking an equal share of the width; a container
     * 1000 px wide gives two cards of 500 px. `offer` is assigned only when selectedSubscription
     * is one of these two.
     */
    private void initPlans(int initialPlanWidth) {
        ArrayList<KRTeacherSubscriptions> list = new ArrayList<>();
        list.add(KRTeacherSubscriptions.INITIAL);
        list.add(KRTeacherSubscriptions.FULL);
        int planWidth = initialPlanWidth / (list.size());

        for (KRTeacherSubscriptions pricing : list) {

            Offer offer = DummyDataUtil.getTeacherSubscriptionOffers(pricing, this);

            KRTeacherSubPlanMiniView view  = new KRTeacherSubPlanMiniView(this);
            view.initWithOffer(offer);

            if (pricing == selectedSubscription) {
                this.offer = offer;
            }

            view.setSelected(pricing == selectedSubscription);
            // The enum name as tag is how updatePlanView later finds the previously selected card.
            view.setTag(pricing.name());
            view.setOnClickListened(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePlanView((KRTeacherSubPlanMiniView)v);
                }
            });
            ConstraintLayout container = view.findViewById(R.id.clContainer);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            layoutParams.width = planWidth;
            container.setLayoutParams(layoutParams);
            llPlanContainer.addView(view);
        }
    }
    /**
     * Clicking the already selected plan does nothing. Otherwise the card tagged with the old
     * selection is deselected, the selection and offer move to the clicked card's offer, and the
     * totals are recomputed.
     */
    private void updatePlanView(KRTeacherSubPlanMiniView planView) {

        if (selectedSubscription == planView.getSelectedOffer().getType())
            return;

        KRTeacherSubPlanMiniView previousPlanView = llPlanContainer.findViewWithTag(selectedSubscription.name());
        previousPlanView.setSelected(false);

        selectedSubscription = planView.getSelectedOffer().getType();
        offer = planView.getSelectedOffer();

        updateValues();
    }


    // Builds the plan views once the container has been measured.
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Global layout callbacks fire repeatedly, so the listener removes itself first;
            // otherwise cards would be added again on every layout pass.
            llPlanContainer.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            int width = llPlanContainer.getWidth();
            initPlans(width);
            // Must follow initPlans, since initPlans is what sets the offer that updateValues
            // prices.
            updateValues();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        KlassroomManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> data) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows a subscription plan screen where the user picks yearly or monthly billing and a child
 * count from one to three, then starts an in-app subscription through the shared BillingProcessor.
 * Loading runs onCreate, initVariables, _initAfter and __initAfter, which resolve the klass and
 * student from the intent, make sure prime product details are cached (fetching them if not), and
 * then post updateUI to the UI thread. updateUI wires the controls, and each tab or count change
 * reruns updateTabView to reprice the screen from locally held SKU details. A completed purchase
 * arrives as a purchase_completed app event, is registered with the server, and the activity
 * finishes with RESULT_OK; backing out finishes with RESULT_CANCELED.
 */
package co.velvovex.klassroom.activity.subscriptions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.adapter.KRIAPPagerAdapter;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRSubscriptionType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRTracking;
import co.velvovex.klassroom.util.SubscriptionUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager;
import com.zanlabs.widget.infiniteviewpager.indicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

public class KRSubscriptionPlanActivity extends BaseActivity implements
        KRAppEventListener {

    /**
     * Stays null when there is no "klassID" extra or no klass with that id is found, even after a
     * reload; the purchase payload then carries the text null in the class position.
     */
    private KRKlass klass;
    /**
     * Set once in _initAfter, either to the user's first student in the klass or to a placeholder
     * student named with the "your child" string.
     */
    private KRStudent student;

    /**
     * Kept within 1 to 3 by the minus and plus buttons; 1 selects the prime product, 2 the plus
     * product and 3 the family product.
     */
    private int childCount = 1;

    private TextView txtTitle, txtSubTitle, txtPrice1;
    private InfiniteViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    private KRTopTabView tabView;
    private ImageButton imgbChildMinus, imgbChildPlus;
    private Button btnSubscribeToPrime, btnGoToWebApp;
    private TextView txtChildrenCount, txtSaveMoney, txtSeeAllFeatures, txtPrimeTypeTitle, txtCurrency;

    /**
     * Set in onCreate and used by onActivityResult to hand billing results back to the processor.
     */
    private BillingProcessor bp;

    /**
     * Taken from the "source" extra and passed unchanged to subscribeNew when the purchase is
     * registered.
     */
    private String source = null;
    private Dialog allFeaturesDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so purchase events reach onAppEvent; it is removed again
        // in onDestroy.
        KlassroomManager.getInstance().addEventListener(this);
        setContentView(R.layout.activity_iap_purchase);
        // initUI must run before initVariables, because the loading chain later posts updateUI
        // through navigationHeaderView, which initUI assigns.
        initUI();
        bp = KlassroomManager.getInstance().getBillingProcessor();
        initVariables();
    }

    /**
     * When the klass id is missing from the cached klasses, the klasses are reloaded from the
     * server and the lookup is retried in the success callback before _initAfter runs; otherwise
     * _initAfter runs at once.
     */
    private void initVariables() {
        source = getIntent().getStringExtra("source");
        if (getIntent().hasExtra("klassID")) {
            final String strKlassID = getIntent().getStringExtra("klassID");
            klass = (KRKlass) KRClient.getInstance().getKlasses().get(strKlassID);
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = (KRKlass) KRClient.getInstance().getKlasses()
                                .get(strKlassID);
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else {
            _initAfter();
        }
    }

    /**
     * Picks a student only when none is set yet, so a repeated call keeps the first choice; with
     * no klass, or a klass where the user has no students, a placeholder student is created
     * instead.
     */
    private void _initAfter() {

        if (student == null) {
            if (klass == null) {
                student = new KRStudent();
                student.setFirstName(getResources().getString(
                        R.string.subscription_student_your_child));
            } else {
                ArrayList<KRStudent> students = KRClient.getInstance().getUser()
                        .getStudentsInKlass(klass.getId());
                if (students.size() == 0) {
                    student = new KRStudent();
                    student.setFirstName(getResources().getString(
                            R.string.subscription_student_your_child));
                } else {
                    student = students.get(0);
                }
            }
        }

        __initAfter();

    }

    /**
     * Both the monthly and the yearly prime details must be cached before the screen can be
     * priced; if either is missing, subscriptions are fetched, and on error an alert is shown
     * whose button closes the activity.
     */
    private void __initAfter() {
        SkuDetails monthlyPrimeDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, true);
        SkuDetails yearlyPrimeDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, false);
        if (monthlyPrimeDetails != null && yearlyPrimeDetails != null) {
            // Posting onto the header view runs updateUI on the UI thread, which matters when this
            // path is reached from a network callback.
            navigationHeaderView.post(() -> updateUI());
        } else {
            KRClient.getInstance().fetchSubscriptions(false,
                    new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            navigationHeaderView.post(() -> updateUI());
                        }

                        @Override
                        public void onError(KRException e) {
                            MessageDialog
                                    .showAlertMsg(KRSubscriptionPlanActivity.this,
                                            getString(R.string.str_title_error),
                                            getString(R.string.purchase_not_available),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    finish();
                                                }
                                            });
                        }
                    });
        }
    }

    /**
     * Only looks up views and sets the back listener; no product data is needed, so it can run
     * before the klass and prices are loaded.
     */
    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {
                // Leaving through the header back action counts as cancelling, so the caller
                // receives RESULT_CANCELED.
                nopurchase();
            }
        });
        txtTitle = (TextView) findViewById(R.id.txtPrimeForPrice);
        txtSubTitle = (TextView) findViewById(R.id.txtStudentName);
        txtPrice1 = (TextView) findViewById(R.id.txtPrice1);

        txtSaveMoney = (TextView) findViewById(R.id.txt_save_money_hint);

        txtChildrenCount = (TextView) findViewById(R.id.txt_subscription_child_count_purchase);

        txtSeeAllFeatures = (TextView) findViewById(R.id.lbl_all_features);
        txtPrimeTypeTitle = (TextView) findViewById(R.id.txt_yearly_prime);
        txtCurrency = (TextView) findViewById(R.id.txt_currency);

        btnGoToWebApp = (Button) findViewById(R.id.btnSubscribe3);
        btnSubscribeToPrime = (Button) findViewById(R.id.btn_subscribe_to_prime);

        imgbChildMinus = (ImageButton) findViewById(R.id.imgb_minus_child);
        imgbChildPlus = (ImageButton) findViewById(R.id.imgb_plus_child);
        mViewPager = (InfiniteViewPager) findViewById(R.id.iapPurchase_listPager);
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.iapPurchase_ctrlPager);
        tabView = (KRTopTabView) findViewById(R.id.viewTab);

    }

    /**
     * Builds everything that depends on loaded product details, so it is called only after
     * __initAfter has confirmed or fetched them.
     */
    private void updateUI() {

        navigationHeaderView.lblTitle
                .setText(getString(R.string.str_iap_maintitle));
        navigationHeaderView.enableCloseButton();

        txtTitle.setText(getString(R.string.str_iap_title_new));
        txtSubTitle.setText(getString(R.string.str_iap_subtitle_new));

        // The features dialog is created here once and reused each time the "see all features"
        // link is tapped; touching outside it cancels it.
        allFeaturesDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        allFeaturesDialog.setContentView(R.layout.view_dialog_all_subscription_features);
        ImageButton closeDialogImgb = allFeaturesDialog.findViewById(R.id.imgb_close_popup);
        allFeaturesDialog.setCanceledOnTouchOutside(true);

        closeDialogImgb.setOnClickListener(viewCl -> {
            allFeaturesDialog.cancel();
        });

        // Tab order matters: index 0 is yearly and index 1 is monthly, and both updateTabView and
        // the subscribe button read the selected index with this meaning.
        tabView.setOptions(new String[]{getString(R.string.subscription_yearly).toUpperCase(), getString(R.string.subscription_monthly).toUpperCase()},
                new int[]{R.color.krPrimary, R.color.krRed});
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                updateTabs();
            }
        });

        imgbChildMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keeping the count at one or more also keeps the per-child division in
                // updateTabView away from zero.
                if (childCount > 1) {
                    childCount--;
                    updateTabs();
                }

            }
        });

        imgbChildPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The upper limit of 3 matches the three product cases handled in
                // subscribeToPrimeButtonClicked.
                if (childCount < 3) {
                    childCount++;
                    updateTabs();
                }

            }
        });

        txtSeeAllFeatures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allFeaturesDialog.show();
            }
        });

        // Prices are filled in before the pager is built so the labels show values as soon as the
        // screen appears.
        updateTabs();
        KRIAPPagerAdapter pagerAdapter = new KRIAPPagerAdapter(
                KRSubscriptionPlanActivity.this, klass, student);
        mViewPager.setAdapter(pagerAdapter);
        // The carousel advances every 4000 ms; scrolling is stopped in onStop and restarted in
        // onStart.
        mViewPager.setAutoScrollTime(4000);
        mViewPager.startAutoScroll();
        mCircleIndicator.setViewPager(mViewPager);

        btnSubscribeToPrime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected index of 1 means the monthly tab, so the monthly product is bought.
                subscribeToPrimeButtonClicked(tabView.getSelectedIndex() == 1);
            }
        });

        btnGoToWebApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tries an external browser first; if starting it throws, for example when no app
                // handles the view intent, the same web address is opened in WebViewActivity
                // instead.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(getString(R.string.app_web_url)));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Intent browserIntent = new Intent(KRSubscriptionPlanActivity.this, WebViewActivity.class);
                    browserIntent.putExtra("api_url", getString(R.string.app_web_url));
                    browserIntent.putExtra("title", getString(R.string.str_title_opened_link));
                    startActivity(browserIntent);
                }
            }
        });
    }

    /**
     * Every control handler ends here, so the count label and the prices always reflect the
     * current tab and child count together.
     */
    private void updateTabs() {
        txtChildrenCount.setText(SubscriptionUtil.getFormattedChildrenCount(KRSubscriptionPlanActivity.this, childCount));
        updateTabView(tabView.getSelectedIndex());
    }

    /**
     * getProductLocally takes true for monthly, hence the !isYearly arguments. The large label
     * shows the price of the product matching the child count, while realPrice is the prime price
     * spread per month and per child. For example, with a yearly prime of 60.00, a monthly prime
     * of 7.00 and two children, realPrice is 60 / 12 / 2 = 2.50, and the saving shown is round((7
     * - 2.5) / 7 * 100) = 64 percent.
     */
    private void updateTabView(int tabIndex) {
        boolean isYearly = tabIndex == 0;
        // EUR is used only when no prime details are cached; otherwise the product's own currency
        // replaces it.
        Currency currency = Currency.getInstance("EUR");

        SkuDetails primeDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, !isYearly);

        SkuDetails monthlyDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, true);

        String strPrime = isYearly ? getString(R.string.str_iap_title_yearly).toUpperCase() : getString(R.string.str_iap_title_monthly).toUpperCase();

        strPrime = strPrime + " PRIME";

        // Each price stays 0 when the matching SKU details are missing, so the labels then show a
        // formatted zero.
        double price = 0;
        double currentPrice = 0;
        double monthlyPrice = 0;
        if (primeDetails != null) {
            currentPrice = primeDetails.priceValue;
            currency = Currency.getInstance(primeDetails.currency);

        }

        if (monthlyDetails != null) {
            monthlyPrice = monthlyDetails.priceValue;
        }

        boolean showSaveMoney = false;
        switch (childCount) {
            case 1:
                showSaveMoney = isYearly;
                price = currentPrice;
                break;

            case 2:
                showSaveMoney = true;
                SkuDetails plusDetails = KlassroomManager.getInstance()
                        .getProductLocally(KRSubscriptionType.plus, !isYearly);
                if (plusDetails != null) {
                    price = plusDetails.priceValue;
                }
                break;

            // The default branch covers a count of 3, the highest value the plus button allows.
            default:
                showSaveMoney = true;
                SkuDetails familyDetails = KlassroomManager.getInstance()
                        .getProductLocally(KRSubscriptionType.family, !isYearly);
                if (familyDetails != null) {
                    price = familyDetails.priceValue;
                }

                break;
        }

        int months = isYearly ? 12 : 1;
        double realPrice = (currentPrice / months) / childCount;


        // Formats with the device's default locale but with the product's currency, so symbol
        // placement follows the locale.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency);
        String formattedRealPrice = formatter.format(realPrice);
        String formattedPrice = formatter.format(price);

        txtPrice1.setText(formattedPrice);

        txtSaveMoney.setText(getString(R.string.subscription_save_money, String.valueOf(Math.round((monthlyPrice - realPrice) / monthlyPrice * 100)), formattedRealPrice));

        // The saving hint is hidden only for a single child on the monthly tab; every other
        // combination shows it.
        if (showSaveMoney) {
            txtSaveMoney.setVisibility(View.VISIBLE);
        } else {
            txtSaveMoney.setVisibility(View.GONE);
        }

        Spanned htmlText = Html.fromHtml(strPrime);
        txtPrimeTypeTitle.setText(htmlText);

        if (isYearly) {
            txtCurrency.setText(getString(R.string.peryear));
        } else {
            txtCurrency.setText(getString(R.string.permonth));
        }

    }

    /**
     * Maps the child count to the prime, plus or family product, using the same monthly flag for
     * each; a count outside 1 to 3 starts no purchase.
     */
    private void subscribeToPrimeButtonClicked(final boolean isMonthly) {
        switch (childCount) {
            case 1:
                SkuDetails primeDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, isMonthly);
                purchase(primeDetails);
                break;
            case 2:
                SkuDetails plusDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.plus, isMonthly);
                purchase(plusDetails);
                break;
            case 3:
                SkuDetails familyDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.family, isMonthly);
                purchase(familyDetails);
                break;
        }
    }

    /**
     * The developer payload is the klass id and student id joined by a colon, for example
     * "k42:s7"; with no klass, string concatenation turns the null into the text "null". The
     * completed purchase is handled in onAppEvent.
     */
    private void purchase(SkuDetails details) {
        Bundle bundle = new Bundle();
        BillingProcessor billingProcessor = KlassroomManager.getInstance().getBillingProcessor();
        billingProcessor.subscribe(
                KRSubscriptionPlanActivity.this,
                details.productId, (klass != null ? klass.getId() : null) + ":"
                        + student.getId(), bundle);
    }

    /**
     * Finishing with RESULT_CANCELED tells the caller that nothing was bought.
     */
    private void nopurchase() {
        Intent res = new Intent();
        setResult(RESULT_CANCELED, res);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the carousel scrolling that onStop paused.
        if (mViewPager != null) {
            mViewPager.startAutoScroll();
        }
    }

    @Override
    public void onStop() {
        // Stops the timer-driven scrolling while the screen is not visible.
        if (mViewPager != null) {
            mViewPager.stopAutoScroll();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KlassroomManager.getInstance().removeEventListener(this);
    }

    /**
     * handleActivityResult returns false for results that are not billing results, and only those
     * are passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only purchase_completed is handled; any other event is ignored.
     */
    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {

        if (KRAppEvent.purchase_completed == event) {
            KRTracking.add("purchase_normal", null);
            String productId = (String) params.get("productId");
            TransactionDetails transactionDetails = (TransactionDetails) params
                    .get("details");

            SkuDetails skuDetails = KRClient.getInstance().getProduct(productId)
                    .getSkuDetails();

            // The price and currency come from the SKU details when present; otherwise the
            // product's own stored price and currency are used.
            Double purchasePrice = 0.0;
            String currencyCode = "";

            if (skuDetails != null) {
                purchasePrice = skuDetails.priceValue;
                currencyCode = skuDetails.currency;
            } else {
                purchasePrice = KRClient.getInstance().getProduct(productId)
                        .getPrice();
                currencyCode = KRClient.getInstance().getProduct(productId)
                        .getCurrency();
            }

            // The class and student ids are read from the colon-separated developer payload set in
            // purchase; both stay null when the payload is null or empty.
            String developerPayloadInfo = transactionDetails.purchaseInfo.purchaseData.developerPayload;
            String classID = null;
            String studentID = null;
            if (!TextUtil.isNullOrEmpty(developerPayloadInfo)) {
                String[] components = developerPayloadInfo.split(":");
                if (components.length > 1) {
                    classID = components[2];
                }

                if (components.length > 2) {
                    studentID = components[3];
                }
            }

            // The progress dialog stays up until the server replies, and both callbacks close it.
            ProgressDlg.showProcess(KRSubscriptionPlanActivity.this,
                    getString(R.string.str_progress_pay_subscription));
            // Registers the purchase token, price, currency and source with the server for the
            // chosen student and class.
            KRClient.getInstance().getUser()
                    .subscribeNew(studentID, null, classID, productId,
                            transactionDetails.purchaseInfo.purchaseData.purchaseToken,
                            purchasePrice, currencyCode, source, new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(KRSubscriptionPlanActivity.this);
                                    Intent data = new Intent();
                                    // RESULT_OK tells the caller that the subscription was
                                    // recorded on the server.
                                    setResult(RESULT_OK, data);
                                    finish();
                                }

                                @Override
                                public void onError(KRException e) {
                                    ProgressDlg.closeprocess(KRSubscriptionPlanActivity.this);
                                    // On failure only an alert is shown, and the activity stays
                                    // open.
                                    MessageDialog.showAlertMsg(
                                            KRSubscriptionPlanActivity.this,
                                            getString(R.string.str_title_error), e.getMessage());
                                }
                            });

        }

    }
}

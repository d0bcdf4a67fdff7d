/*
 * Sells a monthly or yearly subscription for one student in one klass through the shared billing
 * processor. The activity resolves the klass first, fetching the klass list when it is not cached,
 * then the student, and only then fills in the carousel, the prices and the buttons. A subscribe
 * button starts the billing flow with a developer payload of klassID plus ":" plus studentID. The
 * billing result is routed through onActivityResult. Completion arrives later as a
 * purchase_completed app event, which sends the purchase token to the server and finishes with
 * RESULT_OK. The activity registers for app events in onCreate and unregisters in onDestroy.
 */
package co.velvovex.klassroom.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRIAPPagerAdapter;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRKlass;
import co.velvovex.klassroom.sdk.model.KRStudent;
import co.velvovex.klassroom.sdk.model.KRTracking;
import co.velvovex.klassroom.views.KRNavigationHeaderView;
import co.velvovex.klassroom.views.MessageDialog;
import co.velvovex.klassroom.views.ProgressDlg;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.flurry.android.FlurryAgent;
import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager;
import com.zanlabs.widget.infiniteviewpager.indicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

public class KRIAPurchaseActivity extends BaseActivity implements KRAppEventListener {

    TextView txtTitle, txtSubTitle;
    TextView txtPrice1, txtPrice2, txtSubtitle2;

    Button btnSubscribe1, btnSubscribe2, btnSubscribe3;

    InfiniteViewPager mViewPager;
    CirclePageIndicator mCircleIndicator;

    /**
     * The shared billing processor from KlassroomManager; it serves both the price lookups and the
     * subscribe calls.
     */
    BillingProcessor bp;
    SkuDetails productMonth, productYear;
    /**
     * Parameters for the dismiss event. They stay empty until both prices load, after which they
     * hold the user ID.
     */
    HashMap<String,String> eventInfo = new HashMap<>();

    KRKlass klass;
    KRStudent student;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KlassroomManager.getInstance().addEventListener(this);
        setContentView(R.layout.activity_iap_purchase);
        bp = KlassroomManager.getInstance().getBillingProcessor();
        initVariables();
    }

    private void initVariables() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        // Until initUI replaces this listener, a back tap logs the dismissal and returns
        // RESULT_CANCELED. Afterwards the close button only calls finish.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                nopurchase();
            }
        });

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtSubTitle = (TextView) findViewById(R.id.txtSubTitle);

        txtPrice1 = (TextView) findViewById(R.id.txtPrice1);
        txtPrice2 = (TextView) findViewById(R.id.txtPrice2);
        txtSubtitle2 = (TextView) findViewById(R.id.txtSubtitle2);

        btnSubscribe1 = (Button) findViewById(R.id.btnSubscribe1);
        btnSubscribe2 = (Button) findViewById(R.id.btnSubscribe2);
        btnSubscribe3 = (Button) findViewById(R.id.btnSubscribe3);
        mViewPager = (InfiniteViewPager) findViewById(R.id.iapPurchase_listPager);
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.iapPurchase_ctrlPager);


        final String strKlassID = getIntent().getStringExtra("klassID");
        this.klass = KlassroomClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            // A klass missing from the cache triggers a reload of the klass list. Only onSuccess
            // is handled, so _initAfter runs only when that reload succeeds.
            KlassroomClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRIAPurchaseActivity.this.klass = KlassroomClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }

    }

    private void _initAfter() {
        // The studentID extra is optional.
        if (getIntent().hasExtra("studentID")) {
            this.student = klass.getStudents().get(getIntent().getStringExtra("studentID"));
        }

        // When the extra is absent or names no student of the klass, the user's first student in
        // this klass is used; that list must not be empty.
        if (this.student == null) {
            this.student = KlassroomClient.getInstance().getUser().getStudentsInKlass(this.klass.getId()).get(0);
        }

        initUI();
    }

    private void initUI() {
        navigationHeaderView.lblTitle.setText(getString(R.string.str_iap_maintitle));
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
               finish();
            }
        });

        txtTitle.setText(getString(R.string.str_iap_title_new, student.getFirstName()));
        txtSubTitle.setText(getString(R.string.str_iap_subtitle_new, klass.getCreatedByUser().getName()));

        KRIAPPagerAdapter adapter = new KRIAPPagerAdapter(this, klass, student);
        mViewPager.setAdapter(adapter);
        // The carousel advances every 4000 ms. onStart and onStop restart and pause it so it
        // scrolls only while the screen is visible.
        mViewPager.setAutoScrollTime(4000);
        mViewPager.startAutoScroll();
        mCircleIndicator.setViewPager(mViewPager);


        // true asks for the monthly subscription ID and false for the yearly one; these IDs are
        // used only to look up listing prices.
        final String productIdMonth = KlassroomClient.getInstance().getSubscriptionID(true);
        final String productIdYear = KlassroomClient.getInstance().getSubscriptionID(false);

        productMonth = bp.getSubscriptionListingDetails(productIdMonth);
        productYear = bp.getSubscriptionListingDetails(productIdYear);

        // If either listing is unavailable, an error dialog is shown, and closing it finishes the
        // activity before any button is wired.
        if (productMonth == null || productYear == null) {
            MessageDialog.showAlertMsg(this, getString(R.string.str_title_error), getString(R.string.purchase_not_available), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            // Prices are formatted in the listing's currency using the device locale's currency
            // format.
            Currency currency = Currency.getInstance(productMonth.currency);
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            String productPrice = formatter.format(productMonth.priceValue);
            txtPrice1.setText(productPrice);

            // Shows the yearly price as a per-month figure, formatted with the monthly listing's
            // currency. For example, a yearly priceValue of 47.88 gives 3.99, while the subtitle
            // below shows the full 47.88.
            double monthlyprice = productYear.priceValue / 12.0;
            Currency currency1 = Currency.getInstance(productMonth.currency);
            NumberFormat formatter1 = NumberFormat.getCurrencyInstance();
            formatter1.setCurrency(currency1);
            String productPrice1 = formatter1.format(monthlyprice);
            txtPrice2.setText(productPrice1);

            String formattedPrice = formatter1.format(productYear.priceValue);
            txtSubtitle2.setText(getString(R.string.str_iap_subtitle2, formattedPrice));

            btnSubscribe1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(true);
                }
            });

            btnSubscribe2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(false);
                }
            });
            btnSubscribe3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.app_web_url)));

                    startActivity(i);
                }
            });
            // The user ID is recorded only once prices have loaded, so a dismissal before that
            // logs an empty map.
            eventInfo = new HashMap<>();
            eventInfo.put("userID", KlassroomClient.getInstance().getUser().getId());

        }


    }

    /**
     * The product bought comes from the user's available monthly or yearly subscription for this
     * student, not from the listing IDs used for display.
     */
    private void purchase(boolean isMonthly) {
        if (isMonthly) {
            final String productIdMonth = KlassroomClient.getInstance().getUser().getAvailableSubscriptionMonth(student.getId());
            Bundle bd = new Bundle();
            bd.putString("klassID", klass.getId());
            bd.putString("studentID", student.getId());
            // The payload joins the two IDs with a colon; for klass "k1" and student "s9" it is
            // "k1:s9".
            bp.subscribe(this, productIdMonth, klass.getId() + ":" + student.getId());
        } else {
            final String productIdYear = KlassroomClient.getInstance().getUser().getAvailableSubscriptionYear(student.getId());
            Bundle bd = new Bundle();
            bd.putString("klassID", klass.getId());
            bd.putString("studentID", student.getId());
            bp.subscribe(this, productIdYear, klass.getId() + ":" + student.getId());
        }
    }


    /**
     * Logs the dismissal to Flurry, returns RESULT_CANCELED with an empty intent and closes.
     */
    private void nopurchase() {
        FlurryAgent.logEvent("dismiss_purchase", eventInfo);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mViewPager != null) {
            mViewPager.startAutoScroll();
        }
    }

    @Override
    public void onStop() {
        // Auto-scroll is stopped before super.onStop, while the pager is still attached.
        if (mViewPager != null) {
            mViewPager.stopAutoScroll();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events reaching this activity after it is destroyed.
        KlassroomManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // The billing processor gets the first look at every result; only results it does not
        // handle reach the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> eventInfo) {
        // Only purchase_completed is acted on; other app events are ignored.
        if (event == KRAppEvent.purchase_completed) {
            KRTracking.add("purchase_normal", null);
            String productId = (String) eventInfo.get("productId");
            TransactionDetails details = (TransactionDetails) eventInfo.get("details");

            // The third colon-separated field of the purchase's developer payload is taken as the
            // klass ID sent to the server.
            String strKlassID = details.purchaseInfo.purchaseData.developerPayload.split(":")[2];
            // The progress dialog is closed in both the success and the error callback.
            ProgressDlg.showProcess(this, getString(R.string.str_progress_pay_subscription));
            KlassroomClient.getInstance().getUser().subscribe(strKlassID, productId, details.purchaseInfo.purchaseData.purchaseToken, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KRIAPurchaseActivity.this);
                    Intent intent = new Intent();
                    // Tells the caller that the subscription was recorded on the server.
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(KRException e) {
                    ProgressDlg.closeprocess(KRIAPurchaseActivity.this);
                    // On error the activity stays open with the message shown, so the user can try
                    // again.
                    MessageDialog.showAlertMsg(KRIAPurchaseActivity.this, getString(R.string.str_title_error), e.getMessage());
                }
            });

        }
    }
}

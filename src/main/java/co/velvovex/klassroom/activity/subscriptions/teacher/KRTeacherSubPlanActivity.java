/*
 * Shows a teacher's subscription plans as a horizontally paged row of offers, with the selected
 * offer's title and feature list below it, and sends the user on to buying, requesting payment or
 * entering a licence key. Setup runs in stages. First the product catalogue must hold the
 * "klass.starter.comfort" product, fetched once if it is missing. Next the three offers are built
 * and the intent extras read. Then the optional klass is resolved from the cache or the server,
 * and only after that are the views bound and filled. The screen also listens for app-wide
 * purchase events and, once a purchase completes, registers the subscription with the server and
 * finishes with RESULT_OK.
 */
package co.velvovex.klassroom.activity.subscriptions.teacher;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRSubFeaturePagerAdapter;
import co.velvovex.klassroom.adapter.KRTeacherSubOptionsAdapter;
import co.velvovex.klassroom.fragment.KRBottomSubLicenseKeyDialogFragment;
import co.velvovex.klassroom.fragment.KRBottomSubPaymentDialogFragment;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRTracking;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.InfinityWrapViewPager;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zanlabs.widget.infiniteviewpager.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class KRTeacherSubPlanActivity extends BaseActivity implements KRAppEventListener {
    /**
     * The offers in fixed order FREE, INITIAL, FULL, so index 0, 1 and 2 map to those plans; the
     * pager's page index is used directly against this list.
     */
    ArrayList<Offer> subscriptionModels;
    /**
     * Feature string resources for the offer currently on screen; replaced on every page change.
     */
    int[] featuresList = new int[0];
    /**
     * The plan the user already has; it comes from the "type" extra and defaults to FREE when that
     * extra is absent.
     */
    KRTeacherSubscriptions currentSubscription = KRTeacherSubscriptions.FREE;
    /**
     * The plan the pager opens on; updateUI moves it to FULL for FREE and INITIAL users, otherwise
     * it stays FREE.
     */
    KRTeacherSubscriptions subscriptionToSelect = KRTeacherSubscriptions.FREE;
    KRTeacherSubOptionsAdapter adapter;
    private String source;
    /**
     * Stays null when no "klassID" extra is given or the klass cannot be found even after a
     * refetch; null hides the licence and request buttons.
     */
    private KRKlass klass;
    private TextView txtTitle;
    private TextView txtExplanation;
    private RecyclerView rvFeature;
    private Button btnSubscribe;
    private Button btnLicenceKey;
    private TextView txtTerms;
    private TextView txtPrivacy;
    private ScrollView scrollView;
    private InfinityWrapViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    private ConstraintLayout clButtons;
    private Button btnRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so purchase events reach this screen for its
        // whole lifetime.
        KlassroomManager.getInstance().addEventListener(this);
        setContentView(R.layout.activity_subscription_teacher_plan);

        _initVariable();
    }

    /**
     * Second check after a fetch has finished: if the catalogue is still empty or lacks the
     * required product, the spinner is closed, the condition is logged to Crashlytics and an alert
     * is shown whose button closes the screen with the back-slide animation.
     */
    private void __initVariable() {

        if (KRClient.getInstance().getProductObjects().size() != 0 && KRClient.getInstance().getProductObjects().get("klass.starter.comfort") != null) {
            initVariables();
        } else {
            ProgressDlg.closeprocess(this);
            FirebaseCrashlytics.getInstance().recordException(new KRException("Products still empty KRTeacherSupPlanActivity Line 99"));

            MessageDialog.showAlertMsg(this, this.getString(R.string.app_name), getString(R.string.str_error_try_to_reload_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface params0, int params1) {
                    finish();
                    overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);


                }
            });
        }
    }

    /**
     * First entry point of setup: continues at once when products are already loaded, otherwise
     * shows a spinner and fetches them once, handing the result to __initVariable so a failed
     * refill cannot loop into another fetch.
     */
    private void _initVariable() {

        if (KRClient.getInstance().getProductObjects().size() != 0 && KRClient.getInstance().getProductObjects().get("klass.starter.comfort") != null) {
            initVariables();
        } else {

            ProgressDlg.showProcess(this, "");
            KRClient.getInstance().fetchProducts(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    __initVariable();

                }

                @Override
                public void onError(KRException exception) {

                    // On a fetch error the exception is logged and shown, but the screen stays
                    // open without its views being set up.
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    if (KRTeacherSubPlanActivity.this != null) {
                        ProgressDlg.closeprocess(KRTeacherSubPlanActivity.this);
                        MessageDialog.showErrorAlert(KRTeacherSubPlanActivity.this, exception);
                    }

                }
            });
        }


    }

    /**
     * Builds the offers, reads the intent extras and resolves the klass, then calls _initAfter
     * exactly once on whichever path is taken: the cached klass, the refetched klass, or no klass
     * at all.
     */
    private void initVariables() {
        subscriptionModels = new ArrayList<>();
        subscriptionModels.add(DummyDataUtil.getTeacherSubscriptionOffers(KRTeacherSubscriptions.FREE, this));
        subscriptionModels.add(DummyDataUtil.getTeacherSubscriptionOffers(KRTeacherSubscriptions.INITIAL, this));
        subscriptionModels.add(DummyDataUtil.getTeacherSubscriptionOffers(KRTeacherSubscriptions.FULL, this));
        source = getIntent().getStringExtra("source");
        if (getIntent().hasExtra("type")) {
            // The extra must be an exact enum constant name; valueOf throws
            // IllegalArgumentException on any other string and NullPointerException on a null one.
            currentSubscription = KRTeacherSubscriptions.valueOf(getIntent().getStringExtra("type"));
        }
        if (getIntent().hasExtra("klassID")) {
            final String strKlassID = getIntent().getStringExtra("klassID");
            klass = KRClient.getInstance().getKlasses().get(strKlassID);

            if (klass == null) {
                // Cache miss: the klass list is reloaded and the lookup repeated; klass can still
                // end up null, in which case the screen shows only the subscribe button.
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);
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
     * Views must be bound before updateUI fills them, so this order cannot be swapped.
     */
    private void _initAfter() {
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        txtTitle = findViewById(R.id.txtTitle);
        txtExplanation = findViewById(R.id.txtExplanation);
        txtTerms = findViewById(R.id.txtterms);
        txtPrivacy = findViewById(R.id.txtprivay);
        rvFeature = findViewById(R.id.rvFeature);
        btnSubscribe = findViewById(R.id.btnSubscribe);
        btnLicenceKey = findViewById(R.id.btnLicenceKey);
        btnRequest = findViewById(R.id.btnRequest);
        mViewPager = findViewById(R.id.iapPurchase_listPager);
        mCircleIndicator = findViewById(R.id.iapPurchase_ctrlPager);
        scrollView = findViewById(R.id.scrollView);
        clButtons = findViewById(R.id.clButtons);
    }

    /**
     * Closes any spinner left open by the product fetch, then wires the header, feature list,
     * pager, buttons and links.
     */
    private void updateUI() {
        ProgressDlg.closeprocess(this);
        navigationHeaderView.lblTitle.setText(getString(R.string.lbl_teacher_subscription_our_plans));
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });
        // FREE and INITIAL users open on the FULL offer; a FULL user keeps the default FREE
        // target, so getOfferIndex returns 0 and the pager starts on the first page.
        if (currentSubscription == KRTeacherSubscriptions.FREE || currentSubscription == KRTeacherSubscriptions.INITIAL) {
            subscriptionToSelect = KRTeacherSubscriptions.FULL;
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvFeature.setLayoutManager(mLayoutManager);
        // Created empty first and filled just below with setData, where true marks the shown offer
        // as the user's current plan.
        adapter = new KRTeacherSubOptionsAdapter(this, new int[]{});
        rvFeature.setAdapter(adapter);
        featuresList = DummyDataUtil.getTeacherSubscriptionOffers(currentSubscription, this).getFeaturesArrayRes();
        adapter.setData(featuresList, true);
        txtTitle.setText(DummyDataUtil.getTeacherSubscriptionOffers(currentSubscription, this).getLblRes());


        KRSubFeaturePagerAdapter pagerAdapter = new KRSubFeaturePagerAdapter(this, klass, currentSubscription);
        mViewPager.setAdapter(pagerAdapter);
        mCircleIndicator.setViewPager(mViewPager);
        mViewPager.setClipToPadding(false);
        // Side padding of 26dp, combined with clipToPadding false, lets neighbouring offer pages
        // show at the edges; the 4dp margin keeps them apart.
        mViewPager.setPadding(MetricsHelper.dpToPx(26), 0, MetricsHelper.dpToPx(26), 0);
        mViewPager.setPageMargin(MetricsHelper.dpToPx(4));
        // The change listener is registered through the indicator.
        mCircleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page index i indexes subscriptionModels directly, so the pager adapter's pages
                // have to follow the same FREE, INITIAL, FULL order or the wrong features and
                // title appear.
                featuresList = subscriptionModels.get(i).getFeaturesArrayRes();
                // The flag is true only when the shown page is the user's own plan; with
                // currentSubscription INITIAL, page 1 passes true and pages 0 and 2 pass false.
                adapter.setData(featuresList, subscriptionModels.get(i).getType()==currentSubscription);
                txtTitle.setText(subscriptionModels.get(i).getLblRes());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // For a FREE or INITIAL user the target is FULL, found at index 2.
        mViewPager.setCurrentItem(getOfferIndex(subscriptionToSelect));


        // The licence-key and request-payment paths need a klass id, so both buttons appear only
        // when a klass was resolved; this keeps the klass.getId() call in the licence handler from
        // running with a null klass.
        if (klass == null) {
            btnSubscribe.setVisibility(View.VISIBLE);
            btnLicenceKey.setVisibility(View.GONE);
            btnRequest.setVisibility(View.GONE);
        } else {
            btnSubscribe.setVisibility(View.VISIBLE);
            btnLicenceKey.setVisibility(View.VISIBLE);
            btnRequest.setVisibility(View.VISIBLE);
        }


        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan comes from the page visible at click time, not from
                // subscriptionToSelect.
                subscribeButtonClicked(subscriptionModels.get(mViewPager.getCurrentItem()).getType(), false);
            }
        });

        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeButtonClicked(subscriptionModels.get(mViewPager.getCurrentItem()).getType(), true);

            }
        });

        btnLicenceKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before its success listener is attached; on success the
                // whole navigation flow named by navigationName is dismissed.
                KRBottomSubLicenseKeyDialogFragment krBottomSubLicenseKeyDialogFragment = KRBottomSubLicenseKeyDialogFragment.newInstance(klass.getId(), source);
                krBottomSubLicenseKeyDialogFragment.showNow(getSupportFragmentManager(), "license_fragment");
                krBottomSubLicenseKeyDialogFragment.setOnSuccessListener(new KRBottomSubPaymentDialogFragment.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        NavigationContoller.getInstance().dismiss(navigationName, KRTeacherSubPlanActivity.this);

                    }
                });
            }
        });
        txtExplanation.setText(R.string.str_iap_fineprint);
        txtTerms.setText(R.string.lbl_teacher_subscription_terms);
        txtPrivacy.setText(R.string.lbl_teacher_subscription_privacy);

        clButtons.setVisibility(View.VISIBLE);
        btnSubscribe.setText(getString(R.string.lbl_teacher_subscription_credit_card));
        btnRequest.setText(getString(R.string.lbl_teacher_subscription_request_pay));
        btnLicenceKey.setText(getString(R.string.lbl_teacher_subscription_have_licence));

        txtPrivacy.setOnClickListener((view) -> {
            Intent iTem = new Intent(Intent.ACTION_VIEW);
            iTem.setData(Uri.parse(getString(R.string.app_tems_url)));
            startActivity(iTem);
        });
        txtTerms.setOnClickListener((view) -> {
            Intent iTem = new Intent(Intent.ACTION_VIEW);
            iTem.setData(Uri.parse(getString(R.string.app_tems_url)));
            startActivity(iTem);
        });
        // Must run after mViewPager is assigned, because it installs the touch listener on that
        // instance.
        fixVerticalScrollOnViewPager();
    }


    // Lets the pager take horizontal drags and the scroll view take vertical ones.
    private void fixVerticalScrollOnViewPager() {
        // Returning false from onTouch leaves the event to the pager's own handling; this listener
        // only decides which parent may intercept. Example: a move of 40 px down and 10 px across
        // passes the 30 px threshold as vertical, so the scroll view's parent is barred from
        // intercepting and the pager's parent is allowed to.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            // Threshold in pixels, because raw screen coordinates are compared; moves of 30 or
            // less on both axes change nothing.
            private int dragthreshold = 30;
            int downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        int distanceX = Math.abs((int) event.getRawX() - downX);
                        int distanceY = Math.abs((int) event.getRawY() - downY);

                        if (distanceY > distanceX && distanceY > dragthreshold) {
                            mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (distanceX > distanceY && distanceX > dragthreshold) {
                            mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        break;
                    // On release both parents may intercept again, so the next gesture starts with
                    // no lock.
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                return false;
            }
        });
    }


    /**
     * Returns the position of the first offer of the given type, or 0 when none matches; the list
     * holds each type once, so 0 only happens for a type outside FREE, INITIAL and FULL.
     */
    private int getOfferIndex(KRTeacherSubscriptions currentSubscription) {
        for (Offer offer : subscriptionModels) {
            if (offer.getType() == currentSubscription) {
                return subscriptionModels.indexOf(offer);
            }
        }
        return 0;
    }

    /**
     * Hands the purchase to the buy screen. The enum name is passed as text so it can be parsed
     * back, and klassID is an explicit null when there is no klass; navigationName is passed so
     * the next screen can close this flow.
     */
    private void subscribeButtonClicked(KRTeacherSubscriptions ID, boolean isRequest) {

        Intent intent = new Intent(this, KRTeacherSubBuyActivity.class);
        intent.putExtra("klassID", klass == null ? null : klass.getId());
        intent.putExtra("source", source);
        intent.putExtra("isRequest", isRequest);
        intent.putExtra("subscriptionType", ID.name());
        intent.putExtra("navigation", navigationName);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);

    }

    private void nopurchase() {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KlassroomManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onAppEvent(KRAppEvent appEvent, HashMap<String, Object> payload) {
        // Only purchase_completed is handled; every other event is ignored. The payload must carry
        // "productId" and "details" entries.
        if (KRAppEvent.purchase_completed == appEvent) {
            KRTracking.add("purchase_normal", null);
            String productId = (String) payload.get("productId");
            TransactionDetails details = (TransactionDetails) payload.get("details");

            // Price and currency come from the store's SKU details when present, otherwise from
            // the product record held by KRClient.
            SkuDetails skuDetails = KRClient.getInstance().getProduct(productId).getSkuDetails();

            Double price = 0.0;
            String currencyCode;
            if (skuDetails != null) {
                price = skuDetails.priceValue;
                currencyCode = skuDetails.currency;
            } else {
                price = KRClient.getInstance().getProduct(productId).getPrice();
                currencyCode = KRClient.getInstance().getProduct(productId).getCurrency();
            }


            String payload1 = details.purchaseInfo.purchaseData.developerPayload;

            // The developer payload is colon-separated; the klass id and user id are its third and fourth parts.
            String[] arr = payload1.split(":");

            // Needs at least four parts: a payload such as "a:b:k1:u1" gives klassId k1 and userID
            // u1, and fewer parts throw ArrayIndexOutOfBoundsException.
            final String klassId = arr[2];
            final String userID = arr[3];


            ProgressDlg.showProcess(this, getString(R.string.str_progress_pay_subscription));
            // The purchase token, price, currency and source are sent together; the screen closes
            // with RESULT_OK only after the server accepts the subscription.
            KRClient.getInstance().getUser().subscribeNew(userID, null, klassId, productId, details.purchaseInfo.purchaseData.purchaseToken, price, currencyCode, source, new KRApiHandler() {
                @Override
                public void onSuccess() {

                    final Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }

                @Override
                public void onError(KRException exception) {
                }
            });
        }
    }


}

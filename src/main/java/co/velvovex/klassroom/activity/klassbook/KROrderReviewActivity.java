/*
 * Shows the review screen for ordering a klassbook, and lets the user pick a format, copy count,
 * delivery address and balance use before opening the payment sheet. Startup runs initVariable,
 * which connects the client if no user is loaded. _initAfter then reads the intent extras and
 * fetches the book when the manager lacks it. __initAfter builds placeholder pricing and finds the
 * matching order, and updateUI wires every view. The fields product, pricing, copies,
 * deliveryAddress and order are shared state, and a change to any of them is followed by
 * updateValues, which recomputes the price rows through product.calculatePrice. The address
 * pickers return through onActivityResult with request code 5000, which re-runs
 * initDeliveryAddress and fetches pricing for the chosen country.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.devilery_address.KRAddAddressActivity;
import co.velvovex.klassroom.activity.klassbook.devilery_address.KRDeliveryAddressesActivity;
import co.velvovex.klassroom.adapter.klassbook.KRBookFormatAdapter;
import co.velvovex.klassroom.fragment.KRBottomBookPaymentDialogFragment;
import co.velvovex.klassroom.item_decorator.KRSpaceItemDecorator;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KROrder;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.MathUtils;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KRDeliveryAddressView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.switches.KRLabeledCheckBoxView;
import co.velvovex.klassroom.views.text_view.KRIconTextView;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;

import com.stripe.android.model.PaymentMethod;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Several steps show the shared progress dialog and leave it to a later step to close it:
 * updateUI, initBookPreview, a getPricing handler or an error path. A new async branch added here
 * must close it on both success and error.
 */
public class KROrderReviewActivity extends BaseActivity {

    /**
     * Read from the "bookID" extra and used both to look the book up in KRBookManager and to
     * reload it in loadBook.
     */
    private String bookID;
    private KRBook book;

    private KRBookView bvPreview;

    private KRMultipleTextView mtvTitle;

    private KRMultipleTextView mtvDigital;
    private KRMultipleTextView mtvAddPages;
    private KRMultipleTextView mtvShipping;
    private KRMultipleTextView mtvSubTotal;
    private KRMultipleTextView mtvTeacherDiscount;
    private KRMultipleTextView mtvTotalVat;
    private KRMultipleTextView mtvVat;
    private KRMultipleTextView mtvTotal;
    private ConstraintLayout clClassNumber;
    private Button btnBack;
    private Button btnProceed;
    private RecyclerView rvBookFormats;
    private RelativeLayout rlPreviewContainer;
    private KRIconTextView btnDownloadPDF;
    private KRIconTextView btnEditOrView;
    private KRDeliveryAddressView davAddress;
    private KRLabeledCheckBoxView checkBoxBalance;
    private FrameLayout flMinus;
    private TextView txtCount;
    private FrameLayout flPlus;
    /**
     * Set from the "orderID" extra. When it is non-null the screen reviews that existing purchase,
     * and the value is passed on to the payment sheet.
     */
    private String orderID;

    /**
     * Selected format. It starts as the hard product and is replaced by the purchase's product in
     * __initAfter or by a tap in the format list; updateValues and openPayModalWindow check it for
     * null.
     */
    private KRKlassbookProduct product = DummyDataUtil.getKlassbookProductById(KRKlassbookProductType.HARD.getProductKey());
    /**
     * Formats shown in the list. It is cleared and refilled on every initRecyclerView call, so
     * repeated updateUI runs do not duplicate entries.
     */
    private ArrayList<KRKlassbookProduct> products = new ArrayList<>();
    private KRBookFormatAdapter adapter;
    /**
     * Pricing handed to calculatePrice, to the format adapter and to the payment sheet. It is
     * replaced whenever getPricing succeeds.
     */
    private KRPricing pricing;
    private KRDeliveryAddress deliveryAddress;
    /**
     * Quantity ordered. The minus button keeps it at 1 or more, and an existing order's first item
     * quantity overrides it in updateUI.
     */
    private int copies = 1;
    /**
     * Non-null only when orderID matched one of the book's purchases. It then supplies the used
     * balance, the copy count and a fallback shipping address.
     */
    private KROrder order;
    /**
     * When true, the view and back buttons pop back to the previous screen instead of starting a
     * new preview or editing screen.
     */
    private boolean isOpenedFromPreview = false;
    /**
     * Account balance read in _initAfter. The balance checkbox shows only when this is non-zero or
     * when the order already used some balance.
     */
    private double userBalance = 0;
    /**
     * Lets onResume skip the reload on the first resume, since onCreate has already started
     * loading.
     */
    private boolean isFirstTime = true;
    private boolean isSharedByClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_order_review);
        initUI();
        initVariable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initVariable();
    }

    /**
     * Entry point for both onCreate and onNewIntent. The progress dialog shown here stays up until
     * updateUI or an error path closes it. When no user is cached, the client connects first,
     * because _initAfter reads the user's balance straight away.
     */
    public void initVariable() {
        ProgressDlg.showProcess(this, "");
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * Reads the current intent's extras, so onNewIntent can point the screen at another book or
     * order. A book the manager does not hold is fetched first; otherwise __initAfter runs
     * directly. With a null intent nothing further happens and the dialog stays open.
     */
    private void _initAfter() {
        Intent intent = getIntent();
        userBalance = KRClient.getInstance().getUser().getBalance();

        if (intent != null) {
            bookID = intent.getStringExtra("bookID");
            orderID = intent.getStringExtra("orderID");
            isOpenedFromPreview = intent.getBooleanExtra("isOpenedFromPreview", false);
            isSharedByClass = intent.getBooleanExtra("isSharedByClass", false);
            book = KRBookManager.getInstance().getBookById(bookID);
            if (book == null) {
                loadBook();
            } else
                __initAfter();
        }

    }

    /**
     * Fetches the book from the server and re-runs __initAfter, which rebuilds the whole screen.
     * On failure the dialog is closed, and dismissing the error pops this screen.
     */
    private void loadBook() {
        ProgressDlg.showProcess(this, "");
        KRBookManager.getInstance().fetchOneKlassbook(bookID, new KRApiHandler() {
            @Override
            public void onSuccess() {
                book = KRBookManager.getInstance().getBookById(bookID);
                __initAfter();
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KROrderReviewActivity.this);
                MessageDialog.showErrorAlert(KROrderReviewActivity.this, e, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NavigationContoller.getInstance().pop(navigationName, KROrderReviewActivity.this);
                    }
                });
            }
        });
    }


    private void __initAfter() {
        // Placeholder pricing in the user's country with zero shipping and a 0.2 VAT rate. It lets the
        // totals render before getPricing replaces it with values for the delivery country.
        pricing = new KRPricing();
        pricing.setShipping(0);
        pricing.setVat(0.2);
        pricing.setCountry(KRClient.getInstance().getUser().getCountry());

        // The orderID match ignores case. If several purchases match, the last one iterated wins,
        // and product switches to that purchase's format.
        if (orderID != null) {
            for (KRBookPurchase krBookPurchase : this.book.getPurchases().values()) {
                if (krBookPurchase.getOrderID().equalsIgnoreCase(orderID)) {
                    order = krBookPurchase.getOrder();
                    product = DummyDataUtil.getKlassbookProductById(krBookPurchase.getProductID());
                }
            }
            // An unmatched orderID shows an alert that pops the screen when dismissed. updateUI
            // below still runs, with order left null.
            if (order == null) {
                MessageDialog.showAlertMsg(KROrderReviewActivity.this, getString(R.string.app_name), getString(R.string.str_kb_order_not_found), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NavigationContoller.getInstance().pop(navigationName, KROrderReviewActivity.this);
                    }
                });
            }

        }

        updateUI();
    }

    /**
     * Fetches pricing for a country code from the book and stores it in the pricing field before
     * the handler runs. On success the progress dialog stays open, so the handler must close it,
     * as the one in initDeliveryAddress does. On error the dialog is closed here and the handler
     * is never called.
     */
    private void getPricing(String code, final KRApiHandler handler) {
        ProgressDlg.showProcess(this, "");
        book.getPricing(code, new KRApiHandler<KRPricing>() {
            @Override
            public void onSuccess(KRPricing pricing) {
                KROrderReviewActivity.this.pricing = pricing;
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KROrderReviewActivity.this);
                MessageDialog.showErrorAlert(KROrderReviewActivity.this, exception);
            }
        });
    }

    /**
     * Only looks up views; listeners and contents are set later in updateUI, once book data is
     * ready. navigationHeaderView and navigationName are not declared in this class and come from
     * BaseActivity.
     */
    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        bvPreview = findViewById(R.id.bvPreview);
        rlPreviewContainer = findViewById(R.id.rlPreviewContainer);
        mtvTitle = findViewById(R.id.mtvTitle);
        mtvDigital = findViewById(R.id.mtvDigital);
        mtvAddPages = findViewById(R.id.mtvAddPages);
        mtvShipping = findViewById(R.id.mtvShipping);
        mtvTotal = findViewById(R.id.mtvTotal);
        mtvTotalVat = findViewById(R.id.mtvTotalVat);
        mtvTeacherDiscount = findViewById(R.id.mtvTeacherDiscount);
        rvBookFormats = findViewById(R.id.rvBookFormats);
        clClassNumber = findViewById(R.id.clClassNumber);
        davAddress = findViewById(R.id.davAddress);
        btnProceed = findViewById(R.id.btnProceed);
        btnDownloadPDF = findViewById(R.id.btnDownloadPDF);
        btnEditOrView = findViewById(R.id.btnEditOrView);
        btnBack = findViewById(R.id.btnBack);
        checkBoxBalance = findViewById(R.id.checkBoxBalance);
        mtvSubTotal = findViewById(R.id.mtvSubTotal);
        mtvVat = findViewById(R.id.mtvVat);
        flMinus = findViewById(R.id.flMinus);
        flPlus = findViewById(R.id.flPlus);
        txtCount = findViewById(R.id.txtCount);
    }

    /**
     * Wires every listener and fills the views. It runs again after each loadBook, so each step
     * must stay safe to repeat; see the item-decoration check in initRecyclerView.
     */
    public void updateUI() {
        ProgressDlg.closeprocess(this);

        navigationHeaderView.lblTitle.setText(R.string.lbl_kb_review_order);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KROrderReviewActivity.this);
            }
        });

        // Owners of an unpurchased book get an edit action and everyone else a view action.
        // onViewClicked makes the same choice of target screen.
        if (book != null && book.isOwner() && !book.isPurchased()) {
            btnEditOrView.setIconResource(R.drawable.ic_edit);
            btnEditOrView.setText(getString(R.string.str_label_edit));
        } else {
            btnEditOrView.setIconResource(R.drawable.ic_eye);
            btnEditOrView.setText(getString(R.string.lbl_kb_order_view_on_device));
        }

        btnEditOrView.setOnClickListener(v -> onViewClicked());

        btnDownloadPDF.setOnClickListener(v -> {
            if (book != null)
                downloadPreview(book);
        });

        btnDownloadPDF.setTextCentered(true);
        btnEditOrView.setTextCentered(true);


        // Both calls need a non-null book: initRecyclerView calls book.canGroupOrder, and
        // initDeliveryAddress may call getPricing, which uses the book.
        initRecyclerView();
        initDeliveryAddress();

        // Copies never drop below 1, and each change re-prices the order.
        flMinus.setOnClickListener(v -> {
            if (copies > 1) {
                copies -= 1;
                updateValues();
            }
        });
        flPlus.setOnClickListener(v -> {
            copies += 1;
            updateValues();
        });

        // An existing order's quantity replaces the counter, taken from its first item only.
        if (order != null && order.getItems() != null && !order.getItems().isEmpty()) {
            copies = order.getItems().get(0).getQuantity();
        }
        updateValues();


        btnBack.setText(R.string.lbl_kb_back_to_view);
        btnBack.setOnClickListener(v -> onViewClicked());
        btnProceed.setOnClickListener(v -> openPayModalWindow());

        checkBoxBalance.setOnCheckChangedListener((buttonView, isChecked) -> {
            updateValues();
        });

        // The balance option is visible whenever the user has a non-zero balance.
        if (userBalance != 0) {
            checkBoxBalance.setVisibility(View.VISIBLE);
        } else {
            checkBoxBalance.setVisibility(View.GONE);
        }

        // An order that already used balance forces the option visible and pre-checks it, so the
        // totals include that amount.
        if (order != null && order.getUsedBalance() != 0) {
            checkBoxBalance.setVisibility(View.VISIBLE);
            checkBoxBalance.setSwitchChecked(true);
        }

        // The preview is built here only in portrait or on tablets; onConfigurationChanged builds
        // it after a later rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || ScreenConfig.isTablet(this)) {
            initBookPreview();
        }
    }

    private void openPayModalWindow() {
        // checkValid(true) also marks the address view with an error when a physical product has
        // no address.
        if (!checkValid(true)) {
            MessageDialog.showAlertMsg(KROrderReviewActivity.this, getString(R.string.app_name), getString(R.string.lbl_kb_provide_delivery_address));
            return;
        }
        if (product == null)
            return;

        // Digital products send a null address to the payment sheet.
        KRBottomBookPaymentDialogFragment fragment = KRBottomBookPaymentDialogFragment.newInstance(book.getBookID(),
                orderID,
                product.getId(), product.isDigital() ? null : deliveryAddress, navigationName, copies, this.checkBoxBalance.isChecked(), this.pricing);
        fragment.setOnSuccessListener(new KRBottomBookPaymentDialogFragment.OnSuccessListener() {
            @Override
            public void onSuccess(PaymentMethod paymentMethod, boolean isByCheck, boolean zeroTotal) {
                Intent intent = new Intent(KROrderReviewActivity.this, KROrderConfirmedActivity.class);
                intent.putExtra("navigation", navigationName);
                intent.putExtra("bookID", bookID);
                intent.putExtra("copies", copies);
                if (product != null) {
                    intent.putExtra("type", product.getId());
                }
                intent.putExtra("pricing", pricing);
                if (checkBoxBalance != null) {
                    intent.putExtra("useBalance", checkBoxBalance.isChecked());
                }
                intent.putExtra("userBalance", userBalance);
                if (deliveryAddress != null) {
                    intent.putExtra("deliveryAddressId", deliveryAddress.getId());
                }

                intent.putExtra("paymentMethod", paymentMethod);
                intent.putExtra("isByCheck", isByCheck);
                intent.putExtra("zeroTotal", zeroTotal);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
        fragment.show(getSupportFragmentManager(), "BookPayForm");
    }

    /**
     * Opened from the preview, the screen just pops back. Otherwise it starts the editing or
     * preview screen, flagged with isOpenedFromReview.
     */
    private void onViewClicked() {
        if (isOpenedFromPreview) {
            NavigationContoller.getInstance().pop(navigationName, this);
        } else {
            Intent intent;
            if (book.isOwner() && !book.isPurchased()) {
                intent = new Intent(KROrderReviewActivity.this, KRBookEditingActivity.class);
            } else {
                intent = new Intent(KROrderReviewActivity.this, KRBookPreviewActivity.class);
            }
            intent.putExtra("bookID", book.getBookID());
            intent.putExtra("isOpenedFromReview", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }


    /**
     * Recomputes every price row from product, pricing, copies and the balance choice, and is
     * called after any of them changes. The balance passed is the live user balance for a new
     * order, or the amount an existing order already used.
     */
    private void updateValues() {
        txtCount.setText(String.valueOf(copies));

        if (product != null) {
            KRKlassbookProduct.ProductPrices prices = product.calculatePrice(book, pricing, copies, this.checkBoxBalance.isChecked(), order == null ? userBalance : order.getUsedBalance());
            // Amounts print with at most two decimals and the product's symbol as a suffix, for
            // example 12.5 with symbol € shows as 12.5€. Percentages print with no decimals.
            DecimalFormat dfCurrency = new DecimalFormat();
            dfCurrency.setPositiveSuffix(product.getSymbol());
            dfCurrency.setNegativeSuffix(product.getSymbol());
            dfCurrency.setMaximumFractionDigits(2);
            DecimalFormat dfPercent = new DecimalFormat();
            dfPercent.setMaximumFractionDigits(0);


            checkBoxBalance.setLabelText(getString(R.string.lbl_kb_discount_balance, dfCurrency.format(userBalance)));

            mtvTitle.setTitleSubTitleAndRightText(product.getTitle()
                    , product.getFormat() + KRBookManager.getUnitPagesString(this, book, product)
                    , dfCurrency.format(MathUtils.round(prices.productPrice, 2)));

            mtvDigital.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_digital_version)
                    , null
                    , getString(R.string.str_free).toUpperCase());

            mtvAddPages.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_additional_pages, prices.additionalPagesCount)
                    , getString(R.string.lbl_kb_price_per_page, dfCurrency.format(product.getPricePerPage()))
                    , dfCurrency.format(MathUtils.round(prices.additionalPagesPrice, 2)));

            mtvShipping.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_shipping_val)
                    , getShippingString(pricing)
                    , dfCurrency.format(prices.shipping));

            // Digital products hide the shipping, address, digital-version and class-number rows.
            // For physical products the additional-pages row shows only when calculatePrice
            // reports extra pages.
            if (product.isDigital()) {
                clClassNumber.setVisibility(View.GONE);
                mtvShipping.setVisibility(View.GONE);
                mtvDigital.setVisibility(View.GONE);
                mtvAddPages.setVisibility(View.GONE);
                davAddress.setVisibility(View.GONE);
            } else {
                clClassNumber.setVisibility(View.VISIBLE);
                mtvShipping.setVisibility(View.VISIBLE);
                mtvDigital.setVisibility(View.VISIBLE);
                mtvAddPages.setVisibility(View.VISIBLE);
                davAddress.setVisibility(View.VISIBLE);
                mtvAddPages.setVisibility(prices.additionalPagesCount != 0
                        ? View.VISIBLE : View.GONE);
            }

            mtvSubTotal.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_sub_total)
                    , null
                    , dfCurrency.format(MathUtils.round(prices.subTotal, 2)));

            mtvTeacherDiscount.setVisibility(View.GONE);
            // The teacher discount row appears only for physical formats of a book that can be
            // group-ordered.
            if (!product.isDigital() && book.canGroupOrder()) {
                mtvTeacherDiscount.setVisibility(View.VISIBLE);
                mtvTeacherDiscount.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_teacher_discount, dfPercent.format(prices.teacherDiscountPercent))
                        , null
                        , dfCurrency.format(MathUtils.round(prices.teacherDiscountValue, 2)));

            }

            mtvTotalVat.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_total_excl_vat)
                    , null
                    , dfCurrency.format(MathUtils.round(prices.totalExclVat, 2)));

            mtvVat.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_vat, dfPercent.format(prices.vatPercent))
                    , null
                    , dfCurrency.format(MathUtils.round(prices.vatValue, 2)));
            // With balance checked, the checkbox's right text shows the balance left after this
            // order.
            if (checkBoxBalance.isChecked()) {
                checkBoxBalance.setRightText(dfCurrency.format(MathUtils.round(prices.newUserBalance, 2)));
            } else {
                checkBoxBalance.setRightText(null);
            }

            mtvTotal.setTitleSubTitleAndRightText(getString(R.string.str_total)
                    , KRBookManager.getTotalPagesString(this, book, false)
                    , dfCurrency.format(MathUtils.round(prices.total, 2)));
        }
        // These two rows end hidden after every refresh, whatever the product block set above.
        mtvTitle.setVisibility(View.GONE);
        mtvAddPages.setVisibility(View.GONE);
        // Refreshes the proceed button's look without marking the address view.
        checkValid(false);
    }

    /**
     * Whether a country name is shown at all depends on the address having a country code. The
     * name itself comes from pricing, so it reflects the last successful getPricing call, or the
     * user's country set in __initAfter before any call.
     */
    private String getShippingString(KRPricing pricing) {
        if (deliveryAddress == null || deliveryAddress.getCountyCode() == null || deliveryAddress.getCountyCode().isEmpty()) {
            return getString(R.string.lbl_kb_specify_delivery);
        } else if (Country.loadCountryByCode(pricing.getCountry()) == null) {
            return "N/A";
        }
        return Country.loadCountryByCode(pricing.getCountry()).getName();
    }


    /**
     * Digital products never need an address and always enable the button. For physical products
     * only the button's alpha changes, not its enabled state, so openPayModalWindow repeats this
     * check before opening the sheet.
     */
    private boolean checkValid(boolean showError) {
        if (product.isDigital()) {
            btnProceed.setEnabled(true);
            btnProceed.setAlpha(1.0f);
            return true;
        }
        if (showError) {
            davAddress.updateError(this.deliveryAddress == null, getString(R.string.str_add_shipping_address));
        }
        if (deliveryAddress != null) {
            btnProceed.setAlpha(1.0f);
            return true;
        }
        btnProceed.setAlpha(0.3f);
        return false;
    }

    /**
     * Example: a phone window 1080 px wide gives a preview width of 648, and a tablet in landscape
     * at 2560 px gives 512. The dialog is closed at the end because this can be the last step of
     * updateUI.
     */
    private void initBookPreview() {
        KRBookOptions.KRBookOptionsBuilder optionsBuilder = KRBookOptions.getBuilder();
        optionsBuilder.withPreviewPage(true);
        double widthScreen = ScreenConfig.getWindowSize(this)[0];
        int width;
        if (ScreenConfig.isPhone(this)) {
            width = (int) Math.round(widthScreen * 0.60); // 60% of window width
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                width = (int) Math.round(widthScreen * 0.2); // 20% of window width
            else
                width = (int) Math.round(widthScreen * 0.4); // 40% of window width
        }
        optionsBuilder.withActualWidth(width);
        optionsBuilder.withContainer(rlPreviewContainer);
        bvPreview.setBook(book, optionsBuilder.build());

        ProgressDlg.closeprocess(this);
    }


    /**
     * Picks the address to show and, when one is found, fetches pricing for its country. The
     * address already held wins, for example one set in onActivityResult. Next come the order's
     * shipping details, then the default saved address or the only saved address.
     */
    private void initDeliveryAddress() {

        final HashMap<String, KRDeliveryAddress> addresses = KRBookManager.getInstance().getDeliveryAddresses(this);
        // With no saved addresses, any held address is dropped, so only the order's shipping
        // details can still supply one.
        if (addresses.size() == 0) {
            deliveryAddress = null;
        }
        if (order != null && !product.isDigital() && deliveryAddress == null) {
            deliveryAddress = new KRDeliveryAddress();
            deliveryAddress.setStreetAddress(order.getShippingStreet());
            deliveryAddress.setPostalCode(order.getShippingZip());
            deliveryAddress.setCity(order.getShippingCity());
            deliveryAddress.setCountyCode(order.getShippingCountryID());
            deliveryAddress.setState(order.getShippingStateID());
            deliveryAddress.setAddressLine2(order.getShippingAddress());
            deliveryAddress.setUserId(order.getUserID());
            if (order.getShippingName() != null) {
                // Only the first two space-separated tokens are used: "Anna Maria Lee" gives first
                // name Anna and last name Maria.
                String[] names = order.getShippingName().split(" ");
                if (names.length > 0) {
                    deliveryAddress.setFirstName(names[0]);
                    if (names.length > 1)
                        deliveryAddress.setLastName(names[1]);
                }
            }

        }


        if (deliveryAddress == null)
            for (KRDeliveryAddress address : addresses.values()) {
                // A sole saved address is used even when it is not marked default.
                if (address.isDefault() || addresses.values().size() == 1) {
                    deliveryAddress = address;
                    break;
                }
            }


        if (deliveryAddress == null) {
            davAddress.initEmptyAddress();

            davAddress.setOnEmptyAddressClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // disableForTime is applied for 1000 ms before navigating. The address list
                    // opens when saved addresses exist, and the add-address form otherwise. Both
                    // return through onActivityResult with code 5000.
                    ExtensionsKt.disableForTime(view, 1000L);
                    if (addresses.size() > 0) {
                        selectNewAddress();
                    } else {
                        addNewAddress();
                    }
                }
            });
        } else {

            // The handler closes the dialog that getPricing left open. It then refreshes the
            // totals and the format prices with pricing for this address's country.
            getPricing(deliveryAddress.getCountyCode(), new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KROrderReviewActivity.this);
                    updateValues();
                    updateRecyclerView();
                }
            });

            davAddress.initAddress(deliveryAddress);

            davAddress.setOnEditClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExtensionsKt.disableForTime(v, 1000L);
                    selectNewAddress();
                }
            });
            // Marks or clears the address error now that an address is set.
            checkValid(true);
        }
    }

    /**
     * Passes the current address id, or null, to the address list. groupOrder is true only for a
     * group-orderable book with a blocked date. The result comes back in onActivityResult under
     * code 5000.
     */
    public void selectNewAddress() {

        Intent intent = new Intent(this, KRDeliveryAddressesActivity.class);
        intent.putExtra("addressId", this.deliveryAddress == null ? null : deliveryAddress.getId());
        intent.putExtra("groupOrder", book.canGroupOrder() && book.getBlockedDate() != null);
        startActivityForResult(intent, 5000);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Same groupOrder flag and request code as selectNewAddress, but it opens the add form
     * directly, used when no saved addresses exist.
     */
    private void addNewAddress() {
        Intent intent = new Intent(this, KRAddAddressActivity.class);
        intent.putExtra("groupOrder", book.canGroupOrder() && book.getBlockedDate() != null);
        startActivityForResult(intent, 5000);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }


    /**
     * Without both storage permissions it only requests them (request code 1202), and the user
     * must tap again after granting them. The progress dialog is closed in onFinally, not in
     * onSuccess.
     */
    public void downloadPreview(KRBook book) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_storage), 1202, perms);
        } else {
            ProgressDlg.showProcess(this, getString(R.string.progress_downloading_preview));
            KRBookManager.getInstance().downloadBookPreview(book.getBookID(), new KRApiHandler<KRFile>() {
                @Override
                public void onSuccess(KRFile krFile) {
                    KRBookManager.getInstance().saveAndOpenFilePdf(KROrderReviewActivity.this, krFile);
                }

                @Override
                public void onFinally() {
                    ProgressDlg.closeprocess(KROrderReviewActivity.this);
                }
            });
        }
    }


    /**
     * Drops deleted formats, and drops digital formats for a group-orderable book that has a
     * blocked date. The rest sort by price in descending order, so prices 30, 10, 20 list as 30,
     * 20, 10.
     */
    private void initRecyclerView() {
        products.clear();
        for (KRKlassbookProduct product : DummyDataUtil.getBookProducts()) {
            if (!product.isDeleted() && !(product.isDigital() && book.canGroupOrder() && book.getBlockedDate() != null))
                products.add(product);
        }
        Collections.sort(products, new Comparator<KRKlassbookProduct>() {
            @Override
            public int compare(KRKlassbookProduct o1, KRKlassbookProduct o2) {
                return o2.getPrice().compareTo(o1.getPrice());
            }
        });
        adapter = new KRBookFormatAdapter(products, product, book, pricing);
        adapter.setOnSelectListener(new KRBookFormatAdapter.OnSelectListener() {
            @Override
            public void onBookSelected(KRKlassbookProduct bookFormat, KRKlassbookProduct.ProductPrices prices) {
                // Selecting a format only changes product and re-prices. pricing stays the one
                // fetched for the current address.
                product = bookFormat;
                updateValues();
            }
        });

        RecyclerView.LayoutManager layoutManager = new VerticalMenuLayoutManager(this, RecyclerView.VERTICAL, false);
        KRSpaceItemDecorator spaceItemDecorator = new KRSpaceItemDecorator((int) MetricsHelper.dpToPx(10.0f), true);
        // updateUI can run many times. The spacing decoration is added only once, because each
        // added decoration contributes its own offsets.
        if (rvBookFormats.getItemDecorationCount() == 0)
            rvBookFormats.addItemDecoration(spaceItemDecorator);
        rvBookFormats.setLayoutManager(layoutManager);
        rvBookFormats.setAdapter(adapter);
    }

    /**
     * Pushes new pricing to the existing adapter. adapter stays null until updateUI has run
     * initRecyclerView.
     */
    private void updateRecyclerView() {
        if (adapter != null)
            adapter.setData(products, product, book, pricing);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the preview at the width for the new orientation. Unlike updateUI, this also
        // runs in landscape on phones.
        super.onConfigurationChanged(newConfig);
        if (book != null) {
            initBookPreview();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the returned address is default and differs from the current one, the current one
        // has its default flag cleared and is saved before being replaced. initDeliveryAddress
        // runs even when no data came back, re-pricing with the address already held.
        if (requestCode == 5000) {
            if (data != null) {
                String addressId = data.getStringExtra("addressId");
                HashMap<String, KRDeliveryAddress> addresses = KRBookManager.getInstance().getDeliveryAddresses(this);
                KRDeliveryAddress krDeliveryAddress = addresses.get(addressId);
                if (krDeliveryAddress.isDefault() && deliveryAddress != null && !deliveryAddress.equals(krDeliveryAddress)) {
                    deliveryAddress.setDefault(false);
                    deliveryAddress.addAddress(this, null);
                }
                deliveryAddress = krDeliveryAddress;
            }
            initDeliveryAddress();
        }
    }

    @Override
    public void onResume() {
        // Later resumes, for example after returning from editing, preview or payment, reload the
        // book. That reload re-runs __initAfter and updateUI.
        super.onResume();
        if (!isFirstTime)
            loadBook();
        isFirstTime = false;
    }
}

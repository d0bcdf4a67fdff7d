/*
 * Shows a read-only summary of a klassbook order: either an order just placed, described by intent
 * extras, or an existing order found by ID among the book's purchases. onCreate binds the views,
 * then initVariable makes sure a user is connected before _initAfter reads the intent into the
 * shared fields (copies, pricing, product, address, payment flags, order). In the existing-order
 * path, the address and a placeholder pricing are rebuilt from the order and drawn once. Country
 * pricing is then fetched and drawn again. updateUI fills the price, payment and address sections
 * from those fields and closes the progress dialog that _initAfter opened.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KROrder;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.FontUtil;
import co.velvovex.klassroom.util.MathUtils;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.KRDeliveryAddressView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRIconTextView;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.stripe.android.model.PaymentMethod;

import java.text.DecimalFormat;

/**
 * Order confirmation screen. Whether order is null decides which mode it runs in, and that changes
 * the button label and whether the payment card is shown.
 */
public class KROrderConfirmedActivity extends BaseActivity {
    private Button btnProceed;
    private KRIconTextView itvDeliveryAddress, itvMyOrder, itvPaymentMethod;
    private CardView cvAddress, cvMyOrder, cvPayment;
    private KRMultipleTextView mtvTitle, mtvQuantity, mtvDigital, mtvAddPages, mtvShipping, mtvTotal, mtvTotalVat, mtvTeacherDiscount, mtvSubTotal, mtvVat, mtvUserBalance;
    private KRTextView txtPaymentCard, txtPaymentExpires;
    private String productId;
    private boolean isOpenedFromPreview = false;
    private KRKlassbookProduct productModel = null;
    /**
     * Stays 1 in existing-order mode when the order has no items. In new-order mode the intent
     * value replaces it, and that value is 0 if the extra is missing.
     */
    private int copies = 1;
    /**
     * Comes from the intent for a new order. For an existing order it starts as a placeholder and
     * is replaced by getPricing.
     */
    private KRPricing pricing;
    private KRDeliveryAddressView davAddress;
    private boolean useBalance;
    private PaymentMethod paymentMethod;
    /**
     * Read by initPaymentMethodView, where zeroTotal overrides isByCheck.
     */
    private boolean isByCheck, zeroTotal;
    private String orderID, deliveryAddressId, bookID;
    private KRDeliveryAddress deliveryAddress;
    /**
     * Non-null only when an existing order was matched by orderID.
     */
    private KROrder order;
    /**
     * In existing-order mode this is the current user's balance, not a value stored on the order.
     */
    private double userBalance = 0;
    private KRBook book;
    private boolean isSharedByClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initUI must run before initVariable, because _initAfter can call updateUI synchronously,
        // and updateUI touches every bound view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_order_confirmed);
        initUI();
        initVariable();
    }

    public void initVariable() {
        // _initAfter reads getUser().getBalance() in existing-order mode, so a connected user is
        // needed first. Otherwise _initAfter runs only from the connect success callback.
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

    private void _initAfter() {
        Intent intent = getIntent();
        // Closed by updateUI, by the order-not-found branch, or by the getPricing error path.
        ProgressDlg.showProcess(this, "");
        if (intent != null) {
            bookID = intent.getStringExtra("bookID");
            // The book is needed in both modes: for the purchase lookup and for the price and
            // page-count calculations in initPriceView.
            book = KRBookManager.getInstance().getBookById(bookID);
            isOpenedFromPreview = intent.getBooleanExtra("isOpenedFromPreview", false);
            isSharedByClass = intent.getBooleanExtra("isSharedByClass", false);
            // A non-null orderID extra selects existing-order mode. Any other case takes the
            // new-order branch further down.
            if (intent.hasExtra("orderID") && intent.getStringExtra("orderID") != null) {
                orderID = intent.getStringExtra("orderID");
                if (orderID != null) {

                    // Matching ignores case. If several purchases match, the last one iterated
                    // wins for both order and productModel.
                    for (KRBookPurchase purchase : book.getPurchases().values()) {
                        if (purchase.getOrderID().equalsIgnoreCase(orderID)) {
                            this.order = purchase.getOrder();
                            productModel = DummyDataUtil.getKlassbookProductById(purchase.getProductID());
                        }
                    }

                    // No purchase matched, so the alert's button pops this screen instead of
                    // drawing an empty summary.
                    if (order == null) {
                        ProgressDlg.closeprocess(this);
                        MessageDialog.showAlertMsg(KROrderConfirmedActivity.this
                                , getString(R.string.app_name)
                                , getString(R.string.str_kb_order_not_found)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        NavigationContoller.getInstance().pop(navigationName, KROrderConfirmedActivity.this);
                                    }
                                });
                    } else {
                        if (order.getItems() != null && !order.getItems().isEmpty()) {
                            // Only the first item's quantity is shown. Quantities of any further
                            // items are not added together.
                            copies = order.getItems().get(0).getQuantity();
                        }
                        // Any positive used balance counts as paying with balance. For example,
                        // 3.5 gives true and 0 gives false.
                        useBalance = this.order.getUsedBalance() > 0;
                        isByCheck = false;
                        zeroTotal = this.order.getTotalAmount() == 0;
                        // This uses the live balance, so the balance row can differ from what the
                        // user had when the order was placed.
                        userBalance = KRClient.getInstance().getUser().getBalance();
                        // The address is rebuilt from the order's shipping fields so that the
                        // read-only address view can show it like a saved address.
                        deliveryAddress = new KRDeliveryAddress();
                        deliveryAddress.setStreetAddress(order.getShippingStreet());
                        deliveryAddress.setPostalCode(order.getShippingZip());
                        deliveryAddress.setCity(order.getShippingCity());
                        deliveryAddress.setCountyCode(order.getShippingCountryID());
                        deliveryAddress.setState(order.getShippingStateID());
                        deliveryAddress.setAddressLine2(order.getShippingAddress());
                        deliveryAddress.setUserId(order.getUserID());
                        if (this.order.getShippingName() != null) {
                            // Splits on single spaces and keeps only the first two parts. "Ana
                            // Maria Lopez" gives first name "Ana" and last name "Maria", and
                            // "Lopez" is dropped. "Ana" alone sets only the first name.
                            String[] fullName = order.getShippingName().split(" ");
                            if (fullName.length > 0) {
                                deliveryAddress.setFirstName(fullName[0]);
                                if (fullName.length > 1) {
                                    deliveryAddress.setLastName(fullName[1]);
                                }
                            }
                        }
                        // A placeholder pricing, with no shipping, a VAT of 0.2 and no country,
                        // lets the first updateUI calculate prices before the real country pricing
                        // arrives.
                        pricing = new KRPricing();
                        pricing.setShipping(0);
                        pricing.setVat(0.2);
                        pricing.setCountry(null);
                        updateUI();

                        ProgressDlg.showProcess(this, "");
                        // Asks for pricing for the order's shipping country. On success the new
                        // pricing is stored and the summary is redrawn.
                        getPricing(deliveryAddress.getCountyCode(), new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                updateUI();
                            }
                        });

                    }
                }
            } else {
                // New-order mode: every value comes from the extras the previous screen put into
                // the intent.
                copies = intent.getIntExtra("copies", 0);
                productId = intent.getStringExtra("type");
                pricing = intent.getParcelableExtra("pricing");
                useBalance = intent.getBooleanExtra("useBalance", false);
                isByCheck = intent.getBooleanExtra("isByCheck", false);
                zeroTotal = intent.getBooleanExtra("zeroTotal", false);
                userBalance = intent.getDoubleExtra("userBalance", 0);
                paymentMethod = intent.getParcelableExtra("paymentMethod");
                deliveryAddressId = intent.getStringExtra("deliveryAddressId");
                // The address is looked up only when an ID was passed. If it is missing or not
                // found, deliveryAddress stays null and initDeliveryAddress hides the address
                // section.
                if (deliveryAddressId != null) {
                    deliveryAddress = KRBookManager.getInstance().getDeliveryAddresses(this).get(deliveryAddressId);
                }
                productModel = DummyDataUtil.getKlassbookProductById(productId);
                updateUI();
            }
        }
    }

    /**
     * Stores the result in the pricing field before calling the optional handler, so the handler's
     * updateUI sees the new values. On error the handler is not called and the screen keeps the
     * pricing it already had.
     */
    private void getPricing(String countryCode, final KRApiHandler handler) {
        book.getPricing(countryCode, new KRApiHandler<KRPricing>() {
            @Override
            public void onSuccess(KRPricing pricing) {
                KROrderConfirmedActivity.this.pricing = pricing;
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KROrderConfirmedActivity.this);
                MessageDialog.showErrorAlert(KROrderConfirmedActivity.this, e);
            }
        });
    }

    private void initUI() {
        // navigationHeaderView is not declared here. It comes from BaseActivity.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        mtvTitle = findViewById(R.id.mtvTitle);
        mtvQuantity = findViewById(R.id.mtvQuantity);
        mtvDigital = findViewById(R.id.mtvDigital);
        mtvAddPages = findViewById(R.id.mtvAddPages);
        mtvShipping = findViewById(R.id.mtvShipping);
        mtvTotal = findViewById(R.id.mtvTotal);
        mtvTotalVat = findViewById(R.id.mtvTotalVat);
        mtvTeacherDiscount = findViewById(R.id.mtvTeacherDiscount);
        davAddress = findViewById(R.id.davAddress);
        mtvUserBalance = findViewById(R.id.mtvUserBalance);
        mtvSubTotal = findViewById(R.id.mtvSubTotal);
        mtvVat = findViewById(R.id.mtvVat);
        itvPaymentMethod = findViewById(R.id.itvPaymentMethod);
        btnProceed = findViewById(R.id.btnProceed);

        itvMyOrder = findViewById(R.id.itvMyOrder);
        itvDeliveryAddress = findViewById(R.id.itvDeliveryAddress);
        cvAddress = findViewById(R.id.cvAddress);
        cvMyOrder = findViewById(R.id.cvMyOrder);
        cvPayment = findViewById(R.id.cvPayment);

        txtPaymentCard = findViewById(R.id.txtPaymentCard);
        txtPaymentExpires = findViewById(R.id.txtPaymentExpires);
    }

    /**
     * May run twice for an existing order. Each run sets the same texts and listeners again, so
     * repeating it only refreshes the values.
     */
    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.lbl_kb_order_details);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().dismiss(navigationName, KROrderConfirmedActivity.this);
            }
        });

        navigationHeaderView.enableCloseButton();

        itvDeliveryAddress.setTextTypeface(FontUtil.FontType.SEMI_BOLD);
        itvMyOrder.setTextTypeface(FontUtil.FontType.SEMI_BOLD);
        itvPaymentMethod.setTextTypeface(FontUtil.FontType.SEMI_BOLD);
        itvDeliveryAddress.setText(getString(R.string.lbl_kb_delivery_address).toUpperCase());
        itvMyOrder.setText(getString(R.string.str_kb_confirmed_my_order).toUpperCase());
        itvPaymentMethod.setText(getString(R.string.str_kb_confirmed_payment_method).toUpperCase());
        // "Done" for a new order, "show my orders" for an existing one. Both labels lead to the
        // same dismiss action.
        btnProceed.setText(order == null ? R.string.str_btn_done : R.string.str_show_my_orders);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationContoller.getInstance().dismiss(navigationName, KROrderConfirmedActivity.this);
            }
        });

        // Order matters here: initPriceView sets davAddress visibility from the product type, and
        // initDeliveryAddress runs afterwards, so it has the final say on whether the address is
        // shown.
        initPriceView();
        initPaymentMethodView();
        initDeliveryAddress();
        ProgressDlg.closeprocess(this);
    }

    /**
     * Each later check overrides the earlier ones. With no card, the section starts hidden, is
     * shown for payment by check, and is hidden again when the total is zero. The card is also
     * hidden for an existing order.
     */
    private void initPaymentMethodView() {
        if (paymentMethod == null) {
            itvPaymentMethod.setVisibility(View.GONE);
            cvPayment.setVisibility(View.GONE);
            txtPaymentCard.setText("N/A");
            txtPaymentExpires.setText("N/A");

            if (isByCheck) {
                txtPaymentCard.setText(getString(R.string.str_kb_check_bank_transfer));
                txtPaymentExpires.setText(getString(R.string.str_kb_ckeck_email_confirm));
                txtPaymentExpires.setVisibility(View.VISIBLE);
                itvPaymentMethod.setVisibility(View.VISIBLE);
                cvPayment.setVisibility(View.VISIBLE);
            }

            if (zeroTotal) {
                txtPaymentExpires.setVisibility(View.GONE);
                itvPaymentMethod.setVisibility(View.GONE);
                cvPayment.setVisibility(View.GONE);
            }

            if (order != null) {
                cvPayment.setVisibility(View.GONE);
            }
        } else {
            // Builds a label from the brand's display name in upper case, e.g. "VISA *** 4242".
            // The expiry line is set only when both month and year are present, and otherwise
            // keeps the layout's text.
            if (paymentMethod.card != null && paymentMethod.card.brand != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(paymentMethod.card.brand.getDisplayName().toUpperCase());
                builder.append(" *** ");
                builder.append(paymentMethod.card.last4);
                txtPaymentCard.setText(builder);
                if (paymentMethod.card.expiryMonth != null && paymentMethod.card.expiryYear != null) {
                    txtPaymentExpires.setText(getString(R.string.str_kb_confirmed_payment_method_card_expires
                            , paymentMethod.card.expiryMonth.toString(), paymentMethod.card.expiryYear.toString()));
                }
            }
        }
    }

    private void initPriceView() {
        // Written before the product check, so the copies row shows e.g. "x3" even when
        // productModel is null and nothing else is filled in.
        mtvQuantity.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_copies), null, "x" + copies);

        if (productModel != null) {
            // calculatePrice produces every amount shown on screen. This method only formats the
            // amounts and picks which rows are visible.
            KRKlassbookProduct.ProductPrices productPrices = productModel.calculatePrice(book, pricing, copies, useBalance, userBalance);

            DecimalFormat formatter = new DecimalFormat();
            formatter.setMaximumFractionDigits(2);
            formatter.setPositiveSuffix(productModel.getSymbol());
            formatter.setNegativeSuffix(productModel.getSymbol());

            DecimalFormat formatter0 = new DecimalFormat();
            formatter0.setMaximumFractionDigits(0);

            if (useBalance) {
                mtvUserBalance.setVisibility(View.VISIBLE);
                // The label shows the balance before the order. The right-hand amount is the
                // balance left after calculatePrice applies it.
                mtvUserBalance.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_using_discount_balance, formatter.format(userBalance)), null, formatter.format(MathUtils.round(productPrices.newUserBalance, 2)));
            } else {
                mtvUserBalance.setVisibility(View.GONE);
            }

            mtvTitle.setTitleSubTitleAndRightText(productModel.getTitle(), productModel.getFormat() + KRBookManager.getTotalPagesString(this, book, true), formatter.format(MathUtils.round(productPrices.subTotal, 2)));
            mtvDigital.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_digital_version), null, getString(R.string.str_free).toUpperCase());
            mtvAddPages.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_additional_pages, productPrices.additionalPagesCount), getString(R.string.lbl_kb_price_per_page, formatter.format(productModel.getPricePerPage())), formatter.format(MathUtils.round(productPrices.additionalPagesPrice, 2)));
            // The subtitle shows the country name from the pricing's country code, or "N/A" when
            // loadCountryByCode returns null for it.
            mtvShipping.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_shipping_val), (Country.loadCountryByCode(pricing.getCountry()) == null) ? "N/A" : Country.loadCountryByCode(pricing.getCountry()).getName(), formatter.format(productPrices.shipping));

            // Digital products have no shipping, copies or extra pages, so those rows and the
            // address are hidden.
            if (productModel.isDigital()) {
                mtvQuantity.setVisibility(View.GONE);
                mtvShipping.setVisibility(View.GONE);
                mtvDigital.setVisibility(View.GONE);
                mtvAddPages.setVisibility(View.GONE);
                davAddress.setVisibility(View.GONE);
            } else {
                mtvQuantity.setVisibility(View.VISIBLE);
                mtvShipping.setVisibility(View.VISIBLE);
                mtvDigital.setVisibility(View.VISIBLE);
                mtvAddPages.setVisibility(View.VISIBLE);
                davAddress.setVisibility(View.VISIBLE);
                mtvAddPages.setVisibility((productPrices.additionalPagesCount != 0) ? View.VISIBLE : View.GONE);
            }

            mtvSubTotal.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_sub_total), null, formatter.format(MathUtils.round(productPrices.subTotal, 2)));
            mtvTeacherDiscount.setVisibility(View.GONE);
            if (!productModel.isDigital() && book.canGroupOrder()) {
                mtvTeacherDiscount.setVisibility(View.VISIBLE);
                mtvTeacherDiscount.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_teacher_discount, formatter0.format(productPrices.teacherDiscountPercent)), null, formatter.format(MathUtils.round(productPrices.teacherDiscountValue, 2)));
            }

            mtvTotalVat.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_total_excl_vat), null, formatter.format(MathUtils.round(productPrices.totalExclVat, 2)));
            mtvVat.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_vat, formatter0.format(productPrices.vatPercent)), null, formatter.format(MathUtils.round(productPrices.vatValue, 2)));
            mtvTotal.setTitleSubTitleAndRightText(getString(R.string.str_total), KRBookManager.getTotalPagesString(this, book, false), formatter.format(MathUtils.round(productPrices.total, 2)));
        }
    }

    private void initDeliveryAddress() {
        // The address is hidden when there is none or the product is digital. If productModel is
        // null but an address exists, the address is still shown.
        if (deliveryAddress == null || (productModel != null && productModel.isDigital())) {
            itvDeliveryAddress.setVisibility(View.GONE);
            davAddress.setVisibility(View.GONE);
        } else {
            itvDeliveryAddress.setVisibility(View.VISIBLE);
            davAddress.setVisibility(View.VISIBLE);
            // Fills the view in read-only mode, then styles it as plain white text with no border,
            // background or hints.
            davAddress.initReadOnlyAddress(deliveryAddress);
            davAddress.setBorderWidthDp(0);
            davAddress.setHintTextColor(getResources().getColor(R.color.white));
            davAddress.setTextColor(getResources().getColor(R.color.white));
            davAddress.setAddressBackground(0);
            davAddress.setHintVisibility(false);
        }
    }

    @Override
    public void onResume() {
        // Only delegates to the base class. Nothing on this screen is refreshed when it resumes.
        super.onResume();
    }

}

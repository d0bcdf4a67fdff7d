/*
 * Shows a bottom-sheet order summary for buying copies of a book, lets the user pay by card or by
 * check, and runs the payment through the server and the Stripe SDK. newInstance packs the order
 * inputs into arguments; onViewCreated reads them back, looks up the book, product model and user
 * balance, binds the views, then computes and displays the price breakdown. Pressing pay opens a
 * confirmation dialog; once both checkboxes are ticked, a payment intent is created on the server.
 * A free or by-check order finishes at once; a card order is confirmed by Stripe and its result
 * arrives through onActivityResult. The rounded total and the check/card radio state, both set
 * while the dialog is shown, decide which path is taken and what the success listener receives.
 */
package co.velvovex.klassroom.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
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
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.sdk.klassroom.model.KRStripe;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.util.MathUtils;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.KRDeliveryAddressView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.switches.KRLabeledCheckBoxView;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;
import com.stripe.android.view.CardValidCallback;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class KRBottomBookPaymentDialogFragment extends ExpandedBottomSheetDialogFragment {
    /**
     * Bundle keys that newInstance writes and intiVariable reads back. The DELIVERY_ID key stores
     * a parcelable KRDeliveryAddress, not an id string, and BOOK_TYPE stores the product id.
     */
    private static final String SOURCE_NAME = "navigationName";
    private static final String BOOK_ID = "klass_id";
    private static final String BOOK_TYPE = "book_type";
    private static final String BOOK_PRICING="pricing";
    private static final String COPIES = "book_copies";
    private static final String ORDER_ID = "order_id";
    private static final String USE_DISCOUNT = "user_discount";
    private static final String DELIVERY_ID = "deliveryAddressId";


    private ImageView imgCloseDialog;
    private CardInputWidget cardInputWidget;
    private TextView txtTitle;
    private Button btnBuyLicenceKey, btnRegister;
    private KRMultipleTextView mtvAddPages, mtvTeacherDiscount, mtvTotalVat, mtvShipping, mtvTotal, mtvSubTotal, mtvVat,mtvUserBalance,mtvTitle;
    private KRDeliveryAddressView davAddress;

    private RadioGroup radioGroup;
    private RadioButton rbtnCard, rbtnCheck;
    private KRTextView txtByCheckDescription, txtPaymentMethod;
    /**
     * Updated by the card widget's validity callback and read by checkValid, so the pay button
     * follows the card input as the user types.
     */
    private boolean isCardValid;


    private PaymentSession paymentSession;
    private Stripe stripe;
    private String productId;
    private KROrder order;
    private int copies;
    /**
     * When set, the user's balance is applied to the price. If the total then drops to zero or
     * below, the payment choice is hidden and no card charge is made.
     */
    private boolean useBalance;
    private KRBook book = null;
    private String source = null, bookId = null, deliveryAddressId = null;
    private KRDeliveryAddress deliveryAddress;
    private String orderId = null;
    /**
     * total is the price rounded to two decimals in updateValues. purchase uses it for the
     * confirmation text, and the payment callbacks use it to decide whether the card step is
     * skipped.
     */
    private double userBalance=0.00,total=0.00,totalForVat=0.00;
    private KRKlassbookProduct productModel = null;
    private KRPricing pricing=null;

    OnSuccessListener onSuccessListener;

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    /**
     * For the check and free paths the payment method passed is null. isFree is true when the
     * rounded total was zero or less.
     */
    public interface OnSuccessListener {
        void onSuccess(PaymentMethod paymentMethod, boolean isByCheck, boolean isFree);
    }

    public OnSuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    /**
     * The deliveryAddressId parameter is the full address object, which is stored as a parcelable
     * under DELIVERY_ID.
     */
    public static KRBottomBookPaymentDialogFragment newInstance(String bookId, String orderId, String type,
                                                                KRDeliveryAddress deliveryAddressId, String source, int copies, boolean isUsedDiscount,
                                                                KRPricing klassbookPricing) {
        Bundle listenerOfKlass = new Bundle();
        String nameSource = source;
        listenerOfKlass.putString(SOURCE_NAME, nameSource);
        listenerOfKlass.putString(BOOK_ID, bookId);
        listenerOfKlass.putString(ORDER_ID, orderId);
        listenerOfKlass.putString(BOOK_TYPE, type);
        listenerOfKlass.putParcelable(DELIVERY_ID, deliveryAddressId);
        listenerOfKlass.putInt(COPIES, copies);
        listenerOfKlass.putBoolean(USE_DISCOUNT, isUsedDiscount);

        listenerOfKlass.putParcelable(BOOK_PRICING, klassbookPricing);

        KRBottomBookPaymentDialogFragment fragment = new KRBottomBookPaymentDialogFragment();
        fragment.setArguments(listenerOfKlass);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_bottom_book_pay, container, false);
        KeyboardUtilForBottomSheet keyboardUtil = new KeyboardUtilForBottomSheet(getActivity(), view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intiVariable(view);
    }

    /**
     * Reads the arguments only when a book id is present. Both branches go on to _initAfter, so
     * the UI is always built.
     */
    private void intiVariable(View view) {
        Bundle extras = this.getArguments();
        if (extras != null && extras.containsKey(BOOK_ID)) {

            this.source = extras.getString(SOURCE_NAME);
            this.bookId = extras.getString(BOOK_ID);
            this.orderId = extras.getString(ORDER_ID);
            this.copies = extras.getInt(COPIES);
            // The same product id selects the product model here and the KRProduct object in
            // purchase, so both describe the same product.
            this.productId = extras.getString(BOOK_TYPE);
            book = KRBookManager.getInstance().getBookById(bookId);

            this.pricing=extras.getParcelable(BOOK_PRICING);

            this.useBalance = extras.getBoolean(USE_DISCOUNT, false);
            this.deliveryAddress = extras.getParcelable(DELIVERY_ID);

            // The balance is captured once when the dialog opens; later changes to the user's
            // balance are not reflected in the shown prices.
            userBalance = KRClient.getInstance().getUser().getBalance();
            productModel=DummyDataUtil.getKlassbookProductById(this.productId);

            _initAfter(view);
        } else {
            _initAfter(view);
        }
    }

    private void _initAfter(View view) {
        // purchaseProccess later returns without doing anything when CustomerSession has no cached
        // customer, so the session is set up before the user can press pay.
        CustomerSession.initCustomerSession(getContext(), KRStripe.getInstance());
        initUI(view);
        // updateUI uses the fields bound by initUI, so this order must be kept.
        updateUI();
    }


    //init UI
    private void initUI(View view) {
        this.imgCloseDialog = view.findViewById(R.id.img_close_dialog);
        this.cardInputWidget = view.findViewById(R.id.fledtLicense);
        this.txtTitle = view.findViewById(R.id.txtTitle);
        this.btnBuyLicenceKey = view.findViewById(R.id.btnBuyLicenceKey);
        this.btnRegister = view.findViewById(R.id.btnRegister);
        this.mtvAddPages = view.findViewById(R.id.mtvAddPages);
        this.mtvTeacherDiscount = view.findViewById(R.id.mtvTeacherDiscount);
        this.mtvTotalVat = view.findViewById(R.id.mtvTotalVat);
        this.mtvShipping = view.findViewById(R.id.mtvShipping);
        this.mtvTotal = view.findViewById(R.id.mtvTotal);
        this.mtvSubTotal = view.findViewById(R.id.mtvSubTotal);
        this.mtvVat = view.findViewById(R.id.mtvVat);
        this.davAddress = view.findViewById(R.id.davAddress);

        this.radioGroup = view.findViewById(R.id.radioGroup);
        this.rbtnCard = view.findViewById(R.id.rbtnCard);
        this.rbtnCheck = view.findViewById(R.id.rbtnCheck);
        this.txtByCheckDescription = view.findViewById(R.id.txtByCheckDescription);
        this.txtPaymentMethod = view.findViewById(R.id.txtPaymentMethod);

        this.mtvUserBalance=view.findViewById(R.id.mtvUserBalance);
        this.mtvTitle=view.findViewById(R.id.mtvTitle);
    }



    //update UI
    private void updateUI() {

        // When an existing order is being paid, it is found among the book's purchases by a
        // case-insensitive id match. If several match, the last one wins; if none matches, order
        // stays null and the current user balance is used for pricing.
        if(orderId!=null){
            for (KRBookPurchase p : book.getPurchases().values()) {
                if (p.getOrderID().equalsIgnoreCase(orderId)) {
                    order = p.getOrder();
                }
            }
        }
        imgCloseDialog.setOnClickListener(v -> dismiss());
        txtTitle.setText(productModel.getTitle());
        btnRegister.setText(R.string.lbl_teacher_subscription_pay);
        btnBuyLicenceKey.setText(R.string.cancel);

        // The card/check choice is offered only for books that allow group orders and have a
        // blocked date. Otherwise neither radio button can be checked, and checkValid can enable
        // pay only through the balance path.
        if (book.canGroupOrder() && book.getBlockedDate() != null) {
            this.rbtnCard.setVisibility(View.VISIBLE);
            this.rbtnCheck.setVisibility(View.VISIBLE);
            this.txtPaymentMethod.setVisibility(View.VISIBLE);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Both payment panels are hidden first and then only the one matching the
                    // checked id is shown. An unknown id therefore leaves both hidden.
                    KRBottomBookPaymentDialogFragment.this.cardInputWidget.setVisibility(View.GONE);
                    KRBottomBookPaymentDialogFragment.this.txtByCheckDescription.setVisibility(View.GONE);
                    checkValid();
                    if (i == R.id.rbtnCard) {
                        KRBottomBookPaymentDialogFragment.this.cardInputWidget.setVisibility(View.VISIBLE);
                    }
                    if (i == R.id.rbtnCheck) {
                        KRBottomBookPaymentDialogFragment.this.txtByCheckDescription.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            this.rbtnCard.setVisibility(View.GONE);
            this.rbtnCheck.setVisibility(View.GONE);
            this.txtPaymentMethod.setVisibility(View.GONE);
        }
        // Each keystroke in the card widget reports validity, and the pay button is re-evaluated
        // on the spot.
        cardInputWidget.setCardValidCallback(new CardValidCallback() {
            @Override
            public void onInputChanged(boolean isValid, @NotNull Set<? extends Fields> invalidFields) {
                isCardValid = isValid;
                checkValid();
            }
        });
        btnBuyLicenceKey.setOnClickListener(v -> dismiss());
        btnRegister.setOnClickListener(v -> purchase());
        // updateValues must run before checkValid, because checkValid reads the radio group
        // visibility that updateValues sets from the total.
        updateValues();
        checkValid();
    }

    /**
     * Enables pay in three cases: check is selected; card is selected and the card input is valid;
     * or the radio group is hidden while balance is used, which updateValues does only when the
     * total is zero or less. For example, card selected with an incomplete number leaves the
     * button disabled at half opacity.
     */
    private void checkValid(){
        if(rbtnCheck.isChecked()){
            btnRegister.setEnabled(true);
            btnRegister.setAlpha(1.0f);
        }else if(rbtnCard.isChecked() && isCardValid){
            btnRegister.setEnabled(true);
            btnRegister.setAlpha(1.0f);
        }else if(radioGroup.getVisibility()==View.GONE && useBalance){
            btnRegister.setEnabled(true);
            btnRegister.setAlpha(1.0f);
        }else{
            btnRegister.setEnabled(false);
            btnRegister.setAlpha(0.5f);
        }
    }

    private void updateValues() {
        if(productModel!=null){
            // For an existing order, the balance already used by that order is passed instead of
            // the current balance, so reopening it prices with the amount that order consumed.
            KRKlassbookProduct.ProductPrices prices=productModel.calculatePrice(book,pricing,copies,useBalance,(order==null?userBalance:order.getUsedBalance()));

            // The currency symbol is set as a suffix for both signs and output is capped at two
            // decimals. For example, 1234.567 formats as "1,234.57" followed by the symbol in an
            // English locale.
            DecimalFormat formatPrice = new DecimalFormat();
            formatPrice.setPositiveSuffix(productModel.getSymbol());
            formatPrice.setNegativeSuffix(productModel.getSymbol());
            formatPrice.setMaximumFractionDigits(2);

            DecimalFormat formatPercent = new DecimalFormat();

            // Percentages are shown with no fraction digits, so 20.0 becomes "20"; this formatter
            // adds no percent sign itself.
            formatPercent.setMaximumFractionDigits(0);
            if(useBalance){
                mtvUserBalance.setVisibility(View.VISIBLE);
                // The row's text shows the balance before use, and its right side shows the
                // balance left after this order, rounded to two decimals.
                mtvUserBalance.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_using_discount_balance,formatPrice.format(userBalance)),null,formatPrice.format(MathUtils.round(prices.newUserBalance,2)));
            }else{
                mtvUserBalance.setVisibility(View.GONE);
            }

            if (deliveryAddress == null || productModel.isDigital()) {
                davAddress.setVisibility(View.GONE);
            } else {
                davAddress.initReadOnlyAddress(deliveryAddress);
            }

            mtvTitle.setTitleSubTitleAndRightText(productModel.getTitle(),productModel.getFormat()+KRBookManager.getTotalPagesString(getContext(),book,true),formatPrice.format(MathUtils.round(prices.subTotal,2)));
            mtvSubTotal.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_sub_total),null,formatPrice.format(MathUtils.round(prices.subTotal,2)));
            mtvAddPages.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_additional_pages,prices.additionalPagesCount),getString(R.string.lbl_kb_price_per_page,formatPrice.format(productModel.getPricePerPage())),formatPrice.format(MathUtils.round(prices.additionalPagesPrice,2)));
            // The subtitle shows the country name looked up from the pricing country code, so
            // pricing must be non-null whenever a product model exists.
            mtvShipping.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_shipping_val),Country.loadCountryByCode(pricing.getCountry()).getName(),formatPrice.format(prices.shipping));

            // Digital products hide shipping, extra pages and the address. Physical ones show
            // shipping always and show extra pages only when there are any.
            if(productModel.isDigital()){
                mtvShipping.setVisibility(View.GONE);
                mtvAddPages.setVisibility(View.GONE);
                davAddress.setVisibility(View.GONE);
            }else{
                mtvShipping.setVisibility(View.VISIBLE);
                mtvAddPages.setVisibility(prices.additionalPagesCount!=0?View.VISIBLE:View.GONE);
            }

            // In effect, this requires a physical product, a member who is a teacher, and that the
            // book is owned by the user. Only then is the teacher discount row shown, with a
            // whole-number percent and its amount.
            if (!productModel.isDigital() && book.getKlass() != null && book.getKlass().getMember() != null &&
                    book.getKlass().getMember().isTeacher() && book.isOwner() &&
                    (book.getKlass().getMember().isTeacher() || book.getKlass().getMember().isAdministration())) {
                mtvTeacherDiscount.setVisibility(View.VISIBLE);
                mtvTeacherDiscount.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_teacher_discount,formatPercent.format(prices.teacherDiscountPercent)),null,formatPrice.format(MathUtils.round(prices.teacherDiscountValue,2)));
            } else {
                mtvTeacherDiscount.setVisibility(View.GONE);
            }

            mtvTotalVat.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_total_excl_vat),null,formatPrice.format(MathUtils.round(prices.totalExclVat,2)));
            mtvVat.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_vat,formatPercent.format(prices.vatPercent)),null,formatPrice.format(MathUtils.round(prices.vatValue,2)));
            total = MathUtils.round(prices.total, 2);

            // Hiding the radio group when the balance covers the total is what lets checkValid
            // enable pay without a payment method.
            if(useBalance){
                if(total<=0){
                    radioGroup.setVisibility(View.GONE);
                }else{
                    radioGroup.setVisibility(View.VISIBLE);
                }
            }else{
                radioGroup.setVisibility(View.VISIBLE);
            }
            mtvTotal.setTitleSubTitleAndRightText(getString(R.string.str_total),KRBookManager.getTotalPagesString(getContext(),book,false),formatPrice.format(total));


            // This repeats the extra-pages rule for every product type, so a digital product with
            // zero extra pages stays hidden too.
            if (prices.additionalPagesCount == 0) {
                mtvAddPages.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Builds a confirmation dialog with two checkboxes, one linking to the PDF preview and one to
     * the terms. The KRProduct fetched here formats the total in the description and is handed on
     * to purchaseProccess.
     */
    private void purchase() {
        KRProduct product = (KRProduct) KRClient.getInstance().getProductObjects().get(productId);
        KRLabeledCheckBoxView preview = new KRLabeledCheckBoxView(getContext());
        preview.setSwitchChecked(false);
        SpannableString previewSpannable = TextUtil.createClickableText(getContext().getString(R.string.lbl_kb_order_confirm_preview),
                getContext().getString(R.string.lbl_kb_order_confirm_preview_pdf_preview), view -> {
                    downloadPreview(book);
                });

        SpannableString termsSpannable = TextUtil.createClickableText(getContext().getString(R.string.lbl_kb_order_confirm_terms),
                getContext().getString(R.string.lbl_kb_order_confirm_terms_general_terms), view -> {
                    openTermsActivity();
                });
        preview.setLabelTextSpannable(previewSpannable);

        KRLabeledCheckBoxView terms = new KRLabeledCheckBoxView(getContext());
        terms.setSwitchChecked(false);
        terms.setLabelTextSpannable(termsSpannable);

        ArrayList<View> views = new ArrayList<>();
        views.add(terms);
        views.add(preview);
        ArrayList<DialogButton> buttons = new ArrayList<>();

        // OK proceeds only when both boxes are ticked. If the preview box is unticked, its message
        // is shown first, even when terms are also unticked.
        buttons.add(new DialogButton(getText(R.string.str_btn_ok), false, view -> {
            if (!preview.isChecked() || !terms.isChecked()) {
                if (!preview.isChecked()) {
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.lbl_kb_order_approve));
                } else {
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.lbl_kb_order_read_terms));
                }
            } else {
                purchaseProccess(product);
            }
        }));

        buttons.add(new DialogButton(getContext().getText(R.string.cancel), true, null));

        new CustomAlertDialog.Builder(getContext())
                .setTitle(R.string.lbl_kb_want_order_book)
                .setDescription(getContext().getString(R.string.lbl_kb_order_book_desc,copies,productModel.getTitle(),product.formatAmount(total)))
                .setButtonsVertical(buttons)
                .setCustomViews(views)
                .setCancelable(true)
                .show();
    }

    /**
     * Returns silently when no customer is cached. Otherwise it shows a progress dialog, which
     * stays open until a payment path or an error closes it.
     */
    private void purchaseProccess(KRProduct product) {
        if (CustomerSession.getInstance().getCachedCustomer() == null) {
            return;
        }
        ProgressDlg.showProcess(getContext(), "");

        CustomerSession.getInstance().getCachedCustomer();
        // The payment session is created with this fragment and needs neither shipping methods nor
        // shipping info. Its listener ignores all events, and its results are only forwarded in
        // onActivityResult.
        paymentSession = new PaymentSession(this, new PaymentSessionConfig.Builder()
                .setShippingMethodsRequired(false)
                .setShippingInfoRequired(false)
                .build());
        paymentSession.init(new PaymentSession.PaymentSessionListener() {
            @Override
            public void onPaymentSessionDataChanged(PaymentSessionData data) {
                data.getPaymentMethod();
            }

            @Override
            public void onCommunicatingStateChanged(boolean isCommunicating) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        RequestParams params = new RequestParams();

        params.put("bookID", book.getId());
        params.put("quantity", copies);
        // The method is "check" only when that radio button is checked. On the balance-only path
        // neither button is checked, so "card" is sent.
        params.put("method", rbtnCheck.isChecked() ? "check" : "card");
        if (orderId != null) {
            params.put("orderID", orderId);
        }
        if (deliveryAddress != null) {
            params.put("shippingFirstName", deliveryAddress.getFirstName());
            params.put("shippingLastName", deliveryAddress.getLastName());
            // The full name is first name, a space, then last name, sent alongside the separate
            // fields.
            params.put("shippingName", deliveryAddress.getFirstName() + " " + deliveryAddress.getLastName());
            params.put("shippingStreet", deliveryAddress.getStreetAddress());
            params.put("shippingAddress", deliveryAddress.getAddressLine2());
            params.put("shippingCity", deliveryAddress.getCity());
            params.put("shippingZip", deliveryAddress.getPostalCode());
            params.put("shippingCountryID", deliveryAddress.getCountyCode());
            // The state is sent only when present, since not every address has one.
            if (deliveryAddress.getState() != null) {
                params.put("shippingState", deliveryAddress.getState());
            }
        }
        // The server returns a client secret. Card confirmation is skipped when the rounded total
        // is zero or less, or when check is selected, for example a total of 0 with balance
        // applied.
        KRStripe.getInstance().createPaymentIntent(product, "klassbook", params,useBalance, new KRApiHandler<String>() {
            @Override
            public void onSuccess(String clientSecret) {
                boolean isSkipPayment=false;
                if(total<=0.00){
                    isSkipPayment=true;
                }else if(rbtnCheck.isChecked()){
                    isSkipPayment=true;
                }
                confirmPayment(clientSecret,isSkipPayment);
            }

            @Override
            public void onError(KRException e) {
                // On failure the progress dialog is closed before the error is shown, so the user
                // is not left with a spinner.
                ProgressDlg.closeprocess(getContext());
                MessageDialog.showErrorAlert(getContext(), e);
            }
        });
    }
    /**
     * On the skip path the dialog closes and the listener gets a null method plus flags from the
     * current state. For example, a total of 0 with check selected reports isByCheck true and
     * isFree true. On the card path, confirmation is sent only when the widget yields complete
     * card params.
     */
    private void confirmPayment(String paymentIntentClientSecret, boolean skipCardPayment) {
        if (skipCardPayment) {
            ProgressDlg.closeprocess(getContext());
            dismiss();
            if (getOnSuccessListener() != null) {
                getOnSuccessListener().onSuccess(null, rbtnCheck.isChecked(),total<=0.00);
            }
        } else {
            PaymentMethodCreateParams params = cardInputWidget.getPaymentMethodCreateParams();
            if (params != null) {
                ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(params, paymentIntentClientSecret);
                // The Stripe instance is kept in a field so onActivityResult can route the
                // confirmation result back to it.
                stripe = new Stripe(getContext(), PaymentConfiguration.getInstance(getContext()).getPublishableKey());
                stripe.confirmPayment(this, confirmParams);
            }
        }
    }
    /**
     * Results without data are ignored. Otherwise the data is offered both to the payment session
     * and, once a card confirmation was started, to Stripe.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (paymentSession != null) {
                paymentSession.handlePaymentData(requestCode, resultCode, data);
            }
            if (stripe != null) {
                // Each result gets a new callback that holds this fragment weakly.
                final KRBottomBookPaymentDialogFragment.PaymentResultCallback paymentResultCallback = new KRBottomBookPaymentDialogFragment.PaymentResultCallback(this);
                stripe.onPaymentResult(requestCode, data, paymentResultCallback);
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a result arriving after the fragment is gone
     * is dropped instead of keeping it alive.
     */
    private static final class PaymentResultCallback implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<KRBottomBookPaymentDialogFragment> activityRef;

        PaymentResultCallback(@NonNull KRBottomBookPaymentDialogFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final KRBottomBookPaymentDialogFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ProgressDlg.closeprocess(activity.getContext());
            PaymentIntent paymentIntent = result.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            // Only Succeeded dismisses the dialog and reports the payment method with both flags
            // false. RequiresPaymentMethod shows an error. Any other status just closes the
            // progress dialog.
            if (status == StripeIntent.Status.Succeeded) {
                new GsonBuilder().setPrettyPrinting().create();

                activity.dismiss();
                if (activity.getOnSuccessListener() != null) {
                    activity.getOnSuccessListener().onSuccess(paymentIntent.getPaymentMethod(), false, false);
                }
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                MessageDialog.showErrorAlert(activity.getContext(), new KRException(activity.getString(R.string.error_payment)));
            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            final KRBottomBookPaymentDialogFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ProgressDlg.closeprocess(activity.getContext());
            // Any SDK error is wrapped in a KRException using its localized message, so it goes
            // through the same error alert as server failures.
            MessageDialog.showErrorAlert(activity.getContext(), new KRException(e.getLocalizedMessage()));
        }
    }

    /**
     * The preview is downloaded only with both storage permissions. onFinally closes the progress
     * dialog whether the download succeeds or fails. Without the permissions, they are requested
     * with code 1202, which needs the context to be a BaseActivity or the cast throws.
     */
    public void downloadPreview(KRBook book) {
        String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            ProgressDlg.showProcess(getContext(), getContext().getString(R.string.progress_downloading_preview));
            KRBookManager.getInstance().downloadBookPreview(book.getBookID(), new KRApiHandler<KRFile>() {
                @Override
                public void onSuccess(KRFile krFile) {
                    KRBookManager.getInstance().saveAndOpenFilePdf(getContext(), krFile);
                }

                @Override
                public void onFinally() {
                    ProgressDlg.closeprocess(getContext());
                }
            });
        } else {
            EasyPermissions.requestPermissions((BaseActivity) getContext(), getContext().getString(R.string.str_guide_permission_storage), 1202, perms);
        }
    }

    /**
     * First tries to open the terms URL in an external viewer. Any exception, such as no app
     * handling ACTION_VIEW, falls back to the in-app WebViewActivity with the same URL and a
     * title.
     */
    private void openTermsActivity() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse(getString(R.string.app_tems_url)));
            startActivity(rateIntent);
        } catch (Exception e) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("api_url", getString(R.string.app_tems_url));
            intent.putExtra("title", getString(R.string.str_title_opened_link));
            startActivity(intent);
        }
    }
}

/*
 * Shows a bottom sheet that takes card details and pays for a licence for a klass through Stripe.
 * Arguments carry the klass id, source, product id and a comfort flag. The klass is resolved from
 * the client cache or fetched first, then a Stripe customer session is started and the views are
 * wired. Paying looks up the product, asks for confirmation, has the backend create a payment
 * intent, and confirms it with the card from the card widget. The confirmation outcome arrives in
 * onActivityResult, which hands it to PaymentResultCallback; a succeeded intent closes the sheet
 * and fires the success listener.
 */
package co.velvovex.klassroom.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.sdk.klassroom.model.KRStripe;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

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
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import java.lang.ref.WeakReference;

public class KRBottomSubPaymentDialogFragment extends ExpandedBottomSheetDialogFragment {

    public interface OnSuccessListener {
        void onSuccess();
    }

    /**
     * Notified only after a payment intent reports Succeeded; may be null, which
     * PaymentResultCallback checks.
     */
    OnSuccessListener onSuccessListener;

    public void setOnSuccessListener(OnSuccessListener _onSuccessListener) {
        onSuccessListener = _onSuccessListener;
    }

    public OnSuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    private static final String KKLASS_ID = "klass_id";
    private static final String SOURCE_NAME = "navigationName";
    private static final String PRODUCT_ID = "productID";
    private static final String IS_COMFORT = "isComfort";

    KRKlass klass = null;

    String source = null;

    /**
     * Base product id; purchase appends a suffix to it when isComfort is set.
     */
    String productID = null;

    boolean isComfort = false;

    /**
     * All four values go into the arguments bundle so they survive recreation through the empty
     * constructor.
     */
    public static KRBottomSubPaymentDialogFragment newInstance(String klassID, String sourceName, String productID, boolean isComfort){
        Bundle args = new Bundle();
        args.putString(KKLASS_ID, klassID);
        args.putString(SOURCE_NAME, sourceName);
        args.putString(PRODUCT_ID, productID);
        args.putBoolean(IS_COMFORT, isComfort);
        KRBottomSubPaymentDialogFragment fragment = new KRBottomSubPaymentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public KRBottomSubPaymentDialogFragment(){
    }

    private ImageView imgCloseDialog;
    private CardInputWidget cardInputWidget;
    private TextView txtTitle;
    private Button btnBuyLicenceKey, btnRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_sub_pay, container, false);
        new KeyboardUtilForBottomSheet(getActivity(), view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intiVariable(view);
    }

    /**
     * Same order as the licence sheet: a cache miss loads klasses and retries the lookup in the
     * success callback before _initAfter runs. With no klass id the sheet is still set up with
     * klass null, which updateUI and purchase allow for by skipping the title and the klassID
     * request parameter.
     */
    private void intiVariable(final View view) {
        Bundle bundle = getArguments();

        if(bundle != null && bundle.containsKey(KKLASS_ID)){
            source = bundle.getString(SOURCE_NAME);
            isComfort = bundle.getBoolean(IS_COMFORT);
            productID = bundle.getString(PRODUCT_ID);
            final String strKlassID = bundle.getString(KKLASS_ID);
            klass = (KRKlass) KRClient.getInstance().getKlasses().get(strKlassID);
            if(klass == null){
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = (KRKlass) KRClient.getInstance().getKlasses().get(strKlassID);
                        _initAfter(view);
                    }
                });
            }
            else _initAfter(view);
        }
        else _initAfter(view);
    }

    private void _initAfter(View view){
        // Starts Stripe's CustomerSession with KRStripe as the ephemeral key provider; purchase
        // later needs its cached customer and returns early without one.
        CustomerSession.initCustomerSession(this.getContext(), KRStripe.getInstance());
        initUI(view);
        updateUI();
    }

    private void initUI(View view) {
        imgCloseDialog = view.findViewById(R.id.img_close_dialog);
        cardInputWidget = view.findViewById(R.id.fledtLicense);
        txtTitle = view.findViewById(R.id.txtTitle);
        btnBuyLicenceKey = view.findViewById(R.id.btnBuyLicenceKey);
        btnRegister = view.findViewById(R.id.btnRegister);
    }

    private void updateUI() {

        imgCloseDialog.setOnClickListener( view ->{
            dismiss();
        });

        if(klass != null) txtTitle.setText(klass.getName());

        btnRegister.setText(R.string.lbl_teacher_subscription_pay);

        // The buy button is reused here as a cancel button that only closes the sheet.
        btnBuyLicenceKey.setText(R.string.cancel);

        btnBuyLicenceKey.setOnClickListener( view -> {
            dismiss();
        });

        btnRegister.setOnClickListener( view -> {
            purchase();
        });
    }

    /**
     * Created on each confirmed purchase and kept so onActivityResult can pass it payment data.
     */
    private PaymentSession paymentSession;

    private void purchase(){
        // Example: productID "p1" with isComfort true looks up "p1.comfort" in the client's
        // product map, and that product's title fills the confirmation message.
        String productID = this.productID + (isComfort ? ".comfort" : "");
        KRProduct product = (KRProduct) KRClient.getInstance().getProductObjects().get(productID);
        MessageDialog.showAlertMsg(this.getContext(), getString(R.string.app_name),
                getString(R.string.msg_ask_buy_licence, product.getTitle()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens when the customer session has not yet fetched a
                        // customer; the user has to tap pay again.
                        if(CustomerSession.getInstance().getCachedCustomer() == null) return;
                        CustomerSession.getInstance().getCachedCustomer();
                        // Shipping method and shipping info are both switched off, so the session
                        // only deals with payment data.
                        paymentSession = new PaymentSession(KRBottomSubPaymentDialogFragment.this,
                                new PaymentSessionConfig.Builder()
                                        .setShippingMethodsRequired(false)
                                        .setShippingInfoRequired(false)
                                        .build());
                        paymentSession.init(new PaymentSession.PaymentSessionListener() {
                            @Override
                            public void onCommunicatingStateChanged(boolean isCommunicating) {
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onPaymentSessionDataChanged(PaymentSessionData data) {
                                data.getPaymentMethod();
                            }
                        });
                        RequestParams requestParams = new RequestParams();
                        if(klass != null) requestParams.put("klassID", klass.getId());
                        // The progress dialog stays up through intent creation and card
                        // confirmation; it is closed either by onError below or by
                        // PaymentResultCallback.onSuccess.
                        ProgressDlg.showProcess(KRBottomSubPaymentDialogFragment.this.getContext(), null);
                        // The backend answers with a string that is passed below as the payment
                        // intent's client secret.
                        KRStripe.getInstance().createPaymentIntent(product,"licence",requestParams, false, new KRApiHandler<String>() {
                            @Override
                            public void onSuccess(String paymentResponse) {
                                // The widget returns null while the card entry is incomplete or
                                // invalid, in which case no confirmation starts.
                                PaymentMethodCreateParams params =  cardInputWidget.getPaymentMethodCreateParams();
                                if (params != null) {
                                    ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                                            .createWithPaymentMethodCreateParams(params, paymentResponse);
                                    // The Stripe client is kept in a field because its
                                    // confirmation result comes back through onActivityResult,
                                    // which needs the same instance to parse it.
                                    stripe = new Stripe(KRBottomSubPaymentDialogFragment.this.getContext(), PaymentConfiguration.getInstance(KRBottomSubPaymentDialogFragment.this.getContext()).getPublishableKey());
                                    stripe.confirmPayment(KRBottomSubPaymentDialogFragment.this, confirmParams);
                                }
                            }

                            @Override
                            public void onError(KRException error) {
                                ProgressDlg.closeprocess(KRBottomSubPaymentDialogFragment.this.getContext());
                                MessageDialog.showErrorAlert(KRBottomSubPaymentDialogFragment.this.getContext(), error);
                            }
                        });
                    }
                },  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

    }

    Stripe stripe = null;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null){
            if(paymentSession != null) paymentSession.handlePaymentData(requestCode, resultCode, data);
            if (stripe != null) stripe.onPaymentResult(
                    requestCode, data, new KRBottomSubPaymentDialogFragment.PaymentResultCallback(KRBottomSubPaymentDialogFragment.this));

        }
    }


    /**
     * Holds the fragment weakly, so a result that arrives after the fragment is gone is dropped
     * instead of touching it.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        private final WeakReference<KRBottomSubPaymentDialogFragment> activityRef;

        PaymentResultCallback(KRBottomSubPaymentDialogFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(PaymentIntentResult result) {
            final KRBottomSubPaymentDialogFragment activity = activityRef.get();
            if(activity == null) return;
            ProgressDlg.closeprocess(activity.getContext());
            // Only two statuses are handled. Succeeded closes the sheet and notifies the listener;
            // RequiresPaymentMethod shows the payment error. Any other status leaves the sheet
            // open with only the progress dialog closed.
            StripeIntent.Status status = result.getIntent().getStatus();
            if (status == StripeIntent.Status.Succeeded) {
                // Payment completed successfully
                new GsonBuilder().setPrettyPrinting().create();
                activity.dismiss();
                if(activity.getOnSuccessListener() != null) activity.getOnSuccessListener().onSuccess();
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                MessageDialog.showErrorAlert(activity.getContext(),new KRException(activity.getString(R.string.error_payment)));
            }
        }

        @Override
        public void onError(Exception e) {
            final KRBottomSubPaymentDialogFragment activity = activityRef.get();
            if(activity == null) return;
            MessageDialog.showErrorAlert(activity.getContext(),new KRException(e.getLocalizedMessage()));
        }
    }
}

/*
 * Shows a bottom sheet form where the user enters a name, email and address to request a quote for
 * a product on one klass. The klass ID, source name, product ID and comfort flag arrive as
 * fragment arguments. Once the klass is resolved from the client cache, or fetched when missing,
 * the views are bound and wired. Send stays disabled until every field is filled and the email
 * passes validation. Sending asks for confirmation, calls the klass's quote request, shows the
 * result, and on acknowledgement dismisses the sheet and notifies the success listener if one is
 * set.
 */
package co.velvovex.klassroom.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledTextArea;

import com.loopj.android.http.RequestParams;

public class KRBottomSubRequestDialogFragment extends ExpandedBottomSheetDialogFragment {

    /**
     * Argument keys shared by newInstance and intiVariable; both sides must use the same constants
     * or the values read back are null or false.
     */
    private static final String KKLASS_ID = "klass_id";
    private static final String SOURCE_NAME = "navigationName";
    private static final String PRODUCT_ID = "productID";
    private static final String IS_COMFORT = "isComfort";

    KRKlass klass = null;
    String source = null;
    String productID = null;
    boolean isComfort = false;

    private ImageView imgCloseDialog;
    private KRFloatLabeledEditText fledtName;
    private KRFloatLabeledEditText fledtEmail;
    private KRFloatLabeledTextArea fledtAddress;
    private TextView txtTitle;
    private Button btnSend;
    private Button btnCancel;

    public interface OnSuccessListener{
        void onSuccess();
    }
    /**
     * Called only after a quote request succeeds and the user taps OK on the result dialog, after
     * the sheet is dismissed; it may be left null.
     */
    KRBottomSubPaymentDialogFragment.OnSuccessListener onSuccessListener;

    public void setOnSuccessListener(KRBottomSubPaymentDialogFragment.OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    public KRBottomSubPaymentDialogFragment.OnSuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    /**
     * Packs the arguments into a Bundle rather than constructor fields so they are still there
     * when the system re-creates the fragment.
     */
    public static KRBottomSubRequestDialogFragment newInstance(String klassID, String source, boolean isComfort, String productID) {
        Bundle args = new Bundle();
        args.putString(KKLASS_ID, klassID);
        args.putString(SOURCE_NAME, source);
        args.putString(PRODUCT_ID, productID);
        args.putBoolean(IS_COMFORT, isComfort);

        KRBottomSubRequestDialogFragment fragment = new KRBottomSubRequestDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_bottom_sub_request, container, false);
        // The helper is built around the inflated content view for its side effects; the instance
        // is not kept.
        new KeyboardUtilForBottomSheet(getActivity(), contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intiVariable(view);
    }

    /**
     * Fills klass, source, comfort flag and product ID from the arguments and then builds the UI.
     * If the klass is not yet in the client's cache, the klass list is fetched first, and the UI
     * is built in that success callback. Without a klass ID argument the UI is still built, with
     * klass left null.
     */
    private void intiVariable(View view){
        Bundle basket = getArguments();
        if (basket != null && basket.containsKey(KKLASS_ID)) {
            final String strKlassID = basket.getString(KKLASS_ID);
            klass = (KRKlass) KRClient.getInstance().getKlasses().get(strKlassID);
            this.source = basket.getString(SOURCE_NAME);
            this.isComfort = basket.getBoolean(IS_COMFORT);
            this.productID = basket.getString(PRODUCT_ID);

            if(klass == null){
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        // Looks the ID up again now that the fetch has refreshed the client's
                        // klass map.
                        klass = (KRKlass) KRClient.getInstance().getKlasses().get(strKlassID);
                        _initAfter(view);
                    }
                });
            }else{
                _initAfter(view);
            }
        }else{
            _initAfter(view);
        }
    }

    /**
     * Binding must come before updateUI, because updateUI dereferences every view field set by
     * initUI.
     */
    private void _initAfter(View view){
        initUI(view);
        updateUI();
    }

    private void initUI(View view){
        imgCloseDialog        =  view.findViewById(R.id.img_close_dialog);
        fledtName             =  view.findViewById(R.id.fledtName);
        fledtEmail            =  view.findViewById(R.id.fledtEmail);
        fledtAddress          =  view.findViewById(R.id.fledtAddress);
        txtTitle              =  view.findViewById(R.id.txtTitle);
        btnSend               =  view.findViewById(R.id.btnSend);
        btnCancel             =  view.findViewById(R.id.btnCancel);
    }

    private void updateUI(){
        imgCloseDialog.setOnClickListener(v -> { dismiss(); });
        fledtName.setHint(getContext().getString(R.string.teacher_subscription_request_name));
        fledtName.setEdtRequired(true);
        fledtEmail.setHint(getContext().getString(R.string.teacher_subscription_request_email));
        fledtEmail.setEdtRequired(true);
        txtTitle.setText(R.string.teacher_subscription_request_description);

        btnSend.setText(R.string.str_btn_send);
        btnCancel.setText(R.string.str_btn_cancel);

        // Passes the current field texts; the button can only be tapped while checkValid has
        // enabled it.
        btnSend.setOnClickListener(v -> {
            purchase(fledtName.getText(), fledtEmail.getText(), fledtAddress.getText());
        });
        btnCancel.setOnClickListener(v -> {dismiss();});

        // One watcher is shared by all three fields, so any keystroke rechecks the whole form.
        TextWatcher textW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fledtName.addTextChangedListener(textW);
        fledtEmail.addTextChangedListener(textW);
        fledtAddress.addTextChangedListener(textW);

        // Runs once at setup so Send starts disabled when the fields are empty.
        checkValid();
    }

    /**
     * Send is enabled only when name, email and address are all non-empty and the email passes
     * AppUtil.isValidEmail; otherwise it is disabled and dimmed to 30% opacity.
     */
    private void checkValid(){
        if( fledtName.getText().isEmpty() || fledtEmail.getText().isEmpty() || fledtAddress.getText().isEmpty()
                || !AppUtil.isValidEmail(fledtEmail.getText()) ) {
            btnSend.setEnabled(false);
            btnSend.setAlpha(0.3f);
        }else{
            btnSend.setEnabled(true);
            btnSend.setAlpha(1f);
        }
    }

    private void purchase(String firstname, String email, String address){
        // The product key gets a ".comfort" suffix for the comfort variant, so productID "pro"
        // with isComfort true looks up "pro.comfort". The product title is used only in the
        // confirmation text, while the quote request itself sends the plain productID.
        KRProduct product = (KRProduct) KRClient.getInstance().getProductObjects().get(productID + (isComfort ? ".comfort" : ""));
        MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.msg_ask_buy_licence_request, product.getTitle()),
                (dialog, which) -> {
                    // Progress is shown only after the user confirms; both result branches close
                    // it before showing their own dialog.
                    ProgressDlg.showProcess(getContext(), null);
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("klassID",klass.getId());
                    klass.requestQuote(productID, email, firstname, address, new KRApiHandler<Boolean>() {
                        @Override
                        public void onSuccess(Boolean unlocked) {
                            ProgressDlg.closeprocess(KRBottomSubRequestDialogFragment.this.getContext());
                            MessageDialog.showAlertMsg(KRBottomSubRequestDialogFragment.this.getContext(), KRBottomSubRequestDialogFragment.this.getString(R.string.app_name),
                                    KRBottomSubRequestDialogFragment.this.getString(unlocked ? R.string.msg_result_buy_licence_request_unlock : R.string.msg_result_buy_licence_request),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismiss();
                                            if(getOnSuccessListener() != null){
                                                getOnSuccessListener().onSuccess();
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onError(KRException e) {
                            ProgressDlg.closeprocess(KRBottomSubRequestDialogFragment.this.getContext());
                            MessageDialog.showErrorAlert(KRBottomSubRequestDialogFragment.this.getActivity(), e);
                        }
                    });
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }
}

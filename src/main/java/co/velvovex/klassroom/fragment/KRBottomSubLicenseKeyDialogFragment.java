/*
 * Shows a bottom sheet where a teacher either types a licence key to register it against a klass
 * or moves on to buying one. Creation stores the klass id and source name in the arguments. Once
 * the view exists, the klass is read from the client's cache, or fetched first when missing, and
 * only then are the views bound and wired. Registering sends the key through the klass and keeps a
 * progress dialog up until the reply; on success a thank-you alert's button closes the sheet and
 * fires the success listener. Buying opens the purchase screen with the standard subscription type
 * and closes this sheet.
 */
package co.velvovex.klassroom.fragment;

import android.app.Activity;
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
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubBuyActivity;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;

import com.loopj.android.http.RequestParams;

public class KRBottomSubLicenseKeyDialogFragment extends ExpandedBottomSheetDialogFragment {

    public interface OnSuccessListener {
        void onSuccess();
    }

    /**
     * Typed on the payment sheet's OnSuccessListener rather than the interface declared above, so
     * the same listener object can be handed to either sheet. It may stay null; register checks
     * for that before calling it.
     */
    KRBottomSubPaymentDialogFragment.OnSuccessListener onSuccessListener;

    public void setOnSuccessListener(KRBottomSubPaymentDialogFragment.OnSuccessListener _onSuccessListener) {
        onSuccessListener = _onSuccessListener;
    }

    public KRBottomSubPaymentDialogFragment.OnSuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    /**
     * Argument keys; the payment sheet uses the same two strings for its klass id and source.
     */
    private static final String KKLASS_ID = "klass_id";
    private static final String SOURCE_NAME = "navigationName";

    /**
     * Filled in by intiVariable from the client's klass cache; stays null when no klass id was
     * passed in the arguments.
     */
    KRKlass klass = null;

    String source = null;

    /**
     * The ids go into the arguments bundle rather than fields, so they survive when the framework
     * recreates the fragment through the empty constructor.
     */
    public static KRBottomSubLicenseKeyDialogFragment newInstance(String klassID, String sourceName){
        Bundle args = new Bundle();
        args.putString(KKLASS_ID, klassID);
        args.putString(SOURCE_NAME, sourceName);
        KRBottomSubLicenseKeyDialogFragment fragment = new KRBottomSubLicenseKeyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public KRBottomSubLicenseKeyDialogFragment(){
    }

    private ImageView imgCloseDialog;
    private KRFloatLabeledEditText fledtLicense;
    private TextView txtTitle;
    private Button btnBuyLicenceKey, btnRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_sub_license, container, false);
        new KeyboardUtilForBottomSheet(getActivity(), view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intiVariable(view);
    }

    /**
     * Resolves the klass before any view is wired. A cache hit calls _initAfter at once. A miss
     * asks the client to load klasses and retries the lookup inside the success callback, so the
     * views get their text and listeners only after that load succeeds. Without a klass id the UI
     * is still set up, with klass left null.
     */
    private void intiVariable(final View view) {
        Bundle bundle = getArguments();

        if(bundle != null && bundle.containsKey(KKLASS_ID)){
            final String strKlassID = bundle.getString(KKLASS_ID);
            // The cache lookup result is cast to KRKlass; an id that is not in the cache yields
            // null, which sends control to the fetch below.
            klass = (KRKlass) KRClient.getInstance().getKlasses().get(strKlassID);
            source = bundle.getString(SOURCE_NAME);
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

    /**
     * Order matters: initUI must find the views before updateUI sets text and listeners on them.
     */
    private void _initAfter(View view){
        initUI(view);
        updateUI();
    }

    private void initUI(View view) {
        imgCloseDialog = view.findViewById(R.id.img_close_dialog);
        fledtLicense = view.findViewById(R.id.fledtLicense);
        txtTitle = view.findViewById(R.id.txtTitle);
        btnBuyLicenceKey = view.findViewById(R.id.btnBuyLicenceKey);
        btnRegister = view.findViewById(R.id.btnRegister);
    }

    private void updateUI() {

        imgCloseDialog.setOnClickListener( view ->{
            dismiss();
        });

        fledtLicense.setHint(this.getContext().getString(R.string.lbl_teacher_subscription_enter_licence));

        txtTitle.setText(klass.getName());

        btnRegister.setText(R.string.lbl_teacher_subscription_register);

        btnBuyLicenceKey.setText(R.string.lbl_teacher_subscription_buy_licence);

        // Opens the purchase screen for this klass as a non-request standard subscription, passes
        // the source name on, then closes this sheet.
        btnBuyLicenceKey.setOnClickListener( view -> {
            Intent intent = new Intent(getActivity(), KRTeacherSubBuyActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("source", source);
            intent.putExtra("isRequest", false);
            intent.putExtra("subscriptionType",KRTeacherSubscriptions.STANDARD.name());
            startActivity(intent);
            ((Activity)this.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
            dismiss();
        });

        // The key text is read when the button is tapped, not when the sheet opens.
        btnRegister.setOnClickListener( view -> {
            register(fledtLicense.getText());
        });
    }

    /**
     * Sends the entered key through the klass. The progress dialog opened here is closed in both
     * callbacks. On success, the thank-you alert's button dismisses the sheet before notifying the
     * listener, so the listener runs with the sheet already closed. On error, the KRException is
     * shown in the shared error alert and the sheet stays open for another try.
     */
    public void register(String licence) {
        ProgressDlg.showProcess(this.getContext(), null);
        RequestParams requestParams = new RequestParams();
        requestParams.put("klassID", klass.getId());
        klass.enterLicence(licence, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRBottomSubLicenseKeyDialogFragment.this.getContext());
                MessageDialog.showAlertMsg(KRBottomSubLicenseKeyDialogFragment.this.getContext(),
                        KRBottomSubLicenseKeyDialogFragment.this.getString(R.string.app_name),
                        KRBottomSubLicenseKeyDialogFragment.this.getString(R.string.thankyou_register_licence), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KRBottomSubLicenseKeyDialogFragment.this.dismiss();
                                if(getOnSuccessListener() != null) getOnSuccessListener().onSuccess();
                            }
                        });
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRBottomSubLicenseKeyDialogFragment.this.getContext());
                MessageDialog.showErrorAlert(KRBottomSubLicenseKeyDialogFragment.this.getContext(), e);
            }
        });
    }

}

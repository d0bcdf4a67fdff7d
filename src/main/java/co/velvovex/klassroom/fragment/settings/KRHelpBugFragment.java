/*
 * Shows a bug-report form whose device fields are filled automatically and locked, so the user
 * types only the description. After the views are bound, the activity's shared navigation header
 * is given a close button, a Done action and a back handler that pops the fragment back stack.
 * Each change to the description re-runs checkValid, which turns Done on only when that text is
 * non-empty. Done sends a four-key JSON form named bug through the client and shows a progress
 * dialog during the call. On success it dismisses the whole flow by its navigation name once the
 * user acknowledges the message.
 */
package co.velvovex.klassroom.fragment.settings;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledTextArea;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KRHelpBugFragment extends BaseFragment implements KREventListener {
    private View view;
    private static final String NAVIGATION_NAME = "navigation_name";
    private String navigationName;
    private static final String KLASS_ID = "klassId";


    /**
     * Read-only fields filled by setBugsFormValues; of these, only the app version, Android
     * release and model are rebuilt for the sent payload.
     */
    private KRFloatLabeledEditText edtDevice, edtDeviceModel, edtAndroidVersion, edtKlassroomVersion, edtLanguage;
    private KRFloatLabeledTextArea txtaBugDescription;

    public static KRHelpBugFragment newInstance(String navigationName) {
        Bundle args = new Bundle();
        args.putString(NAVIGATION_NAME, navigationName);
        KRHelpBugFragment frag = new KRHelpBugFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without a parent; the returned view is attached by the fragment manager.
        view = inflater.inflate(R.layout.fragment_help_bugs, null);

        initVariable(view);

        return view;
    }

    public void initVariable(View view) {

        Bundle args = getArguments();

        // With no arguments, initUI and updateUI are skipped and the form gets no header setup.
        if (args != null) {
            navigationName = args.getString(NAVIGATION_NAME);
            _initAfter(view);
        }
    }

    public void _initAfter(View view) {
        initUI(view);
        updateUI();
    }


    public void initUI(View view) {
        // Taken from the activity, so this is the same header the contact screen disables its
        // close button on; updateUI re-enables it.
        navigationHeaderView = getActivity().findViewById(R.id.navigationHeaderView);

        edtDevice = (KRFloatLabeledEditText) view.findViewById(R.id.edt_help_bugs_device);
        edtDeviceModel = (KRFloatLabeledEditText) view.findViewById(R.id.edt_help_bugs_device_model);
        edtAndroidVersion = (KRFloatLabeledEditText) view.findViewById(R.id.edt_help_bugs_android_version);
        edtKlassroomVersion = (KRFloatLabeledEditText) view.findViewById(R.id.edt_help_bugs_klassroom_version);
        edtLanguage = (KRFloatLabeledEditText) view.findViewById(R.id.edt_help_bugs_language);
        txtaBugDescription = (KRFloatLabeledTextArea) view.findViewById(R.id.txta_help_bugs_description);
    }

    public void updateUI() {
        // Back only pops the fragment back stack, returning to the previous screen, whereas a
        // successful send dismisses the whole flow.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                ((BaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Enabled explicitly because the shared header may still carry the close state set by the
        // previous screen.
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                onDoneClicked();
            }
        });

        navigationHeaderView.setActionText(R.string.str_btn_done);

        // Only onTextChanged acts, so validation runs on every edit of the description.
        TextWatcher onTextChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // Only the description is watched, because the other fields are disabled and filled by
        // code.
        txtaBugDescription.addTextChangedListener(onTextChange);

        // Disabled so the user cannot change the auto-filled device details.
        edtAndroidVersion.setEnabled(false);
        edtDevice.setEnabled(false);
        edtDeviceModel.setEnabled(false);
        edtKlassroomVersion.setEnabled(false);
        edtLanguage.setEnabled(false);

        setBugsFormValues();

        // Sets the initial Done state, so an empty description starts with Done off.
        checkValid();

    }

    /**
     * Fills only empty fields, so any text a field already holds is kept.
     */
    private void setBugsFormValues() {

        if ( isEmpty(edtAndroidVersion)) {
            edtAndroidVersion.setText(android.os.Build.VERSION.RELEASE);
        }
        if ( isEmpty(edtDevice)) {
            edtDevice.setText(getString(R.string.help_android));
        }
        if ( isEmpty(edtDeviceModel)) {
            edtDeviceModel.setText(AppUtil.getDeviceName());
        }
        if ( isEmpty(edtKlassroomVersion)) {
            edtKlassroomVersion.setText(getAppVersion());
        }
        if ( isEmpty(edtLanguage)) {
            edtLanguage.setText(getLanguage());
        }


    }

    /**
     * True when the field is null or holds no text. The null test inside the second operand keeps
     * getText from being called on null, even though | evaluates both sides.
     */
    private boolean isEmpty(KRFloatLabeledEditText floatLabeledEditText){
        return floatLabeledEditText == null | ( floatLabeledEditText != null && floatLabeledEditText.getText().length() == 0);
    }

    /**
     * Rebuilds a Locale from the language code alone, so the region is dropped. Example: a default
     * of French in Canada becomes a locale with only the language, whose display name is given in
     * the default locale's language.
     */
    private String getLanguage() {
        return new Locale(Locale.getDefault().getLanguage()).getDisplayLanguage();
    }

    private void onDoneClicked() {

        JSONObject json = new JSONObject();
        // Captured once so both callbacks use this activity even if the fragment detaches before
        // the reply, when getActivity() would return null.
        final BaseActivity activity = (BaseActivity) getActivity();
        try {
            // Version, release and model are read again here rather than taken from the form
            // fields; only the bug text comes from user input.
            json.put("klassroom_version", getAppVersion());
            json.put("system_version", android.os.Build.VERSION.RELEASE);
            json.put("model", AppUtil.getDeviceName());
            json.put("bug", txtaBugDescription.getText().toString());
            // The progress dialog opens after every put has succeeded and is closed in both
            // callbacks.
            ProgressDlg.showProcess(activity, null);
            KRClient.getInstance().sendForm("bug", json, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(activity);
                    MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name), activity.getString(R.string.help_succesformbug), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The flow is dismissed only after the user taps the alert's button.
                            NavigationContoller.getInstance().dismiss(navigationName, activity);
                        }
                    });
                }

                @Override
                public void onError(KRException e) {
                    ProgressDlg.closeprocess(activity);
                    MessageDialog.showErrorAlert(activity, e);

                }
            });
        } catch (JSONException e) {
            // Any put failure happens before the progress dialog opens, so nothing is left on
            // screen and the exception is only recorded to Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private void checkValid() {
        // Starts disabled, then enables Done only when TextUtil.isNullOrEmpty rejects the
        // description text.
        navigationHeaderView.setActionButtonEnabled(false);

        if (TextUtil.isNullOrEmpty(txtaBugDescription.getText().toString())) {
            navigationHeaderView.setActionButtonEnabled(false);
        } else {
            navigationHeaderView.setActionButtonEnabled(true);
        }

    }


    private String getAppVersion() {
        // Returned as "0" when the package lookup throws NameNotFoundException.
        String version = "0";

        try {
            BaseActivity activity = (BaseActivity) getActivity();
            // Flags of 0 request the basic package info, which includes versionName.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> arguments) {
        super.onKREvent(event, arguments);
    }
}

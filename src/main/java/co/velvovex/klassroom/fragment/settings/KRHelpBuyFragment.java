/*
 * Collects how many classes and students the user wants to buy for and sends both values as a form
 * named buy_klassroom. Setup reads the navigation name, binds the two fields, and gives the
 * activity-owned navigation header close, Done and back handlers. Both fields share one watcher
 * that re-runs checkValid, so Done stays enabled only while each field has text. A successful send
 * shows a confirmation and, once that is acknowledged, dismisses the flow registered under the
 * navigation name.
 */
package co.velvovex.klassroom.fragment.settings;

import android.content.DialogInterface;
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
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KRHelpBuyFragment extends BaseFragment implements KREventListener {
    private View view;
    private static final String NAVIGATION_NAME = "navigation_name";
    private String navigationName;


    private KRFloatLabeledEditText edtStudentCount, edtClassCount;

    public static KRHelpBuyFragment newInstance(String navigationName) {
        Bundle args = new Bundle();
        args.putString(NAVIGATION_NAME, navigationName);
        KRHelpBuyFragment frag = new KRHelpBuyFragment();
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

        // Inflated without a parent; the fragment manager attaches the returned view.
        view = inflater.inflate(R.layout.fragment_help_buy_class, null);

        initVariable(view);

        return view;
    }

    public void initVariable(View view) {

        Bundle args = getArguments();

        // Without arguments, neither views nor header handlers are set up.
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
        // The header comes from the activity and is shared with the screens before and after this
        // one.
        navigationHeaderView = getActivity().findViewById(R.id.navigationHeaderView);
        edtClassCount = (KRFloatLabeledEditText) view.findViewById(R.id.edtClassCount);
        edtStudentCount = (KRFloatLabeledEditText) view.findViewById(R.id.edtStudentCount);
    }

    public void updateUI() {
        // Back pops one fragment off the back stack, while a successful send dismisses the whole
        // flow.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                ((BaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Re-enabled here because the shared header may have had its close button turned off by
        // the previous screen.
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                onDoneClicked();
            }
        });

        navigationHeaderView.setActionText(R.string.str_btn_done);

        // One watcher serves both fields, so an edit to either one re-checks both.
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

        edtClassCount.addTextChangedListener(onTextChange);
        edtStudentCount.addTextChangedListener(onTextChange);

        // Both fields start empty unless they already hold text, in which case Done starts
        // disabled.
        checkValid();

    }


    private void onDoneClicked() {

        JSONObject json = new JSONObject();
        try {
            // Counts are sent as the raw text typed, not as parsed numbers.
            json.put("classes", edtClassCount.getText().toString());
            json.put("students", edtStudentCount.getText().toString());
            // Progress is shown before the request and closed in both callbacks.
            ProgressDlg.showProcess(getActivity(),null);
            KRClient.getInstance().sendForm("buy_klassroom", json, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(getActivity());
                    // Stops if the fragment was detached while the request ran, so getString and
                    // the dialog are not reached without an activity; the progress close above has
                    // already run.
                    if (getActivity() == null) return;
                    MessageDialog.showAlertMsg(getActivity(),getString(R.string.app_name), getString(R.string.help_succesformclass), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flow is dismissed only after the confirmation button is tapped.
                            NavigationContoller.getInstance().dismiss(navigationName, (BaseActivity) getActivity());
                        }
                    });
                }

                @Override
                public void onError(KRException e) {
                    // Closes progress, then shows the error carried by the exception.
                    ProgressDlg.closeprocess(getActivity());
                    MessageDialog.showErrorAlert(getActivity(),e);

                }
            });
        } catch (JSONException e) {
            // A put failure happens before any dialog opens and is only recorded to Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private void checkValid() {
        navigationHeaderView.setActionButtonEnabled(false);

        // Example: classes "3" with students empty keeps Done disabled; filling both enables it.
        if (TextUtil.isNullOrEmpty(edtStudentCount.getText().toString()) || TextUtil.isNullOrEmpty(edtClassCount.getText().toString())) {
            navigationHeaderView.setActionButtonEnabled(false);
        } else {
            navigationHeaderView.setActionButtonEnabled(true);
        }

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

/*
 * Shows the signed-in user's name and avatar and wires the settings rows to other screens, the
 * privacy page, sign-out and account deletion. onCreateView only binds views. onResume calls
 * updateUI, which, while the user field is null, calls initVariable to load the user through
 * KRClient and comes back to updateUI via _initAfter. Click listeners are set again on every pass
 * through updateUI, and each set replaces the previous one. Sign-out and delete both end the video
 * call before calling the client, and on success they start a fresh entry activity and finish the
 * host.
 */
package co.velvovex.klassroom.fragment.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KREditUserInfoActivity;
import co.velvovex.klassroom.activity.KRListStudentActivity;
import co.velvovex.klassroom.activity.KROnboardingActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.activity.setting.KRAboutActivity;
import co.velvovex.klassroom.activity.setting.KRContactUsActivity;
import co.velvovex.klassroom.activity.setting.KRPreferencesActivity;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionsActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.settings.KRSettingMenuFeatureView;
import co.velvovex.klassroom.views.settings.KRSettingMenuView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class KRSettingFragment extends BaseFragment {
    private CircleImageView imgUser;
    private TextView txtName;

    private LinearLayout llUser;

    private KRSettingMenuView smvMyChildren;
    private KRSettingMenuView smvMySubscriptions;
    private KRSettingMenuView smvPreferences;
    private KRSettingMenuView smvSecurity;
    private KRSettingMenuView smvHelpAssist;
    private KRSettingMenuView smvAbout;

    private FrameLayout settingsBlockSignOut;
    private FrameLayout settingsBlockDelete;

    private KRSettingMenuFeatureView smfvKlassPay, smfvKlassKids, smfvStore, smfvKlassBook;

    /**
     * Cached user model. It stays null until initVariable reads it from KRClient, and updateUI
     * renders nothing while it is null.
     */
    private KRUser user;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public KRSettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, null);

        // Only finds and stores the views here. No listeners exist yet, so the rows do nothing
        // until updateUI runs with a non-null user.
        initUI(view);

        return view;
    }

    /**
     * Reads the user KRClient already holds. If there is none, it connects first and reads it
     * again in the success callback. Either way it ends in updateUI through _initAfter, and
     * updateUI calls back here if the user is still null.
     */
    public void initVariable() {
        user = KRClient.getInstance().getUser();
        if (user == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    user = KRClient.getInstance().getUser();
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        updateUI();
    }

    private void initUI(View view) {
        navigationHeaderView = (KRNavigationHeaderView) view.findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_settings);

        imgUser = (CircleImageView) view.findViewById(R.id.imgUser);
        txtName = (TextView) view.findViewById(R.id.txtName);
        llUser = (LinearLayout) view.findViewById(R.id.llUser);
        smvMyChildren = (KRSettingMenuView) view.findViewById(R.id.smvMyChildren);
        smvMySubscriptions = (KRSettingMenuView) view.findViewById(R.id.smvMySubscriptions);
        smvPreferences = (KRSettingMenuView) view.findViewById(R.id.smvPreferences);
        smvSecurity = (KRSettingMenuView) view.findViewById(R.id.smvSecurity);
        smvHelpAssist = (KRSettingMenuView) view.findViewById(R.id.smvHelpAssist);
        smvAbout = (KRSettingMenuView) view.findViewById(R.id.smvAbout);
        settingsBlockSignOut = (FrameLayout) view.findViewById(R.id.settingsBlockSignOut);
        settingsBlockDelete = (FrameLayout) view.findViewById(R.id.settingsBlockDelete);

        smfvKlassPay = (KRSettingMenuFeatureView) view.findViewById(R.id.smfvKlassPay);
        smfvKlassKids = (KRSettingMenuFeatureView) view.findViewById(R.id.smfvKlassKids);
        smfvStore = (KRSettingMenuFeatureView) view.findViewById(R.id.smfvStore);
        smfvKlassBook = (KRSettingMenuFeatureView) view.findViewById(R.id.smfvKlassBook);
    }

    /**
     * Entry point for rendering. A null user sends control to initVariable, which returns here
     * once a user is available, so the code below always sees a non-null user.
     */
    private void updateUI() {
        if (user == null) {
            initVariable();
            return;
        }

        initUserBlock();

        // Each navigation row starts its screen and plays the same slide-in/slide-out transition
        // on the host activity.
        smvMySubscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), KRSubscriptionsActivity.class);
                getContext().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
            }
        });

        smvMyChildren.setOnClickListener(v ->  {
            Intent intent = new Intent(getContext(), KRListStudentActivity.class);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

        smvHelpAssist.setOnClickListener(v ->  {
            Intent intent = new Intent(getContext(), KRContactUsActivity.class);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

        smvPreferences.setOnClickListener(v ->  {
            Intent intent = new Intent(getContext(), KRPreferencesActivity.class);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

        smvAbout.setOnClickListener(v ->  {
            Intent intent = new Intent(getContext(), KRAboutActivity.class);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

        // First tries to open the privacy URL in an external app. startActivity throws when no app
        // handles ACTION_VIEW for the URI, and the catch then opens the same URL inside
        // WebViewActivity, passing "api_url" and "title" extras.
        smvSecurity.setOnClickListener((v ->  {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.str_klassly_privacy)));
                startActivity(intent);
            } catch (Exception ex) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("api_url", getString(R.string.str_klassly_privacy));
                intent.putExtra("title", getString(R.string.str_setting_security));
                startActivity(intent);
            }
        }));

        // Switching to the book section is delegated to the host. When this fragment sits in any
        // other activity, the click does nothing.
        smfvKlassBook.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity)
                ((HomeActivity) getActivity()).selectKlassBookManually();
        });

        settingsBlockDelete.setOnClickListener(v -> actionDeleteAccount());

        settingsBlockSignOut.setOnClickListener(v -> actionSignOut());


    }

    /**
     * Asks for confirmation before signing out. Only the positive button acts: it ends the call,
     * logs out, and on success replaces the host with the phone registration screen. A logout
     * error shows the exception message and leaves the user on this screen.
     */
    private void actionSignOut() {
        DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The call is terminated before logout starts, so it is ended even if logout later
                // fails.
                KRApplication.getVideoConferenceInstance().terminateCall(null);
                KRClient.getInstance().logout(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        startActivity(new Intent(getActivity(), RegisterPhoneActivity.class));
                        getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                        // Finishing the host removes it from the back stack, so Back from the
                        // registration screen does not return to the signed-in screens.
                        getActivity().finish();
                    }

                    @Override
                    public void onError(KRException e) {
                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), e.getMessage());
                    }
                });
            }
        };

        // Cancel takes no action.
        DialogInterface.OnClickListener negativeOnClickListener = (dialog, which) -> {

        };

        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.str_dialog_title_signout), getContext().getString(R.string.str_dialog_content_signout), positiveOnClickListener, negativeOnClickListener);
    }

    /**
     * Account deletion is gated in three steps: no active subscription, typing the localized
     * delete label, and a final confirmation. Only after all three does it call KRClient.destroy.
     */
    private void actionDeleteAccount() {
        // A non-null result means a subscription is still valid. The OK button then calls
        // performClick on the subscriptions row, which runs the listener set in updateUI and opens
        // the subscriptions screen, and deletion stops there.
        if (KRClient.getInstance().getUser().hasValidSubscription() != null) {
            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.has_valid_subscription), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    smvMySubscriptions.performClick();
                }
            });
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.app_name));

        builder.setMessage(getContext().getString(R.string.str_dialog_deleteaccount_sign));

        // Free-text field for the confirmation word. The hint reuses the dialog message string,
        // and the keyboard is shown for it before the dialog appears.
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getString(R.string.str_dialog_deleteaccount_sign));
        input.requestFocus();
        KeyboardUtil.showKeyboard(getContext(), input);
        builder.setView(input);
        builder.setPositiveButton(R.string.str_label_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The match ignores case but not spaces. If the label is "Delete", typing "delete"
                // passes, while "delete " with a trailing space does not.
                if (input.getText().toString().equalsIgnoreCase(getString(R.string.str_label_delete))) {
                    KeyboardUtil.hideKeyboardImplicit(getContext());
                    MessageDialog.showAlertMsg(getActivity(), getString(R.string.app_name), getString(R.string.really_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KRApplication.getVideoConferenceInstance().terminateCall(null);
                            KRClient.getInstance().destroy(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    // Removes the stored "onboarding" value before sending the
                                    // user to the onboarding screen, then finishes the host so
                                    // Back cannot return.
                                    KRUtils.removeObjectForKey("onboarding");
                                    startActivity(new Intent(getActivity(), KROnboardingActivity.class));
                                    getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(KRException e) {
                                    // On failure the account and session are left as they were,
                                    // and the error is only shown.
                                    MessageDialog.showErrorAlert(getContext(), e);
                                }
                            });
                        }

                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    // On a mismatch, the OK button calls actionDeleteAccount again. That restarts
                    // the whole flow, including the subscription check, with an empty input field.
                    KeyboardUtil.hideKeyboardImplicit(getContext());
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_delete_sign_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            actionDeleteAccount();
                        }
                    });
                }
            }
        });
        // Hides the keyboard before cancelling, because it was shown explicitly when the dialog
        // was built.
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KeyboardUtil.hideKeyboardImplicit(getContext());
                dialog.cancel();
            }
        });

        MessageDialog.showDialog(builder);
    }

    /**
     * Fills the header from the cached user and makes the whole user block open the profile
     * editor.
     */
    private void initUserBlock() {
        txtName.setText(user.getName());
        // Picasso shows img_profile while loading and again if the URL fails to load. fit() needs
        // the target view to be measured, so the image is set only after layout.
        Picasso.with(getActivity()).load(user.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().error(R.drawable.img_profile).fit().centerCrop().into(imgUser);
        llUser.setOnClickListener(v ->  {
            Intent intent = new Intent(getContext(), KREditUserInfoActivity.class);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });
    }

    /**
     * Runs updateUI on every resume. On the first resume this loads the user if needed. On later
     * resumes it reuses the cached user object and re-attaches the listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }
}

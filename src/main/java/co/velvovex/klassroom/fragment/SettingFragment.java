/*
 * Builds the settings screen: the user's name and photo, push and email notification switches, a
 * language spinner, and rows that open the contact email, the terms page, the about, students and
 * edit-user screens, and the sign-out and account-deletion flows. onCreateView calls initUI, which
 * finds the views, attaches the click handlers and ends with refreshUI. refreshUI runs again on
 * every onResume and reloads the screen from the client's current user. Switch and spinner changes
 * go to the server through that user object. When a request fails or the user cancels, the control
 * reverts to a remembered value: oldPush, oldEmail or originalLanguage.
 */
package co.velvovex.klassroom.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRAboutActivity;
import co.velvovex.klassroom.activity.KREditUserInfoActivity;
import co.velvovex.klassroom.activity.KRListStudentActivity;
import co.velvovex.klassroom.activity.KROnboardingActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRUser;
import co.velvovex.klassroom.sdk.util.KRUtils;
import co.velvovex.klassroom.views.KRNavigationHeaderView;
import co.velvovex.klassroom.views.MessageDialog;
import co.velvovex.klassroom.views.ProgressDlg;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no user data of its own; every refresh reads the user from KlassroomClient.getInstance().
 */
public class SettingFragment extends BaseFragment {
    private TextView lblName;
    private ImageView imgUser;

    private Switch switchPush;
    private Switch switchEmail;

    private LinearLayout blockAbout;
    private LinearLayout blockContact;
    private LinearLayout blockDelete;
    private LinearLayout blockTerms;
    private LinearLayout blockSignout;
    private LinearLayout blockUser;
    private LinearLayout blockLanguage;
    private LinearLayout blockStudents;
    private Spinner spnLanguage;

    private TextView txtLanguage;
    /**
     * Last notification values known to be on the server. The switch listeners compare against
     * them so that refreshUI's setChecked sends no request, and the error handlers reset the
     * switches to them.
     */
    private boolean oldPush;
    private boolean oldEmail;

    /**
     * Fixed list of spinner entries; a spinner position is used directly as an index into this
     * list.
     */
    private ArrayList<KRLanguage> languages;
    /**
     * savedLanguage follows the spinner as soon as a new entry is picked, before the user
     * confirms. originalLanguage keeps the entry chosen at the last refresh so a cancelled or
     * failed change can be rolled back.
     */
    private KRLanguage savedLanguage;
    private KRLanguage originalLanguage;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);

        // initUI has to run before the view is returned, because its final refreshUI call needs
        // every view field found there.
        initUI(view);

        return view;
    }

    /**
     * Kept in a field so refreshUI can detach it while it sets the spinner position from code and
     * attach it again afterwards.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    private void initUI(View view) {
        navigationHeaderView = (KRNavigationHeaderView) view.findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_settings);

        switchEmail = (Switch) view.findViewById(R.id.settings_switchEmail);
        switchPush = (Switch) view.findViewById(R.id.settings_switchPush);

        blockAbout = (LinearLayout) view.findViewById(R.id.settings_blockAbout);
        blockContact = (LinearLayout) view.findViewById(R.id.settings_blockContact);
        blockTerms = (LinearLayout) view.findViewById(R.id.settings_blockTerms);
        blockUser = (LinearLayout) view.findViewById(R.id.settings_blockUser);
        blockSignout = (LinearLayout) view.findViewById(R.id.settings_blockSignOut);
        blockDelete = (LinearLayout) view.findViewById(R.id.settings_blockDelete);
        blockStudents = (LinearLayout) view.findViewById(R.id.blockStudents);
        blockLanguage = (LinearLayout) view.findViewById(R.id.settings_blockLanguage);

        lblName = (TextView) view.findViewById(R.id.settings_lblName);
        imgUser = (ImageView) view.findViewById(R.id.settings_imgUser);
        spnLanguage = (Spinner) view.findViewById(R.id.spnLanguage);

        blockContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a send intent with the support address and subject taken from string
                // resources, then wraps it in a chooser so the user picks the mail app.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getContext().getString(R.string.app_email)});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_email_support_subject));
                getActivity().startActivity(Intent.createChooser(intent, getContext().getString(R.string.app_email_support_title)));

            }
        });

        // Opens the terms URL string resource in whatever app handles ACTION_VIEW for it.
        blockTerms.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getContext().getString(R.string.app_tems_url)));
            getContext().startActivity(i);
        });

        blockAbout.setOnClickListener(v -> {
            Intent i = new Intent(getContext(), KRAboutActivity.class);
            getContext().startActivity(i);
        });

        blockStudents.setOnClickListener(v->{
            Intent i =new Intent(getContext(), KRListStudentActivity.class);
            getContext().startActivity(i);
        });

        blockUser.setOnClickListener(v -> {
            Intent i = new Intent(getContext(), KREditUserInfoActivity.class);
            getContext().startActivity(i);
        });

        blockDelete.setOnClickListener(v -> {
            actionDeleteAccount();
        });

        // Asks for confirmation before logging out; the negative button of that dialog does
        // nothing.
        blockSignout.setOnClickListener(v -> {
            MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.str_dialog_title_signout),
                    getContext().getString(R.string.str_dialog_content_signout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KlassroomClient.getInstance().logout(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    // On logout success this activity is replaced by the phone
                                    // registration screen and then finished, so Back does not
                                    // return to settings.
                                    startActivity(new Intent(getActivity(), RegisterPhoneActivity.class));
                                    getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(KRException e) {
                                    MessageDialog.showAlertMsg(getActivity(),
                                            getString(R.string.str_title_error),
                                            e.getMessage());
                                }
                            });
                        }
                    }, (dialog, which) -> {

                    });
        });

        // The order here sets the spinner positions; refreshUI falls back to index 0 (English) for
        // any other locale.
        languages = new ArrayList<>();
        languages.add(KRLanguage.language("en"));
        languages.add(KRLanguage.language("fr"));
        languages.add(KRLanguage.language("es"));

        ArrayAdapter<KRLanguage> adapter = new ArrayAdapter<KRLanguage>(getContext(), android.R.layout.simple_spinner_dropdown_item, languages);
        spnLanguage.setAdapter(adapter);
        onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Compares by reference. This works because refreshUI always stores the list's own
                // object in savedLanguage. Example: with French at index 1 already saved,
                // selecting index 1 again returns early; selecting index 2 stores Spanish and
                // opens the confirmation prompt.
                if (savedLanguage != languages.get(i)) {
                    savedLanguage = languages.get(i);
                } else {
                    return;
                }
                MessageDialog.showAlertMsg(getActivity(),
                        getString(R.string.app_name),
                        getContext().getString(R.string.change_language_to, savedLanguage.getName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The culture is sent to the server first. Only on success is the
                                // new locale stored locally through localeManager.
                                KlassroomClient.getInstance().getUser().setCulture(savedLanguage.getId(),
                                        new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                KRApplication.localeManager.setNewLocale(getContext(), savedLanguage.getId());

                                                MessageDialog.showAlertMsg(getActivity(),
                                                        getString(R.string.app_name),
                                                        getString(R.string.the_app_will_stop), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Shows a progress dialog, then a Timer thread calls
                                                                // System.exit(0) 2000 ms after the tap and ends the
                                                                // whole process.
                                                                ProgressDlg.showProcess(getContext(), getString(R.string.stop_klassroom));
                                                                Timer timer = new Timer();
                                                                TimerTask task = new TimerTask() {
                                                                    @Override
                                                                    public void run() {
                                                                        System.exit(0);
                                                                    }
                                                                };

                                                                timer.schedule(task, 2000);
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onError(KRException e) {
                                                // A server error restores the previous entry.
                                                // refreshUI re-selects it with the listener
                                                // detached, so the rollback does not raise another
                                                // prompt.
                                                savedLanguage = originalLanguage;
                                                refreshUI();
                                                MessageDialog.showErrorAlert(getContext(), e);
                                            }
                                        });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the prompt rolls the spinner back in the same way as
                                // a server error.
                                savedLanguage = originalLanguage;
                                refreshUI();
                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                savedLanguage = originalLanguage;
            }
        };

        refreshUI();
    }


    public void refreshUI() {
        // Derives the selection from the device locale rather than from the server. When indexOf
        // finds no match it returns -1, and Math.max turns that into 0. Example: a "de" locale
        // ends up showing English.
        savedLanguage = KRLanguage.language(Locale.getDefault().getLanguage());
        int languageIndex = Math.max(0, languages.indexOf(savedLanguage));
        // Re-reads the entry from the list so savedLanguage is the same object the selection
        // listener compares by reference.
        savedLanguage = languages.get(languageIndex);
        originalLanguage = savedLanguage;
        // Without detaching, setSelection could call onItemSelected and prompt the user about a
        // change they never made.
        spnLanguage.setOnItemSelectedListener(null);
        spnLanguage.setSelection(languageIndex);
        spnLanguage.setOnItemSelectedListener(onItemSelectedListener);

        KRUser user = KlassroomClient.getInstance().getUser();
        lblName.setText(user.getName());
        // Loads the thumbnail scaled to fill and center-cropped into imgUser. img_profile is shown
        // while it loads and if the load fails.
        Picasso.with(getActivity())
                .load(user.getThumbImageUrl())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .error(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .into(imgUser);

        // The listener is attached before setChecked. Because the value set equals oldPush, the
        // callback sees no difference and sends nothing. Each refresh replaces the previous
        // listener.
        oldPush = user.isNotifPush();
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked != oldPush) changePush(checked);
            }
        });
        switchPush.setChecked(oldPush);

        // Same pattern as push: the remembered value is set first, so the setChecked below
        // triggers no request.
        oldEmail = user.isNotifEmail();
        switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked != oldEmail) changeEmail(checked);
            }
        });
        switchEmail.setChecked(oldEmail);
    }

    /**
     * oldPush changes only on success. On error, setChecked(oldPush) fires the listener with a
     * value equal to oldPush, so the rollback sends no second request.
     */
    private void changePush(final boolean value) {
        KlassroomClient.getInstance().getUser().setNotifPush(value, new KRApiHandler() {
            @Override
            public void onSuccess() {
                oldPush = value;
            }

            @Override
            public void onError(KRException e) {
                switchPush.setChecked(oldPush);
                MessageDialog.showAlertMsg(getActivity(),
                        getString(R.string.str_title_error),
                        e.getMessage());
            }
        });
    }

    /**
     * Mirrors changePush for the email switch, using oldEmail.
     */
    private void changeEmail(final boolean value) {
        KlassroomClient.getInstance().getUser().setNotifEmail(value, new KRApiHandler() {
            @Override
            public void onSuccess() {
                oldEmail = value;
            }

            @Override
            public void onError(KRException e) {
                switchEmail.setChecked(oldEmail);
                MessageDialog.showAlertMsg(getActivity(),
                        getString(R.string.str_title_error),
                        e.getMessage());
            }
        });
    }

    /**
     * Deletion is refused while hasValidSubscription returns a non-null platform name. Otherwise
     * the user must type the delete label and then confirm a second time.
     */
    public void actionDeleteAccount() {

        if(KlassroomClient.getInstance().getUser().hasValidSubscription() != null){
            //you cannot delete yuor account with valid sub,
            // please cancel first in store
            String store="";

            // A value other than "web", "ios" or "android" leaves store empty, so only the generic
            // message and a trailing space are shown.
            switch (KlassroomClient.getInstance().getUser().hasValidSubscription()){
                case "web":
                    store=getString(R.string.has_valid_subscription_web);
                    break;
                case "ios":
                    store=getString(R.string.has_valid_subscription_ios);
                    break;
                case "android":
                    store=getString(R.string.has_valid_subscription_android);
                    break;
            }

            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.has_valid_subscription)+" "+store);
        } else{
            // The dialog holds one plain-text EditText into which the user must type the delete
            // label.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.app_name));
            builder.setMessage(getContext().getString(R.string.str_dialog_deleteaccount_sign));

// Set up the input
            final EditText input = new EditText(getContext());
// Specify the type of input expected: plain text
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton(R.string.str_label_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The comparison ignores case, so any capitalisation of the label passes, but
                    // the text is not trimmed, so extra spaces make it fail.
                    if (input.getText().toString().equalsIgnoreCase(getString(R.string.str_label_delete))) {
                        MessageDialog.showAlertMsg(getActivity(),
                                getString(R.string.app_name),
                                getString(R.string.really_delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // On success this removes the stored "onboarding" value,
                                        // opens KROnboardingActivity and finishes the current
                                        // activity. On failure it only shows the error.
                                        KlassroomClient.getInstance().destroy(new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                KRUtils.removeObjectForKey("onboarding");
                                                startActivity(new Intent(getActivity(), KROnboardingActivity.class));
                                                getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                                                getActivity().finish();

                                            }

                                            @Override
                                            public void onError(KRException e) {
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
                        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name),
                                getContext().getString(R.string.str_dialog_delete_sign_error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a wrong entry, dismissing the error restarts the
                                        // whole flow, including the subscription check.
                                        actionDeleteAccount();
                                    }
                                });
                    }
                }
            });

            builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // The builder is handed to MessageDialog.showDialog to be displayed.
            MessageDialog.showDialog(builder);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the user and the device locale each time the fragment becomes visible again, so
        // values changed while away are shown.
        refreshUI();
    }
}

/*
 * Shows the client's user preferences and lets the user change them: language, a do-not-disturb
 * summary, push and email notifications, and a sandbox switch. onCreate binds the views, then
 * initVariable gets the user from KRClient, connecting first if there is none, before updateUI
 * wires the listeners and refreshUI fills the rows from the user. Each switch keeps a cached
 * value. A change that differs from it is sent to the server. Success moves the cache, and an
 * error resets the switch to it. A language change needs confirmation, updates the server and the
 * locale, and then ends the process.
 */
package co.velvovex.klassroom.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRDoNotDisturbActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.settings.KRSettingMenuView;
import co.velvovex.klassroom.views.switches.KRLabeledSwitchView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class KRPreferencesActivity extends BaseActivity {

    private KRSettingMenuView smvLanguage;
    private KRSettingMenuView smvDoNotDisturb;
    private KRLabeledSwitchView lsvPushNotif;
    private KRLabeledSwitchView lsvEmailNotif;
    private KRLabeledSwitchView lsvSandbox;

    /**
     * The last value loaded from the user or confirmed by a successful request. A switch callback
     * with this same value sends nothing, and a failed request puts the switch back to it.
     */
    private boolean oldEmail, oldPush, oldSandbox;
    private KRUser user;

    /**
     * originalLanguage is the language that refreshUI resolves from the device locale, and
     * savedLanguage is the spinner's current choice. Both always point at entries of languages, so
     * comparing them by reference is enough.
     */
    private KRLanguage originalLanguage, savedLanguage;
    private Spinner spnLanguage;
    private ArrayList<KRLanguage> languages;
    /**
     * Kept in a field so that refreshUI can detach it and attach it again around its own
     * setSelection call.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        KeyboardUtil.hideKeyboard(getWindow());
        setContentView(R.layout.activity_preferences);
        // initUI must run first, because initVariable can reach updateUI at once and that uses
        // every view field.
        initUI();
        initVariable();
    }

    /**
     * With a cached user, updateUI runs at once. Otherwise the client connects, and only its
     * onSuccess reads the user again and continues.
     */
    public void initVariable() {
        user = KRClient.getInstance().getUser();
        if(user == null){
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    user = KRClient.getInstance().getUser();
                    _initAfter();
                }
            });
        }else{
            _initAfter();
        }
    }
    private void _initAfter(){
        updateUI();
    }

    /**
     * Only looks up the views. navigationHeaderView is a field declared outside this class.
     */
    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        smvLanguage = findViewById(R.id.smvLanguage);
        smvDoNotDisturb = findViewById(R.id.smvDoNotDisturb);
        lsvPushNotif = findViewById(R.id.lsvPushNotif);
        lsvEmailNotif = findViewById(R.id.lsvEmailNotif);
        lsvSandbox = findViewById(R.id.lsvSandbox);
        spnLanguage = findViewById(R.id.spnLanguage);
    }

    /**
     * Wires the listeners and builds the language list, then calls refreshUI to load the values. A
     * null user in refreshUI sends control back through initVariable, so this can run again.
     */
    private void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_setting_preferences);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRPreferencesActivity.this);
            }
        });

        smvDoNotDisturb.setOnClickListener(view -> {
            Intent intent = new Intent(KRPreferencesActivity.this, KRDoNotDisturbActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

        // isChecked equal to oldPush means the switch already matches the known state, so no
        // request is sent.
        lsvPushNotif.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked !=oldPush){
                    changePush(isChecked);
                }
            }
        });

        lsvSandbox.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked != oldSandbox){
                    changeSandbox(isChecked);
                }
            }
        });

        lsvEmailNotif.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked != oldEmail){
                    changeEmail(isChecked);
                }
            }
        });

        // Tapping the row opens the hidden spinner's dropdown, and the selection is handled by
        // onItemSelectedListener.
        smvLanguage.setOnClickListener(view -> spnLanguage.performClick());

        // The list order fixes the spinner positions: en 0, fr 1, es 2, ru 3. Index 0 is also the
        // fallback in refreshUI.
        languages = new ArrayList<>();
        languages.add(KRLanguage.language("en"));
        languages.add(KRLanguage.language("fr"));
        languages.add(KRLanguage.language("es"));
        languages.add(KRLanguage.language("ru"));

        ArrayAdapter<KRLanguage> languagesAdapter = new ArrayAdapter<KRLanguage>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        spnLanguage.setAdapter(languagesAdapter);


        // Built here but attached only in refreshUI, after the initial selection has been set.
        onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, with savedLanguage at English (position 0) and a pick at position
                // 2, Spanish differs, so it becomes savedLanguage and the confirmation dialog
                // opens. Picking the current entry again does nothing.
                if(savedLanguage != languages.get(position)) {
                    savedLanguage = languages.get(position);
                    smvLanguage.setTxtCount(savedLanguage.getName());
                    // The first click listener carries out the change, and the second restores
                    // originalLanguage in both the field and the spinner.
                    MessageDialog.showAlertMsg(KRPreferencesActivity.this, getString(R.string.app_name),
                            getString(R.string.change_language_to, savedLanguage.getName()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Ends the video call before the culture is changed.
                                    KRApplication.getVideoConferenceInstance().terminateCall(null);
                                    // Reads the user from the client again instead of using the
                                    // cached user field.
                                    KRClient.getInstance().getUser().setCulture(savedLanguage.getId(), new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            // The new locale is stored before the user is told
                                            // that the app will stop.
                                            KRApplication.localeManager.setNewLocale(KRPreferencesActivity.this, savedLanguage.getId());
                                            MessageDialog.showAlertMsg(KRPreferencesActivity.this,
                                                    getString(R.string.app_name), getString(R.string.the_app_will_stop), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            ProgressDlg.showProcess(KRPreferencesActivity.this, getString(R.string.stop_klassroom));
                                                            // The Timer fires once after 2000 ms on its own
                                                            // thread, while the progress dialog stays on screen.
                                                            // System.exit then ends the whole process.
                                                            Timer timer = new Timer();
                                                            timer.schedule(new TimerTask() {
                                                                @Override
                                                                public void run() {
                                                                    System.exit(0);
                                                                }
                                                            }, 2000);
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onError(KRException exception) {
                                            // savedLanguage is reset before setSelection. If the
                                            // spinner reports that selection back, the reference
                                            // check finds the two equal and no new dialog opens.
                                            savedLanguage = originalLanguage;
                                            spnLanguage.setSelection(languages.indexOf(savedLanguage));
                                            smvLanguage.setTxtCount(savedLanguage.getName());
                                            MessageDialog.showErrorAlert(KRPreferencesActivity.this, exception);
                                        }
                                    });
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    savedLanguage = originalLanguage;
                                    spnLanguage.setSelection(languages.indexOf(savedLanguage));
                                    smvLanguage.setTxtCount(savedLanguage.getName());
                                }
                            });
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected is treated as a return to the device language.
                savedLanguage = originalLanguage;
            }
        };

        refreshUI();
    }

    /**
     * Called from updateUI and from onResume. It sets the rows and the cached values, but the
     * listeners stay as updateUI wired them.
     */
    public void refreshUI(){
        // The sandbox row is shown only when the client is in sandbox mode.
        lsvSandbox.setVisibility(KRClient.getInstance().getSandbox() ? View.VISIBLE : View.GONE);

        // Both fields start as the same object. The reverts on cancel and on error go back to
        // originalLanguage. A device language that is not one of the four in the list falls back
        // to the first entry.
        int languageIndex = Math.max(0, languages.indexOf(KRLanguage.language(Locale.getDefault().getLanguage())));
        originalLanguage = savedLanguage = languages.get(languageIndex);
        // The listener is detached so that this programmatic selection cannot open the
        // change-language dialog. savedLanguage already equals the new entry, which also stops a
        // delayed callback.
        spnLanguage.setOnItemSelectedListener(null);
        spnLanguage.setSelection(languageIndex);
        spnLanguage.setOnItemSelectedListener(onItemSelectedListener);
        smvLanguage.setTxtCount(savedLanguage.getName());

        // Without a user, initVariable is tried again instead of filling the rows.
        if(user == null) {
            initVariable();
        }else {
            // Summary cases: both weekends and a schedule give the custom label. A schedule alone
            // gives a from–to range in 24-hour form, weekends alone give the weekends label, and
            // neither gives none.
            if (user.isDndWE() && user.isDndScheduled()) {
                smvDoNotDisturb.setTxtCount(getString(R.string.lbl_custom));
            } else {
                if (user.isDndScheduled()) {
                    String fromTime = DateUtil.convertTimeToString24H(this, user.getDndStart());
                    String toTime = DateUtil.convertTimeToString24H(this, user.getDndEnd());
                    smvDoNotDisturb.setTxtCount(getString(R.string.str_from_to, fromTime, toTime));
                } else {
                    if (user.isDndWE()) {
                        smvDoNotDisturb.setTxtCount(getString(R.string.do_not_disturb_weekends));
                    } else {
                        smvDoNotDisturb.setTxtCount(getString(R.string.none));
                    }
                }
            }

            // The cache is set before the switch, so any callback from setSwitchChecked sees an
            // equal value and sends nothing.
            oldPush = user.isNotifPush();
            lsvPushNotif.setSwitchChecked(oldPush);

            // The switch is the inverse of the hideDemo property. A missing property counts as
            // false, so the switch shows on.
            oldSandbox = (!user.getProperties().optBoolean("hideDemo", false));
            lsvSandbox.setSwitchChecked(oldSandbox);

            oldEmail = user.isNotifEmail();
            lsvEmailNotif.setSwitchChecked(oldEmail);
        }
    }

    /**
     * Stores hideDemo as the inverse of the switch, so turning it on writes false. Success raises
     * klass_open through the client.
     */
    private void changeSandbox(boolean isChecked) {
        // The dialog has an empty message and is closed in both callbacks.
        ProgressDlg.showProcess(KRPreferencesActivity.this, "");
        KRClient.getInstance().getUser().setProperty("hideDemo", !isChecked, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRPreferencesActivity.this);
                oldSandbox = isChecked;
                KRClient.getInstance().triggerEvent(KREvent.klass_open);
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRPreferencesActivity.this);
                // Turning the switch back to the old value makes its listener see equality, so no
                // second request follows.
                lsvSandbox.setSwitchChecked(oldSandbox);
                MessageDialog.showAlertMsg(KRPreferencesActivity.this, getString(R.string.str_title_error), exception.getMessage());
            }
        });
    }
    /**
     * Same flow as changeSandbox, but for the push notification flag, with no event raised on
     * success.
     */
    private void changePush(boolean isChecked) {
        ProgressDlg.showProcess(KRPreferencesActivity.this, "");
        KRClient.getInstance().getUser().setNotifPush(isChecked, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRPreferencesActivity.this);
                oldPush = isChecked;
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRPreferencesActivity.this);
                lsvPushNotif.setSwitchChecked(oldPush);
                MessageDialog.showAlertMsg(KRPreferencesActivity.this, getString(R.string.str_title_error), exception.getMessage());
            }
        });
    }
    /**
     * Same flow for the email notification flag. oldEmail moves only after the server accepts the
     * change.
     */
    private void changeEmail(boolean isChecked) {
        ProgressDlg.showProcess(KRPreferencesActivity.this, "");
        KRClient.getInstance().getUser().setNotifEmail(isChecked, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRPreferencesActivity.this);
                oldEmail = isChecked;
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRPreferencesActivity.this);
                lsvEmailNotif.setSwitchChecked(oldEmail);
                MessageDialog.showAlertMsg(KRPreferencesActivity.this, getString(R.string.str_title_error), exception.getMessage());
            }
        });

    }

    /**
     * Runs only after a user has been loaded. It reads the client's current user again and reloads
     * the rows, so on a first start with a cached user the refresh from updateUI runs a second
     * time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(user != null) {
            user = KRClient.getInstance().getUser();
            refreshUI();
        }
    }
}

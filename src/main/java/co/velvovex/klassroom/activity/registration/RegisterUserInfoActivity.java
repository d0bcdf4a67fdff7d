/*
 * Runs one step of a multi-step sign-up: it collects first and last name, email, password, post
 * language, a "how did you hear about us" source and a newsletter opt-in, then forwards them to
 * RegisterUserPhotoActivity. The form is prefilled from the current KRClient user when there is
 * one, otherwise the language is guessed from the system locale. Every text edit and spinner
 * choice reruns checkNextValid, which enables the header's Next action only when the inputs are
 * complete. Values that arrived in the launching intent, such as phone, code and country, are
 * passed on to the next step, or back to VerifyCodeActivity when the user goes back.
 */
package co.velvovex.klassroom.activity.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.edit_text.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class RegisterUserInfoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private boolean user_already_exists;

    private EditText edtFirstName, edtLastName, edtEmail, edtPassword;

    private FloatLabeledEditText edtOtherContainer;

    private EditText edtOther;

    private KRLanguage mLanguage;

    private Spinner spnLanguage;

    private Spinner spnSource;

    private TextView txtSpinnerHint;

    private CheckBox cbEmail;

    private ConstraintLayout clSource;

    private FloatLabeledEditText floatPassword;

    /**
     * Verification code and phone taken from the launching intent and forwarded unchanged to the
     * next or previous screen.
     */
    private String code, phone;

    // user info
    private String strFirstName, strLastName, strEmail, strPassword, strSource;

    private String strPhoneNumber;

    private Country country;

    /**
     * Position chosen in the source spinner; 0 is the hint row, so 0 means no real choice has been
     * made yet.
     */
    private int sourceChoosed = 0;

    private KRHelpQuestionsAdapter optionsAdapter;

    private ArrayList<String> sources = new ArrayList<>();

    /**
     * Constant order must match the spinner rows, because ordinals are used as list indexes and
     * the listener's hard-coded case 6 is other.
     */
    private enum SourceChoices {
        hint(R.string.poll_hear_about_us_hint),
        teacher(R.string.poll_hear_about_us_teacher),
        parent(R.string.poll_hear_about_us_parent),
        school(R.string.poll_hear_about_us_school),
        social_network(R.string.poll_hear_about_us_social),
        search_engine(R.string.poll_hear_about_us_search),
        other(R.string.poll_hear_about_us_other);

        private String stringValue;

        SourceChoices(int stringId) {
            // Display text is resolved through the KRClient application once, when the enum class
            // is first used, not per activity.
            this.stringValue = KRClient.getInstance().getApplication().getString(stringId);
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    private boolean isNewUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before calling super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_info);
        initVariable();
        initUI();
        // Runs after initUI so the Next action starts in the right enabled state before any input
        // arrives.
        checkNextValid();
    }

    public void initVariable() {
        strFirstName = "";
        strLastName = "";
        strEmail = "";
        strPassword = "";
        strPassword = "";
        strSource = "";

        // An existing user prefills the form and keeps isNewUser false, which is forwarded to the
        // next step.
        KRUser currentUser = KRClient.getInstance().getUser();
        if (currentUser != null) {
            strFirstName = currentUser.getFirstName();
            strLastName = currentUser.getLastName();
            strEmail = currentUser.getEmail();
            mLanguage = KRLanguage.language(currentUser.getPostLanguage());
            strSource = currentUser.getSource();

            isNewUser = false;
        } else {
            isNewUser = true;

            LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            // Takes the first two characters of the locale tag list, e.g. "en-US,fr-FR" gives
            // "en", and looks up the matching language.
            String lang_iso = locales.toLanguageTags().substring(0,2);
            mLanguage = KRLanguage.language(lang_iso);
        }

        code = getIntent().getStringExtra("code");
        phone = getIntent().getStringExtra("phone");

        strPhoneNumber = getIntent().getStringExtra("phone_number");

        // Replaces the blank default set above with whatever password the previous screen sent,
        // which may be null.
        strPassword = getIntent().getStringExtra("password");

        country = getIntent().getParcelableExtra("country");
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_guide_join_position);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        navigationHeaderView.setSubTitle(getString(R.string.str_step, 3, 4), false);
        navigationHeaderView.setTitleTopMargin(8);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkNextValid();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the free-text answer into strSource only while "other" is selected and
                // the text is non-blank; clearing the field keeps the last non-blank value, but
                // checkNextValid still blocks Next.
                if (sourceChoosed == SourceChoices.other.ordinal() && !edtOther.getText().toString().trim().isEmpty()) {
                    strSource = edtOther.getText().toString().trim();
                }
            }
        };

        edtFirstName = findViewById(R.id.edt_userinfo_firstname);
        edtLastName = findViewById(R.id.edt_userinfo_lastname);
        edtEmail = findViewById(R.id.edt_userinfo_email);
        edtPassword = findViewById(R.id.edt_userinfo_password);
        floatPassword = findViewById(R.id.floatPassword);
        edtOtherContainer = findViewById(R.id.edtOtherContainer);
        edtOther = findViewById(R.id.edtOther);

        edtFirstName.addTextChangedListener(textWatcher);
        edtLastName.addTextChangedListener(textWatcher);
        edtEmail.addTextChangedListener(textWatcher);
        edtPassword.addTextChangedListener(textWatcher);
        edtOther.addTextChangedListener(textWatcher);

        spnLanguage = findViewById(R.id.edtUser_language);
        spnSource = findViewById(R.id.spnSource);
        clSource = findViewById(R.id.clSource);
        txtSpinnerHint = findViewById(R.id.txtSpinnerHint);

        cbEmail = findViewById(R.id.cbEmail);

        cbEmail.setChecked(true);

        edtEmail.setText(strEmail);
        edtFirstName.setText(strFirstName);
        edtLastName.setText(strLastName);

        // A user who already has a password does not need one here, so the field is hidden and its
        // hint marks it optional; otherwise the asterisk marks it as required.
        if (KRClient.getInstance().getUser() != null && KRClient.getInstance().getUser().isHasPassword()) {
            edtPassword.setHint(getString(R.string.str_label_password) + " " + getString(R.string.str_label_optional));
            floatPassword.setVisibility(View.GONE);
        } else {
            edtPassword.setHint(getString(R.string.str_label_password) + "*");
        }

        navigationHeaderView.setActionListener(this::register);
        navigationHeaderView.setActionText(R.string.str_label_next);

        // Copies the language list so the hint entry can be inserted at position 0 without
        // touching the shared list.
        final List<KRLanguage> languages = new ArrayList<>(KRLanguage.languages());
        final KRLanguage hintLanguage = new KRLanguage(null, getString(R.string.str_select_language));
        languages.add(0, hintLanguage);

        final ArrayAdapter<KRLanguage> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languages);

        spnLanguage.setAdapter(adapter);
        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the hint entry, so selecting it clears the language and disables
                // Next.
                mLanguage = (i > 0) ? languages.get(i) : null;
                checkNextValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        if (mLanguage != null) {
            // Relies on KRLanguage equality to find the preselected language among the copied list
            // entries.
            spnLanguage.setSelection(languages.indexOf(mLanguage));
        }

        // The source question is only asked when no source is known yet, for example for a new
        // user.
        if (strSource == null || strSource.isEmpty()) {
            initSpinner();
        }

        checkNextValid();
    }

    private void initSpinner() {
        clSource.setVisibility(View.VISIBLE);

        // Each insert index equals the ordinal, and the list starts empty and is filled in
        // ascending order, so this acts as a plain append.
        sources.add(SourceChoices.hint.ordinal(), SourceChoices.hint.getStringValue());
        sources.add(SourceChoices.teacher.ordinal(), SourceChoices.teacher.getStringValue());
        sources.add(SourceChoices.parent.ordinal(), SourceChoices.parent.getStringValue());
        sources.add(SourceChoices.school.ordinal(), SourceChoices.school.getStringValue());
        sources.add(SourceChoices.social_network.ordinal(), SourceChoices.social_network.getStringValue());
        sources.add(SourceChoices.search_engine.ordinal(), SourceChoices.search_engine.getStringValue());
        sources.add(SourceChoices.other.ordinal(), SourceChoices.other.getStringValue());

        optionsAdapter = new KRHelpQuestionsAdapter<>(this, sources);
        spnSource.setAdapter(optionsAdapter);

        spnSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        edtOtherContainer.setVisibility(View.GONE);
                        break;
                    case 6:
                        edtOtherContainer.setVisibility(View.VISIBLE);
                        edtOther.requestFocus();
                        if (!edtOther.getText().toString().trim().isEmpty()) {
                            strSource = edtOther.getText().toString().trim();
                        }
                        // Once a real answer is picked, the hint row is disabled in the adapter so
                        // it cannot be chosen again.
                        optionsAdapter.setDisabledItem(0);
                        break;
                    default:
                        edtOtherContainer.setVisibility(View.GONE);
                        optionsAdapter.setDisabledItem(0);
                        // Stores the enum constant's name, e.g. "teacher", not the translated
                        // display text shown in the spinner.
                        strSource = SourceChoices.values()[i].toString();
                        break;

                }
                // Recorded after the switch so the text watcher and checkNextValid see the new
                // position.
                sourceChoosed = i;

                checkNextValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                checkNextValid();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void register() {
        // The length rule applies only to a non-empty password, judged after trimming; e.g. "abc"
        // or a run of spaces is rejected, while an empty field is allowed for users who already
        // have a password.
        if (!TextUtil.isNullOrEmpty(edtPassword.getText().toString())
                && edtPassword.getText().toString().trim().length() < 8) {
//          Password length should be at least 8
            MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_password_error)));
            return;
        }

        Intent i = new Intent(this, RegisterUserPhotoActivity.class);
        i.putExtra("country_code", country.getDialCode());
        i.putExtra("phone_number", strPhoneNumber);
        i.putExtra("phone", phone);
        i.putExtra("code", code);
        i.putExtra("country", country);
        i.putExtra("first_name", edtFirstName.getText().toString().trim());
        i.putExtra("last_name", edtLastName.getText().toString().trim());
        // mLanguage is non-null here because checkNextValid enables this action only when a
        // language is set.
        i.putExtra("language", mLanguage.getId());
        i.putExtra("email", edtEmail.getText().toString().trim());
        i.putExtra("password", edtPassword.getText().toString().trim());
        i.putExtra("news_email", cbEmail.isChecked());
        i.putExtra("source", strSource);
        i.putExtra("isNewUser", isNewUser);

        startActivity(i);
        // Finishing this screen keeps it off the back stack; going back is handled by goBack,
        // which restarts the verify step.
        finish();
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    private void goBack() {
        Intent i = new Intent(this, VerifyCodeActivity.class);
        i.putExtra("country_code", country.getDialCode());
        // Forwards the value in phone under both the "phone_number" and "phone" keys.
        i.putExtra("phone_number", phone);
        i.putExtra("phone", phone);
        i.putExtra("country", country);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    /**
     * Asks for confirmation before leaving; Yes closes this screen with the backward slide, No
     * only cancels the dialog.
     */
    public void showAlertDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.str_guide_exit));

        builder.setPositiveButton(getString(R.string.str_label_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.str_label_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        MessageDialog.showDialog(builder);
    }

    public boolean checkNextValid() {
        // First pass: a language, non-blank first and last names and email, a valid email address,
        // and either a typed password or an existing user who already has one.
        boolean res = mLanguage != null && !edtEmail.getText().toString().trim().isEmpty() &&
                !edtLastName.getText().toString().trim().isEmpty() &&
                !edtFirstName.getText().toString().trim().isEmpty() &&
                (
                        (KRClient.getInstance().getUser() != null && KRClient.getInstance().getUser().isHasPassword()) ||
                        (!edtPassword.getText().toString().trim().isEmpty())
                ) && AppUtil.isValidEmail(edtEmail.getText());

        // Second pass on the source: something must be known or chosen, and if "other" is chosen
        // its text must be non-blank. E.g. picking "other" with an empty field gives sourceChoosed
        // 6, which passes the first test but fails the second, so Next stays disabled.
        if (res && (
                    (strSource != null && !strSource.isEmpty()) ||
                    (sourceChoosed != 0)
            ) && (
                    ( sourceChoosed == SourceChoices.other.ordinal()
                            && !edtOther.getText().toString().trim().isEmpty()) ||
                    ( sourceChoosed != SourceChoices.other.ordinal() )
            )
        ) {
            res = true;
        } else {
            res = false;
        }

        // Besides returning the result, this toggles the header's Next button, so every caller
        // also updates the UI.
        navigationHeaderView.setActionButtonEnabled(res);
        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which reports back through the two callbacks below;
        // both are empty, so results have no effect here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {

    }
}

/*
 * Runs the first of four registration steps: it collects a phone number and acceptance of two
 * agreements, then asks the server to send a verification code. The country starts as US and is
 * replaced by the code the server reports or by the one picked in CountryListActivity. Its dial
 * code is shown beside the field, and its region code is passed to the parser. checkNextValid
 * enables Next only while both boxes are checked and the field is not blank. goNextPage normalises
 * and validates the number, asks the user to confirm it, calls KRUser.verifyPhone and, on success,
 * opens VerifyCodeActivity with the number and country as extras.
 */
package co.velvovex.klassroom.activity.registration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.CountryListActivity;
import co.velvovex.klassroom.activity.TermsActivity;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {
    /**
     * Pattern.matches needs the whole string to match: "+225" followed by exactly 10 or exactly 8
     * digits. For example "+22512345678" (8 digits) passes and "+2251234567" (7 digits) fails.
     */
    private static final String IVORY_COST_REGEX = "(\\+225)(([0-9]{10})|([0-9]{8}))";
    /**
     * Whole-string match of "+241" followed by 6 to 10 digits.
     */
    private static final String GABON_REGEX = "(\\+241)([0-9]{6,10})";
    /**
     * Never null after initVariable runs. setCountry replaces it, and it is sent to
     * CountryListActivity and VerifyCodeActivity.
     */
    Country country;
    private TextView txtCountryCode, txtCountryName, txtTerm, txtGDPR;
    private EditText edtPhoneNum;
    private CheckBox chkTerm, chkGDPR;
    /**
     * Set true only while setEditText rewrites the field.
     */
    private boolean isUpdatingText = false;
    private TextWatcher editTextWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_phone);

        KRUtils.setFlagForKey("inside", false);

        // initUI must run first because setCountry, reached from initVariable, writes to the views
        // that initUI looks up.
        initUI();
        initVariable();

        // Sets the Next button from the starting checkbox and field state before any listener has
        // fired.
        checkNextValid();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initVariable() {
        // The US default makes country non-null before the asynchronous lookup returns, so
        // setCountry and goNextPage have a country to use.
        setCountry(Country.loadCountryByCode("US"));

        // Only the success case replaces the country. If the reported code maps to no Country, the
        // US default or the user's choice stays.
        KRClient.getInstance().country(new KRApiHandler<String>() {
            @Override
            public void onSuccess(String countryCode) {
                Country newCountry = Country.loadCountryByCode(countryCode);
                if (newCountry != null) {
                    setCountry(newCountry);
                }
            }
        });

        SpannableString termContent = new SpannableString(getString(
                R.string.str_registerphone_term, getString(R.string.str_registerphone_term_link)));
        String underLineString = getString(R.string.str_registerphone_term_link);
        // Relies on the link text appearing inside the formatted sentence, so the span covers
        // exactly that text.
        int start = termContent.toString().indexOf(underLineString);
        termContent.setSpan(new UnderlineSpan(), start,
                start + underLineString.length(), 0);
        termContent.setSpan(
                new ForegroundColorSpan(Constants.COLOR_PRIMARY),
                start, start + underLineString.length(), 0);
        txtTerm.setText(termContent);

        SpannableString termGDPR = new SpannableString(getString(
                R.string.terms_gdpr, getString(R.string.terms_gdpr_title)));
        // Same lookup as for the terms text. The underline and colour cover only the title inside
        // the sentence.
        start = termGDPR.toString().indexOf(getString(R.string.terms_gdpr_title));
        termGDPR.setSpan(new UnderlineSpan(), start,
                start + getString(R.string.terms_gdpr_title).length(), 0);
        termGDPR.setSpan(
                new ForegroundColorSpan(Constants.COLOR_PRIMARY),
                start,
                start + getString(R.string.terms_gdpr_title).length(), 0);
        txtGDPR.setText(termGDPR);
    }

    public void initUI() {
        txtCountryCode = (TextView) findViewById(R.id.txt_registerphone_countrycode);
        edtPhoneNum = (EditText) findViewById(R.id.edt_registerphone_number);
        chkTerm = (CheckBox) findViewById(R.id.chk_registerphone_term);
        txtTerm = (TextView) findViewById(R.id.txt_registerphone_term);
        chkGDPR = (CheckBox) findViewById(R.id.chk_registerphone_gdpr);
        txtGDPR = (TextView) findViewById(R.id.txt_registerphone_gdpr);

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        txtCountryName = (TextView) findViewById(R.id.txt_registerphone_countryname);

        // The header's action button is the Next button for this page.
        navigationHeaderView.setActionListener(() -> goNextPage());
        navigationHeaderView.setActionText(R.string.str_label_next);
        // Subtitle shows step 1 of 4.
        navigationHeaderView.setSubTitle(getString(R.string.str_step, 1, 4), false);
        navigationHeaderView.setTitleTopMargin(8);
        navigationHeaderView.lblTitle.setText(R.string.str_title_phone);

        txtCountryName.setOnClickListener(this);
        txtTerm.setOnClickListener(this);
        txtGDPR.setOnClickListener(this);

        chkTerm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkNextValid();
            }
        });
        chkGDPR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkNextValid();
            }
        });

        // checkNextValid runs in both onTextChanged and afterTextChanged, so each edit checks
        // twice. The check only sets the button state, so repeating it changes nothing.
        editTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkNextValid();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextValid();
            }

        };

        edtPhoneNum.addTextChangedListener(editTextWatcher);

    }

    /**
     * Expects a non-null Country. The labels are read from it directly.
     */
    private void setCountry(Country newCountry) {
        country = newCountry;

        txtCountryName.setText(country.getName());
        txtCountryCode.setText(country.getDialCode());

        // Setting the text to itself fires the TextWatcher, so the Next state is rechecked after a
        // country change.
        edtPhoneNum.setText(edtPhoneNum.getText());
    }

    /**
     * Strips the dial code from a full number before showing it. It first removes the code
     * followed by a space, then the bare code. With dial code "+1", both "+1 5551234" and
     * "+15551234" become "5551234". The cursor then moves to the end.
     */
    public void setEditText(String value) {
        isUpdatingText = true;
        edtPhoneNum.setText(value.replace(country.getDialCode() + " ", ""));
        edtPhoneNum.setText(edtPhoneNum.getText().toString().replace(country.getDialCode(), ""));
        edtPhoneNum.setSelection(edtPhoneNum.getText().length());
        isUpdatingText = false;
    }

    @Override
    public void onClick(View v) {
        // Guard against repeated taps
        ExtensionsKt.disableForTime(v, 1000L);
        switch (v.getId()) {
            case R.id.txt_registerphone_countryname:
                chooseCountry();
                break;
            case R.id.txt_registerphone_term:
                goTermPage();
                break;
            case R.id.txt_registerphone_gdpr:
                gotoGDPR();
                break;
            default:
                break;
        }
    }

    public void goNextPage() {

        String[] requiredPermissions = {Manifest.permission.RECEIVE_SMS};
        // Next stays off while the confirm dialog or the verify request is pending. The No button
        // the invalid-number paths and both verify callbacks turn it back on.
        navigationHeaderView.setActionButtonEnabled(false);

        // The country is used to format the entered digits, and unformatNumber reduces the result
        // to digits. The string is expected to begin with the calling-code digits, because "+" is
        // added in front below.
        String phoneNum = AppUtil.getFormattedPhoneNumber(edtPhoneNum.getText().toString(), country);
        phoneNum = AppUtil.unformatNumber(phoneNum);

        // Drops a 0 that directly follows a leading 241. For example "24101234567" becomes
        // "2411234567". replaceFirst hits the prefix because startsWith has already matched it.
        if (phoneNum.startsWith("2410")) {
            phoneNum = phoneNum.replaceFirst("2410", "241");
        }
        // With a leading "+", libphonenumber reads the calling code from the number itself, and
        // the region from country.getCode() is not used for it.
        phoneNum = "+" + phoneNum;

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNum, country.getCode());
            // The two regexes accept numbers that isValidNumber rejects. They are tested on the
            // "+"-prefixed string, so their "+225" and "+241" prefixes can match.
            if (phoneUtil.isValidNumber(phoneNumber) || inregularPhoneChecks(phoneNum)) {
                // E.164 without the "+", so only digits, for example "+2411234567" becomes
                // "2411234567". This is sent to the server and passed on as the "phone" extra.
                final String strPhonenum = phoneUtil.format(phoneNumber,
                        PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", "");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));

                // The dialog shows the international format so the user can check the number
                // before a code is sent.
                String phoneConfirm = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                builder.setMessage(getString(R.string.str_guide_confirmphone, phoneConfirm));
                // Yes keeps Next disabled and shows a progress dialog while verifyPhone is in
                // flight. Each callback closes that dialog.
                builder.setPositiveButton(getString(R.string.str_label_yes), (dialog, which) -> {
                    navigationHeaderView.setActionButtonEnabled(false);
                    ProgressDlg.showProcess(this, getString(R.string.str_guide_wait));

                    KRUser.verifyPhone(strPhonenum, new KRApiHandler<String>() {

                        @Override
                        public void onSuccess(String result) {
                            navigationHeaderView.setActionButtonEnabled(true);
                            ProgressDlg.closeprocess(RegisterPhoneActivity.this);
                            Intent i = new Intent(RegisterPhoneActivity.this, VerifyCodeActivity.class);
                            i.putExtra("country_code", "+" + phoneNumber.getCountryCode());
                            // When the server returns no display string, the international format
                            // is passed on as "phone_number".
                            if (result == null) {
                                result = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            }
                            i.putExtra("phone_number", result);
                            i.putExtra("phone", strPhonenum);
                            i.putExtra("country", country);
                            i.putExtra("waitSMS", false);
                            startActivity(i);
                            // This activity finishes, so Back on the verify screen does not return
                            // here.
                            finish();
                            overridePendingTransition(R.anim.slide_right_enter,
                                    R.anim.slide_left_leave);
                            // Dismissed only on success. On error the confirm dialog is left to
                            // the dialog itself.
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(KRException e) {
                            navigationHeaderView.setActionButtonEnabled(true);
                            ProgressDlg.closeprocess(RegisterPhoneActivity.this);

                            MessageDialog.showAlertMsg(RegisterPhoneActivity.this, getString(R.string.str_title_error), e.getMessage());
                        }
                    });
                });

                builder.setNegativeButton(getString(R.string.str_label_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        navigationHeaderView.setActionButtonEnabled(true);
                        dialog.dismiss();
                    }
                });

                MessageDialog.showDialog(builder);
            } else {
                // A number that fails both checks gets the same error message as one that cannot
                // be parsed.
                navigationHeaderView.setActionButtonEnabled(true);
                MessageDialog.showAlertMsg(this, getString(R.string.str_title_error), getString(R.string.error_number));
            }
        } catch (NumberParseException e) {
            navigationHeaderView.setActionButtonEnabled(true);
            MessageDialog.showAlertMsg(this, getString(R.string.str_title_error), getString(R.string.error_number));
        }
    }

    /**
     * True if the string fully matches either regex. The string must already carry "+".
     */
    private boolean inregularPhoneChecks(String strPhone) {
        return Pattern.matches(IVORY_COST_REGEX, strPhone) ||
                Pattern.matches(GABON_REGEX, strPhone);
    }

    public void gotoGDPR() {
        // Shows the GDPR text in a dialog rather than opening a new screen.
        MessageDialog.showAlertMsg(this, getString(R.string.terms_gdpr_title), getString(R.string.terms_gdpr_desc));
    }

    public void goTermPage() {
        Intent i = new Intent(this, TermsActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    @Override
    public void onBackPressed() {
        // Back never pops this screen directly. It asks for confirmation first.
        showAlertDialog();
    }

    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                RegisterPhoneActivity.this);
        builder.setTitle(getString(R.string.app_name));

        builder.setMessage(getString(R.string.str_guide_exit));

        builder.setPositiveButton(getString(R.string.str_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // finishAffinity closes this activity and those below it in the task,
                        // which leaves the app.
                        finishAffinity();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(getString(R.string.str_label_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        MessageDialog.showDialog(builder);
    }

    public void chooseCountry() {
        Intent i = new Intent(this, CountryListActivity.class);
        i.putExtra("country", country);
        // The chosen country comes back through onActivityResult under the same request code.
        startActivityForResult(i, Constants.kCOUNTRY_CODE);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.kCOUNTRY_CODE) {
            if (resultCode == RESULT_OK) {
                // Relies on CountryListActivity returning an intent with a "country" parcelable
                // whenever it reports RESULT_OK.
                Bundle bundle = data.getExtras();
                setCountry(bundle.getParcelable("country"));
            }
        }
    }

    /**
     * Trimming makes a field with only spaces count as empty. Both checkboxes must be ticked.
     * Returns the same boolean it applies to Next.
     */
    public boolean checkNextValid() {
        if (!(chkTerm.isChecked() && chkGDPR.isChecked()) ||
                edtPhoneNum.getText().toString().trim().isEmpty()) {
            navigationHeaderView.setActionButtonEnabled(false);
            return false;
        }

        navigationHeaderView.setActionButtonEnabled(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a grant for the SMS request code retries goNextPage. Other codes are ignored.
        if (requestCode == Constants.kPERMISSION_SMS) {
            goNextPage();
        }
    }

    /**
     * A denial does nothing, so Next is not retried.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }
}

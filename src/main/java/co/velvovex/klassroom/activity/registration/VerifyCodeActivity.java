/*
 * Collects a six-digit phone verification code in six one-character fields and checks it with the
 * server before moving on to the user-info step of registration. Each field has a CodeTextWatcher
 * that moves focus forward or back as digits are typed or deleted, then calls checkValid.
 * checkValid submits through goNext once all six fields hold one character, and the validating
 * flag blocks a second submit while a request is pending. While the activity is started, an SMS
 * receiver can fill all six fields at once, which starts the same automatic submit.
 */
package co.velvovex.klassroom.activity.registration;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.service.SmsReceiver;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

public class VerifyCodeActivity extends BaseActivity {

    /**
     * All three come from the launching intent: strPhoneNumber is shown on screen and forwarded,
     * while phone is the value sent to validatePhone.
     */
    private String strCountryCode, strPhoneNumber, phone;
    private Country country;
    private EditText edtCode1, edtCode2, edtCode3, edtCode4, edtCode5, edtCode6;
    private TextView txtPhone;
    private boolean waitSMS = false;
    /**
     * True from the start of goNext until its callback returns, so edits made while the request is
     * pending do not start a second validation.
     */
    private boolean validating = false;
    /**
     * Only created when waitSMS is set, so it stays null otherwise and the SMS callback checks for
     * that.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);

        initVariable();
        initUI();
        checkValid();
        // Keeps the keyboard open on entry; onPause switches the mode to hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void initVariable() {
        strCountryCode = getIntent().getStringExtra("country_code");
        strPhoneNumber = getIntent().getStringExtra("phone_number");
        phone = getIntent().getStringExtra("phone");
        country = getIntent().getParcelableExtra("country");
        waitSMS = getIntent().getBooleanExtra("waitSMS", false);
    }

    public void initUI() {

        edtCode1 = (EditText) findViewById(R.id.edt_verifycode_1);
        edtCode2 = (EditText) findViewById(R.id.edt_verifycode_2);
        edtCode3 = (EditText) findViewById(R.id.edt_verifycode_3);
        edtCode4 = (EditText) findViewById(R.id.edt_verifycode_4);
        edtCode5 = (EditText) findViewById(R.id.edt_verifycode_5);
        edtCode6 = (EditText) findViewById(R.id.edt_verifycode_6);
        txtPhone = (TextView) findViewById(R.id.txt_verifycode_phonenum);

        String manufacturer = Build.MANUFACTURER;
        // On Huawei devices the numeric input type is not set and the fields only get a
        // single-line transformation; on all other devices they are set to plain number input.
        if (manufacturer != null && manufacturer.equalsIgnoreCase("huawei")) {
            edtCode1.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            edtCode2.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            edtCode3.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            edtCode4.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            edtCode5.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            edtCode6.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        }else{
            edtCode1.setInputType(InputType.TYPE_CLASS_NUMBER  );
            edtCode2.setInputType(InputType.TYPE_CLASS_NUMBER  );
            edtCode3.setInputType(InputType.TYPE_CLASS_NUMBER  );
            edtCode4.setInputType(InputType.TYPE_CLASS_NUMBER  );
            edtCode5.setInputType(InputType.TYPE_CLASS_NUMBER  );
            edtCode6.setInputType(InputType.TYPE_CLASS_NUMBER  );
        }


        // When the caller expects an SMS, a progress dialog is shown for at most five seconds; an
        // arriving SMS closes it earlier and cancels this timer.
        if(waitSMS) {
            ProgressDlg.showProcess(VerifyCodeActivity.this, getString(R.string.receive_sms));
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ProgressDlg.closeprocess(VerifyCodeActivity.this);
                }
            }, 5 * 1000);
        }

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_verifycode);
        // The step label is formatted with 2 and 4.
        navigationHeaderView.setSubTitle(getString(R.string.str_step, 2, 4), false);
        navigationHeaderView.setTitleTopMargin(8);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        txtPhone.setText(strPhoneNumber);
        // The header action button submits the same way as auto-submit, using whatever the six
        // fields currently hold.
        navigationHeaderView.setActionListener(()->  goNext());

        navigationHeaderView.setActionText(R.string.str_label_next);

        // Arguments are next, previous, field that gets the delete-key listener, and field whose
        // background is toggled. The first field has no previous field, so it gets no delete-key
        // listener; the last has no next field.
        edtCode1.addTextChangedListener(new CodeTextWatcher(edtCode2, null, null, edtCode1));
        edtCode2.addTextChangedListener(new CodeTextWatcher(edtCode3, edtCode1, edtCode2, edtCode2));
        edtCode3.addTextChangedListener(new CodeTextWatcher(edtCode4, edtCode2, edtCode3, edtCode3));
        edtCode4.addTextChangedListener(new CodeTextWatcher(edtCode5, edtCode3, edtCode4, edtCode4));
        edtCode5.addTextChangedListener(new CodeTextWatcher(edtCode6, edtCode4, edtCode5, edtCode5));
        edtCode6.addTextChangedListener(new CodeTextWatcher(null, edtCode5, edtCode6, edtCode6));

        edtCode1.requestFocus();
    }

    /**
     * Runs after every field change. With all six fields at one character each it submits at once,
     * unless a request is already pending; otherwise it disables the action button.
     */
    public void checkValid() {

        if (edtCode1.getText().toString().length() == 1 && edtCode2.getText().toString().length() == 1
                && edtCode3.getText().toString().length() == 1 && edtCode4.getText().toString().length() == 1
                && edtCode5.getText().toString().length() == 1 && edtCode6.getText().toString().length() == 1) {
            if (!validating) {
                navigationHeaderView.setActionButtonEnabled(true);
                goNext();
            }
        }else{
            navigationHeaderView.setActionButtonEnabled(false);
        }
    }

    public void goNext() {
        navigationHeaderView.setActionButtonEnabled(false);
        // Set before the request so that checkValid calls made during it do not resubmit.
        validating = true;
        // The fields are joined in order, for example 1,2,3,4,5,6 gives "123456".
        String code = edtCode1.getText().toString()+edtCode2.getText().toString()+edtCode3.getText().toString()+edtCode4.getText().toString()
                +edtCode5.getText().toString()+edtCode6.getText().toString();
        ProgressDlg.showProcess(VerifyCodeActivity.this, getString(R.string.str_guide_wait));
        // The code is captured by the success callback and forwarded so the next screen has it.
        KRUser.validatePhone(phone, code, new KRApiHandler() {
            @Override
            public void onSuccess() {
                validating = false;
                navigationHeaderView.setActionButtonEnabled(true);
                ProgressDlg.closeprocess(VerifyCodeActivity.this);
                Intent intent = new Intent(VerifyCodeActivity.this, RegisterUserInfoActivity.class);
                intent.putExtra("phone_number", strPhoneNumber);
                intent.putExtra("phone", phone);
                intent.putExtra("code", code);
                intent.putExtra("country", country);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(KRException e) {
                // The fields keep their digits after an error, so auto-submit only fires again
                // after a field is edited; the re-enabled action button allows a manual retry.
                validating = false;
                navigationHeaderView.setActionButtonEnabled(true);
                ProgressDlg.closeprocess(VerifyCodeActivity.this);
                MessageDialog.showAlertMsg(VerifyCodeActivity.this, getString(R.string.str_title_error), e.getMessage());
            }
        });
    }

    public void goBack() {
        // Opens a new phone-entry screen and closes this one, using a slide-back animation.
        Intent intent = new Intent(this, RegisterPhoneActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    /**
     * Ties one code field to its neighbours: typing a character moves focus forward, emptying a
     * field moves it back, and deleting in an already empty field clears and focuses the previous
     * one.
     */
    public class CodeTextWatcher implements TextWatcher {

        private final EditText nextViewToFocus;
        private final EditText prevViewToFocus;
        private final EditText currentView;
        private final EditText callerView;

        public CodeTextWatcher(EditText nextViewToFocus, EditText prevViewToFocus, EditText currentView, EditText callerView) {
            this.nextViewToFocus = nextViewToFocus;
            this.prevViewToFocus = prevViewToFocus;
            this.currentView = currentView;
            this.callerView = callerView;

            if (currentView != null) {
                currentView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only handles the key-down of delete, so one press clears at most one
                        // earlier field.
                        if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                            // this field is empty: clear and focus the previous field
                            if(currentView.getText().toString().length() == 0) {
                                if(prevViewToFocus != null) {
                                    if(prevViewToFocus.getText().length() == 1) {
                                        // Clearing the previous field fires its own watcher, which
                                        // moves focus one further back; requesting focus
                                        // afterwards pulls it back to the field just cleared.
                                        prevViewToFocus.setText("");
                                        prevViewToFocus.requestFocus();
                                    }
                                }
                            }
                        }
                        // Returning false lets the field's normal delete handling still run.
                        return false;
                    }
                });
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // The background shows whether this field holds a digit.
            if(callerView.getText().length() == 0) {
                callerView.setBackground(ContextCompat.getDrawable(VerifyCodeActivity.this, R.drawable.background_code_off));
            } else {
                callerView.setBackground(ContextCompat.getDrawable(VerifyCodeActivity.this, R.drawable.background_code_on));
            }

            // Only exact lengths 1 and 0 move focus; other lengths leave focus where it is.
            if(s.length() == 1) {
                // move focus to next EditText
                if (nextViewToFocus !=null) {
                    nextViewToFocus.requestFocus();
                }
            } else if(s.length()==0) {
                // focus previous EditText
                if (prevViewToFocus !=null) {
                    prevViewToFocus.requestFocus();
                }
            }
            checkValid();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receives incoming-SMS broadcasts only between onStart and onStop; each register here is
        // paired with the unregister below.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(smsReceiver);
    }

    /**
     * Created with the activity, so it exists before onStart registers it.
     */
    private SmsReceiver smsReceiver = new SmsReceiver(new SmsReceiver.OnSmsReceivedListener() {
        @Override
        public void onSmsReceived(final String code) {

            ProgressDlg.closeprocess(VerifyCodeActivity.this);

            if(handler != null) {
                // Cancels the five-second dialog timer, since the dialog is already closed.
                handler.removeCallbacksAndMessages(null);
            }
            if (code != null) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Emptying the last field first keeps checkValid from seeing six full
                        // fields while the first five are replaced, so the submit fires once,
                        // after the sixth new digit is set.
                        edtCode6.setText("");
                        // The code must have at least six characters; characters 0 to 5 go into
                        // fields one to six in order.
                        edtCode1.setText(String.valueOf(code.charAt(0)));
                        edtCode2.setText(String.valueOf(code.charAt(1)));
                        edtCode3.setText(String.valueOf(code.charAt(2)));
                        edtCode4.setText(String.valueOf(code.charAt(3)));
                        edtCode5.setText(String.valueOf(code.charAt(4)));
                        edtCode6.setText(String.valueOf(code.charAt(5)));
                        edtCode6.requestFocus();
                    }
                });
            }
        }
    });

}

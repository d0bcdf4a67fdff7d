/*
 * Runs the code-entry step of phone registration: six one-character fields take a verification
 * code, focus moves between them as characters are typed or deleted, and once all six hold one
 * character the code is sent for checking. initVariable reads the phone values from the intent
 * extras, and initUI wires one CodeTextWatcher per field. Every text change ends in checkValid,
 * which enables Next and calls goNext itself. goNext joins the six characters, calls
 * KRUser.validatePhone and, on success, opens RegisterUserInfoActivity with the phone values, the
 * code and the country.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.activity.registration.RegisterUserInfoActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRUser;
import co.velvovex.klassroom.views.KRNavigationHeaderView;
import co.velvovex.klassroom.views.MessageDialog;
import co.velvovex.klassroom.views.ProgressDlg;

public class VerifyCodeActivity extends BaseActivity implements View.OnClickListener {
    private EditText edtCode1, edtCode2, edtCode3, edtCode4, edtCode5, edtCode6;
    private Button btnNext;
    private TextView txtPhone;

    /**
     * strPhoneNumber is shown on screen and passed on as "phone_number"; phone is the value sent
     * to validatePhone and passed on as "phone".
     */
    private String strPhoneNumber;
    private String strCountryCode;
    private String phone;
    private Country country;

    private TextView txtStep;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);

        initVariable();
        initUI();
        // Runs before any text is entered, so Next starts disabled and grey.
        checkValid();

        // Keyboard is kept visible while this screen is active and set hidden again in onPause.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    @Override
    protected void onPause() {
        super.onPause();

        //Hide Keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public void initVariable(){
        strCountryCode = getIntent().getStringExtra("country_code");
        strPhoneNumber = getIntent().getStringExtra("phone_number");
        phone = getIntent().getStringExtra("phone");
        country = getIntent().getParcelableExtra("country");
    }

    public void initUI(){

        edtCode1 = (EditText) findViewById(R.id.edt_verifycode_1);
        edtCode2 = (EditText) findViewById(R.id.edt_verifycode_2);
        edtCode3 = (EditText) findViewById(R.id.edt_verifycode_3);
        edtCode4 = (EditText) findViewById(R.id.edt_verifycode_4);
        edtCode5 = (EditText) findViewById(R.id.edt_verifycode_5);
        edtCode6 = (EditText) findViewById(R.id.edt_verifycode_6);
        txtPhone = (TextView) findViewById(R.id.txt_verifycode_phonenum);
        txtStep = (TextView)findViewById(R.id.txt_step);
        txtStep.setText(getString(R.string.str_step, 2, 4).toUpperCase());

        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_verifycode);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        btnNext = (Button) findViewById(R.id.btn_verifycode_next);


        txtPhone.setText(strPhoneNumber);


        btnNext.setOnClickListener(this);

        // Each watcher gets its next field, its previous field, the field its delete-key listener
        // goes on, and the field whose background it toggles. The first field passes null as the
        // current view, so it gets no delete-key listener. The last passes null as next, so typing
        // there leaves focus in place.
        this.edtCode1.addTextChangedListener(new CodeTextWatcher(this.edtCode2, null, null, this.edtCode1));
        this.edtCode2.addTextChangedListener(new CodeTextWatcher(this.edtCode3, this.edtCode1, this.edtCode2, this.edtCode2));
        this.edtCode3.addTextChangedListener(new CodeTextWatcher(this.edtCode4, this.edtCode2, this.edtCode3, this.edtCode3));
        this.edtCode4.addTextChangedListener(new CodeTextWatcher(this.edtCode5, this.edtCode3, this.edtCode4, this.edtCode4));
        this.edtCode5.addTextChangedListener(new CodeTextWatcher(this.edtCode6, this.edtCode4, this.edtCode5, this.edtCode5));
        this.edtCode6.addTextChangedListener(new CodeTextWatcher(null, this.edtCode5, this.edtCode6, this.edtCode6));


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.btn_verifycode_next:
                goNext();
                break;

        }
    }
    /**
     * Calls goNext itself when all six fields hold exactly one character. Every watcher calls this
     * after each change, so editing any field while all six are filled sends a fresh validation
     * request. A field holding more than one character counts as not filled.
     */
    public void checkValid(){

        if (edtCode1.getText().toString().length() == 1 && edtCode2.getText().toString().length() == 1 && edtCode3.getText().toString().length() == 1 && edtCode4.getText().toString().length() == 1 && edtCode5.getText().toString().length() == 1 && edtCode6.getText().toString().length() == 1) {
            btnNext.setEnabled(true);
            btnNext.setTextColor(Color.WHITE);
            goNext();
        }
        else{
            btnNext.setEnabled(false);
            btnNext.setTextColor(Color.GRAY);
        }
    }

    public void goNext() {

        // Stays disabled until validatePhone's handler re-enables it on success or error, so Next
        // cannot be tapped again while the request runs.
        btnNext.setEnabled(false);
        final String code = edtCode1.getText().toString() + edtCode2.getText().toString() + edtCode3.getText().toString() + edtCode4.getText().toString() + edtCode5.getText().toString() + edtCode6.getText().toString();
        ProgressDlg.showProcess(VerifyCodeActivity.this, getString(R.string.str_guide_wait));

        // On success the joined code goes to RegisterUserInfoActivity as "code", and this screen
        // is not finished, so it stays on the back stack. On error the exception's message is
        // shown and the fields keep their text.
        KRUser.validatePhone(phone, code, new KRApiHandler() {
            @Override
            public void onSuccess() {
                btnNext.setEnabled(true);
                ProgressDlg.closeprocess(VerifyCodeActivity.this);
                Intent intentEnd = new Intent(VerifyCodeActivity.this, RegisterUserInfoActivity.class);
                intentEnd.putExtra("phone_number", strPhoneNumber);
                intentEnd.putExtra("phone", phone);
                intentEnd.putExtra("code", code);
                intentEnd.putExtra("country", country);
                startActivity(intentEnd);
            }

            @Override
            public void onError(KRException exception) {
                btnNext.setEnabled(true);
                ProgressDlg.closeprocess(VerifyCodeActivity.this);

                MessageDialog.showAlertMsg(VerifyCodeActivity.this, getString(R.string.str_title_error), exception.getMessage());
            }
        });


    }

    /**
     * Goes back by starting RegisterPhoneActivity anew and finishing this one; the slide animation
     * is set after finish so it applies to this transition.
     */
    public void goBack() {

        Intent intentStart = new Intent(VerifyCodeActivity.this, RegisterPhoneActivity.class);
        startActivity(intentStart);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    /**
     * Moves focus along the row of code fields and keeps each field's on/off background in step
     * with whether it holds a character.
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

            if(this.currentView != null) {
                currentView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Handles delete on a field that is already empty, where no text change
                        // fires: it clears the previous field and moves there. Clearing runs that
                        // field's watcher, which requests focus on the field before it, and the
                        // request here comes afterwards and wins. Example: third field empty,
                        // second holds a digit, delete pressed; the second is emptied and focus
                        // ends on it, not on the first. Returning false lets the key event go on
                        // to the field's own handling.
                        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
                            if( currentView.getText().toString().length() == 0) {
                                if(prevViewToFocus != null && prevViewToFocus.getText().length() == 1) {
                                    prevViewToFocus.setText("");
                                    prevViewToFocus.requestFocus();

                                }
                            }
                        return false;
                    }
                });
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            // callerView is the same field this watcher listens to, so its background shows on
            // while it holds text and off when empty.
            if(callerView.getText().length() == 0)
                callerView.setBackground(ContextCompat.getDrawable(VerifyCodeActivity.this, R.drawable.background_code_off));
            else
                callerView.setBackground(ContextCompat.getDrawable(VerifyCodeActivity.this, R.drawable.background_code_on));

            // One character moves focus forward and none moves it back; any other length leaves
            // focus where it is.
            if(s.length() == 1) {
                if (nextViewToFocus != null)
                    nextViewToFocus.requestFocus();
            }
            else if(s.length() ==0){

                if(prevViewToFocus != null)
                    prevViewToFocus.requestFocus();
            }

            checkValid();
        }
    }

}

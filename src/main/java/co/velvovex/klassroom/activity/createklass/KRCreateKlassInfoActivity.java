/*
 * Runs the first of four class-creation screens, where the user enters a class key that the server
 * must accept before moving on. The incoming class is read from the "klass" extra, and the field
 * and Next button are built and filled in that order. A text watcher keeps Next enabled only while
 * the key is non-blank. Next sends the lowercased, trimmed key to KRKlass.checkKey. On success the
 * key is stored in the class, which is serialized into the next screen's intent, and this screen
 * finishes.
 */
package co.velvovex.klassroom.activity.createklass;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.gson.Gson;

public class KRCreateKlassInfoActivity extends BaseActivity {


    private TextView txtStep;
    private EditText edtKlassKey;
    private Button btnNext;
    KRKlass klass = new KRKlass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_klass_info);
       
        // Must run before updateUI, which copies the received class's key into the field; with no
        // "klass" extra the default empty KRKlass is used.
        initVariable();
        initUI();
        updateUI();
        // Run once after prefilling, so a restored non-blank key enables Next at once.
        checkValid();
    }

    public void initVariable() {
        if (getIntent().hasExtra("klass")) {
            klass = AppUtil.unserializeObject(getIntent().getStringExtra("klass"), KRKlass.class);
        }
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_class_create);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        txtStep = (TextView) findViewById(R.id.txt_step);
        edtKlassKey = (EditText) findViewById(R.id.edtKlassKey);
        btnNext = (Button) findViewById(R.id.btnNext);


        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkValid();
            }
        };

        edtKlassKey.addTextChangedListener(textWatcher);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });
    }

    private void updateUI() {
        // When returning from the name step, this puts back the key that was accepted earlier.
        edtKlassKey.setText(klass.getKey());
        txtStep.setText(getString(R.string.str_step, 1, 4).toUpperCase());
    }

    private void goNext() {
        // Disabled for the whole request so repeated taps cannot start parallel key checks; only
        // the error path turns it back on.
        btnNext.setEnabled(false);
        ProgressDlg.showProcess(this,getString(R.string.str_guide_checkkey));
        // The key is normalized before checking, so " MyKey " is sent as "mykey"; the same
        // normalization is repeated when storing it.
        KRKlass.checkKey(edtKlassKey.getText().toString().toLowerCase().trim(), new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRCreateKlassInfoActivity.this);
                Gson gson = new Gson();
                klass.setKey(edtKlassKey.getText().toString().toLowerCase().trim());
                Intent intent = new Intent(KRCreateKlassInfoActivity.this, KRCreateKlassNameActivity.class);
                intent.putExtra("klass", AppUtil.serializeObject(klass));
                startActivity(intent);
                // Finished rather than kept on the stack; the name screen's back action recreates
                // this screen from the serialized class instead.
                finish();
                overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KRCreateKlassInfoActivity.this);
                btnNext.setEnabled(true);
                // The server's message is shown as is, and the user stays on this screen to edit
                // the key.
                MessageDialog.showAlertMsg(KRCreateKlassInfoActivity.this, getString(R.string.str_title_error), exception.getMessage());

            }
        });
    }


    public void checkValid() {
        // Blank means empty after trimming, so "   " counts as empty and greys out the button.
        if (edtKlassKey.getText().toString().trim().isEmpty()) {
            btnNext.setEnabled(false);
            btnNext.setTextColor(Color.GRAY);
        } else {
            btnNext.setEnabled(true);
            btnNext.setTextColor(Color.WHITE);
        }
    }

    private void goBack() {
        // Nothing is carried back, so a key typed here is dropped.
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}

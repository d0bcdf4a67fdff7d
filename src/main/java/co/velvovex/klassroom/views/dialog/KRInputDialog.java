/*
 * Shows a dialog with a title, a message and one text field, and hands the typed text to a result
 * callback when OK is pressed. The views are looked up and filled in onCreate, so the title and
 * message are the ones given at construction.
 */
package co.velvovex.klassroom.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.OnMyDialogResult;

/**
 * Dialog with Input control
 */
public class KRInputDialog extends Dialog {

    //UI elements
    private TextView txtTitle;
    /**
     * Set in initUI and null until onCreate runs.
     */
    private TextView txtMessage;
    private EditText edtInput;
    private Button btnOK, btnCancel;

    //model
    private String strTitle, strMessage, inputedString; //strings

    //others
    private Context context;
    /**
     * Read at click time, so it may be set any time before OK is pressed.
     */
    OnMyDialogResult mDialogResult;

    /**
     * Constructor
     */
    public KRInputDialog(Context context, String strTitle, String strMessage) {
        super(context);
        this.context = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        // initUI has to run after setContentView, since it finds its views in that layout.
        initUI();
    }

    /**
     * initialize UI elements
     */
    public void initUI() {
        txtTitle = (TextView) findViewById(R.id.txt_inputdlg_title);
        txtMessage = (TextView) findViewById(R.id.txt_inputdlg_message);
        edtInput = (EditText) findViewById(R.id.edt_inputdlg_input);
        btnOK = (Button) findViewById(R.id.btn_inputdlg_ok);
        btnCancel = (Button) findViewById(R.id.btn_inputdlg_cancel);
        txtTitle.setText(strTitle);
        txtMessage.setText(strMessage);
        btnOK.setOnClickListener(new OKListener());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls cancel rather than dismiss, so any cancel listener set on the dialog also
                // runs.
                KRInputDialog.this.cancel();
            }
        });
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        mDialogResult = dialogResult;
    }

    /**
     * OKListener for btnOK
     */
    private class OKListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no callback set, OK does nothing; either way the dialog is not closed here, so
            // whoever handles the callback must close it.
            if (mDialogResult != null){

                // Passes the text as typed, including an empty string.
                mDialogResult.finish(String.valueOf(edtInput.getText().toString()));
            }
        }
    }
}

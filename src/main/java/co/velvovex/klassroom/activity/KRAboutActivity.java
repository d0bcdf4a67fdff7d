package co.velvovex.klassroom.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.KeyboardUtil;

import java.util.Calendar;

public class KRAboutActivity extends BaseActivity {

    private TextView lblVersion, lblCopyright;
    private ImageView btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyboardUtil.hideKeyboard(getWindow());

        setContentView(R.layout.activity_about);

        lblVersion = (TextView) findViewById(R.id.about_lblVersion);
        lblCopyright = (TextView) findViewById(R.id.about_lblCopyright);
        btnClose = (ImageView) findViewById(R.id.about_btnClose);

        // The current calendar year is passed as the format argument of the app_copyright string,
        // so the label changes each year without a resource edit.
        lblCopyright.setText(getString(R.string.app_copyright, Calendar.getInstance().get(Calendar.YEAR)));

        PackageInfo pInfo = null;
        try {
            // Looks up this app's own package by getPackageName(). On NameNotFoundException only
            // the stack trace is printed and lblVersion is left unset.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            lblVersion.setText(getString(R.string.app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}

package co.velvovex.klassroom.activity.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.settings.KRSettingMenuView;

import java.util.Calendar;

public class KRAboutActivity extends BaseActivity {
    private TextView lblVersion, lblCopyright;
    private KRSettingMenuView smvTerms, smvRate, smvWord;
    private FrameLayout flFacebook, flInstagram, flTwitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees the modal flag while its own
        // onCreate runs.
        showAsModalWindow = true;

        super.onCreate(savedInstanceState);
        // Hides any keyboard left open by the previous screen before the layout is set.
        KeyboardUtil.hideKeyboard(getWindow());
        setContentView(R.layout.activity_about);

        initUI();
        updateUI();
    }

    private void initUI() {
        lblVersion = findViewById(R.id.about_lblVersion);
        lblCopyright = findViewById(R.id.about_lblCopyright);
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        smvTerms = findViewById(R.id.smvTerms);
        smvRate = findViewById(R.id.smvRate);
        smvWord = findViewById(R.id.smvWord);
        flFacebook = findViewById(R.id.flFacebook);
        flInstagram = findViewById(R.id.flInstagram);
        flTwitter = findViewById(R.id.flTwitter);
    }

    private void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.about);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Closing goes through the shared navigation controller under this screen's name,
                // not a plain finish.
                NavigationContoller.getInstance().pop(navigationName, KRAboutActivity.this);
            }
        });

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        lblCopyright.setText(getString(R.string.app_copyright, currentYear));

        try {
            PackageManager packageManager = getPackageManager();
            // Flags 0 asks for basic package details for this app's own package, which is enough
            // for versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            lblVersion.setText(getString(R.string.app_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version label keeps its layout text.
            e.printStackTrace();
        }

        smvTerms.setOnClickListener(view -> {
            try {
                Intent _intent = new Intent(Intent.ACTION_VIEW);
                _intent.setData(Uri.parse(getString(R.string.app_tems_url)));
                // startActivity throws when no app can handle the view intent, and the catch opens
                // the same URL inside the app.
                startActivity(_intent);
            } catch (Exception e) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("api_url", getString(R.string.app_tems_url));
                intent.putExtra("title", getString(R.string.str_title_opened_link));
                startActivity(intent);
            }
        });

        smvRate.setOnClickListener(view -> {
            // A market URI for this app's own package name, so the rating page always matches the
            // installed app.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Unlike the web links, rating has no in-app fallback, so the user only gets an
                // alert.
                MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_cant_use_feature));
            }
        });

        smvWord.setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // An empty mailto data URI with ACTION_SENDTO limits the chooser to email apps, and
            // the recipient and subject travel as extras.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_setting_leave_word_thanks));
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.app_email_support_title)));
            } catch (Exception e) {
                MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_cant_use_feature));
            }
        });

        flInstagram.setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.str_klassly_instagram_url)));
                startActivity(intent);
            } catch (Exception e) {
                // Same fallback as the terms link: the URL and a generic title are passed to
                // WebViewActivity as "api_url" and "title".
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("api_url", getString(R.string.str_klassly_instagram_url));
                intent.putExtra("title", getString(R.string.str_title_opened_link));
                startActivity(intent);
            }
        });

        flFacebook.setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.str_klassly_facebook_url)));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("api_url", getString(R.string.str_klassly_facebook_url));
                intent.putExtra("title", getString(R.string.str_title_opened_link));
                startActivity(intent);
            }
        });

        flTwitter.setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.str_klassly_twitter_url)));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("api_url", getString(R.string.str_klassly_twitter_url));
                intent.putExtra("title", getString(R.string.str_title_opened_link));
                startActivity(intent);
            }
        });
    }
}

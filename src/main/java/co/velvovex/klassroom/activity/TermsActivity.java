/*
 * Shows the terms page by loading the URL from the str_registerphone_term_url string resource into
 * a WebView with JavaScript enabled. Tapping the back button closes the screen with a slide
 * animation.
 */
package co.velvovex.klassroom.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import co.velvovex.klassroom.R;

public class TermsActivity extends BaseActivity {

    private ImageButton btnBack;
    private WebView wvTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);
        initUI();
    }

    public void initUI(){
        wvTerm = findViewById(R.id.wv_terms_content);
        wvTerm.getSettings().setJavaScriptEnabled(true);
        wvTerm.loadUrl(getString(R.string.str_registerphone_term_url));

        btnBack = findViewById(R.id.btn_term_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The slide-left enter and slide-right leave animations replace the default close
                // transition.
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });
    }
}

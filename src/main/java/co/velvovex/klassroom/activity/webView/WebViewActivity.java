/*
 * Shows a web page inside the app under a navigation header whose back action closes the screen.
 * Intent extras can replace the default path, base URL, title and mode. In regular mode the base
 * URL loads as is; otherwise a web token is fetched first and appended to the built URL. Page
 * script can call back through an object registered as JSInterface, and each resource load sets a
 * global flag that tells the page it is running in the app.
 */
package co.velvovex.klassroom.activity.webView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;

public class WebViewActivity extends BaseActivity implements KREventListener {
    private WebView webView;
    private String redirectURL;
    /**
     * The path joined after the base URL when building the token URL; the part_of_uri extra
     * overrides it.
     */
    private String partOfURI = "mobile/redirect";
    private String apiURL = KRClient.serverURL("/web/", "https://dev1.service.example/");
    private String title = null;
    /**
     * When true the base URL is loaded directly and no token is requested.
     */
    private boolean isRegularUrl = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        this.initVariables();
    }

    private void initVariables()
    {
        if(this.getIntent().hasExtra("redirect_url")){
            this.redirectURL = this.getIntent().getStringExtra("redirect_url");
        }
        if(this.getIntent().hasExtra("part_of_uri")){
            this.partOfURI = this.getIntent().getStringExtra("part_of_uri");
        }
        if(this.getIntent().hasExtra("api_url")){
            this.apiURL = this.getIntent().getStringExtra("api_url");
        }
        if(this.getIntent().hasExtra("isRegularUrl")){
            this.isRegularUrl = this.getIntent().getBooleanExtra("isRegularUrl",false);
        }
        if(this.getIntent().hasExtra("title")){
            this.title = this.getIntent().getStringExtra("title");
        }

        this._initAfter();
    }

    private void _initAfter()
    {
        this.initUI();
        this.updateUI();
    }

    private void initUI()
    {
        this.webView = (WebView)findViewById(R.id.webView);
        this.navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        // Without a title extra the header falls back to a fixed string resource.
        if(this.title == null) {
            this.navigationHeaderView.lblTitle.setText(R.string.str_menupost_klassbook_presale);
        }else{
            this.navigationHeaderView.lblTitle.setText(this.title);
        }
        
        this.navigationHeaderView.enableCloseButton();
        this.navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });


    }

    private void updateUI(){
        
        webView.getSettings().setJavaScriptEnabled(true);
        WebChromeClientCustomPoster wvcc = new WebChromeClientCustomPoster();

        // Lets page media start without a user tap.
        this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        this.webView.setWebChromeClient(wvcc);
        // Page script reaches JavaScriptAction through the global name JSInterface; only its
        // @JavascriptInterface methods are callable from the page.
        this.webView.addJavascriptInterface(new JavaScriptAction(this), "JSInterface");
        this.webView.setWebViewClient(new WebViewClientCompat() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress dialog is dismissed as soon as a page starts loading, not when it
                // finishes.
                ProgressDlg.closeprocess(WebViewActivity.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Runs for every resource the page requests, so the global flag is set again after
                // each navigation to a new page.
                webView.evaluateJavascript("javascript: var isCalledFromMobile = true;", null);
            }
        });

        if(this.isRegularUrl){
            this.webView.loadUrl(this.apiURL);
        }else{
            // The URL is loaded only once the token arrives; with the default path it becomes the
            // base URL + "/mobile/redirect?t=" + token + "&s=android". Only onSuccess loads
            // anything, so without a token the view stays empty.
            KRClient.getInstance().webToken(new KRApiHandler<String>() {
                @Override
                public void onSuccess(String token) {
                    webView.loadUrl(apiURL + "/" + partOfURI + "?t=" + token + "&s=android");

                }
            });
            


        }

    }

    public class JavaScriptAction {
        private Context context;
        /**
         * Returned to page script by isFromMobile; nothing in this class changes it.
         */
        public boolean fromMobile = true;
        public JavaScriptAction(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void onPreorderComplete(){
            // Lets the page close this screen when its preorder flow completes, with the same
            // animation as the header back button.
            goBack();
        }


        @JavascriptInterface
        public boolean isFromMobile(){
            return this.fromMobile;
        }

    }

    private class WebChromeClientCustomPoster extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // The poster shown before a video plays is a newly created 10x10 bitmap, so it is
            // fully transparent.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void goBack(){
        // Shared by the header back button and the page callback; plays the left-enter /
        // right-leave slide as the screen closes.
        this.finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    // KREventListener


    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> param) {
        super.onKREvent(event, param);
    }

}

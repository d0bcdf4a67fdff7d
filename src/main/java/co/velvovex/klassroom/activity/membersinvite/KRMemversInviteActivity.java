/*
 * Lets a user invite parents to a klass by email and shows the existing invites. The klass is
 * looked up in KRClient's cache by the klassID extra; if it is missing, the klasses are fetched,
 * and the activity finishes when the klass is still absent. Once the klass is found, views are
 * bound, the header and invite adapter are set up, and the email field sends an invite when the
 * Done key is pressed. The adapter's onLoad callback updates isFirstTime and count, and initViews
 * uses them to switch between the list and an empty-state panel.
 */
package co.velvovex.klassroom.activity.membersinvite;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassInvite;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.HashMap;

public class KRMemversInviteActivity extends BaseActivity implements KREventListener {

    private KRKlass klass;
    private KRMembersInviteAdapter adapter;

    private FrameLayout viewNoResult;
    private RecyclerView listView;
    private EditText edtEmail;

    private KRTitleTextView txtNoTitle;
    private TextView subTitle;

    /**
     * These mirror the latest onLoad arguments. isFirstTime starts true, so the empty state stays
     * hidden until a load reports false.
     */
    boolean isFirstTime = true;
    int count =0;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        this.setContentView(R.layout.activity_invite_list);
        initVariable();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void initVariable() {

        final String strKlassID = getIntent().getStringExtra("klassID");
        // Cache lookup first; the network is used only when the klass is not cached.
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if (this.klass == null) {

            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // Looked up again after the refresh; if it is still null, finish ends the
                    // screen and the return skips building the UI.
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        finish();
                        return;
                    }
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // initUI must run first because updateUI uses the views it binds.
        initUI();
        updateUI();
    }

    public void initUI() {

        navigationHeaderView   = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        viewNoResult        = (FrameLayout) findViewById(R.id.viewNoResult);
        listView            = (RecyclerView) findViewById(R.id.listView);
        txtNoTitle          = (KRTitleTextView) findViewById(R.id.txtNoTitle);
        subTitle            = (TextView) findViewById(R.id.subTitle);
        edtEmail            = (EditText) findViewById(R.id.edtEmail);
    }

    public void updateUI() {

        navigationHeaderView.lblTitle.setText(R.string.invite_parents_title);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                // Pairs the finish with a slide-up exit animation, as for a modal screen.
                overridePendingTransition(R.anim.noanim,
                        R.anim.slide_up_leave);
            }
        });

        listView.setNestedScrollingEnabled(false);

        // KRMembersInviteAdapter's scroll listener casts the layout manager to this type, so it
        // must stay a VerticalMenuLayoutManager.
        listView.setLayoutManager(new VerticalMenuLayoutManager(this));

        adapter = new KRMembersInviteAdapter(this, klass);
        listView.setAdapter(adapter);

        // Set before updateItems(0) runs, so the very first rebuild already reaches initViews.
        adapter.setOnAdapterListener(new KRMembersInviteAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean pIsFirstLoad, int pCount) {
                isFirstTime = pIsFirstLoad;
                count = pCount;

                initViews();
            }
        });

        edtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. Returning false leaves the editor's default
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Validation checks the untrimmed text, while the invite is given the trimmed
                    // address.
                    if (!TextUtil.isNullOrEmpty(edtEmail.getText().toString()) && AppUtil.isValidEmail(edtEmail.getText().toString())) {
                        final KRKlassInvite invite = new KRKlassInvite();
                        invite.setEmail(edtEmail.getText().toString().trim());
                        invite.setKlassID(klass.getId());
                        invite.send(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                edtEmail.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
                                edtEmail.setText(null);
                                // Rebuilds from the klass's cached invites; no new fetch is
                                // started here.
                                adapter.updateItems();
                            }

                            @Override
                            public void onError(KRException pError) {
                                // The field keeps its text on failure, so the user can correct it
                                // and retry.
                                MessageDialog.showErrorAlert(KRMemversInviteActivity.this, pError);
                            }
                        });
                    } else if(TextUtil.isNullOrEmpty(edtEmail.getText().toString())){
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
                        edtEmail.setText(null);
                    }else if (!AppUtil.isValidEmail(edtEmail.getText().toString())){
                        MessageDialog.showAlertMsg(KRMemversInviteActivity.this, getString(R.string.app_name),getString(R.string.invalid_email));
                    }else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
                        edtEmail.setText(null);
                    }
                }
                return false;
            }
        });

        // Shows the cached invites with section index 0, then triggers the adapter's first fetch.
        adapter.updateItems(0);
    }

    public void initViews() {

        // The first report from updateItems(0) has isFirstTime true, so the list stays visible
        // even with 0 sections. After the fetch reports isFirstTime false and count 0, the
        // empty-state panel appears instead.
        if (count == 0 && !isFirstTime) {
            listView.setVisibility(View.GONE);
            viewNoResult.setVisibility(View.VISIBLE);
            txtNoTitle.setText(R.string.invite_parents_title);
            subTitle.setText(R.string.invite_parents_sub);
        }else{
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKREvent(KREvent pEvent, HashMap<String, Object> pData){
        // Only the base class handling runs; this screen adds nothing of its own for these events.
        super.onKREvent(pEvent, pData);
    }

}

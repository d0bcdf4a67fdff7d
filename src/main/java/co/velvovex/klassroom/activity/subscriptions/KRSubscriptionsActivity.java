/*
 * Shows the signed-in user's subscriptions in two tabs, active and expired, with an empty-state
 * panel and a button that opens the plan screen. Startup runs as a chain: onCreate calls
 * initVariable, which connects the client when there is no user yet. __initAfter then resolves the
 * optional "klassID" extra into mKlass, and _initAfter binds the views and wires them up. updateUI
 * builds the adapter and ends by reloading students, which shows tab 0. The adapter stays null
 * until that point, so onResume and onKREvent check it to skip refreshes before setup.
 */
package co.velvovex.klassroom.activity.subscriptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.HashMap;

public class KRSubscriptionsActivity extends BaseActivity implements KREventListener {

    private FrameLayout viewNoResult;
    private RecyclerView listView;
    private KRTopTabView tabView;
    private KRSubscriptionsAdapter adapter;

    /**
     * The class named by the "klassID" extra. It stays null when the extra is absent or the id is
     * not found even after a refresh, so both click handlers pass "klassID" on only when it is
     * non-null.
     */
    private KRKlass mKlass;

    private KRTitleTextView txtNoTitle;

    private TextView subTitle;
    private Button btnSuscribeToPrime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions_list);

        /** Init Variables **/
        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** MARK: Variables **/

    private void initVariable() {
        // With no user the client has not connected yet. Only onSuccess is overridden, so the UI
        // is set up only after a successful connect.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler(){
                @Override
                public void onSuccess() {
                    __initAfter();
                }
            });
        }
        else {
            __initAfter();
        }
    }

    private void __initAfter() {
        if (getIntent().hasExtra("klassID")) {
            final String strKlassID = getIntent().getStringExtra("klassID");
            // The cached class map is checked first. On a miss, the classes are reloaded and
            // looked up again; setup continues even if the class is still missing.
            mKlass = KRClient.getInstance().getKlasses().get(strKlassID);
            if (mKlass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler(){
                    @Override
                    public void onSuccess() {
                        mKlass = KRClient.getInstance().getKlasses().get(strKlassID);

                        _initAfter();
                    }
                });
            }
            else {
                _initAfter();
            }
        }
        else {
            _initAfter();
        }
    }

    /**
     * initUI must come first, because updateUI dereferences every view field that initUI assigns.
     */
    private void _initAfter() {

        /** Init UI **/
        initUI();

        /** Update UI **/
        updateUI();
    }

    /** MARK: Init Views **/

    public void initUI() {
        // navigationHeaderView is not declared in this class, so it comes from BaseActivity.
        navigationHeaderView    = findViewById(R.id.navigationHeaderView);
        tabView                 = findViewById(R.id.viewTab);
        viewNoResult            = findViewById(R.id.viewNoResult);
        listView                = findViewById(R.id.listView);

        txtNoTitle              = findViewById(R.id.txtNoTitle);

        subTitle                = findViewById(R.id.subTitle);
        btnSuscribeToPrime      = findViewById(R.id.btn_subscribe_to_prime);
    }

    /** MARK: Update UI **/

    public void reloadStudentList() {
        // The dialog is closed on success and on error. After loading, the screen goes back to the
        // first tab.
        ProgressDlg.showProcess(this, "");
        // The adapter was just created by updateUI, the only caller of this method here, so it is
        // non-null at this point.
        listView.setAdapter(adapter);
        KRClient.getInstance().getUser().loadStudents(new KRApiHandler(){
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRSubscriptionsActivity.this);

                // Tab 0 and the adapter filter are reset together so the selected tab and the list
                // agree. initViews then reads index 0 for the empty-state text.
                tabView.setSelectedIndex(0);

                adapter.updateItems(0);

                initViews();
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRSubscriptionsActivity.this);
            }
        });
    }

    /**
     * This runs again on every subscription event. Each run builds a new adapter and new
     * listeners, re-reads the tab badge counts and reloads students, which returns the screen to
     * tab 0.
     */
    public void updateUI() {

        /** Setup Navigation Header View **/
        navigationHeaderView.lblTitle.setText(R.string.subscriptions);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener(){
            @Override
            public void onBack() {
                KRSubscriptionsActivity.this.finish();
                KRSubscriptionsActivity.this.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });

        /** Setup List  View **/
        listView.setLayoutManager(new VerticalMenuLayoutManager(this));
        // The new adapter is attached to the list later, in reloadStudentList.
        adapter = new KRSubscriptionsAdapter(this);

        adapter.setOnClickListener(new KRSubscriptionsAdapter.OnClickListener() {
            @Override
            public void onClick(KRSubscription subscription) {
                Intent intent = new Intent(KRSubscriptionsActivity.this, KRMySubscriptionActivity.class);
                intent.putExtra("subscriptionID", subscription.getId());
                if( mKlass != null )
                    intent.putExtra("klassID", mKlass.getId());
                startActivity(intent);
                KRSubscriptionsActivity.this.overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

        /** Setup Top Tab View **/
        String[] tabTitles = new String[]{
                                    getString(R.string.tab_class_0),
                                    getString(R.string.str_label_expired_or_close)
                            };
        int[] tabTextColors = new int[]{R.color.krPrimary, R.color.krRed};
        // The badge counts come from the user's active and inactive subscription lists, while the
        // rows come from the adapter's own user-ID and expiry filter. The counts change only when
        // updateUI runs again.
        int[] tabTips = new int[]{
                    KRClient.getInstance().getUser().getActiveSubscriptions().size(),
                    KRClient.getInstance().getUser().getInActiveSubscriptions().size()
                };
        tabView.setOptions(tabTitles, tabTextColors, tabTips);
        // Switching tabs filters the adapter again and redraws the empty state for the new index.
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                adapter.updateItems(index);

                initViews();
            }
        });

        btnSuscribeToPrime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KRSubscriptionsActivity.this, KRSubscriptionPlanActivity.class);
                intent.putExtra("source","settings_offer");
                if( mKlass != null ) {
                    intent.putExtra("klassID", mKlass.getId());

                    // isNew is true when the user has no subscription for this class. Both isNew
                    // and klassID are added only when a class is known.
                    boolean isNew = false;
                    if( KRClient.getInstance().getUser().getSubscriptionForKlass(mKlass.getId()) == null ) {
                        isNew = true;
                    }

                    intent.putExtra("isNew", isNew);
                }

                startActivity(intent);
            }
        });

        txtNoTitle.setStart(true);
        txtNoTitle.setTextColor(getResources().getColor(R.color.krBlue));
        txtNoTitle.setWordColor(R.color.black);

        reloadStudentList();
    }

    /**
     * The subscribe button is hidden by default and shown only in the empty state for index 0 or
     * 1. Example: tab 1 with no expired rows hides the list, shows the cancelled-subscriptions
     * text and shows the button. Any other index shows the empty panel with its previous text and
     * no button.
     */
    public void initViews() {
        subTitle.setVisibility(View.VISIBLE);
        btnSuscribeToPrime.setVisibility(View.GONE);

        if (adapter.data.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            viewNoResult.setVisibility(View.VISIBLE);

            // Empty-state text depends on the selected tab
            int selectedIndex = tabView.getSelectedIndex();

            switch( selectedIndex ) {
                case 0:
                    txtNoTitle.setText(R.string.str_title_no_active_subscriptions);
                    subTitle.setText(R.string.str_label_no_active_subscriptions);
                    btnSuscribeToPrime.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    txtNoTitle.setText(R.string.str_title_no_cancelled_subscriptions);
                    subTitle.setText(R.string.str_label_no_cancelled_subscriptions);
                    btnSuscribeToPrime.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /** MARK: View Life Cycle **/

    @Override
    protected void onResume() {
        super.onResume();

        // The UI is only set up once the user and class are loaded
        if( adapter !=null) {
            adapter.updateItems();
            initViews();
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> props) {
        super.onKREvent(event, props);

        // initViews first redraws with the old adapter. updateUI then replaces the adapter and
        // starts an asynchronous student reload. The second check therefore sees the new adapter
        // and fills it for tab 0 before that reload finishes.
        if (event == KREvent.subscription && adapter != null) {
            initViews();
            updateUI();

            if( adapter != null )
                adapter.updateItems();
        }
    }
}

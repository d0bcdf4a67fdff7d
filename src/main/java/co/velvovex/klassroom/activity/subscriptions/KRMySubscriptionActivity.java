/*
 * Shows one subscription, named by the "subscriptionID" intent extra. The owner can reassign its
 * students, cancel it, or upgrade it through Play billing. onCreate registers for app events, and
 * initVariables resolves the optional klass before _initAfter loads the subscription and students.
 * initUI binds views, then updateUI fills them and triggers reloadData, which builds the two
 * student spinners. The firstStudent and secondStudent fields are shared by the spinners,
 * updateStudentsInSubscription and the post-purchase subscribeNew call. A finished upgrade arrives
 * through onAppEvent, is registered on the server, and redraws the screen via
 * handleSubscriptionChange.
 */
package co.velvovex.klassroom.activity.subscriptions;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRSubscriptionUpgradeButtonsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRUpgradeButtonModel;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRSubscriptionType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.sdk.klassroom.model.KRTracking;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.SubscriptionUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.SingleSpinner;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both listener interfaces: onAppEvent receives purchase completion from the app event
 * bus, and onKREvent reacts to SDK subscription events.
 */
public class KRMySubscriptionActivity extends BaseActivity implements KRAppEventListener, KREventListener {

    private TextView subTitle, txtSubscrDetailPlan, txtSubscrDetailChildrenCount, txtSubscrDetailRenewalDate,
            txtSubscrDetailPurchaseDate, txtSubscrDetailRenewalTitle, txtSubscrDetailPrice, txtCancelSubscription;
    private SingleSpinner spnFirstStudent, spnSecondStudent;
    private LinearLayout layoutFirstStudent, layoutSecondStudent;
    /**
     * Ids of the students attached to the subscription. updateUI seeds them from the subscription,
     * a confirmed spinner change overwrites one, and both are then sent to the server.
     */
    private String firstStudent;
    private String secondStudent;
    private ArrayList<KRStudent> students = new ArrayList<>();
    private KRKlass mKlass;
    private KRSubscription subscription;
    /**
     * Rebuilt and sorted by reloadData. getStudents filters it to fill each spinner.
     */
    ArrayList<KRStudent> data = new ArrayList<>();

    private RecyclerView rvContainerUpgradeButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_details);

        // Paired with the removal in onDestroy, so the manager stops delivering events once the
        // activity is gone.
        KlassroomManager.getInstance().addEventListener(this);

        initVariables();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KlassroomManager.getInstance().removeEventListener(this);
    }

    private void initVariables() {
        // The klass is optional. If it is not in the cached map, the klass list is fetched and
        // _initAfter runs from the success callback, so the UI is built only after mKlass has been
        // resolved (it can still be null).
        if (getIntent().hasExtra("klassID")) {

            String strKlassID = getIntent().getStringExtra("klassID");
            mKlass = KRClient.getInstance().getKlasses().get(strKlassID);

            if (mKlass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        mKlass = KRClient.getInstance().getKlasses().get(strKlassID);
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else {
            _initAfter();
        }
    }

    /**
     * updateUI dereferences subscription without a null check, so the "subscriptionID" extra must
     * name an entry in the user's subscription map.
     */
    private void _initAfter() {

        if (getIntent().hasExtra("subscriptionID")) {

            String strSub = getIntent().getStringExtra("subscriptionID");
            subscription = KRClient.getInstance().getUser().getSubscriptions().get(strSub);
        }

        // Both branches add the user's students. With a klass they are added only while the list
        // is still empty.
        if (mKlass != null)
        {
            if (students.isEmpty())
                students.addAll(KRClient.getInstance().getUser().getStudents().values());
        } else {
            students.addAll(KRClient.getInstance().getUser().getStudents().values());
        }
        // initUI must run first, because updateUI writes into the views it binds.
        initUI();
        updateUI();
    }

    public void initUI() {
        // navigationHeaderView is not declared here; it is inherited from BaseActivity.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        txtSubscrDetailPlan = findViewById(R.id.txt_subscription_details_type);
        txtSubscrDetailChildrenCount = findViewById(R.id.txt_subscription_details_children_count);
        txtSubscrDetailRenewalDate = findViewById(R.id.txt_subscription_details_renewal_date);
        txtSubscrDetailPurchaseDate = findViewById(R.id.txt_subscription_details_purchase_date);
        txtSubscrDetailRenewalTitle = findViewById(R.id.txt_subscription_details_renewal);
        txtSubscrDetailPrice = findViewById(R.id.txt_subscription_details_price);

        spnFirstStudent = findViewById(R.id.spnFirstStudent);
        spnSecondStudent = findViewById(R.id.spnSecondStudent);

        layoutFirstStudent = findViewById(R.id.layoutFirstChild);
        layoutSecondStudent = findViewById(R.id.layoutSecondChild);

        txtCancelSubscription = findViewById(R.id.txt_cancel_subscription);

        rvContainerUpgradeButtons = findViewById(R.id.rv_container_for_upgrade_buttons);
    }

    /**
     * Can run more than once: handleSubscriptionChange calls it again after swapping in a
     * different subscription, so every view state is set again here.
     */
    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_menupost_subscription);

        navigationHeaderView.setSubTitle(getString(subscription.getName()).trim());
        navigationHeaderView.setBackgroundImageColor(R.color.krOrangeSubscription);
        // Back closes this screen. If it is the root of its navigation stack the whole navigation
        // is dismissed, otherwise only this entry is popped.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                if (NavigationContoller.getInstance().isRoot(navigationName, KRMySubscriptionActivity.this)) {
                    NavigationContoller.getInstance().dismiss(navigationName, KRMySubscriptionActivity.this);
                } else {
                    NavigationContoller.getInstance().pop(navigationName, KRMySubscriptionActivity.this);
                }
            }
        });

        if (NavigationContoller.getInstance().isRoot(navigationName, this)) {
            navigationHeaderView.enableCloseButton();
        }

        txtSubscrDetailPlan.setText(TextUtil.capitalizeWords(getString(subscription.getName())));

        // A zero price shows "n/a". Otherwise the price is formatted in the default locale with
        // the subscription unit as the ISO currency code, e.g. 4.99 with "EUR" in a US locale
        // gives "€4.99". An unknown or null code makes Currency.getInstance throw, and the catch
        // falls back to "n/a".
        String price = "";
        if (subscription.getPrice() == 0) {
            price = getString(R.string.n_a);
        } else {
            try {
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(subscription.getUnit()));
                price = format.format(subscription.getPrice());
            } catch (Exception e) {
                price = getString(R.string.n_a);
            }
        }

        txtSubscrDetailPrice.setText(getString(subscription.isMonthly() ? R.string.subscription_monthly_payment : R.string.subscription_yearly_payment, price));

        // Active gives "renew on", expired gives "ended on", and disabled but not yet expired
        // gives "ends on". The date below is the expiration date in all three cases.
        if (subscription.isExpired() == false && subscription.isDisabled() == false) {
            txtSubscrDetailRenewalTitle.setText(getString(R.string.renewon));
        } else {
            if (subscription.isExpired()) {
                txtSubscrDetailRenewalTitle.setText(getString(R.string.endedon));
            }
            else {
                txtSubscrDetailRenewalTitle.setText(getString(R.string.endson));
            }
        }

        txtSubscrDetailRenewalDate.setText(DateUtil.convertDateToPrettyString(this, subscription.getExpirationDate()));
        txtSubscrDetailPurchaseDate.setText(DateUtil.convertDateToPrettyString(this, subscription.getPurchasedDate()));
        txtSubscrDetailChildrenCount.setText(TextUtil.capitalizeWords(SubscriptionUtil.getFormattedChildrenCount(this, subscription)));

        // The adapter is cleared first, so a redraw for a subscription that is no longer
        // upgradable leaves no old buttons behind.
        rvContainerUpgradeButtons.setAdapter(null);
        if (subscription.isUpgradable() && subscription.isDisabled() == false && subscription.isExpired() == false) {
            addUpgradeButtons(SubscriptionUtil.getChildrenCount(subscription));
        }

        // Reseeded on every updateUI, so a spinner pick that was never confirmed is dropped.
        firstStudent = subscription.getStudentID();
        secondStudent = subscription.getOtherStudentID();

        // Editing is allowed only on an active subscription the user owns. Otherwise cancel is
        // hidden and both spinners ignore taps.
        if (subscription.isExpired() || subscription.isDisabled() || subscription.isOwner() == false) {
            txtCancelSubscription.setVisibility(View.GONE);
            spnFirstStudent.setClickable(false);
            spnSecondStudent.setClickable(false);
        } else {
            txtCancelSubscription.setVisibility(View.VISIBLE);
            spnFirstStudent.setClickable(true);
            spnSecondStudent.setClickable(true);
        }

        txtCancelSubscription.setOnClickListener(v -> cancelDowngradeButtonClicked());

        // Family hides both pickers, prime shows only the first, and every other type shows both.
        layoutFirstStudent.setVisibility( (subscription.getType() == KRSubscriptionType.family)  ? View.GONE : View.VISIBLE);
        layoutSecondStudent.setVisibility((subscription.getType() == KRSubscriptionType.family
                || subscription.getType() == KRSubscriptionType.prime)
                                          ? View.GONE : View.VISIBLE);

        // Spinners are filled only after the student list loads successfully, so they reflect the
        // refreshed student map.
        KRClient.getInstance().getUser().loadStudents(new KRApiHandler() {
            @Override
            public void onSuccess() {
                reloadData();
            }
        });
    }

    /**
     * Returns every student in data except the one whose id matches studentID, ignoring case.
     * Students with a null id are always kept, and a null studentID keeps everyone. E.g. data [A,
     * B, C] with studentID "b" gives [A, C]. This keeps each spinner from offering the student
     * picked in the other one.
     */
    private ArrayList<KRStudent> getStudents(String studentID) {

        ArrayList<KRStudent> students1 = new ArrayList<>();

        for (KRStudent e : data) {
            if (e.getId() == null || (e.getId() != null && e.getId().equalsIgnoreCase(studentID) == false)) {
                students1.add(e);
            }
        }

        return students1;
    }

    public void reloadData() {

        data = new ArrayList<>();

        for (KRStudent student : KRClient.getInstance().getUser().getStudents().values()) {
            data.add(student);
        }

        // Sorts by last name using String's natural, case-sensitive order.
        Collections.sort(data, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent o1, KRStudent o2) {
                return o1.getLastName().compareTo(o2.getLastName());
            }
        });

        KRStudent data_ = new KRStudent();
        data_.setFirstName("");
        data_.setLastName("");

        List<KeyPairBoolData> listArray = new ArrayList<>();

        // The first spinner lists everyone except the second student. An entry is preselected when
        // its id matches firstStudent, and its id is its position in the filtered list.
        for (int i = 0; i < getStudents(secondStudent).size(); i++) {

            KRStudent student_ = getStudents(secondStudent).get(i);

            KeyPairBoolData h = new KeyPairBoolData();
            h.setId(i);
            h.setName(student_.getFullName());
            h.setObject(student_);
            h.setSelected(((KRStudent) h.getObject()).getId().equalsIgnoreCase(firstStudent));
            listArray.add(h);
        }

        // Reacts only to a selected entry that differs from firstStudent. Confirming stores the
        // new id and pushes it to the server. Declining rebuilds both spinners from data, which
        // puts the old selection back.
        spnFirstStudent.setItems(listArray, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(final List<KeyPairBoolData> items) {


                for (final KeyPairBoolData item : items) {
                    if (item.isSelected() && ((KRStudent) item.getObject()).getId().equalsIgnoreCase(firstStudent)==false) {

                        MessageDialog.showAlertMsg(
                                KRMySubscriptionActivity.this, getString(R.string.app_name), getString(R.string.chang_child_subscroiption), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Assigned before the call because
                                        // updateStudentsInSubscription reads the fields rather
                                        // than taking arguments.
                                        firstStudent = ((KRStudent) item.getObject()).getId();

                                        updateStudentsInSubscription();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        reloadData();
                                    }
                                });

                    }

                }

            }
        });


        // Mirrors the first spinner: it lists everyone except the first student and preselects
        // secondStudent.
        listArray = new ArrayList<>();
        for (int i = 0; i < getStudents(firstStudent).size(); i++) {

            KRStudent student_ = getStudents(firstStudent).get(i);

            KeyPairBoolData h = new KeyPairBoolData();
            h.setId(i);
            h.setName(student_.getFullName());
            h.setObject(student_);
            h.setSelected(((KRStudent) h.getObject()).getId().equalsIgnoreCase(secondStudent));
            listArray.add(h);
        }

        // Same confirm-or-revert flow as the first spinner, applied to secondStudent.
        spnSecondStudent.setItems(listArray, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(final List<KeyPairBoolData> items) {


                for (final KeyPairBoolData item : items) {
                    if (item.isSelected() && ((KRStudent) item.getObject()).getId().equalsIgnoreCase(secondStudent)==false) {

                        MessageDialog.showAlertMsg(
                                KRMySubscriptionActivity.this, getString(R.string.app_name), getString(R.string.chang_child_subscroiption), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        secondStudent = ((KRStudent) item.getObject()).getId();

                                        updateStudentsInSubscription();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        reloadData();
                                    }
                                });

                    }

                }

            }
        });

    }

    /**
     * Needs the locally cached SKUs for the current type and for plus and family at the same
     * billing period. If plus or family is missing, no buttons are added. Each button shows the
     * full price and the extra cost over the current plan; yearly differences are divided by 12 to
     * give a monthly extra, e.g. plus 59.99 minus current 23.99 is 36.00, which becomes 3.00.
     */
    private void addUpgradeButtons(int numberOfChild) {

        ArrayList<KRUpgradeButtonModel> allUpgradeButtons = new ArrayList<>();

        SkuDetails skuDetails_ = KlassroomManager.getInstance().getProductLocally(subscription.getType(), subscription.isMonthly());

        SkuDetails skuDetailsPlus = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.plus, subscription.isMonthly());
        SkuDetails skuDetailsFamily = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.family, subscription.isMonthly());

        if (skuDetailsPlus == null || skuDetailsFamily == null)
            return;

        double vaPlus   = skuDetailsPlus.priceValue   - skuDetails_.priceValue;
        double vaFamily = skuDetailsFamily.priceValue - skuDetails_.priceValue;

        if (subscription.isMonthly() == false) {
            vaPlus      /= 12;
            vaFamily    /= 12;
        }

        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        // All amounts are formatted in the current SKU's currency, including the plus and family
        // prices.
        currencyFormat.setCurrency(Currency.getInstance(skuDetails_.currency));

        String strPlus      = currencyFormat.format(vaPlus);
        String strFamily    = currencyFormat.format(vaFamily);

        String strPricePlus      = currencyFormat.format(skuDetailsPlus.priceValue);
        String strPriceFamily    = currencyFormat.format(skuDetailsFamily.priceValue);

        KRUpgradeButtonModel plusButton   = new KRUpgradeButtonModel(2, subscription.isMonthly(), strPricePlus  , strPlus, skuDetailsPlus);
        KRUpgradeButtonModel familyButton = new KRUpgradeButtonModel(0, subscription.isMonthly(), strPriceFamily, strFamily, skuDetailsFamily);

        // One child offers plus and family, two children offer only family, and any other count
        // adds no buttons, leaving an empty adapter.
        switch (numberOfChild) {
            case 1:
                allUpgradeButtons.add(plusButton);
                allUpgradeButtons.add(familyButton);
                break;
            case 2:
                allUpgradeButtons.add(familyButton);
                break;

            default:
                break;

        }

        KRSubscriptionUpgradeButtonsAdapter adapter = new KRSubscriptionUpgradeButtonsAdapter(allUpgradeButtons);

        rvContainerUpgradeButtons.setAdapter(adapter);
        rvContainerUpgradeButtons.setLayoutManager(new VerticalMenuLayoutManager(this));
        rvContainerUpgradeButtons.setFocusable(false);

        // A tap starts the Play subscription change for that button's SKU.
        adapter.setOnBUpgradeButtonClickListener(button_ -> {

            purchase(button_.getSkuDetails());
        });
    }

    /**
     * A subscription bought on iOS cannot be cancelled here, so only an error dialog appears.
     * Otherwise, after confirmation a progress dialog covers the server cancel. Success closes the
     * screen, and failure shows a generic error message.
     */
    private void cancelDowngradeButtonClicked() {

        if (subscription.getPlatform().equalsIgnoreCase("ios")) {

            MessageDialog.showErrorAlert(this, new KRException(getString(R.string.has_valid_subscription_ios)));

        } else {
            MessageDialog.showAlertMsg(
                    this, getString(R.string.app_name),
                    getString(R.string.delete_subs),
                    (dialog, which) -> {

                        ProgressDlg.showProcess(KRMySubscriptionActivity.this, getString(R.string.subscription_cancle));

                        KRClient.getInstance().getUser()
                                .cancelSubscription(subscription.getId(), new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(KRMySubscriptionActivity.this);

                                        finish();
                                    }

                                    @Override
                                    public void onError(co.velvovex.klassroom.sdk.klassroom.exception.KRException exception) {
                                        ProgressDlg.closeprocess(KRMySubscriptionActivity.this);

                                        MessageDialog.showAlertMsg(KRMySubscriptionActivity.this, getString(R.string.str_title_error), getString(R.string.error_delete_sub));

                                    }
                                });
                    },
                    null);
        }
    }

    /**
     * A null SKU is ignored. The old product id comes from the user's active subscription, not
     * from this screen's subscription. The payload is "upgrade:<klassID>:<subscriptionID>", with
     * the klass id taken from mKlass when it is present. onAppEvent parses this payload back out
     * of the purchase data.
     */
    private void purchase(SkuDetails skuDetails_) {

        if (skuDetails_ == null)
            return;

        String oldProductID = KRClient.getInstance().getUser().getActiveSubscription().getProductID();

        BillingProcessor bp = KlassroomManager.getInstance().getBillingProcessor();

        bp.updateSubscription(this, oldProductID, skuDetails_.productId,
                              "upgrade:" + (mKlass != null ? mKlass.getId() : subscription.getKlassID()) + ":" + subscription.getId());
    }

    /**
     * Sends both current student ids behind a progress dialog. Success rebuilds the spinners from
     * the student map. On error the message is shown and the fields keep the new value.
     */
    private void updateStudentsInSubscription() {

        ProgressDlg.showProcess(this, null);

        KRClient.getInstance().getUser()
                .updateSubscription(subscription.getId(), firstStudent, secondStudent, new KRApiHandler() {
                    @Override
                    public void onSuccess() {

                        ProgressDlg.closeprocess(KRMySubscriptionActivity.this);

                        reloadData();
                    }

                    @Override
                    public void onError(co.velvovex.klassroom.sdk.klassroom.exception.KRException exception) {

                        ProgressDlg.closeprocess(KRMySubscriptionActivity.this);

                        MessageDialog.showAlertMsg(KRMySubscriptionActivity.this, getString(R.string.str_title_error), exception.getMessage());
                    }
                });
    }

    /**
     * The billing processor gets the result first, and only results it does not handle reach the
     * default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!KlassroomManager.getInstance().getBillingProcessor().handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles only purchase_completed. Price and currency come from the cached SKU when there is
     * one, otherwise from the product record.
     */
    @Override
    public void onAppEvent(KRAppEvent type, HashMap<String, Object> data) {

        if (KRAppEvent.purchase_completed == type) {

            KRTracking.add("purchase_normal", null);

            String productId = (String) data.get("productId");
            TransactionDetails details = (TransactionDetails) data.get("details");

            Double price   = (double) 0;
            String currency;

            SkuDetails skuDetailsLocal = KRClient.getInstance().getProduct(productId).getSkuDetails();

            if (skuDetailsLocal != null) {
                price = skuDetailsLocal.priceValue;
                currency = skuDetailsLocal.currency;
            } else {
                price = KRClient.getInstance().getProduct(productId).getPrice();
                currency = KRClient.getInstance().getProduct(productId).getCurrency();
            }

            // Reads "upgrade" at index 2, the klass id at 3 and the subscription id at 4, so the
            // payload read back has two fields before the text passed in purchase, e.g.
            // "a:b:upgrade:k1:s9" gives "k1" and "s9".
            String[] params = details.purchaseInfo.purchaseData.developerPayload.split(":");

            boolean isUpgrade = ("upgrade".equals(params[2]));

            String klassID      = params[3];
            String subID        = params[4];

            // Only upgrade purchases are registered. A new subscription is created with the
            // current student ids, the purchase token and price, tagged "details_upgrade", and
            // then the screen is redrawn.
            if (isUpgrade) {

                KRClient.getInstance().getUser().subscribeNew(firstStudent, secondStudent, klassID, productId, details.purchaseInfo.purchaseData.purchaseToken, price, currency, "details_upgrade", new KRApiHandler() {
                    @Override
                    public void onSuccess() {

                        handleSubscriptionChange();
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(KRMySubscriptionActivity.this);

                        MessageDialog.showAlertMsg(KRMySubscriptionActivity.this, getString(R.string.str_title_error), exception.getMessage());
                    }
                });

            }
        }

    }

    /**
     * Switches to the user's active subscription, which can differ from the one this screen opened
     * with. If there is none the screen closes, otherwise every view is redrawn.
     */
    private void handleSubscriptionChange() {

        subscription = KRClient.getInstance().getUser().getActiveSubscription();

        if (subscription == null) {
            finish();
            return;
        }

        updateUI();
    }

    /**
     * Lets the base class handle the event first, then refreshes on subscription events.
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);

        if (event == KREvent.subscription) {
            handleSubscriptionChange();
        }
    }
}

/*
 * Runs a parent's app-store subscription under Robolectric against a server started once for the
 * class. The parent signs up with two children and finds an empty subscription list. The plan
 * prices change with the child count, and a purchase is tried that is never completed. A purchase
 * placed in TestStore is then validated by the app at its next start. TestStore serves both sides:
 * BillingProcessor.store is pointed at it for the device, and the server reads it through
 * useStoreRecords, so a token put in paid makes the product owned for both. The test then assigns
 * a child through the spinner and its confirmation dialog. Finally it stops the server and checks
 * that the list's progress dialog closes.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.subscriptions.KRMySubscriptionActivity;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionPlanActivity;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionsActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;
import stubserver.StandInServer;

/** J13: a parent's subscription through the app store, unpaid by default, then paid as this test's store has it. */
@RunWith(RobolectricTestRunner.class)
public class J13SubscriptionTest {

    /**
     * The app store as this test has it: it lists what the stand-in's store lists, and has as paid only the
     * purchases the test puts in {@code paid}; the device's billing and the server both ask it.
     */
    static final class TestStore extends BillingProcessor.Store implements StandInServer.StoreRecords {
        /**
         * Product ID to purchase token; a product holds at most one token, and one present here
         * counts as paid.
         */
        final Map<String, String> paid = new HashMap<>();

        @Override
        public Map<String, TransactionDetails> paidSubscriptions() {
            // A new map is built on each call from the entries in paid; an empty paid gives an
            // empty map.
            Map<String, TransactionDetails> owned = new HashMap<>();
            for (Map.Entry<String, String> p : paid.entrySet()) {
                // Each purchase is wrapped as PurchaseData(productId, token, null) inside the
                // PurchaseInfo and TransactionDetails types that the billing library returns.
                owned.put(p.getKey(), new TransactionDetails(new PurchaseInfo(new PurchaseData(p.getKey(), p.getValue(), null))));
            }
            return owned;
        }

        @Override
        public boolean paid(String productId, String purchaseToken) {
            // A product missing from paid maps to null, so every token is refused for it. A null
            // purchaseToken would throw NullPointerException.
            return purchaseToken.equals(paid.get(productId));
        }
    }

    /**
     * Static, so the instance registered with the server in server() is the same one set on
     * BillingProcessor at the paid step.
     */
    private static final TestStore store = new TestStore();

    @BeforeClass
    public static void server() throws Exception {
        App.startServer();
        // The server must be running before the store records are attached to it.
        App.server.useStoreRecords(store);
    }

    @AfterClass
    public static void stop() {
        // Puts back a fresh default Store so later test classes do not see this class's purchases.
        BillingProcessor.store = new BillingProcessor.Store();
        App.server.stop();
    }

    @Test
    public void unpaidByDefaultThenPaidAtTheStore() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        App.signUp("33622222222", "Paul", "Martin");
        // Lea is kept for the final ID check; Hugo is only a second, wrong choice in the spinner.
        KRStudent lea = addChild("Lea");
        addChild("Hugo");

        // Settings → my subscriptions: none.
        KRSubscriptionsActivity list = openSubscriptions();
        String none = list.getString(R.string.str_title_no_active_subscriptions);
        // The empty-list text comes from resources, so the check holds whatever words the string
        // has.
        App.waitFor("the empty list", () -> App.texts(list).contains(none));

        // The plans with the store's prices; a fourth child is not offered (3 at most).
        list.findViewById(R.id.btn_subscribe_to_prime).performClick();
        KRSubscriptionPlanActivity plans = App.open(App.nextStarted());
        TextView price = plans.findViewById(R.id.txtPrice1);
        App.waitFor("the plans", () -> price.getText().toString().contains("29.99"));
        // what the plan gives: the pager's first page, and the list of all features
        assertTrue(App.texts(plans).toString(), App.texts(plans).contains("Older posts"));
        App.tap(plans.getWindow().getDecorView(), "See all features");
        assertTrue(App.dialogTexts().contains("Filter by subject"));
        // From 29.99 for one child, two clicks take the count to 3 and the third is refused at the
        // cap, so the price reads 69.99. One minus brings it to two children at 49.99, a step of
        // 20.00 per child.
        for (int i = 0; i < 3; i++) plans.findViewById(R.id.imgb_plus_child).performClick();
        assertTrue(price.getText().toString().contains("69.99"));
        plans.findViewById(R.id.imgb_minus_child).performClick();
        assertTrue(price.getText().toString().contains("49.99"));

        // Buying: the billing stand-in takes no payment, so nothing is bought.
        plans.findViewById(R.id.btn_subscribe_to_prime).performClick();
        App.waitFor("the store's answer", () -> true);
        // The screen still open, with no subscription on the user, shows the purchase was never
        // completed.
        assertFalse(plans.isFinishing());
        assertTrue(KRClient.getInstance().getUser().getSubscriptions().isEmpty());
        // Finishing the plans screen lets openSubscriptions show the list again from a new start.
        plans.finish();
        KRSubscriptionsActivity stillNone = openSubscriptions();
        App.waitFor("the empty list", () -> App.texts(stillNone).contains(none));

        // The parent paid at the store: at the next start the app validates it with the server.
        BillingProcessor.store = store;
        store.paid.put("klass.month.1.plus", "store-token-1");
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        // The next start validates the purchase with the server, which checks the token through
        // paid().
        App.waitFor("the validated subscription", () -> !KRClient.getInstance().getUser().getSubscriptions().isEmpty());
        KRSubscriptionsActivity paid = openSubscriptions();
        // Both conditions are needed: the empty text gone and exactly one row in the list.
        App.waitFor("the subscription row", () -> !App.texts(paid).contains(none) && ((ViewGroup) paid.findViewById(R.id.listView)).getChildCount() == 1);

        ((ViewGroup) paid.findViewById(R.id.listView)).getChildAt(0).performClick();
        KRMySubscriptionActivity mine = App.open(App.nextStarted());
        assertTrue(App.texts(mine).contains(mine.getString(R.string.subscription_monthly_payment, "€5.99")));

        // Choosing the child: a wrong pick is declined at the confirmation, then Lea is confirmed.
        KRSubscription subscription = KRClient.getInstance().getUser().getSubscriptions().values().iterator().next();
        Spinner first = mine.findViewById(R.id.spnFirstStudent);
        // pick returns false and closes the list while Hugo is not yet among the rows, so each
        // poll opens the spinner again until the children have loaded.
        App.waitFor("the children", () -> pick(first, "Hugo Martin"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves the subscription without a student.
        assertNull(subscription.getStudentID());
        assertTrue(pick(first, "Lea Martin"));
        answer(DialogInterface.BUTTON_POSITIVE);
        App.waitFor("the child on the subscription", () -> lea.getId().equals(subscription.getStudentID()));
        assertEquals("Lea Martin", first.getSelectedItem().toString());

        // With the server out of reach, the list's loading ends: its progress closes.
        App.server.stop();
        App.open(new Intent(RuntimeEnvironment.getApplication(), KRSubscriptionsActivity.class));
        // ProgressDlg.pd turning null is taken as the progress dialog having closed after the
        // failed request.
        App.waitFor("the loading given up", () -> ProgressDlg.pd == null);
    }

    /**
     * Starts from the splash to reach HomeActivity. Child 5 of the bottom navigation opens the
     * settings, and the wait lets the My subscriptions row appear before it is clicked.
     */
    private static KRSubscriptionsActivity openSubscriptions() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        KRBottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView);
        tabs.menuItems.getChildAt(5).performClick();
        App.waitFor("the settings", () -> home.findViewById(R.id.smvMySubscriptions) != null);
        home.findViewById(R.id.smvMySubscriptions).performClick();
        return App.open(App.nextStarted());
    }

    /** A child of the signed-in parent, added through the app's own KRUser.saveStudent. */
    private static KRStudent addChild(String firstName) {
        // Returns the student delivered by the handler, which carries the ID used at the final
        // check.
        KRStudent child = new KRStudent();
        child.setFirstName(firstName);
        child.setLastName("Martin");
        child.setRelationship(KRRelationship.father);
        KRStudent[] saved = new KRStudent[1];
        KRClient.getInstance().getUser().saveStudent(child, new KRApiHandler<KRStudent>() {
            @Override
            public void onSuccess(KRStudent student) {
                saved[0] = student;
            }
        });
        App.waitFor("the child " + firstName, () -> saved[0] != null);
        return saved[0];
    }

    /** Opens the spinner's list and taps the row with this name; closes it when there is none. */
    private static boolean pick(Spinner spinner, String name) {
        // Opening the spinner shows an AlertDialog, and find takes the first ListView in it. Rows
        // match on the exact KeyPairBoolData name, such as "Hugo Martin". performItemClick passes
        // i as both the position and the ID. A match waits until a newer alert, the confirmation,
        // replaces the list.
        spinner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((KeyPairBoolData) rows.getAdapter().getItem(i)).getName().equals(name)) {
                rows.performItemClick(null, i, i);
                App.waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
                return true;
            }
        }
        dialog.dismiss();
        return false;
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message first ensures the button is pressed on the child-change
        // confirmation and not on some other alert.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chang_child_subscroiption),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        App.waitFor("the answer", () -> true);
    }

    /**
     * Depth-first, checking a view before its children; returns the first instance of the type, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Drives one teacher through the klass-plan screens under Robolectric. She signs up and makes a
 * klass, and a group attempt on the free klass raises the upgrade alert. She then sees the plans
 * pager, has two licence keys refused, pays by card and gets the payment error, and finally sends
 * a quote request that leaves the licence pending. Each step waits with App.waitFor on a UI or
 * client condition rather than on a fixed time. The plans activity opened first stays open and is
 * reused for the quote request after the buy screen, and reload fetches the klasses again so the
 * plan and licence checks read refreshed data.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.stripe.android.CustomerSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRCreatePostActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubBuyActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubPlanActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassPlan;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRLicenceStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;

/** J12: the teacher's klass plan: upgrade alert, plans, a refused licence key, an unpaid card payment, a quote request. */
@RunWith(RobolectricTestRunner.class)
public class J12TeacherPlanTest extends ServedByStandIn {

    @Test
    public void upgradeAlertPlansLicenceAndUnpaidPurchase() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The splash's next intent is only taken off the queue, not opened, so the sign-up starts
        // with no pending activity left over.
        App.nextStarted();
        App.signUp("33633333333", "Marie", "Curie");
        String klassId = App.newKlass("CE1 Curie");
        // Opening the splash again after the klass exists starts the app as the signed-in teacher,
        // and opening what it launches lets that start-up run before the post screen.
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.open(App.nextStarted());

        // A free klass has no groups: the upgrade alert leads to the plans.
        KRCreatePostActivity post = App.open(new Intent(RuntimeEnvironment.getApplication(), KRCreatePostActivity.class).putExtra("klassID", klassId));
        post.findViewById(R.id.addToList).performClick();
        // The click shows a plain Dialog, so ShadowDialog is asked here rather than
        // ShadowAlertDialog. The texts helper gathers every non-empty TextView in its window.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains(post.getString(R.string.group_not_included_in_free_version)));
        // The click helper searches the window for a TextView whose text equals the upgrade label
        // and clicks it.
        click(alert.getWindow().getDecorView(), post.getString(R.string.str_btn_upgrade));
        KRTeacherSubPlanActivity plans = App.open(App.nextStarted());
        assertTrue(App.texts(plans).contains(plans.getString(R.string.lbl_teacher_subscription_our_plans)));

        // The full plan is shown first; a swipe shows the initial plan's features.
        TextView title = plans.findViewById(R.id.txtTitle);
        // Snapshot of the first page's title, so the wait below ends only once setCurrentItem(1)
        // has changed txtTitle.
        String full = title.getText().toString();
        ((ViewPager) plans.findViewById(R.id.iapPurchase_listPager)).setCurrentItem(1);
        App.waitFor("the initial plan", () -> !title.getText().toString().equals(full));

        // A licence key: an empty one and a made-up one are both refused.
        plans.findViewById(R.id.btnLicenceKey).performClick();
        // The sheet helper waits until the fragment tagged license_fragment is added and has a
        // view.
        View licence = sheet(plans, "license_fragment");
        licence.findViewById(R.id.btnRegister).performClick();
        // lastAlert also dismisses the alert, so the next check reads a newly shown one.
        assertEquals("Please enter a licence key.", lastAlert());
        ((KRFloatLabeledEditText) licence.findViewById(R.id.fledtLicense)).setText("KLS-2024-ABCD-EFGH");
        licence.findViewById(R.id.btnRegister).performClick();
        assertEquals("This licence key is not valid.", lastAlert());
        licence.findViewById(R.id.img_close_dialog).performClick();

        // Paying by card for the initial plan: the payment stand-in never takes it.
        plans.findViewById(R.id.btnSubscribe).performClick();
        KRTeacherSubBuyActivity buy = App.open(App.nextStarted());
        TextView total = buy.findViewById(R.id.txtTotalValue);
        // Polls until the total shows 49, meaning the order has loaded and the subscribe button
        // acts on it.
        App.waitFor("the order", () -> total.getText().toString().contains("49"));
        buy.findViewById(R.id.btnSubscribe).performClick();
        View pay = sheet(buy, "SubRequestForm");
        // Card entry waits until CustomerSession holds a cached customer, so the submit below does
        // not run before that fetch ends.
        App.waitFor("the payment customer", () -> CustomerSession.getInstance().getCachedCustomer() != null);
        // The fields helper takes the widget's children by position: 0 is the number, 1 the expiry
        // and 2 the CVC, as filled in below.
        EditText[] card = fields(pay.findViewById(R.id.fledtLicense));
        card[0].setText("4242 4242 4242 4242");
        card[1].setText("12/39");
        card[2].setText("123");
        pay.findViewById(R.id.btnRegister).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Comparing against the confirmation itself ends the wait once any newer alert, the
        // payment's outcome, has replaced it.
        App.waitFor("the payment's end", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(buy.getString(R.string.error_payment), lastAlert());

        // The klass stays on its free plan: no groups.
        KRKlass klass = reload(klassId);
        assertEquals(KRKlassPlan.free, klass.getPlan());
        // A false klass_list rule is what keeps groups out of the klass.
        assertFalse(klass.getRules().getBool(KRRuleParameter.klass_list));

        // A quote request for the initial plan is recorded: the klass's licence waits for it.
        plans.findViewById(R.id.btnRequest).performClick();
        KRTeacherSubBuyActivity request = App.open(App.nextStarted());
        request.findViewById(R.id.btnSubscribe).performClick();
        View form = sheet(request, "SubRequestForm");
        ((KRFloatLabeledEditText) form.findViewById(R.id.fledtName)).setText("Marie Curie");
        ((KRFloatLabeledEditText) form.findViewById(R.id.fledtEmail)).setText("marie@school.example");
        ((KRFloatLabeledEditText) form.findViewById(R.id.fledtAddress)).setText("1 rue Pierre, Paris");
        form.findViewById(R.id.btnSend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each poll calls reload, which itself waits for a full fetch, so one poll is one fetch
        // from the server.
        App.waitFor("the quote", () -> reload(klassId).getLicenceID() != null);
        assertEquals(request.getString(R.string.msg_result_buy_licence_request_unlock), lastAlert());
        assertEquals(KRLicenceStatus.pending, reload(klassId).getLicenceStatus());
        assertEquals(KRKlassPlan.free, reload(klassId).getPlan());
    }

    /**
     * Asks KRClient for the klasses and reads the refreshed map. The one-element array lets the
     * anonymous handler set a flag that the lambda can read. Fails through assertNotNull if
     * klassId is not among the klasses.
     */
    private static KRKlass reload(String klassId) {
        boolean[] done = new boolean[1];
        KRClient.getInstance().getKlasses(new KRApiHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        App.waitFor("the klasses", () -> done[0]);
        KRKlass klass = KRClient.getInstance().getKlasses().get(klassId);
        assertNotNull(klass);
        return klass;
    }

    /** The view of the bottom sheet with this tag, once it shows. */
    private static View sheet(FragmentActivity activity, String tag) {
        // The assignment inside the condition keeps the fragment found on the poll that passes. A
        // non-null view means its layout has been created.
        DialogFragment[] sheet = new DialogFragment[1];
        App.waitFor("the sheet " + tag, () -> (sheet[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && sheet[0].getView() != null);
        return sheet[0].getView();
    }

    /** The message of the latest alert, once it shows; then it is closed with its button. */
    private static String lastAlert() {
        // ProgressDialog is an AlertDialog, so without this check a request's progress spinner
        // would be read as the alert. The isShowing check skips the previous, already closed
        // alert, which stays the latest until a new one appears.
        App.waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the alert closed", () -> !alert.isShowing());
        return message;
    }

    /**
     * Each child must be an EditText; any other child ends the test with a ClassCastException.
     */
    private static EditText[] fields(View cardWidget) {
        ViewGroup group = (ViewGroup) cardWidget;
        EditText[] fields = new EditText[group.getChildCount()];
        for (int i = 0; i < fields.length; i++) fields[i] = (EditText) group.getChildAt(i);
        return fields;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Empty texts are left out, so the list holds only visible words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void click(View view, String text) {
        // contentEquals compares the String with the view's CharSequence, which may be a styled
        // Spannable rather than a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            App.waitFor("the tap", () -> true);
            return;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
    }
}

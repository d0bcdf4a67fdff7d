/*
 * Drives the prime offers screens end to end under Robolectric. It runs against the server started
 * by App, with the billing store swapped for one that lists subscriptions but reports none paid. A
 * newly signed-up user opens the home screen's offers tab, checks partner names on rows found by
 * title, and redeems a coupon offer. The user then follows an offer's link and tries a
 * subscribers-only offer that leads to the plans screen. The helpers share one flow: row scrolls
 * the list until it finds the row with a title, openOffer taps that row's offer button and opens
 * the activity started next, and partner reads a row's partner label.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRPrimeOfferDetailsActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionPlanActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;

/** J18: prime offers: the offers tab, a coupon redeemed, an offer for subscribers leading to the (unpaid) plans. */
@RunWith(RobolectricTestRunner.class)
public class J18PrimeOffersTest {

    @BeforeClass
    public static void server() throws Exception {
        // Both the server and the store are static, so they hold for the whole class until stop
        // undoes them.
        App.startServer();
        // The store lists the subscriptions and has none paid.
        BillingProcessor.store = new J13SubscriptionTest.TestStore();
    }

    @AfterClass
    public static void stop() {
        // Restores a default store so later test classes don't inherit the one that reports
        // nothing paid, then stops the server.
        BillingProcessor.store = new BillingProcessor.Store();
        App.server.stop();
    }

    @Test
    public void offersCouponAndSubscribersOnly() {
        // The first splash run leads into sign-up. The intent it starts is drained with
        // nextStarted, and after signing up a second splash run reaches the home screen.
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        App.signUp("33644444444", "Lucie", "Aubrac");
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());

        // The offers tab shows the three offers of the user's country.
        View offersTab = ((KRBottomNavigationView) home.findViewById(R.id.bottomNavigationView)).menuItems.getChildAt(4);
        // Child 4 of the navigation's menu items is the offers tab. The test waits for it to be
        // visible before clicking it.
        App.waitFor("the offers tab", () -> offersTab.getVisibility() == View.VISIBLE);
        offersTab.performClick();
        // The expected count is 4 because adapter position 0 is the cover row, followed by the
        // three offers.
        App.waitFor("the offers", () -> home.findViewById(R.id.offersList) != null
                && ((RecyclerView) home.findViewById(R.id.offersList)).getAdapter().getItemCount() == 4);
        RecyclerView offers = home.findViewById(R.id.offersList);
        assertEquals("Bookworm Club", partner(row(offers, "20% off your first book box")));
        assertEquals("Little Labs", partner(row(offers, "A free science kit")));

        // A coupon offer: its details, then the user's coupon.
        KRPrimeOfferDetailsActivity reading = openOffer(offers, "20% off your first book box");
        assertTrue(App.texts(reading).contains("Bookworm Club"));
        // The age range is rendered with the localised "years" label appended, so the expectation
        // is built from the same string resource.
        assertTrue(App.texts(reading).contains("3-12 " + reading.getString(R.string.str_label_years)));
        // After redeeming, the coupon button shows the "your coupon" label, a line break and the
        // code, and the redeem button is gone.
        reading.findViewById(R.id.btnRedeem).performClick();
        TextView coupon = reading.findViewById(R.id.btnCoupon);
        App.waitFor("the coupon", () -> coupon.getVisibility() == View.VISIBLE);
        assertTrue(coupon.getText().toString().startsWith(reading.getString(R.string.str_label_yourusercoupon) + "\nBOOK-"));
        assertEquals(View.GONE, reading.findViewById(R.id.btnRedeem).getVisibility());

        // An offer with a link: "Go to offer" opens it.
        KRPrimeOfferDetailsActivity museum = openOffer(offers, "Family day at the museum");
        // App.tap finds a view by its text under the decor view. The intent it starts carries the
        // offer's link as its data string.
        App.tap(museum.getWindow().getDecorView(), "Go to offer");
        assertEquals("https://www.example.org/family-day", App.nextStarted().getDataString());

        // An offer for subscribers only: a user without a subscription is led to the plans, where nothing is bought.
        KRPrimeOfferDetailsActivity science = openOffer(offers, "A free science kit");
        // On an offer for subscribers only, redeem starts the plans activity instead of showing a
        // coupon.
        science.findViewById(R.id.btnRedeem).performClick();
        KRSubscriptionPlanActivity plans = App.open(App.nextStarted());
        TextView price = plans.findViewById(R.id.txtPrice1);
        // Waits until the first price label shows the amount from the store's listing.
        App.waitFor("the plans", () -> price.getText().toString().contains("29.99"));
        plans.findViewById(R.id.btn_subscribe_to_prime).performClick();
        // The always-true condition only lets waitFor run pending work, so the store's reply is
        // handled before the assertions.
        App.waitFor("the store's answer", () -> true);
        // Because the store reports no paid subscription, the user stays non-prime and the offer
        // screen is unchanged: redeem is still visible and no coupon is shown.
        assertFalse(KRClient.getInstance().getUser().isPrime());
        assertEquals(View.VISIBLE, science.findViewById(R.id.btnRedeem).getVisibility());
        assertEquals(View.GONE, science.findViewById(R.id.btnCoupon).getVisibility());
    }

    private static KRPrimeOfferDetailsActivity openOffer(RecyclerView offers, String title) {
        row(offers, title).findViewById(R.id.btnOffer).performClick();
        return App.open(App.nextStarted());
    }

    /** The list's row of the offer with this title, scrolled to (row 0 is the cover). */
    private static View row(RecyclerView offers, String title) {
        // Starts at 1 to skip the cover row. Each position is scrolled to and waited for, because
        // findViewHolderForAdapterPosition returns null until the list has laid that row out.
        for (int i = 1; i < offers.getAdapter().getItemCount(); i++) {
            offers.scrollToPosition(i);
            // A final copy of the index is needed for the lambda to capture.
            int position = i;
            App.waitFor("row " + i, () -> offers.findViewHolderForAdapterPosition(position) != null);
            View row = offers.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares directly against the label's CharSequence, and the first
            // matching row is returned.
            if (title.contentEquals(((TextView) row.findViewById(R.id.txtTitle)).getText())) return row;
        }
        // Reached only when no row after the cover has this title, which fails the test with the
        // missing title.
        throw new AssertionError("no offer " + title);
    }

    private static String partner(View row) {
        return ((TextView) row.findViewById(R.id.txtPartnerName)).getText().toString();
    }
}

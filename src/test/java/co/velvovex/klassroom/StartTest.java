/*
 * Opens the splash screen twice. With no account it starts the phone registration screen. After an
 * account is made directly through the SDK calls against the test server, it starts home. Home's
 * settings label is checked only after the XMPP stream has authenticated.
 */
package co.velvovex.klassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServedByStandIn {

    @Test
    public void newUserSignsUpThenLandsHome() {
        // With no auth token yet, the splash routes to registration.
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent next = App.nextStarted();
        assertEquals(RegisterPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.texts(App.open(next)).contains(RuntimeEnvironment.getApplication().getString(R.string.str_title_phone)));

        // A one-element array lets the anonymous handlers set a flag that the enclosing method can
        // read.
        boolean[] done = new boolean[1];
        KRUser.verifyPhone("33612345678", new KRApiHandler<String>() {
            @Override
            public void onSuccess(String email) {
                done[0] = true;
            }
        });
        // The handlers run asynchronously, so the test polls until the flag is set.
        App.waitFor("the SMS", () -> done[0]);
        // The flag is reset so that the next wait cannot pass on the earlier callback.
        done[0] = false;
        // The code is the one the server recorded for this number, so verifyPhone must have
        // completed first.
        KRUser.register("33612345678", App.server.lastSmsCode("33612345678"), "Ada", "Lovelace", "ada@example.com", "FR", "en", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        App.waitFor("the new account", () -> done[0]);
        // register stores a token, so the next splash treats the user as signed in.
        assertNotNull(KRClient.getInstance().getAuthToken());

        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        next = App.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        App.waitFor("the XMPP login", () -> KRClient.getInstance().getXmppStream() != null && KRClient.getInstance().getXmppStream().isAuthenticated());
        assertTrue(App.texts(App.open(next)).contains(RuntimeEnvironment.getApplication().getString(R.string.str_label_tab_settings)));
    }
}

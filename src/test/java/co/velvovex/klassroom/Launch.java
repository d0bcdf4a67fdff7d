package co.velvovex.klassroom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;

/**
 * Starts the app: the stand-in server, then the launcher SplashActivity in Robolectric, and shows the
 * screen it leads to (its texts, and a PNG in target/launch.png). With -Dphone=NUMBER the account of
 * that number is made first through the app's own sign-up code, so the start leads home.
 * Not a test (surefire's default run skips it): see README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @BeforeClass
    public static void server() throws Exception {
        App.startServer();
    }

    @Test
    public void start() throws Exception {
        String phone = System.getProperty("phone");
        if (phone != null) {
            boolean[] done = new boolean[1];
            KRUser.verifyPhone(phone, new KRApiHandler<String>() {
                @Override
                public void onSuccess(String email) {
                    done[0] = true;
                }
            });
            App.waitFor("the SMS", () -> done[0]);
            KRUser.register(phone, App.server.lastSmsCode(phone), "Ada", "Lovelace", "", "FR", "en", null, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    done[0] = false;
                }
            });
            App.waitFor("the new account", () -> !done[0]);
        }
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Activity screen = App.open(App.nextStarted());
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : App.texts(screen)) System.out.println("   " + text);
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/launch.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        App.server.stop();
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }
}

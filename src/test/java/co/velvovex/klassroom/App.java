package co.velvovex.klassroom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.minidns.dnsname.DnsName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/** What the tests share: the stand-in server, waiting for the app, starting its screens, reading them. */
public final class App {

    public static StandInServer server;

    private App() {
    }

    /** A new start of the app from its launcher, which lands on home (the user is signed in). */
    public static co.velvovex.klassroom.activity.HomeActivity home() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        open(new Intent(RuntimeEnvironment.getApplication(), co.velvovex.klassroom.activity.SplashActivity.class));
        Intent home = nextStarted();
        org.junit.Assert.assertEquals(co.velvovex.klassroom.activity.HomeActivity.class.getName(), home.getComponent().getClassName());
        return open(home);
    }

    /** Starts a fresh stand-in server and points this JVM (the app's KRClient) at it. */
    public static StandInServer startServer() throws Exception {
        if (server != null) server.stop();
        // as in a new app process: no client or manager (its user, event listeners of earlier screens) is left from the test before
        for (Class<?> single : new Class<?>[]{co.velvovex.klassroom.sdk.klassroom.KRClient.class, co.velvovex.klassroom.model.KlassroomManager.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // nor screens of the test before (they belong to its application: closeAll must not stop them here)
        OPENED.clear();
        server = StandInServer.start(0, 0);
        server.useInThisJvm();
        // Smack asks a DNS server even for 127.0.0.1; the JVM's own lookup is enough here.
        SmackConfiguration.getVersion();
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                return null;
            }
        });
        return server;
    }

    /** Runs the main looper until the condition holds (the app's HTTP and XMPP work runs on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app starts, once it has started one. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor("a new screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity of that intent as the system would, and brings it on screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        assertNotNull(intent.getComponent());
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            OPENED.add(screen);
            shadowOf(Looper.getMainLooper()).idle();
            draw(screen.get());
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the screen once, as a device shows it (its views' and decorations' drawing code runs). */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
    }

    private static final List<org.robolectric.android.controller.ActivityController<?>> OPENED = new ArrayList<>();

    /** Leaves every screen that open() started (paused, stopped, destroyed), as when the app's task goes away. */
    public static void closeAll() {
        for (org.robolectric.android.controller.ActivityController<?> screen : OPENED) {
            if (screen.get().isDestroyed()) continue;
            if (!screen.get().isFinishing()) screen.get().finish();
            screen.pause().stop().destroy();
        }
        OPENED.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the screen shows, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Signs a new user up through the app's own code (KRUser.verifyPhone / register, the code the stand-in texted). */
    public static void signUp(String phone, String firstName, String lastName) {
        boolean[] done = new boolean[1];
        KRUser.verifyPhone(phone, new KRApiHandler<String>() {
            @Override
            public void onSuccess(String email) {
                done[0] = true;
            }
        });
        waitFor("the SMS", () -> done[0]);
        done[0] = false;
        KRUser.register(phone, server.lastSmsCode(phone), firstName, lastName,
                firstName.toLowerCase() + "@example.com", "FR", "en", null, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }
                });
        waitFor("the new account", () -> done[0]);
    }

    /** A call of another device (another user's, or the same user's) to the stand-in's HTTP API; its answer, which must be ok. */
    public static String post(String method, String token, String... params) throws Exception {
        StringBuilder query = new StringBuilder("auth_token=" + token);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"ok\":true"));
            return answer;
        }
    }

    /** Makes a klass of the signed-in teacher, with its school, through the app's own KRSchool.save / KRKlass.save; its ID. */
    public static String newKlass(String name) {
        return newKlass(name, App::waitFor);
    }

    /** As newKlass(name), waiting for each answer with the given wait (as a test whose frames run only as time passes waits). */
    public static String newKlass(String name, BiConsumer<String, BooleanSupplier> wait) {
        boolean[] done = new boolean[1];
        KRSchool school = new KRSchool();
        school.setName(name + " School");
        school.setCountryID("FR");
        school.save(new KRApiHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        wait.accept("the school", () -> done[0]);
        done[0] = false;
        KRKlass klass = new KRKlass();
        klass.setName(name);
        klass.setCapacity(25);
        klass.setLanguage("en");
        klass.setSchool(school);
        klass.setAdminInfoType(KRMemberType.teacher);
        klass.setStartDate(new Date());
        klass.setEndDate(new Date(System.currentTimeMillis() + 200L * 24 * 3600 * 1000));
        klass.save(new KRApiHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        wait.accept("the klass", () -> done[0]);
        return klass.getId();
    }

    /** Runs a call of the app's model code, waits for its answer and gives its data; fails with the server's message on an error. */
    @SuppressWarnings("unchecked")
    public static <T> T call(java.util.function.Consumer<KRApiHandler> action) {
        Object[] answer = new Object[3];
        action.accept(new KRApiHandler<Object>() {
            @Override
            public void onSuccess() {
                answer[2] = Boolean.TRUE;
            }

            @Override
            public void onSuccess(Object data) {
                answer[0] = data;
                answer[2] = Boolean.TRUE;
            }

            @Override
            public void onError(co.velvovex.klassroom.sdk.klassroom.exception.KRException e) {
                answer[1] = e;
                answer[2] = Boolean.TRUE;
            }
        });
        waitFor("the server", () -> answer[2] != null);
        if (answer[1] != null) throw new AssertionError(((Exception) answer[1]).getMessage());
        return (T) answer[0];
    }

    /** Switches the app to the account of this auth token (as a new sign-in on this device would) and connects. */
    public static void signIn(String token) {
        co.velvovex.klassroom.sdk.klassroom.KRClient client = co.velvovex.klassroom.sdk.klassroom.KRClient.getInstance();
        client.disconnect();
        waitFor("the old session closed", () -> client.getXmppStream() == null || !client.getXmppStream().isConnected());
        co.velvovex.klassroom.sdk.klassroom.KRClient.getInstance().setUser(null);
        co.velvovex.klassroom.sdk.klassroom.KRClient.getInstance().setAuthToken(token);
        call(co.velvovex.klassroom.sdk.klassroom.KRClient.getInstance()::connect);
        waitFor("the new session", () -> client.getXmppStream() != null && client.getXmppStream().isAuthenticated());
    }

    /**
     * A new parent (signed up now) with a child asks to join the klass of the signed-in teacher, who accepts:
     * through the app's own KRUser.saveStudent, KRJoinRequest.send / accept. The app is the teacher's again after;
     * gives the parent's auth token.
     */
    public static String newParent(String klassId, String phone, String firstName, String lastName, String childFirstName) {
        co.velvovex.klassroom.sdk.klassroom.KRClient client = co.velvovex.klassroom.sdk.klassroom.KRClient.getInstance();
        String teacherToken = client.getAuthToken();
        String key = client.getKlasses().get(klassId).getKey();
        signUp(phone, firstName, lastName);
        String parentToken = client.getAuthToken();
        co.velvovex.klassroom.sdk.klassroom.model.KRStudent child = new co.velvovex.klassroom.sdk.klassroom.model.KRStudent();
        child.setFirstName(childFirstName);
        child.setLastName(lastName);
        child.setRelationship(co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship.mother);
        co.velvovex.klassroom.sdk.klassroom.model.KRStudent saved = call(h -> client.getUser().saveStudent(child, h));
        co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest request = new co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest();
        request.setKlassKey(key);
        request.setType(KRMemberType.parentrelative);
        request.setPosition("");
        request.getStudents().add(saved.getId());
        call(request::send);
        co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest sent = client.getRequests().values().iterator().next();
        signIn(teacherToken);
        call(sent::accept);
        return parentToken;
    }

    /** Starts the activity of that intent as App.open does, keeping its controller (to pause and resume it when a screen on top closes). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> start(Intent intent) {
        try {
            org.robolectric.android.controller.ActivityController<T> controller =
                    Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            draw(controller.get());
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The window of the dialog shown last. */
    public static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The texts that the last dialog shows. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(dialog(), texts);
        return texts;
    }

    /** Taps the shown view with this text (or the clickable view around it). */
    public static void tap(View root, String text) {
        View found = find(root, text);
        if (found == null) fail("no \"" + text + "\" on screen");
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) found = (View) found.getParent();
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row with this text in the list of the last alert dialog (an options menu). */
    public static void pick(String text) {
        android.widget.ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (find(item, text) != null) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no \"" + text + "\" to pick");
    }

    /** The row of the list that shows this text, scrolling the list to it as a user would. */
    public static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (holder != null && find(holder.itemView, text) != null) return holder.itemView;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Plays a teacher and a parent on one server. The teacher signs up and creates a klass; the parent
 * signs up, adds a child, follows klass links through the splash to the join screen and sends a
 * join request. Signed in again as the teacher, the test accepts the request, posts and opens a
 * chat with the parent. Signed in as the parent, it registers a push token through the
 * notification service and feeds that service pushes. It checks that a push about the user's own
 * action shows nothing, that a post push shows a toast opening the comments, and that a chat push
 * with the process cached posts a notification leading through the splash to the chat session.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassCommentActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.chat.KRChatBridgeActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassInfoActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassTypeActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.service.NotificationsListenerService;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

/** J19: a parent new on this device follows a klass link, then gets a post push in the app and a chat push outside it. */
@RunWith(RobolectricTestRunner.class)
public class J19PushTest extends ServedByStandIn {

    @Test
    public void pushesAndLinkLandOnTheirScreens() {
        // the teacher's klass (J1, J3 through the app's model code)
        String teacherToken = signUp("33611111111", "Grace", "Hopper");
        String klassId = App.newKlass("Maths 6B");
        // The key comes from the client's cached klasses after newKlass has created the klass.
        String key = KRClient.getInstance().getKlasses().get(klassId).getKey();

        // a parent, new on this device, with a child
        String parentToken = signUp("33622222222", "Ada", "Lovelace");
        String parentId = KRClient.getInstance().getUser().getUsername();
        KRStudent child = new KRStudent();
        child.setFirstName("Byron");
        child.setLastName("Lovelace");
        child.setRelationship(KRRelationship.mother);
        // The saved child's id is what the join request carries later.
        KRStudent savedChild = App.call(h -> KRClient.getInstance().getUser().saveStudent(child, h));

        // a link without a key: the join screen says so
        openLink("https://127.0.0.1/joinklass?klass=" + key);
        assertEquals(string(R.string.lbl_wrond_qr_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the klass's link: the join screen with its key, and the server's check names the klass
        KRJoinKlassInfoActivity join = openLink("https://127.0.0.1/joinklass?key=" + key);
        assertEquals(key, ((EditText) join.findViewById(R.id.edtKlassKey)).getText().toString());
        // The confirmation only appears after the server's check, so the test waits for a showing
        // dialog naming the klass and its teacher.
        App.waitFor("the check", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains("Do you want to join the klass \"Maths 6B\" of Grace Hopper?"));
        click(ShadowDialog.getLatestDialog(), string(R.string.str_label_yes));
        Intent type = App.nextStarted();
        assertEquals(KRJoinKlassTypeActivity.class.getName(), type.getComponent().getClassName());
        // The type screen receives the request as JSON in the "join_request" extra. The test
        // completes it with the child's id and sends it itself instead of driving that screen.
        KRJoinRequest request = new Gson().fromJson(type.getStringExtra("join_request"), KRJoinRequest.class);
        request.getStudents().add(savedChild.getId());
        App.call(request::send);
        // Takes the first request in the client's request cache as the one just sent.
        KRJoinRequest sent = KRClient.getInstance().getRequests().values().iterator().next();

        // the teacher accepts, posts and writes to the parent
        App.signIn(teacherToken);
        App.call(sent::accept);
        KRPost post = new KRPost();
        post.setKlassID(klassId);
        post.setType(KRPostType.message);
        post.setText("Bring your compasses tomorrow");
        // Once sent, the post has the id that the pushes and the comments screen refer to.
        App.call(h -> post.send(null, h));
        KRMember parent = new KRMember();
        parent.setUsername(parentId);
        HashSet<KRMember> members = new HashSet<>(List.of(parent));
        // The chat is created with the parent as its only listed member.
        KRChat chat = App.call(h -> KRChat.create(klassId, members, null, h));
        KRChatMessage message = new KRChatMessage();
        message.setChatID(chat.getId());
        message.setType(KRPostType.message);
        message.setText("Byron did well today");
        App.call(h -> message.send(null, h));

        // the parent's device: its push token goes to the server through the service
        App.signIn(parentToken);
        HomeActivity home = throughSplash(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        NotificationsListenerService service = Robolectric.setupService(NotificationsListenerService.class);
        // Delivers a new token to the service the way Firebase would. The wait checks that the
        // server then records it under the parent.
        service.onNewToken("device-token-1");
        App.waitFor("the token on the server", () -> parentId.equals(App.server.pushTokenUser("device-token-1")));

        // in the app: a push about the parent's own doing shows nothing; the teacher's post shows a toast whose View opens it
        Map<String, String> postPush = Map.of("event", "post", "klassID", klassId, "postID", post.getId(),
                "title", "Maths 6B", "body", "Grace Hopper: Bring your compasses tomorrow");
        // This push has fromUser set to the signed-in parent, so it concerns the parent's own
        // action and must not produce a toast.
        service.onMessageReceived(push(Map.of("event", "post", "klassID", klassId, "postID", post.getId(),
                "title", "Maths 6B", "body", "Ada Lovelace liked a post", "fromUser", parentId)));
        // Flushing the main looper first lets any toast be posted before its absence is checked.
        App.waitFor("the main looper", () -> true);
        // The toast text is the title, a blank line, then the body.
        assertFalse(App.texts(home).contains("Maths 6B\n\nAda Lovelace liked a post"));
        service.onMessageReceived(push(postPush));
        App.waitFor("the toast", () -> App.texts(home).contains("Maths 6B\n\nGrace Hopper: Bring your compasses tomorrow"));
        click(home.getWindow().getDecorView(), string(R.string.str_btn_VIEW));
        Intent comments = App.nextStarted(); // the latest first: the comments over the klass's timeline
        assertEquals(KRKlassCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(post.getId(), comments.getStringExtra("postID"));
        // The second intent out is the klass timeline, keyed by the "klass_id" extra.
        Intent timeline = App.nextStarted();
        assertEquals(KRKlassTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(klassId, timeline.getStringExtra("klass_id"));
        KRKlassCommentActivity commentScreen = App.open(comments);
        App.waitFor("the post", () -> App.texts(commentScreen).contains("Bring your compasses tomorrow"));

        // outside the app: the chat push is a notification that opens the chat through the splash
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 0, null);
        // Marking the app's own process as cached makes it look backgrounded, so the chat push is
        // expected to become a system notification rather than a toast.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        service.onMessageReceived(push(Map.of("event", "chat_message", "chatID", chat.getId(),
                "title", "Grace Hopper", "body", "Byron did well today")));
        // The notification is looked up by the service's fixed id.
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(NotificationsListenerService.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals("Grace Hopper", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's PendingIntent wraps a splash intent. Once the splash reaches home,
        // the next intent started is the chat bridge.
        throughSplash(shadowOf(notification.contentIntent).getSavedIntent());
        Intent bridge = App.nextStarted();
        assertEquals(KRChatBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        assertEquals(chat.getId(), bridge.getStringExtra("chatID"));
        App.open(bridge);
        // Opening the bridge starts the chat session screen.
        Intent session = App.nextStarted();
        assertEquals(KRChatSessionActivity.class.getName(), session.getComponent().getClassName());
        KRChatSessionActivity chatScreen = App.open(session);
        assertTrue(App.texts(chatScreen).contains("Grace Hopper"));
        RecyclerView messages = chatScreen.findViewById(R.id.chatSession_listMessages);
        App.waitFor("the message", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 2); // the message, then the loader row
        // rowTexts is needed because the message list gets no height here, so it lays out no rows
        // to read.
        assertTrue(rowTexts(messages, 0).contains("Byron did well today"));
    }

    /** Opens the splash as the system would and follows it to the home screen. */
    private static HomeActivity throughSplash(Intent splash) {
        // Clears queued started intents so the nextStarted calls after it see only what this
        // splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        App.open(splash);
        Intent home = App.nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return App.open(home);
    }

    /** A link tapped in another app: the system resolves it to the app's splash. */
    private static <T extends Activity> T openLink(String link) {
        // The BROWSABLE category matches how a link from another app arrives. resolveActivity
        // checks that the manifest's filter picks the splash for it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(SplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The explicit component lets the test open the resolved activity directly.
        view.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        throughSplash(view);
        // After the home screen, the splash also starts the join screen with the original link as
        // its data.
        Intent next = App.nextStarted();
        assertEquals(KRJoinKlassInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getData().toString());
        return App.open(next);
    }

    private static RemoteMessage push(Map<String, String> data) {
        // Builds a data-only message with no notification part, so all handling rests on the
        // service's reading of the data map.
        return new RemoteMessage.Builder("klassroom").setData(data).build();
    }

    private static String signUp(String phone, String first, String last) {
        App.signUp(phone, first, last);
        return KRClient.getInstance().getAuthToken();
    }

    /** The texts of the list's row at that position, as the list binds it (the chat layout stacks its editor above the list, which gets no height on the test screen). */
    private static List<String> rowTexts(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound by hand for the given position, since the list
        // itself lays out none. The holder is never attached to the list.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        List<String> texts = new ArrayList<>();
        collect(row.itemView, texts, null);
        return texts;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> texts(Dialog dialog) {
        ArrayList<String> texts = new ArrayList<>();
        // Reads the dialog's visible non-empty texts, depth first, from its window's decor view.
        collect(dialog.getWindow().getDecorView(), texts, null);
        return texts;
    }

    private static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        // A one-slot array lets the lambda record the first match, since a lambda cannot assign a
        // local variable.
        View[] found = new View[1];
        collect(root, new ArrayList<>(), v -> {
            // The comparison ignores case, and only the first visible match in depth-first order
            // is kept.
            if (found[0] == null && text.equalsIgnoreCase(((TextView) v).getText().toString())) found[0] = v;
        });
        assertNotNull("no \"" + text + "\" to tap", found[0]);
        // performClick returns true only when a click listener ran, so a matching view without one
        // fails the test.
        assertTrue(found[0].performClick());
        // The always-true wait flushes the main looper so the click's effects are done before the
        // caller goes on.
        App.waitFor("the main looper", () -> true);
    }

    private static void collect(View view, List<String> texts, Consumer<View> each) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are neither collected nor passed to the callback. Buttons count too, since
        // they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (each != null) each.accept(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into children in order, giving a depth-first walk that matches the order
            // texts appear in the list.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, each);
        }
    }
}

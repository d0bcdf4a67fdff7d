package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.KRUpdateChatActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.activity.chat.KRChatViewListActivity;
import co.velvovex.klassroom.activity.chat.KRCreateChatActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

/** J11: a teacher starts a chat with a parent from the chat tab and writes; the parent's answers arrive live over XMPP. */
@RunWith(RobolectricTestRunner.class)
// a phone 800dp high: on the default 470dp screen the chat tab's list is too short to show the chat's row
@Config(qualifiers = "h800dp")
public class J11ChatTest extends ServedByStandIn {

    @Test
    public void teacherWritesParentAnswersLive() throws Exception {
        App.signUp("33611111111", "Grace", "Hopper");
        String klassId = App.newKlass("Maths 6B");
        // the parent is on another device: only its auth token is kept here; the app is the teacher's
        String parentToken = App.newParent(klassId, "33622222222", "Ada", "Lovelace", "Byron");
        App.newParent(klassId, "33633333333", "Mary", "Somerville", "Woronzow");

        // chat tab → new chat → the parent
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        KRBottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView);
        tabs.menuItems.getChildAt(1).performClick();
        App.waitFor("the chat tab", () -> home.findViewById(R.id.rvChats) != null);
        View chats = (View) home.findViewById(R.id.rvChats).getParent();
        chats.findViewById(R.id.navigationHeaderView).findViewById(R.id.navigationheader_btnAction).performClick();
        KRCreateChatActivity create = App.open(App.nextStarted());
        RecyclerView members = create.findViewById(R.id.lst_memberlist_list);
        App.waitFor("the members", () -> App.row(members, "Ada Lovelace") != null);
        ((MemberViewHolder) members.getChildViewHolder(App.row(members, "Ada Lovelace"))).getCheckSelect().performClick();
        create.findViewById(R.id.selectMember_btnDone).performClick();
        ActivityController<KRChatSessionActivity> screen = Robolectric.buildActivity(KRChatSessionActivity.class, App.nextStarted()).setup();
        KRChatSessionActivity session = screen.get();
        String empty = session.getString(R.string.str_chat_empty);
        App.waitFor("the chat screen", () -> session.findViewById(R.id.chatSession_listMessages) != null);
        RecyclerView messages = session.findViewById(R.id.chatSession_listMessages);
        // on a phone's screen the message list has room under the header and the text field
        assertTrue("list height " + messages.getHeight(), messages.getHeight() > 0);
        App.waitFor("the empty chat", () -> App.row(messages, empty) != null);
        assertTrue(App.texts(session).contains("Ada Lovelace"));

        // an empty message is not sent: nothing reaches the server, the chat stays empty
        View send = session.findViewById(R.id.btnPost);
        EditText field = session.findViewById(R.id.edtComment);
        send.performClick();
        App.waitFor("the main looper", () -> true);
        assertNotNull(App.row(messages, empty));
        assertFalse(KRClient.getInstance().getChats().values().stream().anyMatch(c -> !c.isNew()));

        // two messages: the first one creates the chat on the server
        write(session, "Hello, Byron did well today.");
        App.waitFor("the first message", () -> field.getText().length() == 0);
        write(session, "Can we meet on Friday?");
        App.waitFor("the two messages", () -> App.row(messages, "Hello, Byron did well today.") != null && App.row(messages, "Can we meet on Friday?") != null);
        assertNull(App.row(messages, empty));
        KRChat chat = KRClient.getInstance().getChats().values().stream().filter(c -> !c.isNew()).findFirst().get();

        // the parent answers from her device: the stanza reaches the open chat live
        App.post("chat.send_message", parentToken, "chatID", chat.getId(), "text", "Yes, Friday at 5 is fine.");
        App.waitFor("the parent's answer, live", () -> App.row(messages, "Yes, Friday at 5 is fine.") != null);

        // the teacher corrects her second message (long press → edit)
        App.row(messages, "Can we meet on Friday?").findViewById(R.id.chat_txtMessage).performLongClick();
        App.pick(session.getString(R.string.str_dialog_item_edit_message));
        assertEquals("Can we meet on Friday?", field.getText().toString());
        field.setText("Can we meet on Friday at 5?");
        send.performClick();
        App.waitFor("the edited message", () -> App.row(messages, "Can we meet on Friday at 5?") != null);
        assertNull(App.row(messages, "Can we meet on Friday?"));

        // she deletes her first message (long press → delete → yes): the row goes, and the server no longer has it
        App.row(messages, "Hello, Byron did well today.").findViewById(R.id.chat_txtMessage).performLongClick();
        App.pick(session.getString(R.string.str_dialog_item_delete_message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the deleted message", () -> App.row(messages, "Hello, Byron did well today.") == null);
        assertFalse(App.post("chat.messages", parentToken, "id", chat.getId()).contains("Hello, Byron did well today."));

        // the parent reads the edited message on her device; the teacher sees it seen, and who saw it
        String edited = chat.getMessages().values().stream().filter(m -> m.getText().equals("Can we meet on Friday at 5?")).findFirst().get().getId();
        App.post("chat.view", parentToken, "messageID", edited);
        String seen = session.getString(R.string.str_label_seen).toLowerCase();
        App.waitFor("the message seen", () -> texts(App.row(messages, "Can we meet on Friday at 5?")).contains(seen));
        App.row(messages, "Can we meet on Friday at 5?").findViewById(R.id.viewViews).performClick();
        KRChatViewListActivity viewers = App.open(App.nextStarted());
        RecyclerView readers = viewers.findViewById(R.id.lst_memberlist_list);
        App.waitFor("who saw it", () -> App.row(readers, "Ada Lovelace") != null);
        assertTrue(App.texts(viewers).contains(viewers.getString(R.string.str_label_viewed, 1)));

        // an audio message (a sound chosen on the device): sent, it shows in the chat, which draws
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        session.findViewById(R.id.id_postmessageattachment_btnaudio).performClick();
        App.pick(session.getString(R.string.str_label_gallery_audio));
        Intent sound = App.nextStarted();
        File wav = new File(session.getExternalFilesDir(null), "Song.wav");
        Files.write(wav.toPath(), "RIFF....WAVEfmt ".getBytes());
        Shadows.shadowOf(session).receiveResult(sound, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        send.performClick();
        App.waitFor("the audio message", () -> chat.getMessages().values().stream().anyMatch(m -> !m.getAudios().isEmpty()));
        App.waitFor("its row", () -> App.row(messages, "Song.wav") != null);
        App.draw(session);

        // the chat's options: a row is tapped by its word
        session.findViewById(R.id.navigationheader_btnAction).performClick();
        App.tap(App.open(App.nextStarted()).getWindow().getDecorView(), session.getString(R.string.add_remove_members));
        assertEquals(KRUpdateChatActivity.class.getName(), App.nextStarted().getComponent().getClassName());

        // back on the chat tab, a new answer of the parent shows in the chat's row, with one unread message
        session.findViewById(R.id.navigationheader_btnBack).performClick();
        assertTrue(session.isFinishing());
        screen.pause().stop().destroy();
        App.post("chat.send_message", parentToken, "chatID", chat.getId(), "text", "See you then!");
        RecyclerView list = home.findViewById(R.id.rvChats);
        App.waitFor("the chat's row", () -> App.row(list, "Ada Lovelace") != null && texts(App.row(list, "Ada Lovelace")).toString().contains("See you then!"));
        assertTrue(texts(App.row(list, "Ada Lovelace")).contains("1"));
        assertEquals(1, chat.getUnreadMessages());

        // an answer that names the teacher (a mention, "<memberID|name>") shows in the chat's row as "@name"
        String teacher = KRClient.getInstance().getKlasses().get(klassId).getMembers().entrySet().stream()
                .filter(e -> e.getValue().getUser().getId().equals(KRClient.getInstance().getUser().getId())).findFirst().get().getKey();
        App.post("chat.send_message", parentToken, "chatID", chat.getId(), "text", "Thanks <" + teacher + "|Grace Hopper>!");
        App.waitFor("the mention in the chat's row", () -> App.row(list, "Ada Lovelace") != null
                && texts(App.row(list, "Ada Lovelace")).toString().contains("Thanks @Grace Hopper!"));

        // she adds a second parent (long press → add or remove members) and names the chat, then renames it (edit chat)
        App.row(list, "Ada Lovelace").findViewById(R.id.flChatRowItem).performLongClick();
        App.pick(home.getString(R.string.add_remove_members));
        View update = App.open(App.nextStarted()).getWindow().getDecorView();
        RecyclerView picks = update.findViewById(R.id.lst_memberlist_list);
        App.waitFor("the members", () -> App.row(picks, "Mary Somerville") != null);
        ((MemberViewHolder) picks.getChildViewHolder(App.row(picks, "Mary Somerville"))).getCheckSelect().performClick();
        App.tap(update, "Done");
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Friday meeting");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the named chat", () -> App.row(list, "Friday meeting") != null);
        App.row(list, "Friday meeting").findViewById(R.id.flChatRowItem).performLongClick();
        App.pick(home.getString(R.string.str_dialog_item_edit_chat));
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Friday meeting at 5");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the renamed chat", () -> App.row(list, "Friday meeting at 5") != null);

        // the app is left and started again: the group chats picked in the new chat tab no longer reach the list of the first start
        TextView firstType = home.findViewById(R.id.txtChatType);
        String all = firstType.getText().toString();
        App.closeAll();
        HomeActivity again = App.home();
        ((KRBottomNavigationView) again.findViewById(R.id.bottomNavigationView)).menuItems.getChildAt(1).performClick();
        App.waitFor("the chat tab again", () -> again.findViewById(R.id.txtChatType) != null);
        View chatsAgain = (View) again.findViewById(R.id.rvChats).getParent();
        ((KRNavigationHeaderView) chatsAgain.findViewById(R.id.navigationHeaderView)).getTopTabView().btnOptions.getChildAt(2).performClick();
        String groups = again.getString(R.string.str_chat_group_chats);
        App.waitFor("the group chats", () -> groups.contentEquals(((TextView) again.findViewById(R.id.txtChatType)).getText()));
        assertEquals(all, firstType.getText().toString());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void write(KRChatSessionActivity session, String text) {
        ((EditText) session.findViewById(R.id.edtComment)).setText(text);
        session.findViewById(R.id.btnPost).performClick();
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

/*
 * Drives the app end to end under Robolectric through one scenario about comments on a klass post.
 * A teacher signs up, creates a French klass whose comments need approval, and posts. A parent
 * then reacts to the post, translates it, comments, edits, deletes and mutes it. The teacher
 * approves the comment from the latest-comments screen, checks counts, reactions and views, and
 * pins and favourites the post. The test then pages through approved and waiting comments and lets
 * a page load fail. The test method switches between the two saved auth tokens with App.signIn,
 * and `openKlass` restarts from the splash screen each time a user's timeline is needed.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.ShadowGifDrawable;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassCommentActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.MemberDetailActivity;
import co.velvovex.klassroom.activity.ReactionListActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.ViewListActivity;
import co.velvovex.klassroom.activity.comments.posts.KRLastCommentsPostActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

/**
 * The tall 400x1000dp screen and the GIF shadow apply to every test here, and instrumentedPackages
 * lets Robolectric instrument the GIF library's classes so that ShadowGifDrawable can replace
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = ShadowGifDrawable.class, instrumentedPackages = "pl.droidsonroids.gif")
public class J06CommentsTest extends ServedByStandIn {

    @Test
    public void parentCommentsAndReactsTeacherApprovesAndSeesWhoRead() throws Exception {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // With no account yet, the splash screen's next started intent must target the phone
        // registration screen.
        assertEquals(RegisterPhoneActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        // a French klass whose comments the teacher approves (and no survey for the parents), a post, and a parent who joined
        App.signUp("33611110002", "Marie", "Curie");
        // The teacher's token is kept right after sign-up so that App.signIn can switch back to
        // this user later.
        String teacher = KRClient.getInstance().getAuthToken();
        KRKlass klass = KRClient.getInstance().getKlasses().get(App.newKlass("CE1 Curie"));
        klass.setLanguage("fr");
        // Comment validation is why the parent's comments carry an approval marker and land in the
        // teacher's to-approve tab.
        klass.setCommentValidation(true);
        klass.setKys(false);
        // All three klass settings reach the server in a single save.
        App.call(klass::save);
        KRPost trip = new KRPost();
        trip.setKlassID(klass.getId());
        trip.setText("Sortie au musée lundi");
        App.call(h -> trip.send(null, h));
        // App.newParent returns the parent's auth token, which the later App.signIn calls use.
        String parent = App.newParent(klass.getId(), "33611110003", "Paul", "Langevin", "Jean");

        // the parent translates the post, reacts, and comments twice (an empty comment can't be sent)
        App.signIn(parent);
        KRKlassTimelineActivity timeline = openKlass("CE1 Curie");
        RecyclerView posts = timeline.findViewById(R.id.rvContainer);
        App.waitFor("the post", () -> App.row(posts, "Sortie au musée lundi") != null);
        // The first click opens the reaction picker, and the second picks the clap reaction.
        App.row(posts, "Sortie au musée lundi").findViewById(R.id.viewReact).performClick();
        App.row(posts, "Sortie au musée lundi").findViewById(R.id.img_addmood_clap).performClick();
        App.waitFor("the reaction", () -> App.row(posts, "Sortie au musée lundi").findViewById(R.id.layout_rowpost_reactions).isShown());
        // Once translated, the row's text gains an "[en] " prefix, so every later lookup of this
        // row on the parent's timeline uses the prefixed text.
        App.tap(App.row(posts, "Sortie au musée lundi"), timeline.getString(R.string.str_label_translate, "English"));
        App.waitFor("the translation", () -> App.row(posts, "[en] Sortie au musée lundi") != null);
        App.row(posts, "[en] Sortie au musée lundi").findViewById(R.id.viewComment).performClick();
        KRKlassCommentActivity comments = App.open(App.nextStarted());
        EditText field = comments.findViewById(R.id.edtComment);
        View send = comments.findViewById(R.id.btnPost);
        field.setText("   ");
        // A comment of spaces only leaves the send button disabled.
        assertFalse(send.isEnabled());
        field.setText("Jean peut-il apporter son repas ?");
        send.performClick();
        RecyclerView thread = comments.findViewById(R.id.comment_listComments);
        // The field is cleared only after a successful send, so waiting for both an empty field
        // and the new row confirms the round trip.
        App.waitFor("the first comment", () -> field.length() == 0 && App.row(thread, "Jean peut-il apporter son repas ?") != null);
        field.setText("Merci");
        send.performClick();
        App.waitFor("the second comment", () -> field.length() == 0 && App.row(thread, "Merci") != null);
        // The marker shows because the klass was saved with comment validation on.
        assertTrue(App.row(thread, "Merci").findViewById(R.id.txtApproval).isShown());

        // ... edits the second, deletes the first
        App.tap(App.row(thread, "Merci"), "Merci");
        // Tapping the comment's text opens an item dialog, and choosing edit puts the text back in
        // the field, so the next send saves an edit instead of a new comment.
        App.pick(comments.getString(R.string.str_dialog_item_edit_comment));
        field.setText("Merci beaucoup");
        send.performClick();
        App.waitFor("the edit", () -> field.length() == 0 && App.row(thread, "Merci beaucoup") != null);
        App.tap(App.row(thread, "Jean peut-il apporter son repas ?"), "Jean peut-il apporter son repas ?");
        App.pick(comments.getString(R.string.str_dialog_item_delete_comment));
        App.tap(App.dialog(), comments.getString(R.string.str_label_yes));
        App.waitFor("the deletion", () -> App.row(thread, "Jean peut-il apporter son repas ?") == null);
        // Closing the comment screen leaves the parent's timeline, and its `posts` list, in use.
        comments.finish();

        // ... and mutes the post
        App.row(posts, "[en] Sortie au musée lundi").findViewById(R.id.img_rowpost_detail).performClick();
        App.pick(timeline.getString(R.string.str_dialog_item_mute));
        App.tap(App.dialog(), timeline.getString(R.string.str_label_yes));
        // After the mute the row may be rebound in either language, so the helper accepts both
        // texts.
        App.waitFor("the mute", () -> trip(posts).findViewById(R.id.img_rowpost_mute).isShown());

        // the teacher approves the comment from the latest comments, sees the reaction and who read the post
        App.closeAll();
        // The timeline is reopened from the splash screen, this time as the teacher.
        App.signIn(teacher);
        timeline = openKlass("CE1 Curie");
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        App.tap(timeline.findViewById(R.id.kmvKlassMenu), timeline.getString(R.string.str_menupost_comments));
        KRLastCommentsPostActivity latest = App.open(App.nextStarted());
        // Only one comment waits, because the parent's first comment was deleted and only "Merci
        // beaucoup" is left.
        String toApprove = latest.getString(R.string.tab_comments_1) + " (1)";
        App.waitFor("one comment to approve", () -> App.texts(latest).contains(toApprove));
        App.tap(latest.findViewById(R.id.viewTab), toApprove);
        RecyclerView list = latest.findViewById(R.id.listView);
        App.waitFor("the comment to approve", () -> App.row(list, "Merci beaucoup") != null);
        App.row(list, "Merci beaucoup").findViewById(R.id.btnAccept).performClick();
        App.tap(App.dialog(), latest.getString(R.string.str_label_yes));
        // Approval removes the comment from the waiting tab, and the switch to the first tab below
        // finds it there.
        App.waitFor("the approval", () -> App.row(list, "Merci beaucoup") == null);
        App.tap(latest.findViewById(R.id.viewTab), latest.getString(R.string.tab_comments_0));
        App.waitFor("the approved comment", () -> App.row(list, "Merci beaucoup") != null);
        // Reading the approved comments leaves the klass with no unread comments.
        assertEquals(0, latest.klass.getUnreadComments());
        App.tap(App.row(list, "Merci beaucoup"), latest.getString(R.string.str_label_translate, "English"));
        App.waitFor("the comment translated", () -> App.row(list, "[en] Merci beaucoup") != null);
        latest.finish();

        // on the post: the comment's count, who reacted (on to the parent's card), who read it
        RecyclerView teacherPosts = timeline.findViewById(R.id.rvContainer);
        App.waitFor("the post", () -> App.row(teacherPosts, "Sortie au musée lundi") != null);
        View post = App.row(teacherPosts, "Sortie au musée lundi");
        // The count is 1 because one of the parent's two comments was deleted.
        assertEquals("1", ((TextView) post.findViewById(R.id.txt_rowpost_comments)).getText().toString());
        post.findViewById(R.id.layout_rowpost_reactions).performClick();
        ReactionListActivity reactions = App.open(App.nextStarted());
        App.waitFor("who reacted", () -> App.texts(reactions).contains("Paul Langevin"));
        App.tap(reactions.getWindow().getDecorView(), "Paul Langevin");
        // Only the intent aimed at the member card is checked; that screen is never opened.
        assertEquals(MemberDetailActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        post.findViewById(R.id.txt_rowpost_views).performClick();
        ViewListActivity views = App.open(App.nextStarted());
        App.waitFor("who read", () -> App.texts(views).contains("Paul Langevin"));
        // The views list shows the formatted viewed label for one reader.
        assertTrue(App.texts(views).contains(views.getString(R.string.str_label_viewed, 1)));
        App.tap(views.getWindow().getDecorView(), views.getString(R.string.str_btn_remind_view));
        // The reminder only needs a yes in its confirmation dialog.
        App.tap(App.dialog(), views.getString(R.string.str_label_yes));

        // pin and favourite it
        post.findViewById(R.id.img_rowpost_detail).performClick();
        App.pick(timeline.getString(R.string.str_dialog_item_pin));
        // The row is looked up again after each action, since the list can rebind its views.
        App.waitFor("the pin", () -> App.row(teacherPosts, "Sortie au musée lundi").findViewById(R.id.img_rowpost_pin).isShown());
        App.row(teacherPosts, "Sortie au musée lundi").findViewById(R.id.img_rowpost_detail).performClick();
        App.pick(timeline.getString(R.string.str_dialog_item_favorite));
        App.waitFor("the favourite", () -> App.row(teacherPosts, "Sortie au musée lundi").findViewById(R.id.img_rowpost_favorite).isShown());
        App.closeAll();

        // a page of comments waiting for approval between the teacher's newest page and the approved comment:
        // scrolling down the first tab passes them and reaches the approved comment
        App.signIn(parent);
        for (int i = 1; i <= 20; i++) {
            // The loop counter is copied into a local because the lambda below may capture only
            // effectively final variables.
            String question = "Question " + i;
            // Each call runs under the parent's sign-in, so these 20 comments wait for approval.
            App.call(h -> trip.addComment(question, h));
        }
        App.signIn(teacher);
        // These 20 teacher comments are newer than the parent's 20 questions, which leaves the
        // approved "Merci beaucoup" below both groups.
        for (int i = 1; i <= 20; i++) {
            String answer = "Réponse " + i;
            App.call(h -> trip.addComment(answer, h));
        }
        timeline = openKlass("CE1 Curie");
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        App.tap(timeline.findViewById(R.id.kmvKlassMenu), timeline.getString(R.string.str_menupost_comments));
        KRLastCommentsPostActivity later = App.open(App.nextStarted());
        RecyclerView laterList = later.findViewById(R.id.listView);
        // The row can only appear once the first tab has loaded past the newer comments.
        App.waitFor("the approved comment below the waiting ones", () -> App.row(laterList, "Merci beaucoup") != null);

        // a comment the teacher writes on another device shows on the first tab once the tabs are switched
        App.post("post.add_comment", teacher, "postID", trip.getId(), "comment", "À lundi");
        // The tab label counts the parent's 20 waiting questions.
        App.tap(later.findViewById(R.id.viewTab), later.getString(R.string.tab_comments_1) + " (20)");
        App.waitFor("the comments to approve", () -> App.row(laterList, "Question 20") != null);
        App.tap(later.findViewById(R.id.viewTab), later.getString(R.string.tab_comments_0));
        // Switching back to the first tab reloads it and brings in the comment added behind its
        // back.
        App.waitFor("the comment from the other device", () -> App.row(laterList, "À lundi") != null);

        // with the server out of reach, the next page asked for at the list's end fails: the list may ask for it again
        App.server.stop();
        // Scrolling far past the content reaches the list's end, which asks for the next page.
        laterList.scrollBy(0, 100_000);
        assertTrue(later.adapter.isLoading);
        // The flag returns to false once the request fails, so reaching the end again can ask for
        // the page a second time.
        App.waitFor("the failed page given up", () -> !later.adapter.isLoading);
        App.closeAll();
    }

    /** The post's row, in French or translated. */
    private static View trip(RecyclerView posts) {
        // Prefers the French text and falls back to the translated one, so the result is null only
        // if neither row is shown.
        View row = App.row(posts, "Sortie au musée lundi");
        return row != null ? row : App.row(posts, "[en] Sortie au musée lundi");
    }

    /** From a new start (Splash, then Home), opens the klass's row. */
    private static KRKlassTimelineActivity openKlass(String name) {
        // Every call launches the splash screen anew, so the result reflects whichever user is
        // signed in now.
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(klasses, name) != null);
        App.row(klasses, name).performClick();
        // Clicking the klass row starts the timeline, which is opened and returned.
        return App.open(App.nextStarted());
    }
}

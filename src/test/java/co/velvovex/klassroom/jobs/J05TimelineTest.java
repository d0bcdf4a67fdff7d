/*
 * Walks a teacher through the timeline in one long test. The teacher posts a message with a photo
 * into a new album, a poll, a place, a document and an event, then votes, edits, deletes and reads
 * everything back after a fresh start. Along the way it checks the free-plan limits, files missing
 * from the device, poll percentages and replies required of parents. The cover row of the
 * timeline's KRPostAdapter is the way into the composer (compose), while openKlass, send, type and
 * photo are shared steps. Each section reuses klassId, the timeline and the feed opened before it,
 * so the sections depend on running in order. Some setup skips the UI: model objects from
 * KRClient's klass cache are sent, saved or voted directly through App.call.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRCreatePostActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.albums.KRAlbumDetailsActivity;
import co.velvovex.klassroom.activity.albums.KRCreateKlassAlbumActivity;
import co.velvovex.klassroom.activity.albums.KRKlassAlbumsActivity;
import co.velvovex.klassroom.activity.filterevent.KRListEventActivity;
import co.velvovex.klassroom.activity.postpoll.KRPollResultsActivity;
import co.velvovex.klassroom.activity.postpoll.KRPostPollActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubPlanActivity;
import co.velvovex.klassroom.adapter.KRPostAdapter;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sucho.placepicker.AddressData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class J05TimelineTest extends ServedByStandIn {

    @Test
    public void teacherPostsAMessageAndAPollThenReadsThem() throws IOException {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // With no account yet, the splash screen must send the user to phone registration.
        assertEquals(RegisterPhoneActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        App.signUp("33611110001", "Grace", "Hopper");
        String klassId = App.newKlass("CM2 Hopper");

        // a composer opened for a klass deleted since (the server no longer lists it either) closes
        KRKlass gone = KRClient.getInstance().getKlasses().get(App.newKlass("CE2 Gone"));
        // The klass object stays in hand after the delete; only its id is used below, here and
        // again for the album screen later.
        App.call(gone::delete);
        // Started directly with the deleted klass's id under "klassID", the composer has no klass
        // to show and must finish itself.
        KRCreatePostActivity orphan = App.open(new Intent(RuntimeEnvironment.getApplication(), KRCreatePostActivity.class).putExtra("klassID", gone.getId()));
        App.waitFor("the composer closed", orphan::isFinishing);

        KRKlassTimelineActivity timeline = openKlass("CM2 Hopper");
        RecyclerView posts = timeline.findViewById(R.id.rvContainer);
        KRPostAdapter adapter = (KRPostAdapter) posts.getAdapter();
        // coverViewHolder is only set once the adapter has bound the cover row, and that row holds
        // the button that opens the composer.
        App.waitFor("the timeline", () -> adapter.coverViewHolder != null);

        // a message: nothing to send while it is empty; groups are not in a free klass's plan
        adapter.coverViewHolder.itemView.findViewById(R.id.viewNewPost).performClick();
        KRCreatePostActivity create = App.open(App.nextStarted());
        View send = create.findViewById(R.id.btnSave);
        assertFalse(send.isEnabled());
        // The groups button of a free klass shows a dialog whose upgrade button starts the teacher
        // subscription screen.
        create.findViewById(R.id.addToList).performClick();
        assertTrue(App.dialogTexts().contains(create.getString(R.string.group_not_included_in_free_version)));
        App.tap(App.dialog(), create.getString(R.string.str_btn_upgrade));
        assertEquals(KRTeacherSubPlanActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        // type looks up the EditText inside the rich editor view, since that view is not itself
        // the text field.
        type(create.findViewById(R.id.createPost_txtMessage), "Swimming pool on Friday");
        assertTrue(send.isEnabled());
        // ... into a new album
        create.findViewById(R.id.addToAlbums).performClick();
        Intent albumsAsked = App.nextStarted();
        // App.start keeps the controller, so the album list can be paused and resumed to show the
        // album just created.
        ActivityController<KRKlassAlbumsActivity> albums = App.start(albumsAsked);
        App.tap(albums.get().getWindow().getDecorView(), albums.get().getString(R.string.create_new_album));
        KRCreateKlassAlbumActivity newAlbum = App.open(App.nextStarted());
        ((EditText) newAlbum.findViewById(R.id.txtAlbumName)).setText("Sports");
        newAlbum.findViewById(R.id.txtSave).performClick();
        App.waitFor("the album saved", newAlbum::isFinishing);
        albums.pause().resume();
        RecyclerView albumList = albums.get().findViewById(R.id.lstAlbums);
        App.waitFor("the album listed", () -> App.row(albumList, "Sports") != null);
        // Tapping an album picks it and finishes the list. Its result is handed to the composer
        // through receiveResult, and the label then names the album.
        App.tap(App.row(albumList, "Sports"), "Sports");
        assertTrue(albums.get().isFinishing());
        shadowOf(create).receiveResult(albumsAsked, Activity.RESULT_OK, shadowOf(albums.get()).getResultIntent());
        assertEquals(create.getString(R.string.add_to_album_with_name, "Sports"), ((TextView) create.findViewById(R.id.txtAddToAlbums)).getText().toString());
        // Granted up front, so the attach button goes straight to the picture dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        create.findViewById(R.id.id_postmessageattachment_btnimage).performClick();
        App.pick(create.getString(R.string.str_label_gallery));
        Intent gallery = App.nextStarted();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo().getPath());
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("resultPaths", picked));
        KRPostMessageAttachmentView attachments = create.findViewById(R.id.createPost_postMessageAttachmentView);
        // The file list fills before the thumbnail strip, so each is waited on separately.
        App.waitFor("the photo ready", () -> attachments.getFiles().size() == 1);
        RecyclerView strip = attachments.findViewById(R.id.id_postmessageattachment_listattachment);
        App.waitFor("the photo shown before sending", () -> strip.getChildCount() == 1);
        // The bytes as attached are kept to compare with the copy downloaded after sending.
        byte[] uploaded = attachments.getFiles().get(0).getData();
        send.performClick();
        App.waitFor("the message sent", create::isFinishing);

        // a poll: one answer only (several answers are not in the free plan)
        adapter.coverViewHolder.itemView.findViewById(R.id.viewNewPost).performClick();
        create = App.open(App.nextStarted());
        create.findViewById(R.id.btnMore).performClick();
        create.findViewById(R.id.viewMenuPoll).performClick();
        Intent asked = App.nextStarted();
        KRPostPollActivity poll = App.open(asked);
        ((EditText) poll.findViewById(R.id.edtTitle)).setText("Which day for the museum?");
        // Each tap adds one option row, so two taps give the two rows filled below.
        poll.findViewById(R.id.viewAddItem).performClick();
        poll.findViewById(R.id.viewAddItem).performClick();
        RecyclerView options = poll.findViewById(R.id.listItems);
        App.waitFor("two options", () -> options.getChildCount() == 2);
        ((EditText) options.getChildAt(0).findViewById(R.id.edtItem)).setText("Monday");
        ((EditText) options.getChildAt(1).findViewById(R.id.edtItem)).setText("Thursday");
        CompoundButton multiple = poll.findViewById(R.id.switchMultiple);
        // Checking the multiple-answer switch shows the free-plan dialog and turns the switch back
        // off.
        multiple.setChecked(true);
        assertTrue(App.dialogTexts().contains(poll.getString(R.string.not_included_in_free_version)));
        assertFalse(multiple.isChecked());
        ((CompoundButton) poll.findViewById(R.id.switchParticipate)).setChecked(true);
        ((CompoundButton) poll.findViewById(R.id.switchAnonymous)).setChecked(false);
        poll.findViewById(R.id.viewPollEnds).performClick();
        // Tapping the end row opens a date picker. It is set to tomorrow so that the poll ends in
        // the future.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the confirmed date open the time picker,
        // which is then the latest dialog. The time is kept as offered.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        poll.findViewById(R.id.btnSave).performClick();
        assertTrue(poll.isFinishing());
        // The poll screen finished with its result, which is delivered to the composer by hand
        // before the poll's text is typed.
        shadowOf(create).receiveResult(asked, Activity.RESULT_OK, shadowOf(poll).getResultIntent());
        type(create.findViewById(R.id.createPost_txtMessage), "Vote please");
        create.findViewById(R.id.btnSave).performClick();
        // create is reassigned later, so the lambda needs this copy, which does not change.
        KRCreatePostActivity sent = create;
        App.waitFor("the poll sent", sent::isFinishing);

        App.waitFor("both posts on the timeline", () -> App.row(posts, "Swimming pool on Friday") != null && App.row(posts, "Which day for the museum?") != null);
        // A post in an album shows a row with the in-album text for "Sports".
        assertNotNull(App.row(posts, timeline.getString(R.string.in_album, "Sports")));
        // the photo comes back as it went when the app downloads it
        KRPost message = null;
        // The message is found by its text in the cached klass's posts, and its first image gives
        // the URL to download.
        for (KRPost p : KRClient.getInstance().getKlasses().get(klassId).getPosts().values()) {
            if (p.getText().equals("Swimming pool on Friday")) message = p;
        }
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.jpg");
        assertTrue(AppUtil.saveFileFromUrl(message.getImages().get(0).getUrl(), saved));
        assertArrayEquals(uploaded, Files.readAllBytes(saved.toPath()));

        // the teacher votes, then sees who voted what
        View pollRow = App.row(posts, "Which day for the museum?");
        // Tapping an option votes for it, and the count row then reads "1 vote".
        App.tap(pollRow, "Thursday");
        App.waitFor("the vote", () -> App.row(posts, "1 vote") != null);
        App.tap(App.row(posts, "Which day for the museum?"), timeline.getString(R.string.view_results));
        KRPollResultsActivity results = App.open(App.nextStarted());
        App.waitFor("the votes", () -> App.texts(results).contains("Thursday (1)"));
        // (the voters load after the counts; once loaded the screen shows the first option's, so the teacher taps again)
        App.waitFor("who voted Thursday", () -> {
            App.tap(results.getWindow().getDecorView(), "Thursday (1)");
            return App.texts(results).contains("Grace Hopper");
        });

        // the message is edited (without reminding), the poll deleted
        App.row(posts, "Swimming pool on Friday").findViewById(R.id.img_rowpost_detail).performClick();
        // The post's detail button opens a menu, and the edit entry opens the composer on that
        // post.
        App.pick(timeline.getString(R.string.str_dialog_item_edit_post));
        KRCreatePostActivity edit = App.open(App.nextStarted());
        // the photo's thumb takes the file icon's place
        KRPostMessageAttachmentView editing = edit.findViewById(R.id.createPost_postMessageAttachmentView);
        Bitmap fileIcon = BitmapFactory.decodeResource(edit.getResources(), R.drawable.icon_attach_file);
        // The first thumb starts as the file icon and is replaced once the photo's thumb loads.
        // sameAs compares the pixels.
        App.waitFor("the photo's thumb", () -> !((Bitmap) editing.thumbAttachments.get(0)).sameAs(fileIcon));
        type(edit.findViewById(R.id.createPost_txtMessage), "Swimming pool on Friday at 10");
        edit.findViewById(R.id.btnSave).performClick();
        // "No" answers the question asked on save, so the edit is sent without a reminder.
        App.tap(App.dialog(), edit.getString(R.string.str_label_no));
        App.waitFor("the message edited", edit::isFinishing);
        App.row(posts, "Which day for the museum?").findViewById(R.id.img_rowpost_detail).performClick();
        App.pick(timeline.getString(R.string.str_dialog_item_delete_post));
        App.tap(App.dialog(), timeline.getString(R.string.str_label_yes));
        App.waitFor("the poll deleted", () -> App.row(posts, "Which day for the museum?") == null);
        App.waitFor("the edited message", () -> App.row(posts, "Swimming pool on Friday at 10") != null);

        // read again from the server, as when the klass is opened later
        App.closeAll();
        // Everything was closed, so this start reads the klass's posts from the server rather than
        // from open screens.
        timeline = openKlass("CM2 Hopper");
        RecyclerView again = timeline.findViewById(R.id.rvContainer);
        App.waitFor("the posts read back", () -> App.row(again, "Swimming pool on Friday at 10") != null);
        assertEquals(null, App.row(again, "Which day for the museum?"));

        // a place and a document, each in a post of its own: the timeline shows and draws them
        KRPostAdapter feed = (KRPostAdapter) again.getAdapter();
        App.waitFor("the timeline", () -> feed.coverViewHolder != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.34);
        // The simulated location is the device's fix when the place picker is asked for.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        create = compose(feed);
        create.findViewById(R.id.btnMore).performClick();
        create.findViewById(R.id.viewMenuLocation).performClick();
        asked = App.nextStarted();
        // The row is expected to show the address line, while the coordinates stay in AddressData.
        Address louvre = new Address(Locale.FRANCE);
        louvre.setCountryName("France");
        louvre.setAddressLine(0, "Rue de Rivoli, Paris");
        // The composer reads the place from the "ADDRESS_INTENT" extra, as the place picker would
        // return it.
        shadowOf(create).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("ADDRESS_INTENT", new AddressData(48.86, 2.34, List.of(louvre))));
        send(create, "Meet at the museum");
        create = compose(feed);
        create.findViewById(R.id.id_postmessageattachment_btndocument).performClick();
        asked = App.nextStarted();
        // Written into the app's external files dir, and returned as a file URI, as a document
        // picker would return it.
        File menu = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Menu.pdf");
        Files.write(menu.toPath(), "%PDF-1.4 canteen menu".getBytes());
        shadowOf(create).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(menu)));
        send(create, "Canteen menu");
        App.waitFor("the place and the document", () -> App.row(again, "Rue de Rivoli, Paris") != null && App.row(again, "Menu.pdf") != null);
        // App.draw makes the timeline draw its rows, so the place and document views render and do
        // not only bind.
        App.draw(timeline);
        // the document opens at an address that serves it
        App.tap(App.row(again, "Menu.pdf"), "Menu.pdf");
        File opened = new File(RuntimeEnvironment.getApplication().getCacheDir(), "opened.pdf");
        // The tap starts a view intent whose data is the document's URL, and downloading it must
        // give the written bytes.
        assertTrue(AppUtil.saveFileFromUrl(App.nextStarted().getData().toString(), opened));
        assertArrayEquals(Files.readAllBytes(menu.toPath()), Files.readAllBytes(opened.toPath()));
        // a document no longer on the device: the post is refused, not sent without it
        KRPost lostMenu = new KRPost();
        // Built directly, with no screen, so the send goes straight through KRPost and refused can
        // watch its outcome.
        lostMenu.setKlassID(klassId);
        lostMenu.setText("The menu again");
        KRFile lost = new KRFile();
        lost.setFileName("Lost.pdf");
        // The data points at a file that was never written.
        lost.setData(new File(menu.getParentFile(), "Lost.pdf"));
        assertTrue(refused(lostMenu, lost));
        // nor sent with the bytes of the document read before into the same file
        lost.setData(menu);
        lost.setData(new File(menu.getParentFile(), "Lost.pdf"));
        assertTrue(refused(lostMenu, lost));

        // the place goes into the album with +; the album, read again from the server, then shows it
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        // The klass menu opens from the menu button, and its albums entry starts the album list.
        App.tap(timeline.findViewById(R.id.kmvKlassMenu), timeline.getString(R.string.str_menupost_albums));
        KRKlassAlbumsActivity shelf = App.open(App.nextStarted());
        RecyclerView shelfList = shelf.findViewById(R.id.lstAlbums);
        App.waitFor("the album listed", () -> App.row(shelfList, "Sports") != null);
        App.tap(App.row(shelfList, "Sports"), "Sports");
        Intent sportsAsked = App.nextStarted();
        // opened while the klass is not in the app's cache (as after a restart): a touch and an event before it is fetched again do no harm
        KRKlass cached = KRClient.getInstance().getKlasses().remove(klassId);
        synchronized (App.server) { // (the server answers after them)
            // Inside the lock, the album screen is started, touched, sent an event and destroyed
            // before any answer arrives, so each step meets an empty cache.
            ActivityController<KRAlbumDetailsActivity> waiting = App.start(sportsAsked);
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same time and place make a tap at (10, 10).
            waiting.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            waiting.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            KRClient.getInstance().triggerEvent(KREvent.counts_updated);
            shadowOf(Looper.getMainLooper()).idle();
            waiting.get().finish();
            waiting.pause().stop().destroy();
        }
        // Once the lock is released, the fetch the screen started completes and puts the klass
        // back in the cache.
        App.waitFor("the klass fetched again", () -> KRClient.getInstance().getKlasses().containsKey(klassId));
        // opened for the deleted klass, which the server no longer lists: the screen closes
        KRAlbumDetailsActivity unlisted = App.<KRAlbumDetailsActivity>start(new Intent(sportsAsked).putExtra("klassID", gone.getId())).get();
        App.waitFor("the screen closed", unlisted::isFinishing);
        // put replaces the entry fetched again with the object taken out earlier.
        KRClient.getInstance().getKlasses().put(klassId, cached); // (the klass with its albums, as the screens below hold it)
        KRAlbumDetailsActivity sports = App.open(sportsAsked);
        // The add button turns the album screen into its select mode, which lists the klass's
        // posts to pick.
        sports.findViewById(R.id.kimg_add_post).performClick();
        RecyclerView picks = sports.findViewById(R.id.lstAlbums);
        // the screen settles in its select mode: it does not build itself again and again
        RecyclerView.Adapter<?> selecting = picks.getAdapter();
        // One hundred queued tasks run one at a time. If the screen rebuilt itself, its list would
        // hold a new adapter and assertSame would fail.
        for (int i = 0; i < 100; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertSame(selecting, picks.getAdapter());
        App.waitFor("the posts to pick", () -> App.row(picks, "Meet at the museum") != null);
        App.row(picks, "Meet at the museum").findViewById(R.id.view_post_container).performClick();
        // The second tap on the same button confirms the pick. The album then lists the place's
        // post and not the menu's.
        sports.findViewById(R.id.kimg_add_post).performClick();
        App.waitFor("the place in the album", () -> App.row(picks, "Meet at the museum") != null && App.row(picks, "Canteen menu") == null);
        // the check tapped with no post picked yet: nothing is sent and no wait is left on screen
        sports.findViewById(R.id.kimg_add_post).performClick();
        // Pressed twice, to enter select mode and confirm an empty pick. The list comes back and
        // ProgressDlg.pd is null, so no progress dialog was left up.
        sports.findViewById(R.id.kimg_add_post).performClick();
        App.waitFor("the posts to pick", () -> App.row(picks, "Meet at the museum") != null);
        assertNull(ProgressDlg.pd);

        // an event tomorrow: the events list shows it among the upcoming ones
        create = compose(feed);
        create.findViewById(R.id.btnMore).performClick();
        create.findViewById(R.id.viewMenuEvent).performClick();
        asked = App.nextStarted();
        // The event is built directly and returned under "event", as the event screen would. It
        // starts at the tomorrow set for the poll and ends 3,600,000 ms, one hour, later.
        KRPostEvent trip = new KRPostEvent();
        trip.setTitle("Museum trip");
        trip.setStartDate(tomorrow.getTime());
        trip.setEndDate(new Date(tomorrow.getTimeInMillis() + 3600_000));
        shadowOf(create).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("event", trip));
        send(create, "Bring a lunch");
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        App.tap(timeline.findViewById(R.id.kmvKlassMenu), timeline.getString(R.string.str_menupost_events));
        KRListEventActivity events = App.open(App.nextStarted());
        App.waitFor("the upcoming event", () -> App.texts(events).contains("Museum trip"));

        // two photos picked, the first no longer on the device: the other one is attached alone and the wait ends
        create = compose(feed);
        create.findViewById(R.id.id_postmessageattachment_btnimage).performClick();
        App.pick(create.getString(R.string.str_label_gallery));
        gallery = App.nextStarted();
        ArrayList<String> two = new ArrayList<>();
        // The first path was never written. The second is a real copy of the app's art.
        two.add(new File(photo().getParentFile(), "gone.png").getPath());
        two.add(photo().getPath());
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("resultPaths", two));
        KRPostMessageAttachmentView tray = create.findViewById(R.id.createPost_postMessageAttachmentView);
        // Both must hold: one file attached and no progress dialog left.
        App.waitFor("the readable photo ready", () -> tray.getFiles().size() == 1 && ProgressDlg.pd == null);
        RecyclerView trayStrip = tray.findViewById(R.id.id_postmessageattachment_listattachment);
        App.waitFor("one photo shown", () -> trayStrip.getChildCount() == 1);
        App.closeAll();

        // a poll that two parents answer Monday and the teacher Tuesday: 2 of 3 votes shows as 67%
        String teacher = KRClient.getInstance().getAuthToken();
        KRPostPoll zoo = new KRPostPoll();
        zoo.setQuestion("Which day for the zoo?");
        zoo.setOptions(new ArrayList<>(List.of("Monday", "Tuesday")));
        zoo.setEnds(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
        KRPost zooPost = new KRPost();
        zooPost.setKlassID(klassId);
        zooPost.setText("Zoo trip");
        zooPost.setPoll(zoo);
        // send with null files. The post gets its id from the send, and the ballots below refer to
        // it by that id.
        App.call(h -> zooPost.send(null, h));
        for (String phone : new String[]{"33611110002", "33611110003"}) {
            // newParent joins a parent to the klass and returns what signIn takes. charAt(10) is
            // the last digit, giving "Parent2" and "Parent3".
            App.signIn(App.newParent(klassId, phone, "Parent" + phone.charAt(10), "Hopper", "Kid"));
            KRPost ballot = new KRPost();
            ballot.setId(zooPost.getId());
            ballot.setKlassID(klassId);
            // Options are numbered from 1 here, as in the votes map below, so 1 is Monday.
            App.call(h -> ballot.vote(1, true, h));
            App.signIn(teacher);
        }
        timeline = openKlass("CM2 Hopper");
        RecyclerView polls = timeline.findViewById(R.id.rvContainer);
        App.waitFor("the zoo poll", () -> App.row(polls, "Which day for the zoo?") != null);
        App.tap(App.row(polls, "Which day for the zoo?"), "Tuesday");
        // With the teacher's Tuesday vote there are three votes: 1 of 3 is 33.33 and shows as
        // "33%", and 2 of 3 is 66.67 and shows as "67%".
        App.waitFor("the shares", () -> App.row(polls, "33%") != null);
        assertNotNull(App.row(polls, "67%"));
        // a poll of twelve days, one answer each: two votes for the first day and one for the twelfth give the first 2 and 67%
        KRPostPoll days = new KRPostPoll(new JSONObject(Map.of("votes", Map.of("1", 2, "12", 1))));
        assertEquals(2, days.getTotalVote(1));
        // Option 1 has 2 of 3 votes, which is 66.666..., kept to two decimals as 66.67.
        assertEquals(66.67, days.getPercentVotes(1), 0.001);
        App.closeAll();

        // a post that asks the parents for a reply: a reply of spaces only is refused, nothing is sent and the parent can still reply
        co.velvovex.klassroom.sdk.klassroom.model.KRKlass klass = KRClient.getInstance().getKlasses().get(klassId);
        klass.setKys(false);
        // The klass is saved to the server with this setting before the question is posted.
        App.call(klass::save);
        KRPost question = new KRPost();
        question.setKlassID(klassId);
        question.setText("Will your child come to the museum?");
        // A post that requires a reply shows the parent a reply field and a sign button on its
        // row.
        question.setRequireReply(true);
        App.call(h -> question.send(null, h));
        App.signIn(App.newParent(klassId, "33611110004", "Paul", "Langevin", "Jean"));
        timeline = openKlass("CM2 Hopper");
        RecyclerView parentPosts = timeline.findViewById(R.id.rvContainer);
        App.waitFor("the question", () -> App.row(parentPosts, "Will your child come to the museum?") != null);
        View asking = App.row(parentPosts, "Will your child come to the museum?");
        ((EditText) asking.findViewById(R.id.edtReplyTextView)).setText("   ");
        // Only spaces are in the field, so the sign button must bring up the enter-reply dialog
        // and send nothing.
        asking.findViewById(R.id.post_btnSign).performClick();
        App.waitFor("the answer", () -> true);
        assertTrue(ShadowDialog.getLatestDialog() != null && App.dialogTexts().contains(timeline.getString(R.string.enter_reply)));
        KRPost[] seen = new KRPost[1];
        for (KRPost p : KRClient.getInstance().getKlasses().get(klassId).getPosts().values()) {
            if (p.getText().equals("Will your child come to the museum?")) seen[0] = p;
        }
        // The post is still not viewed after the refusal, and its row is looked up again to check
        // that the reply field is still shown.
        assertFalse(seen[0].isViewed());
        asking = App.row(parentPosts, "Will your child come to the museum?");
        assertTrue(asking.findViewById(R.id.edtReplyTextView).isShown());
        ((EditText) asking.findViewById(R.id.edtReplyTextView)).setText("Yes, he will");
        asking.findViewById(R.id.post_btnSign).performClick();
        // A real reply marks the post viewed and keeps the reply as its user text.
        App.waitFor("the reply sent", () -> seen[0].isViewed());
        assertEquals("Yes, he will", seen[0].getUserText());
        App.closeAll();
    }

    /** Sends the post with this file: true when the app reports an error rather than a sent post. */
    private static boolean refused(KRPost post, KRFile file) {
        try {
            // A fresh list with only this file is sent each time, while the post object is reused
            // across calls.
            App.call(h -> post.send(new ArrayList<>(List.of(file)), h));
            return false;
        } catch (AssertionError e) {
            return true;
        }
    }

    /** Opens the composer from the timeline's cover. */
    private static KRCreatePostActivity compose(KRPostAdapter adapter) {
        adapter.coverViewHolder.itemView.findViewById(R.id.viewNewPost).performClick();
        return App.open(App.nextStarted());
    }

    /** Writes the post's text and sends it. */
    private static void send(KRCreatePostActivity create, String text) {
        type(create.findViewById(R.id.createPost_txtMessage), text);
        create.findViewById(R.id.btnSave).performClick();
        App.waitFor("the post sent", create::isFinishing);
    }

    /** From a new start (Splash, then Home), opens the klass's row. */
    private static KRKlassTimelineActivity openKlass(String name) {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(klasses, name) != null);
        App.row(klasses, name).performClick();
        return App.open(App.nextStarted());
    }

    /** A photo in the device's pictures (the placeholder art of the app). */
    private static File photo() {
        try {
            File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "pool.png");
            // The path is relative to the test's working dir. REPLACE_EXISTING lets repeated calls
            // overwrite the same file.
            Files.copy(Paths.get("src/main/res/drawable/classroom.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return photo;
        } catch (IOException e) {
            // Wrapped so that callers inside lambdas and methods without throws clauses need not
            // declare the IOException.
            throw new AssertionError(e);
        }
    }

    /** Types into the rich text editor (its text field). */
    private static void type(View editor, String text) {
        EditText field = field(editor);
        assertNotNull(field);
        field.setText(text);
        App.waitFor("the text", () -> true);
    }

    /**
     * A depth-first search over the child views, returning the first EditText in child order, or
     * null if none; a null makes type's assertNotNull fail.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

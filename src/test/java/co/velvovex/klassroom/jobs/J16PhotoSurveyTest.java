/*
 * Drives one end-to-end run of the app under Robolectric. A teacher signs up, creates a klass with
 * two parents, and takes a landscape class photo with a flowers frame, which the server stores
 * under its class photo files. The first parent is then sent into the child survey on opening the
 * klass, answers its tag questions and free text, edits the answers on the child's page, and adds
 * and removes a year photo, the second time while the child screen is torn down. A second parent
 * answers through KRStudent.setStudentInformation, and the teacher's Stats tab counts the likes of
 * both. The order of steps matters: the sensor, permissions and media store outputs are set before
 * the camera screens, and each screen is opened from the intent the previous tap started.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRKlassDetailsActivity;
import co.velvovex.klassroom.activity.KRListStudentActivity;
import co.velvovex.klassroom.activity.KRStudentDetailsActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.survey.KRStartSurveyActivity;
import co.velvovex.klassroom.activity.survey.KRSurveyCongratulationsActivity;
import co.velvovex.klassroom.activity.survey.KRTagSurveyActivity;
import co.velvovex.klassroom.activity.survey.KRTextAnswersActivity;
import co.velvovex.klassroom.activity.takephoto.KRConfirmPhotoActivity;
import co.velvovex.klassroom.activity.takephoto.KRCustomizePhotoActivity;
import co.velvovex.klassroom.activity.takephoto.KROnboardingTurnPhoneActivity;
import co.velvovex.klassroom.activity.takephoto.KRTakePhotoActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudentInformation;

/** J16: a teacher takes the class photo; a parent answers the survey about the child and keeps the child's year photo. */
@RunWith(RobolectricTestRunner.class)
public class J16PhotoSurveyTest extends ServedByStandIn {

    /**
     * The three tokens are kept so the run can sign in as each parent and come back as the teacher
     * at the end; the klass id is needed to read the class photo URL back from KRClient's klasses.
     */
    @Test
    public void classPhotoSurveyAndYearPhoto() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        App.signUp("33611160001", "Grace", "Hopper");
        String klassId = App.newKlass("CM2 Hopper");
        String adaToken = App.newParent(klassId, "33611160002", "Ada", "Lovelace", "Byron");
        String maryToken = App.newParent(klassId, "33611160003", "Mary", "Somerville", "Woronzow");
        // Taken from the signed-in client before any parent signs in, so it can restore the
        // teacher for the Stats check.
        String graceToken = KRClient.getInstance().getAuthToken();
        // the device: a phone with an orientation sensor and a camera (the app asks for the camera and the files)
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Only an accelerometer is added; turnPhone looks it up with getDefaultSensor, which
        // returns null when no sensor of that type is registered.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Granted before any screen opens, so the permission checks on the camera and save screens
        // find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // its photo library keeps in memory what the app saves there (Robolectric's media store writes its files through
        // a file descriptor that JDK 17 keeps closed to it)
        for (int id = 1; id <= 20; id++) {
            // Registers an in-memory stream for each image URI with ids 1 through 20, so an image
            // the app inserts under one of those ids is written to a ByteArrayOutputStream.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), ByteArrayOutputStream::new);
        }

        // the teacher: the klass's details, from the klass picture in the klass menu, then its photo page
        KRKlassTimelineActivity timeline = openKlass();
        // openMenu idles the main looper for a second, so the slide-in has finished before
        // imgKlass is clicked.
        openMenu(timeline);
        timeline.findViewById(R.id.imgKlass).performClick();
        KRKlassDetailsActivity details = App.open(App.nextStarted());
        App.tap(details.getWindow().getDecorView(), string(R.string.st_tab_photos));
        App.tap(details.getWindow().getDecorView(), string(R.string.take_class_photo));
        KROnboardingTurnPhoneActivity turn = App.open(App.nextStarted());
        assertTrue(App.texts(turn).contains(string(R.string.take_class_photo)));
        // Gravity of 9.8 along x and 0 along y means, per turnPhone's axes, the phone lies on its
        // left edge; the next screen asserted to start is the camera.
        turnPhone(sensors, 9.8f, 0f);
        // The configuration is switched to landscape before the camera screen opens, to match the
        // turned phone.
        RuntimeEnvironment.setQualifiers("+land");
        KRTakePhotoActivity take = App.open(App.nextStarted());
        take.findViewById(R.id.btnTakePicture).performClick();
        KRCustomizePhotoActivity customize = App.open(App.nextStarted());
        RecyclerView frames = customize.findViewById(R.id.photoForegroundsRecyclerView);
        App.row(frames, string(R.string.flowers_foreground)).performClick();
        customize.findViewById(R.id.btnSave).performClick();
        // Save reports through a toast, so the wait ends once the latest toast is the saved
        // message; only then is the screen checked for finishing.
        App.waitFor("the class photo saved", () -> string(R.string.original_alter_picture_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(customize.isFinishing());
        String photoUrl = KRClient.getInstance().getKlasses().get(klassId).getClassPhotoUrl();
        // The stored URL must point at the local server on the port App.server reports, under its
        // classphotos files path.
        assertTrue(photoUrl, photoUrl.startsWith("http://127.0.0.1:" + App.server.httpPort() + "/files/classphotos/"));

        // the parent: opening the klass starts the survey about her child
        App.closeAll();
        // Back to portrait, because the parent's screens follow the landscape camera run.
        RuntimeEnvironment.setQualifiers("+port");
        App.signIn(adaToken);
        timeline = openKlass();
        // The first intent started after the parent opens the klass must be the survey, not any
        // other screen.
        Intent surveyIntent = App.nextStarted();
        assertEquals(KRStartSurveyActivity.class.getName(), surveyIntent.getComponent().getClassName());
        KRStartSurveyActivity start = App.open(surveyIntent);
        start.findViewById(R.id.btnGoNext).performClick();
        KRTagSurveyActivity likes = App.open(App.nextStarted());
        assertTrue(App.texts(likes).contains("What does Byron like?"));
        // a tag ends with a comma; the same tag again (in capitals) is not added twice
        type(likes, "Soccer,");
        type(likes, "SOCCER,");
        type(likes, "Chess");
        likes.findViewById(R.id.bntNext).performClick();
        assertEquals(List.of("soccer", "chess"), chips(likes));
        KRTagSurveyActivity dislikes = App.open(App.nextStarted());
        // back to the likes and on again: the next question is still the dislikes
        dislikes.onBackPressed();
        likes.findViewById(R.id.bntNext).performClick();
        dislikes = App.open(App.nextStarted());
        assertTrue(App.texts(dislikes).contains("What does Byron dislike?"));
        type(dislikes, "Spinach");
        dislikes.findViewById(R.id.bntNext).performClick();
        KRTagSurveyActivity strengths = App.open(App.nextStarted());
        type(strengths, "Maths,");
        type(strengths, "Drawing,");
        strengths.findViewById(R.id.bntNext).performClick();
        KRTagSurveyActivity weaknesses = App.open(App.nextStarted());
        assertTrue(App.texts(weaknesses).contains("What does Byron find hard?"));
        // Weaknesses is left with no tags, and Next still moves on to the free-text answer.
        weaknesses.findViewById(R.id.bntNext).performClick();
        KRTextAnswersActivity more = App.open(App.nextStarted());
        ((TextView) more.findViewById(R.id.lblAnswer)).setText("He builds bridges out of paper.");
        more.findViewById(R.id.bntNext).performClick();
        KRSurveyCongratulationsActivity thanks = App.open(App.nextStarted());
        assertTrue(App.texts(thanks).contains("Grace Hopper received your information."));
        thanks.findViewById(R.id.btnGo).performClick();
        App.waitFor("the answers sent", () -> thanks.isFinishing());

        // the child's page, from the klass menu: the answers, then a photo of this school year
        openMenu(timeline);
        App.tap(timeline.getWindow().getDecorView(), string(R.string.my_children));
        KRListStudentActivity children = App.open(App.nextStarted());
        RecyclerView childRows = children.findViewById(R.id.studentsRecyclerView);
        // The children list fills in after the screen opens, so the row labelled last name then
        // first name is waited for.
        App.waitFor("the child's row", () -> App.row(childRows, "Lovelace Byron") != null);
        App.row(childRows, "Lovelace Byron").findViewById(R.id.img_memberchild_select).performClick();
        App.pick(string(R.string.details));
        // A controller rather than a plain activity is kept, so the child screen can be paused and
        // resumed around the camera screens and destroyed later.
        ActivityController<KRStudentDetailsActivity> childScreen = App.start(App.nextStarted());
        KRStudentDetailsActivity child = childScreen.get();
        // Tags come back lower-cased, while the free-text answer keeps its capital and full stop.
        App.waitFor("the child's answers", () -> App.texts(child).containsAll(List.of("soccer", "chess", "spinach", "maths", "drawing", "He builds bridges out of paper.")));
        // a comma inside the pasted text ends the tag there; the rest stays in the field
        EditText likesField = child.findViewById(R.id.txtEditTag);
        // Setting "kites,sail" at once shows the split: "kites" becomes a tag and "sail" is left
        // as the field's text.
        likesField.setText("kites,sail");
        assertTrue(App.texts(child).contains("kites"));
        assertEquals("sail", likesField.getText().toString());
        // the only dislike picked and deleted, then saved: the child has no dislike left
        ViewGroup questions = child.findViewById(R.id.questionsLayout);
        // The dislikes question is taken as the second child of questionsLayout.
        View dislikesView = questions.getChildAt(1);
        App.tap(dislikesView, "spinach");
        // Tapping the tag selects it, and a delete key on that question's tag field removes the
        // selected tag.
        dislikesView.findViewById(R.id.txtEditTag).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertFalse(App.texts(child).contains("spinach"));
        ((View) questions.getParent()).findViewById(R.id.btnSave).performClick();
        KRStudent byron = KRClient.getInstance().getUser().getStudentsWithoutSelf().get(0);
        App.waitFor("the dislikes cleared", () -> {
            // Each check reloads the student information through getStudentInformation before
            // reading dislikes, so the wait sees what the server saved rather than only the local
            // copy.
            App.call(h -> byron.getStudentInformation(null, 0, h));
            return byron.getInformation().getDislike().isEmpty();
        });

        App.tap(child.getWindow().getDecorView(), string(R.string.st_tab_photos));
        App.tap(child.getWindow().getDecorView(), string(R.string.take_child_photo));
        App.pick(string(R.string.take_child_photo));
        Intent selfieIntent = App.nextStarted();
        // Paused while the camera and confirm screens are in front, and resumed after saving so
        // the photos tab is read once the screen is back.
        childScreen.pause();
        KRTakePhotoActivity selfie = App.open(selfieIntent);
        // The screen is drawn before the shutter is pressed, so views that size themselves when
        // drawn have their sizes.
        drawn(selfie);
        selfie.findViewById(R.id.btnTakePicture).performClick();
        KRConfirmPhotoActivity confirm = App.open(App.nextStarted());
        confirm.findViewById(R.id.btnSave).performClick();
        App.waitFor("the year photo saved", () -> confirm.isFinishing());
        assertEquals(string(R.string.original_picture_saved), ShadowToast.getTextOfLatestToast());
        childScreen.resume();
        // A listed year photo shows the current year as text, and the empty-photo message goes
        // away.
        App.waitFor("the year photo listed", () -> App.texts(child).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertFalse(App.texts(child).contains("We have no photo of Byron."));

        // and removed again
        ViewGroup yearPhotos = child.findViewById(R.id.membersLinearLayout);
        yearPhotos.getChildAt(0).findViewById(R.id.img_memberchild_select).performClick();
        // The removal asks for confirmation; the positive button confirms, and the list then
        // empties and shows the empty message again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the year photo removed", () -> yearPhotos.getChildCount() == 0);
        assertTrue(App.texts(child).contains("We have no photo of Byron."));
        // a year photo again, removed as the parent leaves the child's page before the server answers
        int year = Calendar.getInstance().get(Calendar.YEAR);
        childScreen.pause();
        // A 40 by 40 bitmap is uploaded directly through KRStudent.setYearPhoto while the screen
        // is paused; the resume below must then list it.
        App.call(h -> byron.setYearPhoto(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), year, h));
        childScreen.resume();
        App.waitFor("the year photo listed again", () -> yearPhotos.getChildCount() == 1);
        yearPhotos.getChildAt(0).findViewById(R.id.img_memberchild_select).performClick();
        // While this block holds App.server's lock, the delete is confirmed, the main looper is
        // idled so the request is sent, and the screen is paused, stopped and destroyed; the reply
        // can only come after the block ends.
        synchronized (App.server) {
            // the server answers once the parent has left
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            childScreen.pause().stop().destroy();
        }
        // With the screen gone, the removal is checked on the student's photos map instead.
        App.waitFor("the year photo removed on the server", () -> !byron.getPhotos().containsKey(year));

        // a second parent answers too (through the app's KRStudent.setStudentInformation); the teacher's Stats count the tags
        App.closeAll();
        App.signIn(maryToken);
        KRStudentInformation answers = new KRStudentInformation();
        answers.setLikes(new ArrayList<>(List.of("soccer")));
        // loadStudents runs first, so that getStudentsWithoutSelf holds Mary's child before its
        // first entry is answered.
        App.call(KRClient.getInstance().getUser()::loadStudents);
        App.call(h -> KRClient.getInstance().getUser().getStudentsWithoutSelf().get(0).setStudentInformation(answers, h));
        App.closeAll();
        App.signIn(graceToken);
        KRKlassTimelineActivity graceTimeline = openKlass();
        openMenu(graceTimeline);
        graceTimeline.findViewById(R.id.imgKlass).performClick();
        KRKlassDetailsActivity stats = App.open(App.nextStarted());
        App.tap(stats.getWindow().getDecorView(), string(R.string.st_tab_stats));
        // Soccer is liked by both parents (2/2) and chess only by Ada (1/2); Stats shows the tags
        // capitalised, although they were saved in lower case.
        App.waitFor("the likes counted", () -> App.texts(stats).containsAll(List.of("Soccer", "2/2", "Chess", "1/2")));
    }

    /** The screen as the phone draws it (a view that works out its sizes when drawn needs this). */
    private static void drawn(Activity activity) {
        // The decor view is drawn into a throwaway bitmap of its current size; a width or height
        // of zero makes createBitmap throw.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Opens CM2 Hopper from the klass list on home. */
    private static KRKlassTimelineActivity openKlass() {
        RecyclerView klasses = App.home().findViewById(R.id.lst_classlist_class);
        // The klass list loads after home opens, so the row is waited for before it is clicked.
        App.waitFor("the klass row", () -> App.row(klasses, "CM2 Hopper") != null);
        App.row(klasses, "CM2 Hopper").performClick();
        return App.open(App.nextStarted());
    }

    /** Opens the klass menu (it slides in). */
    private static void openMenu(KRKlassTimelineActivity timeline) {
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        // Advancing the main looper's clock by one second lets the menu's delayed slide-in steps
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types into the survey's tag field. */
    private static void type(KRTagSurveyActivity survey, String text) {
        ((EditText) survey.findViewById(R.id.txtEditTag)).setText(text);
        // The condition is true at once; the call is made for the main looper run that its label
        // names, so the typed text is handled before the next step.
        App.waitFor("the main looper", () -> true);
    }

    /** The tags that the survey screen shows. */
    private static List<String> chips(KRTagSurveyActivity survey) {
        ViewGroup chips = survey.findViewById(R.id.flexLayout);
        List<String> texts = new ArrayList<>();
        // Each child of flexLayout is read as a TextView, in the order the screen lays the chips
        // out.
        for (int i = 0; i < chips.getChildCount(); i++) texts.add(((TextView) chips.getChildAt(i)).getText().toString());
        return texts;
    }

    /** The phone held so that gravity pulls along these of its axes (x: to its left edge, y: to its bottom). */
    private static void turnPhone(SensorManager sensors, float x, float y) {
        // The reading is {x, y, 0}: no gravity along the screen's z axis.
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // As in type, an always-true condition whose label names the main looper, so the sensor
        // listeners' work runs before returning.
        App.waitFor("the main looper", () -> true);
    }

    /**
     * Reads a resource string from the application, so tap targets and assertions follow the
     * current locale.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

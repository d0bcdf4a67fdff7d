package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassDetailsActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

/**
 * J2: home lists the klasses; a teacher opens, mutes, closes, reopens, edits (details; a klass without a school completed
 * first) and deletes them and removes the demo klass; a parent leaves one.
 */
@RunWith(RobolectricTestRunner.class)
public class J02HomeTest extends ServedByStandIn {

    @Test
    public void teacherManagesKlassesFromHome() throws Exception {
        App.signUp("33611190001", "Ada", "Lovelace");
        String teacher = KRClient.getInstance().getAuthToken();
        String maths = App.newKlass("Maths 6A");
        App.newKlass("Music 6B");
        String parent = App.newParent(maths, "33611190002", "Marie", "Curie", "Irene");

        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass rows", () -> App.row(klasses, "Maths 6A") != null && App.row(klasses, "Music 6B") != null
                && App.row(klasses, "Demo class") != null);
        assertEquals("By Ada Lovelace", ((TextView) App.row(klasses, "Maths 6A").findViewById(R.id.txt_rowclass_owner)).getText().toString());

        // a row opens the klass's timeline
        App.row(klasses, "Maths 6A").performClick();
        Intent timeline = App.nextStarted();
        assertEquals(KRKlassTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(maths, timeline.getStringExtra("klass_id"));

        // the demo klass opens in the demo session; leaving its timeline brings the account's klasses back
        App.row(klasses, "Demo class").performClick();
        ActivityController<KRKlassTimelineActivity> demo = App.start(App.nextStarted());
        assertTrue(KRClient.getInstance().isSandbox());
        App.waitFor("the demo klass", () -> App.texts(demo.get()).contains("Demo klass"));
        demo.get().findViewById(R.id.navigationheader_btnBack).performClick();
        App.waitFor("the demo left", demo.get()::isFinishing);
        demo.pause().stop().destroy();
        assertFalse(KRClient.getInstance().isSandbox());
        App.waitFor("the klass rows again", () -> App.row(klasses, "Maths 6A") != null && App.row(klasses, "Music 6B") != null);

        // mute, then unmute (each confirmed first)
        menu(klasses, "Music 6B", "Mute");
        App.waitFor("the muted sign", () -> App.row(klasses, "Music 6B").findViewById(R.id.btn_unmute).getVisibility() == View.VISIBLE);
        menu(klasses, "Music 6B", "Unmute");
        App.waitFor("the sign gone", () -> App.row(klasses, "Music 6B").findViewById(R.id.btn_unmute).getVisibility() == View.GONE);

        // close: it moves to the closed tab; reopened from there it is back with the open ones
        menu(klasses, "Music 6B", "Close class");
        App.waitFor("the closed tab", () -> App.texts(home).contains("Closed (1)"));
        assertNull(App.row(klasses, "Music 6B"));
        App.tap(home.getWindow().getDecorView(), "Closed (1)");
        App.waitFor("the closed klass", () -> App.row(klasses, "Music 6B") != null);
        assertTrue(App.row(klasses, "Music 6B").findViewById(R.id.lay_rowclass_closed).isShown());
        menu(klasses, "Music 6B", "Open class");
        App.waitFor("the open klass", () -> App.row(klasses, "Music 6B") != null && App.row(klasses, "Maths 6A") != null);
        assertEquals(View.GONE, home.findViewById(R.id.viewTab).getVisibility());

        // details: a new name and a cover are saved, the name shown on home
        App.row(klasses, "Maths 6A").findViewById(R.id.btn_rowclass_menu).performClick();
        App.pick("Edit class");
        Intent detailsIntent = App.nextStarted();
        assertEquals(KRKlassDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        Activity details = App.open(detailsIntent);
        App.waitFor("the klass information", () -> details.findViewById(R.id.edt_classsetting_fullname) != null);
        // its stats: the klass's counts, no absence or delay noted yet
        App.tap(details.getWindow().getDecorView(), "Stats");
        App.waitFor("the stats", () -> App.texts(details).toString().contains("Absences, 0, Delays, 0"));
        App.tap(details.getWindow().getDecorView(), "Info");
        EditText name = details.findViewById(R.id.edt_classsetting_fullname);
        App.waitFor("the form", () -> "Maths 6A".equals(name.getText().toString()));
        // the klass has no level yet: Save stays hidden until it has one (and a name)
        assertEquals(View.GONE, details.findViewById(R.id.txtSave).getVisibility());
        ((EditText) details.findViewById(R.id.edt_classsetting_level)).setText("6A");
        assertEquals(View.VISIBLE, details.findViewById(R.id.txtSave).getVisibility());
        // a capacity too large for a number hides Save, and the right one shows it again
        EditText capacity = details.findViewById(R.id.editKlass_capacity);
        String seats = capacity.getText().toString();
        capacity.setText("99999999999");
        assertEquals(View.GONE, details.findViewById(R.id.txtSave).getVisibility());
        capacity.setText(seats);
        assertEquals(View.VISIBLE, details.findViewById(R.id.txtSave).getVisibility());
        name.setText("");
        assertEquals(View.GONE, details.findViewById(R.id.txtSave).getVisibility());
        name.setText("Maths 6A bis");
        assertEquals(View.VISIBLE, details.findViewById(R.id.txtSave).getVisibility());
        pickCover(details);
        details.findViewById(R.id.txtSave).performClick();
        App.waitFor("the new name on home", () -> App.row(klasses, "Maths 6A bis") != null);
        App.waitFor("the cover saved", () -> KRClient.getInstance().getKlasses().get(maths).getCoverThumbUrl() != null);
        // the cover is removed again
        App.row(klasses, "Maths 6A bis").findViewById(R.id.btn_rowclass_menu).performClick();
        App.pick("Edit class");
        Activity again = App.open(App.nextStarted());
        App.waitFor("the saved form", () -> again.findViewById(R.id.txtSave) != null && again.findViewById(R.id.txtSave).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.imgKlassPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        again.findViewById(R.id.txtSave).performClick();
        App.waitFor("the cover removed", () -> KRClient.getInstance().getKlasses().get(maths).getCoverThumbUrl() == null);

        // a klass without a school must be completed first: its school is found in the school list
        newKlassWithoutSchool("Art 6C");
        App.waitFor("the new row", () -> App.row(klasses, "Art 6C") != null);
        App.row(klasses, "Art 6C").performClick();
        assertTrue(App.dialogTexts().contains("Choose a school for this class."));
        App.tap(App.dialog(), "OK");
        ActivityController<Activity> edit = App.start(App.nextStarted());
        ((EditText) edit.get().findViewById(R.id.edt_classsetting_level)).setText("6C");
        assertEquals(View.GONE, edit.get().findViewById(R.id.editKlass_btnSave).getVisibility());
        edit.get().findViewById(R.id.edtSchool).requestFocus();
        Intent schoolsIntent = App.nextStarted();
        Activity schools = App.open(schoolsIntent);
        EditText search = schools.findViewById(R.id.edtSearchSchool);
        search.setText("maths");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.waitFor("the school found", () -> App.texts(schools).contains(schools.getString(R.string.school_list_results, 1)));
        ((RecyclerView) schools.findViewById(R.id.lstSchools)).getChildAt(0).findViewById(R.id.btnAdd).performClick();
        App.waitFor("the school picked", schools::isFinishing);
        shadowOf(edit.get()).receiveResult(schoolsIntent, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
        App.waitFor("the form complete", () -> edit.get().findViewById(R.id.editKlass_btnSave).getVisibility() == View.VISIBLE);
        // a capacity too long for a number hides save instead of closing the form
        EditText artCapacity = edit.get().findViewById(R.id.editKlass_capacity);
        String artSeats = artCapacity.getText().toString();
        artCapacity.setText("12345678901");
        assertEquals(View.GONE, edit.get().findViewById(R.id.editKlass_btnSave).getVisibility());
        artCapacity.setText(artSeats);
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.editKlass_btnSave).getVisibility());
        edit.get().findViewById(R.id.editKlass_btnSave).performClick();
        App.waitFor("the klass saved", edit.get()::isFinishing);
        App.row(klasses, "Art 6C").performClick();
        assertEquals(KRKlassTimelineActivity.class.getName(), App.nextStarted().getComponent().getClassName());

        // the demo klass is removed (the user's "hideDemo" setting and the demo's deletion go to the server side by side;
        // the list hides it at its next reload once the setting is back)
        menu(klasses, "Demo class", "Delete demo class");
        App.waitFor("the setting saved", () -> KRClient.getInstance().getUser().getProperties().optBoolean("hideDemo", false));

        // delete, confirmed twice
        App.row(klasses, "Music 6B").findViewById(R.id.btn_rowclass_menu).performClick();
        App.pick("Delete class");
        App.tap(App.dialog(), "Delete");
        App.tap(App.dialog(), "Yes");
        App.waitFor("the klass gone", () -> App.row(klasses, "Music 6B") == null);
        assertNull(App.row(klasses, "Demo class"));
        assertTrue(App.row(klasses, "Maths 6A bis") != null);

        // the parent leaves the klass
        App.signIn(parent);
        App.waitFor("the parent's klass", () -> App.row(klasses, "Maths 6A bis") != null);
        menu(klasses, "Maths 6A bis", "Leave class");
        App.waitFor("the klass left", () -> App.row(klasses, "Maths 6A bis") == null);

        // the teacher again, with the server out of reach: closing a klass ends (its progress closed), the klass stays open
        App.signIn(teacher);
        // (the school search that the typing above left pending runs first, and its progress closes)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        App.waitFor("the teacher's klass", () -> App.row(klasses, "Maths 6A bis") != null
                && (ProgressDlg.pd == null || !ProgressDlg.pd.isShowing()));
        App.row(klasses, "Maths 6A bis").findViewById(R.id.btn_rowclass_menu).performClick();
        App.pick("Close class");
        View confirm = App.dialog();
        App.server.stop();
        App.tap(confirm, "Yes");
        App.waitFor("the close given up", () -> ProgressDlg.pd == null);
        assertTrue(App.row(klasses, "Maths 6A bis") != null);
    }

    /** The picture dialog, the gallery picker's pick, then the cropper's crop. */
    private static void pickCover(Activity details) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.imgKlassPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = App.nextStarted();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("resultPaths", paths));
        Intent cropper = App.nextStarted();
        Activity crop = App.open(cropper);
        ArrayList<View> ok = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(ok, crop.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        shadowOf(details).receiveResult(cropper, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ImageView cover = details.findViewById(R.id.imgKlassPhoto);
        App.waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable);
    }

    /** A klass made through the app's own KRKlass.save, as an older version left it: no school. */
    private static void newKlassWithoutSchool(String name) {
        KRKlass klass = new KRKlass();
        klass.setName(name);
        klass.setCapacity(20);
        klass.setLanguage("en");
        klass.setAdminInfoType(KRMemberType.teacher);
        klass.setStartDate(new Date());
        klass.setEndDate(new Date(System.currentTimeMillis() + 200L * 24 * 3600 * 1000));
        App.call(klass::save);
    }

    /** Opens the options of the klass row, picks one and confirms it. */
    private static void menu(RecyclerView klasses, String klass, String option) {
        App.row(klasses, klass).findViewById(R.id.btn_rowclass_menu).performClick();
        App.pick(option);
        App.tap(App.dialog(), "Yes");
    }
}

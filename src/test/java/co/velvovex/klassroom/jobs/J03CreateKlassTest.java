package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

/**
 * J3: a teacher creates two klasses through the KRCreateKlass* screens (key, name and cover, settings with a school
 * in its country, dates); an empty name and a taken key are refused; both stand on the home list, and one opens to
 * its empty timeline with its key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class J03CreateKlassTest extends ServedByStandIn {

    private static Intent schoolsAsked;

    @Test
    public void teacherCreatesTwoKlasses() throws Exception {
        App.signUp("33611110003", "Marie", "Curie");
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());

        // first klass: an empty name is refused; a cover photo; a new school, in Belgium
        Activity name = keyStep(create(home), "physics6b");
        assertFalse(name.findViewById(R.id.btnNext).isEnabled());
        ((EditText) name.findViewById(R.id.edtFullName)).setText("Physics 6B");
        pickCover(name);
        name.findViewById(R.id.btnNext).performClick();
        Activity settings = App.open(App.nextStarted());
        Activity schools = settingsStep(settings);
        search(schools, "Lycee Pasteur", 0, schools.getString(R.string.school_list_result_empty, "Lycee Pasteur")).findViewById(R.id.btnAdd).performClick();
        Intent addSchool = App.nextStarted();
        Activity school = App.open(addSchool);
        ((EditText) school.findViewById(R.id.edtSchoolCity)).setText("Brussels");
        ((EditText) school.findViewById(R.id.edtSchoolZip)).setText("1000");
        Spinner countries = school.findViewById(R.id.spnSchoolCountry);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().equals("Belgium")) countries.setSelection(i);
        }
        App.waitFor("the country", () -> countries.getSelectedItem().toString().equals("Belgium"));
        school.findViewById(R.id.btnSave).performClick();
        App.waitFor("the new school", school::isFinishing);
        giveResult(schools, addSchool, school);
        finishStep(settings, schools);

        // second klass: the key taken is refused; the school is found in its country
        Activity info = create(home);
        ((EditText) info.findViewById(R.id.edtKlassKey)).setText("Physics6B");
        info.findViewById(R.id.btnNext).performClick();
        String taken = "This key is already used by another klass.";
        App.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && App.dialogTexts().contains(taken));
        App.tap(App.dialog(), info.getString(R.string.str_label_ok));
        name = keyStep(info, "music6b");
        ((EditText) name.findViewById(R.id.edtFullName)).setText("Music 6B");
        name.findViewById(R.id.btnNext).performClick();
        settings = App.open(App.nextStarted());
        schools = settingsStep(settings);
        search(schools, "pasteur", 0, schools.getString(R.string.school_list_result_empty, "pasteur"));
        schools.findViewById(R.id.clCountry).performClick();
        Intent countryAsked = App.nextStarted();
        Activity country = App.open(countryAsked);
        ((EditText) country.findViewById(R.id.edt_country_keyword)).setText("Belgium");
        ListView countryList = country.findViewById(R.id.lst_country_list);
        assertEquals(1, countryList.getAdapter().getCount());
        countryList.performItemClick(countryList.getAdapter().getView(0, null, countryList), 0, 0);
        giveResult(schools, countryAsked, country);
        search(schools, "pasteur", 1, "Lycee Pasteur").findViewById(R.id.btnAdd).performClick();
        finishStep(settings, schools);

        // both on the home list; the first opens to its empty timeline, with its key and its cover
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("two klass rows", () -> App.row(klasses, "Physics 6B") != null && App.row(klasses, "Music 6B") != null);
        App.row(klasses, "Physics 6B").performClick();
        KRKlassTimelineActivity timeline = App.open(App.nextStarted());
        RecyclerView posts = timeline.findViewById(R.id.rvContainer);
        App.waitFor("the empty timeline", () -> App.row(posts, timeline.getString(R.string.first_post_sub_admin)) != null);
        assertEquals(2, posts.getAdapter().getItemCount());
        assertEquals("physics6b", ((TextView) timeline.findViewById(R.id.txtKlassId)).getText().toString());
        KRKlass physics = null;
        for (KRKlass k : KRClient.getInstance().getKlasses().values()) if (k.getName().equals("Physics 6B")) physics = k;
        assertTrue(physics.getCoverThumbUrl().contains("/files/covers/"));
        assertEquals("Lycee Pasteur", physics.getSchool().getName());
    }

    /** From home's add button, the create / join choice, then "create": the key step. */
    private static Activity create(HomeActivity home) {
        home.findViewById(R.id.navigationheader_btnAction).performClick();
        App.<Activity>open(App.nextStarted()).findViewById(R.id.viewCreate).performClick();
        return App.open(App.nextStarted());
    }

    private static Activity keyStep(Activity info, String key) {
        ((EditText) info.findViewById(R.id.edtKlassKey)).setText(key);
        info.findViewById(R.id.btnNext).performClick();
        return App.open(App.nextStarted());
    }

    /** The picture dialog's gallery, the picker's pick, then the cropper's crop. */
    private static void pickCover(Activity name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView cover = name.findViewById(R.id.imgKlassPicture);
        Drawable before = cover.getDrawable();
        name.findViewById(R.id.viewCover).performClick();
        App.pick(name.getString(R.string.str_label_gallery));
        Intent picker = App.nextStarted();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        shadowOf(name).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("resultPaths", paths));
        Intent cropper = App.nextStarted();
        Activity crop = App.open(cropper);
        App.tap(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        giveResult(name, cropper, crop);
        App.waitFor("the cover", () -> cover.getDrawable() != before && cover.getDrawable() instanceof BitmapDrawable);
    }

    /** Level and capacity, then the school field opens the school list. */
    private static Activity settingsStep(Activity settings) {
        ((EditText) settings.findViewById(R.id.edtLevel)).setText("6B");
        ((EditText) settings.findViewById(R.id.edtCapacity)).setText("28");
        settings.findViewById(R.id.edtSchool).requestFocus();
        schoolsAsked = App.nextStarted();
        return App.open(schoolsAsked);
    }

    /** Searches as the keyboard's search key does; waits for the count of schools found, and gives the row with that text. */
    private static android.view.View search(Activity schools, String term, int count, String row) {
        EditText field = schools.findViewById(R.id.edtSearchSchool);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.waitFor(count + " schools", () -> App.texts(schools).contains(schools.getString(R.string.school_list_results, count)));
        // the search typed runs again once the typing pauses (a second later): it ends here, not over a later screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        App.waitFor("the typed search", () -> !ShadowDialog.getLatestDialog().isShowing());
        // the list, shown now, gets its rows at the next frames
        RecyclerView list = schools.findViewById(R.id.lstSchools);
        App.waitFor("the row " + row, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return App.row(list, row) != null;
        });
        return App.row(list, row);
    }

    private static void giveResult(Activity caller, Intent started, Activity called) {
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        App.waitFor("the result", () -> true);
    }

    /** The school picked, then the dates (today) and the congratulations. */
    private static void finishStep(Activity settings, Activity schools) {
        App.waitFor("the school picked", schools::isFinishing);
        giveResult(settings, schoolsAsked, schools);
        assertEquals("Lycee Pasteur, 1000, BE", ((TextView) settings.findViewById(R.id.edtSchool)).getText().toString());
        // a capacity typed with digits too many (past an int) keeps Next off until it is corrected
        EditText capacity = settings.findViewById(R.id.edtCapacity);
        capacity.setText("28000000000");
        assertFalse(settings.findViewById(R.id.btnNext).isEnabled());
        capacity.setText("28");
        settings.findViewById(R.id.btnNext).performClick();
        Activity dates = App.open(App.nextStarted());
        dates.findViewById(R.id.btnNext).performClick();
        Activity congrat = App.open(App.nextStarted());
        assertEquals(congrat.getString(R.string.str_label_congratulation_user_name, "Marie"),
                ((TextView) congrat.findViewById(R.id.lblTitle)).getText().toString());
        congrat.findViewById(R.id.btnGo).performClick();
        assertTrue(congrat.isFinishing());
    }
}

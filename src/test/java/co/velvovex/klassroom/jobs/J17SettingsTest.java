/*
 * Walks one teacher-and-parent account through every settings screen in a single ordered run. It
 * seeds another parent's Hugo so a later add can be linked to him, then, as the teacher with two
 * klasses, edits the profile, adds, links, renames and deletes children, sets push, e-mail, quiet
 * hours and language, opens the terms, sends a bug report, lists klasses for a plan, and deletes
 * the account down to the phone registration screen. openFrom and startFrom tap an entry, pause
 * the current screen and open the intent it started; each return calls resume on the screen below.
 * Results from child screens are passed back by hand with receiveResult. The dialog helpers read
 * the latest alert and skip its wait message before comparing text.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KROnboardingActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledTextArea;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;
import co.velvovex.klassroom.views.switches.KRLabeledSwitchView;

/**
 * J17: from the settings tab a teacher and parent edits the profile (name, avatar, password, newsletter), adds two children
 * (one linked to the child another parent already has), edits and deletes one, changes the notifications, the
 * quiet hours and the language, reads the terms, sends a bug report, opens the klasses of a plan, and deletes the
 * account, which replays the tutorial. A short password, a missing birthday, an empty bug report and a wrong
 * confirmation word are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class J17SettingsTest extends ServedByStandIn {

    /**
     * Pierre signs up and saves Hugo before Ada signs up, so Hugo already exists when Ada adds a
     * child of the same name, and Ada is the user whose name the settings show.
     */
    @Test
    public void settingsFromProfileToDeletion() throws Exception {
        // Pierre already has Hugo; Ada teaches two klasses
        App.signUp("33611110171", "Pierre", "Lovelace");
        KRStudent hugo = new KRStudent();
        hugo.setFirstName("Hugo");
        hugo.setLastName("Lovelace");
        hugo.setRelationship(KRRelationship.father);
        App.call(h -> KRClient.getInstance().getUser().saveStudent(hugo, h));
        App.signUp("33611110017", "Ada", "Lovelace");
        App.newKlass("Physics 6B");
        App.newKlass("Music 6B");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        ActivityController<HomeActivity> homeScreen = App.start(App.nextStarted());
        HomeActivity home = homeScreen.get();
        ((KRBottomNavigationView) home.findViewById(R.id.bottomNavigationView)).menuItems.getChildAt(5).performClick();
        App.waitFor("the settings", () -> home.findViewById(R.id.txtName) != null);
        assertEquals("Ada Lovelace", text(home, R.id.txtName));

        // profile: a short password is refused; a new first name, an avatar and a password are saved
        Activity profile = openFrom(homeScreen, "Ada Lovelace");
        ((EditText) profile.findViewById(R.id.edt_userinfo_firstname)).setText("Augusta");
        ((EditText) profile.findViewById(R.id.edt_userinfo_password)).setText("short");
        // With "short" as the password, Done shows str_password_error and the profile screen stays
        // open.
        action(profile).performClick();
        assertEquals(profile.getString(R.string.str_password_error), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) profile.findViewById(R.id.edt_userinfo_password)).setText("analytical");
        ((CheckBox) profile.findViewById(R.id.cbEmail)).setChecked(false);
        profile.findViewById(R.id.txt_userinfo_edit).performClick();
        // Item 1 of the edit dialog starts the avatar picker that chooseAvatar expects as the next
        // started intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String avatar = chooseAvatar(profile);
        action(profile).performClick();
        App.waitFor("the saved profile", profile::isFinishing);
        // Home is resumed so its header is read after the profile screen has closed.
        homeScreen.resume();
        assertEquals("Augusta Lovelace", text(home, R.id.txtName));
        assertEquals(avatar, KRClient.getInstance().getUser().getThumbImageUrl());
        // Waited for rather than asserted, since the user object is only checked until the value
        // holds.
        App.waitFor("no newsletter", () -> !KRClient.getInstance().getUser().isNewsletter());

        // children: Lea is new (a missing birthday keeps Save hidden), Hugo is linked to Pierre's Hugo
        ActivityController<Activity> children = startFrom(homeScreen, "My children");
        Activity add = openFrom(children, R.id.viewAddStudent);
        ((EditText) add.findViewById(R.id.edt_addstudent_firstname)).setText("Lea");
        ((EditText) add.findViewById(R.id.edt_addstudent_lastname)).setText("Lovelace");
        select(add.findViewById(R.id.spn_addstudent_relation), KRRelationship.mother.toString());
        add.findViewById(R.id.rg_addstudent_female).performClick();
        // Without a birthday, Save is GONE, not merely disabled.
        assertEquals(View.GONE, add.findViewById(R.id.btnSave).getVisibility());
        // DatePickerDialog months count from 0, so 2016, 3, 12 is the 12th of April 2016.
        birthday(add, 2016, 3, 12);
        add.findViewById(R.id.btnSave).performClick();
        // A new child is confirmed with the str_dialog_content_student_create alert before it is
        // saved.
        App.waitFor("the confirmation", () -> alertShowing(add.getString(R.string.str_dialog_content_student_create)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("Lea saved", add::isFinishing);
        children.resume();

        Activity link = openFrom(children, R.id.viewAddStudent);
        ((EditText) link.findViewById(R.id.edt_addstudent_firstname)).setText("Hugo");
        ((EditText) link.findViewById(R.id.edt_addstudent_lastname)).setText("Lovelace");
        select(link.findViewById(R.id.spn_addstudent_relation), KRRelationship.mother.toString());
        birthday(link, 2014, 8, 2);
        // The same name as Pierre's Hugo makes Save start a check screen instead of the create
        // confirmation.
        link.findViewById(R.id.btnSave).performClick();
        Intent checkIntent = App.nextStarted();
        Activity check = App.open(checkIntent);
        // str_msg_studentcheck is filled with 1: one matching child was found.
        assertTrue(App.texts(check).toString(), App.texts(check).contains(check.getString(R.string.str_msg_studentcheck, 1)));
        check.findViewById(R.id.btnYes).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the link", check::isFinishing);
        // The check screen's result is delivered to the add screen by hand, which then finishes on
        // it.
        shadowOf(link).receiveResult(checkIntent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertTrue(link.isFinishing());
        children.resume();
        // The list refreshes after resume, so the count is waited for; rows read last name then
        // first name.
        App.waitFor("two children", () -> rowNames(children.get()).size() == 2);
        assertTrue(rowNames(children.get()).toString(), rowNames(children.get()).contains("Lovelace Lea"));
        assertTrue(rowNames(children.get()).contains("Lovelace Hugo"));

        // Lea becomes Leah, Hugo is deleted
        Activity lea = editChild(children, "Lovelace Lea");
        ((EditText) lea.findViewById(R.id.edt_addstudent_firstname)).setText("Leah");
        lea.findViewById(R.id.btnSave).performClick();
        App.waitFor("Leah saved", lea::isFinishing);
        children.resume();
        // Deleting from the edit screen needs the positive button of its confirmation before the
        // screen finishes.
        Activity edit = editChild(children, "Lovelace Hugo");
        edit.findViewById(R.id.btn_addstudent_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("Hugo deleted", edit::isFinishing);
        children.resume();
        App.waitFor("one child", () -> rowNames(children.get()).size() == 1);
        assertEquals("Lovelace Leah", rowNames(children.get()).get(0));
        // The children screen is finished and home resumed, so the next entry is tapped on home.
        children.get().finish();
        homeScreen.resume();

        // preferences: push off, e-mails on, quiet hours from 22:30 then 23:29, then French
        ActivityController<Activity> preferences = startFrom(homeScreen, "Preferences");
        Activity prefs = preferences.get();
        prefs.findViewById(R.id.lsvPushNotif).findViewById(R.id.mSwitch).performClick();
        App.waitFor("push off", () -> !KRClient.getInstance().getUser().isNotifPush());
        prefs.findViewById(R.id.lsvEmailNotif).findViewById(R.id.mSwitch).performClick();
        App.waitFor("e-mails on", () -> KRClient.getInstance().getUser().isNotifEmail());
        Activity quiet = openFrom(preferences, "Do not disturb");
        quiet.findViewById(R.id.lesvScheduled).findViewById(R.id.mSwitch).performClick();
        App.waitFor("the quiet hours", () -> KRClient.getInstance().getUser().isDndScheduled());
        quiet.findViewById(R.id.fromTextView).performClick();
        // The latest dialog is cast to TimePickerDialog; updateTime then sets hour and minute
        // before the positive button saves them.
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        from.updateTime(22, 30);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getDndStart is checked for null first because it is only set once the save has come
        // back; convertTimeToString24H formats it as hours and minutes.
        App.waitFor("22:30", () -> KRClient.getInstance().getUser().getDndStart() != null
                && "22:30".equals(DateUtil.convertTimeToString24H(quiet, KRClient.getInstance().getUser().getDndStart())));
        // 23:29 (hour + minute as 22:30) is saved too: the server's user comes back with it
        quiet.findViewById(R.id.fromTextView).performClick();
        TimePickerDialog later = (TimePickerDialog) ShadowDialog.getLatestDialog();
        later.updateTime(23, 29);
        later.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second pick must replace the first: the wait ends only when the user's start time
        // reads 23:29.
        App.waitFor("23:29", () -> "23:29".equals(DateUtil.convertTimeToString24H(quiet, KRClient.getInstance().getUser().getDndStart())));
        quiet.finish();
        preferences.resume();
        // str_from_to is filled with the new start and 08:00, an end time this run never sets.
        String hours = prefs.getString(R.string.str_from_to, "23:29", "08:00");
        assertTrue(App.texts(prefs).toString(), App.texts(prefs).contains(hours));
        assertFalse(((KRLabeledSwitchView) prefs.findViewById(R.id.lsvPushNotif)).isChecked());
        assertTrue(((KRLabeledSwitchView) prefs.findViewById(R.id.lsvEmailNotif)).isChecked());
        // Picking French first asks for confirmation, then shows a notice that the app will stop,
        // by which point the locale manager's language is "fr".
        select(prefs.findViewById(R.id.spnLanguage), "French");
        assertTrue(alertShowing(prefs.getString(R.string.change_language_to, "French")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the app's stop notice", () -> alertShowing(prefs.getString(R.string.the_app_will_stop)));
        assertEquals("fr", KRApplication.localeManager.getLanguage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        prefs.finish();
        homeScreen.resume();

        // about: the terms open as a link (a browser, or the in-app web view where none can open it)
        Activity about = openFrom(homeScreen, "About");
        assertTrue(App.texts(about).contains(about.getString(R.string.app_copyright, Calendar.getInstance().get(Calendar.YEAR))));
        about.findViewById(R.id.smvTerms).performClick();
        Intent terms = App.nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms open as an ACTION_VIEW intent whose data is the app_tems_url string.
        assertEquals(about.getString(R.string.app_tems_url), terms.getDataString());
        about.finish();
        homeScreen.resume();

        // help: an empty bug report can't be sent, a described one is; the plans start from the two klasses
        Activity help = openFrom(homeScreen, "Help");
        App.tap(help.getWindow().getDecorView(), "Report a bug");
        App.waitFor("the bug form", () -> help.findViewById(R.id.txta_help_bugs_description) != null);
        // Done stays disabled while the bug description is empty, and is enabled once text is set.
        assertFalse(action(help).isEnabled());
        ((KRFloatLabeledTextArea) help.findViewById(R.id.txta_help_bugs_description))
                .setText("The timeline does not refresh after a post.");
        assertTrue(action(help).isEnabled());
        action(help).performClick();
        // The success alert must be confirmed before the help screen finishes.
        assertEquals(help.getString(R.string.help_succesformbug), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the help closed", help::isFinishing);
        homeScreen.resume();
        // A second Help screen is opened, since the first one finished after the report.
        Activity helpAgain = openFrom(homeScreen, "Help");
        App.tap(helpAgain.getWindow().getDecorView(), "Buy a plan for a class");
        Activity select = App.open(App.nextStarted());
        // The plan screen lists klasses as they load, so both names are waited for.
        App.waitFor("the klasses", () -> App.texts(select).contains("Physics 6B") && App.texts(select).contains("Music 6B"));
        select.finish();
        helpAgain.finish();
        homeScreen.resume();

        // delete the account: a wrong word is refused, the right one deletes it and the tutorial plays
        App.tap(home.getWindow().getDecorView(), "Delete account");
        // "remove" is not the confirmation word, so the sign error alert is shown and dismissed
        // with its positive button.
        confirmDeletion(home, "remove");
        assertEquals(home.getString(R.string.str_dialog_delete_sign_error), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right word is the str_label_delete string, after which a last really_delete question
        // is shown.
        confirmDeletion(home, home.getString(R.string.str_label_delete));
        App.waitFor("the last question", () -> alertShowing(home.getString(R.string.really_delete)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent tutorial = App.nextStarted();
        assertEquals(KROnboardingActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // After deletion, home is finishing, the tutorial has started and the client holds no
        // user.
        assertNull(KRClient.getInstance().getUser());
        Activity onboarding = App.open(tutorial);
        onboarding.findViewById(R.id.btnSkip).performClick();
        // Three seconds of looper time let the delayed start that follows Skip run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent start = App.nextStarted();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        App.open(start);
        // With no user signed in, the splash screen starts phone registration.
        assertEquals(RegisterPhoneActivity.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The header's action (Done) as its label shows it. */
    private static View action(Activity activity) {
        return activity.findViewById(R.id.navigationheader_lblAction);
    }

    /** Taps the view on the screen of that controller, pauses the screen and opens the one it starts. */
    private static <T extends Activity> Activity openFrom(ActivityController<T> screen, int view) {
        // Pausing after the tap leaves the started screen in front; the caller resumes this
        // controller when it comes back.
        screen.get().findViewById(view).performClick();
        screen.pause();
        return App.open(App.nextStarted());
    }

    /** The same, tapping the entry by the words it shows. */
    private static <T extends Activity> Activity openFrom(ActivityController<T> screen, String entry) {
        App.tap(screen.get().getWindow().getDecorView(), entry);
        screen.pause();
        return App.open(App.nextStarted());
    }

    private static <T extends Activity> ActivityController<Activity> startFrom(ActivityController<T> screen, String entry) {
        App.tap(screen.get().getWindow().getDecorView(), entry);
        screen.pause();
        // Returns a controller instead of an activity, so the caller can pause and resume this
        // screen later.
        return App.start(App.nextStarted());
    }

    private static String chooseAvatar(Activity caller) {
        Intent started = App.nextStarted();
        Activity avatars = App.open(started);
        RecyclerView grid = avatars.findViewById(R.id.lst_reactionlist_user);
        // The avatar grid fills after the screen opens; the third cell (index 2) is then clicked.
        App.waitFor("the avatars", () -> grid.getChildCount() > 0);
        grid.getChildAt(2).performClick();
        // The picker's result is passed to the caller by hand, and its "avatar" extra is returned
        // to compare with the user's thumbnail URL.
        shadowOf(caller).receiveResult(started, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        return shadowOf(avatars).getResultIntent().getStringExtra("avatar");
    }

    private static void birthday(Activity student, int year, int month, int day) {
        // Focusing the birthday field opens the date picker, which is taken as the latest dialog.
        student.findViewById(R.id.edt_addstudent_birthday).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only returns once Save becomes visible, which is how a complete child form is
        // recognised.
        App.waitFor("Save", () -> student.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
    }

    private static void select(Spinner spinner, String item) {
        // Matches items by their toString and selects the first match; no match throws an
        // AssertionError.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(item)) {
                // Copied into a local that never changes, so the lambda can read it while i moves
                // on.
                int position = i;
                spinner.setSelection(position);
                App.waitFor("the choice", () -> spinner.getSelectedItemPosition() == position);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private static List<String> rowNames(Activity children) {
        List<String> names = new ArrayList<>();
        ViewGroup rows = children.findViewById(R.id.studentsRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A RecyclerView's children are only its laid-out rows, so rows off screen are not
            // counted.
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt_memberchild_name)).getText().toString());
        }
        return names;
    }

    private static Activity editChild(ActivityController<Activity> children, String name) {
        ViewGroup rows = children.get().findViewById(R.id.studentsRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // contentEquals compares the name with the row's CharSequence text without converting
            // it to a String first.
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.txt_memberchild_name)).getText())) {
                rows.getChildAt(i).findViewById(R.id.img_memberchild_select).performClick();
                App.pick(children.get().getString(R.string.str_label_edit));
                // Paused after the Edit pick, so the edit screen is in front; the caller resumes
                // the list afterwards.
                children.pause();
                return App.open(App.nextStarted());
            }
        }
        throw new AssertionError("no " + name);
    }

    private static void confirmDeletion(Activity home, String word) {
        // The sign question is waited for, then its first EditText receives the word before the
        // positive button is pressed.
        App.waitFor("the question", () -> alertShowing(home.getString(R.string.str_dialog_deleteaccount_sign)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findView(dialog.getWindow().getDecorView(), EditText.class).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean alertShowing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each part is checked in order, so a missing dialog or a dialog with no message gives
        // false instead of throwing.
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
                && message.contentEquals(shadowOf(dialog).getMessage());
    }

    private static String alertMessage() {
        // Waits for a showing alert with a non-empty message other than str_guide_wait, so a
        // waiting dialog shown first is not taken as the answer.
        App.waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0
                && !RuntimeEnvironment.getApplication().getString(R.string.str_guide_wait)
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V findView(View root, Class<V> type) {
        // Searches depth-first from the root, which is checked first, and returns the first match
        // or null when none is found.
        if (type.isInstance(root)) return (V) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

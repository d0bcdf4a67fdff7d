/*
 * Drives the klasswork job through the app's screens under Robolectric. A teacher signs up, makes
 * a klass with one parent, creates two klassworks through the form, deletes one, re-saves the
 * other and checks that the stored klasswork still has a due date; the parent then signs in, sees
 * only the kept one and comments on it. fill walks the form's two pickers and hands their results
 * back by hand, and klassworkTab finds the klasswork fragment's view. Each screen is opened from
 * the intent the previous tap started, so the steps only work in this order.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/** J7: a teacher gives klasswork (instructions, subject, due date), edits and deletes it; a parent opens it and comments. */
@RunWith(RobolectricTestRunner.class)
public class J07KlassworkTest extends ServedByStandIn {

    @Test
    public void teacherGivesKlassworkParentReadsIt() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The intent started by the first splash launch is taken and dropped, so later nextStarted
        // calls only see intents from the set-up onwards.
        App.nextStarted();
        App.signUp("33611170001", "Celestin", "Freinet");
        String klassId = App.newKlass("CP Freinet");
        // The returned parent is kept for App.signIn near the end, where the parent's side is
        // checked.
        String parent = App.newParent(klassId, "33611170002", "Lucie", "Aubrac", "Paul");

        // Splash is launched again now that the account and klass exist, and the screen it starts
        // is opened as home.
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        // The klass list fills in asynchronously, so the row is waited for before it is clicked.
        App.waitFor("the klass row", () -> App.row(klasses, "CP Freinet") != null);
        App.row(klasses, "CP Freinet").performClick();
        // Started through a controller rather than opened, so that pause().resume() can reload the
        // timeline once both klassworks are sent.
        ActivityController<KRKlassTimelineActivity> timeline = App.start(App.nextStarted());
        App.tap(timeline.get().findViewById(R.id.bottomNavigationView), "Klasswork");
        // The tab's root view is looked up once and reused for the new-post button and the list
        // below.
        View tab = klassworkTab(timeline);
        App.waitFor("the klasswork tab", () -> tab.findViewById(R.id.viewNewPost) != null);
        tab.findViewById(R.id.viewNewPost).performClick();
        Activity form = App.open(App.nextStarted());
        // nothing filled in: Save can't be tapped
        assertFalse(form.findViewById(R.id.btnSave).isClickable());
        // the score and the publishing date show only while their switches are on
        View scheduleDay = form.findViewById(R.id.dpScheduleDay);
        assertFalse(form.findViewById(R.id.spnTypes).isShown() || scheduleDay.isShown());
        // The clickable switch is the mSwitch view inside the switchSchedule row; two clicks show
        // the day picker and then hide it again.
        form.findViewById(R.id.switchSchedule).findViewById(R.id.mSwitch).performClick();
        assertTrue(scheduleDay.isShown());
        form.findViewById(R.id.switchSchedule).findViewById(R.id.mSwitch).performClick();
        assertFalse(scheduleDay.isShown());
        // the families' work is not in the free plan: the upgrade alert, and the switch goes back off
        View request = form.findViewById(R.id.switchRequest).findViewById(R.id.mSwitch);
        request.performClick();
        // The dialog's texts double as the failure message, so a wrong alert shows what was on
        // screen.
        assertTrue(App.dialogTexts().toString(), App.dialogTexts().containsAll(List.of("Not included in free version", "Upgrade")));
        App.tap(App.dialog(), "Cancel");
        // Cancelling the alert must leave the request switch unchecked.
        assertFalse(((android.widget.CompoundButton) request).isChecked());
        // The first fill creates the Reading subject and the second picks the existing one, so
        // these two calls must stay in this order.
        fill(form, "Read pages 4 to 9", "Reading", true);
        assertTrue(form.findViewById(R.id.btnSave).isClickable());
        form.findViewById(R.id.btnSave).performClick();
        // The form finishes only after the send completes, so the test waits on isFinishing before
        // tapping in the tab again.
        App.waitFor("the klasswork sent", form::isFinishing);

        tab.findViewById(R.id.viewNewPost).performClick();
        form = App.open(App.nextStarted());
        fill(form, "Count to 20", "Reading", false);
        form.findViewById(R.id.btnSave).performClick();
        App.waitFor("the klasswork sent", form::isFinishing);
        // Pausing and resuming the timeline makes the tab reload, so both new klassworks can
        // appear in the list.
        timeline.pause().resume();

        RecyclerView works = tab.findViewById(R.id.rvContainer);
        App.waitFor("the klassworks", () -> App.row(works, "Read pages 4 to 9") != null && App.row(works, "Count to 20") != null);

        // the second one deleted from its menu
        App.row(works, "Count to 20").findViewById(R.id.imgMenu).performClick();
        // The row menu's Delete post option asks for confirmation, which is answered Yes.
        App.pick("Delete post");
        App.tap(App.dialog(), "Yes");
        App.waitFor("the klasswork deleted", () -> App.row(works, "Count to 20") == null);
        assertTrue(App.row(works, "Read pages 4 to 9") != null);

        // edited without touching its date: the server keeps the due date
        App.row(works, "Read pages 4 to 9").findViewById(R.id.imgMenu).performClick();
        App.pick("Edit homework");
        Activity edit = App.open(App.nextStarted());
        // Save becomes clickable only once the stored klasswork has loaded into the edit form.
        App.waitFor("the klasswork loaded", () -> edit.findViewById(R.id.btnSave).isClickable());
        edit.findViewById(R.id.btnSave).performClick();
        App.tap(App.dialog(), "No");
        App.waitFor("the klasswork edited", edit::isFinishing);
        co.velvovex.klassroom.sdk.klassroom.model.KRKlass klass = co.velvovex.klassroom.sdk.klassroom.KRClient.getInstance().getKlasses().get(klassId);
        // The klasswork is read back by the id in the edit screen's klassworkID extra, through the
        // klass that KRClient holds.
        co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork kept = App.call(h -> klass.loadKlasswork(edit.getIntent().getStringExtra("klassworkID"), h));
        assertNotNull(kept.getDueDate());

        // the Drafts tab, then Drafts from the side menu: the tabs are built again, Drafts still shown selected
        App.tap(App.row(works, "Drafts"), "Drafts");
        timeline.get().findViewById(R.id.viewBtnMenu).performClick();
        App.tap(timeline.get().findViewById(R.id.kmvKlassMenu), "Drafts");
        ViewGroup tabs = ((co.velvovex.klassroom.views.tab.KRTopTabView) App.row(works, "Drafts").findViewById(R.id.tabView)).btnOptions;
        // The third tab button (index 2) must still have its first child's text in krLightOrange
        // after the tabs are rebuilt from the side menu.
        assertEquals(timeline.get().getColor(R.color.krLightOrange), ((TextView) ((ViewGroup) tabs.getChildAt(2)).getChildAt(0)).getCurrentTextColor());

        // the parent opens it from the klass's klasswork tab and asks a question
        App.signIn(parent);
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent next = App.nextStarted();
        // a new parent is first asked the klass's survey (another job); home is started too
        while (!next.getComponent().getClassName().equals(HomeActivity.class.getName())) next = App.nextStarted();
        HomeActivity parentHome = App.open(next);
        RecyclerView parentKlasses = parentHome.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(parentKlasses, "CP Freinet") != null);
        App.row(parentKlasses, "CP Freinet").performClick();
        ActivityController<KRKlassTimelineActivity> parentTimeline = App.start(App.nextStarted());
        App.tap(parentTimeline.get().findViewById(R.id.bottomNavigationView), "Klasswork");
        RecyclerView parentWorks = klassworkTab(parentTimeline).findViewById(R.id.rvContainer);
        App.waitFor("the klasswork", () -> App.row(parentWorks, "Read pages 4 to 9") != null);
        // The deleted klasswork must not reach the parent.
        assertTrue(App.row(parentWorks, "Count to 20") == null);
        App.row(parentWorks, "Read pages 4 to 9").performClick();
        // The row starts an intermediate screen; opening it starts the details screen, which the
        // next line opens.
        App.open(App.nextStarted());
        Activity details = App.open(App.nextStarted());
        App.waitFor("the instructions", () -> App.texts(details).contains("Read pages 4 to 9"));
        assertTrue(App.texts(details).toString(), App.texts(details).contains("Reading"));
        View comment = details.findViewById(R.id.krEdtComment);
        ((EditText) comment.findViewById(R.id.edtComment)).setText("Which book?");
        comment.findViewById(R.id.btnPost).performClick();
        // The posted comment shows on the details screen once the post completes.
        App.waitFor("the comment", () -> App.texts(details).contains("Which book?"));
    }

    /** Fills in the klasswork form: instructions through the rich text editor, a subject (made first if new), due tomorrow. */
    private static void fill(Activity form, String instructions, String subject, boolean newSubject) {
        ((co.velvovex.klassroom.views.edit_text.KRFloatLabeledTextArea) form.findViewById(R.id.edtAssignment)).getEditText().performClick();
        // The intent is kept because Robolectric doesn't pass results between activities by
        // itself; its result is fed back to the form below.
        Intent richIntent = App.nextStarted();
        Activity rich = App.open(richIntent);
        // the format toolbar shows its buttons in a row
        assertTrue(((RecyclerView) rich.findViewById(R.id.rvRichToolbar)).getChildCount() > 1);
        ((EditText) ((android.view.ViewGroup) rich.findViewById(R.id.createPost_txtMessage)).getChildAt(0)).setText(instructions);
        App.tap(rich.getWindow().getDecorView(), "Done");
        // Hands the editor's result code and data to the form, as if the editor had returned to it
        // after Done.
        shadowOf(form).receiveResult(richIntent, shadowOf(rich).getResultCode(), shadowOf(rich).getResultIntent());

        ((co.velvovex.klassroom.views.spinner.KRFloatLabeledSpinner) form.findViewById(R.id.spnSubject)).getEditText().performClick();
        Intent subjectsIntent = App.nextStarted();
        // Held as a controller so that pause().resume() can reload the list after a new subject is
        // made.
        ActivityController<Activity> subjects = App.start(subjectsIntent);
        RecyclerView subjectRows = subjects.get().findViewById(R.id.lstAlbums);
        App.waitFor("the subjects", () -> subjectRows.getChildCount() > 0);
        if (newSubject) {
            // The first row opens the subject creation screen rather than choosing a subject.
            subjectRows.getChildAt(0).findViewById(R.id.flSubjectRowItem).performClick();
            Activity create = App.open(App.nextStarted());
            ((co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText) create.findViewById(R.id.edtSubject)).setText(subject);
            App.tap(create.getWindow().getDecorView(), "Save");
            App.waitFor("the subject saved", create::isFinishing);
            subjects.pause().resume();
        }
        App.waitFor("the subject", () -> App.row(subjectRows, subject) != null);
        App.row(subjectRows, subject).findViewById(R.id.flSubjectRowItem).performClick();
        // Choosing a subject finishes the picker, whose result is then passed back to the form
        // like the editor's.
        App.waitFor("the subject chosen", subjects.get()::isFinishing);
        shadowOf(form).receiveResult(subjectsIntent, shadowOf(subjects.get()).getResultCode(), shadowOf(subjects.get()).getResultIntent());

        form.findViewById(R.id.dpDueDate).performClick();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add carries into the month and year, so on 31 January tomorrow is 1 February;
        // MONTH is zero-based, as updateDate expects, so it is passed unchanged.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tapping the due date shows a DatePickerDialog, taken here as the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both texts appear on the form only after both results have been processed.
        App.waitFor("the form filled", () -> App.texts(form).containsAll(List.of(instructions, subject)));
    }

    /**
     * Scans the timeline's fragments for the klasswork fragment and returns its root view; the
     * test fails if the tab has not been added yet, for example before Klasswork is tapped.
     */
    private static View klassworkTab(ActivityController<KRKlassTimelineActivity> timeline) {
        for (androidx.fragment.app.Fragment f : timeline.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof co.velvovex.klassroom.fragment.timeline.KRKlassworkTimelineFragment) return f.getView();
        }
        throw new AssertionError("no klasswork tab");
    }
}

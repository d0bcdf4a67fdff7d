/*
 * Takes a teacher through the klass menu's Members, Students and Groups screens, with two parents
 * joined beforehand. One member is made a moderator after a confirmation and another is removed. A
 * student is added by hand, linked to a family's child, unlinked, viewed and opened for editing,
 * and a group is made. Each screen is reached from the timeline's side menu by its label and
 * opened from the intent that tap started. The lists held in ActivityControllers are reloaded with
 * pause().resume() after each change, and indexOf maps a spinner label to its position.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;

/** J8: a teacher manages the klass's members, its students and its groups. */
@RunWith(RobolectricTestRunner.class)
public class J08MembersTest extends ServedByStandIn {

    @Test
    public void teacherManagesMembersStudentsAndGroups() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        App.signUp("33611180001", "Jean", "Piaget");
        String klassId = App.newKlass("CM1 Piaget");
        App.newParent(klassId, "33611180002", "Marie", "Curie", "Irene");
        // Two parents are needed: one to promote and one to remove. Their ids are not kept,
        // because neither signs in.
        App.newParent(klassId, "33611180003", "Pierre", "Dupont", "Louis");

        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(klasses, "CM1 Piaget") != null);
        App.row(klasses, "CM1 Piaget").performClick();
        ActivityController<KRKlassTimelineActivity> timeline = App.start(App.nextStarted());
        // The timeline's decor view is kept so that side-menu entries can be tapped by their label
        // each time the menu opens.
        View menu = timeline.get().getWindow().getDecorView();

        // members
        timeline.get().findViewById(R.id.viewBtnMenu).performClick();
        // The side menu shows asynchronously, so it is waited for before an entry is tapped.
        App.waitFor("the menu", () -> timeline.get().findViewById(R.id.viewMenu).isShown());
        App.tap(menu, "Members");
        ActivityController<Activity> members = App.start(App.nextStarted());
        RecyclerView memberRows = members.get().findViewById(R.id.lst_memberlist_list);
        // Both a joined parent and the teacher must be listed before rows are clicked.
        App.waitFor("the members", () -> App.row(memberRows, "Pierre Dupont") != null && App.row(memberRows, "Jean Piaget") != null);

        // Marie becomes a moderator (confirmed first)
        App.row(memberRows, "Marie Curie").performClick();
        Activity marie = App.open(App.nextStarted());
        assertTrue(App.texts(marie).contains("Member"));
        Spinner roles = marie.findViewById(R.id.spn_memberdetail_member);
        // The role is chosen by its position, found from its label; the change raises a question
        // that must be confirmed before the role is saved.
        roles.setSelection(indexOf(roles, "Moderator"));
        App.waitFor("the question", () -> App.dialogTexts().contains("Change role"));
        App.tap(App.dialog(), "Yes");
        App.waitFor("the new role", () -> App.texts(marie).contains("Moderator"));
        // a chat with her can be started from there
        marie.findViewById(R.id.btn_memberdetail_message).performClick();
        // Only the class of the started intent is checked; the chat screen itself is never opened.
        assertEquals("co.velvovex.klassroom.activity.chat.KRChatBridgeActivity", App.nextStarted().getComponent().getClassName());
        // Reloading the list lets the removal below start from the updated member rows.
        members.pause().resume();

        // Pierre is removed (confirmed first)
        App.row(memberRows, "Pierre Dupont").performClick();
        Activity pierre = App.open(App.nextStarted());
        pierre.findViewById(R.id.btn_memberdetail_kick).performClick();
        // OK confirms the removal, after which the member's detail screen finishes.
        App.tap(App.dialog(), "OK");
        App.waitFor("the member removed", pierre::isFinishing);
        members.pause().resume();
        App.waitFor("the list updated", () -> App.row(memberRows, "Pierre Dupont") == null);
        assertTrue(App.row(memberRows, "Marie Curie") != null);
        // After the reload the promoted member's row shows the Moderator role.
        assertTrue(App.texts(members.get()).toString(), App.texts(members.get()).contains("Moderator"));

        // students: one added by hand (a missing last name keeps Save hidden), linked to a family's child, unlinked
        timeline.get().findViewById(R.id.viewBtnMenu).performClick();
        App.waitFor("the menu", () -> timeline.get().findViewById(R.id.viewMenu).isShown());
        App.tap(menu, "Students");
        ActivityController<Activity> manage = App.start(App.nextStarted());
        assertTrue(App.texts(manage.get()).contains("Students: 0"));
        manage.get().findViewById(R.id.viewAddStudent).performClick();
        App.pick("Add student manually");
        Activity edit = App.open(App.nextStarted());
        ((EditText) edit.findViewById(R.id.edt_addstudent_firstname)).setText("Irene");
        assertEquals(View.GONE, edit.findViewById(R.id.btnSave).getVisibility());
        ((EditText) edit.findViewById(R.id.edt_addstudent_lastname)).setText("Curie");
        edit.findViewById(R.id.btnSave).performClick();
        // Saving asks for confirmation before the student is stored.
        App.tap(App.dialog(), "Yes");
        App.waitFor("the student saved", edit::isFinishing);
        manage.pause().resume();
        // A student added by hand starts unlinked from any family's child.
        assertTrue(App.texts(manage.get()).containsAll(List.of("Students: 1", "Student not linked: 1")));
        RecyclerView studentRows = manage.get().findViewById(R.id.studentsRecyclerView);
        App.row(studentRows, "Irene Curie").performClick();
        App.pick("Link student");
        // The second pick chooses the joined family's child by name.
        App.pick("Irene Curie");
        // The warning label disappears once the student is linked.
        App.waitFor("the student linked", () -> manage.get().findViewById(R.id.lblWarning).getVisibility() == View.GONE);
        App.row(studentRows, "Irene Curie").performClick();
        App.pick("Unlink student");
        // Unlinking brings back the count of one unlinked student.
        App.waitFor("the student unlinked", () -> App.texts(manage.get()).contains("Student not linked: 1"));
        App.row(studentRows, "Irene Curie").performClick();
        App.pick("Details");
        Activity details = App.open(App.nextStarted());
        App.waitFor("the student's details", () -> App.texts(details).contains("Irene Curie"));
        // and opened for editing (no photo yet)
        App.row(studentRows, "Irene Curie").performClick();
        App.pick("Edit");
        Activity editing = App.open(App.nextStarted());
        // The edit form opens filled with the student's stored last name.
        assertEquals("Curie", ((EditText) editing.findViewById(R.id.edt_addstudent_lastname)).getText().toString());

        // groups
        timeline.get().findViewById(R.id.viewBtnMenu).performClick();
        App.waitFor("the menu", () -> timeline.get().findViewById(R.id.viewMenu).isShown());
        App.tap(menu, "Groups");
        ActivityController<Activity> groups = App.start(App.nextStarted());
        View gotIt = App.dialog().findViewById(R.id.button_got_it);
        // A dialog with a got-it button may show on this screen; it is dismissed only when the
        // button is found.
        if (gotIt != null) gotIt.performClick();
        RecyclerView groupRows = groups.get().findViewById(R.id.lstAlbums);
        App.waitFor("the rows", () -> groupRows.getChildCount() > 0);
        // The first row opens group creation rather than an existing group.
        groupRows.getChildAt(0).findViewById(R.id.fl_album_row_item).performClick();
        Activity group = App.open(App.nextStarted());
        // no name yet: Save is off
        assertFalse(group.findViewById(R.id.navigationheader_lblAction).isEnabled());
        ((co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText) group.findViewById(R.id.fledtListName)).setText("Readers");
        // Typing a name enables the header's save action.
        assertTrue(group.findViewById(R.id.navigationheader_lblAction).isEnabled());
        group.findViewById(R.id.navigationheader_lblAction).performClick();
        App.waitFor("the group saved", group::isFinishing);
        groups.pause().resume();
        App.waitFor("the group listed", () -> App.row(groupRows, "Readers") != null);
    }

    /**
     * Compares each item's toString with the label and returns the first match's position; a
     * missing label fails the test with an AssertionError instead of passing a bad position to
     * setSelection.
     */
    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(item)) return i;
        throw new AssertionError("no " + item);
    }
}

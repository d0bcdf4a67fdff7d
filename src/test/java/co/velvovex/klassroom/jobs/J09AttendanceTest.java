package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.attendance.KRAttendanceActivity;
import co.velvovex.klassroom.activity.attendance.KRAttendanceFirstStepsActivity;
import co.velvovex.klassroom.activity.attendance.KRDownloadAttendanceActivity;
import co.velvovex.klassroom.activity.attendance.KRKlassStudentsConfirmActivity;
import co.velvovex.klassroom.activity.attendance.KRManageStudentsActivity;
import co.velvovex.klassroom.activity.attendance.KRRollCallActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

/** J9: a teacher sets up the students, takes, edits and deletes roll calls, asks for the report and imports the parents' children; a parent reads the counts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class J09AttendanceTest extends ServedByStandIn {

    @Test
    public void teacherTakesRollCalls() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        App.signUp("33611190001", "Maria", "Montessori");
        String klassId = App.newKlass("CE1 Montessori");
        String curie = App.newParent(klassId, "33611190002", "Marie", "Curie", "Irene");
        App.newParent(klassId, "33611190003", "Pierre", "Dupont", "Louis");

        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(klasses, "CE1 Montessori") != null);
        App.row(klasses, "CE1 Montessori").performClick();
        KRKlassTimelineActivity timeline = App.open(App.nextStarted());

        // the first time: first steps, then the students
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        App.waitFor("the menu", () -> timeline.findViewById(R.id.viewMenuAttendance).isShown());
        timeline.findViewById(R.id.viewMenuAttendance).performClick();
        Activity first = App.open(App.nextStarted());
        assertTrue(first instanceof KRAttendanceFirstStepsActivity);
        first.findViewById(R.id.btnBeforeAttendance).performClick();
        ActivityController<KRManageStudentsActivity> manage = App.start(App.nextStarted());
        assertTrue(App.texts(manage.get()).contains("Students: 0"));
        assertEquals(View.GONE, manage.get().findViewById(R.id.bntManageStudentsContinue).getVisibility());

        // a student without a last name can't be saved: the save button stays hidden
        Activity edit = openAddStudent(manage);
        ((EditText) edit.findViewById(R.id.edt_addstudent_firstname)).setText("Ada");
        assertEquals(View.GONE, edit.findViewById(R.id.btnSave).getVisibility());
        saveStudent(manage, edit, "Byron");
        saveStudent(manage, openAddStudent(manage), "Alan", "Turing");
        List<String> students = App.texts(manage.get());
        assertTrue(students.toString(), students.contains("Students: 2"));
        RecyclerView rows = manage.get().findViewById(R.id.studentsRecyclerView);
        assertTrue(App.row(rows, "Ada Byron") != null);
        assertTrue(App.row(rows, "Alan Turing") != null);

        manage.get().findViewById(R.id.bntManageStudentsContinue).performClick();
        KRKlassStudentsConfirmActivity confirm = App.open(App.nextStarted());
        assertTrue(App.texts(confirm).containsAll(List.of("CE1 Montessori", "2")));
        ((com.ncorti.slidetoact.SlideToActView) confirm.findViewById(R.id.slideToConfirm)).completeSlider();
        ActivityController<KRAttendanceActivity> attendance = App.start(App.nextStarted());
        waitForDay(attendance);

        // the morning: Ada present, Alan late
        attendance.get().findViewById(R.id.btnMorningNext).performClick();
        rollCall(attendance, "Present", "Late");
        assertCounts(attendance, R.id.viewMorningAttendance, "1 present", "0 absent", "1 late");
        assertEquals(View.GONE, attendance.get().findViewById(R.id.viewAfternoonAttendance).getVisibility());

        // the afternoon copies the morning (but not its delays): Alan absent
        attendance.get().findViewById(R.id.btnCopyMorning).performClick();
        rollCall(attendance, null, "Unjustified absence");
        assertCounts(attendance, R.id.viewAfternoonAttendance, "1 present", "1 absent", "0 late");

        // the morning edited: Ada was absent after all
        attendance.get().findViewById(R.id.imgOptionMorning).performClick();
        App.pick("Edit");
        rollCall(attendance, "Justified absence", null);
        assertCounts(attendance, R.id.viewMorningAttendance, "0 present", "1 absent", "1 late");

        // the afternoon deleted: to do again
        attendance.get().findViewById(R.id.imgOptionAfternoon).performClick();
        App.pick("Delete");
        App.tap(App.dialog(), "Yes");
        App.waitFor("the afternoon to do again", () -> attendance.get().findViewById(R.id.viewAfternoonAttendance).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, attendance.get().findViewById(R.id.btnAfternoonNext).getVisibility());

        // the day's report, computed from the roll call that is left
        attendance.get().findViewById(R.id.btnDownload).performClick();
        KRDownloadAttendanceActivity download = App.open(App.nextStarted());
        download.findViewById(R.id.btnDownload).performClick();
        App.waitFor("the report", () -> App.dialogTexts().contains("Your request has been sent."));
        String report = App.server.fileText("/files/reports/attendance-" + klassId);
        assertTrue(report, report.contains("Roll calls,1\n"));
        assertTrue(report, report.contains("\"Ada Byron\",0,0,1,0\n"));
        assertTrue(report, report.contains("\"Alan Turing\",0,1,0,0\n"));

        // the parents' children are imported by their boxes (the row takes the tap); Irene late in the afternoon
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        App.waitFor("the menu", () -> timeline.findViewById(R.id.viewMenuAttendance).isShown());
        App.tap(timeline.getWindow().getDecorView(), "Students");
        ActivityController<KRManageStudentsActivity> register = App.start(App.nextStarted());
        register.get().findViewById(R.id.viewAddStudent).performClick();
        App.pick("Import from existing students");
        Activity select = App.open(App.nextStarted());
        RecyclerView children = select.findViewById(R.id.studentsRecyclerView);
        for (String child : List.of("Curie Irene", "Dupont Louis")) touch(select, App.row(children, child).findViewById(R.id.check_memberchild_select));
        App.tap(select.findViewById(R.id.btn_import_students), "Import students");
        App.waitFor("the import", select::isFinishing);
        register.pause().resume();
        App.waitFor("four students", () -> App.texts(register.get()).contains("Students: 4"));
        attendance.pause().resume();
        waitForDay(attendance);
        attendance.get().findViewById(R.id.btnAfternoonNext).performClick();
        KRRollCallActivity roll = App.open(App.nextStarted());
        RecyclerView called = roll.findViewById(R.id.rvUserList);
        App.waitFor("the students", () -> called.getChildCount() == 4);
        App.row(called, "Irene").performClick();
        App.tap(App.dialog(), "Late");
        // the roll call's view made again before saving (as when it comes back into view): Irene's mark stays
        Fragment marks = roll.getSupportFragmentManager().findFragmentByTag("rollCall");
        roll.getSupportFragmentManager().beginTransaction().detach(marks).commitNow();
        roll.getSupportFragmentManager().beginTransaction().attach(marks).commitNow();
        App.waitFor("the students", () -> called.getChildCount() == 4);
        App.tap(roll.getWindow().getDecorView(), "Save");
        App.waitFor("the roll call saved", roll::isFinishing);

        // the screen restored while the klass is not in the app's cache (as after a restart): the day loads once it is fetched again
        KRClient.getInstance().getKlasses().remove(klassId);
        attendance.recreate();
        assertCounts(attendance, R.id.viewMorningAttendance, "0 present", "1 absent", "1 late");
        assertCounts(attendance, R.id.viewAfternoonAttendance, "1 present", "1 absent", "2 late"); // with Irene late

        // Irene's mother reads her Attendance tab: the counts with their words, no empty message beside them
        App.closeAll();
        App.signIn(curie);
        HomeActivity mother = App.home();
        RecyclerView klassRows = mother.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(klassRows, "CE1 Montessori") != null);
        App.row(klassRows, "CE1 Montessori").performClick();
        KRKlassTimelineActivity her = App.open(App.nextStarted());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the survey that the klass opens for Irene waits
        her.findViewById(R.id.viewBtnMenu).performClick();
        App.waitFor("the menu", () -> App.texts(her).contains("My children"));
        App.tap(her.getWindow().getDecorView(), "My children");
        Activity list = App.open(App.nextStarted());
        RecyclerView mine = list.findViewById(R.id.studentsRecyclerView);
        App.waitFor("Irene's row", () -> App.row(mine, "Curie Irene") != null);
        App.row(mine, "Curie Irene").findViewById(R.id.img_memberchild_select).performClick();
        // (her klass not in the app's cache, as after a restart: the details wait for it)
        KRClient.getInstance().getKlasses().remove(klassId);
        App.pick("Details");
        Activity irene = App.open(App.nextStarted());
        App.waitFor("her klass", () -> KRClient.getInstance().getKlasses().containsKey(klassId));
        App.waitFor("her details", () -> !ShadowDialog.getLatestDialog().isShowing()); // (their progress covers the tabs until they load)
        App.tap(irene.getWindow().getDecorView(), "Attendance");
        App.waitFor("her counts", () -> App.texts(irene).contains("Delays"));
        List<String> tab = App.texts(irene);
        assertEquals(tab.toString(), List.of("0", "1"), List.of(tab.get(tab.indexOf("Absences") + 1), tab.get(tab.indexOf("Delays") + 1)));
        assertTrue(tab.toString(), tab.stream().noneMatch(t -> t.equals("No activity yet") || t.contains("no absences")));
    }

    /** Touches the middle of the view as a finger would: the view there that takes taps gets it. */
    private static void touch(Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openAddStudent(ActivityController<KRManageStudentsActivity> manage) {
        manage.get().findViewById(R.id.viewAddStudent).performClick();
        App.pick("Add student manually");
        return App.open(App.nextStarted());
    }

    /** Fills in the names left to fill on the student form, saves it (confirming) and comes back to the students. */
    private static void saveStudent(ActivityController<KRManageStudentsActivity> manage, Activity edit, String... names) {
        int[] fields = names.length == 2 ? new int[]{R.id.edt_addstudent_firstname, R.id.edt_addstudent_lastname} : new int[]{R.id.edt_addstudent_lastname};
        for (int i = 0; i < names.length; i++) ((EditText) edit.findViewById(fields[i])).setText(names[i]);
        edit.findViewById(R.id.btnSave).performClick();
        App.tap(App.dialog(), "Yes");
        App.waitFor("the student saved", edit::isFinishing);
        manage.pause().resume();
    }

    /** Marks the two students (Byron, then Turing; null leaves one as it is) on the roll call that the app opened, and saves it. */
    private static void rollCall(ActivityController<KRAttendanceActivity> attendance, String byron, String turing) {
        KRRollCallActivity roll = App.open(App.nextStarted());
        RecyclerView rows = roll.findViewById(R.id.rvUserList);
        App.waitFor("the students", () -> rows.getChildCount() == 2);
        if (byron != null) {
            rows.getChildAt(0).performClick();
            App.tap(App.dialog(), byron);
        }
        if (turing != null) {
            rows.getChildAt(1).performClick();
            App.tap(App.dialog(), turing);
        }
        App.tap(roll.getWindow().getDecorView(), "Save");
        App.waitFor("the roll call saved", roll::isFinishing);
        attendance.pause().resume();
        waitForDay(attendance);
    }

    private static void waitForDay(ActivityController<KRAttendanceActivity> attendance) {
        App.waitFor("the day", () -> attendance.get().findViewById(R.id.viewAllStack).getVisibility() == View.VISIBLE);
    }

    /** Waits until a roll call's card shows these counts (the screen reloads the day after each change). */
    private static void assertCounts(ActivityController<KRAttendanceActivity> attendance, int card, String... counts) {
        List<String> expected = List.of(counts);
        App.waitFor("the counts " + expected, () -> {
            View view = attendance.get().findViewById(card);
            List<String> texts = new java.util.ArrayList<>();
            collect(view, texts);
            return view.getVisibility() == View.VISIBLE && expected.equals(texts);
        });
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}

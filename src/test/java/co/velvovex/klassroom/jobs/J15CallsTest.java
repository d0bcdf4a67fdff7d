/*
 * Drives one end-to-end video-call scenario through the app's real screens under Robolectric. A
 * teacher signs up, creates a klass with two parents, plans a call for the next day, starts an
 * immediate one with a single parent, and ends it from her home screen's calls tab. The session
 * then switches to that parent, who sees the planned call become active when the teacher's other
 * device starts it, joins it from her klass page, and drops out when the app's task is removed.
 * The other device's actions are HTTP form posts to the local server exposed by the App helper,
 * made with the teacher's token. Each step relies on the screen the previous step opened.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.conference.KRConferenceActivity;
import co.velvovex.klassroom.activity.conference.KRConferenceDetailsActivity;
import co.velvovex.klassroom.activity.conference.KRConferenceMemberListActivity;
import co.velvovex.klassroom.activity.conference.KRManageCallsActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.service.OnClearFromRecentService;
import co.velvovex.klassroom.util.TabIndex;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

/** J15: a teacher calls a parent of the klass from the klass menu; the parent sees, joins and leaves calls. */
@RunWith(RobolectricTestRunner.class)
public class J15CallsTest extends ServedByStandIn {

    /**
     * One long test, because each section depends on the calls, screens and session state left by
     * the one before it.
     */
    @Test
    public void teacherCallsParentsWhoJoinAndLeave() throws Exception {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The intent the splash screen starts is taken and dropped, so the next nextStarted call
        // returns only what a later step starts.
        App.nextStarted();
        App.signUp("33611150001", "Grace", "Hopper");
        // The token is captured now because the session later switches to Ada, and otherDevice
        // still needs to act as the teacher.
        String teacherToken = KRClient.getInstance().getAuthToken();
        String klassId = App.newKlass("CM2 Hopper");
        // Ada's token is kept so the test can sign in as her later; Mary's is never needed, since
        // she only has to appear among the klass's members.
        String adaToken = App.newParent(klassId, "33611150002", "Ada", "Lovelace", "Byron");
        App.newParent(klassId, "33611150003", "Mary", "Somerville", "Woronzow");

        HomeActivity home = App.home();
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        // The klass list may fill in after the screen opens, so the row is awaited before it is
        // clicked.
        App.waitFor("the klass row", () -> App.row(klasses, "CM2 Hopper") != null);
        App.row(klasses, "CM2 Hopper").performClick();
        KRKlassTimelineActivity timeline = App.open(App.nextStarted());

        // a call planned for tomorrow, with both parents; the subject is needed before Next shows
        KRConferenceDetailsActivity details = openDetails(timeline);
        KRNavigationHeaderView header = details.findViewById(R.id.navigationHeaderView);
        // The header's Next action stays hidden until a subject is typed; both states are asserted
        // so the rule is checked, not just passed through.
        assertEquals(View.GONE, header.findViewById(R.id.navigationheader_clAction).getVisibility());
        ((KRFloatLabeledEditText) details.findViewById(R.id.edtSubject)).setText("Parents meeting");
        assertEquals(View.VISIBLE, header.findViewById(R.id.navigationheader_clAction).getVisibility());
        details.findViewById(R.id.edtScheduledAt).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date comes from the device clock plus one day; Calendar.MONTH is zero-based, which
        // is also what updateDate expects, so no adjustment is needed.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Letting the looper run after confirming the date lets the date callback open the time
        // picker before getLatestDialog is read.
        App.waitFor("the main looper", () -> true);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 18:00 on the next day puts the call in the future.
        time.updateTime(18, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the main looper", () -> true);
        header.findViewById(R.id.navigationheader_lblAction).performClick();
        KRConferenceMemberListActivity members = App.open(App.nextStarted());
        // The start button appears only once a member is selected; Select all picks both parents.
        assertEquals(View.GONE, members.findViewById(R.id.btnStartConference).getVisibility());
        members.findViewById(R.id.cbSelectAll).performClick();
        members.findViewById(R.id.btnStartConference).performClick();
        App.waitFor("the planned call", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Dismissing this dialog with its negative button must close both the member list and the
        // details screen, as the next two asserts check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.waitFor("the main looper", () -> true);
        assertTrue(members.isFinishing());
        assertTrue(details.isFinishing());

        // a call now, with Ada only
        details = openDetails(timeline);
        ((KRFloatLabeledEditText) details.findViewById(R.id.edtSubject)).setText("Maths revision");
        ((KRNavigationHeaderView) details.findViewById(R.id.navigationHeaderView)).findViewById(R.id.navigationheader_lblAction).performClick();
        // Nothing is typed into the schedule field this time, so the members screen leads straight
        // to a live call instead of the planning dialog.
        members = App.open(App.nextStarted());
        RecyclerView memberRows = members.findViewById(R.id.lst_memberlist_list);
        // Rows are matched by the member's displayed full name, so only Ada is selected.
        App.row(memberRows, "Ada Lovelace").performClick();
        assertEquals(View.VISIBLE, members.findViewById(R.id.btnStartConference).getVisibility());
        members.findViewById(R.id.btnStartConference).performClick();
        // For an immediate call, the start button opens the conference screen directly.
        Intent conferenceIntent = App.nextStarted();
        assertEquals(KRConferenceActivity.class.getName(), conferenceIntent.getComponent().getClassName());
        KRConferenceActivity conference = App.open(conferenceIntent);
        // the camera is asked for first; once allowed, the conference joins the call's room
        assertEquals(Manifest.permission.CAMERA, shadowOf(conference).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        conference.onRequestPermissionsResult(1200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Both the active call and the started service are awaited. peek leaves the service intent
        // in place so that getNextStartedService can read it two lines below.
        App.waitFor("the call joined", () -> KRClient.getInstance().getCurrentActiveCall() != null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // The conference screen shows one multi-line text: subject, the call's uuid and the host's
        // name.
        assertTrue(App.texts(conference).contains("Maths revision\n" + KRClient.getInstance().getCurrentActiveCall().getUuid() + "\nGrace Hopper"));
        assertEquals(KRClient.getInstance().getCurrentActiveCall().getId(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("callID"));
        // Minifying closes the conference screen, but the call stays active, as the calls tab
        // shows next.
        conference.findViewById(R.id.btnMinify).performClick();
        assertTrue(conference.isFinishing());

        // the teacher's calls: the call she is in, and the planned one; she ends the call
        HomeActivity teacherHome = App.home();
        // home is reassigned, so it is not effectively final; teacherHome is the copy the wait
        // lambda below can capture.
        home = teacherHome;
        // Bottom tab 2 is the calls screen, whose tab titles carry the active and scheduled
        // counts.
        tab(home, 2);
        assertTrue(App.texts(home).containsAll(List.of(string(R.string.jitsi_header_return_conf), "Active (1)", "Scheduled (1)",
                "Maths revision", "By Grace Hopper", string(R.string.str_btn_active_call), string(R.string.str_btn_terminate))));
        callsTab(home, 1);
        assertTrue(App.texts(home).containsAll(List.of("Parents meeting", string(R.string.str_btn_start), string(R.string.str_btn_cancel))));
        callsTab(home, 0);
        // App.tap finds the Terminate button by its text within the whole window.
        App.tap(home.getWindow().getDecorView(), string(R.string.str_btn_terminate));
        // Confirming in the alert ends the call for everyone, which the next checks observe as
        // Active (0) and the empty-list text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the call ended", () -> App.texts(teacherHome).contains("Active (0)"));
        assertFalse(KRApplication.getVideoConferenceInstance().isInCall());
        assertTrue(App.texts(home).contains(string(R.string.empty_post_active)));

        // the parent's device: the planned call, which the teacher starts from her computer
        App.closeAll();
        // All screens are closed first, so Ada's session starts from a clean set of activities.
        App.signIn(adaToken);
        HomeActivity adaHome = App.home();
        tab(adaHome, 2);
        assertTrue(App.texts(adaHome).containsAll(List.of("Active (0)", "Scheduled (1)")));
        HomeActivity adaFirst = adaHome;
        // Exactly one call is scheduled here, so index 0 is the parents' meeting planned earlier.
        String meetingId = KRClient.getInstance().getAllScheduledCalls().get(0).getId();
        // The server is told directly that the teacher joined. Ada's screen must update by itself
        // from Active (0) to Active (1) without any tap.
        otherDevice(teacherToken, "call.join", "callID", meetingId);
        App.waitFor("the call's start", () -> App.texts(adaFirst).contains("Active (1)"));
        assertTrue(App.texts(adaHome).containsAll(List.of("Parents meeting", string(R.string.lbl_join_the_call), string(R.string.str_btn_join_now))));
        // A parent is offered Join now but never Terminate.
        assertFalse(App.texts(adaHome).contains(string(R.string.str_btn_terminate)));
        // she joins from the header of her klass's page, through the calls screen
        tab(adaHome, 0);
        RecyclerView adaKlasses = adaHome.findViewById(R.id.lst_classlist_class);
        App.row(adaKlasses, "CM2 Hopper").performClick();
        KRKlassTimelineActivity adaTimeline = App.open(App.nextStarted());
        // Opening the klass page also starts this other screen. Its intent is dropped so that the
        // next nextStarted returns the calls screen.
        App.nextStarted(); // the survey about her child (J16), left for later
        // The header's accept button opens the manage-calls screen, where Join now starts the
        // conference.
        adaTimeline.findViewById(R.id.btnAcceptCall).performClick();
        KRManageCallsActivity calls = App.open(App.nextStarted());
        App.tap(calls.getWindow().getDecorView(), string(R.string.str_btn_join_now));
        KRConferenceActivity adaConference = App.open(App.nextStarted());
        App.waitFor("Ada in the call", () -> KRApplication.getVideoConferenceInstance().isInCall()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertTrue(App.texts(adaConference).contains("Parents meeting\n" + KRClient.getInstance().getCurrentActiveCall().getUuid() + "\nAda Lovelace"));

        // the app's task is swiped away: the service leaves the call, which goes on for the teacher
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service started for the call carries the meeting's id, so it knows which call to
        // leave.
        assertEquals(meetingId, serviceIntent.getStringExtra("callID"));
        // The service is built from that same intent and taken through create and a first start
        // command, as the system would do before any task removal.
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class, serviceIntent).create().startCommand(0, 1).get();
        App.closeAll();
        // Closing every activity and then calling onTaskRemoved mimics the task being swiped away;
        // the service must then leave the call.
        service.onTaskRemoved(null);
        App.waitFor("Ada out of the call", () -> !KRApplication.getVideoConferenceInstance().isInCall());
        adaHome = App.home();
        tab(adaHome, 2);
        // The call is still active for the teacher, so Ada is offered Join now again.
        assertTrue(App.texts(adaHome).containsAll(List.of("Active (1)", "Parents meeting", string(R.string.str_btn_join_now))));

        // the teacher ends it from her computer
        otherDevice(teacherToken, "call.terminate", "callID", meetingId);
        // An effectively final copy of adaHome for the wait lambda below.
        HomeActivity last = adaHome;
        App.waitFor("the call's end", () -> App.texts(last).contains("Active (0)"));
        // Once ended, the call is counted neither as active nor as scheduled.
        assertTrue(App.texts(last).contains("Scheduled (0)"));
    }

    /** Taps a tab (0 active, 1 scheduled) of the calls screen in the home screen. */
    private static void callsTab(HomeActivity home, int index) {
        // The calls screen is a fragment found by the TAB_CALL tag. Its top tabs are the children
        // of btnOptions, in display order.
        KRTopTabView tabs = home.getSupportFragmentManager().findFragmentByTag(TabIndex.TAB_CALL.toString()).getView().findViewById(R.id.viewTab);
        ((ViewGroup) tabs.findViewById(R.id.btnOptions)).getChildAt(index).performClick();
        App.waitFor("the main looper", () -> true);
    }

    /**
     * Resolving resource strings lets assertions match whatever text the app's resources define.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the home screen's bottom tab of this index. */
    private static void tab(HomeActivity home, int index) {
        // menuItems holds one child view per bottom tab; tapping one and letting the looper run
        // leaves the chosen screen shown.
        KRBottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView);
        tabs.menuItems.getChildAt(index).performClick();
        App.waitFor("the main looper", () -> true);
    }

    /** What the teacher does on her other device (her computer): a plain request to the server with her session. */
    private static String otherDevice(String token, String method, String... params) throws Exception {
        // The form is auth_token followed by params read as name and value pairs. Only values are
        // URL-encoded, and params must have an even length. For example, ("call.join", "callID",
        // id) posts auth_token=…&callID=id to /call.join.
        StringBuilder form = new StringBuilder("auth_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + App.server.httpPort() + "/" + method).openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST with the form as its
        // body.
        http.setDoOutput(true);
        http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws for an error status, so a rejected request fails the test. The
        // response body is returned, though both callers ignore it.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens the klass menu and its conference entry, and checks that the started intent targets
     * the details screen before opening it.
     */
    private static KRConferenceDetailsActivity openDetails(KRKlassTimelineActivity timeline) {
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        timeline.findViewById(R.id.viewMenuConference).performClick();
        Intent intent = App.nextStarted();
        assertEquals(KRConferenceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return App.open(intent);
    }
}

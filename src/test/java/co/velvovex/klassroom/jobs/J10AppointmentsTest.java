/*
 * Drives the appointments feature end to end through the app's real screens under Robolectric,
 * switching one simulated device between a teacher account and a parent account by signing in
 * again with their saved tokens. The single test runs the story in a fixed order, and each part
 * depends on what the previous one left on the server. The teacher builds slots in the
 * availability calendar. The parent books one slot and asks for another date. The teacher checks,
 * cancels and deletes the booking, then suggests a date, which the parent accepts. The private
 * helpers find views by text, prefix or type with depth-first walks, answer alert dialogs by their
 * message, fill the bottom sheet's date and time pickers, and navigate from the splash screen to
 * the klass and its appointments list.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentDetailsActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentRequestActivity;
import co.velvovex.klassroom.activity.availability.KRAddAvailabilityActivity;
import co.velvovex.klassroom.activity.availability.KRAvailabilityActivity;
import co.velvovex.klassroom.activity.availability.KRAvailabilityAdvancedSettingsActivity;
import co.velvovex.klassroom.activity.availability.KRAvailabilityListAdapter;
import co.velvovex.klassroom.activity.filterappointment.KRListAppointmentActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

/**
 * J10: a teacher offers three time slots next week and removes one, a parent books one of the two left (not before
 * giving a reason): it is confirmed at once and no longer offered; the teacher sees it confirmed, cancels and deletes it.
 * The parent also asks for another date; the teacher suggests one, she picks it and finds it confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class J10AppointmentsTest extends ServedByStandIn {

    /**
     * The steps cannot be reordered: the parent's booking needs the teacher's slots, and the
     * teacher's cancellation and suggestion need the parent's booking and pending request.
     */
    @Test
    public void teacherOffersSlotsParentBooksTeacherCancels() {
        App.signUp("33611112222", "Grace", "Hopper");
        // The teacher's token is kept so the device can sign in as her again after the parent's
        // part.
        String teacherToken = KRClient.getInstance().getAuthToken();
        String klassId = App.newKlass("CM1 Hopper");
        KRKlass klass = KRClient.getInstance().getKlasses().get(klassId);
        klass.setKys(false); // no survey for the parents (another job)
        App.call(klass::save);
        // The parent's child is later picked in the request form as "Byron Lovelace", and the
        // parent's own name appears in the appointment details as "Ada Lovelace".
        String parentToken = App.newParent(klassId, "33622223333", "Ada", "Lovelace", "Byron");
        Calendar day = Calendar.getInstance();
        // Seven days ahead always falls in the calendar's next week, whatever day the week starts
        // on, and on today's weekday.
        day.add(Calendar.DAY_OF_MONTH, 7);

        // the teacher: klass menu → calendar → next week: slots from 10:00, 11:00 and 12:00, then the last one removed
        KRKlassTimelineActivity timeline = openKlass();
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        // The calendar entry of the klass menu is found by its label text and tapped through its
        // nearest clickable ancestor.
        click(timeline.getWindow().getDecorView(), timeline.getString(R.string.str_menupost_calendar));
        KRAvailabilityActivity calendar = App.open(App.nextStarted());
        View add = calendar.findViewById(R.id.btnAddAvail);
        // The add button becomes visible only once the calendar screen is ready, so the next-week
        // tap is not made too early.
        App.waitFor("the calendar", () -> add.getVisibility() == View.VISIBLE);
        calendar.findViewById(R.id.nextWeekImageView).performClick();
        App.waitFor("next week", () -> true);
        add.performClick();
        DialogFragment sheet = sheet(calendar);
        start(sheet, day, 10);
        // The sheet fills in the end time one hour after the chosen start, so a start of 10 gives
        // "10:00" and "11:00".
        assertEquals(List.of("10:00", "11:00"), List.of(text(sheet, R.id.txt_display_start_time), text(sheet, R.id.txt_display_end_time)));
        // its repeat settings: the week days by name once Repeat is on (left off)
        sheet.getDialog().findViewById(R.id.cv_repetition).performClick();
        KRAvailabilityAdvancedSettingsActivity repeat = App.open(App.nextStarted());
        // Repeat is switched on only to check that the week-day names appear, then switched off
        // again so the slot is added without repetition.
        repeat.findViewById(R.id.switch_repetition).performClick();
        assertTrue(texts(repeat).containsAll(List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")));
        repeat.findViewById(R.id.switch_repetition).performClick();
        repeat.findViewById(R.id.navigationheader_btnBack).performClick();
        addSlot(calendar);
        RecyclerView slots = calendar.findViewById(R.id.availability_recycler_view);
        // removed with the remove screen (the day's slots, on the week days chosen there: the day's own one shown by name), then added again
        App.waitFor("the slot", () -> shown(slots) == 1);
        // The one slot is removed through the remove screen rather than its row, so that screen's
        // week-day selection is also covered.
        calendar.findViewById(R.id.btnRemoveAvail).performClick();
        KRAddAvailabilityActivity remove = App.open(App.nextStarted());
        // Each week-day label is tagged with its Calendar.DAY_OF_WEEK number as a string; a
        // Tuesday, for example, gives tag "3".
        TextView weekDay = remove.getWindow().getDecorView().findViewWithTag(String.valueOf(day.get(Calendar.DAY_OF_WEEK)));
        assertEquals(new SimpleDateFormat("EEE", Locale.US).format(day.getTime()), weekDay.getText().toString());
        // A Saturday or Sunday is tapped to choose it; any other day is left as the screen sets
        // it.
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) weekDay.performClick();
        remove.findViewById(R.id.btnAddAvailContinue).performClick();
        answer(remove.getString(R.string.remove_all_timeslot), DialogInterface.BUTTON_POSITIVE);
        answer(remove.getString(R.string.notify_about_timeslots), DialogInterface.BUTTON_NEGATIVE);
        // The remove button turns GONE once the calendar has no slots left, which confirms the
        // removal reached the list.
        App.waitFor("the slot removed", () -> remove.isFinishing() && calendar.findViewById(R.id.btnRemoveAvail).getVisibility() == View.GONE);
        add.performClick();
        start(sheet(calendar), day, 10);
        addSlot(calendar);
        // Each pass first waits for the previous slot's row, with count = i - 1 copied so the
        // lambda captures a fixed value. No start time is set here; the assertion below shows the
        // sheet proposes 11:00, then 12:00.
        for (int i = 2; i <= 3; i++) {
            int count = i - 1;
            App.waitFor("the slots", () -> shown(slots) == count);
            calendar.findViewById(R.id.btnMenuAddAvail).performClick();
            addSlot(calendar);
        }
        App.waitFor("three slots", () -> shown(slots) == 3);
        // The calendar rows use the 12-hour format; texts() turns their narrow spaces into plain
        // ones so these strings match.
        assertTrue(texts(calendar).containsAll(List.of("10:00 AM - 11:00 AM", "11:00 AM - 12:00 PM", "12:00 PM - 1:00 PM")));
        // The icon on the 12:00 row removes that slot only; both dialogs must be answered before
        // the list drops to two rows.
        row(slots, "12:00 PM - 1:00 PM").findViewById(R.id.imgIcon).performClick();
        answer(calendar.getString(R.string.remove_timeslot), DialogInterface.BUTTON_POSITIVE);
        answer(calendar.getString(R.string.notify_about_timeslots), DialogInterface.BUTTON_NEGATIVE);
        App.waitFor("two slots", () -> shown(slots) == 2);
        assertTrue(texts(calendar).containsAll(List.of("10:00 AM - 11:00 AM", "11:00 AM - 12:00 PM")));
        assertFalse(texts(calendar).contains("12:00 PM - 1:00 PM"));

        // the parent (this device signed out and in again: the teacher's screens are gone)
        App.closeAll();
        App.signIn(parentToken);
        KRAppointmentRequestActivity form = newRequest();
        // no student chosen yet: "suggest" can't send the request
        View suggestButton = form.findViewById(R.id.btn_add_availabilities);
        assertTrue(suggestButton.isShown());
        // The suggest button is already shown but stays disabled until a student is chosen.
        assertFalse(suggestButton.isEnabled());
        pick(form.findViewById(R.id.edt_availability_details_about), "Byron Lovelace");
        pick(form.findViewById(R.id.edt_availability_details_with), "Grace Hopper");
        RecyclerView offered = form.findViewById(R.id.recyclerView);
        App.waitFor("the teacher's slots", () -> offered.getChildCount() > 0);
        // The first row of the offered list is a day; tapping it lists that day's slots, labelled
        // by start time and then "(".
        offered.getChildAt(0).performClick();
        // The wait is on 11:00 rather than 10:00 because that slot stays offered in both forms, so
        // the same wait works after the booking.
        App.waitFor("the day's slots", () -> starting(offered, "11:00 (") != null);
        clickable(starting(offered, "10:00 (")).performClick();
        App.waitFor("the main looper", () -> true);
        // no reason yet: the request can't be sent
        TextView sendRequest = form.findViewById(R.id.txt_send_appointment);
        // A chosen slot alone does not enable sending; typing a reason does.
        assertFalse(sendRequest.isEnabled());
        ((EditText) form.findViewById(R.id.edt_availability_details_reason)).setText("Byron's reading");
        assertTrue(sendRequest.isEnabled());
        sendRequest.performClick();
        answer(form.getString(R.string.request_appt), DialogInterface.BUTTON_POSITIVE);
        // The booking is confirmed at once, with no teacher action, as the teacher's list later
        // shows.
        close(form);

        // the booked slot is no longer offered
        KRAppointmentRequestActivity again = newRequest();
        pick(again.findViewById(R.id.edt_availability_details_about), "Byron Lovelace");
        pick(again.findViewById(R.id.edt_availability_details_with), "Grace Hopper");
        RecyclerView offeredNow = again.findViewById(R.id.recyclerView);
        App.waitFor("the teacher's slots", () -> offeredNow.getChildCount() > 0);
        offeredNow.getChildAt(0).performClick();
        App.waitFor("the day's slots", () -> starting(offeredNow, "11:00 (") != null);
        // 11:00 is still offered while 10:00 is gone, so the booked slot alone was withdrawn.
        assertNull(starting(offeredNow, "10:00 ("));
        // none of them suits: she asks for another date (a pending request without a slot), not before giving a reason
        TextView more = again.findViewById(R.id.txt_show_more_availabilities);
        // Each tap shows more slots until the label turns into the request-another-date text. Five
        // taps is only a bound; if the label never changes, the next asserts fail.
        for (int i = 0; i < 5 && !more.getText().toString().equals(again.getString(R.string.appointments_request_another_date)); i++) more.performClick();
        // With no reason typed, the request-another-date action is disabled.
        assertFalse(more.isEnabled());
        ((EditText) again.findViewById(R.id.edt_availability_details_reason)).setText("Byron's writing");
        more.performClick();
        answer(again.getString(R.string.ask_more_dates), DialogInterface.BUTTON_POSITIVE);
        close(again);

        // the teacher finds it confirmed among the upcoming appointments, opens it and cancels it
        App.closeAll();
        App.signIn(teacherToken);
        KRListAppointmentActivity appointments = appointments();
        RecyclerView upcoming = appointments.findViewById(R.id.listView);
        // The cancelled and deleted appointment is the 10:00 booking, found by its 12-hour time
        // range.
        App.waitFor("the appointment", () -> row(upcoming, "10:00 AM - 11:00 AM") != null);
        // Statuses are shown in upper case, so the string resource is upper-cased before matching.
        String confirmed = appointments.getString(R.string.kr_requeststatus_confirmed).toUpperCase();
        assertTrue(texts(appointments).containsAll(List.of("Byron's reading", confirmed)));
        clickable(find(upcoming, "10:00 AM - 11:00 AM")).performClick();
        KRAppointmentDetailsActivity details = App.open(App.nextStarted());
        assertTrue(texts(details).containsAll(List.of(confirmed, "Ada Lovelace", "Byron's reading", "10:00 AM - 11:00 AM")));
        details.findViewById(R.id.btnCancel).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        // The cancel dialog's reason field is the first EditText in its view tree.
        find(cancel.getWindow().getDecorView(), EditText.class).setText("I am away that day, sorry.");
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String cancelled = details.getString(R.string.kr_requeststatus_cancelled).toUpperCase();
        App.waitFor("the cancellation", () -> texts(details).contains(cancelled));
        assertTrue(texts(details).contains("I am away that day, sorry."));
        assertFalse(texts(details).contains(confirmed));
        // ... and deletes it: gone from the klass's requests
        details.findViewById(R.id.btnCancel).performClick();
        answer(details.getString(R.string.str_dialog_content_delete_appt), DialogInterface.BUTTON_POSITIVE);
        App.waitFor("the deletion", details::isFinishing);
        // The check reads the client's cached klass, so it relies on that cache having been
        // refreshed by the deletion.
        assertTrue(KRClient.getInstance().getKlasses().get(klassId).getRequests().values().stream().noneMatch(r -> "Byron's reading".equals(r.getText())));
        // the pending request: the teacher suggests 14:00 two days later
        click(appointments.getWindow().getDecorView(), appointments.getString(R.string.pending));
        App.waitFor("the pending request", () -> row(upcoming, "Byron's writing") != null);
        click(row(upcoming, "Byron's writing"), appointments.getString(R.string.request_action_suggest_dates));
        KRAppointmentRequestActivity suggest = App.open(App.nextStarted());
        // The suggest form is loaded once its send button is enabled.
        App.waitFor("the form", () -> suggest.findViewById(R.id.txt_send_appointment).isEnabled());
        suggest.findViewById(R.id.txt_add_availability).performClick();
        // The day moves two days further, from +7 to +9 days after today, and the start is set to
        // 14:00.
        day.add(Calendar.DAY_OF_MONTH, 2);
        start(sheet(suggest), day, 14);
        sheet(suggest).getDialog().findViewById(R.id.btn_add_availability).performClick();
        suggest.findViewById(R.id.txt_send_appointment).performClick();
        answer(suggest.getString(R.string.send_avails), DialogInterface.BUTTON_POSITIVE);
        // The form finishes after the dates are sent, which confirms the server accepted them.
        App.waitFor("the dates sent", suggest::isFinishing);
        // the parent picks it and finds the appointment confirmed
        App.closeAll();
        App.signIn(parentToken);
        KRListAppointmentActivity hers = appointments();
        RecyclerView rows = hers.findViewById(R.id.listView);
        click(hers.getWindow().getDecorView(), hers.getString(R.string.pending));
        App.waitFor("the answer", () -> row(rows, "Byron's writing") != null);
        // The parent's pending row now offers a choose action for the suggested date.
        click(row(rows, "Byron's writing"), hers.getString(R.string.request_action_choose));
        KRAppointmentRequestActivity answer = App.open(App.nextStarted());
        RecyclerView suggested = answer.findViewById(R.id.recyclerView);
        App.waitFor("the suggested dates", () -> suggested.getChildCount() > 0);
        suggested.getChildAt(0).performClick();
        App.waitFor("the suggested slot", () -> starting(suggested, "14:00 (") != null);
        clickable(starting(suggested, "14:00 (")).performClick();
        answer.findViewById(R.id.btn_confirm_appointment).performClick();
        answer(answer.getString(R.string.confirm_appt), DialogInterface.BUTTON_POSITIVE);
        close(answer);
        KRListAppointmentActivity now = appointments();
        // A 14:00 start gives the one-hour range "2:00 PM - 3:00 PM" in the list.
        App.waitFor("the appointment", () -> row(now.findViewById(R.id.listView), "2:00 PM - 3:00 PM") != null);
        assertTrue(texts(now).containsAll(List.of("Byron's writing", confirmed)));
    }

    /** The start of the slot in the open sheet: this day at this hour. */
    private static void start(DialogFragment sheet, Calendar day, int hour) {
        // The sheet's start-date field opens a DatePickerDialog, which becomes the latest dialog.
        // Calendar months are zero-based like DatePicker's, so the month goes in as read.
        sheet.getDialog().findViewById(R.id.cv_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is accepted, so it is awaited as the latest
        // dialog before being cast.
        App.waitFor("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, so every slot starts on the hour.
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the main looper", () -> true);
    }

    /** Closes the form once it says the request is sent. */
    private static void close(FragmentActivity form) {
        // The sent confirmation is a dialog fragment found by its tag; its title must read as
        // request-sent before its confirm button closes the form.
        App.waitFor("the request sent", () -> form.getSupportFragmentManager().findFragmentByTag("new bottom message dialog") != null);
        DialogFragment sent = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("new bottom message dialog");
        assertEquals(form.getString(R.string.str_appointment_request_sent), text(sent, R.id.txt_title));
        sent.getDialog().findViewById(R.id.btn_confirm).performClick();
        App.waitFor("the form closed", form::isFinishing);
    }

    /**
     * Each call starts over from the splash screen, so it works after closeAll and after a
     * sign-in.
     */
    private static KRListAppointmentActivity appointments() {
        KRKlassTimelineActivity timeline = openKlass();
        timeline.findViewById(R.id.viewBtnMenu).performClick();
        click(timeline.getWindow().getDecorView(), timeline.getString(R.string.str_menupost_appointment));
        return App.open(App.nextStarted());
    }

    /**
     * A new request form is opened from the appointments list's add button.
     */
    private static KRAppointmentRequestActivity newRequest() {
        KRListAppointmentActivity list = appointments();
        list.findViewById(R.id.btn_add_appointment).performClick();
        return App.open(App.nextStarted());
    }

    /** Opens the spinner's list and picks the entry with this name. */
    private static void pick(View spinner, String name) {
        // The click must report that it was handled, or the following dialog lookup would find no
        // dialog or an older one.
        assertTrue(spinner.performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Entries are KeyPairBoolData and are matched exactly by name. The click passes a null
            // view, with position and id both set to the index.
            if (((KeyPairBoolData) rows.getAdapter().getItem(i)).getName().equals(name)) {
                rows.performItemClick(null, i, i);
                App.waitFor("the main looper", () -> true);
                return;
            }
        }
        // A missing name fails the test here instead of leaving the spinner empty.
        throw new AssertionError("no " + name + " to pick");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static KRKlassTimelineActivity openKlass() {
        // Starting at the splash screen rebuilds the path through the home screen, whatever
        // screens were open before.
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        // The klass list is waited on by the klass name given at creation.
        App.waitFor("the klass row", () -> row(klasses, "CM1 Hopper") != null);
        row(klasses, "CM1 Hopper").performClick();
        return App.open(App.nextStarted());
    }

    /** The number of slots the calendar lists (none while it loads). */
    private static int shown(RecyclerView slots) {
        // The adapter is not a KRAvailabilityListAdapter while the calendar loads, so the count is
        // -1 then. getChildCount counts only laid-out rows; the 2400dp-high screen lets all rows
        // fit.
        return slots.getAdapter() instanceof KRAvailabilityListAdapter ? slots.getChildCount() : -1;
    }

    private static DialogFragment sheet(FragmentActivity screen) {
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("new bottom sheet dialog");
        // Fails at once if no sheet with that tag is attached.
        assertNotNull(sheet);
        return sheet;
    }

    private static String text(DialogFragment sheet, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) sheet.getDialog().findViewById(id)).getText().toString();
    }

    /** In the open sheet: add the proposed slot, let the parents know, and take note of the count. */
    private static void addSlot(FragmentActivity screen) {
        sheet(screen).getDialog().findViewById(R.id.btn_add_availability).performClick();
        answer(screen.getString(R.string.notify_about_timeslots), DialogInterface.BUTTON_POSITIVE);
        // The expected message is avails_added formatted with 1 and 0 and must match exactly.
        String added = screen.getString(R.string.avails_added, 1, 0);
        App.waitFor("the slot", () -> added.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        // the calendar reloads at once (availability_update) and again on OK: OK once the first reload is in
        RecyclerView slots = screen.findViewById(R.id.availability_recycler_view);
        App.waitFor("the reload", () -> shown(slots) >= 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the list", () -> true);
    }

    /** Answers the alert that asks this. */
    private static void answer(String question, int button) {
        // The question is matched on the message view's text, so an earlier alert still on top is
        // not answered by mistake.
        App.waitFor("the question", () -> question.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        App.waitFor("the main looper", () -> true);
    }

    /** The row of the list that shows this text. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, and the whole row is returned when any text inside
        // it matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The screen's texts, with the narrow spaces of the time formats as plain ones. */
    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        // U+202F is the narrow no-break space in the time formats, for example in "10:00 AM", and
        // is replaced so plain strings match.
        for (String text : App.texts(screen)) texts.add(text.replace('\u202f', ' '));
        return texts;
    }

    private static String message(AlertDialog dialog) {
        // Gives null when there is no dialog yet or it has no message view, so the waits above
        // keep polling.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps the view showing this text (or the nearest clickable view holding it). */
    private static void click(View root, String text) {
        View found = find(root, text);
        // The assert message names the missing text.
        assertNotNull("no \"" + text + "\" on screen", found);
        clickable(found).performClick();
        App.waitFor("the main looper", () -> true);
    }

    /** The text view whose text starts so. */
    private static View starting(View view, String start) {
        // A prefix match finds slot labels whose text continues after "(" with more detail.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = starting(((ViewGroup) view).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Climbs parents until it finds a clickable view; it returns the view itself if clickable, or
     * the topmost View ancestor if none is.
     */
    private static View clickable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    private static View find(View view, String text) {
        // An exact match after the narrow-space swap; the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().replace('\u202f', ' '))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Drives the join flow from start to end. A teacher account creates three klasses and manages
 * e-mail invites. A second account then joins one klass by a typed key, one by a link opened
 * through the splash screen, and one by a QR code fed to the camera, and the teacher answers the
 * requests. Accounts switch by keeping each auth token right after signUp and passing it back to
 * App.signIn, so the order of sign-ins decides whose data each screen shows. The helpers share one
 * pattern: click a control, take the intent App.nextStarted reports, and open it with App.open or
 * App.start. Each screen is launched from the previous one's click, so the steps must run in this
 * order.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassInfoActivity;
import co.velvovex.klassroom.qrcodereader.camera.CameraSource;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * J4: a teacher invites by e-mail; a parent joins one klass by its key (a wrong key refused first), another by a link and a
 * third by its QR code, for a child added on the way, and cancels the third request; the teacher accepts one request and
 * rejects the other; the parent sees the accepted klass.
 */
@RunWith(RobolectricTestRunner.class)
public class J04JoinKlassTest extends ServedByStandIn {

    @Test
    public void parentJoinsByKeyLinkAndQrCodeTeacherAnswers() throws Exception {
        App.signUp("33611200001", "Jean", "Piaget");
        // Read right after signUp, so the token belongs to the new teacher; the later
        // signIn(teacher) switches back to this account.
        String teacher = KRClient.getInstance().getAuthToken();
        String cm1 = App.newKlass("CM1 Piaget");
        String cm2 = App.newKlass("CM2 Piaget");
        // App.newKlass returns the id that keys KRClient's klass map, and each join key is read
        // from the cached klass.
        String key1 = KRClient.getInstance().getKlasses().get(cm1).getKey();
        String key2 = KRClient.getInstance().getKlasses().get(cm2).getKey();
        // Only the third klass's key is kept: the QR step needs just the key, and later checks go
        // by row name.
        String key3 = KRClient.getInstance().getKlasses().get(App.newKlass("CM3 Piaget")).getKey();

        // the teacher invites by e-mail: a bad address is refused, two are sent, one is cancelled
        HomeActivity home = home();
        RecyclerView klasses = home.findViewById(R.id.lst_classlist_class);
        App.waitFor("the klass row", () -> App.row(klasses, "CM1 Piaget") != null);
        // The row's own menu button, not a click on the row, opens the per-klass menu where
        // "Invite member" is picked.
        App.row(klasses, "CM1 Piaget").findViewById(R.id.btn_rowclass_menu).performClick();
        App.pick("Invite member");
        Activity invites = App.open(App.nextStarted());
        // An address with nothing after the @ must bring up a dialog before any row is added. The
        // dialog is closed so that the next invite reaches the field.
        invite(invites, "marie@");
        assertTrue(App.dialogTexts().contains("Invalid email"));
        App.tap(App.dialog(), "OK");
        invite(invites, "marie@example.com");
        RecyclerView inviteRows = invites.findViewById(R.id.listView);
        App.waitFor("the first invite", () -> App.row(inviteRows, "marie@example.com") != null);
        invite(invites, "paul@example.com");
        App.waitFor("the second invite", () -> App.row(inviteRows, "paul@example.com") != null);
        // Deleting asks first, and the row only goes after "Yes". The first invite must still be
        // listed afterwards, which shows that only the chosen one was cancelled.
        App.row(inviteRows, "paul@example.com").findViewById(R.id.btnDelete).performClick();
        App.tap(App.dialog(), "Yes");
        App.waitFor("the invite cancelled", () -> App.row(inviteRows, "paul@example.com") == null);
        assertTrue(App.row(inviteRows, "marie@example.com") != null);

        // a parent joins CM1 by its key
        App.signUp("33611200002", "Marie", "Curie");
        String parent = KRClient.getInstance().getAuthToken();
        // The parent's token is passed to signIn before home is opened again, so what follows runs
        // as the parent.
        App.signIn(parent);
        home = home();
        home.findViewById(R.id.navigationheader_btnAction).performClick();
        App.<Activity>open(App.nextStarted()).findViewById(R.id.viewJoin).performClick();
        Activity info = App.open(App.nextStarted());
        assertFalse("no key, no Next", info.findViewById(R.id.btnNext).isEnabled());
        ((EditText) info.findViewById(R.id.edtKlassKey)).setText("nosuchkey");
        info.findViewById(R.id.btnNext).performClick();
        App.waitFor("the refusal", () -> App.dialogTexts().contains("No klass has the key \"nosuchkey\". Please check the key and try again."));
        App.tap(App.dialog(), "OK");
        ((EditText) info.findViewById(R.id.edtKlassKey)).setText(" " + key1.toUpperCase() + " ");
        info.findViewById(R.id.btnNext).performClick();
        // true because this account has no child yet. The controller returned is handed to finish,
        // which presses Next and returns the congratulations screen.
        ActivityController<Activity> students = askForChild(true);
        assertTrue(App.texts(finish(students)).contains("Congratulations, Marie!"));

        // and CM2 by a link, opened from the start
        App.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://klassroom.invalid/joinklass?key=" + key2))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Opening the screen that the splash started is what lets the link reach the join-info
        // screen, whose intent is checked next.
        App.open(App.nextStarted());
        Intent linked = App.nextStarted();
        assertEquals(KRJoinKlassInfoActivity.class.getName(), linked.getComponent().getClassName());
        Activity linkInfo = App.open(linked);
        // The key arrives filled in from the link's query, with nothing typed.
        assertEquals(key2, ((EditText) linkInfo.findViewById(R.id.edtKlassKey)).getText().toString());
        // false: the child added during the key join is already listed, so askForChild only
        // confirms, chooses parent and picks it.
        finish(askForChild(false));

        // and CM3 by its QR code, read by the scanner from the camera's picture; then the parent cancels that request
        home = home();
        home.findViewById(R.id.navigationheader_btnAction).performClick();
        App.<Activity>open(App.nextStarted()).findViewById(R.id.viewJoin).performClick();
        Activity scan = App.open(App.nextStarted());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The encoded text has another query parameter after the key, so the key field only
        // matches key3 if the scanner reads the key parameter out of the text.
        Bitmap picture = qrCode("https://klassroom.invalid/joinklass?key=" + key3 + "&from=poster");
        // The supplier is set on CameraSource itself, so every frame the camera asks for is this
        // bitmap. The finally block sets it back to null even when a step inside fails.
        CameraSource.setFrameSupplier(() -> picture);
        try {
            scan.findViewById(R.id.btnScanQR).performClick();
            Intent scanner = App.nextStarted();
            // App.start keeps the controller, so the camera screen can be polled until it
            // finishes. Its result code and intent are then handed to the scan screen through
            // receiveResult.
            ActivityController<Activity> camera = App.start(scanner);
            App.waitFor("the code read", () -> camera.get().isFinishing());
            shadowOf(scan).receiveResult(scanner, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        } finally {
            CameraSource.setFrameSupplier(null);
        }
        assertEquals(key3, ((EditText) scan.findViewById(R.id.edtKlassKey)).getText().toString());
        finish(askForChild(false));
        home.findViewById(R.id.viewRequests).performClick();
        Activity sent = App.open(App.nextStarted());
        // The "Sent" tab switches the list to requests this account made, where the reject button
        // cancels a request after a "Yes".
        App.tap(sent.getWindow().getDecorView(), "Sent");
        RecyclerView sentRows = sent.findViewById(R.id.listView);
        // Waiting for both rows ensures the list has loaded before one of its rows is acted on.
        App.waitFor("the sent requests", () -> App.row(sentRows, "Request to join CM3 Piaget") != null && App.row(sentRows, "Request to join CM1 Piaget") != null);
        App.row(sentRows, "Request to join CM3 Piaget").findViewById(R.id.btnReject).performClick();
        App.tap(App.dialog(), "Yes");
        App.waitFor("the request cancelled", () -> App.row(sentRows, "Request to join CM3 Piaget") == null);

        // the teacher accepts CM1's request and rejects CM2's
        App.signIn(teacher);
        home = home();
        home.findViewById(R.id.viewRequests).performClick();
        Activity requests = App.open(App.nextStarted());
        RecyclerView rows = requests.findViewById(R.id.listView);
        String forCm1 = "Marie Curie wants to join CM1 Piaget";
        String forCm2 = "Marie Curie wants to join CM2 Piaget";
        App.waitFor("the two requests", () -> App.row(rows, forCm1) != null && App.row(rows, forCm2) != null);
        // Accepting takes effect without a dialog, while rejecting below needs "Yes". Each row
        // leaves the list once answered.
        App.row(rows, forCm1).findViewById(R.id.btnAccept).performClick();
        App.waitFor("the request accepted", () -> App.row(rows, forCm1) == null);
        App.row(rows, forCm2).findViewById(R.id.btnReject).performClick();
        App.tap(App.dialog(), "Yes");
        App.waitFor("the request rejected", () -> App.row(rows, forCm2) == null);

        // the parent has CM1 on home, not CM2
        App.signIn(parent);
        HomeActivity parentHome = home();
        RecyclerView parentKlasses = parentHome.findViewById(R.id.lst_classlist_class);
        App.waitFor("the joined klass", () -> App.row(parentKlasses, "CM1 Piaget") != null);
        // CM2 was rejected and CM3 cancelled, so neither row may appear while CM1's does.
        assertNull(App.row(parentKlasses, "CM2 Piaget"));
        assertNull(App.row(parentKlasses, "CM3 Piaget"));
    }

    /** A picture of the QR code of this text, as a camera would see it. */
    private static Bitmap qrCode(String text) throws Exception {
        // The matrix is asked for at the bitmap's own 240 by 240, so each cell maps to exactly one
        // pixel in the loops below: set bits black, others white.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return picture;
    }

    /**
     * A fresh start through the splash screen. It returns the home screen that the splash started.
     */
    private static HomeActivity home() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        return App.open(App.nextStarted());
    }

    private static void invite(Activity invites, String email) {
        EditText field = invites.findViewById(R.id.edtEmail);
        field.setText(email);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The condition is already true, so nothing is checked here; the call only gives the
        // invite's request its turn through App.waitFor before the caller looks at the list.
        App.waitFor("the answer", () -> true);
    }

    /** Confirms the klass that the key names, joins as a parent, adds the child when asked, and picks the child. */
    private static ActivityController<Activity> askForChild(boolean addChild) {
        // The key lookup answers with a confirmation dialog. Matching only the "Do you want to
        // join" prefix keeps the klass name out of the check, so the same wait serves all three
        // klasses.
        App.waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && App.dialogTexts().stream().anyMatch(t -> t.startsWith("Do you want to join")));
        App.tap(App.dialog(), "Yes");
        Activity type = App.open(App.nextStarted());
        type.findViewById(R.id.btn_jointype_parent).performClick();
        // App.start rather than App.open, so the student screen can be paused and resumed once the
        // child is saved.
        ActivityController<Activity> students = App.start(App.nextStarted());
        ListView list = students.get().findViewById(R.id.lst_joininfo_student);
        if (addChild) {
            assertFalse("no child picked, no Next", students.get().findViewById(R.id.btnNext).isEnabled());
            students.get().findViewById(R.id.viewAddStudent).performClick();
            Activity child = App.open(App.nextStarted());
            ((EditText) child.findViewById(R.id.edt_addstudent_firstname)).setText("Irene");
            ((EditText) child.findViewById(R.id.edt_addstudent_lastname)).setText("Curie");
            child.findViewById(R.id.edt_addstudent_birthday).requestFocus();
            DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar months count from 0, so 8 is September.
            birthday.updateDate(2016, 8, 12);
            birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            child.findViewById(R.id.btnSave).performClick();
            App.waitFor("the question", () -> App.dialogTexts().contains(child.getString(R.string.str_dialog_content_student_create)));
            App.tap(App.dialog(), "Yes");
            App.waitFor("the child saved", child::isFinishing);
            // Pausing and resuming the student screen makes it load its list again, so the child
            // saved on the other screen appears.
            students.pause().resume();
        }
        // Exactly one row is required, so the checkbox at index 0 is this child's.
        App.waitFor("the child", () -> list.getChildCount() == 1 && App.texts(students.get()).contains("Irene Curie"));
        CheckBox pick = list.getChildAt(0).findViewById(R.id.chk_rowstudent_selection);
        pick.performClick();
        assertTrue(students.get().findViewById(R.id.btnNext).isEnabled());
        return students;
    }

    /**
     * Next starts the congratulations screen and finishes the student screen. Go is pressed and
     * the screen returned so callers can read its texts.
     */
    private static Activity finish(ActivityController<Activity> students) {
        students.get().findViewById(R.id.btnNext).performClick();
        Activity congrat = App.open(App.nextStarted());
        assertTrue(students.get().isFinishing());
        congrat.findViewById(R.id.btnGo).performClick();
        return congrat;
    }
}

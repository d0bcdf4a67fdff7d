/*
 * Drives each registration screen by hand. App.nextStarted takes the intent the current screen
 * launched, and App.open starts it. Results from child screens (the country list, the avatars, the
 * cropper) are handed back explicitly with receiveResult. Dialog messages are read from the latest
 * ShadowAlertDialog. The helpers below share PHONE and the server held by App.
 */
package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.registration.RegisterPhoneActivity;
import co.velvovex.klassroom.activity.registration.RegisterUserCongratActivity;
import co.velvovex.klassroom.activity.registration.RegisterUserInfoActivity;
import co.velvovex.klassroom.activity.registration.RegisterUserPhotoActivity;
import co.velvovex.klassroom.activity.registration.VerifyCodeActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;

/**
 * J1: a new user signs up by phone (country list, SMS code through SmsReceiver, profile, avatar), makes two
 * klasses, signs out from settings and signs in again onto the same account; an empty or invalid number, a
 * short password and a wrong code are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class J01SignUpTest extends ServedByStandIn {

    /**
     * The country code 33 followed by the nine digits typed in enterNumber; it is used to fetch
     * the SMS code the server recorded.
     */
    private static final String PHONE = "33612345678";

    @Test
    public void signUpSignOutSignIn() throws Exception {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        RegisterPhoneActivity phone = App.open(App.nextStarted());

        // step 1: terms, country, number (empty and invalid ones refused)
        phone.findViewById(R.id.txt_registerphone_term).performClick();
        // The terms link starts a screen whose WebView must load the URL from resources.
        Activity terms = App.open(App.nextStarted());
        assertEquals(terms.getString(R.string.str_registerphone_term_url),
                shadowOf((WebView) terms.findViewById(R.id.wv_terms_content)).getLastLoadedUrl());
        terms.findViewById(R.id.btn_term_back).performClick();
        // Its back button finishes that screen.
        assertTrue(terms.isFinishing());
        ((CheckBox) phone.findViewById(R.id.chk_registerphone_term)).setChecked(true);
        ((CheckBox) phone.findViewById(R.id.chk_registerphone_gdpr)).setChecked(true);
        // With both boxes checked but no number, Next stays disabled.
        assertFalse("an empty number is refused", next(phone).isEnabled());
        chooseFrance(phone);
        assertTrue(App.texts(phone).contains("+33"));
        // Two digits are too few, so the dialog shows error_number.
        assertEquals(phone.getString(R.string.error_number), enterNumber(phone, "12"));
        // A valid number is echoed back formatted, as "+33 6 12 34 56 78".
        assertEquals(phone.getString(R.string.str_guide_confirmphone, "+33 6 12 34 56 78"), enterNumber(phone, "612345678"));
        // Confirming the number opens the code screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // step 2: a wrong code is refused; the SMS the stand-in sent fills the code in
        VerifyCodeActivity verify = App.open(App.nextStarted());
        // The full text list is the failure message; the step label reads step 2 of 4.
        assertTrue(App.texts(verify).toString(), App.texts(verify).contains(verify.getString(R.string.str_step, 2, 4)));
        String code = App.server.lastSmsCode(PHONE);
        // Adding one modulo 1,000,000 and zero-padding always gives a different six-digit code:
        // "999999" becomes "000000", and "004217" becomes "004218".
        typeCode(verify, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        assertEquals("The verification code is not correct.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The fields are emptied so that the code carried by the SMS is the only one entered.
        typeCode(verify, "");
        // No typing follows: the received SMS alone must move the flow on to the profile screen.
        receiveSms("Your verification code is " + code);

        // step 3: the profile; a short password is refused
        RegisterUserInfoActivity info = App.open(App.nextStarted());
        // Next is disabled before any profile field is filled.
        assertFalse(next(info).isEnabled());
        ((EditText) info.findViewById(R.id.edt_userinfo_firstname)).setText("Ada");
        ((EditText) info.findViewById(R.id.edt_userinfo_lastname)).setText("Lovelace");
        ((EditText) info.findViewById(R.id.edt_userinfo_email)).setText("ada@example.com");
        ((EditText) info.findViewById(R.id.edt_userinfo_password)).setText("short");
        // With every field and a spinner choice set, Next enables even for a short password; its
        // length is checked only on click.
        select(info.findViewById(R.id.spnSource), 1);
        assertTrue(next(info).isEnabled());
        next(info).performClick();
        // The short password is refused in a dialog.
        assertEquals(info.getString(R.string.str_password_error), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) info.findViewById(R.id.edt_userinfo_password)).setText("analytical");
        // A longer password passes and opens the photo step.
        next(info).performClick();

        // step 4: an avatar from the list, then done
        RegisterUserPhotoActivity photo = App.open(App.nextStarted());
        // Permissions are granted up front so the app's permission checks pass before the picture
        // dialog opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo.findViewById(R.id.btnAddPicture).performClick();
        // Item 1 of the picture dialog opens the avatar list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent avatarsIntent = App.nextStarted();
        Activity avatars = App.open(avatarsIntent);
        RecyclerView grid = avatars.findViewById(R.id.lst_reactionlist_user);
        // The grid fills asynchronously, so its children are waited for.
        App.waitFor("the avatars", () -> grid.getChildCount() > 0);
        grid.getChildAt(1).performClick();
        // This avatar's URL must end up as the user's main image.
        String avatar = shadowOf(avatars).getResultIntent().getStringExtra("avatar");
        // The avatar screen's result is handed back to the photo screen explicitly.
        shadowOf(photo).receiveResult(avatarsIntent, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        next(photo).performClick();

        RegisterUserCongratActivity congrat = App.open(App.nextStarted());
        // The congratulations title is formatted with the first name.
        assertTrue(App.texts(congrat).contains(congrat.getString(R.string.reg_user_congrat_title, "Ada")));
        assertEquals(avatar, KRClient.getInstance().getUser().getMainImageUrl());
        // The id is kept to prove that signing in again reaches the same account.
        String userId = KRClient.getInstance().getUser().getId();
        congrat.findViewById(R.id.btnGo).performClick();
        // Go starts the splash screen, which home() opens once the klasses exist.
        Intent splash = App.nextStarted();

        // two klasses (J3 makes them through its screens), then home lists them
        App.newKlass("Physics 6B");
        App.newKlass("Music 6B");
        // Home must then list three rows: the demo klass plus these two.
        HomeActivity home = home(splash);

        // sign out from the settings tab
        KRBottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView);
        // The sixth navigation item is the settings tab.
        tabs.menuItems.getChildAt(5).performClick();
        // Settings content appears asynchronously.
        App.waitFor("the settings", () -> home.findViewById(R.id.settingsBlockSignOut) != null);
        assertTrue(App.texts(home).contains("Ada Lovelace"));
        App.tap(home.getWindow().getDecorView(), "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone = App.open(App.nextStarted());
        // Signing out finishes home and clears the current user.
        assertTrue(home.isFinishing());
        assertNull(KRClient.getInstance().getUser());

        // sign in again with the same phone: the same account, its profile already filled in
        ((CheckBox) phone.findViewById(R.id.chk_registerphone_term)).setChecked(true);
        ((CheckBox) phone.findViewById(R.id.chk_registerphone_gdpr)).setChecked(true);
        chooseFrance(phone);
        // Spaces in the number are accepted as the same number.
        enterNumber(phone, "6 12 34 56 78");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        verify = App.open(App.nextStarted());
        // lastSmsCode now returns the code sent for this second sign-in.
        typeCode(verify, App.server.lastSmsCode(PHONE));
        info = App.open(App.nextStarted());
        assertEquals("Lovelace", ((EditText) info.findViewById(R.id.edt_userinfo_lastname)).getText().toString());
        // An existing account is not asked for a password.
        assertEquals(View.GONE, info.findViewById(R.id.floatPassword).getVisibility());
        assertTrue(next(info).isEnabled());
        next(info).performClick();
        photo = App.open(App.nextStarted());
        // The avatar saved earlier lets Next pass without a new pick.
        next(photo).performClick();
        congrat = App.open(App.nextStarted());
        // The same id as at sign-up.
        assertEquals(userId, KRClient.getInstance().getUser().getId());
        congrat.findViewById(R.id.btnGo).performClick();
        home(App.nextStarted());
    }

    /** The header's action (Next / Done) as its label shows it. */
    private static View next(Activity activity) {
        // The header's action view serves as Next or Done on every registration screen.
        return activity.findViewById(R.id.navigationheader_lblAction);
    }

    private static void chooseFrance(RegisterPhoneActivity phone) {
        // Picks France through the country screen and hands its result back, the way the activity
        // would receive it.
        phone.findViewById(R.id.txt_registerphone_countryname).performClick();
        Intent started = App.nextStarted();
        Activity countries = App.open(started);
        ((EditText) countries.findViewById(R.id.edt_country_keyword)).setText("France");
        ListView list = countries.findViewById(R.id.lst_country_list);
        // The keyword must narrow the list to exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(phone).receiveResult(started, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertTrue(App.texts(phone).contains("France"));
    }

    /** Types the number and taps Next; the message of the dialog that follows. */
    private static String enterNumber(RegisterPhoneActivity phone, String number) {
        ((EditText) phone.findViewById(R.id.edt_registerphone_number)).setText(number);
        // Any non-empty number enables Next; validity is judged on click.
        assertTrue(next(phone).isEnabled());
        next(phone).performClick();
        return alertMessage();
    }

    private static String alertMessage() {
        // The wait progress dialog also has a message, so the wait lasts until the latest showing
        // dialog carries some other message.
        App.waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && !RuntimeEnvironment.getApplication().getString(R.string.str_guide_wait)
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** One digit per field, as typed (an empty code clears them, last first). */
    private static void typeCode(VerifyCodeActivity verify, String code) {
        // Six fields, so a non-empty code must be six characters; a shorter one makes substring
        // throw.
        int[] fields = {R.id.edt_verifycode_1, R.id.edt_verifycode_2, R.id.edt_verifycode_3,
                R.id.edt_verifycode_4, R.id.edt_verifycode_5, R.id.edt_verifycode_6};
        for (int i = 0; i < fields.length; i++) {
            // For "123456" fields 1 to 6 get one digit each; for "" the loop runs from field 6
            // back to field 1, clearing each.
            int field = code.isEmpty() ? fields[fields.length - 1 - i] : fields[i];
            ((EditText) verify.findViewById(field)).setText(code.isEmpty() ? "" : code.substring(i, i + 1));
        }
    }

    private static void select(Spinner spinner, int position) {
        // setSelection may apply later, so the test waits for the position to change.
        spinner.setSelection(position);
        App.waitFor("the choice", () -> spinner.getSelectedItemPosition() == position);
    }

    /** The SMS as the phone receives it: a GSM SMS-DELIVER PDU (UCS-2 text) in an SMS_RECEIVED broadcast. */
    private static void receiveSms(String text) {
        // A fixed PDU header precedes the one-byte length and the message body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x33, 0x07, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
        // UTF-16BE takes two bytes per character: "Your verification code is " plus six digits is
        // 32 characters, or 64 bytes. The length byte limits a text to 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The "pdus" and "format" extras are where Android's
        // Telephony.Sms.Intents.getMessagesFromIntent reads an incoming SMS.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }

    private static HomeActivity home(Intent splash) {
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        App.open(splash);
        HomeActivity home = App.open(App.nextStarted());
        RecyclerView list = home.findViewById(R.id.lst_classlist_class);
        // Three rows: the demo klass and the two made.
        App.waitFor("the klasses", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A row scrolled out of view has no view holder, so each row is scrolled to and
            // awaited before its name is read.
            list.scrollToPosition(i);
            int row = i;
            // A final copy of i, because the lambda needs one.
            App.waitFor("row " + i, () -> list.findViewHolderForAdapterPosition(row) != null);
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_rowclass_name)).getText().toString());
        }
        // containsAll checks the names without depending on row order.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(home.getString(R.string.demo_klass_name), "Music 6B", "Physics 6B")));
        return home;
    }
}

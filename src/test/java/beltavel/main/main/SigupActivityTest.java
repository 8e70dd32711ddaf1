/*
 * Exercises sign-up against AppServer and the first profile edit that follows it, and provides two
 * helpers that LoginActivityTest also uses. signUp sets the emulated ANDROID_ID to the given
 * device id, builds SigupActivity, fills in the email, the username and the password Secret.1, and
 * taps register. It returns the controller so callers can pause or inspect the screen. awaitStart
 * polls through AppServer, consuming started activities until one of the wanted class appears. The
 * tests cover the full register-edit-save path with a read-back from the server, the local field
 * rules, a username already taken, and a device that already holds an account.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import api.AppServer;
import api.ServiceLauncher;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.profile.EditProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class SigupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    @Test
    public void registerLeadsToTheFirstProfileEditWhichIsSavedAndGoesOnToTheTabs() throws Exception {
        String user = AppServer.newUsername();
        SigupActivity sigup = signUp(AppServer.newUsername(), user).get();
        // The progress dialog shows while the registration request is pending.
        assertTrue(sigup.progressDialog.isShowing());
        assertEquals(user, prefs.getString("usernameUser", ""));
        Intent edit = awaitStart(EditProfileActivity.class);
        // isFirstEdit marks the editor that opens straight after sign-up.
        assertTrue(edit.getBooleanExtra("isFirstEdit", false));
        assertTrue(prefs.getBoolean("isLogged", false));

        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Ana Ruiz");
        editor.findViewById(R.id.birthday).performClick();
        ShadowLooper.idleMainLooper();
        // The birthday picker is a DialogFragment tagged datePicker; idling first lets its
        // fragment transaction commit.
        DatePickerDialog picker = (DatePickerDialog) dialog(editor, "datePicker").getDialog();
        // DatePicker months count from 0, so 11 is December; with day 5 this becomes 1990/12/05
        // below.
        picker.updateDate(1990, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.gender).performClick();
        ShadowLooper.idleMainLooper();
        ListView genders = dialog(editor, "genderList").getView().findViewById(R.id.genderList);
        // This picks position 1 of the gender list, which the assertions below expect stored as
        // female.
        genders.performItemClick(null, 1, 1);
        ((EditText) editor.findViewById(R.id.city)).setText("Lima");
        ((EditText) editor.findViewById(R.id.topicsInput)).setText("chess, music");
        // Save writes the profile to preferences and starts the tabs, which the following
        // assertions check.
        editor.findViewById(R.id.btnSave).performClick();

        assertEquals("1990/12/05", prefs.getString("birthdayUser", ""));
        assertEquals("female", prefs.getString("genderUser", ""));
        // The text chess, music is split at the comma into two topics.
        assertEquals(2, prefs.getStringSet("topicsUser", null).size());
        assertEquals(PrincipalTabs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());

        Map<String, Object> query = new HashMap<>();
        query.put("username", user);
        // The profile is read back from the server to check that the save reached it, not only the
        // local preferences.
        ServiceLauncher.sendRpc(app, query, "get_info_account");
        // The reply arrives as a getInfoAccount broadcast, with the account JSON in its info
        // extra.
        JSONObject info = new JSONObject(AppServer.awaitBroadcast("getInfoAccount").getStringExtra("info"));
        assertEquals("1990/12/05", info.getString("birthdate"));
        assertEquals("female", info.getString("gender"));
        // The server stores the name Base64 encoded; decoding it as UTF-8 gives back Ana Ruiz.
        assertEquals("Ana Ruiz", new String(Base64.decode(info.getString("name"), Base64.DEFAULT), "UTF-8"));

        // another account signed up on this install starts its first edit with no interests
        signUp(AppServer.newUsername(), AppServer.newUsername());
        // A second account on the same install must open the editor with empty interests, not the
        // previous user's topics.
        editor = Robolectric.buildActivity(EditProfileActivity.class, awaitStart(EditProfileActivity.class)).setup().get();
        assertEquals("", ((EditText) editor.findViewById(R.id.topicsInput)).getText().toString());
    }

    @Test
    public void fieldRulesShowTheirErrorsAndSendNothing() {
        SigupActivity sigup = Robolectric.buildActivity(SigupActivity.class).setup().get();
        // Submitting the blank form marks all three fields with the required error.
        sigup.findViewById(R.id.registerButton).performClick();
        String required = app.getString(R.string.incomplete_form);
        assertEquals(required, sigup.emailField.getError().toString());
        assertEquals(required, sigup.usernameField.getError().toString());
        assertEquals(required, sigup.passwordField.getError().toString());

        sigup.usernameField.setText("ana");
        // Appending B is rejected: the text stays ana and the field shows the not-allowed error.
        sigup.usernameField.append("B");
        assertEquals("ana", sigup.usernameField.getText().toString());
        assertEquals(app.getString(R.string.not_allowed_username), sigup.usernameField.getError().toString());
        sigup.passwordField.setText("Se.cret1");
        // Appending ! is rejected in the same way for the password.
        sigup.passwordField.append("!");
        assertEquals("Se.cret1", sigup.passwordField.getText().toString());
        assertEquals(app.getString(R.string.not_allowed_pass), sigup.passwordField.getError().toString());

        // ana@ has nothing after the at sign, so submit marks the email invalid.
        sigup.emailField.setText("ana@");
        sigup.findViewById(R.id.registerButton).performClick();
        assertEquals(app.getString(R.string.invalid_email), sigup.emailField.getError().toString());
        assertFalse(sigup.progressDialog.isShowing());
        // Nothing is sent: no progress dialog is showing and no service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void takenNameIsToldInAnAlert() {
        String user = AppServer.newUsername();
        signUp(AppServer.newUsername(), user);
        awaitStart(EditProfileActivity.class);

        // The same username from a different device id is refused by the server.
        signUp(AppServer.newUsername(), user);
        Intent alert = awaitStart(Alert.class);
        assertEquals(app.getString(R.string.name_repeated), alert.getStringExtra("message"));
        // Building the Alert activity from its intent shows a dialog with the same message.
        Robolectric.buildActivity(Alert.class, alert).setup();
        assertEquals(app.getString(R.string.name_repeated),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deviceWithAnAccountCanReplaceItWithTheNewOne() {
        String device = AppServer.newUsername();
        // A first account is created on this device id.
        signUp(device, AppServer.newUsername());
        awaitStart(EditProfileActivity.class);

        String second = AppServer.newUsername();
        // Signing up again on the same device id asks whether to replace the existing account.
        ActivityController<SigupActivity> sigup = signUp(device, second);
        Intent ask = awaitStart(AlertCreateAnotherAccount.class);
        // Pausing the sign-up screen hides its progress dialog while the question is shown.
        sigup.pause();
        assertFalse(sigup.get().progressDialog.isShowing());

        Robolectric.buildActivity(AlertCreateAnotherAccount.class, ask).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming continues the sign-up: the progress dialog shows again, the new username is
        // stored and its first edit starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sigup.get().progressDialog.isShowing());
        assertEquals(second, prefs.getString("usernameUser", ""));
        assertTrue(awaitStart(EditProfileActivity.class).getBooleanExtra("isFirstEdit", false));
    }

    /** Signs up through the form on the install whose device id is device. */
    static ActivityController<SigupActivity> signUp(String device, String user) {
        // Robolectric lets Settings.Secure be written, so this sets the device id the app reads
        // during this sign-up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        ActivityController<SigupActivity> controller = Robolectric.buildActivity(SigupActivity.class).setup();
        SigupActivity sigup = controller.get();
        // The email is built from the username so that it is unique as well.
        sigup.emailField.setText(user + "@example.com");
        sigup.usernameField.setText(user);
        sigup.passwordField.setText("Secret.1");
        sigup.findViewById(R.id.registerButton).performClick();
        return controller;
    }

    private static DialogFragment dialog(EditProfileActivity editor, String tag) {
        // findFragmentByTag returns null until the dialog's transaction has run, so callers idle
        // the main looper first.
        return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the app and the server until an activity of this class is started; returns its intent. */
    static Intent awaitStart(Class<?> activity) {
        // The one-element array lets the lambda pass the found intent out of AppServer.await.
        Intent[] started = new Intent[1];
        AppServer.await(() -> {
            Intent next;
            // Draining stops as soon as a match is found, leaving later intents queued; intents of
            // other classes are consumed along the way.
            while (started[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents without a component are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()))
                    started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }
}

/*
 * Exercises the login form against AppServer, using users created through the real sign-up flow.
 * registered() signs up a fresh user on a fresh device id and waits for the first profile edit
 * screen, so the account exists before logIn fills the username and password fields and taps
 * submit. Results are read from started activities, started services, toasts and the default
 * SharedPreferences. awaitStart and AppServer.await poll until the server's answer has reached the
 * app, and AppServer is stopped after each test.
 */
package beltavel.main.main;

import static beltavel.main.main.SigupActivityTest.awaitStart;
import static beltavel.main.main.SigupActivityTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.AppServer;
import api.ServiceLauncher;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.profile.EditProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    @Test
    public void welcomeScreenLoginOpensTheTabs() {
        String user = registered();
        // Clearing preferences logs the device out, so MainActivity shows its welcome screen
        // instead of forwarding to the tabs.
        prefs.edit().clear().apply();

        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        welcome.findViewById(R.id.loginButton).performClick();
        // The intent started by the login button is passed to buildActivity, so the login screen
        // runs with whatever extras the welcome screen set.
        Intent login = shadowOf(app).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        logIn(activity, user, "Secret.1");
        // This is checked right after submit, before waiting for the tabs to start.
        assertEquals(user, prefs.getString("usernameUser", ""));

        Intent tabs = awaitStart(PrincipalTabs.class);
        // NEW_TASK with CLEAR_TASK makes the tabs replace the whole back stack, so Back does not
        // return to the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tabs.getFlags());
        assertTrue(prefs.getBoolean("isLogged", false));
    }

    @Test
    public void emptyFieldsAreRequiredAndAWrongPasswordIsToldInAnAlert() {
        String user = registered();
        SigupActivity sigup = Robolectric.buildActivity(SigupActivity.class).setup().get();
        sigup.findViewById(R.id.openLoginLink).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        logIn(activity, user, "");
        // An empty password fails locally: the field shows the required-form error and no service
        // is started, so nothing reaches the server.
        assertEquals(app.getString(R.string.incomplete_form), activity.passwordField.getError().toString());
        assertNull(shadowOf(app).getNextStartedService());

        logIn(activity, user, "Wrong.1");
        // A wrong password is reported by the server, so the test waits for the Alert activity
        // instead of reading a field error.
        Intent alert = awaitStart(Alert.class);
        assertEquals(app.getString(R.string.pass_user_incorr), alert.getStringExtra("message"));
    }

    @Test
    public void deletedAccountIsToldInAToast() {
        String user = registered();
        Map<String, Object> params = new HashMap<>();
        params.put("username", user);
        // The account is deleted over RPC before logging in, so the server answers the login with
        // the deleted-account result.
        ServiceLauncher.sendRpc(app, params, "delete_account");

        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, "Secret.1");
        // The toast appears only once the server's answer arrives, so the test polls instead of
        // asserting at once.
        AppServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.deleted_account), ShadowToast.getTextOfLatestToast());
    }

    /** A fresh user, signed up from a fresh device through the sign-up form. */
    private static String registered() {
        // Two separate new usernames are used, the first as the device id, so the account is not
        // tied to a device id used elsewhere.
        String user = AppServer.newUsername();
        signUp(AppServer.newUsername(), user);
        // Waiting for the profile editor ensures the server has finished creating the account
        // before the caller logs in.
        awaitStart(EditProfileActivity.class);
        return user;
    }

    private static void logIn(LoginActivity activity, String user, String password) {
        activity.usernameField.setText(user);
        activity.passwordField.setText(password);
        activity.findViewById(R.id.loginSubmit).performClick();
    }
}

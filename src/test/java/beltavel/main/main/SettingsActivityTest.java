/*
 * Tests the preference fragment of SettingsActivity: which switches send an RPC through the
 * .xmpp.send service, which only store a key, how the theme list sets the night mode, and what
 * result Up returns. fragment() looks up the PreferenceFragmentCompat hosted in the R.id.settings
 * container. assertRpcSent consumes the next started service and checks its action, its method,
 * the boolean flag in its JSON parameters and the username. Started services are cleared before
 * each checked action so that services started during setup are not mistaken for the response.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import beltavel.main.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static PreferenceFragmentCompat fragment(Activity activity) {
        return (PreferenceFragmentCompat) ((SettingsActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.settings);
    }

    private void assertRpcSent(String method, String flag) throws Exception {
        // This consumes one started service, so two calls in a row check two successive sends in
        // order.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(".xmpp.send", sent.getAction());
        assertEquals(method, sent.getStringExtra("method"));
        JSONObject params = new JSONObject(sent.getStringExtra("parameters"));
        // getBoolean throws JSONException when the flag is missing, which also fails the test.
        assertTrue(params.getBoolean(flag));
        // alice comes from usernameUser, which is set before the activity is built.
        assertEquals("alice", params.getString("username"));
    }

    @Test
    public void switchesTellTheServerAndThemeAppliesAtOnce() throws Exception {
        prefs.edit().putString("usernameUser", "alice").apply();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragment(activity);
        shadowOf(app).clearStartedServices();

        // performClick turns the switch from off to on, so the flag sent must be true.
        fragment.findPreference(app.getString(R.string.prefDisableInv)).performClick();
        assertRpcSent("disableInvitations", "disableInv");
        fragment.findPreference(app.getString(R.string.prefNoRequestBadRep)).performClick();
        assertRpcSent("noAllowBadRepRequests", "notBadRepRequests");

        // The theme list as its dialog sets it when the user picks "dark".
        ListPreference theme = fragment.findPreference(app.getString(R.string.prefTheme));
        // The theme starts at the system default value.
        assertEquals(app.getString(R.string.systemDefaultPref), theme.getValue());
        // setValue goes through the change listener as a pick in the dialog would, and the night
        // mode must change straight away.
        theme.setValue(app.getString(R.string.darkPref));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        theme.setValue(app.getString(R.string.systemDefaultPref));
        // Picking the system default again goes back to following the system setting.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void pushSwitchesStoreTheKeysThePushServiceReads() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragment(activity);
        // Ten switch keys: the first four come from string resources and the other six are
        // literal.
        String[] keys = {app.getString(R.string.silContacts), app.getString(R.string.silFriends),
                app.getString(R.string.noNotiContacts), app.getString(R.string.noNotiFriends),
                "pref_mute_not_invit", "pref_mute_not_comments", "pref_mute_accepted_inv",
                "pref_dont_notify_invit", "pref_dont_notify_comments", "pref_dont_notify_accepted_inv"};
        shadowOf(app).clearStartedServices();
        for (String key : keys) {
            SwitchPreferenceCompat pref = fragment.findPreference(key);
            // A default of true passes only if the key is absent or false before the click; a
            // default of false afterwards passes only if it was written true.
            assertFalse(key, prefs.getBoolean(key, true));
            pref.performClick();
            assertTrue(key, prefs.getBoolean(key, false));
        }
        // None of them goes to the server.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void upReportsOkOnlyAfterAChangeAndPausedScreenSendsNothing() {
        ActivityController<SettingsActivity> unchanged = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Up without any change finishes the screen with RESULT_CANCELED.
        unchanged.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(unchanged.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged.get()).getResultCode());
        // The first screen is destroyed so it cannot react to the preference write below.
        unchanged.pause().stop().destroy();

        ActivityController<SettingsActivity> changed = Robolectric.buildActivity(SettingsActivity.class).setup();
        // While the screen is paused, a preference written directly starts no service, even after
        // the main looper is idled.
        changed.pause();
        shadowOf(app).clearStartedServices();
        // commit writes synchronously, so the change is stored before the looper runs.
        prefs.edit().putBoolean(app.getString(R.string.prefDisableInv), true).commit();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        changed.resume();
        // After resume a switch is changed through the fragment, and Up then reports RESULT_OK.
        fragment(changed.get()).findPreference(app.getString(R.string.prefNoRequestBadRep)).performClick();
        MenuItem up = new RoboMenuItem(android.R.id.home);
        changed.get().onOptionsItemSelected(up);
        assertTrue(changed.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(changed.get()).getResultCode());
    }
}

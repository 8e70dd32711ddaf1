/*
 * Checks what MainActivity does for a user who is already logged in, and what PrincipalTabs does
 * with the profile it receives. The first test seeds preferences, a presigned-URL store and a
 * store of messages to send. It then expects MainActivity to finish, forward to PrincipalTabs with
 * the tab position and flags, count the opening, and prune expired URLs and empty drafts in the
 * background. The other two tests log in through TestUsers and wait on AppServer. One checks that
 * the server profile lands in preferences; the other checks that an incomplete profile leads to
 * EditProfileActivity, where saving without the required fields is refused.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import api.AppServer;
import api.TestUsers;
import app.util.AppUtils;
import app.util.PrefKeys;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.profile.EditProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void loggedInUserGoesToTabsAfterTheCleanUps() throws Exception {
        // isLogged makes MainActivity forward straight away instead of staying on the welcome
        // screen.
        prefs.edit().putBoolean("isLogged", true).putString("birthdayUser", "1990/05/17").apply();
        SharedPreferences urls = app.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        long future = System.currentTimeMillis() + 60000;
        // Each value ends with a millisecond time after the ::::: separator: 1000 is long past and
        // future is one minute ahead, so only old should be dropped.
        urls.edit().putString("old", "a:::::1000").putString("fresh", "b:::::" + future).apply();
        SharedPreferences toSend = app.getSharedPreferences(PrefKeys.msgToSendKey, Context.MODE_PRIVATE);
        // empty has nothing before the separator and should be removed; draft has text before it
        // and should stay.
        toSend.edit().putString("empty", ":::::").putString("draft", "hi:::::").apply();

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("mCurPosition", 1)).setup().get();
        assertTrue(main.isFinishing());
        Intent tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(PrincipalTabs.class.getName(), tabs.getComponent().getClassName());
        assertEquals(1, tabs.getIntExtra("mCurPosition", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tabs.getFlags());
        // The open counter starts at 0, and this launch raises it to 1.
        assertEquals(1, prefs.getInt("timesOpenedApp", 0));

        // The clean-ups run off the main thread, so the test polls up to 100 times at 20 ms, about
        // two seconds, before asserting.
        for (int i = 0; i < 100 && (urls.contains("old") || toSend.contains("empty")); i++)
            Thread.sleep(20);
        assertFalse(urls.contains("old"));
        assertTrue(urls.contains("fresh"));
        assertFalse(toSend.contains("empty"));
        assertTrue(toSend.contains("draft"));

        // A complete profile stays on the tabs.
        assertFalse(Robolectric.buildActivity(PrincipalTabs.class, tabs).setup().get().isFinishing());
    }

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    @Test
    public void tabsKeepTheOwnProfileFromTheServer() {
        String user = TestUsers.logIn();
        // The name is sent Base64 encoded; the await below expects it stored decoded, as Ana.
        TestUsers.rpc("update_profile", "username", user, "name", AppUtils.encodeBase64("Ana"));
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        // The profile reaches the preferences asynchronously, so the test waits for the name sent
        // by update_profile to appear.
        AppServer.await(() -> "Ana".equals(prefs.getString("nameUser", "")));
        assertEquals("1990/05/17", prefs.getString("birthdayUser", ""));
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void tabsSendAnIncompleteProfileToBeCompleted() {
        String user = TestUsers.register();
        prefs.edit().putString("usernameUser", user).putBoolean("isLogged", true).commit();
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        // The tabs finish once they learn the freshly registered profile is incomplete.
        AppServer.await(tabs::isFinishing);
        Intent edit = shadowOf(app).getNextStartedActivity();
        while (!edit.getBooleanExtra("alertIncomplete", false)) edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        // An editor opened with alertIncomplete starts an Alert at once, with the
        // profileIncomplete message.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
        assertEquals(app.getString(R.string.profileIncomplete), alert.getStringExtra("message"));

        // Saving without name, birthday and gender is refused.
        editor.findViewById(R.id.btnSave).performClick();
        // The toast is visible only after the main looper has run the posted work.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.profileIncomplete), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}

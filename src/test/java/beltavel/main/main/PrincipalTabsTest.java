/*
 * Drives PrincipalTabs through TabsDriver against AppServer. The people page must list a newly
 * registered member and open that member's profile on a tap. The account menu must open the user's
 * own profile and the settings, and must log out. Opening the tabs may start other activities
 * first, so each test drains the started-activity queue before the action it checks. nextStarted()
 * consumes one started activity and returns its class name.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.AppServer;
import api.TestUsers;
import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void peoplePageListsMembersAndOpensAProfile() throws Exception {
        TestUsers.logIn();
        String member = TestUsers.register();
        // Position 0 opens the people page.
        PrincipalTabs tabs = TabsDriver.open(0).get();
        ListView people = (ListView) tabs.findFragment(PrincipalTabs.PeopleFragment.class).getView();
        int[] at = {-1};
        AppServer.await(() -> {
            // The list fills from the server, so the test polls for the row whose item equals the
            // member's username and records its position; at stays -1 until that row is found.
            for (int i = 0; i < people.getCount(); i++) if (member.equals(people.getItemAtPosition(i))) at[0] = i;
            return at[0] >= 0;
        });

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The started-activity queue has just been drained, so the next activity started comes
        // from this click.
        shadowOf(people).performItemClick(at[0]);
        Intent[] profile = new Intent[1];
        // Opening the profile can wait on the server, so the intent is polled and kept in the
        // array.
        AppServer.await(() -> (profile[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ProfileDetailActivity.class.getName(), profile[0].getComponent().getClassName());
        // The data extra is JSON whose username identifies the tapped member.
        assertEquals(member, new JSONObject(profile[0].getStringExtra("data")).getString("username"));
    }

    @Test
    public void accountMenuOpensOwnProfileAndSettingsAndLogsOut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the tabs see the logged-in user when they are created.
        prefs.edit().putString("usernameUser", AppServer.newUsername()).putBoolean("isLogged", true).commit();
        PrincipalTabs tabs = TabsDriver.open(0).get();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        TabsDriver.menu(tabs, R.id.myProfile);
        Intent own = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), own.getComponent().getClassName());
        // The menu opens the same detail screen, flagged as the user's own profile.
        assertTrue(own.getBooleanExtra("isAccountProfile", false));
        TabsDriver.menu(tabs, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted());

        TabsDriver.menu(tabs, R.id.logout);
        assertEquals(MainActivity.class.getName(), nextStarted());
        // With a default of true, this passes only if logout wrote isLogged as false.
        assertFalse(prefs.getBoolean("isLogged", true));
        // Logout returns to MainActivity and finishes the tabs.
        assertTrue(tabs.isFinishing());
    }
}

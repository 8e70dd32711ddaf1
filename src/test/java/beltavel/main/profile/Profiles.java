package beltavel.main.profile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import api.AppServer;
import api.TestUsers;
import app.util.AppUtils;

/**
 * Test support: people on the server stand-in, acting as their own apps would, and the profile
 * screen as the app opens it from the server's get_info_profile reply.
 */
public final class Profiles {
    private Profiles() {
    }

    /** A fresh account (its own device) with a filled-in profile; returns its username. */
    public static String register(String name) {
        String user = TestUsers.register();
        TestUsers.rpc("update_profile", "username", user, "name", AppUtils.encodeBase64(name), "gender", "female",
                "birthdate", "2000/01/01", "idTimeZone", AppUtils.encodeBase64("UTC"));
        return user;
    }

    /** This device's signed-in user, as the login leaves it in the preferences. */
    public static void signIn(String user, String name) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usernameUser", user).putString("nameUser", name).commit();
    }

    /** inviter invites owner, owner accepts and keeps each inviter in the "friend" list. */
    public static void befriend(String owner, String... inviters) throws Exception {
        for (String inviter : inviters) {
            TestUsers.befriend(owner, inviter);
        }
        TestUsers.rpc("getContacts", "username", owner, "orderBy", "by_unread_msgs", "withPostReset", true,
                "typeList", "contact", "page", 1);
        JSONArray rows = rows("getListContacts");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            ids.put(String.valueOf(rows.getJSONObject(i).get("person2__id")));
        }
        TestUsers.rpc("change_list", "username", owner, "newList", "friend", "idsContacts", ids.toString());
    }

    /** The rows of the next list reply the app broadcasts under this action. */
    public static JSONArray rows(String action) throws Exception {
        return new JSONObject(AppServer.awaitBroadcast(action).getStringExtra("list")).getJSONArray("data");
    }

    /** Waits for the next activity the app starts of this class; returns its intent. */
    public static Intent awaitStarted(Class<?> activity) {
        Intent[] got = new Intent[1];
        AppServer.await(() -> {
            Intent i;
            while (got[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (activity.getName().equals(i.getComponent().getClassName())) got[0] = i;
            }
            return got[0] != null;
        });
        return got[0];
    }

    /** viewer taps target's name: the app asks the server and opens the screen from its reply. */
    public static ActivityController<ProfileDetailActivity> open(String viewer, String target) {
        signIn(viewer, "");
        AppUtils.requestProfile(target, viewer, RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(ProfileDetailActivity.class, awaitStarted(ProfileDetailActivity.class))
                .setup();
    }
}

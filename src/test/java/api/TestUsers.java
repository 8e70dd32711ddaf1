package api;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Test support: accounts and their ties on the server stand-in, made as the app's clients would. */
public final class TestUsers {
    private TestUsers() {
    }

    /** Sends one RPC; keysAndValues alternate parameter names and values. */
    public static void rpc(String method, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        ServiceLauncher.sendRpc(RuntimeEnvironment.getApplication(), params, method);
    }

    /** A fresh account on its own device. */
    public static String register() {
        String user = AppServer.newUsername();
        rpc("register", "username", user, "passw", "secret1", "email", user + "@example.com", "versionCode", 1, "idAndroid", user);
        return user;
    }

    /** A fresh account with a complete profile that this app is logged in as (before any other request). */
    public static String logIn() {
        Context app = RuntimeEnvironment.getApplication();
        String user = AppServer.newUsername();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usernameUser", user).putBoolean("isLogged", true).commit();
        rpc("register", "username", user, "passw", "secret1", "email", user + "@example.com", "versionCode", 1, "idAndroid", user);
        rpc("update_profile", "username", user, "birthdate", "1990/05/17", "gender", "male");
        return user;
    }

    public static void invite(String from, String to) {
        rpc("sendRequest", "from_username", from, "to_username", to);
    }

    /** other invites me and I accept: a contact of each other. */
    public static void befriend(String me, String other) {
        invite(other, me);
        rpc("update_list_requests", "from_username", me, "to_username", other, "accepted", true);
    }
}

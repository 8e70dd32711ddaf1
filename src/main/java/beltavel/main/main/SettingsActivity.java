/*
 * Shows a preference screen under a toolbar and tells the calling activity whether anything
 * changed. The nested fragment inflates the preference XML and, only while resumed, listens for
 * shared preference changes. Any change sets a static flag shared with the activity. Two boolean
 * toggles are then saved again and sent to the server by RPC along with the stored username, and
 * the theme key re-applies the theme at once. When the user taps Up, the activity returns
 * RESULT_OK if the flag was set during this visit, then finishes.
 */
package beltavel.main.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import beltavel.main.R;

import api.ServiceLauncher;

import app.util.AppUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static so the static nested fragment can set it without holding a reference to the activity;
     * it is read only when Up is handled.
     */
    private static boolean settingsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation so RESULT_OK is only reported for changes made during this
        // visit.
        settingsChanged = false;
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was installed just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create a new Fragment to be placed in the activity layout
        SettingsFragment settingsFragment = new SettingsFragment();

        // Add the fragment to the settings container
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, settingsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar Up button reports a result; leaving by any other path never calls
        // setResult here.
        if (item.getItemId() == android.R.id.home) {
            if (settingsChanged) {
                setResult(RESULT_OK);
            }

            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows the preferences for the app
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }

        @Override
        public void onPause() {
            // Unregistering here, paired with registering in onResume, means changes are only
            // handled while the fragment is on screen.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Stores the value under the same key that triggered the change, then notifies the server;
         * an absent username is sent as an empty string.
         */
        private void syncNoBadRepRequests(boolean newSetting) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getContext().getString(R.string.prefNoRequestBadRep), newSetting);
            editor.apply();

            //sync with server
            String username = sharedPreferences.getString("usernameUser", "");
            Map<String, Object> params = new HashMap<>();
            params.put("notBadRepRequests", newSetting);
            params.put("username", username);
            // The RPC name and the "notBadRepRequests" and "username" keys form the request the
            // server receives.
            ServiceLauncher.sendRpc(getContext(), params, "noAllowBadRepRequests");
        }

        private void syncDisableInvitations(boolean newSetting) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getContext().getString(R.string.prefDisableInv), newSetting);
            editor.apply();

            //sync with server
            String username = sharedPreferences.getString("usernameUser", "");
            Map<String, Object> params = new HashMap<>();
            params.put("disableInv", newSetting);
            params.put("username", username);
            ServiceLauncher.sendRpc(getContext(), params, "disableInvitations");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Set before the key checks, so a change to any preference, even one not handled
            // below, makes the activity return RESULT_OK.
            settingsChanged = true;
            if (key.equals(getString(R.string.prefDisableInv))) {
                syncDisableInvitations(sharedPreferences.getBoolean(key, false));
            } else if (key.equals(getString(R.string.prefNoRequestBadRep))) {
                syncNoBadRepRequests(sharedPreferences.getBoolean(key, false));
            } else if (key.equals(getString(R.string.prefTheme))) {
                AppUtils.applyThemePreference(getContext());
            }
        }
    }
}

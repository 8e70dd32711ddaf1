/*
 * Shows a yes/no dialog built from a JSON "data" extra that holds a username, password and email.
 * On yes, it stores the username and email in the default shared preferences and clears
 * first_config_filters. It then sends a "registerAndDelete" RPC with the credentials and the
 * device id, broadcasts "createNewAccount" locally and closes. On no, it only closes. The activity
 * sets no layout, so the dialog is all the user sees.
 */
package beltavel.main.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import api.ServiceLauncher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;

import app.util.AppUtils;

public class AlertCreateAnotherAccount extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "data" extra throws before the try can help; malformed JSON or a missing key
        // is logged and the screen closes without a dialog.
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("data"));
            // getString throws JSONException for an absent key, so all three fields must be
            // present before the dialog is built.
            final String username = jsonObject.getString("username");
            final String password = jsonObject.getString("password");
            final String email = jsonObject.getString("email");

            // Because setCancelable(false) is used, back and outside taps are ignored, and the
            // activity finishes only through one of the two buttons.
            new AlertDialog.Builder(this, AppUtils.getDialogTheme(this)).setCancelable(false)
                    .setMessage(getString(R.string.youHaveAnotherAccount))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String deviceId = AppUtils.getDeviceId(getApplicationContext());
                            SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext()).edit();
                            sharedPreferencesEditor.putString("usernameUser", username);
                            sharedPreferencesEditor.putString("emailUser", email);
                            sharedPreferencesEditor.putBoolean("first_config_filters", false);
                            // apply() updates the in-memory preferences at once and writes to disk
                            // later, so the values are readable before the RPC and broadcast below
                            // run.
                            sharedPreferencesEditor.apply();
                            Map<String, Object> jsonData = new HashMap<>();
                            jsonData.put("username", username);
                            // The RPC payload names the password "passw", not "password" as in the
                            // incoming JSON.
                            jsonData.put("passw", password);
                            jsonData.put("email", email);
                            jsonData.put("idAndroid", deviceId);
                            ServiceLauncher.sendRpc(AlertCreateAnotherAccount.this, jsonData, "registerAndDelete");
                            // The broadcast carries no extras. The new account data reaches other
                            // code only through the preferences written above and the RPC.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("createNewAccount"));
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setIconAttribute(android.R.attr.alertDialogIcon).show();
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }

    }
}

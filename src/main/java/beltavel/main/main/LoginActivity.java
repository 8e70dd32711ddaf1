package beltavel.main.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import beltavel.main.R;

import api.ServiceLauncher;

import app.util.AppUtils;

/**
 * The login form. It sends RPC check_login; the reply is handled by XmppConnectionManager (or
 * FcmListenerService): "check_login" sets isLogged and opens PrincipalTabs, error
 * "not_registered" opens an Alert.
 */
public class LoginActivity extends AppCompatActivity {

    EditText usernameField;
    EditText passwordField;

    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progressDialog = AppUtils.createProgressDialog(this);
        usernameField = findViewById(R.id.loginUsername);
        passwordField = findViewById(R.id.loginPass);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    /**
     * Sends the credentials to the server
     * @param view view
     */
    public void login(View view) {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        boolean complete = true;
        if (TextUtils.isEmpty(username)) {
            complete = false;
            usernameField.setError(getResources().getString(R.string.incomplete_form));
        }
        if (TextUtils.isEmpty(password)) {
            complete = false;
            passwordField.setError(getResources().getString(R.string.incomplete_form));
        }
        if (!complete)
            return;

        progressDialog.show();

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("passw", password);
        params.put("idAndroid", AppUtils.getDeviceId(getApplicationContext()));
        params.put("versionCode", AppUtils.getVersionCode(this));
        ServiceLauncher.sendRpc(getApplicationContext(), params, "check_login");

        // The username is the one every other screen reads; it is stored now, as sign-up does.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.edit().putString("usernameUser", username).apply();
    }

    /**
     * Open the sign-up form
     * @param view view
     */
    public void openSigup(View view) {
        startActivity(new Intent(this, SigupActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}

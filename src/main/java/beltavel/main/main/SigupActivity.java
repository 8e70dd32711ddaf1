/*
 * Registration screen that checks the form, limits which characters the username and password
 * fields accept, and sends a "register" RPC. Field watchers undo any edit that adds a forbidden
 * character and flag the field with an error. On submit, the form must have no empty field and a
 * valid email. Only then does the screen show the progress dialog, send the RPC with the device id
 * and app version code, clear old user preferences and store the new username and email. A local
 * broadcast named "createNewAccount" also shows the dialog. The dialog is dismissed when the
 * activity pauses or is destroyed.
 */
package beltavel.main.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import beltavel.main.R;

import api.ServiceLauncher;

import app.util.AppUtils;

public class SigupActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the validators set errors on these views, so they must not be called
     * before onCreate.
     */
    EditText usernameField;
    EditText emailField;
    EditText passwordField;

    Dialog progressDialog;

    /**
     * Check if the user has completed the inputs in the form
     * @param userName username
     * @param password password
     * @param email email
     * @return true if all inputs are filled out
     */
    public boolean validateNotEmpty(CharSequence email, CharSequence userName, CharSequence password) {
        // Every field is checked with no early return, so all empty fields get an error at once;
        // for example, an empty email and an empty password mark both fields and return false.
        boolean incompleteForm = false;
        if(TextUtils.isEmpty(email)) {
            incompleteForm = true;
            emailField.setError(getResources().getString(R.string.incomplete_form));
        }
        if(TextUtils.isEmpty(userName)) {
            incompleteForm = true;
            usernameField.setError(getResources().getString(R.string.incomplete_form));
        }
        if(TextUtils.isEmpty(password)) {
            incompleteForm = true;
            passwordField.setError(getResources().getString(R.string.incomplete_form));
        }
        return !incompleteForm;
    }

    public boolean validateEmail(CharSequence email) {
        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if(!isEmail) {
            emailField.setError(getResources().getString(R.string.invalid_email));
        }
        return isEmail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sigup);
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountCreatedReceiver, new IntentFilter("createNewAccount"));

        progressDialog = AppUtils.createProgressDialog(this);

        //making links clickable
        TextView termsAndCond = findViewById(R.id.termsAndConditions);
        termsAndCond.setMovementMethod(LinkMovementMethod.getInstance());

        emailField = findViewById(R.id.registEmail);
        usernameField = findViewById(R.id.regisUsername);
        passwordField = findViewById(R.id.regisPass);

        //allow only lowercase letters and digits
        usernameField.addTextChangedListener(new TextWatcher() {
            // Holds the text as it was before the latest edit so a rejected edit can be rolled
            // back.
            String previousUsername;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousUsername = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "A" after "abc" gives "abcA", which fails the pattern, so
                // the field goes back to "abc"; an empty field is never rejected.
                if(s.length() > 0 && !s.toString().matches("[a-z0-9]*")) {
                    // Copied first because clear() and append() fire beforeTextChanged again and
                    // overwrite previousUsername; the restored text passes the check, so the
                    // nested callbacks stop there.
                    final String temp = previousUsername;
                    s.clear();
                    // If the field was empty before the bad edit, for example when the first
                    // character typed is invalid, there is nothing to restore.
                    if(!temp.isEmpty())
                        s.append(temp);
                    else
                        usernameField.setText("");

                    usernameField.setError(getResources().getString(R.string.not_allowed_username));
                }
            }
        });

        //allow only letters, digits and dots
        passwordField.addTextChangedListener(new TextWatcher() {
            String previousPassword;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousPassword = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Like the username rule but it also allows capitals and dots, so "Pass.1" passes
                // while "pass!" is rolled back.
                if(s.length() > 0 && !s.toString().matches("[A-Za-z0-9.]*")) {
                    final String temp = previousPassword;
                    s.clear();
                    if(!temp.isEmpty())
                        s.append(temp);
                    else
                        passwordField.setText("");

                    passwordField.setError(getResources().getString(R.string.not_allowed_pass));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountCreatedReceiver);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked for null because pause can happen with the dialog never created.
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Open the login activity
     * @param view view
     */
    public void openLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Submits the registration form
     * @param view view
     */
    public void register(View view) {
        // Username and password are trimmed, but the email is used as typed.
        EditText emailEditText=findViewById(R.id.registEmail);
        String email = emailEditText.getText().toString();

        EditText usernameEditText = findViewById(R.id.regisUsername);
        String username= usernameEditText.getText().toString().trim();

        EditText passwordText = findViewById(R.id.regisPass);
        String password= passwordText.getText().toString().trim();

        boolean complete = validateNotEmpty(email, username, password);
        // The email check runs only when no field is empty, so an empty email gets just the
        // incomplete-form error.
        if(complete && validateEmail(email)){
            // The dialog stays up until the activity pauses or is destroyed; nothing in this class
            // hides it when the RPC finishes.
            progressDialog.show();

            //getting device id
            String androidId = AppUtils.getDeviceId(getApplicationContext());

            //sending the rpc to server
            Map<String, Object> params = new HashMap<>();
            params.put("username", username );
            params.put("passw", password );
            params.put("email", email);
            params.put("versionCode", AppUtils.getVersionCode(this));
            params.put("idAndroid", androidId);

            ServiceLauncher.sendRpc(getApplicationContext(), params, "register");

            //clear previous preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The puts below are applied only after clearUserPrefs has returned.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            AppUtils.clearUserPrefs(this);

            //register new username and email in the preferences
            editor.putString("usernameUser", username);
            editor.putString("emailUser", email);
            editor.apply();
        }
    }

    //shows the progress dialog when a createNewAccount broadcast arrives
    private BroadcastReceiver accountCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; the broadcast only shows the dialog.
            progressDialog.show();
        }
    };
}

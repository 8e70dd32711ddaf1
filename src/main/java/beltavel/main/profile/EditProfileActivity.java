package beltavel.main.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import api.ServiceLauncher;

import app.dialog.DatePickerFragment;
import app.dialog.GenderListDialog;
import app.util.AppUtils;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;

/**
 * Edits the signed-in user's profile fields and saves them to the server and to the default
 * preferences the profile screen reads. "isFirstEdit" is set right after registering;
 * "alertIncomplete" when the profile was found incomplete. In both cases saving goes on to the
 * main tabs.
 */
public class EditProfileActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    private EditText name, birthday, gender, city, country, status, topics;
    private boolean isFirstEdit, alertIncomplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarEdit));
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        isFirstEdit = getIntent().getBooleanExtra("isFirstEdit", false);
        alertIncomplete = getIntent().getBooleanExtra("alertIncomplete", false);
        // Up only when there is a screen to go back to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isFirstEdit && !alertIncomplete);

        name = findViewById(R.id.name);
        birthday = findViewById(R.id.birthday);
        gender = findViewById(R.id.gender);
        city = findViewById(R.id.city);
        country = findViewById(R.id.country);
        status = findViewById(R.id.status);
        topics = findViewById(R.id.topicsInput);

        name.setText(preferences.getString("nameUser", ""));
        birthday.setText(preferences.getString("birthdayUser", ""));
        // The gender is stored as "male"/"female" and shown in the user's language.
        String storedGender = preferences.getString("genderUser", "");
        gender.setText(storedGender.isEmpty() ? "" : getString(storedGender.equals("male") ? R.string.male : R.string.female));
        city.setText(AppUtils.localizeUnknown(preferences.getString("cityUser", ""), this));
        country.setText(AppUtils.localizeUnknown(preferences.getString("countryUser", ""), this));
        status.setText(preferences.getString("statusUser", ""));
        topics.setText(TextUtils.join(", ", preferences.getStringSet("topicsUser", new TreeSet<String>())));

        // The dialogs write their choice back into the birthday and gender fields.
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment picker = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putString("date", birthday.getText().toString());
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "datePicker");
            }
        });
        gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenderListDialog dialog = new GenderListDialog();
                Bundle args = new Bundle();
                args.putStringArray("listGenders", new String[]{getString(R.string.male), getString(R.string.female)});
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "genderList");
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        if (alertIncomplete) {
            Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("message", getString(R.string.profileIncomplete));
            startActivity(intent);
        }
    }

    /**
     * Name, birthday and gender are required. Text fields go to the server base64-encoded, as the
     * server sends them back; the preferences keep them plain.
     */
    private void saveProfile() {
        String nameText = name.getText().toString().trim();
        String birthdayText = birthday.getText().toString().trim();
        String genderText = gender.getText().toString();
        if (nameText.isEmpty() || birthdayText.isEmpty() || genderText.isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.profileIncomplete, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The picker writes "y/M/d/"; stored and sent as "yyyy/MM/dd".
        String[] date = birthdayText.split("/");
        birthdayText = String.format(Locale.US, "%04d/%02d/%02d", Integer.parseInt(date[0]),
                Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        String genderValue = genderText.equals(getString(R.string.male)) ? "male" : "female";
        String cityText = city.getText().toString().trim();
        String countryText = country.getText().toString().trim();
        String statusText = status.getText().toString().trim();
        Set<String> topicSet = new TreeSet<>();
        for (String topic : topics.getText().toString().split(",")) {
            if (!topic.trim().isEmpty())
                topicSet.add(topic.trim());
        }
        List<String> topicsEnc = new ArrayList<>();
        for (String topic : topicSet)
            topicsEnc.add(AppUtils.encodeBase64(topic));
        String timeZone = AppUtils.getDefaultTimeZoneId();

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("username", preferences.getString("usernameUser", ""));
        dataMap.put("name", AppUtils.encodeBase64(nameText));
        dataMap.put("birthdate", birthdayText);
        dataMap.put("gender", genderValue);
        dataMap.put("city", AppUtils.encodeBase64(cityText));
        dataMap.put("country", AppUtils.encodeBase64(countryText));
        dataMap.put("status", AppUtils.encodeBase64(statusText));
        dataMap.put("topics", topicsEnc);
        dataMap.put("idTimeZone", AppUtils.encodeBase64(timeZone));
        ServiceLauncher.sendRpc(this, dataMap, "update_profile");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nameUser", nameText);
        editor.putString("birthdayUser", birthdayText);
        editor.putString("genderUser", genderValue);
        editor.putString("cityUser", cityText);
        editor.putString("countryUser", countryText);
        editor.putString("statusUser", statusText);
        editor.putStringSet("topicsUser", topicSet);
        editor.putString("localTimeZone", timeZone);
        editor.apply();

        Toast.makeText(this, R.string.profileSaved, Toast.LENGTH_SHORT).show();
        if (isFirstEdit || alertIncomplete) {
            Intent intent = new Intent(this, PrincipalTabs.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

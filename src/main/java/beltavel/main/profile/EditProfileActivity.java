package beltavel.main.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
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
import app.media.MediaPickerIntents;
import app.media.S3Uploader;
import app.util.AppUtils;
import app.util.PictureCheckListener;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;

/**
 * Edits the signed-in user's profile fields and saves them to the server and to the default
 * preferences the profile screen reads. "isFirstEdit" is set right after registering;
 * "alertIncomplete" when the profile was found incomplete. In both cases saving goes on to the
 * main tabs. The profile photo and video are picked, checked (the photo only) and uploaded here;
 * their names go to the prefs pictureUser and videoUser once stored.
 */
public class EditProfileActivity extends AppCompatActivity {
    private static final int PICK_PHOTO = 1, PICK_VIDEO = 2;
    private SharedPreferences preferences;
    private EditText name, birthday, gender, city, country, status, topics;
    private ImageView photo;
    private MediaPickerIntents pickerIntents;
    private boolean isFirstEdit, alertIncomplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setSupportActionBar(findViewById(R.id.toolbarEdit));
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
        photo = findViewById(R.id.photoEdit);

        name.setText(preferences.getString("nameUser", ""));
        birthday.setText(preferences.getString("birthdayUser", ""));
        // The gender is stored as "male"/"female" and shown in the user's language.
        String storedGender = preferences.getString("genderUser", "");
        gender.setText(storedGender.isEmpty() ? "" : getString(storedGender.equals("male") ? R.string.male : R.string.female));
        city.setText(AppUtils.localizeUnknown(preferences.getString("cityUser", ""), this));
        country.setText(AppUtils.localizeUnknown(preferences.getString("countryUser", ""), this));
        status.setText(preferences.getString("statusUser", ""));
        topics.setText(TextUtils.join(", ", preferences.getStringSet("topicsUser", new TreeSet<String>())));
        AppUtils.loadProfileImage(preferences.getString("pictureUser", ""), this, photo, true);

        // The photo comes from the gallery apps, or is removed through ClearProfilePhoto; the video
        // is picked or recorded.
        pickerIntents = new MediaPickerIntents(getPackageManager(), this);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Intent> extras = new ArrayList<>();
                extras.add(new Intent(EditProfileActivity.this, ClearProfilePhoto.class));
                startActivityForResult(pickerIntents.chooserIntentWithExtras(R.string.profilePhoto, extras), PICK_PHOTO);
            }
        });
        findViewById(R.id.btnVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(pickerIntents.chooserIntent(R.string.profileVideo), PICK_VIDEO);
            }
        });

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
        dataMap.put("picture", preferences.getString("pictureUser", ""));
        dataMap.put("video", preferences.getString("videoUser", ""));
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        if (data != null && "removedPicture".equals(data.getStringExtra("result"))) {
            preferences.edit().putString("pictureUser", "").apply();
            AppUtils.loadProfileImage("", this, photo, true);
        } else if (requestCode == PICK_PHOTO) {
            String path = AppUtils.queryColumnFromIntent(this, data, MediaStore.Images.Media.DATA);
            // Uploaded only once Rekognition passed it; a rejected photo leaves the current one.
            if (AppUtils.isFileValid(this, path))
                AppUtils.checkProfilePicture(this, new PictureCheckListener() {
                    @Override
                    public void onPictureApproved(String localPath) {
                        upload(localPath, "pictureUser", ".jpg");
                    }
                }, path, preferences.getString("pictureUser", ""));
        } else if (requestCode == PICK_VIDEO) {
            // A recorded video comes back in the file the capture intent was given.
            String path = data == null || data.getData() == null ? pickerIntents.videoPath
                    : AppUtils.queryColumnFromIntent(this, data, MediaStore.Video.Media.DATA);
            if (AppUtils.isFileValid(this, path))
                upload(path, "videoUser", ".mp4");
        }
    }

    /**
     * Uploads the file as files/<username>/<time><extension>; once it is stored, its name goes to
     * pref (the name the profile screens load it by, and that saving sends to the server).
     */
    private void upload(String path, final String pref, String extension) {
        final String mediaName = preferences.getString("usernameUser", "") + "/" + System.currentTimeMillis() + extension;
        S3Uploader.upload(this, "files/" + mediaName, new File(path), new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    preferences.edit().putString(pref, mediaName).apply();
                    if (pref.equals("pictureUser"))
                        AppUtils.loadProfileImage(mediaName, EditProfileActivity.this, photo, true);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                Intent intent = new Intent(EditProfileActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", getString(R.string.problem));
                intent.putExtra("message", getString(R.string.problemSelectedFile));
                startActivity(intent);
            }
        });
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

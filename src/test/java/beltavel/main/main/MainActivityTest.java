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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        prefs.edit().putBoolean("isLogged", true).putString("birthdayUser", "1990/05/17").apply();
        SharedPreferences urls = app.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        long future = System.currentTimeMillis() + 60000;
        urls.edit().putString("old", "a:::::1000").putString("fresh", "b:::::" + future).apply();
        SharedPreferences toSend = app.getSharedPreferences(PrefKeys.msgToSendKey, Context.MODE_PRIVATE);
        toSend.edit().putString("empty", ":::::").putString("draft", "hi:::::").apply();

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("mCurPosition", 1)).setup().get();
        assertTrue(main.isFinishing());
        Intent tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(PrincipalTabs.class.getName(), tabs.getComponent().getClassName());
        assertEquals(1, tabs.getIntExtra("mCurPosition", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tabs.getFlags());
        assertEquals(1, prefs.getInt("timesOpenedApp", 0));

        for (int i = 0; i < 100 && (urls.contains("old") || toSend.contains("empty")); i++)
            Thread.sleep(20);
        assertFalse(urls.contains("old"));
        assertTrue(urls.contains("fresh"));
        assertFalse(toSend.contains("empty"));
        assertTrue(toSend.contains("draft"));

        // A complete profile stays on the tabs.
        assertFalse(Robolectric.buildActivity(PrincipalTabs.class, tabs).setup().get().isFinishing());
    }

    @Test
    public void tabsSendAnIncompleteProfileToBeCompleted() {
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        assertTrue(tabs.isFinishing());
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
        assertEquals(app.getString(R.string.profileIncomplete), alert.getStringExtra("message"));

        // Saving without name, birthday and gender is refused.
        editor.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.profileIncomplete), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}

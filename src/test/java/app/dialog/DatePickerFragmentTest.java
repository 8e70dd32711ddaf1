/*
 * Checks that the profile editor's birthday picker opens on a stored birthday and writes the
 * confirmed date back into the field. The test seeds the default preferences, opens
 * EditProfileActivity and clicks the birthday field. It then finds the DatePickerFragment by its
 * "datePicker" tag and reads the dialog the fragment holds.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import beltavel.main.R;
import beltavel.main.profile.EditProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    /** The stored month is one-based; the picker opens on that same month, not a month late. */
    @Test
    public void storedBirthdayReopensOnItsOwnMonth() {
        // The stored string is year/month/day with a one-based month, so "1990/12/05" names month
        // 12.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("birthdayUser", "1990/12/05").apply();
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        editor.findViewById(R.id.birthday).performClick();
        // The fragment is shown by a posted transaction, so the main looper must run before
        // findFragmentByTag can see it.
        ShadowLooper.idleMainLooper();

        DatePickerDialog dialog = (DatePickerDialog) ((DatePickerFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(1990, picker.getYear());
        // DatePicker months are zero-based, so stored month 12 reads as 11.
        assertEquals(11, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // On confirm the field gets year/month/day with a one-based month, an unpadded day (05
        // becomes 5) and a trailing slash.
        assertEquals("1990/12/5/", ((EditText) editor.findViewById(R.id.birthday)).getText().toString());
    }
}

/*
 * Shows a date picker seeded from the "date" argument or a default, and copies the confirmed date
 * into the host activity's birthday field. onCreateDialog parses the argument, picks a dialog
 * context, caps the latest selectable date and registers this fragment as listener. onDateSet then
 * writes the result back in the slash-separated form that onCreateDialog parses.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import beltavel.main.R;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Both bounds are inclusive, so it is true when SDK_INT lies anywhere from fromVersion through
     * toVersion.
     */
    private boolean isSdkInRange(int fromVersion, int toVersion) {
        int currentSDK = android.os.Build.VERSION.SDK_INT;
        return (currentSDK >= fromVersion && currentSDK <= toVersion);
    }

    /**
     * True only when the manufacturer is "samsung" in any letter case and the API level is 21 or
     * 22 (LOLLIPOP or LOLLIPOP_MR1).
     */
    private boolean needsSamsungTheme() {
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        return (deviceManufacturer.equalsIgnoreCase("samsung") &&
                isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-empty "date" argument must be "year/month/day" with a one-based month; fewer than
        // three parts or a non-number throws.
        final String bundleDate = getArguments().getString("date", "");
        final Calendar c = Calendar.getInstance();
        // Today minus 14 years becomes the picker's max date, so a day in year Y caps selection at
        // the same day in year Y-14.
        final Calendar minAge = new GregorianCalendar();
        minAge.add(Calendar.YEAR, -14);

        int year, month, day;

        if (bundleDate.isEmpty()) {
            // The default is today's month and day, 22 years back, which already lies before the
            // 14-year cap.
            year = c.get(Calendar.YEAR) - 22;
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            year = Integer.parseInt(bundleDate.split("/")[0]);
            // Calendar months are zero-based, so "2000/3/15" yields month 2 (March). The trailing
            // slash that onDateSet writes adds no fourth part, since split drops trailing empty
            // strings.
            month = Integer.parseInt(bundleDate.split("/")[1]) - 1;
            day = Integer.parseInt(bundleDate.split("/")[2]);
        }

        ContextThemeWrapper activity = getActivity();
        ContextThemeWrapper dialogContext;

        if (needsSamsungTheme()) { //Samsung devices on Android 5.x get a Holo dialog theme
            dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        } else {
            dialogContext = activity;
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(dialogContext, this, year, month, day);

        datePickerDialog.getDatePicker().setMaxDate(minAge.getTimeInMillis());

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The host activity's layout must contain R.id.birthday, or this lookup gives null.
        EditText birthday = getActivity().findViewById(R.id.birthday);
        // Month is stored one-based here, as onCreateDialog reads it back; the text also ends with a
        // trailing slash.
        birthday.setText((year) + "/" + (month + 1) + "/" + day + "/");
    }
}

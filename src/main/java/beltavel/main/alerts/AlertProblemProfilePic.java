package beltavel.main.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.AppUtils;

/**
 * Tells that a chosen profile picture was rejected or could not be checked: the "message" extra
 * under the optional "title" extra, with a warning icon and one button that closes.
 */
public class AlertProblemProfilePic extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");

        new AlertDialog.Builder(this, AppUtils.getDialogTheme(this)).setCancelable(false).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setIconAttribute(android.R.attr.alertDialogIcon).show();
    }
}

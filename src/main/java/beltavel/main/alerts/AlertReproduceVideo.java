/*
 * Asks, in a dialog that cannot be dismissed by back or outside taps, whether to open a just-saved
 * video whose path comes in the "url" extra. Yes opens ChatMediaViewer with that path as both its
 * one-item "array" and its "url", flagged as a local video. Either answer finishes this activity.
 */
package beltavel.main.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import beltavel.main.R;
import beltavel.main.chat.ChatMediaViewer;

import app.util.AppUtils;

public class AlertReproduceVideo extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getExtras().getString("url");

        new AlertDialog.Builder(this, AppUtils.getDialogTheme(this)).setCancelable(false).setTitle(getString(R.string.savedVideo))
                .setMessage(getString(R.string.openVideoSaved))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent2App = new Intent(AlertReproduceVideo.this, ChatMediaViewer.class);
                        // ChatMediaViewer finds its start page by looking up "url" inside "array",
                        // so both extras carry the same string, and here it resolves to index 0.
                        ArrayList<String> data = new ArrayList<>();
                        data.add(url);
                        intent2App.putStringArrayListExtra("array", data);
                        intent2App.putExtra("url", url);
                        intent2App.putExtra("isLocalVideo", true);
                        startActivity(intent2App);
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setIconAttribute(android.R.attr.alertDialogIcon).show();
    }
}

/*
 * Saves the image at the "urlImg" extra as a timestamped JPEG in an images folder under the public
 * Pictures directory, then has the media scanner index it and toasts the outcome. The activity
 * sets RESULT_OK and finishes right after starting the save. The work runs in an AsyncTask that
 * holds the application context, which outlives the activity.
 */
package beltavel.main.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import beltavel.main.R;

import app.util.AppUtils;

public class SaveImgChat extends Activity {

    private void saveImage() {
        // url and c are final locals so the anonymous task can capture them without reading the
        // intent from the background thread.
        final String url = getIntent().getStringExtra("urlImg");
        final Context c = getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The bitmap is loaded with bounds of 500 and 384, which differ from the ones
                    // ChatMediaViewer's image save passes.
                    Bitmap bitmap = AppUtils.loadBitmapFromUrl(500, 384, url);
                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File folder = new File(root + "/TalkFi Images");
                    folder.mkdirs();
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss");
                    // Names have one-second precision, so saves within the same second overwrite
                    // each other. The file holds JPEG data, so it is named .jpg.
                    String photoName = sdf.format(date) + ".jpg";
                    File imgFile = new File(root + "/TalkFi Images", photoName);
                    FileOutputStream output = new FileOutputStream(imgFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    output.flush();
                    output.close();
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(imgFile));
                    c.sendBroadcast(mediaScanIntent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Toast.makeText(c, c.getString(saved ? R.string.savedImage : R.string.notSavedImage), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESULT_OK is set before the save completes, so it tells the caller only that the save
        // was started.
        setResult(Activity.RESULT_OK, new Intent());
        saveImage();
        // finish() runs while the task is still working, and the toast still appears because it
        // uses the application context.
        finish();
    }
}

/*
 * A headless activity that, when created, sets RESULT_OK, starts downloading the URL or local path
 * passed in the urlVideo extra, and finishes at once. An AsyncTask copies the stream into a folder
 * under the public Pictures directory, posts a percentage progress notification and shows a toast
 * with the outcome. It works through the application context, so it keeps running after the
 * activity is gone. On success the new file is handed to the media scanner.
 */
package beltavel.main.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import beltavel.main.R;

public class SaveVidChat extends Activity {

    private void downloadVideo() {
        final Context appContext = getApplicationContext();
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single builder on channel id "low priority" is shared by every progress update of this
        // download.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "low priority");

        notificationBuilder.setContentTitle(appContext.getString(R.string.videoDownload))
                .setContentText(appContext.getString(R.string.dowloading))
                .setSmallIcon(R.drawable.ic_stat_default);

        Toast.makeText(appContext, appContext.getString(R.string.dowloading), Toast.LENGTH_LONG).show();

        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            public Boolean doInBackground(Void... voids) {
                try {
                    final String urlVideo = getIntent().getStringExtra("urlVideo");
                    URL downloadUrl;
                    if (new File(urlVideo).isFile()) {
                        downloadUrl = new URL("file://" + urlVideo);
                    } else {
                        downloadUrl = new URL(urlVideo);
                    }
                    final URLConnection urlConnection = downloadUrl.openConnection();
                    final int fileLength = urlConnection.getContentLength();
                    // The extension is taken from the URL text, e.g. clip.mp4 gives mp4, and
                    // becomes the saved file's suffix.
                    String extensao = MimeTypeMap.getFileExtensionFromUrl(downloadUrl.toString());
                    urlConnection.setReadTimeout(8000);
                    urlConnection.setConnectTimeout(30000);
                    InputStream is = urlConnection.getInputStream();
                    BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File myDir = new File(root + "/TalkFi Videos");
                    myDir.mkdirs();
                    String fname = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "." + extensao;
                    File file = new File(myDir, fname);
                    FileOutputStream outStream = new FileOutputStream(file);
                    byte[] buff = new byte[5 * 1024];
                    int len;
                    int total = 0;
                    int lastProgressValue = 0;
                    // Current millis truncated to int, giving each download its own notification.
                    int notificationId = (int) System.currentTimeMillis();
                    while ((len = inStream.read(buff)) != -1) {
                        total += len;
                        // Float division keeps the fraction: 2560 of 10240 bytes gives 25. An
                        // update is posted only when the percentage changes, carrying the value
                        // reached before this chunk.
                        int progress = (int) ((float) total / fileLength * 100.0F);
                        if (lastProgressValue != progress) {
                            publishProgress(lastProgressValue, notificationId);
                        }
                        outStream.write(buff, 0, len);
                        lastProgressValue = progress;
                    }
                    // The last step is posted too, so the notification always reaches 99 and goes.
                    publishProgress(99, notificationId);
                    outStream.flush();
                    outStream.close();
                    inStream.close();
                    // Asks the media scanner to index the newly written file.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(file));
                    appContext.sendBroadcast(mediaScanIntent);
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any caught URL or I/O failure ends here and leads to the failure toast.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Toast.makeText(appContext, appContext.getString(saved ? R.string.savedVideo : R.string.notSavedVideo), Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // progress[0] is the percentage on a 0-100 determinate bar and progress[1] the
                // notification id; this runs on the main thread.
                notificationBuilder.setProgress(100, progress[0], false);
                notificationManager.notify(progress[1], notificationBuilder.build());
                if (progress[0] == 99) {
                    notificationManager.cancel(progress[1]);
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intentResult = new Intent();
        // The result is set and the activity finishes right after the task starts; the download
        // carries on in the background.
        setResult(Activity.RESULT_OK, intentResult);
        downloadVideo();
        finish();
    }
}

/*
 * Records microphone audio into a timestamped 3GP file in the app cache, keeping the screen on
 * while recording. startRecording asks for the audio permission and, when it is already granted,
 * builds and starts a MediaRecorder; otherwise it leaves a pending action that shows an alert
 * later. stopRecording stops and releases that recorder and sets stopped, while outputPath still
 * names the file.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import beltavel.main.R;
import beltavel.main.alerts.Alert;

import app.util.AppUtils;

public class AudioRecorder {

    /**
     * Used for permission checks and the cache directory; the activity passed to each call is the
     * one whose window flags change.
     */
    private final Activity activity;
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO};
    public String outputPath;
    public boolean stopped = false;
    private MediaRecorder recorder = null;


    public AudioRecorder(Activity activity) {
        this.activity = activity;
    }


    private void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2. The answer arrives asynchronously, so on a first call the check
            // right after this in startRecording can still see the permission as missing.
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
    }


    public void startRecording(final Activity activity) {
        requestAudioPermission();
        stopped = false;
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            outputPath = this.activity.getCacheDir().getAbsolutePath();
            String s = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The path is the cache directory, a slash, the yyyyMMdd_HHmmss time and
            // "_audiorecord.3gp", so two recordings started in the same second get the same path.
            outputPath = outputPath + "/" + s + "_audiorecord.3gp";
            recorder = new MediaRecorder();
            // MediaRecorder needs the audio source before the output format, and the output file
            // and encoder after it; prepare() and then start() must come last, in that order.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(outputPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // A failure in prepare() or start() (a busy microphone) releases the recorder and
            // clears outputPath, so nothing is stopped or sent for it.
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                recorder.release();
                recorder = null;
                outputPath = null;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            // Shown later, once the permission request has been answered
            AppUtils.pendingAction = new Runnable() {
                @Override
                public void run() {
                    Intent toAlert = new Intent(activity, Alert.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    toAlert.putExtra("message", activity.getString(R.string.youCanRecordAudio));
                    activity.startActivity(toAlert);
                }
            };
        }
    }


    public void stopRecording(Activity activity) {
        // Does nothing while the permission is missing or no recorder runs, so stopped stays false.
        if (recorder != null && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recorder.stop();
            recorder.release();
            recorder = null;
            // outputPath keeps its value after stopping, so it still names the finished file.
            stopped = true;
        }
    }
}

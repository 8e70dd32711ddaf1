/*
 * Builds a system chooser that lets the user pick an image, video or audio item from any installed
 * app, or capture a new one. The chooser title resource selects the media type. Building an image
 * or video capture intent also creates the target file and stores its path in imagePath or
 * videoPath. The chooser lists one explicit intent per picker app, then the caller's extras, then
 * the capture intent.
 */
package app.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import beltavel.main.R;

import app.util.AppUtils;

public class MediaPickerIntents {

    private final PackageManager packageManager;
    private final Context context;
    /**
     * imagePath and videoPath are set whenever a capture intent is built, even if the user then
     * picks an existing item; capturePath is not assigned in this class.
     */
    public String imagePath = null, videoPath = null, filePath = null, capturePath;


    public MediaPickerIntents(PackageManager packageManager, Context context) {
        this.packageManager = packageManager;
        this.context = context;
    }


    private File createImageFile() {
        File f = AppUtils.createImageFile(context);
        imagePath = f.getAbsolutePath();
        return f;
    }


    private File createVideoFile() {
        File f = AppUtils.createVideoFile(context);
        videoPath = f.getAbsolutePath();
        return f;
    }


    private Intent createImageCaptureIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createImageFile();
        if (photoFile != null) {
            // The camera app writes the full photo to this file URI instead of only returning a
            // thumbnail.
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        return intent;
    }


    private Intent createVideoCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds, so a recording stops after ten minutes.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 600);
        // Without a camera feature no file is created, and videoPath keeps its earlier value.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            File videoFile = createVideoFile();
            if (videoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            }
        }
        return intent;
    }


    public Intent chooserIntent(int chooserTitle) {
        return chooserIntentWithExtras(chooserTitle, new ArrayList<Intent>());
    }


    public Intent chooserIntentWithExtras(int chooserTitle, List<Intent> extras) {
        Intent mainIntent = null;
        Intent mediaCaptureIntent = null;
        boolean photoPicker = false;
        switch (chooserTitle) {
            case R.string.profilePhoto:
                // Profile photos use the image picker but leave out the camera option
                photoPicker = true;
            case R.string.sendPicture:
                mainIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mainIntent.setType("image/*");
                mediaCaptureIntent = createImageCaptureIntent();
                break;
            case R.string.profileVideo:
            case R.string.sendVideo:
                mainIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                mainIntent.setType("video/*");
                mediaCaptureIntent = createVideoCaptureIntent();
                break;
            case R.string.sendAudio:
                mainIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                // Audio sets no path field and no MIME type on the picker.
                mediaCaptureIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                break;
        }

        List<ResolveInfo> resInfo;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On API 23 and later, MATCH_ALL lists every matching activity instead of the filtered
            // default set.
            resInfo = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        } else {
            resInfo = packageManager.queryIntentActivities(mainIntent, 0);
        }

        List<Intent> intentList = new ArrayList<>();
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Copying mainIntent and pinning the component makes each app a separate, explicit
            // entry in the chooser.
            Intent intent = new Intent(mainIntent);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            intent.setPackage(packageName);
            intentList.add(intent);
        }

        intentList.addAll(extras);
        if (!photoPicker) intentList.add(mediaCaptureIntent);

        // The first intent becomes the chooser target, and the rest are shown as extra entries.
        // For sendPicture with two gallery apps and no extras, the list is gallery A, gallery B,
        // capture, so A is the target and B and the camera go into EXTRA_INITIAL_INTENTS.
        Intent chooser = Intent.createChooser(intentList.remove(0), context.getString(chooserTitle));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[intentList.size()]));

        return chooser;
    }
}

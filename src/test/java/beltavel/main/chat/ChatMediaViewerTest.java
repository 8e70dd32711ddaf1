/*
 * Robolectric tests drive the chat media viewer, the two no-UI savers and the default-wallpaper
 * activity against files written into the app cache. Helpers write a small PNG and a zero-filled
 * 20000-byte clip, build the viewer from an intent whose "url" extra names the opened item and
 * whose "array" extra lists every page, and count what was stored under the public Pictures
 * folder. Saves finish off the main thread, so the tests poll with AppServer.await for a toast or
 * a started activity before asserting.
 */
package beltavel.main.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import api.AppServer;
import beltavel.main.R;
import beltavel.main.alerts.AlertReproduceVideo;
import uk.co.senab.photoview.PhotoView;

/** The chat's media viewer and the no-UI savers, on local files. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaViewerTest {
    /**
     * Every helper writes into this context's cache directory, and each test builds its activities
     * from this context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Granting both permissions through the shadow application is what lets the permission-gated
     * save paths reach the actual copy.
     */
    private final String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A real 8x8 PNG is written so that it can be decoded and shown as an image page. The file
     * name is fixed, so each call overwrites the same file.
     */
    private String image() throws Exception {
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The clip is never decoded, only copied, so zero bytes are enough; its length of 20000 is
     * asserted on the copies to show the whole file was copied.
     */
    private String video() throws Exception {
        File file = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        return file.getPath();
    }

    /**
     * listFiles returns null when the folder does not exist yet, so null becomes an empty array
     * and a length of 0 means nothing has been saved.
     */
    private File[] saved(String folder) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * setup runs the activity through create, start and resume, so the pager and toolbar exist
     * when the viewer is returned.
     */
    private ChatMediaViewer viewer(String url, String... items) {
        Intent intent = new Intent(app, ChatMediaViewer.class).putExtra("url", url)
                .putStringArrayListExtra("array", new ArrayList<>(Arrays.asList(items)));
        return Robolectric.buildActivity(ChatMediaViewer.class, intent).setup().get();
    }

    /**
     * This returns the first pager child of the given type, or null if there is none. Only pages
     * the pager currently holds as child views are searched.
     */
    private <T extends View> T page(ViewPager pager, Class<T> type) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void viewerPagesTheMediaAndSavesTheImageOnceStorageIsGranted() throws Exception {
        String image = image();
        // The local image and a server-style clip path give two pages, and the url matches the
        // first item, so the pager opens at position 0.
        ChatMediaViewer viewer = viewer(image, image, "files/u/clip.mp4");
        ViewPager pager = viewer.findViewById(R.id.pager);
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        // Posted work is flushed first, so the menu item visibility read below is already settled.
        ShadowLooper.idleMainLooper();

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(toolbar.getMenu().findItem(R.id.save_image).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.save_video).isVisible());
        // the image page zooms, and a tap on it hides and shows the toolbar
        PhotoView photo = page(pager, PhotoView.class);
        photo.setScale(2f);
        assertEquals(2f, photo.getScale(), 0.01f);
        // The starting visibility is read rather than assumed, so the first tap must flip it and
        // the second must restore it, whichever way the toolbar starts.
        int shown = toolbar.getVisibility();
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, toolbar.getVisibility());
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertEquals(shown, toolbar.getVisibility());
        // media sent to the chat while the viewer is open join the pager
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getMediaItem").putExtra("item", "files/u/new.jpg"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getAdapter().getCount());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.save_image));
        // the permission prompt comes first; the save runs when it is granted
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the prompt alone stores nothing while the permission is still missing, so the
        // folder stays empty.
        assertEquals(0, saved("TalkFi Images").length);
        shadowOf(viewer.getApplication()).grantPermissions(storage);
        // Request code 1 with results of 0, which is PERMISSION_GRANTED, for both permissions is
        // the answer the viewer waits for before saving.
        viewer.onRequestPermissionsResult(1, storage, new int[]{0, 0});

        AppServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.savedImage), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved("TalkFi Images").length);

        // a picture gone from the device is not saved, and the user is told so
        new File(image).delete();
        // The old toast is cleared so the await below waits for the answer to this second save and
        // does not match the earlier one.
        ShadowToast.reset();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.save_image));
        AppServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.notSavedImage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedViewerTakesNoMoreMedia() throws Exception {
        String image = image();
        ActivityController<ChatMediaViewer> viewer = Robolectric.buildActivity(ChatMediaViewer.class, new Intent(app, ChatMediaViewer.class)
                .putExtra("url", image).putStringArrayListExtra("array", new ArrayList<>(Arrays.asList(image)))).setup();
        ViewPager pager = viewer.get().findViewById(R.id.pager);
        // The viewer is destroyed before the broadcast, and the page count staying at 1 shows that
        // it no longer takes new items.
        viewer.pause().stop().destroy();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getMediaItem").putExtra("item", "files/u/new.jpg"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void savedVideoCanBeOpenedFromTheOffer() throws Exception {
        // The permissions are granted before the viewer opens, so the save below runs with no
        // prompt step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        String video = video();
        ChatMediaViewer viewer = viewer(video, video);
        ViewPager pager = viewer.findViewById(R.id.pager);
        ShadowLooper.idleMainLooper();
        assertTrue(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.save_video).isVisible());
        // A video page is a ViewGroup rather than a PhotoView, which shows the page type follows
        // the item.
        assertTrue(page(pager, ViewGroup.class) != null);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.save_video));
        // The save copies the clip off the main thread and then starts the offer, so the test
        // polls until that start is recorded.
        AppServer.await(() -> shadowOf(viewer).peekNextStartedActivity() != null);

        Intent offer = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AlertReproduceVideo.class.getName(), offer.getComponent().getClassName());
        // The offer's url extra is the stored copy, and its length of 20000 shows every byte was
        // copied.
        File copy = new File(offer.getStringExtra("url"));
        assertEquals(20000, copy.length());
        AlertReproduceVideo alert = Robolectric.buildActivity(AlertReproduceVideo.class, offer).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(alert).getNextStartedActivity();
        assertEquals(ChatMediaViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(copy.getPath(), open.getStringExtra("url"));
        assertEquals(Arrays.asList(copy.getPath()), open.getStringArrayListExtra("array"));
    }

    @Test
    public void saversStoreTheMediaAndCloseAtOnce() throws Exception {
        String image = image();
        SaveImgChat img = Robolectric.buildActivity(SaveImgChat.class,
                new Intent(app, SaveImgChat.class).putExtra("urlImg", "file://" + image)).setup().get();
        // The saver finishes during setup, before its save completes, so the toast arrives later
        // and is awaited.
        assertTrue(img.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(img).getResultCode());
        AppServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.savedImage), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved("TalkFi Images").length);

        String video = video();
        SaveVidChat vid = Robolectric.buildActivity(SaveVidChat.class,
                new Intent(app, SaveVidChat.class).putExtra("urlVideo", video)).setup().get();
        assertTrue(vid.isFinishing());
        // The await checks for this exact text because the earlier savedImage toast would
        // otherwise already satisfy it.
        AppServer.await(() -> app.getString(R.string.savedVideo).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20000, saved("TalkFi Videos")[0].length());

        // media gone from the device are not saved, and the user is told so
        new File(image).delete();
        new File(video).delete();
        // Each failed save is awaited by its own notSaved message, and the folder counts staying
        // at 1 show nothing partial was written.
        Robolectric.buildActivity(SaveImgChat.class, new Intent(app, SaveImgChat.class).putExtra("urlImg", "file://" + image)).setup();
        AppServer.await(() -> app.getString(R.string.notSavedImage).equals(ShadowToast.getTextOfLatestToast()));
        Robolectric.buildActivity(SaveVidChat.class, new Intent(app, SaveVidChat.class).putExtra("urlVideo", video)).setup();
        AppServer.await(() -> app.getString(R.string.notSavedVideo).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, saved("TalkFi Images").length);
        assertEquals(1, saved("TalkFi Videos").length);
    }

    @Test
    public void defaultWallpaperAnswersAtOnce() {
        // The activity is built with no extras, yet it finishes at once with RESULT_OK and
        // "defaultWallpaper" as its result.
        DefaultWallpaper wallpaper = Robolectric.buildActivity(DefaultWallpaper.class).setup().get();

        assertTrue(wallpaper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wallpaper).getResultCode());
        assertEquals("defaultWallpaper", shadowOf(wallpaper).getResultIntent().getStringExtra("result"));
    }
}

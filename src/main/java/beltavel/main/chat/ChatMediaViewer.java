/*
 * Shows chat media in a swipeable pager: images in zoomable views and videos with playback
 * controls, with a menu to save the item in view to public storage. The initial list and start
 * position come from the "array" and "url" extras, and a local "getMediaItem" broadcast can append
 * items later. As pages change, the adapter's setPrimaryItem keeps currentIndex and mediaType up
 * to date, and the options menu and both save methods read those fields. Saves start through
 * AppUtils.runWithPermission, and a finished video download opens AlertReproduceVideo to offer
 * playback.
 */
package beltavel.main.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import beltavel.main.R;
import beltavel.main.alerts.AlertReproduceVideo;

import app.util.AppUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatMediaViewer extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Position of the page in view. It is set from the intent in onCreate and then in
     * setPrimaryItem, and is read by both save methods and by each video's prepared listener.
     */
    private int currentIndex = 0;
    /**
     * Each entry is a path or URL. An entry that exists as a local file is used directly,
     * otherwise AppUtils.buildSignedUrl turns it into a URL before loading or saving.
     */
    private ArrayList<String> mediaItems = new ArrayList<>();
    private Menu optionsMenu;
    private MediaPagerAdapter pagerAdapter;
    /**
     * Holds "image" or "video" once a page becomes primary. It starts empty, which
     * onPrepareOptionsMenu treats the same as video.
     */
    private String mediaType = "";
    private BroadcastReceiver mediaItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // New items are appended at the end, so existing positions and currentIndex keep
            // pointing at the same media.
            mediaItems.add(intent.getStringExtra("item"));
            // The adapter's count reads mediaItems.size(), so this notification lets the pager add
            // pages for the new entries.
            pagerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Loads the current image off the main thread, writes it as a timestamped file in an images
     * folder under Pictures, and has the media scanner index it. The result toast appears in
     * onPostExecute on the main thread, using the application context captured here.
     */
    private void saveImage() {
        final Context c = getApplicationContext();
        // Saves the item on the page currently shown, as tracked by setPrimaryItem().
        final String photoURL = AppUtils.fileExists(mediaItems.get(currentIndex)) ? "file://" + mediaItems.get(currentIndex) : AppUtils.buildSignedUrl(mediaItems.get(currentIndex));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The image is decoded at a bounded size and always re-encoded as JPEG at
                    // quality 90, so the name gets .jpg.
                    Bitmap bitmap = AppUtils.loadBitmapFromUrl(584, 700, photoURL);
                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File folder = new File(root + "/TalkFi Images");
                    // The mkdirs result is not checked. It is false when the folder already
                    // exists, and a folder that truly cannot be made surfaces as an exception from
                    // FileOutputStream below.
                    folder.mkdirs();
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss");
                    // The yyyyMMdd_HHmmss stamp puts the date before the time to the second, so
                    // file names sort in save order.
                    String photoName = sdf.format(date) + ".jpg";
                    File imgFile = new File(root + "/TalkFi Images", photoName);
                    FileOutputStream output = new FileOutputStream(imgFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    output.flush();
                    output.close();
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(imgFile));
                    // The scan broadcast makes the new file show up in gallery apps without
                    // waiting for a full media rescan.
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

    /**
     * Copies the current video, from a local file or a signed URL, into a timestamped file in a
     * videos folder under Pictures. A notification progress bar tracks the copy. When it succeeds,
     * the saved path is handed to AlertReproduceVideo so the user can open it.
     */
    private void saveVideo() {
        final Context c = getApplicationContext();
        final String url = AppUtils.fileExists(mediaItems.get(currentIndex)) ? mediaItems.get(currentIndex) : AppUtils.buildSignedUrl(mediaItems.get(currentIndex));
        final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "low priority");
        mBuilder.setContentTitle(c.getString(R.string.videoDownload))
                .setContentText(c.getString(R.string.dowloading))
                .setSmallIcon(R.drawable.ic_stat_default);
        Toast.makeText(c, c.getString(R.string.dowloading), Toast.LENGTH_LONG).show();
        new AsyncTask<Void, Integer, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    URL urln;
                    File f = new File(url);
                    if (f.isFile())
                        urln = new URL("file://" + url);
                    else
                        urln = new URL(url);
                    URLConnection ucon = urln.openConnection();
                    int fileLength = ucon.getContentLength();
                    // The saved file keeps the source's extension; a URL ending in clip.mp4, for
                    // example, yields mp4.
                    String myExt = MimeTypeMap.getFileExtensionFromUrl(urln.toString());
                    ucon.setReadTimeout(8000);
                    ucon.setConnectTimeout(30000);
                    InputStream is = ucon.getInputStream();
                    // The buffered stream and the copy buffer below both use 5 KB, so each read
                    // fills at most one chunk.
                    BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File folder = new File(root + "/TalkFi Videos");
                    folder.mkdirs();
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss");
                    String fileName = sdf.format(date) + "." + myExt;
                    File videoFile = new File(root + "/TalkFi Videos", fileName);
                    FileOutputStream outStream = new FileOutputStream(videoFile);
                    byte[] data = new byte[1024 * 5];
                    int current = 0;
                    // The start time, cast to int, becomes this download's notification id and is
                    // sent with every progress value, so onProgressUpdate updates the same
                    // notification each time.
                    int idNotify = (int) System.currentTimeMillis();
                    int total = 0;
                    int progressOld = 0;
                    int progress = progressOld;
                    while ((current = inStream.read(data)) != -1) {
                        total += current;
                        // Whole percent of bytes read. For example, 2,560,000 of 10,240,000 bytes
                        // gives 0.25 * 100 = 25.
                        progress = (int) (((float) total / fileLength) * 100);
                        // Progress is posted only when the whole percent changes. That gives about
                        // one notification update per percent instead of one per 5 KB chunk.
                        if (progressOld != progress)
                            publishProgress(progressOld, idNotify);
                        progressOld = progress;
                        outStream.write(data, 0, current);
                    }
                    // The last step is posted too, so the notification always reaches 99 and goes.
                    publishProgress(99, idNotify);
                    outStream.flush();
                    outStream.close();
                    inStream.close();
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(videoFile));
                    c.sendBroadcast(mediaScanIntent);
                    return videoFile;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File result) {
                // A failed download returns null: the user is told, and no prompt appears.
                if (result == null) {
                    Toast.makeText(c, c.getString(R.string.notSavedVideo), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Passes the saved file's path to AlertReproduceVideo, which asks whether to
                    // open it now.
                    Intent intent2App = new Intent(ChatMediaViewer.this, AlertReproduceVideo.class);
                    intent2App.putExtra("url", result.getPath());
                    startActivity(intent2App);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // This runs on the main thread. values[0] is the percent for a 0 to 100 bar and
                // values[1] is the notification id chosen in doInBackground.
                mBuilder.setProgress(100, values[0], false);
                mNotifyManager.notify(values[1], mBuilder.build());
                if (values[0] == 99) {
                    mNotifyManager.cancel(values[1]);
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Runs the save that waited for the storage permission (request code 1) once granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.runPendingAction(grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_chat);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Without extras the list starts empty and currentIndex stays 0.
        if (getIntent().getExtras() != null) {
            mediaItems.addAll(getIntent().getStringArrayListExtra("array"));
            // The start page is the position of the "url" extra within "array", so both extras
            // must carry the same string to match.
            currentIndex = mediaItems.indexOf(getIntent().getExtras().getString("url"));
        }
        pagerAdapter = new MediaPagerAdapter(this);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The receiver is registered only after pagerAdapter exists, because onReceive calls
        // pagerAdapter.notifyDataSetChanged.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaItemReceiver, new IntentFilter("getMediaItem"));
        // The pager then reports the page in view through setPrimaryItem, which sets currentIndex
        // and mediaType from it.
        pager.setCurrentItem(currentIndex);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate, so no later "getMediaItem" broadcast
        // reaches this activity's list or adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaItemReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_viewer, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each save is wrapped in a Runnable so AppUtils.runWithPermission decides when it runs. A
        // save that waits for the permission answer is resumed from onRequestPermissionsResult
        // through runPendingAction.
        Runnable r = null;
        if (item.getItemId() == R.id.save_image) {
            r = new Runnable() {
                @Override
                public void run() {
                    saveImage();
                }
            };
        } else if (item.getItemId() == R.id.save_video) {
            r = new Runnable() {
                @Override
                public void run() {
                    saveVideo();
                }
            };
        } else if (item.getItemId() == android.R.id.home) {
            // Up in the toolbar closes the viewer instead of navigating to a parent screen.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        AppUtils.runWithPermission(this, r, false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mediaType is set in setPrimaryItem(), so the menu shows save image or save video to match the current
        // page.
        if (menu != null) {
            // Any other value, including the initial empty string, shows save video and hides save
            // image.
            if (mediaType.equals("image")) {
                menu.findItem(R.id.save_image).setVisible(true);
                menu.findItem(R.id.save_video).setVisible(false);
            } else {
                menu.findItem(R.id.save_image).setVisible(false);
                menu.findItem(R.id.save_video).setVisible(true);
            }
        }
        return true;
    }

    /**
     * Builds one page per entry of mediaItems: a zoomable PhotoView for image MIME types,
     * otherwise a LinearLayout holding a VideoView with its MediaController. Controllers and video
     * views are kept by position, so setPrimaryItem can pause the videos that are not in view and
     * show controls for the one that is.
     */
    public class MediaPagerAdapter extends PagerAdapter {

        private Context context;
        /**
         * Both maps are keyed by page position and filled only for video pages, in
         * instantiateItem.
         */
        private Map<Integer, MediaController> controllers = new HashMap<>();
        private Map<Integer, VideoView> videoViews = new HashMap<>();

        private MediaPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Only video pages are LinearLayouts, so only they have a controller entry.
            // setPrimaryItem walks controllers, so dropping the entry keeps it from touching the
            // destroyed page.
            if (object instanceof LinearLayout) {
                controllers.remove(position);
            }
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The MIME type decides the page kind, and anything whose type does not contain
            // "image" is built as a video page.
            if (AppUtils.getMimeType(mediaItems.get(position)).contains("image")) {
                final PhotoView imgDisplay = new PhotoView(context, null);
                imgDisplay.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        // Tapping an image toggles the toolbar, since image pages have no media
                        // controller to do that.
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
                imgDisplay.setBackgroundColor(getResources().getColor(R.color.black));
                imgDisplay.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String item = AppUtils.fileExists(mediaItems.get(position)) ? mediaItems.get(position) : AppUtils.buildSignedUrl(mediaItems.get(position));
                Glide
                        .with(context)
                        .load(item)
                        .into(imgDisplay);
                container.addView(imgDisplay);
                return imgDisplay;
            } else {
                final LinearLayout mediaLayout = new LinearLayout(context);
                mediaLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mediaLayout.setBackgroundColor(Color.BLACK);

                final VideoView viewVideo = new VideoView(context) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        // Returning false leaves the touch unconsumed, so it reaches mediaLayout's
                        // click listener, which toggles the controls.
                        performClick();
                        return false;
                    }

                    @Override
                    public boolean performClick() {
                        super.performClick();
                        return false;
                    }
                };

                viewVideo.setVideoURI(Uri.parse(AppUtils.fileExists(mediaItems.get(position)) ? mediaItems.get(position) : AppUtils.buildSignedUrl(mediaItems.get(position))));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                viewVideo.setLayoutParams(params);

                // The overrides tie the toolbar to the controls: hiding the controller hides the
                // toolbar, and both show variants reveal it.
                final MediaController mediaController = new MediaController(context) {
                    @Override
                    public void hide() {
                        toolbar.setVisibility(View.GONE);
                        super.hide();
                    }

                    @Override
                    public void show() {
                        toolbar.setVisibility(View.VISIBLE);
                        super.show();
                    }

                    @Override
                    public void show(int timeout) {
                        toolbar.setVisibility(View.VISIBLE);
                        super.show(timeout);
                    }
                };
                mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toolbar visibility serves as the record of whether the controls are
                        // showing when a tap toggles them.
                        if (toolbar.getVisibility() == View.VISIBLE)
                            mediaController.hide();
                        else
                            mediaController.show();
                    }
                });
                mediaController.setAnchorView(viewVideo);
                mediaController.setMediaPlayer(viewVideo);
                viewVideo.setMediaController(mediaController);
                mediaLayout.addView(viewVideo);
                // Recorded by position for setPrimaryItem, and removed for controllers in
                // destroyItem.
                controllers.put(position, mediaController);
                videoViews.put(position, viewVideo);
                container.addView(mediaLayout);
                // Pages the pager builds ahead of view start out paused, and playback begins only
                // from the prepared listener below.
                viewVideo.pause();
                viewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Only the page that is current when its video finishes preparing starts
                        // playing on its own. A page that prepared while off-screen stays paused,
                        // and setPrimaryItem only shows its controls.
                        if (currentIndex == position)
                            viewVideo.start();
                    }
                });
                return mediaLayout;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is returned as its own view, so an identity check is enough to match the
            // two.
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // After onCreate, this is the only place that writes currentIndex, and both save
            // methods depend on it.
            currentIndex = position;
            for (Map.Entry<Integer, MediaController> entry : controllers.entrySet()) {
                if (entry.getKey() != position) {
                    // Every other video page gets its controls hidden and its playback paused, so
                    // only the page in view can keep playing.
                    entry.getValue().hide();
                    videoViews.get(entry.getKey()).pause();
                } else {
                    // A timeout of 0 keeps the current page's controls visible until hide() is
                    // called.
                    entry.getValue().show(0);
                }
            }
            // The media type is kept even before the menu exists, so the first page's menu matches it.
            Log.e("ChatMediaViewer", AppUtils.getMimeType(mediaItems.get(position)));
            mediaType = AppUtils.getMimeType(mediaItems.get(position)).contains("image") ? "image" : "video";
            // invalidateOptionsMenu leads to onPrepareOptionsMenu, which reads mediaType to choose
            // between save image and save video.
            invalidateOptionsMenu();
            super.setPrimaryItem(container, position, object);
        }
    }
}

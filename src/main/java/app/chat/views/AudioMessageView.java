/*
 * Shows an audio message in a chat row and plays it through a MediaPlayer that a
 * PlaybackController drives via the PlayerControl methods below, most of which forward straight to
 * that player. bindView lays out the bubble for the message direction. It then either attaches the
 * controller at once, when an earlier player has finished preparing, or releases the old player,
 * creates a new one and starts asynchronous preparation. Once that preparation finishes,
 * onPrepared attaches the controller and sets prepared. The player, prepared flag, controller,
 * container and activity are shared across these calls, and player starts null, so bindView must
 * run before any control method.
 */
package app.chat.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.Message;

/**
 * Audio Message content view
 * */
public class AudioMessageView extends Message implements MediaPlayer.OnPreparedListener,
        PlaybackController.PlayerControl{

    /**
     * Either a path on the device or a remote reference; startPlayback chooses between the two
     * with AppUtils.fileExists.
     */
    public String url;
    /**
     * Null until the first bindView; replaced on each bind that finds prepared false.
     */
    private MediaPlayer player = null;
    /**
     * Set only by onPrepared and cleared by releasePlayer; bindView reads it to decide whether the
     * current player can be reused.
     */
    private boolean prepared = false;
    private PlaybackController controller;
    /**
     * The anchor for the controller, taken from the most recent bind.
     */
    FrameLayout container;
    private Activity activity;

    /**
     * Attaches playback controller to audio content view
     * */
    private void attachController(){
        // The controller calls back into this object through PlayerControl, so the player must
        // exist before this runs.
        controller.setMediaPlayer(this);
        controller.setAnchorView(container);

        // Called after the anchor is set, because show places the controller relative to that
        // view.
        controller.show();
    }

    /**
     * Sets the data source and prepares the player asynchronously
     * */
    private void startPlayback(){

        String dataUrl;

        if (AppUtils.fileExists(url)){
            dataUrl = "file://" + url;
        }else{
            dataUrl = AppUtils.buildSignedUrl(url);
        }

        try {
            // setDataSource must come before prepareAsync. If it throws IOException, the trace is
            // printed, prepared stays false, and the next bind starts over with a new player.
            player.setDataSource(activity, Uri.parse(dataUrl));

            // The listener is registered before prepareAsync so the prepared callback cannot be
            // missed.
            player.setOnPreparedListener(this);
            // Returns immediately; onPrepared runs later, once the player is ready.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds view
     * */

    public void bindView(Activity activity, FrameLayout container, TextView timeView, LinearLayout bubble, LinearLayout bubbleLayout,
                         LinearLayout footerLayout){

        this.container = container;
        this.activity = activity;

        // A new controller is made on each bind, tied to the activity passed in.
        controller = new PlaybackController(activity);

        // A player that was prepared earlier is reused; otherwise a fresh player is created and
        // preparation starts again, and one still preparing from an earlier bind is released.
        if (prepared){
            attachController();
        }else{
            releasePlayer();
            player = new MediaPlayer();
            startPlayback();
        }

        // Assigned in both branches and applied once after them.
        LinearLayout.LayoutParams footerParams;

        if (outgoing){
            bubble.setBackgroundResource(AppUtils.getChatBackgroundRes(activity));

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();

            bubbleLayoutParams.gravity = Gravity.RIGHT;

            bubble.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    bubbleLayout.getLayoutParams();

            // A value of 0 removes ALIGN_PARENT_LEFT, so the row never holds both parent-alignment
            // rules if it was aligned left before.
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            bubbleLayout.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) container.getLayoutParams();

            contentParams.gravity = Gravity.RIGHT;

            container.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.RIGHT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            // Margins are in pixels; outgoing rows get the wider gap on the right (30 against 11),
            // and incoming rows get the mirror image.
            footerParams.setMargins(11, 10, 30, 10);
        }else{

            // Only the two night-mode values set a background; any other value leaves the bubble's
            // current background in place.
            switch (AppUtils.getThemeMode(activity)){
                case Configuration.UI_MODE_NIGHT_NO:
                    bubble.setBackgroundResource(R.drawable.layer_list_chat_out);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    bubble.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                    break;
            }

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
            bubbleLayoutParams.gravity = Gravity.LEFT;

            bubble.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    bubbleLayout.getLayoutParams();

            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            bubbleLayout.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) container.getLayoutParams();

            contentParams.gravity = Gravity.LEFT;

            container.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.LEFT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            footerParams.setMargins(30, 10, 11, 10);
        }

        footerLayout.setLayoutParams(footerParams);

        // timestamp is inherited from Message.
        timeView.setText(timestamp);
    }

    /**
     * Releases the player; the next bind prepares a new one.
     */
    public void releasePlayer(){

        // The player is released only if one was created, but prepared is cleared either way so
        // the next bind builds a new player.
        if (player != null){
            try {
                player.release();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        prepared = false;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is always reported as 0 percent.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void toggleFullScreen() {

    }

    /**
     * The controller is told that pausing and seeking in both directions are always allowed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Attaching here instead of in bindView keeps the controller from acting on a player that
        // is still preparing.
        attachController();

        prepared = true;
    }
}

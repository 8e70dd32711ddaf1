package app.chat.views;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Inline playback controls (play/pause, seek bar, position/duration) drawn inside the anchor view
 * rather than in a popup, so they can live in a list row. The player is driven through
 * PlayerControl.
 */
public class PlaybackController extends LinearLayout {

    /**
     * The player the controller drives. The last four methods are only needed by some players.
     */
    public interface PlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        default void toggleFullScreen() {
        }

        default boolean isSeekable() {
            return true;
        }

        default void openProfileVideo() {
        }

        default boolean isLoading() {
            return false;
        }
    }

    private static final int UPDATE_INTERVAL_MS = 500;

    private PlayerControl player;
    private ViewGroup anchor;
    private final ImageButton playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final ImageButton fullScreenButton;
    private boolean dragging = false;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                updateProgress();
                if (player != null && player.isPlaying()) {
                    postDelayed(this, UPDATE_INTERVAL_MS);
                }
            } catch (IllegalStateException released) {
                // the player was released under the controls: stop following it
            }
        }
    };

    public PlaybackController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    int position = (int) ((long) player.getDuration() * progress / 1000);
                    player.seekTo(position);
                    timeText.setText(formatTime(position, player.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                show();
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        timeText = new TextView(context);
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Full screen: each player does the one it has (the profile video opens the viewer).
        fullScreenButton = new ImageButton(context);
        fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.toggleFullScreen();
                    player.openProfileVideo();
                }
            }
        });
        addView(fullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMediaPlayer(PlayerControl player) {
        this.player = player;
    }

    /**
     * Puts the controls inside the anchor, replacing whatever it held (a recycled row may still
     * show the controls of another message).
     */
    public void setAnchorView(ViewGroup anchor) {
        this.anchor = anchor;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor.removeAllViews();
        anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Refreshes the controls from the player and keeps them updating while it plays.
     */
    public void show() {
        if (player == null || anchor == null) {
            return;
        }
        setVisibility(VISIBLE);
        boolean loading = player.isLoading();
        playButton.setEnabled(!loading && (!player.isPlaying() || player.canPause()));
        seekBar.setEnabled(!loading && player.isSeekable()
                && (player.canSeekBackward() || player.canSeekForward()));
        updatePausePlay();
        removeCallbacks(progressUpdater);
        post(progressUpdater);
    }

    /**
     * To be called by the player when playback starts by itself, so the controls follow it.
     */
    public void notifyStarted() {
        show();
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            if (player.canPause()) {
                player.pause();
            }
        } else {
            player.start();
        }
        show();
    }

    private void updatePausePlay() {
        playButton.setImageResource(player.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            seekBar.setProgress((int) (1000L * position / duration));
        }
        seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
        timeText.setText(formatTime(position, duration));
        updatePausePlay();
    }

    private static String formatTime(int positionMs, int durationMs) {
        return DateUtils.formatElapsedTime(positionMs / 1000) + " / "
                + DateUtils.formatElapsedTime(Math.max(durationMs, 0) / 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }
}

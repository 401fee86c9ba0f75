/*
 * Drives the on-screen controls of a SimpleExoPlayer and listens to its events. setPlayer moves
 * the listener from the old player to the new one, and player events refresh the play/pause
 * buttons, the position and the speed label. While the player is playing and the view is attached,
 * updateProgress posts itself again every second, and detaching cancels the pending post. The seek
 * bar works in whole seconds. setPlayerEventsListener must be called before the top and side
 * buttons are tapped, because their click handlers call mListener directly.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.galridex.learn.reader.R;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The controls over the video: back, title, speed, quality and captions at the top; previous,
 * play/pause and next in the middle; position, seek bar, duration and full screen at the bottom.
 * Play, pause and seeking act on the player; the other buttons go to the screen's listener.
 */
public class PlayerControlView extends FrameLayout implements Player.EventListener {

    /**
     * Milliseconds between position refreshes while the player is playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;

    private final TextView mTitleView;
    private final TextView mSpeedView;
    private final TextView mPositionView;
    private final TextView mDurationView;
    private final View mQualityButton;
    private final View mCaptionsButton;
    private final View mFullScreenButton;
    private final View mPlayButton;
    private final View mPauseButton;
    private final SeekBar mSeekBar;
    /**
     * Kept as one instance, so removeCallbacks can find and cancel the pending post.
     */
    private final Runnable mUpdateProgress = this::updateProgress;
    private SimpleExoPlayer mPlayer;
    private PlayerEventsListener mListener;
    /**
     * True while the user drags the seek bar. It stops updateProgress from moving the thumb and
     * the position text under the finger.
     */
    private boolean mSeeking;

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.player_control_view, this);
        mTitleView = findViewById(R.id.exo_title);
        mSpeedView = findViewById(R.id.exo_speed);
        mPositionView = findViewById(R.id.exo_position);
        mDurationView = findViewById(R.id.exo_duration);
        mQualityButton = findViewById(R.id.exo_quality);
        mCaptionsButton = findViewById(R.id.exo_captions);
        mFullScreenButton = findViewById(R.id.exo_fullscreen);
        mPlayButton = findViewById(R.id.exo_play);
        mPauseButton = findViewById(R.id.exo_pause);
        mSeekBar = findViewById(R.id.exo_progress);

        findViewById(R.id.exo_back).setOnClickListener(view -> mListener.onBackButtonClick());
        findViewById(R.id.exo_prev).setOnClickListener(view -> mListener.previous());
        findViewById(R.id.exo_next).setOnClickListener(view -> mListener.next());
        mSpeedView.setOnClickListener(view -> mListener.showVideoSpeedBottomSheet());
        mQualityButton.setOnClickListener(view -> mListener.showQualityBottomSheet());
        mCaptionsButton.setOnClickListener(view -> mListener.showCaptionsBottomSheet());
        mFullScreenButton.setOnClickListener(view -> mListener.changeOrientation());
        mPlayButton.setOnClickListener(view -> setPlaying(true));
        mPauseButton.setOnClickListener(view -> setPlaying(false));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is in seconds. The label follows the thumb during the drag, but the
                    // player only seeks on release.
                    mPositionView.setText(formatTime(progress * 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                if (mPlayer != null) {
                    // Example: progress 75 seeks to 75000 ms.
                    mPlayer.seekTo(seekBar.getProgress() * 1000L);
                }
            }
        });
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Removing the listener keeps the old player's events from reaching this view after the
        // switch.
        if (mPlayer != null) {
            mPlayer.removeListener(this);
        }
        mPlayer = player;
        if (player != null) {
            player.addListener(this);
        }
        // Refreshes at once. With a null player, updateProgress only cancels the pending refresh.
        updatePlayPause();
        updateProgress();
    }

    /**
     * Quality is offered for streamed videos only, captions when the video has some and is
     * streamed.
     */
    public void setPlayerEventsListener(PlayerEventsListener listener, boolean isPortrait, boolean isOffline,
                                        boolean isLink, String title, boolean isAudio, boolean showCaptions) {
        mListener = listener;
        mTitleView.setText(title);
        showHideTitleView(isPortrait);
        // Quality shows only when the video is not offline, not a link and not audio. Captions
        // depend only on showCaptions and being online.
        mQualityButton.setVisibility(!isOffline && !isLink && !isAudio ? VISIBLE : GONE);
        mCaptionsButton.setVisibility(showCaptions && !isOffline ? VISIBLE : GONE);
    }

    /**
     * In portrait the screen shows the title under the video, so the controls show it only in
     * landscape.
     */
    public void showHideTitleView(boolean isPortrait) {
        mTitleView.setVisibility(isPortrait ? GONE : VISIBLE);
    }

    public void disableFullScreenButton() {
        mFullScreenButton.setVisibility(GONE);
    }

    /**
     * Play/pause keys of a keyboard or headset. Returns whether the key was used.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // The space bar is treated like the play/pause key. Any other key, or having no player,
        // leaves the event to the caller.
        if (mPlayer == null || (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode != KeyEvent.KEYCODE_SPACE
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            return false;
        }
        // Only DOWN changes playback, but UP also returns true, so both halves of the key press
        // are consumed. PLAY always plays, PAUSE always pauses, and PLAY_PAUSE or SPACE flips
        // getPlayWhenReady.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            setPlaying(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE && !mPlayer.getPlayWhenReady()));
        }
        return true;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updatePlayPause();
        updateProgress();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        updateProgress();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updateProgress();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Example: 1.5 shows "1.5x", 1.0 shows "1x" and 1.25 shows "1.25x". DecimalFormat built
        // this way uses the default locale's decimal separator.
        mSpeedView.setText(new DecimalFormat("0.##").format(playbackParameters.speed) + "x");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the periodic refresh, which posts only while the view is attached.
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mUpdateProgress);
    }

    private void setPlaying(boolean playing) {
        if (mPlayer == null) {
            return;
        }
        // Pressing play after playback has ended restarts from the beginning.
        if (playing && mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.setPlayWhenReady(playing);
    }

    private boolean isPlaying() {
        // Buffering with playWhenReady set counts as playing. Idle and ended do not.
        return mPlayer != null && mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() != Player.STATE_ENDED
                && mPlayer.getPlaybackState() != Player.STATE_IDLE;
    }

    private void updatePlayPause() {
        boolean playing = isPlaying();
        mPlayButton.setVisibility(playing ? GONE : VISIBLE);
        mPauseButton.setVisibility(playing ? VISIBLE : GONE);
    }

    // While the duration is unknown (a live stream) the seek bar is off.
    private void updateProgress() {
        // Cancelling first keeps at most one refresh pending, whatever triggered this call.
        removeCallbacks(mUpdateProgress);
        if (mPlayer == null) {
            return;
        }
        long duration = mPlayer.getDuration();
        boolean hasDuration = duration != C.TIME_UNSET;
        mSeekBar.setEnabled(hasDuration);
        // The max is the duration in whole seconds, with any fraction dropped.
        mSeekBar.setMax(hasDuration ? (int) (duration / 1000) : 0);
        mDurationView.setText(hasDuration ? formatTime(duration) : "--:--");
        if (!mSeeking) {
            long position = mPlayer.getCurrentPosition();
            mSeekBar.setProgress((int) (position / 1000));
            mPositionView.setText(formatTime(position));
        }
        // The refresh loop stops once the player pauses or ends. onPlayerStateChanged starts it
        // again.
        if (isPlaying() && isAttachedToWindow()) {
            postDelayed(mUpdateProgress, PROGRESS_UPDATE_INTERVAL_MS);
        }
    }

    /**
     * Fractions of a second are dropped. Example: 3725000 ms gives "1:02:05", and 65000 ms gives
     * "01:05".
     */
    private static String formatTime(long timeMs) {
        long seconds = timeMs / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public interface PlayerEventsListener {
        void next();

        void previous();

        void changeOrientation();

        void showVideoSpeedBottomSheet();

        void showQualityBottomSheet();

        void showCaptionsBottomSheet();

        void onBackButtonClick();
    }
}

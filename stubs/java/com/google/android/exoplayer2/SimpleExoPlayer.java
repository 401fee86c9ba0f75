package com.google.android.exoplayer2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (the ExoPlayer library is not served): a plain player
 * that decodes nothing. On prepare it has the media source read what it tells of the media (its
 * duration and tracks) off the main thread, lets the track selector choose among the tracks, and
 * then is ready. While it plays, its position moves with the clock at its playback speed, and it
 * ends at the media's duration. Listeners are called on the thread that made the player.
 */
public class SimpleExoPlayer implements Player, DefaultTrackSelector.InvalidationListener {

    private final Handler mHandler = new Handler();
    private final DefaultTrackSelector mTrackSelector;
    private final CopyOnWriteArraySet<Player.EventListener> mListeners = new CopyOnWriteArraySet<>();
    private final Runnable mEndOfMedia = () -> setState(STATE_ENDED);

    private volatile int mState = STATE_IDLE;
    private volatile boolean mPlayWhenReady;
    private volatile PlaybackParameters mPlaybackParameters = PlaybackParameters.DEFAULT;
    private volatile long mPositionMs;
    private volatile long mPositionRealtimeMs;
    private volatile long mDurationMs = C.TIME_UNSET;
    private int mWindowIndex;
    private TrackGroupArray mTrackGroups = TrackGroupArray.EMPTY;
    private ExoPlaybackException mPlaybackError;
    // Counts prepare, stop and release calls, so that a source read for an earlier call is dropped.
    private int mGeneration;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        mTrackSelector = trackSelector;
        trackSelector.init(this);
    }

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The stand-in has no renderers, so its debug listeners and outputs get no events.
     */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setMetadataOutput(MetadataOutput output) {
    }

    public void addTextOutput(TextRenderer.Output output) {
    }

    /**
     * resetState is ignored: duration and tracks are cleared on every call, while ExoPlayer keeps
     * the old timeline and manifest when it is false.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int generation = ++mGeneration;
        if (resetPosition) {
            mWindowIndex = 0;
            mPositionMs = 0;
        }
        mPlaybackError = null;
        mDurationMs = C.TIME_UNSET;
        mTrackGroups = TrackGroupArray.EMPTY;
        setState(STATE_BUFFERING);
        for (Player.EventListener listener : mListeners) {
            // ExoPlayer also reports loading while it buffers media; this stub reports it only
            // while the source is read.
            listener.onLoadingChanged(true);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Timeline timeline = mediaSource.prepareSource();
                mHandler.post(() -> onSourcePrepared(generation, timeline, mediaSource.getTrackGroups(), null));
            } catch (IOException e) {
                mHandler.post(() -> onSourcePrepared(generation, null, null, e));
            }
        });
    }

    private void onSourcePrepared(int generation, Timeline timeline, TrackGroupArray trackGroups, IOException error) {
        if (generation != mGeneration) {
            return;
        }
        for (Player.EventListener listener : mListeners) {
            listener.onLoadingChanged(false);
        }
        if (error != null) {
            mPlaybackError = ExoPlaybackException.createForSource(error);
            setState(STATE_IDLE);
            for (Player.EventListener listener : mListeners) {
                listener.onPlayerError(mPlaybackError);
            }
            return;
        }
        mDurationMs = timeline.durationMs;
        mTrackGroups = trackGroups;
        if (mDurationMs != C.TIME_UNSET && mPositionMs > mDurationMs) {
            mPositionMs = mDurationMs;
        }
        for (Player.EventListener listener : mListeners) {
            listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
        }
        selectTracks();
        setState(mPositionMs == mDurationMs ? STATE_ENDED : STATE_READY);
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        if (mState == STATE_READY || mState == STATE_ENDED) {
            selectTracks();
        }
    }

    private void selectTracks() {
        TrackSelectionArray selections = mTrackSelector.selectTracks(mTrackGroups);
        for (Player.EventListener listener : mListeners) {
            listener.onTracksChanged(mTrackGroups, selections);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        mPlayWhenReady = playWhenReady;
        scheduleEndOfMedia();
        for (Player.EventListener listener : mListeners) {
            listener.onPlayerStateChanged(playWhenReady, mState);
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mState;
    }

    public void seekTo(long positionMs) {
        seekTo(mWindowIndex, positionMs);
    }

    /**
     * C.TIME_UNSET seeks to the start. A position past a known duration is taken as the end.
     */
    public void seekTo(int windowIndex, long positionMs) {
        // ExoPlayer throws IllegalSeekPositionException for a window index outside the timeline
        // and takes C.TIME_UNSET as the window's default position; here any index is stored and
        // TIME_UNSET means 0.
        mWindowIndex = windowIndex;
        long position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        mPositionMs = mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
        mPositionRealtimeMs = SystemClock.elapsedRealtime();
        for (Player.EventListener listener : mListeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        // ExoPlayer buffers after a seek and calls onSeekProcessed once its playback thread has
        // handled it; here the state stays ready and both callbacks run at once.
        if (mState == STATE_ENDED && mPositionMs < mDurationMs) {
            setState(STATE_READY);
        } else if (mState == STATE_READY && mPositionMs == mDurationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEndOfMedia();
        }
        for (Player.EventListener listener : mListeners) {
            listener.onSeekProcessed();
        }
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        holdPosition();
        // Pitch is never applied; only speed scales the clock, while ExoPlayer also shifts the
        // audio pitch.
        mPlaybackParameters = playbackParameters != null ? playbackParameters : PlaybackParameters.DEFAULT;
        scheduleEndOfMedia();
        for (Player.EventListener listener : mListeners) {
            listener.onPlaybackParametersChanged(mPlaybackParameters);
        }
    }

    public long getCurrentPosition() {
        if (mState != STATE_READY || !mPlayWhenReady) {
            return mPositionMs;
        }
        long position = mPositionMs
                + (long) ((SystemClock.elapsedRealtime() - mPositionRealtimeMs) * mPlaybackParameters.speed);
        return mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return mDurationMs;
    }

    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return mTrackGroups;
    }

    public ExoPlaybackException getPlaybackError() {
        return mPlaybackError;
    }

    public void stop() {
        mGeneration++;
        if (mState != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public void release() {
        mGeneration++;
        holdPosition();
        mState = STATE_IDLE;
        mListeners.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void setState(int state) {
        holdPosition();
        mState = state;
        scheduleEndOfMedia();
        for (Player.EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    // Fixes the position that the clock has reached, before the state, the speed or play/pause changes.
    private void holdPosition() {
        mPositionMs = getCurrentPosition();
        mPositionRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEndOfMedia() {
        mHandler.removeCallbacks(mEndOfMedia);
        if (mState == STATE_READY && mPlayWhenReady && mDurationMs != C.TIME_UNSET) {
            mHandler.postDelayed(mEndOfMedia, (long) ((mDurationMs - mPositionMs) / mPlaybackParameters.speed));
        }
    }
}

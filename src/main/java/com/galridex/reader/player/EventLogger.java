/*
 * Turns player callbacks into one-line log messages, each stamped with the seconds since
 * construction, so a log reads as a timeline of one playback. Routine events go through log at
 * debug level, while player and load failures go straight to the error level with the same
 * timestamp. Track logging reads the selector handed to the constructor. The logger must therefore
 * be built with the selector the player uses, or the tracks it lists will not match what plays.
 */
package com.galridex.reader.player;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.galridex.reader.utility.GalridexLogger;

import java.io.IOException;

/**
 * Logs what the video player does: its states, seeks, speed, timeline, the tracks of each renderer
 * with the selected ones, and its load and playback errors. Times are in seconds since the logger
 * was made.
 */
public class EventLogger implements Player.EventListener, AudioRendererEventListener, VideoRendererEventListener,
        MetadataOutput, MediaSourceEventListener, DefaultDrmSessionManager.EventListener {

    private static final String TAG = "EventLogger";

    private final MappingTrackSelector mTrackSelector;
    /**
     * Captured once when the logger is built. elapsedRealtime keeps counting through deep sleep
     * and is not moved by wall-clock changes, so the offsets only grow.
     */
    private final long mStartTimeMs = SystemClock.elapsedRealtime();

    public EventLogger(MappingTrackSelector trackSelector) {
        mTrackSelector = trackSelector;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        log("loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        log("state [" + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        log("positionDiscontinuity [" + reason + "]");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        log("playbackParameters [speed=" + playbackParameters.speed + ", pitch=" + playbackParameters.pitch + "]");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // An unknown duration prints "?"; otherwise milliseconds become seconds, so 90500 gives
        // 90.5.
        log("timelineChanged [duration=" + (timeline.durationMs == C.TIME_UNSET ? "?" : timeline.durationMs / 1000f) + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Only the cause is logged, not the exception's own message.
        GalridexLogger.error(TAG, "playerFailed [" + getSessionTimeString() + ", " + e.getCause() + "]");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        // No mapping exists before the selector has run, so nothing is logged then.
        if (mappedTrackInfo == null) {
            return;
        }
        // Every track of every group of every renderer is logged, whether or not it was selected.
        for (int renderer = 0; renderer < mappedTrackInfo.length; renderer++) {
            TrackGroupArray rendererGroups = mappedTrackInfo.getTrackGroups(renderer);
            for (int group = 0; group < rendererGroups.length; group++) {
                for (int track = 0; track < rendererGroups.get(group).length; track++) {
                    log("tracks renderer " + renderer + " group " + group + ": " + rendererGroups.get(group).getFormat(track));
                }
            }
        }
        // Selections are indexed by renderer; a null entry means that renderer has nothing
        // selected and is skipped.
        for (int i = 0; i < trackSelections.length; i++) {
            if (trackSelections.get(i) != null) {
                log("tracks selected " + i + ": " + trackSelections.get(i).getSelectedFormat());
            }
        }
    }

    @Override
    public void onLoadError(IOException error) {
        GalridexLogger.error(TAG, "loadError [" + getSessionTimeString() + ", " + error + "]");
    }

    private void log(String message) {
        GalridexLogger.debug(TAG, message + " [" + getSessionTimeString() + "]");
    }

    private String getSessionTimeString() {
        // Float division keeps fractions: 2500 ms after construction gives "2.5".
        return String.valueOf((SystemClock.elapsedRealtime() - mStartTimeMs) / 1000f);
    }

    private static String getStateString(int state) {
        // Single letters keep the state log short; any unknown value prints "?".
        switch (state) {
            case Player.STATE_BUFFERING:
                return "B";
            case Player.STATE_ENDED:
                return "E";
            case Player.STATE_IDLE:
                return "I";
            case Player.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }
}

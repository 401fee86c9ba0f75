/*
 * A container for the video area, the captions, an overlay frame and a PlayerControlView. The
 * player, listener, title and full-screen calls are passed straight to the control view, so the
 * screen only has to work with this view. Key events go first to the control view's media key
 * handling and then to normal dispatch.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.galridex.learn.reader.R;

/**
 * The video player's view: the video area, the captions, a frame for overlays such as ads, and the
 * controls (PlayerControlView), which a tap on the video shows or hides. The player in use (the
 * stand-in for ExoPlayer, see the README) renders no picture, so the video area stays black.
 */
public class SimpleExoPlayerView2 extends FrameLayout {

    private final PlayerControlView mControlView;
    private final SubtitleView mSubtitleView;
    private final FrameLayout mOverlayFrameLayout;

    public SimpleExoPlayerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.simple_exo_player_view2, this);
        mControlView = findViewById(R.id.exo_controller);
        mSubtitleView = findViewById(R.id.subtitle);
        mOverlayFrameLayout = findViewById(R.id.exo_overlay);
        // A tap on the video switches the controls between VISIBLE and INVISIBLE rather than GONE,
        // so they keep their place in the layout.
        findViewById(R.id.exo_content_frame).setOnClickListener(view ->
                mControlView.setVisibility(mControlView.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE));
    }

    public void setPlayer(SimpleExoPlayer player) {
        mControlView.setPlayer(player);
    }

    public void setPlayerEventsListener(PlayerControlView.PlayerEventsListener listener, boolean isPortrait,
                                        boolean isOffline, boolean isLink, String title, boolean isAudio,
                                        boolean showCaptions) {
        mControlView.setPlayerEventsListener(listener, isPortrait, isOffline, isLink, title, isAudio, showCaptions);
    }

    public void showHideTitleView(boolean isPortrait) {
        mControlView.showHideTitleView(isPortrait);
    }

    public void disableFullScreenButton() {
        mControlView.disableFullScreenButton();
    }

    /**
     * Shows the captions, or hides them when they are turned off.
     */
    public void disableCaptionsView(boolean showCaptions) {
        // True shows the captions. False removes them from the layout.
        mSubtitleView.setVisibility(showCaptions ? VISIBLE : GONE);
    }

    /**
     * Callers add their own views to this frame, which lies inside this view's layout.
     */
    public FrameLayout getOverlayFrameLayout() {
        return mOverlayFrameLayout;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If the control view uses a media key, normal key dispatch is skipped for that event.
        return mControlView.dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}

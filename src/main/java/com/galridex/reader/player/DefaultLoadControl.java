package com.galridex.reader.player;

import com.google.android.exoplayer2.LoadControl;

/**
 * The buffering policy that the video player is built with. The player in use (the stand-in for
 * ExoPlayer, see the README) loads no media samples, so there is no buffering to control.
 */
public class DefaultLoadControl implements LoadControl {
}

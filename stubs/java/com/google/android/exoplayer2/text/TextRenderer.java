package com.google.android.exoplayer2.text;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2's TextRenderer (the ExoPlayer library is not served): only its output
 * interface. The stand-in player decodes no captions, so an output gets no cues.
 */
public final class TextRenderer {

    public interface Output {
        void onCues(List<Cue> cues);
    }

    /**
     * This stub cannot be instantiated; ExoPlayer's TextRenderer is a renderer built with an
     * output and a looper.
     */
    private TextRenderer() {
    }
}

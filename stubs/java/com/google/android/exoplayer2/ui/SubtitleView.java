package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2's SubtitleView (the ExoPlayer library is not served): shows the texts
 * of the current cues, one a line.
 */
public class SubtitleView extends TextView {

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plain text here; ExoPlayer's SubtitleView is a View that draws each cue with its own style
     * and position.
     */
    public void onCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(cue.text);
        }
        setText(text);
    }
}

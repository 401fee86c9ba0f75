package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/**
 * Stand-in for the PDF viewer library's OnTapListener (android-pdf-viewer is not served).
 */
public interface OnTapListener {

    /**
     * Returns whether the tap was handled.
     */
    boolean onTap(MotionEvent e);
}

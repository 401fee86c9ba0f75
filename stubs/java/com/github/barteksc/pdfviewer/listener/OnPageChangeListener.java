package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the PDF viewer library's OnPageChangeListener (android-pdf-viewer is not served).
 */
public interface OnPageChangeListener {

    /**
     * The page is 0-based.
     */
    void onPageChanged(int page, int pageCount);
}

package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

/**
 * Stand-in for the PDF viewer library's LinkHandler (android-pdf-viewer is not served). The
 * stand-in view renders no pages, so no link can be tapped.
 */
public interface LinkHandler {

    void handleLinkEvent(LinkTapEvent event);
}

package com.github.barteksc.pdfviewer.model;

/**
 * Stand-in for the PDF viewer library's LinkTapEvent (android-pdf-viewer is not served): a tapped
 * link, to a URI or to a page of the document.
 */
public interface LinkTapEvent {

    Link getLink();

    interface Link {

        String getUri();

        Integer getDestPageIdx();
    }
}

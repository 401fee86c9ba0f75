/*
 * Immutable value for one extracted stream; the format tag, height and url are set once in the
 * constructor and only read through getters.
 */
package com.galridex.reader.spextractor.model;

/**
 * One audio or video stream of a hosted video: its format tag, its height and its url.
 */
public class SPMedia {

    private final int itag;
    private final int height;
    private final String url;

    public SPMedia(int itag, int height, String url) {
        this.itag = itag;
        this.height = height;
        this.url = url;
    }

    public int getItag() {
        return itag;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }
}

package com.galridex.reader.spextractor.model;

/**
 * A subtitle track of an extracted video. The extractor here never reaches the video host, so it
 * has none to give.
 */
public class SPSubtitles {
}

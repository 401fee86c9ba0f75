package com.galridex.reader.spextractor2;

/**
 * Details of an extracted video. The extractor here never reaches the video host, so it has none
 * to give.
 */
public class VideoMeta {
}

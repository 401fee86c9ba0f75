/*
 * Holds shared string constants: the API root URL, course and validity type names, the store's
 * free label, a download status value and a pattern for finding hashtags in text.
 */
package com.galridex.reader.utility;

public class GalridexConstants {

    public static final String GALRIDEX_CONTEXT_URL_ROOT = "https://reader-servers.example/readerapi/";
    public static final String COURSE_TYPE_NORMAL = "normal";
    public static final String COURSE_TYPE_PACKAGE = "package";
    public static final String COURSE_TYPE_GAMIFIED = "gamified";
    public static final String COURSE_TYPE_SDCARD = "sdcard";
    public static final String STORE_FREE_LABEL = "Free";
    public static final String COURSE_VALIDITY_TYPE_DATE = "date";
    public static final String COURSE_VALIDITY_TYPE_DAYS = "days";
    public static final String COURSE_VALIDITY_TYPE_VIEWING_HOURS = "viewingHours";
    public static final String COURSE_VALIDITY_TYPE_DUAL = "date,viewingHours";
    public static final String COURSE_VALIDITY_TYPE_DUAL2 = "days,viewingHours";
    public static final String STATUS_DOWNLOADED = "downloaded";
    /**
     * Group 1 is the tag after "#", which needs at least two lowercase letters or digits and no
     * word character just before the "#". For example, " see #ab12 now" captures "ab12", while
     * "#abc.d" and "x#abc" do not match.
     */
    public static final String HASHTAG_REGEX = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/\'\\[\\]\\{\\}]|[?.,]*\\w)";
}

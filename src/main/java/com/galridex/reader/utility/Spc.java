/*
 * Holds string and number constants that other code shares, so the same keys and values are
 * spelled once: mostly upper-case key names, a set of download status words, quality and plan
 * values, status codes as text, a few lower-case names, and one interval in two units. Every
 * member is static and all but one are final; there are no methods and no instance state. A static
 * final String or int set from a literal is a compile-time constant, so Java copies its value into
 * each class that uses it, and a changed value takes effect only where those classes are
 * recompiled.
 */
package com.galridex.reader.utility;

/**
 * The class declares no constructor, so Java supplies a public no-argument one; only the static
 * fields carry meaning.
 */
public class Spc {


    public static final String PROGRESS = "PROGRESS";

    /**
     * The same interval as DEFAULT_TIME_UPDATE_INTERVAL, in milliseconds: 60 seconds times 1000
     * gives 60000. Change both together, or code reading one unit will disagree with code reading
     * the other.
     */
    public static final int DEFAULT_TIME_UPDATE_INTERVAL_MS = 60000;

    /**
     * Seconds, matching the millisecond field above: 60000 / 1000 = 60.
     */
    public static final int DEFAULT_TIME_UPDATE_INTERVAL = 60;
    public final static String IS_CART_READY = "IS_CART_READY";
    public final static String IS_CONTROLLED_FLOW = "IS_CONTROLLED_FLOW";


    /**
     * Lower-case names such as data, response and status sit beside upper-case ones like STATUS
     * and RESPONSE. Java string equality and map lookups are case-sensitive, so status and STATUS
     * are different keys and cannot stand in for each other.
     */
    public final static String data = "data";
    public final static String response = "response";
    public final static String status = "status";
    public final static String STATUS = "STATUS";
    public final static String PRODUCT_INFO = "PRODUCT_INFO";
    public final static String SHOW_PRODUCT_VARIANT_MESSAGE = "SHOW_PRODUCT_VARIANT_MESSAGE";

    public final static String IS_FROM_BLOG = "IS_FROM_BLOG";
    public final static String BLOG_ITEM_LIST = "BLOG_ITEM_LIST";
    public final static String BLOG_CATEGORIES_LIST = "BLOG_CATEGORIES_LIST";

    public final static String IS_ITEM_DOWNLOADED = "IS_ITEM_DOWNLOADED";

    public final static String BREAD_CRUM = "BREAD_CRUM";
    /**
     * NONE through QUEUED are plain status words with no enum behind them, so any string can be
     * stored where they are expected. Compare against them with equals: == on strings only matches
     * the same instance, which holds between literals but not for strings built at run time.
     */
    public final static String NONE = "NONE";
    public final static String PROCESSING = "PROCESSING";
    public final static String DELETED = "DELETED";
    public final static String CANCELLED = "CANCELLED";
    public final static String FAILED = "FAILED";
    public final static String DOWNLOADING = "DOWNLOADING";
    public final static String PAUSED = "PAUSED";
    public final static String REMOVED = "REMOVED";
    public final static String DOWNLOADED = "DOWNLOADED";
    public final static String QUEUED = "QUEUED";

    public final static String EMAIL_ID = "EMAIL_ID";
    public final static String PHONE_NUMBER = "PHONE_NUMBER";
    public final static String VIDEO_FILES = "VIDEO_FILES";
    public final static String URL = "URL";
    public final static String PATH = "PATH";
    public final static String SEEK_TO = "SEEK_TO";
    public final static String POST_ID = "POST_ID";
    public final static String KEY = "KEY";
    public final static String SECRET = "SECRET";
    public final static String VIDEO_ID = "VIDEO_ID";
    public final static String PROCESSING_ERROR = "PROCESSING_ERROR";

    public final static String ORG_CREDIT_LABEL = "ORG_CREDIT_LABEL";

    /**
     * QUALITY is an upper-case key name, while QUALITY_HIGH, QUALITY_MEDIUM and QUALITY_LOW hold
     * lower-case values; a match must use the case shown, so high matches but HIGH does not.
     */
    public final static String QUALITY = "QUALITY";
    public final static String QUALITY_HIGH = "high";
    public final static String QUALITY_MEDIUM = "medium";
    public final static String QUALITY_LOW = "low";

    public final static String CAPTIONS = "CAPTIONS";
    public final static String DOWNLOAD_URL = "DOWNLOAD_URL";
    public final static String USER_JSON = "USER_JSON";
    public final static String LOGOUT_URL = "LOGOUT_URL";
    public final static String QUALITY_URLS = "QUALITY_URLS";
    public final static String CAPTION = "CAPTION";
    public final static String ITEM_COUNT = "CURRENCY_SYMBOL";
    public final static String IS_LIVE = "IS_LIVE";
    public final static String IS_VIDEO = "IS_VIDEO";
    public final static String IS_MOBILE = "IS_MOBILE";
    public final static String TITLE = "TITLE";
    public final static String ACTION = "ACTION";
    public final static String ACTIVITY_DATA = "ACTIVITY_DATA";
    public final static String CURRENCY_SYMBOL = "CURRENCY_SYMBOL";
    public final static String COURSE_ID = "COURSE_ID";
    public final static String COURSE_TYPE = "COURSE_TYPE";
    public final static String COURSE_PROGRESS = "COURSE_PROGRESS";
    public final static String COURSE_TOC_ITEMS = "COURSE_TOC_ITEMS";
    public final static String ENABLE_NEXT_ITEM = "ENABLE_NEXT_ITEM";
    public final static String GO_TO_PAGE = "GO_TO_PAGE";
    public final static String CURRENT_ITEM_ID = "CURRENT_ITEM_ID";
    public final static String TIME_TAKEN_IN_SECS = "TIME_TAKEN_IN_SECS";
    public final static String POST_SUBMIT_MESSAGE = "POST_SUBMIT_MESSAGE";
    public final static String OPEN_ITEM = "OPEN_ITEM";
    public final static String INDEX = "INDEX";
    public final static String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    public final static String IS_SPROUT = "IS_SPROUT";
    public final static String PROMO_DISCOUNT = "PROMO_DISCOUNT";
    public final static String ITEMS_ADDED = "ITEMS_ADDED";
    public final static String IS_SAMPLE = "IS_SAMPLE";
    public final static String QUERY_DATA = "QUERY_DATA";
    /**
     * OUERY_DATA and QUERY_DATA are distinct strings, so a value stored under one is not found
     * under the other.
     */
    public final static String OUERY_DATA = "OUERY_DATA";
    public final static String SUB_TOTAL = "SUB_TOTAL";
    public final static String TOTAL_PAYABLE_AMOUNT = "TOTAL_PAYABLE_AMOUNT";
    public final static String IS_COMPLETED = "IS_COMPLETED";
    public final static String IS_COUPON_SUCCESS = "IS_COUPON_SUCCESS";
    public final static String PROMO_CODE = "PROMO_CODE";
    public final static String PROMO_CODE_ID = "PROMO_CODE_ID";
    public final static String POST_LIVE_MESSAGE = "POST_LIVE_MESSAGE";
    public final static String PRE_LIVE_MESSAGE = "PRE_LIVE_MESSAGE";
    public final static String FROM_COURSE_TAB = "FROM_COURSE_TAB";
    public final static String GO_TO_TAB = "GO_TO_TAB";
    public static final String GO_TO_SUB_TAB = "GO_TO_SUB_TAB";
    public final static String OPEN_COURSE_ITEM = "OPEN_COURSE_ITEM";
    public final static String OPEN_DISCUSSION = "OPEN_DISCUSSION";
    public final static String NAME = "NAME";
    public final static String FNAME = "FNAME";
    /**
     * message and MESSAGE further down differ only in case, so they name two separate keys.
     */
    public final static String message = "message";
    public final static String email = "email";
    public final static String userEmail = "userEmail";
    public final static String userId = "userId";
    public final static String password = "password";
    public final static String phone = "phone";
    public final static String authToken = "authToken";
    public final static String errorCode = "errorCode";
    public final static String PAYMENT_GATEWAY = "PAYMENT_GATEWAY";
    /**
     * true_string and false_string equal what String.valueOf(boolean) returns, and
     * Boolean.parseBoolean turns them back into true and false, so they round-trip with boolean
     * values.
     */
    public final static String true_string = "true";
    public final static String false_string = "false";
    public final static String mobile = "mobile";
    public final static String app = "app";
    public final static String androidOptions = "androidOptions";
    public final static String CHANNEL = "CHANNEL";
    public final static String empty_string = "";
    public final static String DESCRIPTION = "DESCRIPTION";

    public final static String login = "login";
    public final static String token = "token";
    public final static String _id = "_id";

    public final static String RESPCODE = "RESPCODE";
    public final static String PASS = "PASS";
    public final static String ERROR = "ERROR";
    public final static String ERROR_MESSAGE = "ERROR_MESSAGE";
    public final static String ERROR412 = "ERROR412";
    /**
     * The status_ constants hold numbers as text. They compare with string fields through equals,
     * and an int code must first be turned into text; for example, String.valueOf(404) gives
     * "404", which equals status_404.
     */
    public final static String status_400 = "400";
    public final static String status_404 = "404";
    public final static String status_403 = "403";
    public final static String status_409 = "409";
    public final static String status_500 = "500";
    public final static String status_200 = "200";
    public final static String status_123 = "123";
    public final static String osversion = "osversion";
    public final static String model = "model";


    public final static String deviceId = "deviceId";
    public final static String pubId = "pubId";
    public final static String orgId = "orgId";
    public final static String INCORRECT_COUNT = "INCORRECT_COUNT";
    public final static String CORRECT_COUNT = "CORRECT_COUNT";
    public final static String SKIPPED_COUNT = "SKIPPED_COUNT";
    public final static String ASSESSMENT_id = "ASSESSMENT_id";

    /**
     * The standard charset name, accepted by methods that take a charset by name, such as
     * String.getBytes(String) and URLEncoder.encode(String, String); it equals
     * StandardCharsets.UTF_8.name().
     */
    public final static String UTF8 = "UTF-8";
    public final static String no_internet = "no_internet";
    public final static String not_availabe = "not_availabe";
    public final static String conflict = "conflict";
    /**
     * restart is the only field here that is not final. It is therefore not a compile-time
     * constant: users read its current value at run time rather than a copied literal, and an
     * assignment anywhere is seen by every later reader.
     */
    public static String restart = "restart";
    public final static String no_data = "no_data";
    public final static String MESSAGE = "MESSAGE";

    public final static String ASSESSMENT_INSTRUCTION = "ASSESSMENT_INSTRUCTION";
    public final static String ASSESSMENT_TITLE = "ASSESSMENT_TITLE";
    public final static String ASSESSMENT_TYPE = "ASSESSMENT_TYPE";
    public final static String IS_COURSE = "IS_COURSE";
    public final static String ITEM_IDS = "ITEM_IDS";
    /**
     * IS_DOWNLOADED, IS_ITEM_DOWNLOADED and IS_COURSE_DOWNLOADED are three different keys; setting
     * one leaves the others unset.
     */
    public final static String IS_DOWNLOADED = "IS_DOWNLOADED";
    public final static String IS_SEARCH = "IS_SEARCH";
    public final static String SEARCH_QUERY = "SEARCH_QUERY";
    public final static String SORT_BY = "SORT_BY";
    public final static String SORT_DIR = "SORT_DIR";
    public final static String TOC_ITEMS = "TOC_ITEMS";
    public final static String DAYS = "DAYS";
    /**
     * RESPONSE and response above differ only in case and are separate keys.
     */
    public final static String RESPONSE = "RESPONSE";

    public final static String IS_WALLET = "IS_WALLET";
    public final static String PRE_SEARCH_QUERY = "PRE_SEARCH_QUERY";

    /**
     * auth_tocken_error and session_time_out hold whole sentences rather than key names, so any
     * test against them must match the exact words, spacing and case.
     */
    public final static String auth_tocken_error = "Auth token do not match";
    public final static String session_time_out = "Session time out";
    public final static String TAB_TITLE = "TAB_TITLE";
    public final static String FROM_TAB = "FROM_TAB";
    public final static String HAS_SUBJECTIVE_QUESTIONS = "HAS_SUBJECTIVE_QUESTIONS";
    public final static String SUB_TAB_TITLE = "SUB_TAB_TITLE";
    public final static String CHANNELID = "CHANNELID";


    public final static String MARKS_OBTAINED = "MARKS_OBTAINED";
    public final static String INSTANT_REPORT = "INSTANT_REPORT";
    public final static String IS_COURSE_DOWNLOADED = "IS_COURSE_DOWNLOADED";

    public final static String HOME_ITEMS_JSON = "HOME_ITEMS_JSON";
    public final static String TOTAL_MARKS = "TOTAL_MARKS";
    public final static String TOTAL_QUESTION = "TOTAL_QUESTION";
    /**
     * The name carries an IS_ prefix, but the stored text is SOLUTION_MODE. Code that writes or
     * reads this key as a literal must use SOLUTION_MODE; using the constant itself avoids the
     * mismatch.
     */
    public final static String IS_SOLUTION_MODE = "SOLUTION_MODE";
    public final static String IS_FIRST = "IS_FIRST";
    public static final String TOTAL_TIME_SPENT = "TOTAL_TIME_SPENT";
    public final static String CIRCLE_ID = "CIRCLE_ID";

    public final static String ITEM_DESCRIPTION = "ITEM_DESCRIPTION";
    public final static String IS_ZOOM = "IS_ZOOM";
    public final static String IS_ZOOM_NATIVE = "IS_ZOOM_NATIVE";
    public final static String SHOW_RECORDING = "SHOW_RECORDING";
    public final static String IS_FROM_COURSE = "IS_FROM_COURSE";

    public final static String CHAT_TOKEN = "CHAT_TOKEN";
    public final static String IS_LIVE_CHAT = "IS_LIVE_CHAT";

    public static final String BOOK_ENTITY_FLAG = "BOOK_ENTITY_FLAG";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String VALIDITY_TYPE = "VALIDITY_TYPE";
    /**
     * FREE_PLAN, ONE_TIME_PLAN and RECURRING_PLAN drop the _PLAN suffix in their values, so the
     * text to match is FREE, ONE_TIME or RECURRING.
     */
    public static final String FREE_PLAN = "FREE";
    public static final String ONE_TIME_PLAN = "ONE_TIME";
    public static final String RECURRING_PLAN = "RECURRING";
    public static final String ITEM_TITLE = "ITEM_TITLE";
    public static final String ITEM_TYPE = "ITEM_TYPE";
    public static final String ITEM_WEB_URL = "ITEM_WEB_URL";
    public static final String IS_ITEM_DOWNLOADABLE = "IS_ITEM_DOWNLOADABLE";
    public static final String IS_LINK = "IS_LINK";
    public static final String COURSE_PATH = "COURSE_PATH";
    public static final String ALLOW_WATER_MARK = "ALLOW_WATER_MARK";
    public static final String ALLOW_SUB = "ALLOW_SUB";
    public static final String ALLOW_DISCUSSION = "ALLOW_DISCUSSION";
    public static final String ALLOW_DOWNLOAD = "ALLOW_DOWNLOAD";
    public static final String IS_EXPIRING = "IS_EXPIRING";
    public static final String TIME_TO_LIVE = "TIME_TO_LIVE";
    public static final String DISCUSSION_TYPE = "DISCUSSION_TYPE";
    public static final String IS_FAV = "IS_FAV";
    /**
     * ITEMS_TITLE and ITEMS_TYPE differ from ITEM_TITLE and ITEM_TYPE by one letter and are
     * separate keys.
     */
    public static final String ITEMS_TITLE = "ITEMS_TITLE";
    public static final String ITEMS_TYPE = "ITEMS_TYPE";
    public static final String COURSE_CREDITS = "COURSE_CREDITS";

    public static final String ITEM = "ITEM";
    public static final String FILTER_LABEL = "FILTER_LABEL";
    public static final String IS_OFFLINE = "IS_OFFLINE";
    public static final String START_DATE = "START_DATE";
    public static final String COURSE_WEB_URL = "COURSE_WEB_URL";
    public static final String IS_STREAM_ENDED = "IS_STREAM_ENDED";
    public static final String RECORDING_ID = "RECORDING_ID";
    public static final String PRE_COURSE_PERCENTAGE = "PRE_COURSE_PERCENTAGE";
    public static final String POST_COURSE_PERCENTAGE = "POST_COURSE_PERCENTAGE";
    public static final String ORDER_ID = "ORDER_ID";
    public static final String IS_FROM_HOME = "IS_FROM_HOME";
    public static final String FEED_TYPE = "FEED_TYPE";
    public static final String DOWNLOAD_ID = "DOWNLOAD_ID";

    //Book
    public static final String BOOK_WEB_URL = "BOOK_WEB_URL";
    public static final String BOOK_TOC = "BOOK_TOC";
    public static final String BOOK_TITLE = "BOOK_TITLE";
    public static final String BOOK_DESCRIPTION = "BOOK_DESCRIPTION";
    public static final String BOOK_ID_EXIST = "BOOK_ID_EXIST";
    public static final String BOOK_DOWNLOAD_FLAG = "BOOK_DOWNLOAD_FLAG";

    public static final String SAMPLE_SECTIONS = "SAMPLE_SECTIONS";
    public static final String FROM_BOOKMARKS = "FROM_BOOKMARKS";
    public static final String LANGUAGE_KEY = "LANGUAGE_KEY";
    public static final String BOOK_TYPE = "BOOK_TYPE";
    public static final String IS_CERTIFICATE = "IS_CERTIFICATE";
    public static final String IS_LIVE_TEST = "IS_LIVE_TEST";
    /**
     * The value SHOW_RECORDING2 differs from both this field's name and the SHOW_RECORDING
     * constant, so the two recording flags are separate keys.
     */
    public static final String SHOW_RECORDING_IN_NATIVE_PLAYER = "SHOW_RECORDING2";
    /**
     * PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS and PUBLISH_DOWNLOAD_PROGRESS are distinct strings;
     * equals never matches one against the other, even though one contains the other's words.
     */
    public static final String PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";
    public static final String PUBLISH_DOWNLOAD_PROGRESS = "PUBLISH_DOWNLOAD_PROGRESS";
    public static final String IS_CERTIFICATE_ISSUED = "IS_CERTIFICATE_ISSUED";
    public static final String SHOW_DEFAULT_INSTRUCTIONS = "SHOW_DEFAULT_INSTRUCTIONS";
    public static final String VIMEO_ID = "VIMEO_ID";
    public static final String IS_VIMEO = "IS_VIMEO";
    public static final String IS_DISCUSSION = "IS_DISCUSSION";
    public static final String ITEM_LEVEL = "ITEM_LEVEL";

    public static final String IS_LOGOUT = "IS_LOGOUT";


    public static final String IS_BUTTON_CLICKED = "IS_BUTTON_CLICKED";
    public static final String ZOOM_PASSWORD = "ZOOM_PASSWORD";
    public static final String ZOOM_MEETING_ID = "ZOOM_MEETING_ID";

    public static final String IS_AUDIO = "IS_AUDIO";

    public static final String ITEM_LIST = "ITEM_LIST";

    public static final String ITEM_VRT_LIST = "ITEM_VRT_LIST";
    public static final String BOOKMARK_SUPPORT = "BOOKMARK_SUPPORT";
}

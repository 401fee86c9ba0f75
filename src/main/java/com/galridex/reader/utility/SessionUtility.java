/*
 * Single access point to the app's SharedPreferences for the signed-in user, the organisation
 * settings and offline course data. Simple values live under their own keys. Larger state is kept
 * as JSON text and changed the same way each time: read through readJsonObject or readJsonArray,
 * which fall back to empty on missing or bad text, change it in memory, then write the whole text
 * back with apply. Nothing here is synchronized, so each read-change-write assumes one writer at a
 * time. The organisation getters parse the stored organisation JSON on every call, so they return
 * defaults until saveOrgResponse has stored it.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session and the organisation settings, kept in SharedPreferences: login
 * credentials, the user and organisation JSON from the server, and the course data kept for
 * offline use.
 */
public class SessionUtility {

    private static final String PREF_NAME = "GalridexSession";
    /**
     * The string values, not the constant names, are what is stored on the device. Changing a
     * value orphans data already saved under the old key.
     */
    private static final String IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_NAME = "name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_AUTH_TOKEN = "session_auth_tocken";
    private static final String KEY_ORG_ID = "organisation_id";
    private static final String KEY_USER_JSON = "user_json";
    private static final String KEY_ORG_JSON = "org_json";
    private static final String KEY_SSO_TOKEN = "sso_token";
    private static final String KEY_INSTITUTE_PUB_ID = "institute_pub_id";
    private static final String KEY_FCM_TOKEN = "fcm_push_token";
    private static final String KEY_NOTIFICATION_COUNT = "notification_count";
    private static final String KEY_LAST_OPENED_TIME = "last_opened_time";
    private static final String KEY_PENDING_DOWNLOADS = "pending_downloads";
    private static final String KEY_BASE_PATH = "downloaded_books_base_path";
    private static final String KEY_SDCARD_BASE_PATH = "sdcard_books_base_path";
    private static final String KEY_DOWNLOADED_COURSES = "downloaded_courses_id_list";
    private static final String KEY_DOWNLOADED_VIDEOS = "downloaded_video_id_list";
    private static final String KEY_COURSE_DOWNLOAD_COUNT = "course_download_count_json";
    private static final String KEY_BOOK_DOWNLOAD_COUNT = "book_download_count_json";
    private static final String KEY_LAST_READ_LOCATION = "last_read_location_json";
    /**
     * Same key string DownloadUtils writes through setPrefValueByKey, so both classes read and
     * replace one shared entry.
     */
    private static final String KEY_LIVE_CLASS_DOWNLOADS = "live_class_download_json";
    private static final String KEY_DOWNLOAD_QUALITY = "default_download_quality";
    private static final String KEY_COURSE_REPORTS = "course_report_json_array";
    private static final String KEY_COURSE_ANALYTICS = "course_analytics_json";
    private static final String KEY_COURSE_VALIDITY = "course_validity_json";
    private static final String KEY_COURSE_SYNC_TIME = "course_sync_time";
    private static final String KEY_ARCHIVED_COURSES = "archived_courses_json";
    private static final String KEY_ARCHIVE_TOOLTIP = "archive_course_tooltip_shown";
    private static final String KEY_AFFILIATE_JSON = "affiliate_json";

    private static SessionUtility sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SessionUtility(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionUtility getInstance(Context context) {
        // The instance is rebuilt when the application context differs by identity. Any context
        // passed in is reduced to the application context, so an Activity is never held.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SessionUtility(context);
        }
        return sInstance;
    }

    public String getPrefValueByKey(String key) {
        // Returns "" for a missing key. SharedPreferences throws ClassCastException when the key
        // holds a non-string, such as the boolean under "is_logged_in".
        return mPrefs.getString(key, "");
    }

    public void setPrefValueByKey(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }

    // ---- login session ----

    public void createLoginSession(String email, String password, String phone, String name, String userId, String authToken) {
        // One editor commits all fields together. The organisation id key is not set here, and
        // getUserDetails reads it separately.
        mPrefs.edit()
                .putBoolean(IS_LOGGED_IN, true)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_PHONE, phone)
                .putString(KEY_NAME, name)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_AUTH_TOKEN, authToken)
                .apply();
    }

    public boolean isLoggedIn() {
        return mPrefs.getBoolean(IS_LOGGED_IN, false);
    }

    /**
     * The map's keys are the stored preference key strings, for example "session_auth_tocken". A
     * missing value maps to "".
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        user.put(KEY_EMAIL, mPrefs.getString(KEY_EMAIL, ""));
        user.put(KEY_PASSWORD, mPrefs.getString(KEY_PASSWORD, ""));
        user.put(KEY_PHONE, mPrefs.getString(KEY_PHONE, ""));
        user.put(KEY_NAME, mPrefs.getString(KEY_NAME, ""));
        user.put(KEY_USER_ID, mPrefs.getString(KEY_USER_ID, ""));
        user.put(KEY_AUTH_TOKEN, mPrefs.getString(KEY_AUTH_TOKEN, ""));
        user.put(KEY_ORG_ID, mPrefs.getString(KEY_ORG_ID, ""));
        return user;
    }

    /**
     * Keeps the email the user signs in with (prefixed with the org alias unless it is an
     * alternate login id).
     */
    public void saveEmailId2(String email) {
        mPrefs.edit().putString(KEY_EMAIL, email).apply();
    }

    /**
     * Clears the user's session and opens the login screen, which shows the message if there is
     * one. Organisation settings and device data stay.
     */
    public void logoutUser(String message) {
        // Removes only user-specific keys. The organisation JSON, FCM token, download lists,
        // course reports and archive lists stay on the device.
        mPrefs.edit()
                .putBoolean(IS_LOGGED_IN, false)
                .remove(KEY_EMAIL)
                .remove(KEY_PASSWORD)
                .remove(KEY_PHONE)
                .remove(KEY_NAME)
                .remove(KEY_USER_ID)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_USER_JSON)
                .remove(KEY_SSO_TOKEN)
                .remove(KEY_NOTIFICATION_COUNT)
                .remove(KEY_AFFILIATE_JSON)
                .apply();
        // Also clears the in-memory ids in ApplicationLevel, so code reading them sees no user
        // before the login screen opens.
        ApplicationLevel.getInstance().setUserId("");
        ApplicationLevel.getInstance().setSessionId("");

        Intent intent = new Intent(mContext, LoginScreenActivity.class);
        intent.putExtra("IS_LOGOUT", true);
        // A null or empty message adds no ERROR_MESSAGE extra.
        if (message != null && !message.isEmpty()) {
            intent.putExtra("ERROR_MESSAGE", message);
        }
        // NEW_TASK is required because mContext is the application context, not an Activity.
        // CLEAR_TASK empties the back stack so Back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    public String getSsoToken() {
        return mPrefs.getString(KEY_SSO_TOKEN, "");
    }

    public void saveSsoToken(String token) {
        mPrefs.edit().putString(KEY_SSO_TOKEN, token).apply();
    }

    public String getInstituteLoginPubId() {
        return mPrefs.getString(KEY_INSTITUTE_PUB_ID, "");
    }

    public void saveInstituteLoginPubId(String pubId) {
        mPrefs.edit().putString(KEY_INSTITUTE_PUB_ID, pubId).apply();
    }

    public String getFcmPushToken() {
        return mPrefs.getString(KEY_FCM_TOKEN, "");
    }

    public void saveFcmPushToken(String token) {
        mPrefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    public int getUserNotificationCount() {
        return mPrefs.getInt(KEY_NOTIFICATION_COUNT, 0);
    }

    public void incrementNotificationCount() {
        // Reads the stored count and writes it back plus one, starting from 0 when none is stored.
        mPrefs.edit().putInt(KEY_NOTIFICATION_COUNT, getUserNotificationCount() + 1).apply();
    }

    /**
     * Records now as the last time the app was opened. Returns false when the device clock is
     * behind the time recorded before, i.e. the clock was set back.
     */
    public boolean saveLastOpenedTime() {
        long now = System.currentTimeMillis();
        long last = mPrefs.getLong(KEY_LAST_OPENED_TIME, 0);
        // For example, with 1000 stored and a clock now at 900, this returns false and keeps 1000.
        // Every open returns false until the clock passes 1000. On first run the stored value is
        // 0, so it returns true.
        if (now < last) {
            return false;
        }
        mPrefs.edit().putLong(KEY_LAST_OPENED_TIME, now).apply();
        return true;
    }

    public boolean isPendingDownloads() {
        return mPrefs.getBoolean(KEY_PENDING_DOWNLOADS, false);
    }

    public void setIsPendingDownloads(boolean pending) {
        mPrefs.edit().putBoolean(KEY_PENDING_DOWNLOADS, pending).apply();
    }

    // ---- user JSON ----

    public void saveUserInPrefs(String userJson) {
        mPrefs.edit().putString(KEY_USER_JSON, userJson).apply();
    }

    public String getUser() {
        // Defaults to "{}" so that parsing an absent user gives an empty object, not an error.
        return mPrefs.getString(KEY_USER_JSON, "{}");
    }

    /**
     * Merges the given fields into the stored user JSON.
     */
    public void saveUserDataInPrefs(String userData) throws JSONException {
        // The merge is shallow. Merging {"name":"A"} into {"name":"B","email":"x"} gives
        // {"name":"A","email":"x"}, and a nested object is replaced whole. Invalid userData throws
        // before anything is saved.
        JSONObject user = readJsonObject(KEY_USER_JSON);
        JSONObject data = new JSONObject(userData);
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            user.put(key, data.get(key));
        }
        saveUserInPrefs(user.toString());
    }

    public String getUserInfoByStringKey(String key) {
        return readJsonObject(KEY_USER_JSON).optString(key, "");
    }

    public boolean getBooleanFromUserJson(String key) {
        return readJsonObject(KEY_USER_JSON).optBoolean(key, false);
    }

    public void updateUserInfoByKey(String key, Object value) {
        JSONObject user = readJsonObject(KEY_USER_JSON);
        try {
            // If put fails, the unchanged JSON is still written back, so a failure leaves the
            // stored user as it was.
            user.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveUserInPrefs(user.toString());
    }

    /**
     * Stores a newly verified email in the user JSON and the session, in the "alias-email" form
     * the server signs in with.
     */
    public void updateUserEmail(String email) {
        String aliasEmail = getOrgAlias() + "-" + email;
        updateUserInfoByKey("email", aliasEmail);
        mPrefs.edit().putString(KEY_EMAIL, aliasEmail).apply();
    }

    public String getUseremailWithoutAlias() {
        // Prefers the email in the user JSON and falls back to the session email when that is
        // empty.
        String email = getUserInfoByStringKey("email");
        if (email.isEmpty()) {
            email = mPrefs.getString(KEY_EMAIL, "");
        }
        String prefix = getOrgAlias() + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    public void updateProfilePicVersion() {
        // Adds one to the stored version, so a user JSON without the field goes from 0 to 1.
        updateUserInfoByKey("profilePicVersion", readJsonObject(KEY_USER_JSON).optInt("profilePicVersion", 0) + 1);
    }

    public void setAffiliateFlagForUser() {
        updateUserInfoByKey("isAffiliate", true);
    }

    public String getAffiliateJson() {
        return mPrefs.getString(KEY_AFFILIATE_JSON, "");
    }

    public void resetAffiliateJson() {
        mPrefs.edit().remove(KEY_AFFILIATE_JSON).apply();
    }

    // ---- organisation settings ----

    public void saveOrgResponse(String orgJson) {
        mPrefs.edit().putString(KEY_ORG_JSON, orgJson).apply();
    }

    public JSONObject getOrgResponseJson() {
        // Parses a new object on every call, so changes to the returned object are not saved.
        return readJsonObject(KEY_ORG_JSON);
    }

    public String getOrganization() {
        // Returns the raw stored text, "" when none. getOrgResponseJson instead gives an empty
        // object.
        return mPrefs.getString(KEY_ORG_JSON, "");
    }

    public String getOrgId() {
        // "_id" in the organisation JSON wins. The separately stored organisation id is used only
        // when the JSON lacks "_id".
        return getOrgResponseJson().optString("_id", mPrefs.getString(KEY_ORG_ID, ""));
    }

    public boolean getBooleanFromOrgByTag(String tag) {
        return getBooleanFromOrgByTag(tag, false);
    }

    public boolean getBooleanFromOrgByTag(String tag, boolean defaultValue) {
        return getOrgResponseJson().optBoolean(tag, defaultValue);
    }

    public String getOrganizationInfoByString(String key) {
        return getOrgResponseJson().optString(key, "");
    }

    public String getOrgSecondLevelObjectValueByKey(String objectKey, String key) {
        JSONObject object = getOrgResponseJson().optJSONObject(objectKey);
        // Returns "" both when the outer object is missing and when it lacks the key.
        return object == null ? "" : object.optString(key, "");
    }

    public String getOrgAlias() {
        return getOrganizationInfoByString("alias");
    }

    public String getOrgType() {
        return getOrganizationInfoByString("type");
    }

    /**
     * The org's web domain ("domainName" holds one name or a list, the first being the main one).
     */
    public String getOrgDomainName() {
        JSONObject org = getOrgResponseJson();
        JSONArray domains = org.optJSONArray("domainName");
        // When "domainName" is an array its first entry is used; when it is a string, optJSONArray
        // returns null and the string is used. An empty result falls back to the bundled
        // org_domain_name string.
        String domain = domains != null ? domains.optString(0, "") : org.optString("domainName", "");
        return domain.isEmpty() ? mContext.getString(R.string.org_domain_name) : domain;
    }

    public String getOrgCreditsAlias() {
        return getOrgSecondLevelObjectValueByKey("walletSettings", "creditsAlias");
    }

    public double getOrgGstRate() {
        // Returns 0 when "gstRate" is missing or not numeric.
        return getOrgResponseJson().optDouble("gstRate", 0);
    }

    public boolean isCoursePlatform() {
        return getBooleanFromOrgByTag("coursePlatform");
    }

    public boolean hasStoreCourses() {
        // The flags chain: coursePlatform implies hasStoreCourses, which in turn implies
        // hasCourseSupport.
        return getBooleanFromOrgByTag("storeCourses") || isCoursePlatform();
    }

    public boolean hasCourseSupport() {
        return hasStoreCourses() || getBooleanFromOrgByTag("library-courses");
    }

    public boolean isPublisherStore() {
        // True when any one of the four store flags is set.
        return getBooleanFromOrgByTag("storeEbooks") || getBooleanFromOrgByTag("storeVideos")
                || getBooleanFromOrgByTag("storeAssessments") || getBooleanFromOrgByTag("storePackages");
    }

    public boolean hasAboutUs() {
        return !getOrganizationInfoByString("aboutUs").isEmpty();
    }

    /**
     * True when the org has no page on the given social network ("fbPage", "instaPage",
     * "twitterPage"), so its link is left out.
     */
    public boolean isSmPage(String key) {
        return getOrgSecondLevelObjectValueByKey("footerOptions", key).isEmpty();
    }

    public boolean isReferralMarketing() {
        JSONObject settings = getOrgResponseJson().optJSONObject("referEarnSettings");
        // Both the "referEarnSettings" object and its "enabled" flag must be present and true.
        return settings != null && settings.optBoolean("enabled", false);
    }

    public boolean allowLearnerAsAffiliate() {
        JSONObject settings = getOrgResponseJson().optJSONObject("affiliateSettings");
        return settings != null && settings.optBoolean("allowLearnerAsAffiliate", false);
    }

    public String getCurrencyCode() {
        return getOrganizationInfoByString("currency");
    }

    public String getCurrencySymbol() {
        return Utility.getCurrencySymbol(getCurrencyCode());
    }

    public boolean isCountryCodeRequired() {
        return getBooleanFromOrgByTag("countryBasedPricing");
    }

    /**
     * The user's country (ISO code) from the profile, or from the device when the profile has
     * none.
     */
    public String getCountryCode() {
        String country = getUserInfoByStringKey("countryCode");
        return country.isEmpty() ? Utility.getDefaultCountryNameCode(mContext) : country;
    }

    public String getPaymentGateway() {
        // "coursePaymentGateway" takes precedence, then "paymentGateway", then "". The fallback is
        // looked up even when it is not needed.
        return getOrgResponseJson().optString("coursePaymentGateway", getOrganizationInfoByString("paymentGateway"));
    }

    /**
     * Translated strings of the given language, from the org settings; empty when the org has
     * none, so the bundled strings are used.
     */
    public Map<String, String> getLanguageData(String language) {
        // A new map is built on each call. Values go through optString, so numbers and booleans
        // become text.
        Map<String, String> data = new HashMap<>();
        JSONObject languages = getOrgResponseJson().optJSONObject("languageData");
        JSONObject strings = languages == null ? null : languages.optJSONObject(language);
        if (strings != null) {
            Iterator<String> keys = strings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, strings.optString(key));
            }
        }
        return data;
    }

    // ---- downloads ----

    public String getDownloadedBooksBasePath(String courseType) {
        // Only the exact string "sdcard" selects the second path. Any other type, including "" or
        // null, gets the main path.
        if ("sdcard".equals(courseType)) {
            return mPrefs.getString(KEY_SDCARD_BASE_PATH, "");
        }
        return mPrefs.getString(KEY_BASE_PATH, "");
    }

    public void setDownloadedBooksBasePath(String path, String courseType) {
        mPrefs.edit().putString("sdcard".equals(courseType) ? KEY_SDCARD_BASE_PATH : KEY_BASE_PATH, path).apply();
    }

    /**
     * Comma separated ids of the courses downloaded on this device.
     */
    public String getDownloadedCoursesIdList() {
        return mPrefs.getString(KEY_DOWNLOADED_COURSES, "");
    }

    public void updateCourseDownLoadList(String courseId) {
        // addToIdList skips ids already present, so the list never holds duplicates.
        addToIdList(KEY_DOWNLOADED_COURSES, courseId);
    }

    public void removeCourseFromDownloadedCourseList(String courseId) {
        removeFromIdList(KEY_DOWNLOADED_COURSES, courseId);
    }

    public void addDownloadedVideoIdList(String videoId) {
        addToIdList(KEY_DOWNLOADED_VIDEOS, videoId);
    }

    public void removeVideoFromDownloadedVideoIdList(String videoId) {
        removeFromIdList(KEY_DOWNLOADED_VIDEOS, videoId);
    }

    /**
     * Saves the server's list of downloaded courses: [{"courseId": id, "deviceIds": [ids]}].
     */
    public void saveCourseDownloadCountJson(String downloadedCourses) {
        mPrefs.edit().putString(KEY_COURSE_DOWNLOAD_COUNT, downloadedCourses).apply();
    }

    public void saveBookDownloadCountJson(String downloadedBooks) {
        mPrefs.edit().putString(KEY_BOOK_DOWNLOAD_COUNT, downloadedBooks).apply();
    }

    public int getCourseDownloadCountByCourseId(String courseId) {
        JSONArray devices = getDownloadDevices(KEY_COURSE_DOWNLOAD_COUNT, "courseId", courseId);
        // Returns 0 when the course has no entry or its entry has no "deviceIds".
        return devices == null ? 0 : devices.length();
    }

    public boolean isCourseDownloadableByDeviceId(String courseId, String deviceId) {
        JSONArray devices = getDownloadDevices(KEY_COURSE_DOWNLOAD_COUNT, "courseId", courseId);
        // False when the course has no entry, or this device id is not in its list.
        return devices != null && jsonArrayContains(devices, deviceId);
    }

    /**
     * After a login, the downloaded list is rebuilt from the books the server records for this
     * device whose files are still under the user's folder.
     */
    public void syncDownloadBookListOnReLogin(Context context, String userId) {
        String deviceId = Utility.getDeviceId(context);
        // Uses the main path, never the sdcard path.
        File userFolder = new File(getDownloadedBooksBasePath(""), userId);
        JSONArray books = readJsonArray(KEY_BOOK_DOWNLOAD_COUNT);
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            if (book == null) continue;
            String bookId = book.optString("bookId");
            JSONArray devices = book.optJSONArray("deviceIds");
            // A book is added only when the server lists this device for it and its folder still
            // exists under the user's folder.
            if (devices != null && jsonArrayContains(devices, deviceId) && new File(userFolder, bookId).exists()) {
                addToIdList(KEY_DOWNLOADED_COURSES, bookId);
            }
        }
        // The second pass drops every listed id whose folder is gone, including ids listed before
        // this sync. getIdList returns a copy, so removing ids while looping over it is safe.
        for (String id : getIdList(KEY_DOWNLOADED_COURSES)) {
            if (!new File(userFolder, id).exists()) {
                removeFromIdList(KEY_DOWNLOADED_COURSES, id);
            }
        }
    }

    /**
     * Forgets the downloads of the user who signed in before on this device, and deletes their
     * files from the app's download folder.
     */
    public void clearOldDownloadData(Context context) {
        // Only the main base path is cleared. Nothing happens on disk when that path was never
        // set.
        String basePath = getDownloadedBooksBasePath("");
        if (!basePath.isEmpty()) {
            File[] folders = new File(basePath).listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    // Every file and folder directly under the base path is deleted, whichever
                    // user it belongs to.
                    org.apache.commons.io.FileUtils.deleteQuietly(folder);
                }
            }
        }
        // Archive lists, server download counts, base paths and course sync time stay.
        mPrefs.edit()
                .remove(KEY_DOWNLOADED_COURSES)
                .remove(KEY_DOWNLOADED_VIDEOS)
                .remove(KEY_LIVE_CLASS_DOWNLOADS)
                .remove(KEY_COURSE_REPORTS)
                .remove(KEY_COURSE_ANALYTICS)
                .remove(KEY_COURSE_VALIDITY)
                .apply();
        // Goes through the setter, so the pending flag is written by a separate edit after the
        // removals.
        setIsPendingDownloads(false);
    }

    /**
     * Download state of live class recordings, keyed "courseId-itemId".
     */
    public String getLiveClassDownloadJson() {
        return mPrefs.getString(KEY_LIVE_CLASS_DOWNLOADS, "");
    }

    public void saveLiveClassDownloadJson(String json) {
        mPrefs.edit().putString(KEY_LIVE_CLASS_DOWNLOADS, json).apply();
    }

    public String getDefaultDownloadQuality() {
        return mPrefs.getString(KEY_DOWNLOAD_QUALITY, "");
    }

    public void setDefaultDownloadQuality(String quality) {
        mPrefs.edit().putString(KEY_DOWNLOAD_QUALITY, quality).apply();
    }

    public void saveLastReadLoacationOnLineJson(String json) {
        mPrefs.edit().putString(KEY_LAST_READ_LOCATION, json).apply();
    }

    // ---- offline course progress ----

    /**
     * Keeps one {"course_id", "report"} entry per course.
     */
    public void saveCourseReportJsonArray(String courseId, JSONObject courseReport) {
        // courseReport must be the whole {"course_id", "report"} entry, as saveReport builds it. A
        // bare report could not be found again by getCourseReportJsonObjByCourseId.
        JSONArray reports = readJsonArray(KEY_COURSE_REPORTS);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject entry = reports.optJSONObject(i);
            // Rebuilds the array without this course's old entry, then appends the new one. Each
            // course therefore keeps at most one entry, the latest at the end. Elements that are
            // not objects are dropped.
            if (entry != null && !courseId.equals(entry.optString("course_id"))) {
                updated.put(entry);
            }
        }
        updated.put(courseReport);
        mPrefs.edit().putString(KEY_COURSE_REPORTS, updated.toString()).apply();
    }

    /**
     * The stored report of the course (totalTime, progress, completed, courseItems), or null.
     */
    public JSONObject getCourseReportJsonObjByCourseId(String courseId) {
        JSONArray reports = readJsonArray(KEY_COURSE_REPORTS);
        for (int i = 0; i < reports.length(); i++) {
            JSONObject entry = reports.optJSONObject(i);
            if (entry != null && courseId.equals(entry.optString("course_id"))) {
                // Returns the first match. It is parsed afresh from storage, so changes must be
                // saved through saveReport to persist.
                return entry.optJSONObject("report");
            }
        }
        return null;
    }

    public void updateCourseProgress(String courseId, String itemId, int timeInSeconds) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        // Without a stored report nothing is recorded, so the course's report must be saved first.
        if (report == null) return;
        try {
            // For example, with totalTime 100 and the item's time 40, adding 30 gives 130 and 70.
            report.put("totalTime", report.optLong("totalTime", 0) + timeInSeconds);
            JSONObject item = getReportItem(report, itemId);
            item.put("time", item.optLong("time", 0) + timeInSeconds);
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateCourseVideoSeekTime(String courseId, String itemId, long seekTimeInSeconds) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        if (report == null) return;
        try {
            // The seek time is stored as given and replaces any earlier value.
            getReportItem(report, itemId).put("videoSeekTime", seekTimeInSeconds);
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the item completed in the stored report, which unlocks the next item, and updates
     * the course progress.
     */
    public void enableCourseItem(String courseId, String itemId) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        if (report == null) return;
        try {
            getReportItem(report, itemId).put("completed", true);
            // getJSONArray cannot fail here because getReportItem has just created "courseItems"
            // if it was missing.
            JSONArray items = report.getJSONArray("courseItems");
            int completed = 0;
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optBoolean("completed", false)) completed++;
            }
            // The array holds at least the item just marked, so there is no division by zero.
            // Integer division rounds down: 3 of 4 gives 75, and 2 of 3 gives 66.
            int progress = completed * 100 / items.length();
            report.put("progress", progress);
            // The course counts as completed only when every item is, that is at exactly 100.
            report.put("completed", progress == 100);
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds time spent offline to the course's analytics, which are synced when online:
     * {courseId: {"courseId", "time", "lastAccessed"}}.
     */
    public void updateCourseAnalyticsSessionTime(String courseId, int timeInSeconds) {
        JSONObject analytics = readJsonObject(KEY_COURSE_ANALYTICS);
        try {
            JSONObject course = analytics.optJSONObject(courseId);
            if (course == null) {
                // The first time a course is seen, its entry starts with just its id.
                course = new JSONObject();
                course.put("courseId", courseId);
            }
            course.put("time", course.optLong("time", 0) + timeInSeconds);
            // lastAccessed is set to the current time in milliseconds on every call, even when
            // timeInSeconds is 0.
            course.put("lastAccessed", System.currentTimeMillis());
            analytics.put(courseId, course);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPrefs.edit().putString(KEY_COURSE_ANALYTICS, analytics.toString()).apply();
    }

    public String getCourseAnalyticsJson() {
        return mPrefs.getString(KEY_COURSE_ANALYTICS, "");
    }

    public void clearCourseAnalyticsData() {
        mPrefs.edit().remove(KEY_COURSE_ANALYTICS).apply();
    }

    public void saveCourseSyncTime() {
        // Stored as text rather than a long, so getCourseSyncTime returns "" when no sync has
        // happened.
        mPrefs.edit().putString(KEY_COURSE_SYNC_TIME, String.valueOf(System.currentTimeMillis())).apply();
    }

    public String getCourseSyncTime() {
        return mPrefs.getString(KEY_COURSE_SYNC_TIME, "");
    }

    /**
     * Viewing time left on a course with limited viewing hours: {courseId: {"timeRemaining",
     * "expired"}}.
     */
    public void updateValidityJson(String courseId, int timeRemaining, boolean expired) {
        JSONObject validity = readJsonObject(KEY_COURSE_VALIDITY);
        try {
            // The course's entry is replaced whole on each call.
            JSONObject course = new JSONObject();
            course.put("timeRemaining", timeRemaining);
            course.put("expired", expired);
            validity.put(courseId, course);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPrefs.edit().putString(KEY_COURSE_VALIDITY, validity.toString()).apply();
    }

    /**
     * Seconds of viewing time left, or null when the course has no viewing-hour limit.
     */
    public Integer getTimeRemaining(String courseId) {
        JSONObject course = readJsonObject(KEY_COURSE_VALIDITY).optJSONObject(courseId);
        // null means the course has no entry or the entry has no "timeRemaining". A stored 0 means
        // the viewing time is used up.
        if (course == null || !course.has("timeRemaining")) return null;
        return course.optInt("timeRemaining");
    }

    public boolean isCourseExpired(String courseId) {
        JSONObject course = readJsonObject(KEY_COURSE_VALIDITY).optJSONObject(courseId);
        return course != null && course.optBoolean("expired", false);
    }

    public void clearCourseValidityJson() {
        mPrefs.edit().remove(KEY_COURSE_VALIDITY).apply();
    }

    /**
     * Ids of the courses the user archived, as a JSON array text, or "" when none.
     */
    public String getArchivedCoursesIdList(String userId) {
        JSONArray ids = readJsonObject(KEY_ARCHIVED_COURSES).optJSONArray(userId);
        // Arrays are kept per user id in one object. An empty array also gives "".
        return ids == null || ids.length() == 0 ? "" : ids.toString();
    }

    public void addCourseToArchiveCourseList(String userId, String courseId) throws JSONException {
        JSONObject archived = readJsonObject(KEY_ARCHIVED_COURSES);
        JSONArray ids = archived.optJSONArray(userId);
        if (ids == null) ids = new JSONArray();
        // An id already in the user's list is not added again.
        if (!jsonArrayContains(ids, courseId)) ids.put(courseId);
        archived.put(userId, ids);
        mPrefs.edit().putString(KEY_ARCHIVED_COURSES, archived.toString()).apply();
    }

    public void removeCourseFromArchiveCourseList(String userId, String courseId) {
        JSONObject archived = readJsonObject(KEY_ARCHIVED_COURSES);
        JSONArray ids = archived.optJSONArray(userId);
        // Removes only the first match. Because adding skips duplicates, there is at most one. The
        // object is written back even when nothing changed.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (courseId.equals(ids.optString(i))) {
                ids.remove(i);
                break;
            }
        }
        mPrefs.edit().putString(KEY_ARCHIVED_COURSES, archived.toString()).apply();
    }

    public boolean getArchiveCourseTooltipFlag() {
        return mPrefs.getBoolean(KEY_ARCHIVE_TOOLTIP, false);
    }

    public void setArchiveCourseTooltipFlag() {
        mPrefs.edit().putBoolean(KEY_ARCHIVE_TOOLTIP, true).apply();
    }

    // ---- helpers ----

    private JSONObject readJsonObject(String key) {
        try {
            // A missing key reads as "{}", and unparseable text reads as an empty object. The next
            // write then replaces the bad text.
            return new JSONObject(mPrefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray readJsonArray(String key) {
        try {
            return new JSONArray(mPrefs.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static boolean jsonArrayContains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            // optString turns non-string elements into text, so a stored number 5 matches "5".
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private JSONArray getDownloadDevices(String key, String idKey, String id) {
        JSONArray entries = readJsonArray(key);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // The first entry with a matching id wins. Returns null when no entry matches or the
            // entry has no "deviceIds".
            if (entry != null && id.equals(entry.optString(idKey))) {
                return entry.optJSONArray("deviceIds");
            }
        }
        return null;
    }

    private List<String> getIdList(String key) {
        String ids = mPrefs.getString(key, "");
        // Splits on commas with any surrounding whitespace, so "a, b ,c" gives [a, b, c]. "" is
        // handled apart because splitting it would give one empty id. The result is wrapped in an
        // ArrayList so it can be changed.
        return ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split("\\s*,\\s*")));
    }

    private void addToIdList(String key, String id) {
        List<String> ids = getIdList(key);
        if (!ids.contains(id)) {
            ids.add(id);
            // Written back joined with bare commas. Unchanged lists are not rewritten.
            mPrefs.edit().putString(key, String.join(",", ids)).apply();
        }
    }

    private void removeFromIdList(String key, String id) {
        List<String> ids = getIdList(key);
        // Removes the first equal id and writes only when one was found.
        if (ids.remove(id)) {
            mPrefs.edit().putString(key, String.join(",", ids)).apply();
        }
    }

    private JSONObject getReportItem(JSONObject report, String itemId) throws JSONException {
        JSONArray items = report.optJSONArray("courseItems");
        // A report without "courseItems" gets an empty array, attached so that later saves keep
        // it.
        if (items == null) {
            items = new JSONArray();
            report.put("courseItems", items);
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (itemId.equals(item.optString("itemId"))) return item;
        }
        // A missing item is appended with only its itemId. The caller's next save persists it
        // along with whatever field the caller sets.
        JSONObject item = new JSONObject();
        item.put("itemId", itemId);
        items.put(item);
        return item;
    }

    private void saveReport(String courseId, JSONObject report) throws JSONException {
        // Wraps the report in the {"course_id", "report"} shape that saveCourseReportJsonArray
        // stores and getCourseReportJsonObjByCourseId searches.
        JSONObject entry = new JSONObject();
        entry.put("course_id", courseId);
        entry.put("report", report);
        saveCourseReportJsonArray(courseId, entry);
    }
}

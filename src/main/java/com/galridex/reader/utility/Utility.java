/*
 * Most helpers here stand alone; the store parsers are the exception. parseCourseResponse starts
 * from parseProductResponse, and every price goes through priceFor and formatPrice, so country
 * prices and number formatting agree everywhere. Session helpers read and write through the
 * SessionUtility and ApplicationLevel singletons. The public static flags are mutable state that
 * any screen may set, and openScreenAfterLogin reads mRestartHomeScreen. The ApiClient calls in
 * startUserSession and updatePushNotificationId block the calling thread, while
 * syncOfflineCourseProgress moves its own work onto a background pool.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: network and device checks, dates, dialogs, and parsing
 * of the server's course and product JSON.
 */
public class Utility {

    /**
     * Status of a response that never reached the server.
     */
    public static final int NULL_STATUS_CODE = -1;

    /**
     * Set when the home screen must be rebuilt once the user is back on it (after login or a
     * purchase).
     */
    public static boolean mRestartHomeScreen = false;
    public static boolean mIsForceUpdate = false;
    public static boolean offLineMode = false;

    // ---- device and network ----

    public static boolean isInternetConnected(Context context) {
        // getSystemService can return null, in which case the device is reported offline rather
        // than throwing.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID can be absent; an empty string is returned instead, so callers never get
        // null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks only for basic package info. A missing versionName and a package that
            // cannot be found both give an empty string.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // True only when every permission is granted. The first denied one ends the loop with
        // false, and an empty argument list gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * ISO code of the device's country: the SIM's, else the locale's.
     */
    public static String getDefaultCountryNameCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso is empty when there is no SIM, so the locale's country is used instead;
        // e.g. no SIM on a device set to en_GB gives "GB".
        String country = tm == null ? null : tm.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language.
        return country.toUpperCase(Locale.US);
    }

    /**
     * Converts a size in dp to pixels.
     */
    public static int pixelsToDip(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 16 dp at
        // density 2.0 gives 32 px, and 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // ---- screens and dialogs ----

    public static void alertdialog(Context context, String title, String message) {
        // A dialog on an activity that is finishing would attach a window to a closing screen, so
        // it is skipped. Contexts that are not activities are not checked.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(ApplicationLevel.getInstance().getSpString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The server no longer accepts the session: it is cleared and the user signs in again.
     */
    public static void startLoginActivity(Context context) {
        SessionUtility.getInstance(context).logoutUser(ApplicationLevel.getInstance().getSpString(R.string.session_expired_msg, "session_expired_msg"));
    }

    public static boolean isLastActivityInStack(Activity activity) {
        // True when the activity is the root of its task, so finishing it would leave the task
        // empty.
        return activity.isTaskRoot();
    }

    /**
     * Starts the app again from the launcher screen on a new task.
     */
    public static void doRestart(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TASK combined with NEW_TASK removes every activity of the existing task, so Back
        // cannot return to screens from before the restart.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * A custom tab, or null when no browser on the device supports custom tabs.
     */
    public static CustomTabsIntent getChromeCustomTab(Context context) {
        // getPackageName returns a browser package that supports custom tabs, or null when none is
        // installed; handleAppLinks falls back to the in-app web view on null.
        if (CustomTabsClient.getPackageName(context, null) == null) {
            return null;
        }
        return new CustomTabsIntent.Builder().setShowTitle(true).build();
    }

    /**
     * Opens an offer link: store links of the org open the matching detail screen, others a
     * browser tab or the in-app web view.
     */
    public static void handleAppLinks(Activity activity, String url) {
        if (activity == null || url == null || url.isEmpty()) return;
        Uri uri = Uri.parse(url);
        // The last path segment is the item's web URL id. For example,
        // "/s/store/courses/intro-java" opens the course screen with COURSE_WEB_URL "intro-java".
        // The checks run in order, so a path containing both "/courses/" and "/books/" goes to
        // courses.
        String webUrlId = uri.getLastPathSegment();
        String path = uri.getPath() == null ? "" : uri.getPath();
        Intent intent = null;
        if (path.contains("/courses/")) {
            intent = new Intent(activity, StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL", webUrlId);
        } else if (path.contains("/books/")) {
            intent = new Intent(activity, StoreBookDetailActivity.class);
            intent.putExtra("BOOK_WEB_URL", webUrlId);
        } else if (path.contains("/packages/")) {
            intent = new Intent(activity, StorePackageDetailActivity.class);
            intent.putExtra("PACKAGE_URL", webUrlId);
        } else if (path.contains("/videos/")) {
            intent = new Intent(activity, StoreVideoDetailActivity.class);
            intent.putExtra("VIDEO_WEB_URL", webUrlId);
        }
        if (intent == null) {
            String link = uri.getScheme() == null ? "https://" + SessionUtility.getInstance(activity).getOrgDomainName() + url : url;
            CustomTabsIntent tab = getChromeCustomTab(activity);
            if (tab != null) {
                tab.launchUrl(activity, Uri.parse(link));
                return;
            }
            intent = new Intent(activity, WebviewActivity.class);
            intent.putExtra("TITLE", "");
            intent.putExtra("URL", link);
        }
        activity.startActivity(intent);
    }

    public static void createEmailIntent(Context context, String to, String message, String cc, String subject) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. Recipient, cc
        // and subject go in extras, and cc is added only when non-empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        if (cc != null && !cc.isEmpty()) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, but CATEGORY_OPENABLE keeps only documents that can be opened
        // as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * The home tab the user lands on: the org's choice, else the store.
     */
    public static String getDefaultLandingTab(Context context) {
        // The org settings may lack "androidOptions" or its key. Both cases, and an empty value,
        // fall back to the store tab.
        JSONObject options = SessionUtility.getInstance(context).getOrgResponseJson().optJSONObject("androidOptions");
        String tab = options == null ? "" : options.optString("defaultLandingTab", "");
        return tab.isEmpty() ? HomeScreenActivity.STORE_TAB : tab;
    }

    /**
     * The first library tab the org enables.
     */
    public static String getDefaultLibraryTab(Context context) {
        SessionUtility session = SessionUtility.getInstance(context);
        // The order of the checks sets the priority: the first enabled tag wins. With no tag
        // enabled, the courses tab is still returned.
        if (session.getBooleanFromOrgByTag("library-courses")) return HomeScreenActivity.COURSE_TAB;
        if (session.getBooleanFromOrgByTag("library-books")) return HomeScreenActivity.LIBRARY_TAB;
        if (session.getBooleanFromOrgByTag("library-videos")) return HomeScreenActivity.LIBRARY_VIDEOS_TAB;
        if (session.getBooleanFromOrgByTag("library-assessments")) return HomeScreenActivity.LIBRARY_ASSESSMENT_TAB;
        return HomeScreenActivity.COURSE_TAB;
    }

    /**
     * Sends the push token to the server, for the signed-in user. Runs on the caller's thread.
     */
    public static void updatePushNotificationId(String token) {
        // A missing or empty token sends nothing. The response is not checked and network failures
        // are only printed, so the caller never learns whether registration succeeded.
        if (token == null || token.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("platform", "ANDROID");
        try {
            ApiClient.doPostRequest("fcm/token", params);
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the session of a user the server has just signed in (its login answer: "_id" of the
     * org, "userId", "authToken", "userEmail") and loads the user's profile. Runs on a background
     * thread; false when the profile could not be loaded.
     */
    public static boolean startUserSession(Context context, JSONObject login, String email, String password, String phone, String name) throws JSONException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        SessionUtility session = SessionUtility.getInstance(context);
        // The ids go to ApplicationLevel before the stored login session is created. A missing
        // "_id", "userId" or "authToken" throws JSONException to the caller, while email and phone
        // fall back to the values the user typed.
        app.setOrgId(login.getString("_id"));
        app.setUserId(login.getString("userId"));
        app.setSessionId(login.getString("authToken"));
        session.createLoginSession(login.optString("userEmail", email), password, login.optString("phone", phone), name,
                login.getString("userId"), login.getString("authToken"));
        // The push token is registered once the session exists, synchronously on this thread.
        updatePushNotificationId(session.getFcmPushToken());
        try {
            ServiceResponse response = ApiClient.doGetRequest("user/getById", new HashMap<>());
            // Only a 200 answer stores the profile. Parsing it through JSONObject means a body
            // that is not JSON throws JSONException out of this method instead of being saved.
            if (response != null && response.getStatusCode() == 200) {
                session.saveUserInPrefs(new JSONObject(response.getResponse()).toString());
                return true;
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        // Reached on a non-200 status, a null response or a network error; the session set up
        // above stays in place.
        return false;
    }

    /**
     * Where a user goes once signed in, as the login screen does it: the course that asked for
     * the login, the checkout, back to the item that asked, or the home screen.
     */
    public static void openScreenAfterLogin(Activity activity, String isCartReady, boolean bookEntityFlag, String courseWebUrl, String goToTab) {
        // A pending home-screen rebuild is handed on to the home screen through its static flag.
        if (mRestartHomeScreen) {
            HomeScreenActivity.mActivitityRestartedFlag = true;
        }
        Intent intent = null;
        // Priority is a pending course link first, then a ready cart (the string "true"), then
        // home. When bookEntityFlag is set and neither of the first two applies, no screen starts,
        // and finish() returns the user to the screen beneath.
        if (courseWebUrl != null) {
            intent = new Intent(activity, StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL", courseWebUrl);
        } else if ("true".equals(isCartReady)) {
            intent = new Intent(activity, BillingDetailsActivity.class);
        } else if (!bookEntityFlag) {
            intent = new Intent(activity, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", goToTab);
        }
        if (intent != null) {
            activity.startActivity(intent);
        }
        activity.finish();
    }

    // ---- text, numbers and dates ----

    public static boolean isValidEmail(CharSequence email) {
        // Null is rejected first because the pattern's matcher cannot take a null input.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNumeric(String value) {
        if (value == null) return false;
        try {
            // Anything Double.parseDouble reads after trimming counts: " 12.5 ", "-3" and "1e3"
            // are numeric, while "" and "12a" are not.
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getCurrencySymbol(String currencyCode) {
        try {
            // An unknown code throws IllegalArgumentException and null throws
            // NullPointerException. The code itself, or "" for null, is then shown in place of a
            // symbol. The symbol depends on the default locale.
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException | NullPointerException e) {
            return currencyCode == null ? "" : currencyCode;
        }
    }

    public static String createOrderID() {
        // The current time in milliseconds followed directly by a random whole number from 0 to
        // 999, with no separator between them.
        return "ORD" + System.currentTimeMillis() + (int) (Math.random() * 1000);
    }

    public static String getHumanReadableByteCount(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // exp is the whole power of 1024 below the size. For 1536 bytes, log(1536)/log(1024) ≈
        // 1.06 gives exp 1, and 1536/1024 = 1.5 gives "1.5 KB". The unit letter is read at exp - 1
        // because exp is at least 1 here.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    public static String getMimeType(String url) {
        // The extension is lower-cased, so an upper-case "PDF" is looked up as "pdf"; an unknown
        // extension gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static String getDate(long timeInMillis, String format) {
        // Formats in the device's default locale and time zone, so the same milliseconds can print
        // a different day on another device.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeInMillis));
    }

    public static String getDateFromTimeInMillies(long timeInMillis, String format) {
        return getDate(timeInMillis, format);
    }

    /**
     * Milliseconds of a server date ("2020-01-05T10:00:00.000Z", UTC), or 0 if it cannot be read.
     */
    public static long stringToGalridexDate(String date) {
        // The quoted 'T' and 'Z' in the pattern are literals, so no zone is parsed and UTC is set
        // explicitly. A null or malformed string gives 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * How long ago the date was, e.g. "5 minutes ago".
     */
    public static String getTimeDifferenceFromDate(String date, SimpleDateFormat format) {
        try {
            // The given format supplies the pattern and time zone, so it must match the string.
            // The output is relative to now, at a resolution of a minute or coarser.
            long time = format.parse(date).getTime();
            long now = System.currentTimeMillis();
            // Math.min clamps a date ahead of the device clock to now, so it reads as the present
            // rather than a future time.
            return DateUtils.getRelativeTimeSpanString(Math.min(time, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * The video id of a YouTube link: watch?v=ID, youtu.be/ID, /embed/ID, /live/ID or /shorts/ID;
     * the link itself when it is none of these.
     */
    public static String youtubeUrlToVideoId(String url) {
        Matcher matcher = Pattern.compile("(?:v=|youtu\\.be/|/embed/|/live/|/shorts/)([\\w-]{11})")
                .matcher(url == null ? "" : url);
        return matcher.find() ? matcher.group(1) : url;
    }

    // ---- bitmaps ----

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the factor while both halved dimensions still reach the request, giving the
        // largest power of two that keeps the decoded image at least the requested size. The
        // options must already hold outWidth and outHeight, e.g. from a bounds-only decode. For a
        // 1000 x 2000 source asked for 300 x 300, the factor goes 1 → 2 (500 and 1000 still fit),
        // then 250 < 300 stops it at 2.
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG drops any transparency. Quality runs from 0 to 100, and the bytes are the whole
        // encoded image.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    // ---- lists and JSON ----

    /**
     * The display name as the unselected first entry, followed by the field's values.
     */
    public static List<String> getSpinnerData(String displayName, JSONArray values) throws JSONException {
        // For example, ("Country", ["IN", "US"]) gives ["Country", "IN", "US"], so each value sits
        // one position after its index in the array.
        List<String> list = new ArrayList<>();
        list.add(displayName);
        for (int i = 0; i < values.length(); i++) {
            list.add(values.getString(i));
        }
        return list;
    }

    /**
     * Position of the item, or 0 (the first entry) when the list does not hold it.
     */
    public static int geIndexOfItemInList(String item, List<String> list) {
        // A miss maps to 0, which in a getSpinnerData list is the display-name entry, so an
        // unknown saved value shows as not chosen.
        int index = list.indexOf(item);
        return index < 0 ? 0 : index;
    }

    public static int geIndexOfItemInList(String item, String[] list) {
        return geIndexOfItemInList(item, Arrays.asList(list));
    }

    public static boolean checkJsonArrayContainsString(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            // Comparison is exact and case-sensitive. A null value never matches, since optString
            // does not return null.
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    /**
     * The values of the object as an array.
     */
    public static JSONArray toJSONArray(JSONObject object) {
        JSONArray array = new JSONArray();
        // Keys are dropped, and values are added in the order keys() yields them.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            array.put(object.opt(keys.next()));
        }
        return array;
    }

    /**
     * Merges an array of objects into one object, e.g. [{"q1": ["a"]}, {"q2": ["b"]}] gives
     * {"q1": ["a"], "q2": ["b"]}.
     */
    public static JSONObject toJSONObject(JSONArray array) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            Iterator<String> keys = entry.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // put replaces an existing key, so when two entries share a key the later one
                // wins. An element that is not an object makes getJSONObject throw.
                object.put(key, entry.get(key));
            }
        }
        return object;
    }

    // ---- courses ----

    public static boolean isNormalCourse(String courseType) {
        // Case-insensitive, so "NORMAL" matches; null gives false.
        return "normal".equalsIgnoreCase(courseType);
    }

    public static boolean isSdCardBasedCourse(String courseType) {
        return "sdcard".equalsIgnoreCase(courseType);
    }

    /**
     * Items of all course types but SD-card ones are downloaded one by one; an SD-card course is
     * imported whole.
     */
    public static boolean isIndivisualItemDownload(String courseType) {
        // Any type but "sdcard", including null or unknown types, counts as downloaded item by
        // item.
        return !isSdCardBasedCourse(courseType);
    }

    /**
     * Called when the viewing time of a course changes. When none is left, the course is marked
     * expired in the stored validity data and true is returned.
     */
    public static boolean updateOfflineCourseList(Context context, String courseId, Integer timeRemaining) {
        // A null or positive remaining time changes nothing. Zero or below marks the course
        // expired with 0 time left.
        if (timeRemaining == null || timeRemaining > 0) return false;
        SessionUtility.getInstance(context).updateValidityJson(courseId, 0, true);
        return true;
    }

    /**
     * Sends the progress made offline on a downloaded course to the server, in the background,
     * and stores the report the server then holds.
     */
    public static void syncOfflineCourseProgress(JSONObject report, String courseId, Context context) {
        // The preferences are fetched on the calling thread. The network work then runs on the
        // shared AsyncTask pool, so this method returns at once.
        SessionUtility prefs = SessionUtility.getInstance(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                // Missing report fields are sent as 0, false or an empty item list.
                data.put("totalTime", report.optLong("totalTime", 0));
                data.put("progress", report.optInt("progress", 0));
                data.put("completed", report.optBoolean("completed", false));
                data.put("courseItems", report.optJSONArray("courseItems") == null ? new JSONArray() : report.getJSONArray("courseItems"));
                Map<String, String> params = new HashMap<>();
                params.put("data", data.toString());
                // The update's response is not checked: the report is fetched again either way,
                // and only a 200 answer overwrites the stored report.
                ApiClient.doPostRequest("courses/" + courseId + "/report/update", params);
                ServiceResponse response = ApiClient.doGetRequest("courses/" + courseId + "/report/get", new HashMap<>());
                if (response != null && response.getStatusCode() == 200) {
                    JSONObject entry = new JSONObject();
                    entry.put("course_id", courseId);
                    entry.put("report", new JSONObject(response.getResponse()));
                    prefs.saveCourseReportJsonArray(courseId, entry);
                }
            } catch (IOException | JSONException | IllegalStateException e) {
                // Failures are printed only, and the stored report is left as it was.
                e.printStackTrace();
            }
        });
    }

    /**
     * A course of the user's library. Its download state comes from the downloaded id list, its
     * expiry from the server or the stored viewing time.
     */
    public static BookEntity getMyCourse(Context context, SessionUtility prefs, JSONObject course, List<String> downloadedCoursesIdList) {
        BookEntity entity = new BookEntity();
        String courseId = course.optString("_id");
        entity.setBookId(courseId);
        entity.setTitle(course.optString("title"));
        entity.setPublisher(course.optString("publisher"));
        entity.setThumbnailUrl(course.optString("thumbnailUrl"));
        entity.setCourseType(course.optString("courseType", "normal"));
        entity.setWebUrlId(course.optString("webUrl"));
        entity.setValidityType(course.optString("validityType"));
        entity.setAvailableOnAndroid(course.optBoolean("availableOnAndroid", true));
        entity.setAvailableForMarket(course.optBoolean("availableForMarket", false));
        entity.setAllowOffLine(course.optBoolean("allowOffline", false));
        entity.setUserCount(course.optInt("userCount", 0));
        entity.setDiscussionCount(course.optInt("discussionCount", 0));
        entity.setLiveClassCount(course.optInt("liveClassCount", 0));
        entity.setLiveTestCount(course.optInt("liveTestCount", 0));
        entity.setBookJsonObject(course.toString());

        // validTill is a {"$date": ...} wrapper. Its server time is shown in "dd MMM yyyy" form
        // through the expires_on string; without it, the subject stays empty.
        JSONObject validTill = course.optJSONObject("validTill");
        String expiry = "";
        if (validTill != null) {
            expiry = getDate(stringToGalridexDate(validTill.optString("$date")), "dd MMM yyyy");
        }
        entity.setSubject(expiry.isEmpty() ? "" : context.getString(R.string.expires_on, expiry));
        // showValidity defaults to whether an expiry date exists.
        entity.setShowValidity(course.optBoolean("showValidity", !expiry.isEmpty()));

        // The server's timeRemaining seeds the stored value only when none is stored yet, so time
        // already tracked on the device is kept. A value of 0 or less is stored as expired.
        if (course.has("timeRemaining") && prefs.getTimeRemaining(courseId) == null) {
            prefs.updateValidityJson(courseId, course.optInt("timeRemaining"), course.optInt("timeRemaining") <= 0);
        }
        // Expired if either the server flag or the stored validity says so.
        entity.setExpired(course.optBoolean("expired", false) || prefs.isCourseExpired(courseId));

        // A null list is treated as nothing downloaded.
        boolean downloaded = downloadedCoursesIdList != null && downloadedCoursesIdList.contains(courseId);
        entity.setDonloadStatus(downloaded ? "remove" : "download");
        return entity;
    }

    /**
     * A course of the store, with the price for the user's country. Where the org's prices
     * exclude GST, the price shown adds the GST rate and the price without tax is kept too.
     */
    public static BookEntity parseCourseResponse(SessionUtility prefs, JSONObject course, String countryCode, double gstRate) {
        // The common product fields and prices come first. The lines below add course-only fields
        // and may replace the price.
        BookEntity entity = parseProductResponse(course, "courses", countryCode);
        entity.setCourseType(course.optString("courseType", "normal"));
        entity.setCourseCountInPackage(course.optInt("courseCount", 0));
        entity.setUserCount(course.optInt("userCount", 0));
        entity.setDiscussionCount(course.optInt("discussionCount", 0));
        entity.setSample(course.optBoolean("isSample", false));
        entity.setAllowReview(course.optBoolean("allowReview", false));
        entity.setHidePackageRibbon(course.optBoolean("hidePackageRibbon", false));
        entity.setSingleClickCheckout(course.optBoolean("singleClickCheckout", false));
        entity.setAllowSubscription(course.optBoolean("allowSubscription", false));
        JSONArray sampleSections = course.optJSONArray("sampleSections");
        // Missing arrays are stored as "[]", so later parsing always gets a JSON array.
        entity.setSampleSectionJsonArray(sampleSections == null ? "[]" : sampleSections.toString());
        JSONArray tocItems = course.optJSONArray("courseTocItems");
        entity.setCourseTocItemsJsonArray(tocItems == null ? "[]" : tocItems.toString());

        // Tax is added only when the rate is positive and the org's gstInclusive tag is false. The
        // untaxed price is kept, and the shown price becomes price × (1 + rate/100), so 200 at a
        // rate of 18 gives about 236, written by formatPrice.
        if (gstRate > 0 && !prefs.getBooleanFromOrgByTag("gstInclusive", true)) {
            String price = priceFor(course, "price", countryCode);
            entity.setPriceWithoutTax(price);
            // formatPrice writes with Locale.US, so parseDouble can read the price back.
            entity.setPrice(formatPrice(Double.parseDouble(price) * (1 + gstRate / 100)));
        }

        JSONArray variants = course.optJSONArray("productVariants");
        ArrayList<ProductVariant> productVariants = new ArrayList<>();
        // The null check sits in the loop condition, so a course without productVariants gets an
        // empty list. Entries that are not objects are skipped.
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variantJson = variants.optJSONObject(i);
            if (variantJson == null) continue;
            ProductVariant variant = new ProductVariant();
            variant.setId(variantJson.optString("_id"));
            variant.setProductType(variantJson.optString("productType"));
            ArrayList<ValidityVariant> validityVariants = new ArrayList<>();
            JSONArray validities = variantJson.optJSONArray("validityVariants");
            for (int j = 0; validities != null && j < validities.length(); j++) {
                JSONObject v = validities.optJSONObject(j);
                if (v == null) continue;
                ValidityVariant validity = new ValidityVariant();
                validity.setId(v.optString("_id"));
                validity.setLabel(v.optString("label"));
                validity.setValidityType(v.optString("validityType"));
                // A validity without subscriptionType is treated as "ONE_TIME". Its prices use the
                // same country lookup as the product.
                validity.setSubscriptionType(v.optString("subscriptionType", "ONE_TIME"));
                validity.setValidityDays(v.optInt("validityDays", 0));
                validity.setPrice(priceFor(v, "price", countryCode));
                validity.setMrp(priceFor(v, "mrp", countryCode));
                validity.setFreeTrial(v.optBoolean("freeTrial", false));
                validity.setTrialDays(v.optInt("trialDays", 0));
                validityVariants.add(validity);
            }
            variant.setValidityVariants(validityVariants);
            productVariants.add(variant);
        }
        entity.setProductVariants(productVariants);
        // The variant flag is true only when at least one variant object was parsed.
        entity.setProductVariant(!productVariants.isEmpty());
        return entity;
    }

    /**
     * An item of the store (eBook, video, assessment, package or course) with the price for the
     * user's country when the item has one.
     */
    public static BookEntity parseProductResponse(JSONObject product, String type, String countryCode) {
        BookEntity entity = new BookEntity();
        entity.setBookId(product.optString("_id"));
        entity.setTitle(product.optString("title"));
        entity.setPublisher(product.optString("publisher"));
        entity.setDescription(product.optString("description"));
        entity.setThumbnailUrl(product.optString("thumbnailUrl"));
        entity.setWebUrlId(product.optString("webUrl"));
        entity.setProductType(type);
        // bookType falls back to the product type passed in.
        entity.setBookType(product.optString("bookType", type));
        entity.setVideoUrl(product.optString("videoUrl"));
        entity.setTotalQuestionCount(product.optString("totalQuestions"));
        entity.setRating(product.optString("rating", "0"));
        entity.setTotalRatings(product.optInt("totalRatings", 0));
        String price = priceFor(product, "price", countryCode);
        String mrp = priceFor(product, "mrp", countryCode);
        entity.setPrice(price);
        entity.setMrp(mrp);
        // The discount is the percentage off the MRP: mrp 500 and price 400 give (500 − 400) × 100
        // / 500 = 20, stored as "20". With an MRP of 0 the discount is "0", which avoids dividing
        // by zero.
        double mrpValue = Double.parseDouble(mrp);
        entity.setDiscount(mrpValue > 0 ? formatPrice((mrpValue - Double.parseDouble(price)) * 100 / mrpValue) : "0");
        entity.setBookJsonObject(product.toString());
        return entity;
    }

    /**
     * A store row from an org settings entry {"title", "url"}, the url's query giving the
     * listing: e.g. "/s/store/courses?queryData=...&level=2&sortBy=price&sortDir=asc".
     */
    public static StoreHomeEntity parseStoreUrl(JSONObject entry, String type) {
        StoreHomeEntity entity = new StoreHomeEntity();
        // Only the query of the url is read, so a relative path parses the same as a full link. A
        // missing query parameter becomes "", and the filter label falls back to the title.
        Uri uri = Uri.parse(entry.optString("url"));
        entity.setTitle(entry.optString("title"));
        entity.setType(type);
        entity.setFilterLabel(entry.optString("filterLabel", entry.optString("title")));
        String queryData = uri.getQueryParameter("queryData");
        entity.setQueryData(queryData == null ? "" : queryData);
        String level = uri.getQueryParameter("level");
        // level defaults to 1 when it is absent or not numeric.
        entity.setLevel(level == null || !isNumeric(level) ? 1 : Integer.parseInt(level));
        String sortBy = uri.getQueryParameter("sortBy");
        entity.setSortBy(sortBy == null ? "" : sortBy);
        String sortDir = uri.getQueryParameter("sortDir");
        entity.setSortDir(sortDir == null ? "" : sortDir);
        return entity;
    }

    /**
     * The offers the store shows in its gallery: [{"imageUrl", "url"}] from the org settings.
     */
    public static JSONArray getStoreOffersImages(SessionUtility session) {
        // An org without storeOffers gets an empty array rather than null.
        JSONArray offers = session.getOrgResponseJson().optJSONArray("storeOffers");
        return offers == null ? new JSONArray() : offers;
    }

    public static boolean hasOfersImages(SessionUtility session) {
        return getStoreOffersImages(session).length() > 0;
    }

    /**
     * A post of the public forum, with its comments.
     */
    public static DiscussionEntity getDiscussionEntity(JSONObject post) throws JSONException {
        // One UTC parser serves the post and all its comments, since their dates share the server
        // format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String userId = ApplicationLevel.getInstance().getUserId_2();
        DiscussionEntity entity = new DiscussionEntity();
        entity.setFeedId(post.getString("_id"));
        entity.setPinned(post.optBoolean("isPinned", false));
        entity.setPostHtml(post.optString("post-html-text"));
        entity.setOwnerId(post.optString("ownerId"));
        // Profile thumbnails are built from the owner's id, with the current user's id as a query
        // parameter.
        entity.setProfileImageUrl(ApiClient.BASE_URL + "profile/" + post.optString("ownerId") + "/thumb?userId=" + userId);
        JSONObject owner = post.optJSONObject("owner-info");
        entity.setName(owner == null ? "User" : owner.optString("fname", "User"));
        // Anyone whose role is not "student" is marked admin; a missing owner or role counts as a
        // student.
        entity.setIsAdmin(owner != null && !owner.optString("role", "student").equalsIgnoreCase("student"));
        JSONObject created = post.optJSONObject("createdDate");
        entity.setCreatedDate(created == null ? "" : getTimeDifferenceFromDate(created.optString("$date"), format));
        // As with comments, only the first image of a post is shown.
        JSONObject image = post.optJSONArray("images") == null ? null : post.getJSONArray("images").optJSONObject(0);
        if (image != null) {
            // Image URLs are built from the post id and the stored file name. Once an image is
            // present, width and height are required, or getInt throws.
            entity.setImgUrl(ApiClient.BASE_URL + "activities/" + entity.getFeedId() + "/images/" + image.getString("name"));
            entity.setImgWidth(image.getInt("width"));
            entity.setImgHeight(image.getInt("height"));
        }
        ArrayList<CommentsEntity> comments = new ArrayList<>();
        JSONArray commentsJson = post.optJSONArray("comments");
        for (int i = 0; commentsJson != null && i < commentsJson.length(); i++) {
            // Every comment entry must be an object, or getJSONObject throws and the whole post
            // fails to parse.
            JSONObject commentJson = commentsJson.getJSONObject(i);
            CommentsEntity comment = new CommentsEntity();
            JSONObject commentOwner = commentJson.optJSONObject("comment-owner-info");
            // Comments without owner info get an empty name, unlike posts, which show "User".
            comment.setName(commentOwner == null ? "" : commentOwner.optString("fname", ""));
            comment.setIsAdmin(commentOwner != null && !commentOwner.optString("role", "student").equalsIgnoreCase("student"));
            comment.setCommentId(commentJson.optString("_id"));
            comment.setCommentHtml(commentJson.optString("comment-html-text"));
            JSONObject commentDate = commentJson.optJSONObject("createdDate");
            comment.setTime(commentDate == null ? "" : getTimeDifferenceFromDate(commentDate.optString("$date"), format));
            comment.setUserId(commentJson.optString("userId"));
            comment.setProfileUrl(ApiClient.BASE_URL + "profile/" + commentJson.optString("userId") + "/thumb?userId=" + userId);
            JSONObject commentImage = commentJson.optJSONArray("images") == null ? null : commentJson.getJSONArray("images").optJSONObject(0);
            if (commentImage != null) {
                // A comment image lives under its post's id and the comment's id.
                comment.setImgUrl(ApiClient.BASE_URL + "activities/" + entity.getFeedId() + "/comments/" + comment.getCommentId() + "/images/" + commentImage.getString("name"));
                comment.setImgWidth(commentImage.getInt("width"));
                comment.setImgHeight(commentImage.getInt("height"));
            }
            comments.add(comment);
        }
        entity.setComments(comments);
        return entity;
    }

    /**
     * The price field of an item for the country, from "countryPrices": {"IN": {"price", "mrp"}},
     * else the item's own; "0" when it has none.
     */
    private static String priceFor(JSONObject item, String field, String countryCode) {
        JSONObject countryPrices = item.optJSONObject("countryPrices");
        // The country entry is used only when a country code is given and the item has an entry
        // for it; e.g. code "IN" with {"IN": {"price": 499}} gives "499". A missing field in
        // either place counts as 0.
        if (countryCode != null && countryPrices != null && countryPrices.optJSONObject(countryCode) != null) {
            return formatPrice(countryPrices.optJSONObject(countryCode).optDouble(field, 0));
        }
        return formatPrice(item.optDouble(field, 0));
    }

    private static String formatPrice(double value) {
        // Whole values print without decimals and others with exactly two, so 20.0 gives "20" and
        // 12.5 gives "12.50". Locale.US keeps the decimal separator a dot.
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }
}

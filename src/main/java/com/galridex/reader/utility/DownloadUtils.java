/*
 * Manages course item downloads on disk and the per-item download state kept as one JSON object in
 * SessionUtility. downloadZipFile fetches a package, unpacks every entry through unzipEntry into
 * the course folder and returns the item's JSON; deleteItemOnFileSystem removes what it left
 * behind. The state methods are synchronized on the class. Each one reads the whole JSON from the
 * preferences, changes it and writes it back, so the lock keeps one read-change-write inside the
 * process from interleaving with another. formatSize and getBasePath stand alone.
 */
package com.galridex.reader.utility;

import android.content.Context;

import com.galridex.applicationlevel.ApplicationLevel;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Files and state of course item downloads. Downloaded items live under
 * <base>/<userId>/<courseId>: each item in its own folder <itemId>/, its JSON as <itemId>.json.
 * The state of each item download is one JSON object in the preferences, keyed
 * "<courseId>-<itemId>", with "status", "download_id" and, for live class recordings,
 * "recording_id".
 */
public class DownloadUtils {

    /** Preference key of the download state JSON, read back through getLiveClassDownloadJson. */
    private static final String LIVE_CLASS_DOWNLOAD_JSON_KEY = "live_class_download_json";
    /** As many downloads as the download manager runs at once (ApplicationLevel). */
    private static final int MAX_CONCURRENT_DOWNLOADS = 3;
    /**
     * An entry counts as active only when its "status" equals one of these strings exactly. The
     * match is case-sensitive, and any other value is not counted.
     */
    private static final String[] ACTIVE_STATUSES = {"NONE", "QUEUED", "DOWNLOADING", "PAUSED", "PROCESSING"};

    /**
     * The app's download folder on external storage. Throws IllegalStateException when there is
     * no external storage to download to.
     */
    public static String getBasePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Throwing here keeps callers from building paths on a missing folder. Callers of
        // getBasePath, including deleteItemOnFileSystem, must expect this exception.
        if (dir == null) throw new IllegalStateException("No external storage for downloads");
        // The folder sits inside the app-specific external files directory, which Android removes
        // when the app is uninstalled.
        return dir.getAbsolutePath() + File.separator + ".Download";
    }

    /** For example 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". */
    public static String formatSize(long bytes) {
        // Values below 1024 are printed as whole bytes with no decimal, for example 512 gives "512
        // B". Negative values also end up here.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // The loop divides until the value is under 1024 or the last unit is reached. So 2^50
        // bytes gives "1024.0 TB" instead of indexing past the array.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot even on devices whose locale uses a comma.
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Writes one zip entry under outputDir. An entry whose path leaves parentDir (for example
     * "../x") is refused with an IOException.
     */
    public static void unzipEntry(ZipFile zip, ZipEntry entry, File outputDir, String parentDir) throws IOException {
        File target = new File(outputDir, entry.getName());
        // Canonical paths resolve ".." and symbolic links, so "a/../../x" resolves outside the
        // folder and is refused. The appended separator stops a sibling such as "<dir>2/x" from
        // passing a plain prefix match, and it also refuses an entry that resolves to parentDir
        // itself.
        if (!target.getCanonicalPath().startsWith(new File(parentDir).getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
            // Directory entries only create the folder. forceMkdir throws IOException when a file
            // already sits at that path.
            FileUtils.forceMkdir(target);
            return;
        }
        // Parent folders are made first because an archive may list a file before its directory
        // entry, or without one at all.
        FileUtils.forceMkdirParent(target);
        // Both streams are closed even when a read or write fails, but a partly written file stays
        // on disk.
        try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Downloads the item package to path, unpacks it into the course folder beside it and returns
     * the item's JSON (<itemId>.json in the package). Returns null when the download or the
     * package fails. Blocks: call it off the main thread.
     */
    public static String downloadZipFile(Context context, String requestUrl, String path, String courseId, String itemId) {
        File zipFile = new File(path);
        // The package's own folder is the course folder. Entries are unpacked there, next to the
        // package file.
        File courseDir = zipFile.getParentFile();
        HttpURLConnection connection = null;
        try {
            FileUtils.forceMkdir(courseDir);
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s for any single read. A
            // stalled connection therefore ends in an IOException instead of blocking forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200, including a redirect that was not followed, returns null.
            // The finally block still disconnects and deletes the package.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, zipFile);
            }
            try (ZipFile zip = new ZipFile(zipFile)) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    // The course folder is both the output folder and the bounds check, so every
                    // entry must land inside it.
                    unzipEntry(zip, entries.nextElement(), courseDir, courseDir.getPath());
                }
            }
            File itemJson = new File(courseDir, itemId + ".json");
            // Returns null when the package has no <itemId>.json at its root, even though its
            // other files stay unpacked.
            return itemJson.isFile() ? FileUtils.readFileToString(itemJson, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            // Only IOException is caught here. A malformed URL is also an IOException, so it ends
            // up here too.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
            // The package file is deleted on every path, success or failure, so only its unpacked
            // contents remain. The result of delete is ignored.
            zipFile.delete();
        }
    }

    /** Deletes the item's folder, package and JSON from the course folder of the signed-in user. */
    public static void deleteItemOnFileSystem(String courseId, String itemId, Context context) {
        // The path is built from the user id ApplicationLevel holds now. After a different user
        // signs in, this looks in that user's folder. getBasePath may throw IllegalStateException.
        File courseDir = new File(getBasePath(context) + File.separator
                + ApplicationLevel.getInstance().getUserId_2() + File.separator + courseId);
        // deleteQuietly ignores missing files and errors, so this works for an item that has only
        // some of these three on disk.
        FileUtils.deleteQuietly(new File(courseDir, itemId));
        FileUtils.deleteQuietly(new File(courseDir, itemId + ".zip"));
        FileUtils.deleteQuietly(new File(courseDir, itemId + ".json"));
    }

    /** True when as many item downloads as can run at once are already under way. */
    public static synchronized boolean checkConcurrentDownloadLimit(SessionUtility prefs) {
        // For example, with three entries in QUEUED, DOWNLOADING and PAUSED the count is 3, which
        // meets the limit and returns true.
        return countActiveDownloads(prefs) >= MAX_CONCURRENT_DOWNLOADS;
    }

    /** True while any item download is requested, queued, running, paused or being unpacked. */
    public static synchronized boolean hasActiveDownloads(SessionUtility prefs) {
        return countActiveDownloads(prefs) > 0;
    }

    /** The download manager's id of the item's download, or -1 when it has none. */
    public static synchronized int getCourseItemDownloadId(SessionUtility prefs, String courseId, String itemId) {
        // Returns -1 both when the item has no entry and when its entry lacks "download_id".
        JSONObject item = readDownloadJson(prefs).optJSONObject(courseId + "-" + itemId);
        return item != null ? item.optInt("download_id", -1) : -1;
    }

    /** The stored state of the item's download, "NONE" when it has none. */
    public static synchronized String getDownloadStatus(SessionUtility prefs, String courseId, String itemId) {
        JSONObject item = readDownloadJson(prefs).optJSONObject(courseId + "-" + itemId);
        // An entry stored without a "status" also yields "NONE".
        return item != null ? item.optString("status", "NONE") : "NONE";
    }

    /**
     * Creates the entry or updates it, replacing status and download_id while keeping any
     * recording_id already stored on it.
     */
    public static synchronized void updateLiveClassDownloadJson(SessionUtility prefs, String courseId, String itemId, String status, int downloadId) {
        JSONObject json = readDownloadJson(prefs);
        try {
            JSONObject item = json.optJSONObject(courseId + "-" + itemId);
            if (item == null) item = new JSONObject();
            item.put("status", status);
            item.put("download_id", downloadId);
            json.put(courseId + "-" + itemId, item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key string is the same one SessionUtility uses, so its getLiveClassDownloadJson and
        // clearOldDownloadData act on this same entry.
        prefs.setPrefValueByKey(LIVE_CLASS_DOWNLOAD_JSON_KEY, json.toString());
    }

    /** Records which recording a downloaded live class item holds; the item must be recorded already. */
    public static synchronized void updateRecordingIdInDownloadJson(SessionUtility prefs, String courseId, String itemId, String recordingId) {
        JSONObject json = readDownloadJson(prefs);
        JSONObject item = json.optJSONObject(courseId + "-" + itemId);
        // Without an existing entry nothing is written. updateLiveClassDownloadJson must therefore
        // run for the item before its recording id can be recorded.
        if (item == null) return;
        try {
            item.put("recording_id", recordingId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.setPrefValueByKey(LIVE_CLASS_DOWNLOAD_JSON_KEY, json.toString());
    }

    public static synchronized void removeItemFromLiveClassDownloadJson(SessionUtility prefs, String courseId, String itemId) {
        JSONObject json = readDownloadJson(prefs);
        // Removing a key that is absent changes nothing, but the JSON is written back anyway.
        json.remove(courseId + "-" + itemId);
        prefs.setPrefValueByKey(LIVE_CLASS_DOWNLOAD_JSON_KEY, json.toString());
    }

    /**
     * Called only from synchronized methods, so it runs under the class lock. Each call parses the
     * stored JSON afresh.
     */
    private static int countActiveDownloads(SessionUtility prefs) {
        JSONObject json = readDownloadJson(prefs);
        int count = 0;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            JSONObject item = json.optJSONObject(keys.next());
            // A value under a key that is not a JSON object is skipped and not counted.
            if (item == null) continue;
            String status = item.optString("status");
            for (String active : ACTIVE_STATUSES) {
                if (active.equals(status)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static JSONObject readDownloadJson(SessionUtility prefs) {
        String json = prefs.getLiveClassDownloadJson();
        // Missing, empty and unparseable text all read as no downloads. The next write then
        // replaces unparseable text with a valid object.
        if (json == null || json.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}

/*
 * Locates the items of a downloaded course by walking DocumentFile paths from a root folder, so
 * plain folders and storage-access-framework trees are read through one code path. A static
 * instance keeps the last opened package. The path-based getInstance reuses it when the id and
 * path match, while the tree-based one always replaces it. Lookups return "", false or null rather
 * than throwing when a file or field is absent. The exception is image loading, where a failure to
 * open the stream reaches the caller.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Reads a downloaded course package by item id: <id>.json holds an item's JSON and the folder
 * <id>/ its files (book.pdf or open_book.pdf, index.m3u8 with its media, question images). The
 * package is a plain folder or one picked through the storage access framework. Files are read as
 * stored: content encrypted with keys that only the native library hello-jni holds (which this
 * build does not have) is not decoded.
 */
public class CourseDecryptManager {

    /** The package opened last; screens that open no package of their own reuse it. */
    public static CourseDecryptManager sInstance;

    /**
     * Order matters: book.pdf is looked for first, and it is also the name used for the fallback
     * path.
     */
    private static final String[] PDF_FILE_NAMES = {"book.pdf", "open_book.pdf"};
    private static final String INDEX_FILE_NAME = "index.m3u8";

    private String mCourseId;
    /**
     * Stays "" for a picked folder; getPdfFilePathById uses that to tell the two kinds of package
     * apart.
     */
    private String mCoursePath = "";
    private DocumentFile mCourseDirectory;
    /**
     * Set only by the picked-folder getInstance; open needs it for any uri that is not a file uri.
     */
    private Context mContext;

    public CourseDecryptManager() {
    }

    /** Opens the package in the plain folder coursePath. */
    public static synchronized CourseDecryptManager getInstance(String courseId, String coursePath) {
        // For example, asking for ("c1", "/a") after ("c1", "/b") builds a new manager, while
        // repeating ("c1", "/b") returns the existing one.
        if (sInstance == null || !courseId.equals(sInstance.mCourseId) || !coursePath.equals(sInstance.mCoursePath)) {
            CourseDecryptManager manager = new CourseDecryptManager();
            manager.mCourseId = courseId;
            manager.mCoursePath = coursePath;
            manager.mCourseDirectory = DocumentFile.fromFile(new File(coursePath));
            sInstance = manager;
        }
        return sInstance;
    }

    /** Opens the package in a folder picked through the storage access framework; it may be null. */
    public static synchronized CourseDecryptManager getInstance(Context context, String courseId, DocumentFile courseDirectory) {
        // No reuse check here: every call builds and installs a new manager.
        CourseDecryptManager manager = new CourseDecryptManager();
        manager.mCourseId = courseId;
        manager.mCourseDirectory = courseDirectory;
        // Keeping the application context means the static instance holds no activity.
        manager.mContext = context.getApplicationContext();
        sInstance = manager;
        return sInstance;
    }

    /** The item's JSON, or "" when the package does not hold it. */
    public String getJsonById(String itemId) {
        DocumentFile file = find(itemId + ".json");
        if (file == null) return "";
        // try-with-resources closes the stream, and a read failure yields "" just like a missing
        // file.
        try (InputStream in = open(file)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A video keeps its resource JSON under its id like any other item. */
    public String getVideoMetaJsonById(String itemId) {
        return getJsonById(itemId);
    }

    /**
     * The path (or content uri) of the item's PDF. When the package has none, a plain package
     * gives the path where book.pdf belongs and a picked folder gives "".
     */
    public String getPdfFilePathById(String itemId) {
        for (String name : PDF_FILE_NAMES) {
            DocumentFile file = find(itemId, name);
            if (file != null) return pathOf(file);
        }
        // For example, path "/sdcard/c1" and id "42" give "/sdcard/c1/42/book.pdf", even when that
        // file does not exist.
        return mCoursePath.isEmpty() ? "" : mCoursePath + File.separator + itemId + File.separator + PDF_FILE_NAMES[0];
    }

    /** The password stored with the PDF: "p", else galridex:resource/galridex:password. */
    public String getPdfPasswordById(String itemId) {
        try {
            // A missing or unparsable item JSON raises JSONException, so the result is then "".
            JSONObject json = new JSONObject(getJsonById(itemId));
            if (json.has("p")) return json.getString("p");
            // getJSONObject throws when galridex:resource is absent, which also ends in "".
            return json.getJSONObject("galridex:resource").optString("galridex:password", "");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isAllowDownLoad(String itemId) {
        try {
            // An absent or unparsable JSON, or a missing allowDownload field, gives false.
            return new JSONObject(getJsonById(itemId)).optBoolean("allowDownload", false);
        } catch (JSONException e) {
            return false;
        }
    }

    /** The HLS index of a downloaded video, or null when it is missing. */
    public Uri getVideoIndexFilePath(String itemId) {
        DocumentFile file = find(itemId, INDEX_FILE_NAME);
        return file != null ? file.getUri() : null;
    }

    /** Audio items are packed like videos, with an HLS index in their folder. */
    public Uri getAudioIndexFilePath(String itemId) {
        return getVideoIndexFilePath(itemId);
    }

    /**
     * A question image of a downloaded assessment, from <assessmentId>/<imageFileName>, for a web
     * view; null when the package does not hold it, so the web view loads the url itself. The
     * security exceptions are declared for packages whose images are encrypted.
     */
    public WebResourceResponse getImageResponseByImageName(String imageUrl, String assessmentId, String imageFileName)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        DocumentFile file = find(assessmentId, imageFileName);
        if (file == null) return null;
        String mimeType = URLConnection.guessContentTypeFromName(imageFileName);
        return new WebResourceResponse(mimeType != null ? mimeType : "image/*", null, open(file));
    }

    /**
     * Decodes a stream or password token that the server encrypted. Its key is held only by the
     * native library hello-jni, which this build does not have, so nothing is decoded and the
     * result is "".
     */
    public String getVimeoTocken(String token) {
        return "";
    }

    private DocumentFile find(String... names) {
        DocumentFile file = mCourseDirectory;
        for (String name : names) {
            // Stops at a missing step or at a file where a folder is needed. With no names the
            // root itself is returned; find("42", "book.pdf") checks the root, then folder 42,
            // then takes book.pdf.
            if (file == null || !file.isDirectory()) return null;
            file = file.findFile(name);
        }
        return file;
    }

    private InputStream open(DocumentFile file) throws IOException {
        Uri uri = file.getUri();
        // File uris are read directly, which is why a plain-folder package works with no context.
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    private static String pathOf(DocumentFile file) {
        Uri uri = file.getUri();
        // A plain file gives its filesystem path, and a tree document gives its content uri as a
        // string.
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }
}

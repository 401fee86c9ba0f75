package com.google.android.exoplayer2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for ExoPlayer 2's Util (the ExoPlayer library is not served): the helpers the app uses.
 */
public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // ExoPlayer's user agent ends with the library's name and version, which this stub leaves
        // out.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? C.TYPE_OTHER : inferContentType(path);
    }

    public static int inferContentType(String fileName) {
        fileName = fileName.toLowerCase(Locale.US);
        if (fileName.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (fileName.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (fileName.endsWith(".ism") || fileName.endsWith(".isml") || fileName.matches(".*\\.ism(l)?/manifest(\\(.+\\))?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    /**
     * Asks for the storage permission when a local file outside the app's own folders is to be
     * played without it. Returns whether it asked; the activity then gets the answer in
     * onRequestPermissionsResult.
     */
    public static boolean maybeRequestReadExternalStoragePermission(Activity activity, Uri... uris) {
        if (SDK_INT < 23) {
            return false;
        }
        for (Uri uri : uris) {
            String scheme = uri.getScheme();
            // Files under the app's own data or external folders need no permission here;
            // ExoPlayer's helper asks for any local file URI when the permission is missing.
            if ((scheme == null || scheme.equals("file")) && !isAppFile(activity, uri.getPath())
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return true;
            }
        }
        return false;
    }

    private static boolean isAppFile(Context context, String path) {
        File externalDir = context.getExternalFilesDir(null);
        return path != null && (path.startsWith(context.getApplicationInfo().dataDir)
                || (externalDir != null && path.startsWith(externalDir.getParent())));
    }
}

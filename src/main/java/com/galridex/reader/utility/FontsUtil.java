/*
 * Caches font files named <fontFamily>.ttf in a "fonts" folder under the app's internal files
 * directory. A download goes into a .part file and is renamed only once finished, so a
 * half-written download is never taken for a font.
 */
package com.galridex.reader.utility;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Keeps the fonts that question pages ask for in the app's files folder, fetching each one once.
 */
public class FontsUtil {

    private final File mFontsDir;

    public FontsUtil(Context context) {
        mFontsDir = new File(context.getFilesDir(), "fonts");
    }

    /**
     * Path of the font file on the device; when it is missing it is first downloaded from url.
     * The file stays missing when the download fails.
     */
    public String getFontPath(String fontFamily, String url) {
        File font = new File(mFontsDir, fontFamily + ".ttf");
        if (!font.exists()) {
            File part = new File(mFontsDir, fontFamily + ".part");
            try {
                // copyURLToFile creates the fonts folder as needed and uses 15 s connect and 30 s
                // read timeouts. It is a blocking network call, which Android refuses on the main
                // thread.
                FileUtils.copyURLToFile(new URL(url), part, 15000, 30000);
                if (!part.renameTo(font)) {
                    FileUtils.deleteQuietly(part);
                }
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.deleteQuietly(part);
            }
        }
        // The path is returned whether or not the file exists. When a download failed, the next
        // call tries again.
        return font.getAbsolutePath();
    }
}

package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the fetch2 library (not served by any registry): one download and its state, as
 * the listeners and queries see it.
 */
public class Download {

    private final int mId;
    private final String mUrl;
    private final String mFile;
    private final String mTag;
    private final Extras mExtras;
    private final Priority mPriority;
    private final long mCreated;
    volatile Status mStatus;
    volatile long mDownloaded;
    volatile long mTotal = -1;
    /** Set for downloads read back from disk: they wait for resume instead of starting alone. */
    volatile boolean mHeld;

    Download(Request request) {
        mId = request.getId();
        mUrl = request.getUrl();
        mFile = request.getFile();
        mTag = request.getTag();
        mExtras = request.getExtras();
        mPriority = request.getPriority();
        mCreated = System.currentTimeMillis();
        mStatus = Status.QUEUED;
    }

    Download(JSONObject json) throws JSONException {
        mId = json.getInt("id");
        mUrl = json.getString("url");
        mFile = json.getString("file");
        mTag = json.optString("tag", null);
        Map<String, String> extras = new HashMap<>();
        JSONObject extrasJson = json.getJSONObject("extras");
        for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.put(key, extrasJson.getString(key));
        }
        mExtras = new Extras(extras);
        mPriority = Priority.valueOf(json.getString("priority"));
        mCreated = json.getLong("created");
        mStatus = Status.valueOf(json.getString("status"));
        mDownloaded = json.getLong("downloaded");
        mTotal = json.getLong("total");
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", mId);
        json.put("url", mUrl);
        json.put("file", mFile);
        json.put("tag", mTag);
        json.put("extras", new JSONObject(mExtras.getMap()));
        json.put("priority", mPriority.name());
        json.put("created", mCreated);
        json.put("status", mStatus.name());
        json.put("downloaded", mDownloaded);
        json.put("total", mTotal);
        return json;
    }

    public int getId() {
        return mId;
    }

    /**
     * Package-private here, while the library's Download exposes url, file, priority and creation
     * time to apps.
     */
    String getUrl() {
        return mUrl;
    }

    String getFile() {
        return mFile;
    }

    Priority getPriority() {
        return mPriority;
    }

    long getCreated() {
        return mCreated;
    }

    public String getTag() {
        return mTag;
    }

    public Extras getExtras() {
        return mExtras;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(mFile));
    }

    public long getDownloaded() {
        return mDownloaded;
    }

    /** The size in bytes, or -1 while the server has not told it. */
    public long getTotal() {
        return mTotal;
    }

    /** Percent done, 0 while the size is unknown. */
    public int getProgress() {
        if (mStatus == Status.COMPLETED) return 100;
        return mTotal > 0 ? (int) (mDownloaded * 100 / mTotal) : 0;
    }
}

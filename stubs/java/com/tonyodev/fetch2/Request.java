package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.HashMap;

/**
 * Stand-in for the fetch2 library (not served by any registry): what to download and where. The
 * id comes from the url and the file, so the same pair always names the same download.
 */
public class Request {

    private final String mUrl;
    private final String mFile;
    private final int mId;
    private Priority mPriority = Priority.NORMAL;
    private NetworkType mNetworkType = NetworkType.ALL;
    private String mTag;
    private Extras mExtras = new Extras(new HashMap<>());

    public Request(String url, String file) {
        mUrl = url;
        mFile = file;
        mId = 31 * url.hashCode() + file.hashCode();
    }

    public int getId() {
        return mId;
    }

    /**
     * These getters are package-private here, while the fetch2 Request exposes its url, file,
     * priority and tag publicly.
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

    String getTag() {
        return mTag;
    }

    public Extras getExtras() {
        return mExtras;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        mNetworkType = networkType;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void setExtras(Extras extras) {
        mExtras = extras;
    }
}

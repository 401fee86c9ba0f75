package com.tonyodev.fetch2;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the fetch2 download manager (not served by any registry). Downloads files over
 * HTTP(S) on background threads, at most the configured number at once, resumes a partial file
 * with a Range request, and keeps its downloads in a JSON file in the app's files folder so they
 * survive a restart. Queries answer on the calling thread; listener events arrive on the main
 * thread. Downloads read back after a restart wait in QUEUED until {@link #resume} is called.
 */
public class Fetch {

    /**
     * fetch2 keeps its downloads in a SQLite database instead, so downloads saved by one are not
     * seen by the other.
     */
    private static final String STORE_FILE = "fetch2_downloads.json";
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final long RETRY_DELAY_MS = 1000;

    private final FetchConfiguration mConfiguration;
    private final File mStoreFile;
    private final Map<Integer, Download> mDownloads = new LinkedHashMap<>();
    private final Set<Integer> mRunning = new HashSet<>();
    private final Set<FetchListener> mListeners = new CopyOnWriteArraySet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fetch-download");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean mClosed = false;

    /** The default instance, built from the configuration that the application sets. */
    public static class Impl {

        private static FetchConfiguration sConfiguration;
        private static Fetch sDefaultInstance;

        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration configuration) {
            sConfiguration = configuration;
        }

        /** Returns the open default instance, or a new one when there is none or it was closed. */
        public static synchronized Fetch getDefaultInstance() {
            if (sConfiguration == null) {
                throw new IllegalStateException("setDefaultInstanceConfiguration was not called");
            }
            if (sDefaultInstance == null || sDefaultInstance.isClosed()) {
                sDefaultInstance = new Fetch(sConfiguration);
            }
            return sDefaultInstance;
        }
    }

    private Fetch(FetchConfiguration configuration) {
        mConfiguration = configuration;
        mStoreFile = new File(configuration.appContext.getFilesDir(), STORE_FILE);
        load();
    }

    public void addListener(FetchListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(FetchListener listener) {
        mListeners.remove(listener);
    }

    public boolean isClosed() {
        return mClosed;
    }

    /** Stops the running downloads, which stay QUEUED on disk for the next instance. */
    public void close() {
        // After close, the other methods here keep working without error (enqueue still stores a
        // download but starts nothing), whereas fetch2 throws on calls to a closed instance.
        synchronized (this) {
            mClosed = true;
            for (Download download : mDownloads.values()) {
                if (download.mStatus == Status.DOWNLOADING) download.mStatus = Status.QUEUED;
            }
            save();
        }
        mExecutor.shutdownNow();
        mListeners.clear();
    }

    /**
     * Adds the request and queues it. A download with the same url and file replaces the earlier
     * one.
     */
    public void enqueue(Request request, Func<Request> onSuccess, Func<Error> onError) {
        String url = request.getUrl();
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            onError.call(Error.INVALID_URL);
            return;
        }
        Download download = new Download(request);
        synchronized (this) {
            Download earlier = mDownloads.remove(download.getId());
            if (earlier != null) earlier.mStatus = Status.REMOVED;
            mDownloads.put(download.getId(), download);
            save();
        }
        // onSuccess, like onError above, runs on the calling thread before the events are posted,
        // while fetch2 posts these callbacks to the main thread.
        onSuccess.call(request);
        dispatch(listener -> listener.onAdded(download));
        dispatch(listener -> listener.onQueued(download, false));
        startNext();
    }

    public void getDownloads(Func<List<Download>> callback) {
        List<Download> downloads;
        synchronized (this) {
            downloads = new ArrayList<>(mDownloads.values());
        }
        // The list is handed over on the calling thread; fetch2 answers its queries on the main
        // thread.
        callback.call(downloads);
    }

    /**
     * Tells whether any download is queued or running. Downloads are queued as soon as they are
     * added, so includeAddedDownloads changes nothing here.
     */
    public void hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> callback) {
        boolean active = false;
        synchronized (this) {
            for (Download download : mDownloads.values()) {
                if (download.mStatus == Status.QUEUED || download.mStatus == Status.DOWNLOADING) {
                    active = true;
                    break;
                }
            }
        }
        callback.call(active);
    }

    public void pause(int id) {
        Download download = changeStatus(id, Status.PAUSED, Status.QUEUED, Status.DOWNLOADING);
        if (download != null) dispatch(listener -> listener.onPaused(download));
    }

    public void resume(int id) {
        Download download = changeStatus(id, Status.QUEUED, Status.QUEUED, Status.PAUSED);
        if (download == null) return;
        download.mHeld = false;
        dispatch(listener -> listener.onResumed(download));
        startNext();
    }

    /** Stops the download and keeps its entry and partial file. */
    public void cancel(int id) {
        Download download = changeStatus(id, Status.CANCELLED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED, Status.FAILED);
        if (download != null) dispatch(listener -> listener.onCancelled(download));
    }

    /** Drops the entry and keeps the file. */
    public void remove(int id) {
        Download download = drop(id, Status.REMOVED);
        if (download != null) dispatch(listener -> listener.onRemoved(download));
    }

    /** Drops the entry and deletes the file. */
    public void delete(int id) {
        Download download = drop(id, Status.DELETED);
        if (download == null) return;
        new File(download.getFile()).delete();
        dispatch(listener -> listener.onDeleted(download));
    }

    private synchronized Download changeStatus(int id, Status status, Status... from) {
        Download download = mDownloads.get(id);
        if (download == null) return null;
        for (Status allowed : from) {
            if (download.mStatus == allowed) {
                download.mStatus = status;
                save();
                return download;
            }
        }
        return null;
    }

    private synchronized Download drop(int id, Status status) {
        Download download = mDownloads.remove(id);
        if (download == null) return null;
        download.mStatus = status;
        save();
        return download;
    }

    /** Starts queued downloads, higher priority and older first, up to the concurrent limit. */
    private synchronized void startNext() {
        if (mClosed) return;
        List<Download> waiting = new ArrayList<>();
        for (Download download : mDownloads.values()) {
            if (download.mStatus == Status.QUEUED && !download.mHeld && !mRunning.contains(download.getId())) {
                waiting.add(download);
            }
        }
        Collections.sort(waiting, (a, b) -> a.getPriority() != b.getPriority()
                ? b.getPriority().compareTo(a.getPriority())
                : Long.compare(a.getCreated(), b.getCreated()));
        for (Download download : waiting) {
            if (mRunning.size() >= mConfiguration.downloadConcurrentLimit) break;
            mRunning.add(download.getId());
            download.mStatus = Status.DOWNLOADING;
            save();
            dispatch(listener -> listener.onStarted(download, Collections.emptyList(), 1));
            mExecutor.execute(() -> run(download));
        }
    }

    private void run(Download download) {
        try {
            int attempts = 0;
            while (true) {
                try {
                    if (transfer(download)) {
                        complete(download);
                    }
                    return;
                } catch (HttpStatusException e) {
                    fail(download, Error.REQUEST_NOT_SUCCESSFUL, e);
                    return;
                } catch (FileWriteException e) {
                    fail(download, Error.FILE_NOT_CREATED, e.getCause());
                    return;
                } catch (IOException e) {
                    if (!isRunning(download)) return;
                    if (attempts++ >= mConfiguration.autoRetryMaxAttempts) {
                        fail(download, Error.CONNECTION_FAILED, e);
                        return;
                    }
                    if (!waitBeforeRetry(download)) return;
                }
            }
        } finally {
            synchronized (this) {
                mRunning.remove(download.getId());
            }
            startNext();
        }
    }

    /**
     * Copies the response into the file, after any part already there when the server takes the
     * Range header. Returns false when the download was paused, cancelled, removed or closed.
     */
    private boolean transfer(Download download) throws IOException {
        File file = new File(download.getFile());
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new FileWriteException(new IOException("cannot create " + parent));
        }
        long existing = file.isFile() ? file.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(download.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = connection.getResponseCode();
            if (code == 416 && existing > 0 && existing == download.mTotal) return isRunning(download);
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new HttpStatusException(code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long start = append ? existing : 0;
            long length = connection.getContentLengthLong();
            download.mDownloaded = start;
            download.mTotal = length >= 0 ? start + length : -1;

            OutputStream out;
            try {
                out = new FileOutputStream(file, append);
            } catch (IOException e) {
                throw new FileWriteException(e);
            }
            long startTime = System.currentTimeMillis();
            long lastReport = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!isRunning(download)) return false;
                    out.write(buffer, 0, read);
                    download.mDownloaded += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        reportProgress(download, download.mDownloaded - start, now - startTime);
                    }
                }
            } finally {
                out.close();
            }
            if (download.mTotal < 0) download.mTotal = download.mDownloaded;
            return isRunning(download);
        } finally {
            connection.disconnect();
        }
    }

    private void reportProgress(Download download, long bytesThisRun, long elapsedMs) {
        long bytesPerSecond = elapsedMs > 0 ? bytesThisRun * 1000 / elapsedMs : 0;
        long eta = download.mTotal > 0 && bytesPerSecond > 0
                ? (download.mTotal - download.mDownloaded) * 1000 / bytesPerSecond : -1;
        dispatch(listener -> listener.onProgress(download, eta, bytesPerSecond));
    }

    /** Waits a moment, and with retry on network gain until a network is up again. */
    private boolean waitBeforeRetry(Download download) {
        boolean told = false;
        try {
            do {
                Thread.sleep(RETRY_DELAY_MS);
                if (!isRunning(download)) return false;
                if (!mConfiguration.retryOnNetworkGain || isNetworkConnected()) return true;
                if (!told) {
                    told = true;
                    dispatch(listener -> listener.onWaitingNetwork(download));
                }
            } while (true);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = mConfiguration.appContext.getSystemService(ConnectivityManager.class);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private synchronized boolean isRunning(Download download) {
        return !mClosed && download.mStatus == Status.DOWNLOADING && mDownloads.get(download.getId()) == download;
    }

    private void complete(Download download) {
        synchronized (this) {
            if (!isRunning(download)) return;
            download.mStatus = Status.COMPLETED;
            save();
        }
        dispatch(listener -> listener.onCompleted(download));
    }

    private void fail(Download download, Error error, Throwable throwable) {
        synchronized (this) {
            if (!isRunning(download)) return;
            download.mStatus = Status.FAILED;
            save();
        }
        dispatch(listener -> listener.onError(download, error, throwable));
    }

    private void dispatch(Event event) {
        mMainHandler.post(() -> {
            for (FetchListener listener : mListeners) event.send(listener);
        });
    }

    private synchronized void load() {
        if (!mStoreFile.isFile()) return;
        try {
            JSONArray array = new JSONArray(FileUtils.readFileToString(mStoreFile, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                Download download = new Download(array.getJSONObject(i));
                if (download.mStatus == Status.DOWNLOADING) download.mStatus = Status.QUEUED;
                download.mHeld = download.mStatus == Status.QUEUED;
                mDownloads.put(download.getId(), download);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void save() {
        try {
            JSONArray array = new JSONArray();
            for (Download download : mDownloads.values()) array.put(download.toJson());
            FileUtils.writeStringToFile(mStoreFile, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private interface Event {
        void send(FetchListener listener);
    }

    private static class HttpStatusException extends IOException {
        HttpStatusException(int code) {
            super("HTTP " + code);
        }
    }

    private static class FileWriteException extends IOException {
        FileWriteException(IOException cause) {
            super(cause);
        }
    }
}

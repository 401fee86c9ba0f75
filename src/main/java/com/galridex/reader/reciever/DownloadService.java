/*
 * Downloads course items with the Fetch library, then prepares each finished file and registers it
 * with the server, reporting progress as local broadcasts and notifications. onStartCommand posts
 * work to one background HandlerThread. initDownload enqueues a Request tagged "courseId-itemId",
 * with string extras that come back on every Download. fetchListener records each status change,
 * and on completion startProcessing runs ProcessDownloadTask, whose result either marks the item
 * DOWNLOADED or goes through rollBack. Both outcomes end in closeFetchInstance, which closes Fetch
 * and stops the service once neither Fetch nor the stored download JSON reports active work.
 */
package com.galridex.reader.reciever;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexNotificationManager;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started (not bound) service; the fetch, broadcastManager and handlerThread fields are shared by
 * every start command and every listener callback.
 */
public class DownloadService extends Service {


  /**
   * LifeCycle Methods ->
   */
  private ApplicationLevel mApp;
  /**
   * Closed by closeFetchInstance when nothing is active, and replaced in initDownload if it is
   * found closed, so it is not fixed for the service's lifetime.
   */
  private Fetch fetch;
  /**
   * May be recreated lazily in senBroadcast if it is null.
   */
  private LocalBroadcastManager broadcastManager;
  private HandlerThread handlerThread;

  @Override
  public void onCreate() {

    // The listener is attached here once; initDownload attaches it again only after swapping in a
    // new Fetch instance.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    mApp = ApplicationLevel.getInstance();
    fetch = Fetch.Impl.getDefaultInstance();
    fetch.addListener(fetchListener);
  }

  // TODO - check for cases like if a service is already running on an item and user tries to download the same item
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {

    // One HandlerThread is shared by all start commands and quit in onDestroy.
    if (handlerThread == null) {
      handlerThread = new HandlerThread("ServiceStartArguments");
      handlerThread.start();
    }
    // Every command gets a new Handler, but all of them share this one looper, so posted work runs
    // one item at a time in posting order.
    Looper mServiceLooper = handlerThread.getLooper();
    Handler handler = new Handler(mServiceLooper);

    // run the work on a background thread so the service itself is not blocked

    if (intent != null && intent.hasExtra("RESUME_DOWNLOAD")) {
      // Resume path: every download Fetch knows about is handled in a separate posted task, and
      // each is acted on according to its current status.
      fetch.getDownloads(downloads -> {
        for (Download download : downloads) {
          handler.post(() -> {
            String tag = download.getTag();
            // Depends on the tag format set in initDownload: "12-34" gives courseId "12" and
            // itemId "34".
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            Map<String, String> extras = download.getExtras().getMap();
            String itemType = extras.get("ITEM_TYPE");
            String itemTitle = extras.get("TITLE");
            String message = null;

            // COMPLETED items are processed again, failed/removed/deleted/cancelled ones are
            // rolled back with status "FAILED", and paused/queued ones are resumed; any other
            // status (for example DOWNLOADING) leaves message null.
            if (download.getStatus() == Status.COMPLETED) {
              message = mApp.getSpString(R.string.processing_download, "processing_download");
              startProcessing(download);
            } else if (download.getStatus() == Status.FAILED || download.getStatus() == Status.REMOVED ||
                download.getStatus() == Status.DELETED || download.getStatus() == Status.CANCELLED) {
              message = mApp.getSpString(R.string.download_failed, "download_failed");
              rollBack(itemTitle, courseId, itemId, itemType, download.getId(), "FAILED");
            } else if (download.getStatus() == Status.PAUSED || download.getStatus() == Status.QUEUED) {
              message = mApp.getSpString(R.string.resuming_download, "resuming_download");
              fetch.resume(download.getId());
            }

            // Runs for every download whatever its status, so the notification may be built with a
            // null status text.
            buildNotification(message, courseId, itemId, itemType, download.getId(), download.getExtras().getMap());
          });
        }
      });
    } else {
      // Any other start, including one with a null intent, is treated as a new download request.
      handler.post(() -> initDownload(intent));
    }
    // START_NOT_STICKY means the system does not recreate the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; callers talk to the service only through start intents, and it
    // answers through local broadcasts.
    return null;
  }

  @Override
  public void onDestroy() {
    if (handlerThread != null) {
      // quitSafely lets messages already posted finish before the looper stops; clearing the field
      // lets the null check in onStartCommand build a new thread.
      handlerThread.quitSafely();
      handlerThread = null;
    }
    super.onDestroy();
  }


  @Override
  public void onLowMemory() {
    Toast.makeText(this, mApp.getSpString(R.string.low_memory_message, "low_memory_message"), Toast.LENGTH_LONG).show();
  }


  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Records that downloads were left pending and removes every notification; the Fetch downloads
    // themselves are not touched here.
    SessionUtility.getInstance(this).setIsPendingDownloads(true);
    GalridexNotificationManager.getInstance(this).cancelAllNotifications();
  }

  /**
   * Helper methods
   */

  private void initDownload(Intent intent) {

    // A null intent does nothing.
    if (intent != null) {
      // Fetch Extras hold strings only, so every value here is a string. ProcessDownloadTask later
      // reads ALLOW_DISCUSSION with equals("true"), and a missing RECORDING_ID or QUALITY is
      // stored as "" rather than null.
      Map<String, String> extras = new HashMap<>();
      String courseId = intent.getStringExtra("COURSE_ID");
      String itemId = intent.getStringExtra("ITEM_ID");
      String url = intent.getStringExtra("DOWNLOAD_URL");
      String filePath = intent.getStringExtra("COURSE_PATH");
      String itemTitle = intent.getStringExtra("ITEM_TITLE");
      String itemType = intent.getStringExtra("ITEM_TYPE");

      if (intent.hasExtra("RECORDING_ID")) {
        extras.put("RECORDING_ID", intent.getStringExtra("RECORDING_ID"));
      } else {
        extras.put("RECORDING_ID", "");
      }

      if (intent.hasExtra("QUALITY")) {
        extras.put("QUALITY", intent.getStringExtra("QUALITY"));
      } else {
        extras.put("QUALITY", "");
      }

      if (intent.hasExtra("ALLOW_DISCUSSION") && intent.getBooleanExtra("ALLOW_DISCUSSION", false)) {
        extras.put("ALLOW_DISCUSSION", "true");
      } else {
        extras.put("ALLOW_DISCUSSION", Boolean.toString(false));
      }


      // ITEM_TYPE and TITLE are read back in every listener callback to pick the broadcast action
      // and the notification text.
      extras.put("ITEM_TYPE", itemType);
      extras.put("TITLE", itemTitle);

      // filePath is the file's target location; ProcessDownloadTask derives the course directories
      // from it by cutting at '/' separators.
      final Request request = new Request(url, filePath);
      request.setPriority(Priority.HIGH);
      request.setNetworkType(NetworkType.ALL);
      // The tag is the only place the course and item ids travel with the download; every callback
      // splits it on '-'.
      request.setTag(courseId + "-" + itemId);
      request.setExtras(new Extras(extras));

      // closeFetchInstance may already have closed the instance after an earlier download, so a
      // fresh default instance is taken and the listener is attached to it before enqueueing.
      if (fetch.isClosed()) {
        fetch = Fetch.Impl.getDefaultInstance();
        fetch.addListener(fetchListener);
      }

      // On success the request now carries the id Fetch assigned, which becomes the broadcast and
      // notification id. On error the item's files and JSON entry are removed, and ERROR is
      // broadcast with id -1 because no download exists.
      fetch.enqueue(request,
          updatedRequest -> {
            senBroadcast(courseId, itemId, itemType, "QUEUED", 0, updatedRequest.getId());
            buildNotification(mApp.getSpString(R.string.starting_download, "starting_download"), courseId, itemId, itemType, updatedRequest.getId(), updatedRequest.getExtras().getMap());
            // Status might be QUEUED or  DOWNLOADING based on download status
          }, error -> {
            // Handle errors
            rollBackDownload(courseId, itemId);
            senBroadcast(courseId, itemId, itemType, "ERROR", 0, -1);
          });
    }
  }

  /**
   * Builds the intent opened by tapping the notification. Any type equal to "audio" or "video", or
   * containing "pdf", opens the course contents screen. Every other type, such as "liveclass",
   * opens LiveClassActivity set to show the stored recording.
   */
  private void buildNotification(String status, String courseId, String itemId, String itemType, int downloadId, Map<String, String> extras) {

    Intent downloadIntent;

    if (itemType.equals("audio") || itemType.equals("video") || itemType.contains("pdf")) {
      downloadIntent = new Intent(this, CourseTocActivity2.class);
      downloadIntent.putExtra("IS_DOWNLOADED", false);
      downloadIntent.putExtra("IS_ITEM_DOWNLOADABLE", true);
      downloadIntent.putExtra("TITLE", extras.get("TITLE"));
      downloadIntent.putExtra("COURSE_ID", courseId);
      downloadIntent.putExtra("COURSE_TYPE", "normal");
      downloadIntent.putExtra("IS_SAMPLE", false);
    } else {
      downloadIntent = new Intent(getApplicationContext(), LiveClassActivity.class);
      downloadIntent.putExtra("URL", "");
      downloadIntent.putExtra("COURSE_ID", courseId);
      downloadIntent.putExtra("COURSE_TYPE", "normal");
      downloadIntent.putExtra("ITEM_TITLE", extras.get("TITLE"));
      downloadIntent.putExtra("TIME_TO_LIVE", 0);
      downloadIntent.putExtra("IS_LIVE", false);
      downloadIntent.putExtra("SHOW_RECORDING", true);
      downloadIntent.putExtra("SHOW_RECORDING2", true);
      downloadIntent.putExtra("RECORDING_ID", extras.get("RECORDING_ID"));
      downloadIntent.putExtra("IS_STREAM_ENDED", true);
      downloadIntent.putExtra("PRE_LIVE_MESSAGE", "");
      downloadIntent.putExtra("POST_LIVE_MESSAGE", "");
      downloadIntent.putExtra("START_DATE", "");
      downloadIntent.putExtra("ITEM_ID", itemId);
    }

    GalridexNotificationManager.getInstance(DownloadService.this).buildNotification(downloadIntent, status, extras.get("TITLE"), downloadId);
  }

  /**
   * A null itemType sends nothing. "liveclass" items use their own action so that live-class
   * screens and course screens listen separately. Progress is 0 for QUEUED and PROCESSING, -1 from
   * rollBack and 100 on DOWNLOADED.
   */
  private void senBroadcast(String courseId, String itemId, String itemType, String status, int progress, int downloadId) {

    if (itemType == null) return;

    String intentAction = itemType.equals("liveclass") ? "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS" : "PUBLISH_DOWNLOAD_PROGRESS";

    Intent downloadIntent = new Intent(intentAction);
    downloadIntent.putExtra("ITEM_ID", itemId);
    downloadIntent.putExtra("COURSE_ID", courseId);
    downloadIntent.putExtra("STATUS", status);
    downloadIntent.putExtra("PROGRESS", progress);
    downloadIntent.putExtra("DOWNLOAD_ID", downloadId);
    downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Covers a call made while the field is still unset.
    if (broadcastManager == null) {
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    broadcastManager.sendBroadcast(downloadIntent);
  }

  /**
   * Shared handler for the ERROR, CANCELLED and DELETED listener events; the status string passes
   * through to the broadcast and chooses the notification in rollBack.
   */
  private void onFailed(Download download, String status) {

    String tag = download.getTag();
    String courseId = tag.split("-")[0];
    String itemId = tag.split("-")[1];

    Map<String, String> extras = download.getExtras().getMap();
    String itemType = extras.get("ITEM_TYPE");
    String itemTitle = extras.get("TITLE");

    DownloadUtils.removeItemFromLiveClassDownloadJson(SessionUtility.getInstance(this), courseId, itemId);
    rollBack(itemTitle, courseId, itemId, itemType, download.getId(), status);
  }

  /**
   * Marks the item PROCESSING in the stored JSON and on screen first. It then runs the unzip and
   * server calls on the AsyncTask thread pool so the Fetch callback thread is not held.
   */
  private void startProcessing(Download download) {

    String tag = download.getTag();
    String courseId = tag.split("-")[0];
    String itemId = tag.split("-")[1];
    Map<String, String> extras = download.getExtras().getMap();
    String recordingId = extras.get("RECORDING_ID");
    String itemType = extras.get("ITEM_TYPE");
    String quality = extras.get("QUALITY");

    SessionUtility prefs = SessionUtility.getInstance(this);
    DownloadUtils.updateLiveClassDownloadJson(prefs, courseId, itemId, "PROCESSING", download.getId());
    senBroadcast(courseId, itemId, itemType, "PROCESSING", 0, download.getId());

    updateNotificationOnProcess(extras.get("TITLE"), download.getId());

    // getFileUri().getPath() is the local file Fetch wrote, which is the COURSE_PATH given to the
    // Request.
    ProcessDownloadTask task = new ProcessDownloadTask(prefs, courseId, itemId, extras.get("TITLE"), itemType, recordingId, download.getId(), download.getFileUri().getPath(), extras.get("ALLOW_DISCUSSION"), quality);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Order matters: files and stored JSON are cleared before the UI is told. closeFetchInstance
   * comes last because it may close Fetch and stop the service.
   */
  private void rollBack(String itemTitle, String courseId, String itemId, String itemType, int downloadId, String status) {

    /**
     * case when download fails-
     * 1 - Remove the downloaded contents from the file system if any
     * 2 - remove the stored json data from desk
     * 3 - remove current downlaod object from download data
     * 4 - send an broadcast event to update the UI
     **/

    rollBackDownload(courseId, itemId);
    // Progress -1 marks a rolled-back item in the broadcast.
    senBroadcast(courseId, itemId, itemType, status, -1, downloadId);

    // Statuses reaching here are FAILED, ERROR, CANCELLED, DELETED, PROCESSING_ERROR and ERROR412.
    // Only DELETED clears the notification; for example, CANCELLED still shows the error
    // notification.
    if (status.endsWith("DELETED")) {
      updateNotificationOnCancel(downloadId);
    } else {
      updateNotificationOnError(itemTitle, downloadId);
    }

    closeFetchInstance(downloadId);
  }

  /**
   * Removes the finished or failed download from Fetch, then asks Fetch, with false as the first
   * argument, whether any downloads are still active. The listener is detached, Fetch and the
   * notification manager are closed and the service stops only when Fetch reports none and the
   * stored JSON also has no active entry.
   */
  private void closeFetchInstance(int downloadId) {
    SessionUtility prefs = SessionUtility.getInstance(this);
    if (fetch != null) {
      try {
        fetch.remove(downloadId);

        fetch.hasActiveDownloads(false,
            hasActiveDownloads -> {
              if (!hasActiveDownloads) {
                if (!DownloadUtils.hasActiveDownloads(prefs)) {
                  try {
                    fetch.removeListener(fetchListener);
                    this.fetch.close();
                    GalridexNotificationManager.getInstance(DownloadService.this).close();
                    DownloadService.this.stopSelf();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            }
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Deletes the item's files and then drops its entry from the stored download JSON;
   * initDownload's enqueue error path uses this step alone, without a broadcast of progress -1 or
   * a notification change.
   */
  private void rollBackDownload(String courseId, String itemId) {
    SessionUtility prefs = SessionUtility.getInstance(this);
    DownloadUtils.deleteItemOnFileSystem(courseId, itemId, DownloadService.this);
    DownloadUtils.removeItemFromLiveClassDownloadJson(prefs, courseId, itemId);
  }

  private void updateNotificationOnPause(int downloadId) {
    GalridexNotificationManager.getInstance(this).updateNotificationOnPause(downloadId);
  }

  private void updateNotificationOnError(String title, int downloadId) {
    GalridexNotificationManager.getInstance(this).updateNotificationOnError(title, downloadId);
  }


  private void updateNotificationOnCancel(int downloadId) {
    GalridexNotificationManager.getInstance(this).clearNotificationById(downloadId);
  }

  /**
   * Chooses what the success notification opens. The decrypt manager is built for the path
   * base/userId/courseId. PDF items open CoursePdfPlayerActivity, video and audio open
   * VideoPlayerActivity2, and any other type gets a notification without a target intent.
   */
  private void updateNotificationOnSuccess(String courseId, String itemId, String itemType, String title, int downloadId, boolean allowDiscussion) {

    CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(courseId, DownloadUtils.getBasePath(DownloadService.this) +
        File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + courseId);

    Intent coursePlayerActivity = null;

    if (itemType.contains("pdf")) {

      String password = "";
      boolean allowDownload = false;
      boolean allowWaterMark = false;
      String errMsg = null;
      try {

        // Any exception while reading the item JSON leaves the defaults: empty password, download
        // and watermark off, and no error message.
        JSONObject json = new JSONObject(decryptManager.getJsonById(itemId));

        // Time-based items outside their window get a message. For example, with startTime 1000,
        // endTime 2000 and a current time of 2500, the second test is true and errMsg is set; a
        // current time exactly equal to either bound also counts as unavailable.
        if (json.has("availability") && json.getString("availability").equalsIgnoreCase("timebased")) {
          long currentTime = System.currentTimeMillis();

          // check for expiry time
          if (currentTime <= json.getLong("startTime") || currentTime >= json.getLong("endTime")) {
            errMsg = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", Utility.getDate(json.getLong("startTime"), "dd/MM/yyyy hh:mm aaa"), Utility.getDate(json.getLong("endTime"), "dd/MM/yyyy hh:mm aaa"));
          }
        }

        // The password comes from "p" when that key is present, otherwise from the nested
        // galridex:resource object.
        password = json.has("p") ? json.getString("p") : json.getJSONObject("galridex:resource").getString("galridex:password");
        allowDownload = json.has("allowDownload") ? json.getBoolean("allowDownload") : false;
        allowWaterMark = json.has("allowWatermark") ? json.getBoolean("allowWatermark") : false;
      } catch (Exception e) {
        e.printStackTrace();
      }

      String filePath = decryptManager.getPdfFilePathById(itemId);
      coursePlayerActivity = new Intent(this, CoursePdfPlayerActivity.class);
      coursePlayerActivity.putExtra("TITLE", title);
      coursePlayerActivity.putExtra("ITEM_ID", itemId);
      coursePlayerActivity.putExtra("IS_DOWNLOADED", false);
      coursePlayerActivity.putExtra("ALLOW_DOWNLOAD", allowDownload);
      coursePlayerActivity.putExtra("ALLOW_WATER_MARK", allowWaterMark);
      coursePlayerActivity.putExtra("IS_ITEM_DOWNLOADABLE", true);
      coursePlayerActivity.putExtra("PASS", password);
      coursePlayerActivity.putExtra("PATH", filePath);
      coursePlayerActivity.putExtra("COURSE_ID", courseId);
      coursePlayerActivity.putExtra("COURSE_TYPE", "normal");
      coursePlayerActivity.putExtra("INDEX", "");

      coursePlayerActivity.putExtra("IS_SAMPLE", false);
      coursePlayerActivity.putExtra("ALLOW_DISCUSSION", allowDiscussion);
      coursePlayerActivity.putExtra("FROM_NOTIFICATION", true);

      if (errMsg != null) coursePlayerActivity.putExtra("ERROR_MESSAGE", errMsg);

      coursePlayerActivity.putExtra("IS_COMPLETED", false);

    } else if (itemType.equals("video") || itemType.equals("audio")) {
      Uri videoPath = null;
      boolean isAudio = false;

      if (itemType.equals("video")) {
        // The index file path for the item becomes the player intent's data URI.
        videoPath = decryptManager.getVideoIndexFilePath(itemId);
      } else {
        videoPath = decryptManager.getAudioIndexFilePath(itemId);
        isAudio = true;
      }

      String errMsg = null;

      try {

        JSONObject availabilityJson = new JSONObject(decryptManager.getVideoMetaJsonById(itemId));
        // Unlike the PDF branch, no times are compared here: the stored galridex:isAvailable flag
        // decides, defaulting to available when the flag is absent.
        if (availabilityJson.has("galridex:availability") && availabilityJson.getString("galridex:availability").equalsIgnoreCase("timebased")) {
          if (!availabilityJson.optBoolean("galridex:isAvailable", true)) {
            errMsg = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert",
                Utility.getDate(availabilityJson.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa"),
                Utility.getDate(availabilityJson.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa"));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      coursePlayerActivity = new Intent(this, VideoPlayerActivity2.class);
      coursePlayerActivity.setData(videoPath);
      coursePlayerActivity.putExtra("IS_ITEM_DOWNLOADED", true);
      coursePlayerActivity.putExtra("IS_ITEM_DOWNLOADABLE", true);
      coursePlayerActivity.putExtra("IS_DOWNLOADED", false);
      coursePlayerActivity.putExtra("IS_COMPLETED", false);
      coursePlayerActivity.putExtra("COURSE_ID", courseId);
      coursePlayerActivity.putExtra("COURSE_TYPE", "normal");
      coursePlayerActivity.putExtra("SEEK_TO", 0);
      coursePlayerActivity.putExtra("ITEM_TITLE", title);
      coursePlayerActivity.putExtra("IS_SAMPLE", false);
      coursePlayerActivity.putExtra("IS_AUDIO", isAudio);
      coursePlayerActivity.putExtra("ALLOW_DISCUSSION", allowDiscussion);
      coursePlayerActivity.putExtra("ITEM_DESCRIPTION", "");
      coursePlayerActivity.putExtra("FROM_NOTIFICATION", true);
      // Video and audio always open with the watermark on, unlike PDFs, which read the flag from
      // the item JSON.
      coursePlayerActivity.putExtra("ALLOW_WATER_MARK", true);
      if (errMsg != null) coursePlayerActivity.putExtra("ERROR_MESSAGE", errMsg);

      coursePlayerActivity.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
    }

    if (coursePlayerActivity != null) {
      GalridexNotificationManager.getInstance(DownloadService.this).updateNotificationOnSuccess(title, downloadId, coursePlayerActivity);
    } else {
      GalridexNotificationManager.getInstance(DownloadService.this).updateNotificationOnSuccess(title, downloadId);
    }
  }

  private void updateNotificationOnProcess(String title, int downloadId) {
    GalridexNotificationManager.getInstance(this).updateNotificationOnProcess(title, downloadId);
  }


  // Fetch Download Listener

  FetchListener fetchListener = new FetchListener() {
    @Override
    public void onQueued(@NonNull Download download, boolean b) {
      String tag = download.getTag();
      String courseId = tag.split("-")[0];
      String itemId = tag.split("-")[1];
      String itemType = (String) download.getExtras().getMap().get("ITEM_TYPE");

      // Stores QUEUED with the download id so the stored JSON matches what the UI is told.
      DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "QUEUED", download.getId());
      senBroadcast(courseId, itemId, itemType, "QUEUED", download.getProgress(), download.getId());
    }

    @Override
    public void onWaitingNetwork(@NonNull Download download) {
      // TODO show notification regarding same
    }

    @Override
    public void onCompleted(@NonNull Download download) {
      // Completion only starts processing; DOWNLOADED is recorded later, in
      // ProcessDownloadTask.onPostExecute.
      startProcessing(download);
    }

    @Override
    public void onError(@NonNull Download download, @NonNull Error error, Throwable throwable) {
      // Fetch errors are rolled back the same way as cancels, with status "ERROR".
      onFailed(download, "ERROR");
    }

    @Override
    public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

    }

    @Override
    public void onProgress(@NonNull Download download, long etaInMilliSeconds, long downloadedBytes) {

      String title = (String) download.getExtras().getMap().get("TITLE");
      String tag = download.getTag();

      String courseId = tag.split("-")[0];
      String itemId = tag.split("-")[1];
      String itemType = (String) download.getExtras().getMap().get("ITEM_TYPE");

      // The broadcast carries Fetch's percentage, while the notification shows formatted sizes as
      // "downloaded/total".
      senBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
      String fileSize = DownloadUtils.formatSize(download.getDownloaded()) + "/" + DownloadUtils.formatSize(download.getTotal());
      // Byte counts are cast to int for the progress bar, so values above Integer.MAX_VALUE wrap.
      GalridexNotificationManager.getInstance(DownloadService.this).updateNotificationProgress(title, fileSize, (int) download.getTotal(), (int) download.getDownloaded(), download.getId());
    }

    @Override
    public void onPaused(@NonNull Download download) {

      String tag = download.getTag();
      String courseId = tag.split("-")[0];
      String itemId = tag.split("-")[1];
      String itemType = (String) download.getExtras().getMap().get("ITEM_TYPE");

      // Records PAUSED and switches the notification to its paused form.
      DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "PAUSED", download.getId());
      senBroadcast(courseId, itemId, itemType, "PAUSED", download.getProgress(), download.getId());
      updateNotificationOnPause(download.getId());
    }

    @Override
    public void onResumed(@NonNull Download download) {

      String tag = download.getTag();
      String courseId = tag.split("-")[0];
      String itemId = tag.split("-")[1];
      String itemType = (String) download.getExtras().getMap().get("ITEM_TYPE");
      // A resume is recorded the same way as a start, as DOWNLOADING.
      DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", download.getId());
      senBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
    }

    @Override
    public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {

      String tag = download.getTag();
      String courseId = tag.split("-")[0];
      String itemId = tag.split("-")[1];

      // Download has started
      String itemType = (String) download.getExtras().getMap().get("ITEM_TYPE");
      // Records DOWNLOADING and broadcasts the current progress.
      DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", download.getId());
      senBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
    }

    @Override
    public void onAdded(@NonNull Download download) {

    }

    @Override
    public void onCancelled(@NonNull Download download) {
      onFailed(download, "CANCELLED");
    }

    @Override
    public void onRemoved(@NonNull Download download) {

    }

    @Override
    public void onDeleted(@NonNull Download download) {
      // DELETED is the only status for which rollBack clears the notification instead of showing
      // an error.
      onFailed(download, "DELETED");
    }
  };


  /**
   * Prepares a finished download off the main thread and returns one of "true", "PROCESSING_ERROR"
   * or "ERROR412"; onPostExecute maps that result to success handling or rollBack.
   */
  private class ProcessDownloadTask extends AsyncTask<Void, Void, String> {

    SessionUtility prefs;
    String courseId, itemType, itemId, sourcePath, title, recordingId, quality;
    int downloadId;
    boolean allowDiscussion = false;

    private ProcessDownloadTask(SessionUtility pref, String courseId, String itemId, String title, String itemType, String recordingId, int downloadId, String sourcePath, String allowDiscussion, String quality) {
      this.prefs = pref;
      this.courseId = courseId;
      this.itemId = itemId;
      this.itemType = itemType;
      this.recordingId = recordingId;
      this.downloadId = downloadId;
      this.sourcePath = sourcePath;
      this.title = title;
      this.quality = quality;
      // initDownload always sets ALLOW_DISCUSSION, so the string is never null for downloads it
      // created.
      this.allowDiscussion = allowDiscussion.equals("true");
    }

    @Override
    protected String doInBackground(Void... voids) {

      boolean isPDF = false;
      try {
        // Any file not ending in ".pdf" is opened as a zip, extracted into its own directory and
        // then deleted.
        if (!sourcePath.endsWith(".pdf")) {

          File zipFile = new File(sourcePath);
          ZipFile zip = new ZipFile(zipFile);
          try {
            // Example: "/a/b/c/d/item.zip" gives parentDir "/a/b/c/d", bookId "/a/b/c" and
            // courseId1 "/a/b". Each cut needs another '/' to the left.
            String parentDir = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
            File extractedLoc = new File(parentDir);
            String bookId = parentDir.substring(0, parentDir.lastIndexOf('/'));
            String courseId1 = bookId.substring(0, bookId.lastIndexOf('/'));
            prefs.setDownloadedBooksBasePath(courseId1, "");
            for (Enumeration<? extends ZipEntry> entry = zip.entries(); entry.hasMoreElements(); ) {
              ZipEntry file = entry.nextElement();
              try {
                DownloadUtils.unzipEntry(zip, file, extractedLoc, parentDir);
              } catch (Exception e) {
                e.printStackTrace();
                // One bad entry stops extraction with PROCESSING_ERROR; the finally block still
                // closes the zip, but the zip file is not deleted.
                return "PROCESSING_ERROR";
              }
            }
          } finally {
            zip.close();
          }
          // TODO again check for health of unzipped file
          zipFile.delete();
        } else {
          isPDF = true;
          // PDFs sit one directory deeper. For example, "/a/b/c/d/e/x.pdf" gives itemDir
          // "/a/b/c/d" and courseId1 "/a/b".
          String parentDir = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
          String itemDir = parentDir.substring(0, parentDir.lastIndexOf('/'));
          String bookId = itemDir.substring(0, itemDir.lastIndexOf('/'));
          String courseId1 = bookId.substring(0, bookId.lastIndexOf('/'));
          prefs.setDownloadedBooksBasePath(courseId1, "");
        }

        // Live-class recordings only record their recording id and succeed without any server
        // call.
        if (itemType.equals("liveclass")) {
          prefs.addDownloadedVideoIdList(recordingId);
          return "true";
        }

        // wait up to 10 seconds for a connection
        if (!Utility.isInternetConnected(DownloadService.this)) {
          // Polls up to ten times, one second apart, and ignores interrupts. It continues even if
          // still offline, in which case the requests below usually leave a non-200 status and end
          // in PROCESSING_ERROR.
          for (int i = 0; i < 10; i++) {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (Utility.isInternetConnected(DownloadService.this)) {
              break;
            }
          }
        }


        // This default is kept if the GET throws, so the status check below still has a value to
        // test.
        ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        Map<String, String> jsonValues = new HashMap<String, String>();
        try {

          // jsonValues is still empty for this GET; the same map is filled afterwards for the
          // POST.
          serviceResponse = ApiClient.doGetRequest("courses" + "/" + courseId + "/report" + "/get", jsonValues);

        } catch (IllegalStateException | IOException e1) {

          e1.printStackTrace();
        }

        if (serviceResponse.getStatusCode() == 200) {
          String responseString = serviceResponse.getResponse();
          try {
            JSONObject object = new JSONObject();
            object.put("course_id", courseId);
            object.put("report", new JSONObject(responseString));
            // The report is stored wrapped as {course_id, report}; a body that is not a JSON
            // object fails the whole processing.
            prefs.saveCourseReportJsonArray(courseId, object);
          } catch (JSONException e) {
            e.printStackTrace();
            return "PROCESSING_ERROR";
          }

          jsonValues.put("deviceId", Utility.getDeviceId(DownloadService.this));
          jsonValues.put("model", ApplicationLevel.getInstance().getDeviceName());
          jsonValues.put("courseItemId", itemId);
          jsonValues.put("apiVersion", "2");

          // An empty quality, as stored by initDownload when none was given, is left out of the
          // request.
          if (quality != null && !quality.isEmpty()) {
            jsonValues.put("quality", quality);
          }

          ServiceResponse response = ApiClient.doPostRequest("/offline/courses" + "/" + courseId + "/downloaded", jsonValues);

          // On 200 the downloadedCourses array is saved, and only non-PDF items are added to the
          // downloaded video id list. A 412 gives ERROR412, and any other POST status still falls
          // through to "true".
          if (response.getStatusCode() == 200) {
            String downloadedCoursesJsonArray = "";

            try {
              JSONObject object = new JSONObject(response.getResponse());
              JSONArray array = object.getJSONArray("downloadedCourses");
              downloadedCoursesJsonArray = array.toString();
            } catch (JSONException e) {
              e.printStackTrace();
              return "PROCESSING_ERROR";
            }


            prefs.updateCourseDownLoadList(courseId);
            prefs.saveCourseDownloadCountJson(downloadedCoursesJsonArray);

            if (!isPDF) {
              prefs.addDownloadedVideoIdList(itemId);
            }
          } else if (response.getStatusCode() == 412) {

            // Error 412 - the course download is rolled back
            return "ERROR412";
          }

          return "true";
        }

      } catch (IOException e) {
        e.printStackTrace();
      }

      return "PROCESSING_ERROR";
    }

    @Override
    protected void onPostExecute(String result) {

      super.onPostExecute(result);

      // Runs on the main thread. Success records DOWNLOADED, plus the recording id for live
      // classes, broadcasts 100, shows the success notification and then releases Fetch. Both
      // error results become the rollBack status unchanged, and doInBackground returns no other
      // value.
      switch (result) {
        case "true":
          DownloadUtils.updateLiveClassDownloadJson(prefs, courseId, itemId, "DOWNLOADED", downloadId);
          if (itemType.equals("liveclass")) {
            DownloadUtils.updateRecordingIdInDownloadJson(prefs, courseId, itemId, recordingId);
          }
          senBroadcast(courseId, itemId, itemType, "DOWNLOADED", 100, downloadId);
          updateNotificationOnSuccess(courseId, itemId, itemType, title, downloadId, allowDiscussion);
          closeFetchInstance(downloadId);
          break;
        case "PROCESSING_ERROR":
          rollBack(title, courseId, itemId, itemType, downloadId, "PROCESSING_ERROR");
          break;
        case "ERROR412":
          rollBack(title, courseId, itemId, itemType, downloadId, "ERROR412");
          break;

        default:
          break;
      }
    }
  }
}

/*
 * Plays a course video or standalone item in an ExoPlayer view, using media URIs carried in the
 * launching intent, with optional DRM, a sidecar VTT caption track, and quality and speed changes
 * made from bottom sheets. In portrait, a discussion and description pager sits below the player.
 * onCreate reads intent extras into fields and builds the layout; initializePlayer builds the
 * player and media source from those fields; releasePlayer stores position and play state so the
 * next initializePlayer resumes there. While playback runs, a timer reports watched time and seek
 * position to the server or, offline, to SessionUtility, and a second timer moves an identifying
 * watermark. Completion, detected at the end or within 30 seconds of it, is saved locally and
 * posted to the server.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.PlayerControlView;
import com.galridex.reader.customviews.SimpleExoPlayerView2;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.CaptionsBottomSheet;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.fragments.VideoQualityBottomSheetDialog;
import com.galridex.reader.fragments.VideoSpeedBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.player.DefaultLoadControl;
import com.galridex.reader.player.EventLogger;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Spc;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for player events, for the custom control view (next, previous,
 * orientation, sheets, back) and for the caption, speed and quality sheets. Each of those
 * components is wired back to this instance with addListener(this), setListener(this) or
 * setPlayerEventsListener(this), so their callbacks run here on the shared fields below.
 */
public class VideoPlayerActivity2 extends AppCompatActivity
        implements Player.EventListener, PlayerControlView.PlayerEventsListener, CaptionsBottomSheet.CaptionsListner, VideoSpeedBottomSheetDialog.PlayerSettingListener, VideoQualityBottomSheetDialog.PlayerSettingListener {

    /**
     * initializePlayer accepts only two intent actions: ACTION_VIEW takes a single URI from the
     * intent data plus an optional EXTENSION_EXTRA, and ACTION_VIEW_LIST takes URI_LIST_EXTRA.
     * With any other action it shows a toast and prepares no media, so callers must set one of
     * these actions.
     */
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String EXTENSION_EXTRA = "extension";

    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    /**
     * URI_LIST_EXTRA and EXTENSION_LIST_EXTRA are parallel arrays: extension i is used for URI i.
     * When the extension array is absent, an all-null array of the same length is used, so every
     * type is inferred from its URI.
     */
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";

    /**
     * When this extra is present, initializePlayer wraps the content source in an ads source built
     * by reflection; when it is absent, any existing ads loader is released.
     */
    public static final String AD_TAG_URI_EXTRA = "ad_tag_uri";

    /**
     * DRM_SCHEME_UUID_EXTRA must parse with UUID.fromString. DRM_KEY_REQUEST_PROPERTIES is a flat
     * array of alternating header names and values that is passed to the license callback.
     */
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    /**
     * Read only when the application reports useExtensionRenderers; it then selects PREFER over ON
     * for extension decoders.
     */
    public static final String PREFER_EXTENSION_DECODERS = "prefer_extension_decoders";

    /**
     * Null means the course has no viewing-hour limit. onResume loads it from SessionUtility. It
     * is then decremented by the seconds played while offline, or replaced by the server's value
     * while online.
     */
    private Integer timeRemaining;
    /**
     * True only while timeRemaining is non-null and has not yet been handed off by onTimeExpired
     * or onPause; it gates all viewing-hour bookkeeping in updateDataInBackground.
     */
    private boolean viewingHourFlag;
    /**
     * Held as Object because its class is loaded by reflection. It stays null until
     * createAdsMediaSource first runs, is then reused for later sources, and is cleared by
     * releaseAdsLoader.
     */
    private Object imaAdsLoader;

    /**
     * Main-thread handler passed to media sources and the DRM session manager, so their events
     * reach eventLogger on the UI thread.
     */
    private Handler mainHandler;

    private SimpleExoPlayer player;


    private SimpleExoPlayerView2 simpleExoPlayerView;

    /**
     * Built once in onCreate with the bandwidth meter attached; it loads media chunks, progressive
     * streams and the caption file.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Recreated with every new player and nulled in releasePlayer; changePlayBackQuality changes
     * its parameters when quality is constrained by bitrate on the same stream.
     */
    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;
    private boolean shouldAutoPlay;
    /**
     * onTracksChanged compares against this by reference, so the unsupported-track toasts appear
     * once per new track group array; it is reset to null with each new player.
     */
    private TrackGroupArray lastSeenTrackGroupArray;

    /**
     * C.INDEX_UNSET means start from the default position. Any other value makes initializePlayer
     * seek to this window and resumePosition, which is in milliseconds, before prepare.
     */
    private int resumeWindow;
    private long resumePosition;

    private SessionUtility mPrefs;
    /**
     * Stays null when the intent has no CAPTIONS extra, and changeCaption then does nothing. When
     * filled, entry 0 is the turn-off choice with an empty key, and each later entry holds a
     * caption label and its download URL.
     */
    private ArrayList<FiltersEntity> mCaptionsList;
    /**
     * Quality choices shown by the quality sheet. Each entry holds a label and a stream URL,
     * stored in the language key, when VIDEO_FILES is supplied; otherwise it holds four label-only
     * entries.
     */
    private ArrayList<FiltersEntity> mVideoFilesObj;
    private SubtitleView mSubTitleView;
    /**
     * Chooses how a quality change works: true rebuilds the player on another URL, false
     * constrains the bitrate on the current stream.
     */
    private boolean hasQualityUrls;
    private ApplicationLevel mApp;

    private TextView mTitleView;

    private TabLayout mTabLayout;

    private VideoItemViewPagerAdapter mPagerAdapter;

    private ViewPager mViewPager;

    private String mCourseId;

    private String mCourseType;

    private String mItemId;

    private String mItemTitle;

    private String mItemType;

    private boolean isCourse;

    /**
     * Filled from the current tracks on the first label-only quality change and reused afterwards,
     * so later medium choices use the same list.
     */
    ArrayList<Integer> bitRateList;

    private FrameLayout mPlayerContainer;

    /**
     * When either this or isItemDownloaded is true, quality and caption changes are ignored,
     * playback is treated as offline, and completion also enables the item in local preferences.
     */
    private boolean isCourseDownloaded;

    private boolean isItemDownloaded;

    private String mVideoDescription;

    private boolean allowDiscussions;

    private String currentQuality;

    /**
     * Set when playback reaches the end or comes within 30 seconds of it; next and onBackPressed
     * read it to report completion.
     */
    private boolean isCompleted;

    private ViewGroup adOverlayViewGroup;

    /**
     * Set when the intent carries ERROR_MESSAGE. initializePlayer returns at once and startTimer
     * never schedules, so nothing plays.
     */
    private boolean timeBasedFlag;

    /**
     * Set by isScreenMirroring when an external display is on; onStart and onResume then return
     * before touching the player.
     */
    private boolean isCasting;

    /**
     * Completion already recorded before this session. When true, next never enables the following
     * item and onBackPressed does not request a list refresh.
     */
    private boolean isAlreadyCompleted;

    /**
     * Sample playback: timer ticks report nothing, offline session time is not added, and the
     * watermark text is left unset.
     */
    private boolean isSample;

    private boolean allowWaterMark;

    private boolean fromNotification;

    private TextView debugTextView;

    /**
     * Milliseconds the watermark stays visible each time it is shown.
     */
    private int mVideoWatermarkDuration;

    /**
     * Period in milliseconds of the watermark timer, which includes the visible time when both
     * settings are configured.
     */
    private int mVideoWatermarkTimeInterval;

    /**
     * Request body reused across posts; keys from an earlier request remain unless overwritten.
     */
    Map<String, String> inputMap;

    private boolean isItemDownloadable;

    private boolean isAudio;

    /**
     * Last speed picked in the speed sheet; it is reapplied in onResume after the player is
     * rebuilt, and it seeds the sheet's selection.
     */
    private float currentSpeed;

    /**
     * Guards startTimer against scheduling twice, and makes updateVideoSeekTime a no-op once the
     * timers are stopped.
     */
    private boolean isTimerRunning;

    /**
     * Label of the active caption, compared case-insensitively to skip re-selecting the same
     * caption.
     */
    private String currentCaption;

    /**
     * Empty means no caption source is merged into the media.
     */
    private String currentCaptionUrl;

    private boolean showCaptions;

    /**
     * Wall-clock time of the last timer tick or timer start, used to count the seconds watched
     * since the last report.
     */
    long mostRecentTimeStamp;

    /**
     * Static, so it is shared by every instance; it feeds both adaptive track selection and the
     * media data source factory.
     */
    private final static DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Records that the user changed speed, so onResume reapplies currentSpeed to the newly built
     * player.
     */
    private boolean speedFlag;

    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        // Accepts cookies only from the server that set them; onCreate installs this manager as
        // the process-wide default handler.
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Drives the periodic watch-time report; cancelled and nulled in stopTimerTask.
     */
    Timer timer;

    TimerTask timerTask;

    /**
     * Drives the watermark; it is created only when the watermark is allowed.
     */
    private Timer timer2;

    private TimerTask timerTask2;

    /**
     * Gives string fields empty values and flags their defaults, so the equalsIgnoreCase and
     * isEmpty checks work for intents that omit these extras.
     */
    public VideoPlayerActivity2() {
        mItemId = "";
        mItemTitle = "";
        mItemType = "";
        mVideoDescription = "";
        mCourseId = "";
        bitRateList = new ArrayList<Integer>();
        currentSpeed = 1;
        mostRecentTimeStamp = System.currentTimeMillis();
        inputMap = new HashMap<>();
        currentCaptionUrl = "";
        isCourse = false;
        hasQualityUrls = false;
        isCourseDownloaded = false;
        isItemDownloaded = false;
        allowDiscussions = true;
        isCompleted = false;
        timeBasedFlag = false;
        isCasting = false;
        isAlreadyCompleted = false;
        isSample = false;
        allowWaterMark = true;
        fromNotification = false;
        isItemDownloadable = false;
        isTimerRunning = false;
        showCaptions = false;
        speedFlag = false;
    }

    /**
     * Starts reporting only when nothing is already running, the item is playable, and the item
     * type is not "fromReader"; it is called from onResume and whenever the player becomes ready
     * with play-when-ready set.
     */
    public void startTimer() {
        if (!isTimerRunning && !timeBasedFlag && !mItemType.equalsIgnoreCase("fromReader")) {
//      set a new Timer
            if (!isCourse) {
                // Standalone items open an analytics session on the server before their time is
                // reported; course items do not.
                createVideoAnalyticsSessionInBackground();
            }
            isTimerRunning = true;
            timer = new Timer();
            // Resetting the timestamp here makes a pause before the first tick report only the
            // seconds since playback started.
            mostRecentTimeStamp = System.currentTimeMillis();
//      initialize the TimerTask's job
            initializeTimerTask();
//      schedule the timer, the TimerTask will run every 60000ms after the first 60000ms
            timer.schedule(timerTask, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS);

            // The watermark first appears 15 seconds in and then once per interval. For example,
            // with a 10-second duration and a configured interval of 20, the period is 30000 ms:
            // visible for 10 seconds, hidden for 20.
            if (allowWaterMark) {
                timer2 = new Timer();
                initializeTimerTask2();
                timer2.schedule(timerTask2, 15000, mVideoWatermarkTimeInterval);
            }
        }
    }

    /**
     * The flag is cleared before the "fromReader" return, and the timers are cancelled and nulled
     * so a later startTimer creates fresh ones.
     */
    public void stopTimerTask() {
        isTimerRunning = false;
        if (mItemType.equalsIgnoreCase("fromReader")) {
            return;
        }
//      stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
    }

    /**
     * Timer threads cannot touch views, so each tick posts showWaterMark to the UI thread.
     */
    private void initializeTimerTask2() {
        timerTask2 = new TimerTask() {
            public void run() {
                runOnUiThread(() -> showWaterMark());
            }
        };
    }

    /**
     * Moves debugTextView to a random top-left margin, shows it, then hides it after
     * mVideoWatermarkDuration.
     */
    public void showWaterMark() {
        Random rn = new Random();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The horizontal offset falls in the left half of the screen; a width of 1080 gives 0 to
        // 539 pixels.
        int randomW = rn.nextInt(displayMetrics.widthPixels / 2);
        int randomH;

        // In portrait the mark stays within the top 160 pixels, over the 200-dp player area.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            randomH = rn.nextInt(160);
        } else {
            // In landscape the mark sits around the vertical middle: a height of 1080 gives 340
            // plus 0 to 349, so 340 to 689. On short screens a negative start is clamped to 10.
            int h = displayMetrics.heightPixels / 2 - 200;
            randomH = h + rn.nextInt(350);

            if (randomH < 0) {
                randomH = 10;
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(randomW, randomH, 0, 0);
        debugTextView.setLayoutParams(params);

        debugTextView.setVisibility(View.VISIBLE);

        // The delayed hide is posted to the UI thread, so the next show always follows a hide when
        // the interval exceeds the duration.
        new Handler().postDelayed(() -> debugTextView.setVisibility(View.INVISIBLE), mVideoWatermarkDuration);
    }


    /**
     * Saves one last report when playback pauses, on a pool thread, so onPause does not block on
     * the network; it is skipped when the timer is not running.
     */
    private void updateVideoSeekTime() {
        if (!isTimerRunning) {
            return;
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Seconds since the last tick or timer start. For example, pausing 25 seconds
                // after a tick reports 25, which covers the time the fixed 60-second ticks miss.
                int timePlayed = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
                updateDataInBackground(timePlayed);
                return null;
            }
        };
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, null, null);

    }

    /**
     * Runs off the UI thread, from the timer thread or an AsyncTask. The seek position is always
     * saved locally. Offline, progress, session time and the viewing-hour balance are updated
     * locally; online, they are posted to the course time endpoint.
     */
    private void updateDataInBackground(int timePlayed) {
        try {
            // The position is converted to whole seconds for both local storage and the request.
            long currentPosition = player.getCurrentPosition() / 1000;
            mPrefs.updateCourseVideoSeekTime(mCourseId, mItemId, currentPosition);

            // With no connection, progress and session time accumulate in preferences, and the
            // remaining allowance is counted down here.
            if (!Utility.isInternetConnected(this)) {
                mPrefs.updateCourseProgress(mCourseId, mItemId, timePlayed);
                if (!isSample){
                    mPrefs.updateCourseAnalyticsSessionTime(mCourseId, timePlayed);
                }

                // Example: with 120 seconds remaining and a 60-second tick, 60 is stored; at 0 or
                // below, onTimeExpired runs on the UI thread.
                if (viewingHourFlag) {
                    timeRemaining = timeRemaining - timePlayed;
                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                    if (timeRemaining <= 0) {
                        runOnUiThread(() -> onTimeExpired());
                    }
                }
            } else {
                inputMap.put("itemId", mItemId);
                inputMap.put("videoSeekTime", String.valueOf(currentPosition));
                inputMap.put("time", String.valueOf(timePlayed));
                // The same map carries itemId, videoSeekTime and time for this endpoint.
                final ServiceResponse response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                if (viewingHourFlag) {
                    // Only a successful reply containing timeRemaining replaces the local balance;
                    // it is then persisted and handed to onTimeExpired, which decides whether the
                    // course has lapsed.
                    if (response.getStatusCode() == HttpsURLConnection.HTTP_OK && response.getResponse().contains("timeRemaining")) {
                        JSONObject json = new JSONObject(response.getResponse());
                        timeRemaining = json.getInt("timeRemaining");
                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                        runOnUiThread(() -> onTimeExpired());
                    } else {
                        // On a failed or unexpected reply, the balance is counted down locally so
                        // it keeps shrinking.
                        timeRemaining = timeRemaining - timePlayed;
                    }
                }
            }

            // Within 30 seconds of the end counts as complete; for example, a 600000 ms video at
            // 575000 ms leaves 25000 ms and marks it done.
            if ((player != null) && (player.getDuration() - player.getCurrentPosition()) < 30000) {
                isCompleted = true;
                saveCourseProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The task runs on the Timer's own thread; the course branch calls updateDataInBackground
     * directly, so network work stays off the UI thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // The timestamp is reset on the UI thread, so a later partial report measures from
                // this tick.
                runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());

                // Samples report nothing, but ticks keep resetting the timestamp.
                if (isSample) {
                    return;
                }

                // Each tick reports a fixed 60 seconds, regardless of the actual scheduling
                // interval.
                if (isCourse) {
                    updateDataInBackground(60);
                } else {
                    // Standalone items use the video-session endpoint with videoId rather than the
                    // course endpoint.
                    inputMap.put("videoId", mItemId);
                    inputMap.put("time", String.valueOf(60));
                    try {
                        ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Re-lays out the screen for the new orientation, which implies the manifest handles
     * orientation changes itself rather than recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetUiFlags();
    }

    /**
     * Portrait gives the player a fixed-height box from Utility.pixelsToDip(this, 200) with the
     * title shown, plus the tabs and pager for courses only. Landscape makes the player fill the
     * window and hides the title, tabs, pager and system bars in immersive mode.
     */
    private void resetUiFlags() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Utility.pixelsToDip(this, 200));
            mPlayerContainer.setLayoutParams(params);
            simpleExoPlayerView.showHideTitleView(true);
            mTitleView.setVisibility(View.VISIBLE);
            if (isCourse) {
                mTabLayout.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
            }
        } else {

            // The container's parent is a LinearLayout, so LinearLayout params are needed here.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPlayerContainer.setLayoutParams(params);
            simpleExoPlayerView.showHideTitleView(false);
            mTitleView.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean courseDownloaded = false;

        // Intent extras are parsed first, then the player view is configured from the resulting
        // flags, so the order of the blocks below matters.
        Intent intent = getIntent();

        mPrefs = SessionUtility.getInstance(this);

        mApp = ApplicationLevel.getInstance();

        // Organization settings are in seconds. For example, "5" gives 5000 ms of visibility and
        // an interval setting of "30" gives 30000 + 5000 = 35000 ms. If the interval is unset, it
        // is a flat 20000 ms.
        String duration = mPrefs.getOrganizationInfoByString("videoWatermarkDuration");
        if (!duration.isEmpty()) {
            mVideoWatermarkDuration = Integer.parseInt(duration) * 1000;
        } else {
            mVideoWatermarkDuration = 10 * 1000;//ten seconds
        }

        duration = mPrefs.getOrganizationInfoByString("videoWatermarkTimeInterval");
        if (!duration.isEmpty()) {
            mVideoWatermarkTimeInterval = (Integer.parseInt(duration) * 1000) + mVideoWatermarkDuration;
        } else {
            mVideoWatermarkTimeInterval = 20 * 1000;//Twenty seconds
        }


        boolean isLink = false;
        // A COURSE_ID extra marks course playback; the other course extras below are read only in
        // this branch.
        if (intent.hasExtra("COURSE_ID")) {

            isCourse = true;
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            mItemTitle = intent.getStringExtra("ITEM_TITLE");
            // SEEK_TO is in seconds; for example, 90 becomes 90000 ms. Because resumeWindow keeps
            // its default of 0, initializePlayer then seeks to window 0 at 90000 ms.
            resumePosition = intent.getLongExtra("SEEK_TO", 0) * 1000;
            courseDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mVideoDescription = intent.getStringExtra("ITEM_DESCRIPTION");
            isCourseDownloaded = courseDownloaded;

            if (intent.hasExtra("IS_LINK")) {
                isLink = intent.getBooleanExtra("IS_LINK", false);
            }

            // An error message replaces playback: timeBasedFlag blocks the player and timers, the
            // dialog's OK goes back, and the early return skips setContentView.
            if (intent.hasExtra("ERROR_MESSAGE")) {
                timeBasedFlag = true;
                new AlertDialog.Builder(this).setMessage(intent.getStringExtra("ERROR_MESSAGE")).
                        setCancelable(true).
                        setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            onBackPressed();
                        }).show();
                return;
            }

            if (intent.hasExtra("CAPTIONS")) {
                mCaptionsList = new ArrayList<>();
                try {
                    // CAPTIONS is a JSON array of objects, each with a label, a file.path and an
                    // optional default flag; a parse error leaves the list empty, but it stays
                    // non-null.
                    JSONArray captionsArr = new JSONArray(intent.getStringExtra("CAPTIONS"));
                    if (captionsArr.length() > 0) {
                        showCaptions = true;
                        // Add Default caption
                        FiltersEntity defaultObj = new FiltersEntity();
                        // An empty key makes changeCaption clear currentCaptionUrl, so
                        // initializePlayer merges no subtitle source.
                        defaultObj.setLanguageKey("");
                        defaultObj.setLabel(mApp.getSpString(R.string.turn_off_captions,"turn_off_captions"));
                        defaultObj.setChecked(false);
                        mCaptionsList.add(defaultObj);
                        for (byte i = 0; i < captionsArr.length(); i++) {
                            JSONObject obj = captionsArr.getJSONObject(i);
                            FiltersEntity tempObj = new FiltersEntity();
                            String key = obj.getString("label");
                            // The caption URL is built from the item id and the file path on the
                            // public captions endpoint.
                            String url = ApiClient.BASE_URL + "publicapis/videos/" + mItemId + "/caption/get/" + obj.getJSONObject("file").getString("path");
                            tempObj.setLanguageKey(url);
                            tempObj.setLabel(key);
                            tempObj.setChecked(obj.optBoolean("default"));
                            // The entry flagged default becomes the starting caption; if several
                            // are flagged, the last one wins.
                            if (obj.optBoolean("default")) {
                                currentCaptionUrl = url;
                                currentCaption = key;
                            }
                            mCaptionsList.add(tempObj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // VIDEO_FILES is a JSON object mapping quality labels to stream URLs; KEY names the
            // label that starts checked.
            mVideoFilesObj = new ArrayList<>();
            if (intent.hasExtra("VIDEO_FILES")) {
                final String selectedQuality = intent.getStringExtra("KEY");
                hasQualityUrls = true;
                JSONObject videoFiles = null;
                try {
                    videoFiles = new JSONObject(intent.getStringExtra("VIDEO_FILES"));
                    Iterator<String> i = videoFiles.keys();
                    while (i.hasNext()) {
                        String key = i.next();
                        try {
                            String url = videoFiles.getString(key);
                            // Missing URLs, whether empty or the literal "null", are skipped so
                            // they never appear as choices.
                            if (!url.isEmpty() && !url.equalsIgnoreCase("null")) {
                                FiltersEntity obj = new FiltersEntity();
                                obj.setLabel(key);
                                obj.setLanguageKey(url);
                                obj.setChecked(key.equals(selectedQuality));
                                mVideoFilesObj.add(obj);
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without URLs, the four labels are placeholders for bitrate limits on the current
                // stream, with auto checked.
                hasQualityUrls = false;

                FiltersEntity obj = new FiltersEntity();
                obj.setLabel(mApp.getSpString(R.string.low,"low"));
                obj.setChecked(false);
                mVideoFilesObj.add(obj);

                obj = new FiltersEntity();
                obj.setLabel(mApp.getSpString(R.string.auto,"auto"));
                obj.setChecked(true);
                mVideoFilesObj.add(obj);

                obj = new FiltersEntity();
                obj.setLabel(mApp.getSpString(R.string.medium,"medium"));
                obj.setChecked(false);
                mVideoFilesObj.add(obj);

                obj = new FiltersEntity();
                obj.setLabel(mApp.getSpString(R.string.high,"high"));
                obj.setChecked(false);
                mVideoFilesObj.add(obj);
            }

            if (intent.hasExtra("FROM_NOTIFICATION")) {
                // Opened from a notification with no decrypt manager in memory, so one is created
                // for the course's download folder. Only then does fromNotification send next and
                // previous back to the previous screen.
                if (CourseDecryptManager.sInstance == null) {
                    final String bookPath = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2()
                            + File.separator + mCourseId;
                    CourseDecryptManager.getInstance(mCourseId, bookPath);
                    fromNotification = true;
                }
            }

            if (intent.hasExtra("IS_ITEM_DOWNLOADED")) {
                isItemDownloaded = intent.getBooleanExtra("IS_ITEM_DOWNLOADED", false);
            }

            if (intent.hasExtra("IS_AUDIO")) {
                isAudio = intent.getBooleanExtra("IS_AUDIO", false);
            }

            if (intent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
                isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
            }

            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }

            // Defaults: not already completed, not a sample, and the watermark allowed.
            isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
        } else {
            // Standalone items always start from the beginning and read ITEM_TYPE, which
            // startTimer checks for "fromReader".
            resumePosition = 0;
            isCourse = false;
            mItemId = intent.getStringExtra("ITEM_ID");
            mItemType = intent.getStringExtra("ITEM_TYPE");
            mItemTitle = intent.getStringExtra("ITEM_TITLE");
        }

        shouldAutoPlay = true;

        // True attaches the bandwidth meter, so media chunk downloads inform adaptive selection.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();

        // The default handler is installed once per process; later instances see it already set.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // The screen stays on while this window is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // When mirroring is blocked, the blocking dialog is shown and the layout is never set;
        // isCasting makes onStart and onResume skip the player.
        if (isScreenMirroring()) {
            return;
        }

        // Every findViewById below depends on this layout, so it must come after the mirroring
        // check and before any view access.
        setContentView(R.layout.activity_video_player2);

        mPlayerContainer = findViewById(R.id.player_container);

        currentQuality = mApp.getSpString(R.string.auto,"auto");

        debugTextView = findViewById(R.id.debug_text_view);
        mTitleView = findViewById(com.facebook.R.id.title);
        mSubTitleView = findViewById(R.id.subtitle);

        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.requestFocus();

        mTitleView.setText(mItemTitle);

        mViewPager = findViewById(R.id.video_item_viewpager);
        mTabLayout = findViewById(R.id.tabs);

        // The first layout pass for the current orientation; later changes come through
        // onConfigurationChanged.
        resetUiFlags();

        // The watermark text is the user's phone and email, or the email alone when no phone is
        // stored.
        if (!isSample) {
            String phone = mPrefs.getUserInfoByStringKey("phone");

            if (phone.isEmpty()) {
                debugTextView.setText(mPrefs.getUseremailWithoutAlias());

            } else {
                debugTextView.setText(Html.fromHtml("<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>"));
            }
        }

        // A zero SEEK_TO, and every standalone item, sets resumeWindow to C.INDEX_UNSET, so
        // playback starts from the default position.
        if (resumePosition == 0) {
            clearResumePosition();
        }

        boolean isOffline = false;
        boolean isPortrait = true;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
        }

        // Course playback counts as offline when downloaded, or when Utility.isSdCardBasedCourse
        // reports the course type as SD-card based; standalone items are never offline.
        if (isCourse) {
            if (isCourseDownloaded || isItemDownloaded) {
                isOffline = true;
            } else {
                isOffline = Utility.isSdCardBasedCourse(mCourseType);
            }
        }

        // The control view is configured once here with orientation, offline, link, audio and
        // caption state; those flags decide which controls it offers.
        simpleExoPlayerView.setPlayerEventsListener(this, isPortrait, isOffline, isLink, mItemTitle, isAudio, showCaptions);
        simpleExoPlayerView.showHideTitleView(isPortrait);

        // The pager appears only for course items that have discussions or a description.
        // Otherwise, the screen locks to landscape and the full-screen toggle is disabled.
        if (isCourse && (allowDiscussions || !mVideoDescription.isEmpty())) {
            mPagerAdapter = new VideoItemViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            ((View) findViewById(R.id.viewpager_divider)).setBackgroundColor(getResources().getColor(R.color.white_bg));
            ((ViewPager) findViewById(R.id.video_item_viewpager)).setBackgroundColor(getResources().getColor(R.color.white_bg));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            simpleExoPlayerView.disableFullScreenButton();
        }
        // Logs a view-item analytics event for this screen, with the user's email as the item id.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video Player Screen");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, mPrefs.getUseremailWithoutAlias());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * Broadcasts a request for the next item, then stops reporting, releases the player and
     * finishes. The broadcast comes first so the receiver acts while this screen closes.
     */
    @Override
    public void next() {
        if (fromNotification) {
            onBackPressed();
        } else {
            // If completion was already recorded, the next item is not flagged as newly enabled;
            // otherwise the flag follows this session's completion.
            if (isAlreadyCompleted) {
                openCourseItem(mItemId, "next", false);
            } else {
                openCourseItem(mItemId, "next", isCompleted);
            }
            stopTimerTask();
            releasePlayer();
            this.finish();
        }
    }

    /**
     * The previous item never enables anything, so ENABLE_NEXT_ITEM is always false here.
     */
    @Override
    public void previous() {
        if (fromNotification) {
            onBackPressed();
        } else {
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            releasePlayer();
            this.finish();
        }
    }

    /**
     * Portrait switches to sensor landscape, so either landscape side works, and landscape
     * switches back to fixed portrait.
     */
    @Override
    public void changeOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The sheet receives the current speed so it can mark it, and reports the choice through
     * changePlayBackSpeed.
     */
    @Override
    public void showVideoSpeedBottomSheet() {
        VideoSpeedBottomSheetDialog videoSpeedBottomSheetDialog = new VideoSpeedBottomSheetDialog();
        videoSpeedBottomSheetDialog.setListener(this);
        videoSpeedBottomSheetDialog.updateCurrentSpeed(currentSpeed);
        videoSpeedBottomSheetDialog.show(getSupportFragmentManager(), videoSpeedBottomSheetDialog.getTag());
    }

    /**
     * The sheet receives the current label and the quality list, and it reports the choice through
     * changePlayBackQuality.
     */
    @Override
    public void showQualityBottomSheet() {
        VideoQualityBottomSheetDialog videoQualityBottomSheetDialog = new VideoQualityBottomSheetDialog();
        Bundle args = new Bundle();
        args.putString("QUALITY", currentQuality);
        args.putSerializable("QUALITY_URLS", mVideoFilesObj);
        videoQualityBottomSheetDialog.setArguments(args);
        videoQualityBottomSheetDialog.setListener(this);
        videoQualityBottomSheetDialog.show(getSupportFragmentManager(), videoQualityBottomSheetDialog.getTag());
    }

    /**
     * The sheet receives the current caption label and the list, and it reports through
     * changeCaption.
     */
    @Override
    public void showCaptionsBottomSheet() {
        CaptionsBottomSheet captionsBottomSheet = new CaptionsBottomSheet();
        Bundle args = new Bundle();
        args.putString("CAPTION", currentCaption);
        args.putSerializable("CAPTIONS", mCaptionsList);
        captionsBottomSheet.setArguments(args);
        captionsBottomSheet.setListener(this);
        captionsBottomSheet.show(getSupportFragmentManager(), captionsBottomSheet.getTag());
    }

    @Override
    public void onBackButtonClick() {
        onBackPressed();
    }

    /**
     * Sent as a local broadcast, so only receivers in this app see OPEN_COURSE_ITEM with the
     * current id, direction and enable flag.
     */
    private void openCourseItem(String itemId, String action, boolean isCurrentItemCompleted) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", isCurrentItemCompleted);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ignored when no player exists, which also leaves speedFlag unchanged; otherwise the speed is
     * remembered for reapplication after a rebuild.
     */
    @Override
    public void changePlayBackSpeed(float speed) {
        if (player == null) {
            return;
        }
        currentSpeed = speed;
        // Pitch stays at 1, so only speed changes.
        PlaybackParameters param = new PlaybackParameters(speed, 1f);
        player.setPlaybackParameters(param);
        speedFlag = true;
    }

    /**
     * A caption change rebuilds the player with the new sidecar URL and returns to the same
     * position. It is skipped for downloaded content, when there is no player or caption list, or
     * when the same label is chosen again.
     */
    @Override
    public void changeCaption(FiltersEntity obj, boolean isChecked) {
        if (isCourseDownloaded || isItemDownloaded) {
            return;
        }

        if (player == null) {
            return;
        }

        if (mCaptionsList == null) {
            return;
        }

        String key = obj.getLabel();

        if (currentCaption != null && currentCaption.equalsIgnoreCase(key)) {
            return;
        }
        currentCaption = key;
        currentCaptionUrl = obj.getLanguageKey();
        // The position is captured before release, because releasePlayer discards the player.
        long seekTo = player.getCurrentPosition();
        releasePlayer();
        showCaptions = isChecked;
        simpleExoPlayerView.disableCaptionsView(isChecked);
        // initializePlayer reads currentCaptionUrl and showCaptions, so both must be set before
        // this call. The explicit seek afterwards returns to the captured position.
        initializePlayer();
        player.seekTo(seekTo);
    }

    @Override
    public void restUiFlags() {
        resetUiFlags();
    }

    /**
     * Downloaded content, the same label again and a missing player all leave quality unchanged.
     * With URLs, the player is rebuilt on the new stream; without them, track-selector limits
     * choose among the current stream's bitrates.
     */
    @Override
    public void changePlayBackQuality(FiltersEntity obj) {
        if (isCourseDownloaded || isItemDownloaded) {
            return;
        }

        String key = obj.getLabel();

        // Labels are compared case-insensitively with the last choice, which starts as the
        // localized auto label.
        if (currentQuality.equalsIgnoreCase(key)) {
            return;
        }

        if (player == null) {
            return;
        }
        currentQuality = key;
        if (hasQualityUrls) {
            long seekTo = player.getCurrentPosition();
            releasePlayer();
            Uri uri = Uri.parse(obj.getLanguageKey());
            // The new stream becomes the intent data, which is where initializePlayer reads the
            // ACTION_VIEW URI.
            getIntent().setData(uri);
            initializePlayer();
            player.seekTo(seekTo);
        } else {
            // Every format with a known bitrate in the current track groups is collected, in group
            // and track order, without filtering by track type.
            if (bitRateList.size() == 0) {
                TrackGroupArray trackGroups = player.getCurrentTrackGroups();
                List<Format> videoBitRates = new ArrayList<Format>();
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup group = trackGroups.get(groupIndex);
                    if (group != null) {
                        for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                            Format format = group.getFormat(trackIndex);
                            if (format != null && format.bitrate != Format.NO_VALUE) {
                                videoBitRates.add(format);
                            }
                        }
                    }
                }
                // With one bitrate or none there is nothing to choose between, so no parameters
                // change.
                if (videoBitRates.size() <= 1) {
                    return;
                }

                for (int i = 0; i < videoBitRates.size(); i++) {
                    Format item = videoBitRates.get(i);
                    bitRateList.add(item.bitrate);
                }
            }

            // Each choice starts from the default parameters, so an earlier limit does not carry
            // over.
            DefaultTrackSelector.Parameters parameters = DefaultTrackSelector.Parameters.DEFAULT;
            DefaultTrackSelector.Parameters selectionParameters = null;

            if (key.equalsIgnoreCase(mApp.getSpString(R.string.low,"low"))) {
                selectionParameters = parameters.buildUpon().setForceLowestBitrate(true).build();
            } else if (key.equalsIgnoreCase(mApp.getSpString(R.string.high,"high"))) {
                selectionParameters = parameters.buildUpon().setForceHighestSupportedBitrate(true).build();
            } else if (key.equalsIgnoreCase(mApp.getSpString(R.string.medium,"medium"))) {
                // Medium caps video at the middle entry of the list in collection order. For
                // example, [300000, 800000, 1500000, 3000000] has size 4, index 2, and a cap of
                // 1500000.
                int middle = bitRateList.get(bitRateList.size() / 2);
                selectionParameters = parameters.buildUpon().setMaxVideoBitrate(middle).build();
            } else if (key.equalsIgnoreCase(mApp.getSpString(R.string.auto,"auto"))) {
                // Auto removes the cap with Integer.MAX_VALUE, returning to adaptive selection.
                selectionParameters = parameters.buildUpon().setMaxVideoBitrate(Integer.MAX_VALUE).build();
            }

            // A label matching none of the four localized names leaves the parameters null here.
            trackSelector.setParameters(selectionParameters);
        }

    }

    /**
     * Runs on the UI thread. If Utility.updateOfflineCourseList reports the course as lapsed, a
     * toast is shown and the task is cleared back to the home screen's My Courses tab; otherwise,
     * viewing-hour tracking stops for this session.
     */
    private void onTimeExpired() {
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        } else {
            viewingHourFlag = false;
        }
    }

    /**
     * A completion new to this session asks the course contents screen to refresh its items.
     */
    @Override
    public void onBackPressed() {
        if (isCourse && isCompleted && !isAlreadyCompleted) {
            CourseTocActivity2.sRefreshItemFlag = true;
        }

        // When nothing would be left underneath, the course contents screen is started so going
        // back lands there. Its COURSE_TYPE depends on substrings of the packageName string
        // resource.
        boolean lastActivityInStack = Utility.isLastActivityInStack(this);
        if (lastActivityInStack) {
            String packageName = getResources().getString(R.string.packageName);
            Intent intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
            intent.putExtra("TITLE", "");
            intent.putExtra("COURSE_ID", mCourseId);
            if (packageName.contains("suraasa")) {
                intent.putExtra("COURSE_TYPE", "gamified");
            } else if (packageName.contains("idams")) {
                intent.putExtra("COURSE_TYPE", "sdcard");
            } else {
                intent.putExtra("COURSE_TYPE", mCourseType);
            }
            intent.putExtra("IS_SAMPLE", false);
            this.startActivity(intent);
            this.finish();
        }
        // Runs in both cases; when the contents screen was just started, it finishes this activity
        // a second time.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The old player is released and the new intent stored, so the next initializePlayer reads the
     * new action and URIs. A zero resume position clears the resume point.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        shouldAutoPlay = true;
        if (resumePosition == 0) {
            clearResumePosition();
        }
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * On API 24 and above, the player lives from onStart to onStop, so it keeps playing while the
     * window is visible but not focused.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isCasting) {
            return;
        }
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    /**
     * Mirroring found at resume stops playback and skips the timers. The player is built here on
     * API 23 and below, or whenever it is missing, and the viewing-hour balance is reloaded for
     * courses.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isCasting) {
            return;
        }
        if (isScreenMirroring()) {
            if (player != null) {
                player.stop();
            }
            return;
        }
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
        if (isCourse) {
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            // A stored balance turns on viewing-hour tracking for this session.
            if (timeRemaining != null) {
                viewingHourFlag = true;
            }
            if (speedFlag){
                changePlayBackSpeed(currentSpeed);
            }
        }
        // startTimer returns at once when the timer is already running or playback is blocked.
        startTimer();
    }

    /**
     * Saves one last partial report and checks completion before the player may be released below.
     * The viewing-hour balance is then handed to the course list, and the timers stop.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            updateVideoSeekTime();
        }
        // This is the same 30-second rule used by the timer, applied once more in case the user
        // leaves near the end.
        if (!isCompleted && (player != null) && (player.getDuration() - player.getCurrentPosition()) < 30000) {
            isCompleted = true;
            saveCourseProgress();
        }

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        // If the course list accepts the updated balance, it is stored and the course list is
        // flagged to refresh.
        if (isCourse && viewingHourFlag && timeRemaining != null) {
            viewingHourFlag = false;
            if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                MyCoursesFragment.sRefreshCourseListFlag = true;
            }
        }
        stopTimerTask();
    }

    /**
     * The player is released here on API 24 and above, matching its creation in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The ads loader is released and any timers still running are stopped when the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAdsLoader();
        stopTimerTask();
    }

    /**
     * Reached after initializePlayer asked for storage permission. A grant retries initialization;
     * a denial shows a toast and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToast(R.string.storage_permission_denied);
            finish();
        }
    }

    // Internal methods

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The activity handles the key first; only unhandled keys go to the player view's own
        // controls.
        return super.dispatchKeyEvent(event) || simpleExoPlayerView.dispatchKeyEvent(event);
    }

    /**
     * Builds a player if none exists, then builds the media source from the intent and prepares
     * it. Callers that seek right after must ensure this returned early only when the player was
     * already there.
     */
    private void initializePlayer() {
        if (timeBasedFlag) {
            return;
        }

        Intent intent = getIntent();

        boolean needNewPlayer = player == null;
        // Captions are merged only when a caption list exists and captions are enabled, and also
        // only when a caption URL is set.
        boolean isEnabledCaption = mCaptionsList != null && showCaptions;

        if (needNewPlayer) {
            TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);

            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            // The DRM manager is built only when a scheme UUID is supplied; on failure, the
            // specific reason picks the toast and no player is created.
            UUID drmSchemeUuid = intent.hasExtra(DRM_SCHEME_UUID_EXTRA)
                    ? UUID.fromString(intent.getStringExtra(DRM_SCHEME_UUID_EXTRA)) : null;
            if (drmSchemeUuid != null) {
                String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL);
                String[] keyRequestPropertiesArray = intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES);

                int errorStringId = R.string.error_drm_unknown;

                try {
                    drmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray);

                } catch (UnsupportedDrmException e) {
                    errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                            ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
                }
                if (drmSessionManager == null) {
                    showToast(errorStringId);
                    return;
                }
            }

            boolean preferExtensionDecoders = intent.getBooleanExtra(PREFER_EXTENSION_DECODERS, false);
            // Extension renderers are off unless the application enables them; if it does,
            // PREFER_EXTENSION_DECODERS chooses PREFER over ON.
            @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
                    ((ApplicationLevel) getApplication()).useExtensionRenderers()
                            ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, drmSessionManager, extensionRendererMode);

            DefaultLoadControl loadControl = new DefaultLoadControl();

            // The player uses the activity's own DefaultLoadControl class and reports to this
            // activity and to eventLogger.
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, loadControl);
            player.addListener(this);

            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setMetadataOutput(eventLogger);

            simpleExoPlayerView.setPlayer(player);
            // The saved play state is carried across rebuilds, so a paused video stays paused
            // after a caption or quality change.
            player.setPlayWhenReady(shouldAutoPlay);
        }
        String action = intent.getAction();
        Uri[] uris;
        String[] extensions;
        if (ACTION_VIEW.equals(action)) {
            uris = new Uri[]{intent.getData()};
            extensions = new String[]{intent.getStringExtra(EXTENSION_EXTRA)};
        } else if (ACTION_VIEW_LIST.equals(action)) {
            String[] uriStrings = intent.getStringArrayExtra(URI_LIST_EXTRA);
            uris = new Uri[uriStrings.length];
            for (int i = 0; i < uriStrings.length; i++) {
                uris[i] = Uri.parse(uriStrings[i]);
            }
            // Extensions are matched by index to the URIs.
            extensions = intent.getStringArrayExtra(EXTENSION_LIST_EXTRA);
            if (extensions == null) {
                extensions = new String[uriStrings.length];
            }
        } else {
            // The action name is included in the toast; nothing is prepared.
            showToast(getString(R.string.unexpected_intent_action, action));
            return;
        }
        // If reading local URIs needs a permission, the request is made and this call ends;
        // onRequestPermissionsResult calls back in.
        if (Util.maybeRequestReadExternalStoragePermission(this, uris)) {
            return;
        }

        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {

            mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
        }

        // A single URI is played directly; several are played back to back in one concatenated
        // source.
        MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);
        String adTagUriString = intent.getStringExtra(AD_TAG_URI_EXTRA);
        if (adTagUriString != null) {
            Uri adTagUri = Uri.parse(adTagUriString);
            // A different ad tag discards the previous loader so a new one is built for it. If
            // wrapping fails, playback continues without ads after a toast.
            if (!adTagUri.equals(loadedAdTagUri)) {
                releaseAdsLoader();
                loadedAdTagUri = adTagUri;
            }
            try {
                mediaSource = createAdsMediaSource(mediaSource, Uri.parse(adTagUriString));
            } catch (Exception e) {
                showToast(R.string.ima_not_loaded);
            }
        } else {
            releaseAdsLoader();
        }
        // With a resume point, prepare keeps the seeked position; without one, it resets to the
        // default.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }

        if (isEnabledCaption && !currentCaptionUrl.isEmpty()) {
            // The sidecar is declared as WebVTT in English with relative sample offsets and played
            // alongside the media through a merging source; cues go to SubTitleListener.
            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, null, -1, -1, "en", null, Format.OFFSET_SAMPLE_RELATIVE);
            Uri subtitleUri = Uri.parse(currentCaptionUrl);
            SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource(subtitleUri, mediaDataSourceFactory, textFormat, C.TIME_UNSET);
            MergingMediaSource mergeSource = new MergingMediaSource(mediaSource, subtitleSource);
            player.addTextOutput(new SubTitleListener());
            player.prepare(mergeSource, !haveResumePosition, false);
        } else {
            player.prepare(mediaSource, !haveResumePosition, false);
        }

        updateButtonVisibilities();
    }

    /**
     * The stream type comes from the URI unless an extension overrides it; for example, "m3u8" is
     * inferred from ".m3u8" as HLS. Unrecognized types throw IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        switch (type) {
            // DASH and SmoothStreaming fetch manifests with a factory that has no bandwidth meter
            // and fetch chunks with the metered factory.
            case C.TYPE_DASH:
                return new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_SS:
                return new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_HLS:
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, eventLogger);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        mainHandler, eventLogger);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Requests go to licenseUrl through an HTTP factory without a bandwidth meter. Key request
     * headers are taken in name, value pairs.
     */
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(UUID uuid,
                                                                              String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {

        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, buildHttpDataSourceFactory(false));
        if (keyRequestPropertiesArray != null) {
            // The bound length - 1 skips an unpaired trailing name; for example, a length-5 array
            // yields pairs 0-1 and 2-3 and ignores index 4.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }

        return new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), drmCallback, null,
                mainHandler, eventLogger);

    }

    /**
     * The play state and position are saved before release, so the next initializePlayer restores
     * both. The player-bound objects are nulled so they are rebuilt with the next player.
     */
    private void releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            updateResumePosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Requires a live player; a negative content position is clamped to 0.
     */
    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = Math.max(0, player.getContentPosition());
    }

    /**
     * With an unset window, the next prepare starts at the default position rather than seeking.
     */
    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #BANDWIDTH_METER} as a listener to the new
     *                          DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((ApplicationLevel) getApplication())
                .buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Returns a new HttpDataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #BANDWIDTH_METER} as a listener to the new
     *                          DataSource factory.
     * @return A new HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return ((ApplicationLevel) getApplication())
                .buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Returns an ads media source, reusing the ads loader if one exists.
     */
    @SuppressWarnings("unchecked")
    private MediaSource createAdsMediaSource(MediaSource mediaSource, Uri adTagUri) throws Exception {
        // The IMA extension classes are loaded via reflection.
        Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
        // Only the first call builds the loader and its overlay; later calls reuse both regardless
        // of the tag, because initializePlayer clears the loader whenever the tag changes.
        if (imaAdsLoader == null) {
            imaAdsLoader = loaderClass.getConstructor(Context.class, Uri.class).newInstance(this, adTagUri);

            // The ads overlay is placed in the player view's overlay frame, which releaseAdsLoader
            // empties.
            adOverlayViewGroup = new FrameLayout(this);
            simpleExoPlayerView.getOverlayFrameLayout().addView(adOverlayViewGroup);
        }
        Class<?> sourceClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsMediaSource");
        Constructor<?> constructor = sourceClass.getConstructor(MediaSource.class, DataSource.Factory.class,
                loaderClass, ViewGroup.class);
        return (MediaSource) constructor.newInstance(
                mediaSource, mediaDataSourceFactory, imaAdsLoader, adOverlayViewGroup);
    }

    /**
     * Calls release through reflection, because the class is loaded at runtime. Any reflection
     * failure is rethrown unchecked, and the tag and overlay are cleared so the next tag starts
     * fresh.
     */
    private void releaseAdsLoader() {
        if (imaAdsLoader != null) {
            try {
                Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
                Method releaseMethod = loaderClass.getMethod("release");
                releaseMethod.invoke(imaAdsLoader);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            imaAdsLoader = null;
            loadedAdTagUri = null;
            simpleExoPlayerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    // Player.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    /**
     * At the end, course playback is marked complete and saved. Reaching ready starts or stops the
     * reporting timers depending on playWhenReady, and the timers also stop at the end.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (state == Player.STATE_ENDED) {
            showControls();
            if (isCourse) {
                isCompleted = true;
                saveCourseProgress();
            }
        }
        if (state == Player.STATE_READY) {
            if (playWhenReady) {
                startTimer();
            } else {
                stopTimerTask();
            }
        }
        if (state == Player.STATE_ENDED && isTimerRunning) {
            stopTimerTask();
        }
        updateButtonVisibilities();
    }

    /**
     * The ad tag for which imaAdsLoader was built; compared in initializePlayer to decide whether
     * to rebuild.
     */
    private Uri loadedAdTagUri;

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Do nothing.
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (player == null) {
            return;
        }
        if (player.getPlaybackError() != null) {
            // The user has performed a seek whilst in the error state. Update the resume position so
            // that if the user then retries, playback will resume from the position to which they seeked.
            updateResumePosition();
        }
    }

    /**
     * Falling behind a live window restarts from the live default position; any other error keeps
     * the current position so a later retry resumes there.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (isBehindLiveWindow(e)) {
            clearResumePosition();
            initializePlayer();
        } else {
            updateResumePosition();
            updateResumePosition();
            updateButtonVisibilities();
            showControls();
        }
    }

    @Override
    @SuppressWarnings("ReferenceEquality")
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
        // Reference comparison means the same track arrays do not repeat the unsupported video or
        // audio toasts.
        if (trackGroups != lastSeenTrackGroupArray) {
            MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO)
                        == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_video);
                }
                if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO)
                        == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_audio);
                }
            }
            lastSeenTrackGroupArray = trackGroups;
        }
    }

    // User controls

    private void updateButtonVisibilities() {
        // The player and its mapped track info must both exist before the renderers are walked.
        if (player == null) {
            return;
        }

        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.length; i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
        }
    }

    private void showControls() {

    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * True only for source errors with a BehindLiveWindowException somewhere in their cause chain;
     * the loop walks causes until none remain.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Runs on a new thread because it may post to the server. Downloaded content also enables the
     * item in preferences; the completed call is posted when online and not SD-card based;
     * reporting then stops.
     */
    private void saveCourseProgress() {
        new Thread(() -> {
            GalridexLogger.info("VideoPlayerActivity", isItemDownloaded + " Play back completed " + isCourseDownloaded);
            if (isCourseDownloaded || isItemDownloaded) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
            if (Utility.isInternetConnected(this) && !Utility.isSdCardBasedCourse(mCourseType)) {
                try {
                    ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<>());
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
            stopTimerTask();
        }).start();
    }

    /**
     * Uses execute rather than the pool executor, so session creations run one after another.
     * pubId is sent empty, and failures are only printed.
     */
    private void createVideoAnalyticsSessionInBackground() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Map<String, String> input = new HashMap<>();
                    input.put("videoId", mItemId);
                    input.put("videoTitle", mItemTitle);
                    input.put("videoType", mItemType);
                    input.put("pubId", "");
                    ApiClient.doPostRequest("users/videoSession/create", input);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        //noinspection unchecked
        task.execute((Void) null, null, null);
    }

    /**
     * Returns true, and blocks playback with a dialog that closes the screen, when a display other
     * than the device's own is on. An organization setting that allows mirroring skips the check.
     */
    private boolean isScreenMirroring() {
        if (mPrefs.getBooleanFromOrgByTag("screenMirroring")) {
            return false;
        }
        // A single display means no external screen, so no names are checked.
        if (DisplayManagerCompat.getInstance(this).getDisplays().length > 1) {
            Display[] activeDisplays = DisplayManagerCompat.getInstance(this).getDisplays();
            String screenNames = "";
            // At least one external display (screen mirroring) is enabled.
            for (Display display : activeDisplays) {
                // Displays named as built-in, a pen off-screen surface, or screencap do not count
                // as mirroring.
                if (display.getState() == Display.STATE_ON && !display.getName().contains("Built-in") && !display.getName().equalsIgnoreCase("Digital Pen off-screen display") && !display.getName().equalsIgnoreCase("screencap")) {
                    isCasting = true;
                    screenNames = "," + display.getName();
                }
            }
            if (isCasting) {
                // screenNames holds a comma followed by a matching display name; substring(1)
                // drops the comma for the alert text.
                showSubscriptionPlanAlert(getString(R.string.screen_cast_alert, screenNames.substring(1)));
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
     */
    private void showSubscriptionPlanAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).
                setCancelable(false).
                setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).show();
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * Receives caption cues from the player and forwards them to the layout's SubtitleView,
     * printing each batch to standard output.
     */
    public class SubTitleListener implements TextRenderer.Output {
        @Override
        public void onCues(List<Cue> cues) {
            System.out.println("cues.toString() = " + cues.toString());
            if (mSubTitleView != null) {
                mSubTitleView.onCues(cues);
            }
        }
    }

    /**
     * Pages are built on demand, and the page count follows allowDiscussions: two pages
     * (discussion, description) when discussions are allowed, otherwise the description only.
     */
    private class VideoItemViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Titles use localized strings, with their keys as fallbacks; index 0 is discussion and
         * index 1 is description.
         */
        private final String TITLES[] = {mApp.getSpString(R.string.coursediscussion,"coursediscussion"),
                mApp.getSpString(R.string.coursedescription,"coursedescription")};

        private VideoItemViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // With one page, position 0 is mapped to the description fragment.
            if (!allowDiscussions) {
                position = 1;
            }
            switch (position) {
                case 0:
                    fragment = new DiscussionFragment();
                    Bundle args1 = new Bundle();
                    args1.putString("FEED_TYPE", "All");
                    args1.putBoolean("FROM_COURSE_TAB", true);
                    args1.putBoolean("IS_SAMPLE", isSample);
                    args1.putString("CIRCLE_ID", "");
                    args1.putString("ITEM_ID", mItemId);
                    args1.putString("COURSE_ID", mCourseId);
                    args1.putString("DISCUSSION_TYPE", "");
                    args1.putBoolean("IS_DOWNLOADED", false);
                    args1.putBoolean("IS_VIDEO", true);
                    fragment.setArguments(args1);
                    break;
                case 1:
                    fragment = new StoreCourseDescriptionFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("ITEM_DESCRIPTION", mVideoDescription);
                    args.putString("ITEM_ID", mItemId);
                    args.putString("COURSE_ID", mCourseId);
                    args.putBoolean("IS_SAMPLE", isSample);
                    args.putBoolean("IS_ITEM_DOWNLOADED", isItemDownloaded);
                    fragment.setArguments(args);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return (allowDiscussions) ? 2 : 1;
        }

        /**
         * With discussions off, the single page always takes the description title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return (allowDiscussions) ? TITLES[position] : TITLES[1];
        }
    }
}

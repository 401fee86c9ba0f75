/*
 * Shows a scheduled live class and moves between four screens: a countdown before the start, a
 * waiting screen that polls the server, the live or recorded stream in a WebView, and an ended
 * screen that can offer the recording. The screen is chosen in onCreate from intent extras or
 * saved state. startLiveVideo re-checks the server every five seconds until the class is live or
 * ended, and the countdown calls it once when it finishes. While the activity is started, a
 * java.util.Timer reports watched seconds to the course time endpoint. Download progress arrives
 * by local broadcast and is kept in the shared status field, which refreshStatus and the click
 * handlers in initDownloader branch on.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Spc;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the live class screen; all its state lives in the fields below and is shared by
 * the WebView callbacks, the timers and the background tasks.
 */
public class LiveClassActivity extends AppCompatActivity {

    private WebView mWebView;
    /**
     * These start as empty strings, but onCreate overwrites them from getStringExtra, so they are
     * null whenever the launching intent lacks the extra.
     */
    private String mItemId = "";
    private String mItemTitle = "";
    private String mCourseId = "";
    /**
     * Seconds until the class goes live. startGoLiveTimer multiplies it by 1000, onCreate compares
     * it against 86400, and each countdown tick decrements it.
     */
    private long timeToLive = 0;
    private TextView mTimerTextview;
    private TextView mTimerLabel;
    private ApplicationLevel mApp;
    private CountDownTimer countDownTimer;
    private LinearLayout timerView;
    boolean isLive = false;
    private ImageView mThumbnail;
    private String streamUrl;
    private TextView mPreMessageTextView;
    private String preLiveMessage;
    private String postLiveMessage;
    private SessionUtility mPrefs;
    private Button mViewRecordingButton;
    private LinearLayout mViewRecordingContainer;
    private static final String KEY_TIME_TO_LIVE = "time_to_live";
    private static final String KEY_IS_LIVE = "is_live";
    /**
     * When true, the stream URL plays in the WebView and most of its requests are fetched through
     * loadResourceByUrl.
     */
    boolean showRecording = false;
    /**
     * Recording id, read from the intent only when the native-player flag is set; otherwise it
     * stays null.
     */
    String liveClassId;
    private ImageView mDownloadIcon;
    private BroadcastReceiver mDownloadReceiver;
    /**
     * Download state of this recording: an empty string, or a word such as DOWNLOADING or
     * DOWNLOADED. refreshStatus and initDownloader switch on it, so it must be non-null when they
     * run.
     */
    private String status;
    private FrameLayout mDownloadIconParent;
    boolean showRecordingInNativePlayer = false;
    String videoDescription;
    /**
     * HLS playlist address, written by playRecordingInNativePlayer's background step and read in
     * its onPostExecute on the UI thread.
     */
    Uri uri;
    private static final String KEY_IS_STREAM_ENDED = "is_stream_ended";
    boolean isStreamEnded = false;
    /**
     * Shown in the timer label instead of a ticking countdown when the start is more than 24 hours
     * away.
     */
    private String startDate;
    protected FrameLayout mFullscreenContainer;

    /**
     * Cancels the usage timer and drops the reference. A cancelled java.util.Timer cannot be
     * scheduled again, so startTimer always builds a new one.
     */
    public void stopTimerTask() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Reused for every time report; each call overwrites the itemId and time keys before posting.
     */
    Map<String, String> inputMap = new HashMap<>();
    Timer timer;
    TimerTask timerTask;
    /**
     * Wall-clock time of the last report. updateTimeOnPause subtracts it from the current time to
     * send only the seconds not yet reported.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();

    /**
     * Called from onStart and paired with stopTimerTask in onStop, so only one usage timer runs
     * while the activity is visible.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        // Reset here so the leftover reported in onStop counts from this start and not from an
        // earlier session.
        mostRecentTimeStamp = System.currentTimeMillis();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, the TimerTask first runs after 60000ms and then every 60000ms
        timer.schedule(timerTask, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS);
    }

    /**
     * Sends the seconds since the last report on the thread-pool executor, because the post is a
     * network call. For example, a last report at 100000 ms and a stop at 145500 ms send 45,
     * because integer division drops the half second.
     */
    private void updateTimeOnPause() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                long currentTimeStamp = System.currentTimeMillis();
                int diff = (int) ((currentTimeStamp - mostRecentTimeStamp) / 1000);
                updateTimeInBackground(diff);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null, null, null});
    }

    /**
     * Blocking network call, so it must run off the main thread. A thrown exception is printed and
     * leaves the response null, so nothing else happens. If the response body is the auth-mismatch
     * text, the login screen opens on the UI thread and this activity finishes.
     */
    private void updateTimeInBackground(int diff) {
        inputMap.put("itemId", mItemId);
        inputMap.put("time", String.valueOf(diff));
        ServiceResponse serviceResponse = null;
        try {
            serviceResponse = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serviceResponse != null && serviceResponse.getResponse().equals("Auth token do not match")) {
            runOnUiThread(() -> {
                Utility.startLoginActivity(LiveClassActivity.this);
                finish();
            });
        }
    }

    /**
     * Builds the job the timer runs each interval: reset the last-report time, then report a full
     * interval's worth of seconds.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {

            public void run() {
                // The reset is posted to the UI thread, while the report below runs on the timer
                // thread, so onStop sends only the time after this tick.
                LiveClassActivity.this.runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                updateTimeInBackground(Spc.DEFAULT_TIME_UPDATE_INTERVAL);
            }

        };

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        // Keeps the display on during the class. onPause clears this flag and onResume adds it
        // back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));
        }

        mWebView = findViewById(R.id.webview);
        Intent intent = getIntent();
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemTitle = intent.getStringExtra("ITEM_TITLE");
        timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0);
        preLiveMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postLiveMessage = intent.getStringExtra("POST_LIVE_MESSAGE");
        startDate = intent.getStringExtra("START_DATE");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        showRecordingInNativePlayer = intent.getBooleanExtra("SHOW_RECORDING2", false);
        // The recording id is only taken when the recording will play in the native player.
        // Download paths and the playback URL depend on it.
        if (showRecordingInNativePlayer) {
            liveClassId = intent.getStringExtra("RECORDING_ID");
        }

        showRecording = intent.getBooleanExtra("SHOW_RECORDING", false);
        streamUrl = intent.getStringExtra("URL");

        mTimerTextview = findViewById(R.id.timer_text);
        mPreMessageTextView = findViewById(R.id.message_text);
        mTimerLabel = findViewById(R.id.timer_label);
        timerView = findViewById(R.id.timer_view);
        mThumbnail = findViewById(R.id.thumbnail);

        mViewRecordingButton = findViewById(R.id.view_recording_button);
        mViewRecordingContainer = findViewById(R.id.view_recording_container);
        mDownloadIcon = findViewById(R.id.download_recording);
        mDownloadIconParent = findViewById(R.id.download_icon_container);

        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();

        // Receives progress from the download service. Broadcasts for any other course or item are
        // ignored, so several downloads can run without disturbing this screen.
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String courseId = intent.getStringExtra("COURSE_ID");
                String itemId = intent.getStringExtra("ITEM_ID");

                // mCourseId and mItemId must be non-null here, because equals is called on them.
                if (!mCourseId.equals(courseId) || !mItemId.equals(itemId)) {
                    return;
                }

                // Progress is only shown for DOWNLOADING; refreshStatus ignores it for every other
                // status.
                int progress = intent.getIntExtra("PROGRESS", 0);
                status = intent.getStringExtra("STATUS");
                refreshStatus(progress);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver, new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS"));

        // Saved state overrides the intent flags and the remaining seconds, so a recreated
        // activity resumes the countdown where it stopped. The URLs, messages and ids come from
        // the intent again.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean(KEY_IS_LIVE);
            isStreamEnded = savedInstanceState.getBoolean(KEY_IS_STREAM_ENDED);
            showRecordingInNativePlayer = savedInstanceState.getBoolean("SHOW_RECORDING2");
            showRecording = savedInstanceState.getBoolean("SHOW_RECORDING");
            timeToLive = savedInstanceState.getLong(KEY_TIME_TO_LIVE);
        }

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Every stream page and resource is fetched fresh rather than from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // File pages may load, but a file URL page cannot read other file URLs.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Lets the stream start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are needed by embedded parts of the stream page served from
            // other domains.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Camera or microphone access is granted only to pages whose scheme and host match
                // streamUrl; every other origin is denied.
                if (!isStreamOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }
                // The web grant covers all requested resources at once. For audio, the Android
                // runtime permission is then checked separately, so the grant happens before the
                // runtime prompt is answered.
                request.grant(request.getResources());

                String[] requestedResources = request.getResources();
                for (String r : requestedResources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);
                    }
                }
            }

            // State for the WebView's fullscreen video view, kept so onHideCustomView can undo
            // exactly what onShowCustomView changed.
            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;
            private int mOriginalOrientation;
            private int mOriginalSystemUiVisibility;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // if a custom view is already shown, hide it instead of showing the new one
                if (mCustomView != null) {
                    onHideCustomView();
                    return;
                }

                mCustomView = view;
                // Saved before the change so onHideCustomView can restore the previous system UI
                // flags and orientation.
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                mOriginalOrientation = getRequestedOrientation();

                mCustomViewCallback = callback;

                ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Hides the status bar while the video is fullscreen.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                |View.SYSTEM_UI_FLAG_FULLSCREEN
                );

            }

            // Only valid after onShowCustomView, since it calls the stored callback; the callback
            // is then cleared so a later show starts clean.
            @Override
            public void onHideCustomView() {
                // hide the custom view
                ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
                mCustomView = null;

                // show the status bar and other UI elements
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.live_class_bg_color));
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                setRequestedOrientation(mOriginalOrientation);

                // inform the client that the custom view is hidden
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        });

        // shouldInterceptRequest runs on a WebView thread, not the UI thread. That is why the
        // ended screen is posted with runOnUiThread.
        mWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    // In recording mode, every request except inline data pages, index.html and
                    // resources/ paths is fetched by this activity, so the app's session can be
                    // added to it. Outside recording mode, a URL containing meetingEnded switches
                    // to the ended screen.
                    if (showRecording && !url.contains("data:text/html") && !url.contains("index.html") && !url.contains("resources/")) {
                        return loadResourceByUrl(url);
                    } else if (url.contains("meetingEnded")) {
                        runOnUiThread(() -> onLiveClassEnded());
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // Cover image for the item, with the default course cover shown if it fails to load.
        String thumbUrl = ApiClient.BASE_URL + "videos/" + mItemId + "/cover";
        GlideApp.with(this).load(thumbUrl).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(mThumbnail);

        // The order of these checks decides the screen. An intent with timeToLive 300 and isLive
        // true shows the countdown, because the timeToLive check comes before the isLive check.
        if (showRecordingInNativePlayer) {
            onLiveClassEnded();
            // The early returns in the two recording branches skip the camera and microphone
            // request at the end of onCreate.
            return;
        } else if (showRecording) {
            timerView.setVisibility(View.GONE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.GONE);
            mThumbnail.setVisibility(View.GONE);
            mViewRecordingContainer.setVisibility(View.GONE);
            mWebView.loadUrl(streamUrl);
            return;
        } else if (timeToLive > 0) {
            mThumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            mTimerLabel.setVisibility(View.VISIBLE);
            mPreMessageTextView.setVisibility(View.VISIBLE);
            mViewRecordingContainer.setVisibility(View.GONE);
            // 86400 seconds is 24 hours. With 90000 seconds left, the label shows the start date
            // and no countdown runs; with 3600 seconds left, it ticks down from 01h:00m:00s.
            if (timeToLive > 86400) { // more than 24 hrs
                mTimerLabel.setText(mApp.getSpString(R.string.live_class_timer_label, "live_class_timer_label", startDate));
                mTimerTextview.setVisibility(View.GONE);
            } else {
                mTimerLabel.setText(mApp.getSpString(R.string.time_to_go_live, "time_to_go_live"));
                mTimerTextview.setVisibility(View.VISIBLE);
                startGoLiveTimer();
            }
            mPreMessageTextView.setText(preLiveMessage);
        } else if (isLive) {
            timerView.setVisibility(View.GONE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.GONE);
            mThumbnail.setVisibility(View.GONE);
            mViewRecordingContainer.setVisibility(View.GONE);
            mWebView.loadUrl(streamUrl);
        } else if (isStreamEnded) {
            onLiveClassEnded();
        } else {
            mThumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            mTimerTextview.setVisibility(View.GONE);
            mViewRecordingContainer.setVisibility(View.GONE);
            mTimerLabel.setText(mApp.getSpString(R.string.pre_live_class_message, "pre_live_class_message"));
            mTimerLabel.setVisibility(View.VISIBLE);
            mPreMessageTextView.setText(preLiveMessage);
            // No start time is known, so the screen asks the server again after five seconds.
            new Handler().postDelayed(() -> startLiveVideo(), 5000);
        }

        // Reached by the countdown, live, ended and waiting screens. Camera and microphone are
        // requested once, up front, unless both are already granted.
        String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (!(Utility.hasPermissions(this, cameraPermissions))) {
            ActivityCompat.requestPermissions(this, cameraPermissions, 1);
        }
    }

    /**
     * During a live class, leaving needs confirmation. The neutral button really leaves and the
     * negative button just closes the dialog; at any other time back works as usual.
     */
    @Override
    public void onBackPressed() {
        if (isLive) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(mApp.getSpString(R.string.leave_class_title, "leave_class_title"))
                    .setMessage(mApp.getSpString(R.string.leave_class_alert, "leave_class_alert"))
                    .setCancelable(true)
                    .setNeutralButton(mApp.getSpString(R.string.leave_class_button_label, "leave_class_button_label"), (dialog1, which) -> {
                            dialog1.dismiss();
                            LiveClassActivity.super.onBackPressed();
                    }).setNegativeButton(mApp.getSpString(R.string.no, "no"), (dialog12, which) -> dialog12.dismiss()).create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Compares only scheme and host, ignoring case. A different port or path on the same host
     * still matches, and a null origin or stream URL never matches.
     */
    private boolean isStreamOrigin(Uri origin) {
        if (origin == null || streamUrl == null) {
            return false;
        }
        Uri stream = Uri.parse(streamUrl);
        String host = stream.getHost();
        String scheme = stream.getScheme();
        return host != null && scheme != null
                && host.equalsIgnoreCase(origin.getHost())
                && scheme.equalsIgnoreCase(origin.getScheme());
    }

    /**
     * Requests the runtime permission only when it is not yet granted and Android does not ask for
     * a rationale; in the rationale case a toast is shown instead of a prompt.
     */
    public void askForPermission(String origin, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the page history saved by onSaveInstanceState.
        mWebView.restoreState(savedInstanceState);
    }

    /**
     * Shows the ended screen. In native-player mode it also reads the stored download status and
     * wires the view and download controls; otherwise it shows the post-class message.
     */
    private void onLiveClassEnded() {
        mThumbnail.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.VISIBLE);
        mTimerTextview.setVisibility(View.GONE);
        mTimerLabel.setText(mApp.getSpString(R.string.post_live_class_message, "post_live_class_message"));
        mTimerLabel.setVisibility(View.VISIBLE);

        if (showRecordingInNativePlayer) {
            mViewRecordingContainer.setVisibility(View.VISIBLE);
            mDownloadIconParent.setVisibility(View.VISIBLE);
            mPreMessageTextView.setVisibility(View.GONE);
            // status is read before refreshStatus so the switch has a non-null value. The -1
            // progress is never displayed, because a stored status cannot trigger the DOWNLOADING
            // branch in a way that matters here.
            status = getDownloadStatusById(mCourseId, mItemId);
            refreshStatus(-1);
            initDownloader();
        } else {
            mPreMessageTextView.setText(postLiveMessage);
            mViewRecordingContainer.setVisibility(View.GONE);
        }
    }

    //Download recording stuffs from here

    private void refreshStatus(int progress) {
        switch (status) {
            case "DELETED":
            case "REMOVED":
            case "FAILED":
            case "ERROR":
                shoToast(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                break;
            case "CANCELLED":
                shoToast(mApp.getSpString(R.string.download_cancelled, "download_cancelled"));
                break;
            case "DOWNLOADED":
            case "":
                initDownloader();
                break;
            case "DOWNLOADING":
                showDownloadInProgress(progress);
                break;
            case "QUEUED":
            case "NONE":
                mViewRecordingButton.setText(mApp.getSpString(R.string.starting_download, "starting_download"));
                mDownloadIcon.setBackgroundResource(R.drawable.ic_timer_sand_white);
                break;
            case "PAUSED":
                mDownloadIcon.setBackgroundResource(R.drawable.exo_icon_play);
                mViewRecordingButton.setText(mApp.getSpString(R.string.download_paused, "download_paused"));
                break;
            case "PROCESSING":
                mDownloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                // The cast requires the platform download drawable to be an AnimationDrawable; a
                // different drawable would throw ClassCastException here.
                AnimationDrawable downloadAnimation = (AnimationDrawable) mDownloadIcon.getBackground();
                downloadAnimation.start();
                mViewRecordingButton.setText(mApp.getSpString(R.string.processing, "processing"));
                break;
        }
    }

    /**
     * Puts the icon and button back to the idle view-recording state, then shows the message.
     */
    private void shoToast(String errorMessage) {
        mDownloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        mViewRecordingButton.setText(mApp.getSpString(R.string.view_recording, "view_recording"));
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the icon from status and enables both controls. The click handlers read status when
     * clicked, not when wired, so later broadcasts change what a click does without rewiring.
     */
    private void initDownloader() {
        if (status.isEmpty()) {
            mDownloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        } else {
            mDownloadIcon.setBackgroundResource(R.drawable.ic_stat_download_complete);
        }
        mDownloadIcon.setEnabled(true);
        mViewRecordingButton.setEnabled(true);
        mViewRecordingButton.setText(mApp.getSpString(R.string.view_recording, "view_recording"));

        mViewRecordingButton.setOnClickListener(v -> {
            // An empty status means nothing is downloaded, so the recording streams from the
            // server.
            if (status.isEmpty()) {
                playRecordingInNativePlayer();
            } else if (status.equals("DOWNLOADED")) {
                // Uses the stored download root if one is set, otherwise the default base path;
                // both are followed by user id and course id.
                String basePath = mPrefs.getDownloadedBooksBasePath("");
                if (basePath.isEmpty()) {
                    basePath = DownloadUtils.getBasePath(this) + "/" + mApp.getUserId_2() + "/" + mCourseId;
                } else {
                    basePath = basePath + "/" + mApp.getUserId_2() + "/" + mCourseId;
                }
                CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(mCourseId, basePath);
                // The decrypt manager resolves the local playlist for this recording id. A null
                // result makes startVideoPlayer show an error toast.
                Uri localPlaybackUri = decryptManager.getVideoIndexFilePath(liveClassId);
                startVideoPlayer(localPlaybackUri, true);
            }

        });

        // A downloaded item offers deletion, an item not yet downloaded starts a download, and
        // clicks during any other status are ignored.
        mDownloadIcon.setOnClickListener(v -> {
            switch (status) {
                case "DOWNLOADED":
                    showOnItemDeleteALert();
                    break;
                case "":
                {
                    startDownload();
                    break;
                }
                // other statuses are ignored
                default:
                    break;
            }
        });

    }

    /**
     * Deleting removes the recording id from the downloaded list, the files, and the item's stored
     * JSON entry, then resets the controls. Finally it re-reads status, which is empty again once
     * the entry is gone.
     */
    private void showOnItemDeleteALert() {
        new AlertDialog.Builder(this)
                .setTitle(mApp.getSpString(R.string.delete_item_label, "delete_item_label"))
                .setMessage(mApp.getSpString(R.string.delete_course_item_alert, "delete_course_item_alert"))
                .setCancelable(true)
                .setNeutralButton(mApp.getSpString(R.string.ok, "ok"), (dialog1, which) -> {
                    mPrefs.removeVideoFromDownloadedVideoIdList(liveClassId);
                    DownloadUtils.deleteItemOnFileSystem(mCourseId, mItemId, this);
                    DownloadUtils.removeItemFromLiveClassDownloadJson(mPrefs, mCourseId, mItemId);
                    mDownloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
                    mViewRecordingButton.setText(mApp.getSpString(R.string.view_recording, "view_recording"));
                    status = getDownloadStatusById(mCourseId, mItemId);
                }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog12, which) -> dialog12.dismiss()).show();
    }

    /**
     * Marks the item NONE in the stored JSON before the service starts, so a re-read status
     * already shows a pending download. Files go under base path/user id/course id/item id.
     */
    private void startDownload() {
        DownloadUtils.updateLiveClassDownloadJson(mPrefs, mCourseId, mItemId, "NONE", -1);
        String downloadPath = DownloadUtils.getBasePath(this) + "/" +
                mApp.getUserId_2() + "/" + mCourseId;
        String filePath = downloadPath + "/" + mItemId;
        // The download URL carries device, organisation, user and session values as query
        // parameters.
        String downloadUrl = ApiClient.BASE_URL + "courses" + File.separator + mCourseId + File.separator + "videos" + File.separator +
                mItemId + "/download/v1?deviceId=" + Utility.getDeviceId(this) + "&orgId=" + mApp.getOrgId() + "&userId="
                + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";

        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra("COURSE_ID", mCourseId);
        downloadIntent.putExtra("ITEM_ID", mItemId);
        downloadIntent.putExtra("COURSE_PATH", filePath);
        downloadIntent.putExtra("DOWNLOAD_URL", downloadUrl);
        // The remaining extras repeat this screen's launch values under the same keys that
        // onCreate reads.
        downloadIntent.putExtra("URL", streamUrl);
        downloadIntent.putExtra("COURSE_TYPE", "normal");
        downloadIntent.putExtra("ITEM_TITLE", mItemTitle);
        downloadIntent.putExtra("TIME_TO_LIVE", timeToLive);
        downloadIntent.putExtra("IS_LIVE", isLive);
        downloadIntent.putExtra("SHOW_RECORDING", showRecording);
        downloadIntent.putExtra("SHOW_RECORDING2", showRecordingInNativePlayer);
        downloadIntent.putExtra("RECORDING_ID", liveClassId);
        downloadIntent.putExtra("IS_STREAM_ENDED", isStreamEnded);
        downloadIntent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
        downloadIntent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
        downloadIntent.putExtra("START_DATE", startDate);
        downloadIntent.putExtra("ITEM_TYPE", "liveclass");
        startService(downloadIntent);
    }

    /**
     * Disables both controls while downloading so no second download or playback can start. For
     * example, progress 42 shows "Downloading... 42%".
     */
    private void showDownloadInProgress(int progress) {
        mDownloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
        AnimationDrawable frameAnimation = (AnimationDrawable) mDownloadIcon.getBackground();
        frameAnimation.start();
        mViewRecordingButton.setText("Downloading... " + progress + "%");
        mViewRecordingButton.setEnabled(false);
        mDownloadIcon.setEnabled(false);
    }

    /**
     * Converts the remaining seconds to milliseconds and ticks once a second; 90 seconds gives a
     * 90000 ms countdown.
     */
    private void startGoLiveTimer() {

        countDownTimer = new LiveClassTimer(timeToLive * 1000, 1000);
        countDownTimer.start();
    }

    /**
     * Countdown to the start. Each tick updates the timer text and the saved seconds, and the
     * finish asks the server whether the class is live.
     */
    private class LiveClassTimer extends CountDownTimer {

        private LiveClassTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onTick(long millisUntilFinished) {
            String hourText = "00";
            String minuteText = "00";
            String secondText = "00";

            int seconds = (int) (millisUntilFinished / 1000) % 60;
            secondText = "" + seconds;
            int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            minuteText = "" + minutes;
            int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            hourText = "" + hours;

            if (seconds < 10) secondText = "0" + seconds;
            if (minutes < 10) minuteText = "0" + minutes;
            if (hours == 0) {
                hourText = "00";
            } else if (hours < 10) {
                hourText = "0" + hours;
            }

            // Keeps timeToLive roughly equal to the seconds left, so onSaveInstanceState stores a
            // value a recreated activity can continue from.
            timeToLive--;

            mTimerTextview.setText(hourText + "h:" + minuteText + "m:" + secondText + "s");

        }

        @Override
        public void onFinish() {
            CourseTocActivity2.sRefreshItemFlag = true;
            mThumbnail.setVisibility(View.VISIBLE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.VISIBLE);
            startLiveVideo();
        }
    }

    /**
     * Fetches one WebView resource in recording mode. Only URLs on the app's server, with or
     * without the /readerapi path, get session query parameters; other hosts are fetched
     * unchanged.
     */
    private WebResourceResponse loadResourceByUrl(String strUrl) {

        InputStream is = null;
        String url = strUrl;

        String base = ApiClient.BASE_URL.replace("/readerapi", "");

        // Only the app's own server gets the session; other hosts' resources load as they are.
        if (strUrl.startsWith(ApiClient.BASE_URL) || strUrl.startsWith(base)) {
            // Chooses the separator: a URL that already has a query gets &authToken=..., and one
            // without gets ?authToken=....
            if (strUrl.contains("?")) {
                url = strUrl + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
            } else {
                url = strUrl + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
            }
        }

        // If the fetch throws, the stream stays null and the response carries no body.
        try {
            is = ApiClient.doGetInputStream(new URL(url));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The MIME type is derived from the URL, including any appended query.
        String mimeType = Utility.getMimeType(url);
        WebResourceResponse webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", is);

        return webResourceResponse;
    }

    /**
     * The toolbar home button goes through onBackPressed, so the leave-class confirmation applies
     * to it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the WebView history and the screen flags. timeToLive is the decremented value, so a
     * rotation continues the countdown rather than restarting it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
        outState.putLong(KEY_TIME_TO_LIVE, timeToLive);
        outState.putBoolean(KEY_IS_LIVE, isLive);
        outState.putBoolean("SHOW_RECORDING", showRecording);
        outState.putBoolean("SHOW_RECORDING2", showRecordingInNativePlayer);
        outState.putBoolean(KEY_IS_STREAM_ENDED, isStreamEnded);
    }

    //Playing recoding in native player using hls support - Start here

    private void playRecordingInNativePlayer() {
        // Asks the server about the recording on a background thread and returns a result word for
        // onPostExecute. underProcess and not_completed match no branch there, so nothing is shown
        // for them.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                if (Utility.isInternetConnected(LiveClassActivity.this)) {
                    ServiceResponse serviceResponse;
                    Map<String, String> params = new HashMap<>();

                    try {
                        serviceResponse = ApiClient.doGetRequest("courses/" + mCourseId + "/liveclasses/" + mItemId + "/videos/" + liveClassId + "/get", params, true);

                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (serviceResponse.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {
                        if (serviceResponse.getStatusCode() == 200) {
                            JSONObject jsonResponse = null;
                            try {
                                jsonResponse = new JSONObject(serviceResponse.getResponse());
                                JSONObject resourceObject = jsonResponse.getJSONObject("galridex:resource");

                                boolean underProcess = resourceObject.optBoolean("galridex:underProcess", false);

                                if (underProcess) {
                                    return "underProcess";
                                } else {
                                    // An absent completed flag counts as completed.
                                    boolean completed = resourceObject.optBoolean("galridex:completed", true);
                                    if (!completed) {
                                        return "not_completed";
                                    } else {
                                        // These fields are written here and read in onPostExecute,
                                        // which runs after this method returns.
                                        showRecordingInNativePlayer = true;
                                        videoDescription = resourceObject.optString("galridex:description", "");
                                        uri = Uri.parse(ApiClient.BASE_URL + "courses/" + mCourseId + "/liveclasses/" + mItemId
                                                + "/videos/" + liveClassId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2()
                                                + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                                        return "true";
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    }

                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String responseMessage) {
                super.onPostExecute(responseMessage);
                // A finishing activity gets no toast or new screen from a late result.
                if (isFinishing()) {
                    return;
                }

                // cancel(true) has no further effect at this point, because the background step
                // has already returned.
                if (responseMessage.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(LiveClassActivity.this);
                    finish();
                } else if (responseMessage.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                else if (responseMessage.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else if (responseMessage.equals("true")) {
                    Intent serviceIntent = new Intent(LiveClassActivity.this, VideoPlayerActivity2.class);
                    serviceIntent.setData(uri);
                    serviceIntent.putExtra("IS_ITEM_DOWNLOADED", false);
                    serviceIntent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    serviceIntent.putExtra("IS_DOWNLOADED", false);
                    serviceIntent.putExtra("IS_COMPLETED", false);
                    serviceIntent.putExtra("COURSE_ID", mCourseId);
                    serviceIntent.putExtra("COURSE_TYPE", "normal");
                    serviceIntent.putExtra("SEEK_TO", 0L);
                    serviceIntent.putExtra("ITEM_TITLE", mItemTitle);
                    serviceIntent.putExtra("IS_SAMPLE", false);
                    serviceIntent.putExtra("ALLOW_DISCUSSION", false);
                    serviceIntent.putExtra("ITEM_DESCRIPTION", videoDescription);
                    // The native player gets the recording id as ITEM_ID here, while
                    // startVideoPlayer sends the live class item id.
                    serviceIntent.putExtra("ITEM_ID", liveClassId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(serviceIntent);
                }
            }
        }.execute(new Void[] {null, null, null});
    }

    //Check now live video
    private void startLiveVideo() {
        new AsyncTask<Void, Void, String>() {
            String errorMessage;

            @Override
            protected String doInBackground(Void... voids) {

                if (Utility.isInternetConnected(LiveClassActivity.this)) {
                    ServiceResponse serviceResponse;
                    Map<String, String> params = new HashMap<>();

                    try {
                        serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseId + "/liveclasses/" + mItemId + "/get", params, true);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (serviceResponse.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {
                        if (serviceResponse.getStatusCode() == 200) {
                            JSONObject jsonResponse;
                            try {
                                jsonResponse = new JSONObject(serviceResponse.getResponse());
                                JSONObject stream = jsonResponse.getJSONObject("galridex:resource");
                                // The server values overwrite the fields from the intent,
                                // including streamUrl, which onResume reloads.
                                timeToLive = jsonResponse.optLong("secondsTillLive", 0);
                                streamUrl = jsonResponse.optString("url", "");
                                preLiveMessage = stream.optString("galridex:preClassMessage", "");
                                postLiveMessage = stream.optString("galridex:postClassMessage", "");
                                isLive = stream.optBoolean("galridex:isLive", false);
                                // The error text falls back to the pre-class message when the
                                // response has none.
                                errorMessage = stream.optString("error", mApp.getSpString(R.string.pre_live_class_message, "pre_live_class_message"));
                                isStreamEnded = stream.optBoolean("galridex:streamEnded", false);
                                return "true";
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    }

                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String responseMessage) {
                super.onPostExecute(responseMessage);
                // A delayed poll can finish after the activity closes; this check stops it from
                // touching views or scheduling another poll then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (responseMessage.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(LiveClassActivity.this);
                    finish();
                } else if (responseMessage.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                else if (responseMessage.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else if (responseMessage.equals("true")) {
                    // Live wins over ended if the server sets both flags.
                    if (isLive) {
                        CourseTocActivity2.sRefreshItemFlag = true;
                        timerView.setVisibility(View.GONE);
                        mTimerLabel.setVisibility(View.GONE);
                        mTimerTextview.setVisibility(View.GONE);
                        mPreMessageTextView.setVisibility(View.GONE);
                        mThumbnail.setVisibility(View.GONE);
                        mWebView.loadUrl(streamUrl);
                    }
                    else if (isStreamEnded) {
                        CourseTocActivity2.sRefreshItemFlag = true;
                        mThumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        mTimerTextview.setVisibility(View.GONE);
                        mTimerLabel.setText(mApp.getSpString(R.string.post_live_class_message, "post_live_class_message"));
                        mTimerLabel.setVisibility(View.VISIBLE);
                        mPreMessageTextView.setText(postLiveMessage);
                    } else {
                        mThumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        mTimerTextview.setVisibility(View.GONE);
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            mTimerLabel.setText(errorMessage);
                        } else {
                            mTimerLabel.setText(mApp.getSpString(R.string.pre_live_class_message, "pre_live_class_message"));
                        }
                        mTimerLabel.setVisibility(View.VISIBLE);
                        mPreMessageTextView.setText(preLiveMessage);
                        new Handler().postDelayed(() -> startLiveVideo(), 5000);
                    }
                }
            }
        }.execute(new Void[] {null, null, null});

    }

    /**
     * Usage reporting runs only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The native-player path has no WebView stream, so there is nothing to pause or reload.
        if (showRecordingInNativePlayer) {
            return;
        } else if (isLive || showRecording) {
            // Loading a local placeholder page stops the stream's audio and video in the
            // background; onResume loads streamUrl again.
            mWebView.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (showRecordingInNativePlayer) {
            return;
        } else if (isLive || showRecording) {
            mWebView.loadUrl(streamUrl);
        }
    }

    @Override
    public void onStop() {
        // The leftover seconds are captured before the timer is cancelled. Both orders read
        // mostRecentTimeStamp, which a last tick may still be updating on the UI thread.
        super.onStop();
        updateTimeOnPause();
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        // Cancelling the countdown keeps onFinish from touching views or polling after destroy.
        // The receiver registered in onCreate is removed here.
        super.onDestroy();
        stopTimerTask();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Looks up an item's status in the stored download JSON, keyed as course id, a hyphen, then
     * item id; course 12 item 7 uses key 12-7. An empty store, a missing key, a missing status or
     * malformed JSON all return an empty string.
     */
    private String getDownloadStatusById(String mCourseId, String mItemId) {
        String downloadJson = mPrefs.getLiveClassDownloadJson();
        if (downloadJson.isEmpty()) {
            return "";
        }
        try {
            JSONObject mainObject = new JSONObject(downloadJson);
            String key = mCourseId + "-" + mItemId;
            if (mainObject.has(key)) {
                JSONObject itemObject = mainObject.getJSONObject(key);
                return itemObject.getString("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens the player for a downloaded recording, with the watermark flag passed through; a null
     * local URI only shows an error toast.
     */
    private void startVideoPlayer(Uri uri, boolean allowWaterMark) {

        if (uri == null) {
            Toast.makeText(LiveClassActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent serviceIntent = new Intent(LiveClassActivity.this, VideoPlayerActivity2.class);
        serviceIntent.setData(uri);
        serviceIntent.putExtra("IS_ITEM_DOWNLOADED", true);
        serviceIntent.putExtra("IS_ITEM_DOWNLOADABLE", true);
        serviceIntent.putExtra("IS_DOWNLOADED", false);
        serviceIntent.putExtra("IS_COMPLETED", false);
        serviceIntent.putExtra("COURSE_ID", mCourseId);
        serviceIntent.putExtra("COURSE_TYPE", "normal");
        serviceIntent.putExtra("SEEK_TO", 0L);
        serviceIntent.putExtra("ITEM_TITLE", mItemTitle);
        serviceIntent.putExtra("IS_SAMPLE", false);
        serviceIntent.putExtra("ALLOW_DISCUSSION", true);
        serviceIntent.putExtra("ITEM_DESCRIPTION", videoDescription);
        serviceIntent.putExtra("ALLOW_WATER_MARK", allowWaterMark);
        serviceIntent.putExtra("ITEM_ID", mItemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        startActivity(serviceIntent);
    }
}

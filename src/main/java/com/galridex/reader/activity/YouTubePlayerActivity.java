/*
 * Loads the video into a WebView as an autoplaying embed URL for Vimeo or YouTube. It then fills
 * the description and the watermark from the intent and session, and calls showBelowPlayer, which
 * a subclass may override. Time tracking runs between onResume and onPause: on each tick a Timer
 * posts the default interval to the course time endpoint and resets mostRecentTimeStamp. onPause
 * cancels the Timer and posts the seconds since the last reset. The same Timer moves the watermark
 * every 20 seconds while the watermark is shown.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Spc;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a YouTube video (VIDEO_ID), or a Vimeo one when IS_VIMEO is set, in the site's embedded
 * player, with the item's description and, when ALLOW_DISCUSSION is set, its discussions below.
 * The time watched goes to the course's time update every minute and when the screen is left
 * (not for samples), and the user's contact moves over the video as a watermark when allowed.
 */
public class YouTubePlayerActivity extends AppCompatActivity {

    /**
     * How often, in milliseconds, the watermark jumps to a new random position.
     */
    private static final int WATERMARK_INTERVAL_MS = 20000;

    private String mCourseId;
    private String mItemId;
    private boolean isSample;
    private TextView mWatermarkView;
    private Timer mTimer;
    /**
     * Start of the span not yet reported. It is set on resume and on each timer tick, and onPause
     * reads it.
     */
    private long mostRecentTimeStamp;
    /**
     * One map is reused for every time update, and each call overwrites itemId and time before
     * posting.
     */
    private final Map<String, String> inputMap = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the video plays, and FLAG_SECURE keeps the window out of
        // screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_youtube_player);

        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        String videoId = intent.getStringExtra("VIDEO_ID");
        // The video id goes into the chosen site's embed path with autoplay on, and only the
        // YouTube form adds playsinline and rel.
        String playerUrl = intent.getBooleanExtra("IS_VIMEO", false)
                ? "https://player.vimeo.com/video/" + videoId + "?autoplay=1"
                : "https://www.youtube.com/embed/" + videoId + "?autoplay=1&playsinline=1&rel=0";

        WebView webView = findViewById(R.id.youtube_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets the autoplay parameter start playback without a tap inside the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(playerUrl);

        TextView descriptionView = findViewById(R.id.video_description);
        String description = intent.getStringExtra("ITEM_DESCRIPTION");
        // The description stays hidden unless the extra is non-empty, and it is rendered as HTML.
        if (description != null && !description.isEmpty()) {
            descriptionView.setText(Html.fromHtml(description));
            descriptionView.setVisibility(View.VISIBLE);
        }

        mWatermarkView = findViewById(R.id.water_mark_text_view);
        // The watermark is on by default, so only an explicit false hides it. onResume checks this
        // visibility to decide whether to schedule the moves.
        if (intent.getBooleanExtra("ALLOW_WATER_MARK", true)) {
            SessionUtility prefs = SessionUtility.getInstance(this);
            String phone = prefs.getUserInfoByStringKey("phone");
            // With no phone number, the watermark shows the email alone; otherwise it shows the
            // phone and the email on two lines.
            mWatermarkView.setText(phone.isEmpty() ? prefs.getUseremailWithoutAlias()
                    : Html.fromHtml("<p>" + phone + "<br>" + prefs.getUseremailWithoutAlias() + "</p>"));
            mWatermarkView.setVisibility(View.VISIBLE);
        }

        showBelowPlayer();
    }

    /**
     * Shows the item's discussions under the player when they are allowed.
     */
    protected void showBelowPlayer() {
        Intent intent = getIntent();
        // Also returns when the container already holds a fragment, for example after the activity
        // is recreated, so recreation does not add a second one.
        if (!intent.getBooleanExtra("ALLOW_DISCUSSION", true)
                || getSupportFragmentManager().findFragmentById(R.id.discussion_container) != null) {
            return;
        }
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", "All");
        args.putBoolean("FROM_COURSE_TAB", true);
        args.putBoolean("IS_SAMPLE", isSample);
        args.putString("CIRCLE_ID", "");
        args.putString("ITEM_ID", mItemId);
        args.putString("COURSE_ID", mCourseId);
        args.putString("DISCUSSION_TYPE", "");
        args.putBoolean("IS_DOWNLOADED", false);
        args.putBoolean("IS_VIDEO", true);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.discussion_container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Timer is made on every resume, because a cancelled Timer cannot schedule again.
        mostRecentTimeStamp = System.currentTimeMillis();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The reset is posted to the UI thread, where onPause also reads the value. The
                // report itself runs on the Timer's thread, and each tick reports the fixed
                // interval rather than a measured one.
                runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                updateTimeInBackground(Spc.DEFAULT_TIME_UPDATE_INTERVAL);
            }
        }, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS);
        if (mWatermarkView.getVisibility() == View.VISIBLE) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> moveWatermark());
                }
            }, 0, WATERMARK_INTERVAL_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both tasks, and the next onResume makes a new Timer.
        mTimer.cancel();
        // Seconds since the last reset, truncated; for example, 95500 ms gives 95.
        int seconds = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
        // Sent on a pool thread, which keeps the network request off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> updateTimeInBackground(seconds));
    }

    private void updateTimeInBackground(int seconds) {
        // A sample never reports time, whether from the timer or from onPause.
        if (isSample) {
            return;
        }
        inputMap.put("itemId", mItemId);
        inputMap.put("time", String.valueOf(seconds));
        try {
            ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    private void moveWatermark() {
        Random random = new Random();
        // The parent is only read for its size. The new params are FrameLayout ones, which match a
        // FrameLayout parent.
        View playerContainer = (View) mWatermarkView.getParent();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The left and top margins are random within the first half of the container. For example,
        // a width of 1080 gives a left margin from 0 to 539. The max with 1 keeps the bound
        // positive before layout, when the size is still 0.
        params.setMargins(random.nextInt(Math.max(1, playerContainer.getWidth() / 2)),
                random.nextInt(Math.max(1, playerContainer.getHeight() / 2)), 0, 0);
        mWatermarkView.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        // Opened alone (from a notification), back goes to the course instead of leaving the app.
        if (Utility.isLastActivityInStack(this)) {
            // Rebuilds the course screen's intent from this screen's extras, with an empty title
            // and IS_SAMPLE always false.
            Intent intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", getIntent().getBooleanExtra("IS_DOWNLOADED", false));
            intent.putExtra("TITLE", "");
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("COURSE_TYPE", getIntent().getStringExtra("COURSE_TYPE"));
            intent.putExtra("IS_SAMPLE", false);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}

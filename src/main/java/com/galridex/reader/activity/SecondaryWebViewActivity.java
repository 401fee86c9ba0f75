/*
 * Plays a video page in a web view, picking the URL from boolean intent extras, and reports a
 * course video as completed when the user backs out. onCreate reads the course ID, item ID and
 * completion flag that onBackPressed needs later, sets up the web view and loads one of three
 * URLs. Leaving with both IDs present and the item not yet completed flags the course contents for
 * a refresh. It also posts the completion on a background thread that can outlive the screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.network.ApiClient;
import com.galridex.learn.reader.R;

import java.io.IOException;
import java.util.HashMap;

/**
 * Plays a hosted video in a web view: a Vimeo video by VIMEO_ID (IS_VIMEO), a SproutVideo embed
 * link (IS_SPROUT with URL), or a YouTube page (url_extra with video_title). A course video that
 * was not completed yet is reported completed when the user leaves it.
 */
public class SecondaryWebViewActivity extends AppCompatActivity {

    /**
     * The VIMEO_ID extra is appended directly to this base to form the player URL.
     */
    private static final String VIMEO_PLAYER_URL = "https://player.vimeo.com/video/";

    private WebView mWebView;
    private String mCourseId, mItemId;
    private boolean isCompleted;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_web_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        // The title is empty when no video_title extra is given.
        setTitle(intent.hasExtra("video_title") ? intent.getStringExtra("video_title") : "");

        ProgressBar progressBar = findViewById(R.id.web_progress_bar);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Lets the video start without a tap on the page.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        // IS_VIMEO is checked first, so if both flags are true the VIMEO_ID URL is loaded and URL
        // is ignored.
        if (intent.getBooleanExtra("IS_VIMEO", false)) {
            mWebView.loadUrl(VIMEO_PLAYER_URL + intent.getStringExtra("VIMEO_ID"));
        } else if (intent.getBooleanExtra("IS_SPROUT", false)) {
            mWebView.loadUrl(intent.getStringExtra("URL"));
        } else {
            mWebView.loadUrl(intent.getStringExtra("url_extra"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only items opened with both a course ID and an item ID are reported; other videos close
        // without any request.
        if (mCourseId != null && mItemId != null && !isCompleted) {
            CourseTocActivity2.sRefreshItemFlag = true;
            // For example, course 12 and item 7 give "/courses/12/videos/7/completed".
            String api = "/courses/" + mCourseId + "/videos/" + mItemId + "/completed";
            // The post runs on its own thread and its response is not checked, so the screen
            // closes at once and a failed report is not retried.
            new Thread(() -> {
                try {
                    ApiClient.doPostRequest(api, new HashMap<>());
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the web view, stopping playback, before the activity goes.
        mWebView.destroy();
        super.onDestroy();
    }
}

/*
 * Sets up one WebView with JavaScript and DOM storage, then picks its source. A downloaded course
 * item with no URL is read as HTML from the course package through CourseDecryptManager; otherwise
 * the URL is loaded. The course fields from the intent drive two side effects: onCreate enables
 * the item in the session prefs, and leaving the screen sets CourseTocActivity2.sRefreshItemFlag.
 * Back first walks the WebView's page history and leaves only after that, and onDestroy destroys
 * the WebView.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Shows a web page (TITLE, URL): links of notifications, offers and the drawer, and the article,
 * link, activity and form items of a course (COURSE_ID, ITEM_ID). A course item of a downloaded
 * course comes with an empty URL and is read from the course package instead.
 */
public class WebviewActivity extends AppCompatActivity {

    private WebView mWebView;
    private String mCourseId;
    /**
     * Read once from the intent in onCreate. A sample never enables an item or sets the refresh
     * flag.
     */
    private boolean isSample, isCompleted;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("TITLE"));
        String url = intent.getStringExtra("URL");
        mCourseId = intent.getStringExtra("COURSE_ID");
        String itemId = intent.getStringExtra("ITEM_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);

        ProgressBar progressBar = findViewById(R.id.webview_progress_bar);
        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser, which gives onBackPressed a history to walk.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, and the bar shows until the page reports 100. For
                // example, 60 shows the bar and 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        SessionUtility prefs = SessionUtility.getInstance(this);
        // A null URL without IS_DOWNLOADED loads nothing. Any non-empty URL is used over the
        // package, even for a downloaded course.
        if ((url == null || url.isEmpty()) && intent.getBooleanExtra("IS_DOWNLOADED", false)) {
            // The package path is the base path for COURSE_TYPE, then the user id, then the course
            // id, joined by the file separator.
            String coursePath = prefs.getDownloadedBooksBasePath(intent.getStringExtra("COURSE_TYPE"))
                    + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseId;
            // With a null base URL, the page content comes only from the HTML string taken from
            // the package.
            mWebView.loadDataWithBaseURL(null, getDownloadedItemHtml(coursePath, itemId), "text/html", "UTF-8", null);
        } else if (url != null) {
            mWebView.loadUrl(url);
        }

        // An opened course item counts as done, which unlocks the next item of the course.
        if (mCourseId != null && itemId != null && !isSample) {
            prefs.enableCourseItem(mCourseId, itemId);
        }
    }

    /**
     * The item's page from its JSON in the course package: galridex:resource/galridex:content.
     */
    private String getDownloadedItemHtml(String coursePath, String itemId) {
        String json = CourseDecryptManager.getInstance(mCourseId, coursePath).getJsonById(itemId);
        try {
            // An empty JSON string gives an empty page without parsing. A missing resource object
            // or invalid JSON throws and also yields an empty page, while a missing content field
            // gives an empty string through optString.
            return json.isEmpty() ? "" : new JSONObject(json).getJSONObject("galridex:resource").optString("galridex:content");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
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
        // The page history is used up before the activity is left, so the refresh flag below is
        // set only on the final exit.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        // The table of contents shows the item as done when it is shown again.
        if (mCourseId != null && !isSample && !isCompleted) {
            CourseTocActivity2.sRefreshItemFlag = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView, and nothing may use mWebView after this call.
        mWebView.destroy();
        super.onDestroy();
    }
}

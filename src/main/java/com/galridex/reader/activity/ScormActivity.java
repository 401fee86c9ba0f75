/*
 * Shows a course item's web package in a web view, with the session details appended to its URL.
 * It flags the course contents for a refresh when the user leaves an item that was neither a
 * sample nor completed. onCreate reads the item's extras, which the menu and back handling later
 * use. onCreateOptionsMenu shows the discussion entry only for full items that allow it, and
 * onBackPressed first walks back through the web view's own history before leaving.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

/**
 * Plays a SCORM package of a course in a web view. The package reports its progress to the
 * server itself, so leaving an unfinished item asks the course contents to reload.
 */
public class ScormActivity extends AppCompatActivity {

    private WebView mWebView;
    private String mCourseId, mItemId, mTitle;
    /**
     * Read once from the intent; each flag is false when its extra is missing.
     */
    private boolean isSample, isCompleted, allowDiscussions;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_web_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ApplicationLevel app = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("TITLE");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", false);
        setTitle(mTitle);

        ProgressBar progressBar = findViewById(R.id.web_progress_bar);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar while a page is below 100 percent and hides it at 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        // Offline, nothing is loaded: the screen stays open with an empty web view and a toast,
        // and back still leaves as usual.
        if (!Utility.isInternetConnected(this)) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, app.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The package is served to the signed-in user only, like the course's other web items.
        mWebView.loadUrl(intent.getStringExtra("URL") + "?authToken=" + app.getSessionId()
                + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId() + "&mobile=mobile");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.course_toc_menu, menu);
        // Visible only when both conditions hold; for example, an item that allows discussion but
        // is a sample keeps the entry hidden.
        menu.findItem(R.id.action_course_discussion).setVisible(allowDiscussions && !isSample);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_course_discussion) {
            // The discussion screen gets the same item, course and sample flag this screen was
            // opened with.
            Intent intent = new Intent(this, CourseItemDiscussionActivity.class);
            intent.putExtra("ITEM_ID", mItemId);
            intent.putExtra("ITEM_TITLE", mTitle);
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("IS_SAMPLE", isSample);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages inside the package; the activity closes only when the web
        // view has no history left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        // The static flag on CourseTocActivity2 is set only on leaving, and only for items that
        // are not samples and not yet completed.
        if (!isSample && !isCompleted) CourseTocActivity2.sRefreshItemFlag = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroys the web view before the activity so that its page and scripts stop with the
        // screen.
        mWebView.destroy();
        super.onDestroy();
    }
}

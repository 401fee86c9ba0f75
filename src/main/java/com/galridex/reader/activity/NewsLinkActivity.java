/*
 * Loads the intent's data URI in an in-app WebView with JavaScript and wide-viewport layout,
 * titling the toolbar from the extras. A progress bar follows each page load through the chrome
 * client, and back steps through the WebView's own history before leaving the screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;

/**
 * Opens a web link (the intent's data) inside the app. The "title" extra names the page, or the
 * link's host when it is empty; a non-empty "pubDate" shows under it.
 */
public class NewsLinkActivity extends AppCompatActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_link);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mWebView = findViewById(R.id.news_link_webview);
        ProgressBar progressBar = findViewById(R.id.news_link_progress_bar);

        Uri link = getIntent().getData();
        String title = getIntent().getStringExtra("title");
        String pubDate = getIntent().getStringExtra("pubDate");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title != null && !title.isEmpty() ? title : (link != null ? link.getHost() : ""));
            if (pubDate != null && !pubDate.isEmpty()) {
                getSupportActionBar().setSubtitle(pubDate);
            }
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, pages are laid out at their own width and then zoomed
        // out to fit the screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // links keep opening here rather than in a browser
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Shown while progress is under 100 and hidden at 100, so it reappears for every
                // new page opened inside the WebView.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Without data the WebView stays blank; nothing else is loaded.
        if (link != null) {
            mWebView.loadUrl(link.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Pages visited inside the WebView are stepped back one at a time; only with no history
        // left does the activity close.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen at once, skipping the WebView history that back walks through.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

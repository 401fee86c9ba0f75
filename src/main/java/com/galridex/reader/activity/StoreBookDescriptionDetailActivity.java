/*
 * Shows a store item's description in a WebView and reports back whether the user chose to add it
 * to the cart. onCreate reads the title, description and optional HOW_TO_USE HTML from the
 * launching intent. If HOW_TO_USE is empty, it fills a built-in "How to use" template from the
 * organisation settings in SessionUtility; otherwise it wraps the supplied HTML with a bundled
 * stylesheet. Links tapped in the page open outside it, in a custom tab or in NewsLinkActivity.
 * Every exit path sets result code 2, and the boolean extra IS_BUTTON_CLICKED tells the caller
 * which path was taken.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookDescriptionDetailActivity extends AppCompatActivity {

    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_book_description_detail);
        webview = (WebView) findViewById(R.id.book_description_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent bundle = getIntent();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(bundle.getStringExtra("BOOK_TITLE"));
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        }
        // Stays null if the organisation JSON lacks the key or fails to parse, and is then
        // concatenated as the text "null" into the login link.
        String domainName = null;
        SessionUtility sessionUtility = SessionUtility.getInstance(this);
        try {
            JSONObject orgResponse = sessionUtility.getOrgResponseJson();
            Object domainNameObj = orgResponse.get("domainName");
            // The organisation response may store domainName either as a plain string or as an
            // array; for an array only the first entry is used.
            if (domainNameObj instanceof JSONArray) {
                domainName = orgResponse.getJSONArray("domainName").getString(0);
            } else {
                domainName = orgResponse.getString("domainName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Course stores and course platforms show the per-course download limit, and all other
        // stores show the per-book limit, so the note below quotes the matching number.
        String downloadsPerDevice = sessionUtility.getBooleanFromOrgByTag("storeCourses") || sessionUtility.isCoursePlatform() ?
                sessionUtility.getOrganizationInfoByString("downloadsPerCourse") : sessionUtility.getOrganizationInfoByString("downloadsPerBook");
        String supportEmailBCC = sessionUtility.getOrganizationInfoByString("supportEmailBCC");
        String bookLabel = getString(R.string.packageName);
        String courseLabel;
        // The label drives every noun in the default template, so a course platform reads
        // "courses" throughout and other builds read "eBook(s)".
        if (sessionUtility.isCoursePlatform() || bookLabel.contains("suraasa")) {
            courseLabel = getResources().getString(R.string.courses_label);
        } else {
            courseLabel = "eBook(s)";
        }
        // An absent HOW_TO_USE extra and an empty one both leave howToUse empty, and both select
        // the default template.
        String htmlDescription = "";
        String howToUse = "";
        if (bundle.hasExtra("HOW_TO_USE"))
            howToUse = bundle.getStringExtra("HOW_TO_USE");
        if (howToUse.isEmpty()) {
            htmlDescription = "<html>" +
                    "<body style=\"margin:20px;\">" +
                    bundle.getStringExtra("BOOK_DESCRIPTION") +
                    "<div>" +
                    "<br/><br/><h4>How to use:</h4>" +
                    "<p>After successful purchase, " + courseLabel + " would be added to your Library.</p>" +
                    "<p>You can access the Library in the following ways :</p>" +
                    "<ul>" +
                    "<li>In Android app, you can download " + courseLabel + " from My " + courseLabel + " section </li>" +
                    "<li>From Computer/iPhone/iPad, you can access your library by login on <a href=\"http://" + domainName + "\">" + domainName + "</a></li>" +
                    "</ul>" +
                    "<h4>Note:</h4>" +
                    "<p>You can download this " + courseLabel + " on " + downloadsPerDevice + " devices only. For downloading on other devices," +
                    " please remove the " + courseLabel + " from previous device. For any issue, just drop an email to " + supportEmailBCC + "</p>" +
                    "</div>" +
                    "</body>" +
                    "</html>";
        } else {
            // If reading the stylesheet fails, cssText stays null and the page is built without
            // real styles.
            String cssText = null;
            try {
                InputStream is = getResources().openRawResource(R.raw.course_activity_css);
                // available() sizes the buffer, and one read() fills it, so the whole raw resource
                // is taken in a single pass.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                cssText = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
                // The regex matches a backslash followed by a double quote and turns each such
                // escaped quote in the CSS into an HTML entity.
                cssText = cssText.replaceAll("\\\\\"", "&quot;");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            htmlDescription = "<html> <head>\n\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                    cssText +
                    "\n</head>" +
                    "<body style=\"margin:20px;\">" +
                    bundle.getStringExtra("BOOK_DESCRIPTION") +
                    "<div>" + "<br/><br/>" + howToUse + "</div>" +
                    "</body>" +
                    "</html>";
        }
        // JavaScript, file access and image loading are on and caching is off, so the description
        // is rendered fresh each time it opens.
        WebSettings settings = webview.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(0);
        }
        settings.setLoadsImagesAutomatically(true);
        webview.setLongClickable(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setWebViewClient(new DisPlayWebPageActivityClient());
        webview.setWebChromeClient(new WebChromeClient());
        // Relative links and resources in the description resolve against the organisation's https
        // domain instead of a blank origin.
        String baseUrl = "https://" + getString(R.string.org_domain_name);
        webview.loadDataWithBaseURL(baseUrl, htmlDescription, "text/html", "UTF-8", null);
    }

    /**
     * The View parameter gives this the signature of a click handler. It returns result code 2
     * with IS_BUTTON_CLICKED set to true and closes the screen.
     */
    public void addItemToCart(View view) {
        Intent intent = new Intent();
        intent.putExtra("IS_BUTTON_CLICKED", true);
        setResult(2, intent);
        finish();
    }

    /**
     * This uses the same result code as addItemToCart but with IS_BUTTON_CLICKED set to false, so
     * the caller can tell a plain close from an add-to-cart. The toolbar's home button also routes
     * here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("IS_BUTTON_CLICKED", false);
        setResult(2, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DisPlayWebPageActivityClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!(url.startsWith("https://") || url.startsWith("http://"))) {
                url = "http://" + url;
            }

            // Builds whose package name contains this marker try a custom tab first. When Utility
            // returns no tab intent they fall back to NewsLinkActivity, which all other builds
            // always use.
            if (getString(R.string.packageName).contains("stucor")) {
                CustomTabsIntent tabsIntent = Utility.getChromeCustomTab(StoreBookDescriptionDetailActivity.this);
                if (tabsIntent != null) {
                    tabsIntent.launchUrl(StoreBookDescriptionDetailActivity.this, Uri.parse(url));
                } else {
                    startNewsLinkActivity(url);
                }
            } else {
                startNewsLinkActivity(url);
            }

            return true;
        }

        /**
         * Opens the link in NewsLinkActivity with the URL as intent data. The title, cleanRegex,
         * pubDate and item_id extras are passed as empty strings, and a slide transition is
         * applied.
         */
        void startNewsLinkActivity(String url) {
            Intent intent = new Intent(StoreBookDescriptionDetailActivity.this, NewsLinkActivity.class);
            intent.putExtra("title", "");
            intent.putExtra("cleanRegex", "");
            intent.putExtra("pubDate", "");
            intent.putExtra("item_id", "");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
}

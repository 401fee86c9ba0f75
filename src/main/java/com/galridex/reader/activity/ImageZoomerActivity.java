/*
 * Shows either one image or an HTML table fragment in a zoomable WebView. onCreate reads the
 * intent extras and installs a WebViewClient that intercepts every resource request. When a course
 * id is present, requests are answered with decrypted course images; otherwise, for downloaded
 * books, they are answered through BookDecryptManager; in all other cases the WebView loads them
 * normally. It then wraps the image URL or table markup in a small HTML page and loads it with a
 * base URL, so relative references resolve against either the supplied image base URL or
 * ApiClient.BASE_URL.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

public class ImageZoomerActivity extends AppCompatActivity {

    /**
     * The three course fields are set only when the "course_id" extra exists and stay null
     * otherwise; a non-empty mCourseId makes course-image interception take priority over
     * downloaded-book interception.
     */
    String mCourseId;
    String mAssessmentId;
    String mCoursePath;
    /**
     * When set, this replaces ApiClient.BASE_URL as the base for relative URLs in the generated
     * page.
     */
    String mImageBaseUrl;
    private boolean isDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoomer);
        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        // Defaults to false, so content is treated as online unless the caller says otherwise.
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        String tableHtml = intent.getStringExtra("TABLE_HTML");
        String bookId = intent.getStringExtra("BOOK_ID_EXIST");
        if (intent.hasExtra("course_id")) {
            mCourseId = intent.getStringExtra("course_id");
            mAssessmentId = intent.getStringExtra("assessment_id");
            mCoursePath = intent.getStringExtra("course_path");
        }
        if (intent.hasExtra("IMG_BASE_URL")) {
            mImageBaseUrl = intent.getStringExtra("IMG_BASE_URL");
        }
        WebView webview = (WebView) findViewById(R.id.image_zoomer_webview);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        // Both shouldInterceptRequest overloads apply the same routing, so requests are handled
        // the same way whichever overload the WebView calls.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
                if (mCourseId != null && !mCourseId.isEmpty()) {
                    return loadCourseImagesByUrl(urlString);
                } else if (isDownloaded) {
                    return loadResourceByUrl(urlString);
                }

                // Returning the default response lets the WebView fetch the resource itself.
                return super.shouldInterceptRequest(view, urlString);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (mCourseId != null && !mCourseId.isEmpty()) {
                    return loadCourseImagesByUrl(request.getUrl().toString());
                } else if (isDownloaded) {
                    return loadResourceByUrl(request.getUrl().toString());
                }

                return super.shouldInterceptRequest(view, request);
            }

            private WebResourceResponse loadResourceByUrl(String url) {
                return BookDecryptManager.getInstanceForImageZoom().getAsset(url);
            }

            private WebResourceResponse loadCourseImagesByUrl(String urlString) {
                // A data: URI carries its own bytes, so null hands it back to the WebView
                // untouched.
                if (urlString.startsWith("data:")) {
                    return null;
                }
                // Percent-escapes are decoded before the name is taken, e.g. ".../img%20one.png"
                // gives imageName "img one.png"; with no slash, lastIndexOf yields -1 and the
                // whole string becomes the name.
                String decodedUrl = URLDecoder.decode(urlString);
                String imageName = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);
                try {
                    return CourseDecryptManager.getInstance(mCourseId, mCoursePath)
                            .getImageResponseByImageName(decodedUrl, mAssessmentId, imageName);
                } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException |
                        InvalidAlgorithmParameterException | InvalidKeyException e) {
                    // On a read or cipher failure the method falls through to null, so the WebView
                    // then tries to load the URL normally.
                    e.printStackTrace();
                }
                return null;
            }
        });
        // A non-empty table fragment selects table mode; otherwise the url extra is shown as a
        // centred image.
        if (tableHtml.length() > 0) {
            String cssString = "";
            ArrayList<String> CssFileNames = intent.getStringArrayListExtra("CSS_FILE_NAMES");
            if (CssFileNames != null && CssFileNames.size() > 0) {
                // Downloaded books link stylesheets under "assets/", which the interceptor serves;
                // online books use the book's own styles path, e.g. bookId "42" and "main.css"
                // give BASE_URL + "books/42/styles/main.css".
                if (isDownloaded) {
                    for (String cssFile : CssFileNames) {
                        cssString += "<link rel=\"stylesheet\" href='" + ApiClient.BASE_URL + "assets/" + cssFile + "'/>";
                    }
                } else {
                    for (String cssFile : CssFileNames) {
                        cssString += "<link rel=\"stylesheet\" href='" + ApiClient.BASE_URL + "books/" + bookId + "/styles/" + cssFile + "'/>";
                    }
                }
            }

            // The viewport starts at scale 1.5, so the content opens already enlarged and can be
            // zoomed further with pinch gestures.
            String htmlText = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.5\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n"
                    + cssString
                    + "\n\n</head><body>" + "'" + tableHtml + "'" + "</body></html>";
            url = htmlText;
        } else {
            // display:block with auto margins centres the image horizontally.
            url = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.5\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head><body><img style='display:block;margin:0 auto;' src='" + url + "'/></body></html>";
        }

        if(mImageBaseUrl != null) {
            webview.loadDataWithBaseURL(mImageBaseUrl, url, "text/html", "UTF-8", null);
        }
        else {
            webview.loadDataWithBaseURL(ApiClient.BASE_URL, url, "text/html", "UTF-8", null);
        }
    }
}

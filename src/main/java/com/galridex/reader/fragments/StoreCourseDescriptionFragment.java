/*
 * Shows a course item's description as styled HTML in a nested-scrolling WebView. onCreateView
 * keeps the web view; onActivityCreated configures it and reads a raw CSS resource into courseCss.
 * It then either renders the description passed in the arguments or, for an item flagged as
 * downloaded, fetches the description from the server on a background task and renders it there.
 * Both paths build the same HTML head with a viewport meta tag and the CSS, and use the
 * organisation domain as base URL so that relative links and images resolve against it. A private
 * WebChromeClient overlays full-screen custom views such as video on the window's decor view and
 * restores the saved UI state when they are hidden.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCourseDescriptionFragment extends Fragment {

   private NestedWebView mWebView;
    /**
     * Filled once in onActivityCreated, before either render path concatenates it into a page
     * head.
     */
    String courseCss = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.plain_webview, container, false);
        // The cast requires the plain_webview layout to hold a NestedWebView with id webview; any
        // other view type throws ClassCastException here.
        mWebView = (NestedWebView) v.findViewById(R.id.webview);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // View.setNestedScrollingEnabled exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            mWebView.setNestedScrollingEnabled(true);
        }
        return v;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowFileAccessFromFileURLs(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets a page whose base URL is https load http images and scripts inside the
            // description.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        try {
            Resources resources = getResources();
            InputStream cssInputStream = resources.openRawResource(R.raw.course_activity_css);
            // The buffer is sized from available() and filled by one read, and the bytes are
            // decoded with the platform default charset.
            int cssInputStreamSize = cssInputStream.available();
            byte[] buffer = new byte[cssInputStreamSize];
            cssInputStream.read(buffer);
            courseCss = new String(buffer);
            courseCss = "<style type=\"text/css\">\n\n" + courseCss
                    + "\n\n</style>";
            // The regex matches a backslash followed by a double quote, so CSS text containing \"
            // becomes &quot;.
            courseCss = courseCss.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            // Any failure while reading leaves courseCss at its previous value, and the page is
            // still built with it.
            e.printStackTrace();
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());

        String itemDescription = "";
        String courseId = "";
        String videoId = "";
        Bundle args = getArguments();
        boolean isSample = false;
        boolean isVideoDownloaded = false;

        // Without arguments the defaults apply: an empty description that is not downloaded, so
        // the inline path shows the placeholder text.
        if (args != null) {
            itemDescription = args.getString("ITEM_DESCRIPTION");
            courseId = args.getString("COURSE_ID");
            videoId = args.getString("ITEM_ID");
            isSample = args.getBoolean("IS_SAMPLE");
            isVideoDownloaded = args.getBoolean("IS_ITEM_DOWNLOADED");
        }

        // Downloaded items ignore ITEM_DESCRIPTION and take their text from the server instead.
        if (isVideoDownloaded) {
            loadVideoDescription(courseId, videoId, isSample);
        } else {
            // Only a non-null empty description is swapped for the localized placeholder from
            // getSpString.
            if (itemDescription != null) {
                if (itemDescription.isEmpty()) {
                    itemDescription = ApplicationLevel.getInstance().getSpString(R.string.nodescavailable, "nodescavailable");
                }
            }

            String finalData = "<html> <head>" +
                    "\n" + "\n" + "<meta name=\"viewport\" " +
                    "content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
                    "http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + courseCss +
                    "\n" + "</head>" + "<body>" + itemDescription + "</body>" + "</html>";

            String organisationsDomain = getResources().getString(R.string.org_domain_name);
            if (!organisationsDomain.contains("http")) {
                String prefix = "https://";
                organisationsDomain = prefix + organisationsDomain;
            }

            mWebView.loadDataWithBaseURL(organisationsDomain, finalData, "text/html", "UTF-8", null);
        }
    }

    /**
     * Runs the request off the main thread and renders the result in onPostExecute. The fragment
     * must still be attached for either step to touch getActivity or getResources.
     */
    private void loadVideoDescription(final String courseId, final String videoId, final boolean isSample) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The background step returns either the description or one of the sentinel
                // strings "false", "no_internet" or the auth-mismatch message, which onPostExecute
                // turns into the fallback page.
                String fetchedDescription = "false";
                if (Utility.isInternetConnected(getActivity())) {
                    ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> qsParams = new HashMap<String, String>();
                    try {
                        // Samples use the preview path with the two-argument doGetRequest; full
                        // items use the course path with the extra true argument.
                        if (isSample) {
                            serviceResponse = ApiClient.doGetRequest("preview/courses/" + courseId + "/videos/" + videoId + "/get", qsParams);
                        } else {
                            serviceResponse = ApiClient.doGetRequest("courses/" + courseId + "/videos/" + videoId + "/get", qsParams, true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }
                    String serviceResponseResponse = serviceResponse.getResponse();
                    // An auth mismatch is recognised by exact body text before the status code is
                    // looked at.
                    if (serviceResponseResponse.equals("Auth token do not match")) {
                        fetchedDescription = "Auth token do not match";
                    } else {
                        int serviceResponseStatusCode = serviceResponse.getStatusCode();
                        if (serviceResponseStatusCode == 200) {
                            JSONObject jobj = null;
                            try {
                                jobj = new JSONObject(serviceResponseResponse);
                                // A missing description field yields "" via optString and so ends
                                // in the fallback page; a missing resource object throws
                                // JSONException and maps to "false".
                                String description = jobj.getJSONObject("galridex:resource").optString("galridex:description", "");
                                fetchedDescription = description;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                fetchedDescription = "false";
                            }
                        } else {
                            fetchedDescription = "false";
                        }
                    }
                } else {
                    fetchedDescription = "no_internet";
                }

                return fetchedDescription;
            }

            @Override
            protected void onPostExecute(String itemDescription) {
                super.onPostExecute(itemDescription);
                // The task can finish after the fragment is detached, and getResources would then
                // throw, so nothing is rendered.
                if (!isAdded()) return;
                // For example, a fetched "<p>Intro</p>" renders in full, while "", "FALSE" or
                // "No_Internet" fall through to the fallback page, because the checks ignore case.
                if (!itemDescription.isEmpty() && !itemDescription.equalsIgnoreCase("no_internet") && !itemDescription.equalsIgnoreCase("false") && !itemDescription.equalsIgnoreCase("Auth token do not match")) {
                    String finalData = "<html> <head>" +
                            "\n" + "\n" + "<meta name=\"viewport\" " +
                            "content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
                            "http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + courseCss +
                            "\n" + "</head>" + "<body>" + itemDescription + "</body>" + "</html>";

                    String organisationsDomain = getResources().getString(R.string.org_domain_name);
                    if (!organisationsDomain.contains("http")) {
                        String prefix = "https://";
                        organisationsDomain = prefix + organisationsDomain;
                    }

                    mWebView.loadDataWithBaseURL(organisationsDomain, finalData, "text/html", "UTF-8", null);

                } else {
                    // The fallback page uses ApiClient.BASE_URL as base instead of the
                    // organisation domain.
                    mWebView.loadDataWithBaseURL(ApiClient.BASE_URL, "<html><body>No description found.</body></html>", "text/html", "UTF-8", null);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Holds the state of at most one custom view at a time, set in onShowCustomView and cleared in
     * onHideCustomView.
     */
    private class MyWebChromeClient extends WebChromeClient {

        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        /**
         * Saved before going full screen so that onHideCustomView can put back the activity's
         * previous UI flags and orientation.
         */
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;
        protected FrameLayout mFullscreenContainer;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The poster is decoded from a fixed numeric resource id rather than an R constant.
            return BitmapFactory.decodeResource(getResources(), 2130837573);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            getActivity().setRequestedOrientation(this.mOriginalOrientation);
            // Tells the WebView that the custom view is gone so that playback can return inline.
            // The callback is then dropped so a later show starts fresh.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A show request that arrives while a view is already showing hides the current view
            // and does not display the new one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            // Captured before the immersive flags below overwrite the decor view's visibility.
            this.mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getActivity().getRequestedOrientation();
            // The view is added with -1 for both dimensions, which is MATCH_PARENT, so it covers
            // the whole decor view.
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            // Fullscreen immersive flags for the custom (video) view
            getActivity().getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

}

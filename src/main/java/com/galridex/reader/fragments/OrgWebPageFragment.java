/*
 * Shows one page of the organisation's site in a WebView, with a progress bar while it loads.
 * onCreateView only finds the two views. onActivityCreated runs after it: it configures the
 * WebView, ties page start and finish to the bar's visibility, and loads the URL built from the
 * org_domain_name string and the subclass's pagePath().
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;

/**
 * A page of the organisation's web domain, shown in the app: "https://{org domain}/{page}?mobile".
 */
public abstract class OrgWebPageFragment extends Fragment {

    private ProgressBar mProgressBar;
    private WebView mWebView;

    /** The page's path on the organisation's domain, such as "about-us". */
    protected abstract String pagePath();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        mWebView = view.findViewById(R.id.webview);
        mProgressBar = view.findViewById(R.id.webview_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The settings are applied before loadUrl, so the first request already uses them.
        // LOAD_NO_CACHE makes every visit fetch the page from the network.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The bar is shown at each page start, including links followed inside the WebView, and
        // hidden when that page finishes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // Trimming keeps stray whitespace in the resource out of the host. With pagePath()
        // "about-us", the URL ends in "/about-us?mobile".
        mWebView.loadUrl("https://" + getString(R.string.org_domain_name).trim() + "/" + pagePath() + "?mobile");
    }
}

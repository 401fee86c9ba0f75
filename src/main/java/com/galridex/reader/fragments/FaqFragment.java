/*
 * Shows an FAQ or help page in a WebView. onCreateView inflates the layout and shows the spinner;
 * onActivityCreated picks the page address from the stored organisation settings, configures the
 * WebView and loads it, with page callbacks showing the spinner while a page loads and hiding it
 * when it finishes.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

public class FaqFragment extends Fragment {

    private ProgressBar mProgressBar;
    private WebView aboutText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        aboutText = view.findViewById(R.id.webview);
        mProgressBar = view.findViewById(R.id.webview_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        String aboutUrl;
        // On a course platform the page comes from the stored "faqsURL" when the "faqs" setting is
        // "url", otherwise from the organisation domain; other platforms use a static page chosen
        // by the organisation alias.
        if(prefs.isCoursePlatform()){
            if(prefs.getOrganizationInfoByString("faqs").equalsIgnoreCase("url")){
                aboutUrl =  prefs.getOrganizationInfoByString("faqsURL");
            }else{
                aboutUrl = "https://"+getResources().getString(R.string.org_domain_name)+"/faqs?mobile";
            }
        }else{
            aboutUrl = "https://s3-ap-southeast-1.amazonaws.com/example-static/pages/" +prefs.getOrgAlias()+ "/help-mobile.html";
        }

        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        final WebSettings webSettings = aboutText.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE makes every load fetch from the network; file access is off for both the
        // WebView and pages loaded from file URLs.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


        aboutText.setWebChromeClient(new WebChromeClient());

        aboutText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Keep navigation inside this WebView
                if (url != null) {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView's default handling, since the link was already
                // loaded above; a null URL is ignored.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                mProgressBar.setVisibility(View.GONE);
                aboutText.requestFocus();

            }
        });
        aboutText.loadUrl(aboutUrl);
        // Hidden right after loading starts; onPageStarted shows it again for the page load and
        // onPageFinished hides it.
        mProgressBar.setVisibility(View.GONE);
    }

}

/*
 * Runs a single sign-on inside a web view and turns the token it yields into an app session.
 * onCreate checks the sign-in URL and installs a WebViewClient. It then loads either the logout
 * page or the sign-in page; after a logout page, onPageFinished chains to the sign-in page once,
 * guarded by mLoggingOut. shouldOverrideUrlLoading checks every navigation for an ssoToken query
 * parameter, stores the token and starts SsoLoginTask. That task posts a login on a pool thread
 * and returns a string that onPostExecute turns into the next screen, a finish, or a reload of the
 * sign-in page.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single sign-on of orgs that have it: shows the org's sign-in page (URL), after first ending the
 * web session on a logout (LOGOUT_URL). The page ends on a link carrying "ssoToken"; the token is
 * kept and the app logs in with it, then goes on as the login screen does.
 */
public class SSOActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private String mLoginUrl;
    /**
     * True only while the logout page is loading; onPageFinished clears it before chaining, so the
     * sign-in page is requested once and its own finish does not loop back.
     */
    private boolean mLoggingOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mProgressBar = findViewById(R.id.sso_progress);
        mWebView = findViewById(R.id.sso_webview);
        mLoginUrl = getIntent().getStringExtra("URL");
        String logoutUrl = getIntent().getStringExtra("LOGOUT_URL");

        // Without a sign-in URL there is nothing to show, and the later reloads of mLoginUrl would
        // have no target, so the screen closes before the web view is set up.
        if (mLoginUrl == null || mLoginUrl.isEmpty()) {
            Toast.makeText(this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A link ending in ?ssoToken=abc yields "abc"; a link without the parameter yields
                // null, and returning false lets the web view follow it as usual.
                String token = request.getUrl().getQueryParameter("ssoToken");
                if (token == null || token.isEmpty()) return false;
                // The token is saved before the login runs, so it stays stored even when that
                // login fails.
                mPrefs.saveSsoToken(token);
                mProgressBar.setVisibility(View.VISIBLE);
                // executeOnExecutor puts the login on the thread pool rather than the default
                // serial executor. Returning true stops the web view from following the token
                // link.
                new SsoLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar after every page, including the logout page, so the bar is gone
                // between the logout and the sign-in load.
                mProgressBar.setVisibility(View.GONE);
                if (mLoggingOut) {
                    mLoggingOut = false;
                    view.loadUrl(mLoginUrl);
                }
            }
        });
        // The flag is set before loadUrl so that the first onPageFinished already sees it.
        mLoggingOut = logoutUrl != null && !logoutUrl.isEmpty();
        mWebView.loadUrl(mLoggingOut ? logoutUrl : mLoginUrl);
    }

    /**
     * Its result is one of three strings: "true" when a session was started, "maintenance" when no
     * response came back, and "false" otherwise.
     */
    private class SsoLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> parameters = new HashMap<>();
            // The token goes in the email field with an empty password; the SSOTOKEN group marks
            // the request as a token login.
            parameters.put("email", params[0]);
            parameters.put("password", "");
            parameters.put("group", "SSOTOKEN");
            parameters.put("app", "android");
            parameters.put("deviceId", Utility.getDeviceId(SSOActivity.this));
            parameters.put("model", mApp.getDeviceName());
            parameters.put("osversion", mApp.getOsVersion());
            // pubId is sent only when the session holds a non-empty institute value.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                parameters.put("pubId", mPrefs.getInstituteLoginPubId());
            }
            try {
                ServiceResponse response = ApiClient.doPostRequest("login", parameters);
                // A null response returns "maintenance", which closes the screen without a toast.
                if (response == null) return "maintenance";
                if (response.getStatusCode() == 200) {
                    // Only status 200 reaches startUserSession; any other status, and every caught
                    // exception, falls through to "false".
                    return Utility.startUserSession(SSOActivity.this, new JSONObject(response.getResponse()), "", "", "", "") ? "true" : "false";
                }
            } catch (IOException | JSONException | IllegalStateException e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                Utility.openScreenAfterLogin(SSOActivity.this, getIntent().getStringExtra("IS_CART_READY"), false,
                        getIntent().getStringExtra("COURSE_WEB_URL"), getIntent().getStringExtra("GO_TO_TAB"));
            } else if (result.equals("maintenance")) {
                finish();
            } else {
                Toast.makeText(SSOActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                // On failure the sign-in page loads again so the user can retry; the saved token
                // is left in place.
                mWebView.loadUrl(mLoginUrl);
            }
        }
    }
}

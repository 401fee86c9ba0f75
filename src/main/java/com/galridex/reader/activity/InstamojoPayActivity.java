/*
 * Runs an Instamojo payment inside a WebView for one order. onCreate reads the buyer, promo and
 * amount extras and starts GenerateUrlsInBackground, which asks the API for the order's payment
 * request. When that request succeeds, it stores the long URL in the url field, and onPostExecute
 * then calls proceedToPay to configure the WebView and open the page. The payment page reports its
 * outcome through PayUJavaScriptInterface, exposed to the page as "Instamojo". Every outcome
 * closes this screen; the success paths first forward order and amount data to a post-payment
 * activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstamojoPayActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    /**
     * These "" defaults are replaced in onCreate by getStringExtra, which returns null for any
     * missing extra.
     */
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    /**
     * Amount held as a two-decimal string; it is shown in messages and parsed back to a double on
     * success.
     */
    private String mAmount;
    private Double mOfferDiscount;
    private String mCurrencySymbol = "";
    private ProgressBar mProgressBar;
    /**
     * Read from, and forwarded under, the "CURRENCY_SYMBOL" extra key.
     */
    private int mItemCount;
    private String mOrderId;
    private ApplicationLevel mApp;
    private String mItemIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_pay);

        webView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        mApp = ApplicationLevel.getInstance();

        Intent intent = getIntent();
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        // With "#.00" the fraction always has two digits and the integer part is optional, e.g.
        // 1234.5 gives "1234.50" and 0.5 gives ".50".
        DecimalFormat f = new DecimalFormat("#.00");
        mOfferDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0.0);
        mAmount = f.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT",0.0));
        mItemCount = intent.getIntExtra("CURRENCY_SYMBOL", 1);
        mItemIds = intent.getStringExtra("ITEM_IDS");
        mCurrencySymbol = SessionUtility.getInstance(this).getCurrencySymbol();
        // An empty stored symbol falls back to the packaged string resource.
        if(mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        // doInBackground runs off the main thread; onPreExecute and onPostExecute run on it, so
        // the progress bar and WebView are touched only there.
        GenerateUrlsInBackground generateUrlsInBackground = new GenerateUrlsInBackground();
        generateUrlsInBackground.execute();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Instamojo Payment Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed by tapping outside it, so the user must choose: Yes
        // closes the payment screen and No keeps it open.
        new AlertDialog.Builder(this)
                .setTitle(mApp.getSpString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(mApp.getSpString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(mApp.getSpString(R.string.yes, "yes"), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(mApp.getSpString(R.string.no, "no"), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void proceedToPay() {
        // Called only after the URL fetch returns "true", so url already holds the payment page
        // address when loadUrl runs.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so that page never displays.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar shown in onPreExecute stays visible until the first page
                // finishes loading.
                mProgressBar.setVisibility(View.GONE);
            }
        });

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // No caching, plus cleared history and cache, means each payment page is fetched fresh and
        // the back stack does not reach earlier pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // The page's JavaScript can call only the @JavascriptInterface methods, through
        // window.Instamojo.
        webView.addJavascriptInterface(new PayUJavaScriptInterface(), "Instamojo");
        webView.loadUrl(url);
    }

    /*
    Background task that fetches the Instamojo payment request url for the order
     */
    private class GenerateUrlsInBackground extends AsyncTask<Void, Void, String> {
        /**
         * Holds the raw body of a 400 response so onPostExecute can show it in a toast.
         */
        String message = "";

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> headerParams = new HashMap<>();
            // The placeholder status makes a thrown request fall through to the final else and
            // yield "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // Order "A1" gives "/instamojo/A1/request/get".
            String urlPath = "/instamojo/" + mOrderId + "/request/get" ;
            try {
                response = ApiClient.doGetRequest(urlPath, headerParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Results: 200 with success true gives "true" after storing payment_request.longurl;
            // 200 with success false or bad JSON gives "false"; 400 gives "400" with its body
            // kept; any other status gives "false".
            if(response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    if(jsonObject.getBoolean("success")) {
                        JSONObject requestJson = jsonObject.getJSONObject("payment_request");
                        url = requestJson.getString("longurl");
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "false";
            }
            else if (response.getStatusCode() == 400) {
                message = response.getResponse();
                return String.valueOf(response.getStatusCode());
            }
            else {
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result.equals("true")) {
                proceedToPay();
            }
            else if(result.equals("400") && !message.isEmpty())
            {
                Toast.makeText( InstamojoPayActivity.this, message, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(InstamojoPayActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Its methods are called by the payment page's JavaScript on a WebView background thread, not
     * on the main thread.
     */
    public class PayUJavaScriptInterface {
        PayUJavaScriptInterface() {

        }

        @JavascriptInterface
        public void successSingleCheckout(String userData) {
            // Formats the success text from the currency symbol and amount, e.g. "₹" and "499.00".
            String message = mApp.getSpString(R.string.payment_success_msg, "payment_success_msg", mCurrencySymbol, mAmount);
            // The single-checkout path passes the page-supplied user data string unchanged to
            // SingleClickPostPaymentActivity.
            Intent intent = new Intent(InstamojoPayActivity.this, SingleClickPostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("MESSAGE", message);
            intent.putExtra("USER_JSON", userData);
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void success() {
            String message = mApp.getSpString(R.string.payment_success_msg, "payment_success_msg", mCurrencySymbol, mAmount);
            Intent intent = new Intent(InstamojoPayActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("PROMO_CODE", mPromoCode);
            intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            // Turns the formatted string back into a number, e.g. "499.00" becomes 499.0.
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", Double.parseDouble(mAmount));
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            intent.putExtra("EMAIL_ID", mEmail);
            intent.putExtra("NAME", mFirstName);
            intent.putExtra("PHONE_NUMBER", mPhone);
            intent.putExtra("PAYMENT_GATEWAY", "instamojo");
            intent.putExtra("CURRENCY_SYMBOL", mItemCount);
            intent.putExtra("ITEM_IDS", mItemIds);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void failure() {
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            finish();
        }
    }

    /**
     * Returns true for null, "" and whitespace-only strings such as "  ".
     */
    public boolean empty(String s) {
        return s == null || s.trim().equals("");
    }
}

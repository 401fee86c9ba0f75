/*
 * Shows the store page of one item and lets the user buy it, with subclasses filling in the parts
 * only their item type has. onCreate reads the currency, the optional country and the item's web
 * URL, wires the buy button and starts LoadItemTask on a background thread. The task fetches and
 * parses the item; onPostExecute either reports "no data" and closes the screen, or stores the
 * item in mBook and calls bindHeader. bindHeader fills the shared views and then hands over to the
 * subclass's bindItem.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store page of one item opened by its web URL: cover, title, price and buy button, loaded from
 * GET {type}/description/{web url}: {"data": [item]}. Each type adds its own parts in bindItem.
 */
public abstract class StoreItemDetailActivity extends AppCompatActivity {

    /**
     * Read in onCreate from the extra named by webUrlExtra(), then URL-encoded into the request
     * path.
     */
    protected String mWebUrl;
    /**
     * Stays null unless the session says a country code is required; while null, no "country"
     * parameter is sent.
     */
    protected String mCountryCode;
    protected String mCurrencySymbol;
    protected ApplicationLevel mApp;
    protected SessionUtility mPrefs;
    /**
     * Null until the load succeeds, so a buy click before then does nothing.
     */
    protected BookEntity mBook;

    /** The item type as the store names it in its paths: "videos", "packages". */
    protected abstract String itemType();

    /** The extra that holds the item's web URL. */
    protected abstract String webUrlExtra();

    /** Shows the parts of the loaded item that only this type has. */
    protected abstract void bindItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_item_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        // An empty stored symbol falls back to the app's resource string.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        mWebUrl = getIntent().getStringExtra(webUrlExtra());
        findViewById(R.id.item_buy_button).setOnClickListener(view -> {
            if (mBook != null) ShoppingCartUtil.addProductToCart(mBook, this, false);
        });
        // THREAD_POOL_EXECUTOR lets the load run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        new LoadItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindHeader() {
        findViewById(R.id.item_detail_content).setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mBook.getTitle());
        }
        ((TextView) findViewById(R.id.item_title)).setText(mBook.getTitle());
        ((TextView) findViewById(R.id.item_sub_title)).setText(mBook.getPublisher());
        GlideApp.with(this).load(mBook.getThumbnailUrl()).into((ImageView) findViewById(R.id.item_cover_image));
        Button buyButton = findViewById(R.id.item_buy_button);
        // Either value equal to "0" counts as free and gets the add-to-cart label; otherwise the
        // label gets the symbol and price, e.g. "₹" and "199" for a paid video.
        if (mBook.getPrice().equals("0") || mBook.getMrp().equals("0")) {
            buyButton.setText(mApp.getSpString(R.string.add_to_cart, "add_to_cart"));
        } else {
            buyButton.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, mBook.getPrice()));
        }
        // Called last, so subclasses find mBook set and the content view already visible.
        bindItem();
    }

    private class LoadItemTask extends AsyncTask<Void, Void, BookEntity> {

        @Override
        protected BookEntity doInBackground(Void... voids) {
            ServiceResponse response = null;
            Map<String, String> params = new HashMap<>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                // For type "videos" and web URL "speed-reading-in-practice" the path is
                // "videos/description/speed-reading-in-practice"; encoding turns any "/" in the
                // URL into "%2F" so it stays one path segment.
                response = ApiClient.doGetRequest(itemType() + "/description/" + URLEncoder.encode(mWebUrl, "UTF-8"), params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // A thrown request or any status other than 200 yields null, which onPostExecute turns
            // into a toast and finish().
            if (response == null || response.getStatusCode() != 200) return null;
            try {
                // Only the first element of "data" is used; an empty array throws JSONException
                // and also yields null.
                JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                return Utility.parseProductResponse(data, itemType(), mCountryCode);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BookEntity book) {
            findViewById(R.id.item_detail_progress_bar).setVisibility(View.GONE);
            // The progress bar is hidden first, but no further views are touched once the activity
            // is going away.
            if (isFinishing() || isDestroyed()) return;
            if (book == null) {
                Toast.makeText(StoreItemDetailActivity.this, mApp.getSpString(R.string.no_data_found, "no_data_found"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mBook = book;
            bindHeader();
        }
    }
}

package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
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
import com.galridex.reader.fragments.StoreItemDescriptionFragment;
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
 * Store page of a video (VIDEO_WEB_URL): price and buy button, a play button when the server
 * gives the video's link, and the description.
 */
public class StoreVideoDetailActivity extends AppCompatActivity {

    private String mVideoWebUrl;
    private String mCountryCode;
    private String mCurrencySymbol;
    private ApplicationLevel mApp;
    private BookEntity mBook;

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
        SessionUtility prefs = SessionUtility.getInstance(this);
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mCurrencySymbol = prefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        mVideoWebUrl = getIntent().getStringExtra("VIDEO_WEB_URL");
        findViewById(R.id.item_buy_button).setOnClickListener(view -> {
            if (mBook != null) ShoppingCartUtil.addProductToCart(mBook, this, false);
        });
        findViewById(R.id.item_open_button).setOnClickListener(view -> playVideo());

        StoreItemDescriptionFragment descriptionFragment = new StoreItemDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_TYPE", "videos");
        args.putString("ITEM_WEB_URL", mVideoWebUrl);
        descriptionFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_fragment_container, descriptionFragment)
                .commit();

        new LoadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** YouTube links open in the web view, others in the player, as in the library's video lists. */
    private void playVideo() {
        if (mBook.getVideoUrl().contains("youtube.com")) {
            Intent intent = new Intent(this, SecondaryWebViewActivity.class);
            intent.putExtra("url_extra", mBook.getVideoUrl());
            intent.putExtra("video_id", mBook.getBookId());
            intent.putExtra("video_title", mBook.getTitle());
            intent.putExtra("video_type", mBook.getBookType());
            startActivity(intent);
        } else {
            startActivity(new Intent(this, VideoPlayerActivity2.class)
                    .setData(Uri.parse(mBook.getVideoUrl() + "?authToken=" + mApp.getSessionId() +
                            "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile"))
                    .putExtra("ITEM_ID", mBook.getBookId())
                    .putExtra("ITEM_TITLE", mBook.getTitle())
                    .putExtra("ITEM_TYPE", mBook.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW"));
        }
    }

    private void bindVideo() {
        findViewById(R.id.item_detail_content).setVisibility(View.VISIBLE);
        findViewById(R.id.item_detail_fragment_container).setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mBook.getTitle());
        }
        ((TextView) findViewById(R.id.item_title)).setText(mBook.getTitle());
        ((TextView) findViewById(R.id.item_sub_title)).setText(mBook.getPublisher());
        GlideApp.with(this).load(mBook.getThumbnailUrl()).into((ImageView) findViewById(R.id.item_cover_image));
        Button buyButton = findViewById(R.id.item_buy_button);
        if (mBook.getPrice().equals("0") || mBook.getMrp().equals("0")) {
            buyButton.setText(mApp.getSpString(R.string.add_to_cart, "add_to_cart"));
        } else {
            buyButton.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, mBook.getPrice()));
        }
        boolean playable = mBook.getVideoUrl() != null && !mBook.getVideoUrl().isEmpty();
        findViewById(R.id.item_open_button).setVisibility(playable ? View.VISIBLE : View.GONE);
    }

    /** GET videos/description/{web url}: {"data": [video]}. */
    private class LoadVideoTask extends AsyncTask<Void, Void, BookEntity> {

        @Override
        protected BookEntity doInBackground(Void... voids) {
            ServiceResponse response = null;
            Map<String, String> params = new HashMap<>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                response = ApiClient.doGetRequest("videos/description/" + URLEncoder.encode(mVideoWebUrl, "UTF-8"), params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response == null || response.getStatusCode() != 200) return null;
            try {
                JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                return Utility.parseProductResponse(data, "videos", mCountryCode);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BookEntity book) {
            findViewById(R.id.item_detail_progress_bar).setVisibility(View.GONE);
            if (isFinishing()) return;
            if (book == null) {
                Toast.makeText(StoreVideoDetailActivity.this, mApp.getSpString(R.string.no_data_found, "no_data_found"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mBook = book;
            bindVideo();
        }
    }
}

package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store page of one eBook, opened with its web URL (BOOK_WEB_URL): cover, price, the start of its
 * description (the whole of it, with how-to-use notes, on the next screen) and its table of
 * contents.
 */
public class StoreBookDetailActivity extends AppCompatActivity {

    private static final int REQUEST_DESCRIPTION = 1;
    /** Result code StoreBookDescriptionDetailActivity answers with. */
    private static final int RESULT_DESCRIPTION = 2;

    private String mBookWebUrl;
    private String mCountryCode;
    private String mCurrencySymbol;
    private ApplicationLevel mApp;
    private BookEntity mBook;
    private String mTocJson;
    private String mHowToUse = "";

    private ProgressBar mProgressBar;
    private View mContentView;
    private ImageView mCoverImageView;
    private TextView mTitleTextView;
    private TextView mPublisherTextView;
    private TextView mDescriptionTextView;
    private Button mBuyButton;
    private Button mTocButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_book_detail);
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
        mBookWebUrl = getIntent().getStringExtra("BOOK_WEB_URL");

        mProgressBar = findViewById(R.id.book_detail_progress_bar);
        mContentView = findViewById(R.id.book_detail_content);
        mCoverImageView = findViewById(R.id.book_cover_image);
        mTitleTextView = findViewById(R.id.book_title);
        mPublisherTextView = findViewById(R.id.book_publisher);
        mDescriptionTextView = findViewById(R.id.book_description_preview);
        mBuyButton = findViewById(R.id.buy_book_button);
        mTocButton = findViewById(R.id.book_toc_button);

        mBuyButton.setOnClickListener(view -> buyBook());
        findViewById(R.id.book_read_more_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, StoreBookDescriptionDetailActivity.class);
            intent.putExtra("BOOK_TITLE", mBook.getTitle());
            intent.putExtra("BOOK_DESCRIPTION", mBook.getDescription());
            intent.putExtra("HOW_TO_USE", mHowToUse);
            startActivityForResult(intent, REQUEST_DESCRIPTION);
        });
        mTocButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, StoreBookTocDetailActivity.class);
            intent.putExtra("BOOK_TITLE", mBook.getTitle());
            intent.putExtra("BOOK_TOC", mTocJson);
            startActivity(intent);
        });

        new LoadBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The description screen's buy button answers IS_BUTTON_CLICKED = true. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DESCRIPTION && resultCode == RESULT_DESCRIPTION && data != null
                && data.getBooleanExtra("IS_BUTTON_CLICKED", false)) {
            buyBook();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void buyBook() {
        if (mBook != null) {
            ShoppingCartUtil.addProductToCart(mBook, this, false);
        }
    }

    private void bindBook() {
        mContentView.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mBook.getTitle());
        }
        mTitleTextView.setText(mBook.getTitle());
        mPublisherTextView.setText(mBook.getPublisher());
        GlideApp.with(this).load(mBook.getThumbnailUrl()).into(mCoverImageView);
        if (mBook.getPrice().equals("0") || mBook.getMrp().equals("0")) {
            mBuyButton.setText(mApp.getSpString(R.string.add_to_cart, "add_to_cart"));
        } else {
            mBuyButton.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, mBook.getPrice()));
        }
        String description = mBook.getDescription();
        mDescriptionTextView.setText(description == null || description.isEmpty()
                ? mApp.getSpString(R.string.nodescavailable, "nodescavailable") : Html.fromHtml(description));
        mTocButton.setVisibility(mTocJson != null ? View.VISIBLE : View.GONE);
    }

    /**
     * GET books/description/{web url}: {"data": [book]}; the book's "galridex:resource" may hold its
     * table of contents ("galridex:toc", nodes with id, label and branch) and "galridex:howToUse".
     */
    private class LoadBookTask extends AsyncTask<Void, Void, BookEntity> {

        @Override
        protected BookEntity doInBackground(Void... voids) {
            ServiceResponse response = null;
            Map<String, String> params = new HashMap<>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                response = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(mBookWebUrl, "UTF-8"), params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response == null || response.getStatusCode() != 200) return null;
            try {
                JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                JSONObject resource = data.optJSONObject("galridex:resource");
                if (resource != null) {
                    JSONArray toc = resource.optJSONArray("galridex:toc");
                    if (toc != null && toc.length() > 0) {
                        mTocJson = new JSONObject().put("toc", toc).toString();
                    }
                    mHowToUse = resource.optString("galridex:howToUse", "");
                }
                return Utility.parseProductResponse(data, "eBooks", mCountryCode);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BookEntity book) {
            mProgressBar.setVisibility(View.GONE);
            if (isFinishing() || isDestroyed()) return;
            if (book == null) {
                Toast.makeText(StoreBookDetailActivity.this, mApp.getSpString(R.string.no_data_found, "no_data_found"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mBook = book;
            bindBook();
        }
    }
}

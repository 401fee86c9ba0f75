package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StorePackageDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store page of a package (PACKAGE_URL): its price and, in tabs, its description, courses (where
 * the organisation sells courses), eBooks, tests and videos.
 */
public class StorePackageDetailActivity extends AppCompatActivity {

    /** Id of the package shown; the content tabs read it when they are created. */
    public static String packageId = "";

    private String mPackageUrl;
    private String mCountryCode;
    private String mCurrencySymbol;
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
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
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        mPackageUrl = getIntent().getStringExtra("PACKAGE_URL");
        findViewById(R.id.item_buy_button).setOnClickListener(view -> {
            if (mBook != null) ShoppingCartUtil.addProductToCart(mBook, this, false);
        });
        new LoadPackageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindPackage() {
        findViewById(R.id.item_detail_content).setVisibility(View.VISIBLE);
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

        // the content tabs take the package id when the adapter creates them
        packageId = mBook.getBookId();
        ArrayList<String> titles = new ArrayList<>();
        titles.add(mApp.getSpString(R.string.coursedescription, "coursedescription"));
        if (mPrefs.hasCourseSupport()) {
            titles.add(mApp.getSpString(R.string.courses, "courses"));
        }
        titles.add(mApp.getSpString(R.string.ebooks, "ebooks"));
        titles.add(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
        titles.add(mApp.getSpString(R.string.videos, "videos"));
        ViewPager viewPager = findViewById(R.id.item_detail_viewpager);
        TabLayout tabs = findViewById(R.id.item_detail_tabs);
        viewPager.setAdapter(new StorePackageDetailViewPagerAdapter(getSupportFragmentManager(), titles, this, mPackageUrl));
        viewPager.setOffscreenPageLimit(titles.size());
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.VISIBLE);
    }

    /** GET packages/description/{web url}: {"data": [package]}. */
    private class LoadPackageTask extends AsyncTask<Void, Void, BookEntity> {

        @Override
        protected BookEntity doInBackground(Void... voids) {
            ServiceResponse response = null;
            Map<String, String> params = new HashMap<>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                response = ApiClient.doGetRequest("packages/description/" + URLEncoder.encode(mPackageUrl, "UTF-8"), params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response == null || response.getStatusCode() != 200) return null;
            try {
                JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                return Utility.parseProductResponse(data, "packages", mCountryCode);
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
                Toast.makeText(StorePackageDetailActivity.this, mApp.getSpString(R.string.no_data_found, "no_data_found"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mBook = book;
            bindPackage();
        }
    }
}

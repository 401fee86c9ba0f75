/*
 * Shows the blog items of the category named by the "category" extra. On first creation
 * LoadCategoryBlogsTask requests up to 100 items of that category. It parses them into RSSItem
 * objects and hands them to a new BlogsListFragment through its arguments. On recreation the
 * restored fragment is reused and no request is made. The task is cancelled in onDestroy.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.BlogsListFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The blog items of one category (the "category" extra), loaded from the blog list and shown in a
 * BlogsListFragment.
 */
public class BlogsCategoryListActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    private String mCategory;
    /**
     * Kept so onDestroy can cancel it. It stays null when the activity is recreated with the
     * fragment already in place.
     */
    private LoadCategoryBlogsTask mLoadCategoryBlogsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blogs_category_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        // May be null. The title is then null and the request sends an empty category.
        mCategory = getIntent().getStringExtra("category");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCategory);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mProgressBar = findViewById(R.id.blogs_progress_bar);

        // On recreation the fragment manager restores the list with its arguments.
        if (getSupportFragmentManager().findFragmentById(R.id.blogs_container) == null) {
            mLoadCategoryBlogsTask = new LoadCategoryBlogsTask();
            mLoadCategoryBlogsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mLoadCategoryBlogsTask != null) {
            // Once the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // no fragment is committed into a destroyed activity. Passing true also interrupts the
            // request thread.
            mLoadCategoryBlogsTask.cancel(true);
        }
        super.onDestroy();
    }

    private class LoadCategoryBlogsTask extends AsyncTask<Void, Void, String> {

        private final ArrayList<RSSItem> rssItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(BlogsCategoryListActivity.this)) {
                return "no_internet";
            }
            // Starts as an empty response with NULL_STATUS_CODE, so a request that throws falls
            // through the checks below to "false" instead of leaving a null.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("limit", "100");
            queryParams.put("skip", "0");
            queryParams.put("category", mCategory == null ? "" : mCategory);
            try {
                response = ApiClient.doGetRequest("blogslist/get", queryParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Tested before the status code, so an auth mismatch goes to login whatever status
            // came with it.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                // Items are read from blogs.data. A missing key or a failing RSSItem.fromJson
                // discards the whole batch as "false", not just that item.
                JSONArray items = new JSONObject(response.getResponse()).getJSONObject("blogs").getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    rssItems.add(RSSItem.fromJson(items.getJSONObject(i)));
                }
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    // Only this branch checks isFinishing, since it is the only one that commits a
                    // fragment.
                    if (isFinishing()) return;
                    BlogsListFragment fragment = new BlogsListFragment();
                    Bundle bundle = new Bundle();
                    // The items travel in the fragment's arguments, so the fragment manager
                    // restores them with the fragment without a new request.
                    bundle.putSerializable("BLOG_ITEM_LIST", rssItems);
                    bundle.putBoolean("IS_FAV", false);
                    fragment.setArguments(bundle);
                    // The result can arrive after the activity's state was saved; commit() would
                    // then throw IllegalStateException, while this form accepts that the
                    // transaction may be lost.
                    getSupportFragmentManager().beginTransaction().replace(R.id.blogs_container, fragment).commitAllowingStateLoss();
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(BlogsCategoryListActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(BlogsCategoryListActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(BlogsCategoryListActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Shows a paged feed of the posts for one hashtag. onCreate works out the tag and calls
 * loadFeedTask, which cancels any running LoadFeedTask and starts a new one. The task moves the
 * shared skip offset in onPreExecute and fetches 12 posts from that offset. Back on the UI thread
 * it replaces the list for a first page or appends to it for a next page. loadFeedTask("") asks
 * for further pages, and getSkip exposes the current offset.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The posts that carry one hashtag, fetched in pages of 12. The tag comes as the "FEED_ID" extra
 * from the trending list, or as the path of a tapped sphashtag:// link.
 */
public class TrendingFeedsActivity extends AppCompatActivity {

    private ArrayList<DiscussionEntity> mDataList = new ArrayList<>();
    private TrendingFeedsAdapter mAdapter;
    private LoadFeedTask mLoadFeedTask;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoContentMessage;
    private View mNoContentIcon;
    private ApplicationLevel mApp;
    /**
     * Tag of the current list, kept so that next-page requests reuse it.
     */
    private String mHashTag = "";
    /**
     * Offset of the page last requested. It moves in steps of 12 and goes back to 0 for a new tag.
     */
    private int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        mProgressBar = findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = findViewById(R.id.discussion_footer_progress_bar);
        mNoContentMessage = findViewById(R.id.no_data_message);
        mNoContentIcon = findViewById(R.id.empty_list_icon);
        mNoContentMessage.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
        showNoContentView(false);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);

        Intent intent = getIntent();
        String hashTag = intent.getStringExtra("FEED_ID");
        // The extra wins; the link's first path segment is used only when the extra is absent.
        if (hashTag == null && intent.getData() != null && !intent.getData().getPathSegments().isEmpty()) {
            hashTag = intent.getData().getPathSegments().get(0);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("#" + hashTag);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.discussion_vertical_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new TrendingFeedsAdapter(this, mDataList);
        recyclerView.setAdapter(mAdapter);
        // Without a tag nothing loads and the list stays empty.
        if (hashTag != null) {
            loadFeedTask(hashTag);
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
        // A cancelled AsyncTask skips onPostExecute, so no results arrive after the screen is
        // gone.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        super.onDestroy();
    }

    public int getSkip() {
        return skip;
    }

    /**
     * A tag loads its first page; an empty string loads the next page of the current tag.
     */
    public void loadFeedTask(String hashTag) {
        boolean nextPage = hashTag.isEmpty();
        if (!nextPage) {
            mHashTag = hashTag;
        }
        // Only one load runs at a time; a newer request replaces the running one.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadFeedTask(nextPage);
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showNoContentView(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mNoContentMessage.setVisibility(visibility);
        mNoContentIcon.setVisibility(visibility);
    }

    private class LoadFeedTask extends AsyncTask<Void, Void, String> {

        private final boolean mNextPage;
        /**
         * Holds only this request's posts. They are merged into mDataList on the UI thread, so the
         * shared list is never touched from the worker.
         */
        private final ArrayList<DiscussionEntity> mPage = new ArrayList<>();

        LoadFeedTask(boolean nextPage) {
            mNextPage = nextPage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mNextPage) {
                // For example, after the first page skip is 0, so the next request asks for the
                // posts at offsets 12 to 23.
                skip += 12;
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!Utility.isInternetConnected(TrendingFeedsActivity.this)) {
                return "no_internet";
            }
            ServiceResponse response;
            Map<String, String> reqParams = new HashMap<>();
            reqParams.put("hashTag", mHashTag);
            reqParams.put("limit", "12");
            reqParams.put("skip", String.valueOf(skip));
            try {
                response = ApiClient.doGetRequest("activities/organization/" + mApp.getOrgId(), reqParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // This exact body text means the session is no longer valid. It is checked before the
            // status code.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                JSONArray feeds = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < feeds.length(); i++) {
                    mPage.add(Utility.getDiscussionEntity(feeds.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Clears the adapter's static loading flag so it can ask for another page.
            TrendingFeedsAdapter.isLoading = false;
            if (mNextPage && !"true".equals(result)) {
                // A failed next page undoes its step, so a retry asks for the same offset again:
                // 12 goes back to 0.
                skip -= 12;
            }
            switch (result) {
                case "true":
                    if (!mNextPage) {
                        // A first page replaces the list; a next page appends to it.
                        mDataList.clear();
                    }
                    mDataList.addAll(mPage);
                    mAdapter.updateEntries(mDataList);
                    // The empty view shows only when the combined list is empty.
                    showNoContentView(mDataList.isEmpty());
                    break;
                case "no_internet":
                    Toast.makeText(TrendingFeedsActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    // Sends the user to log in and closes this screen.
                    Utility.startLoginActivity(TrendingFeedsActivity.this);
                    finish();
                    break;
                default:
                    Toast.makeText(TrendingFeedsActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

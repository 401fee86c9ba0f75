/*
 * Shows a leaderboard for one assessment as a list that loads twelve rows per request. onCreate
 * reads the course and assessment ids and the viewing user's own name, rank, marks and picture
 * from the launching intent, then gives them and the shared row list to the adapter and starts the
 * first load. loadLeaderBoardData runs one LoadLeaderBoardTask at a time, and the mLoadMoreFlag
 * field decides whether that task restarts at the first page or moves the skip offset on by
 * twelve. Each task parses its rows on a worker thread, appends them to the shared list on the
 * main thread, and then clears the adapter's static loading flag.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardActivity extends AppCompatActivity {

    /**
     * Rows shown by the adapter, which holds this same list. It only grows, through addAll in
     * onPostExecute.
     */
    private ArrayList<LeaderBoardEntity> mDataList = new ArrayList<>();
    /**
     * When true, the next task restarts at offset 0 and shows the full-screen spinner. When false,
     * it loads the next page and shows the footer spinner. onPostExecute sets it to false after
     * every result, so later calls page forward.
     */
    private boolean mLoadMoreFlag = false;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private LoadLeaderBoardTask mLoadLeaderBoardTask;
    private LeaderboardAdapter mAdapter;
    private ApplicationLevel mApp;
    private String mAssessmentId, mCourseId;
    /**
     * Offset sent as "skip", moved in steps of 12 to match the "limit" parameter: 0 for the first
     * page, then 12, 24 and so on.
     */
    private int skip = 0;
    /**
     * The integer part is optional and two decimals are forced, so 7.5 formats as "7.50" and 0.5
     * as ".50".
     */
    DecimalFormat mNumberFormat = new DecimalFormat("#.00");



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);

        // The layout's empty-state views are hidden because this screen always shows the list.
        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);

        RecyclerView recyclerview = (RecyclerView) findViewById(R.id.discussion_vertical_list);
        recyclerview.setVisibility(View.VISIBLE);
        recyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.leaderboard , "leaderboard"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent data = getIntent();
        mCourseId   = data.getStringExtra("course_id");
        mAssessmentId = data.getStringExtra("assessment_id");
        String marksObtained= data.getStringExtra("marks");
        String rank  = data.getStringExtra("rank");
        String name  = data.getStringExtra("name");
        String profilePicUrl  = data.getStringExtra("profile_pic_url");

        mAdapter = new LeaderboardAdapter(this, mDataList, name, rank, marksObtained , profilePicUrl);
        recyclerview.setAdapter(mAdapter);
        // mDataList starts empty in each new instance, so this branch runs on every onCreate and
        // requests the first page.
        if (mDataList.size() == 0) {
            mLoadMoreFlag = true;
            loadLeaderBoardData();
        }

    }
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Cancelling the previous task keeps one load running at a time. AsyncTask does not call
     * onPostExecute for a cancelled task, so its rows are never appended.
     */
    public void loadLeaderBoardData() {
        if (mLoadLeaderBoardTask != null) {
            mLoadLeaderBoardTask.cancel(true);
        }
        mLoadLeaderBoardTask = new LoadLeaderBoardTask();
        // The thread pool executor runs the task alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        mLoadLeaderBoardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private class LoadLeaderBoardTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds only this request's page, so a failed or cancelled task adds nothing to the shared
         * list.
         */
        private final ArrayList<LeaderBoardEntity> mNewRows = new ArrayList<>();
        /**
         * Records whether onPreExecute advanced skip, so onPostExecute knows whether to roll it
         * back.
         */
        private boolean mIsNextPage = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                // The offset moves forward before the request is made. If a page request fails,
                // it is moved back so that page is requested again on the next call.
                mIsNextPage = true;
                skip += 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // The default status makes an IOException fall through to the "false" result.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> data = new HashMap<>();
            data.put("limit", "12");
            data.put("skip", "" + skip);
            data.put("assessmentId", mAssessmentId);
            data.put("courseId", mCourseId);


            try {
                String url = "assessments/" + mAssessmentId + "/org/reports" ;
                serviceResponse = ApiClient.doGetRequest(url, data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only HTTP 200 counts as success. A JSON error still returns "true" with whatever
            // rows parsed before it: if the third object has no "rank", the first two are kept.
            if (serviceResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(serviceResponse.getResponse());
                    JSONArray dataArray = json.getJSONArray("data");
                    for (byte i = 0; i < dataArray.length(); i++) {
                        LeaderBoardEntity dataEntity = new LeaderBoardEntity();
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        dataEntity.setName(jsonObject.getString("fname"));
                        dataEntity.setMarksObtainer(mNumberFormat.format(jsonObject.getDouble("marksObtained")));
                        dataEntity.setRank(jsonObject.getInt("rank"));
                        // The thumbnail URL is built from the row's userId under the API base URL.
                        dataEntity.setProfileImageUrl(ApiClient.BASE_URL + "profile/"+jsonObject.getString("userId") + "/thumb" );
                        // Rows are collected on the worker thread and added to the shared list in
                        // onPostExecute, on the main thread.
                        mNewRows.add(dataEntity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "true";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // Whatever the outcome, the next call pages forward from the current offset.
            mLoadMoreFlag = false;
            LeaderboardAdapter.isLoading = false;
            if (result.equalsIgnoreCase("true")) {
                mDataList.addAll(mNewRows);
                mAdapter.updateEntries();
            } else {
                if (mIsNextPage) {
                    skip -= 12;
                }
                Toast.makeText(LeaderBoardActivity.this, mApp.getSpString(R.string.somethingwentwrong , "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exposes the current offset that the next page request will build on.
     */
    public int getSkip() {
        return skip;
    }
}

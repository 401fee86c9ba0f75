/*
 * Shows a vertical list of trending tags for the user's organisation, fetched from the server and
 * kept in ITEM_LIST. onCreateView restores any saved list and builds the RecyclerView, and
 * onActivityCreated then attaches the adapter to that same list and starts a load only when it is
 * empty. onResume reloads from scratch when the static sRefreshFlag is set. loadFeedTask cancels
 * any running task and starts a new LoadTrendingFeedTask, which requests
 * "<orgId>/trendinghashtags" in the background, parses the JSON array into a task-local list, and
 * then on the main thread merges it into ITEM_LIST, sends the user to login, or shows a toast.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedAdapter;
import com.galridex.reader.entities.TrendsFeedItem;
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

@SuppressWarnings("unchecked")
public class TrendingFeedFragment extends Fragment {

    /**
     * The adapter is built on this exact list reference, so it must be replaced only before
     * onActivityCreated runs; reloads clear it and then append to it.
     */
    private ArrayList<TrendsFeedItem> ITEM_LIST = new ArrayList<>();
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private ProgressBar mProgressBar;

    public LoadTrendingFeedTask mLoadFeedTask;
    private TrendingFeedAdapter mAdapter;
    ApplicationLevel mApp;

    /**
     * Static, so one flag is shared by every instance of this fragment; onResume consumes it by
     * resetting it before reloading.
     */
    public static boolean sRefreshFlag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // Restoring here, before onActivityCreated creates the adapter, lets a restored non-empty
        // list skip the initial network load.
        if (savedInstanceState != null) {
            ITEM_LIST = (ArrayList<TrendsFeedItem>) savedInstanceState.getSerializable("data");
        }

        View rootView = inflater.inflate(R.layout.discussion_fragment, container, false);

        mProgressBar = rootView.findViewById(R.id.discussion_progress_bar);
        mNoContentMessage = rootView.findViewById(R.id.no_data_message);
        mNoContentIcon = rootView.findViewById(R.id.empty_list_icon);

        mRecyclerView = rootView.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity , LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared first because onPostExecute appends with addAll; without the clear,
        // a refresh would duplicate every entry.
        if (sRefreshFlag) {
            sRefreshFlag = false;
            ITEM_LIST.clear();
            loadFeedTask("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new TrendingFeedAdapter(mActivity, ITEM_LIST);
        mRecyclerView.setAdapter(mAdapter);
        // After a rotation with saved items, the size is non-zero and no request is made.
        if(ITEM_LIST.size() == 0) {
            loadFeedTask("");
        }
    }

    public void showNoContentView() {
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
    }

    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save your instance here
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDestroyView() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a finished
        // request cannot touch views that no longer exist.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        super.onDestroyView();
    }

    public void loadFeedTask(String refinedQuery) {

        // Cancelling the previous task means only the newest request delivers its results, so two
        // responses are never appended to the list together.
        if(mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }

        mLoadFeedTask = new LoadTrendingFeedTask();
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, refinedQuery);
    }

    public class LoadTrendingFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Stays "" when the server answers with a status other than 200 and nothing throws;
         * onPostExecute treats "" like "false" and shows the error toast.
         */
        String result = "";
        /**
         * Filled on the background thread and merged into ITEM_LIST only in onPostExecute, so the
         * adapter's list is changed only on the main thread.
         */
        final ArrayList<TrendsFeedItem> parsedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // A placeholder with an empty body and NULL_STATUS_CODE, so that when the request
            // throws, the checks below still have a response to read and fall through to "false".
            ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<>();

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(mApp.getOrgId()).append("/").append("trendinghashtags");

            String relUrl = urlBuilder.toString();

            // Requests only the first page, skipping 0 and returning at most 100 items.
            queryParams.put("limit", String.valueOf(100));
            queryParams.put("skip", String.valueOf(0));

            try {
                res = ApiClient.doGetRequest(relUrl, queryParams, true);
            } catch (IllegalStateException | IOException exc) {
                exc.printStackTrace();
                result = "false";
            }

            // Checked before the status code and returned early, so the auth mismatch message is
            // never parsed as JSON.
            if(res.getResponse().equals("Auth token do not match")){
                result = "Auth token do not match";
                return result;
            }

            if (res.getStatusCode() == 200) {
                try {
                    parseFeedResponse(res.getResponse(), parsedItems);
                    result = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "false";
                }
            }
            return  result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            // result is one of "", "false", "true" or the auth message; every value other than the
            // auth message or "true" ends in the toast branch.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                // Appends rather than replaces, so a reload relies on the list having been cleared
                // by onResume first.
                ITEM_LIST.addAll(parsedItems);
                mAdapter.updateEntries(ITEM_LIST);
                if(ITEM_LIST.size() == 0){
                    showNoContentView();
                }else {
                    hideNoContentView();
                }
            } else {
                // The toast is shown only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    Toast.makeText(mActivity, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Appends one item per array element to target, reading "_id" as the label and "count" as the
     * count; a missing key throws, and the task then drops the partly filled list.
     */
    private void parseFeedResponse(String feedResponse, ArrayList<TrendsFeedItem> target) throws JSONException {

        String trendLabel, trendCount;

        JSONArray feedArray = new JSONArray(feedResponse);

        for (int i = 0; i < feedArray.length(); i++) {
            TrendsFeedItem item = new TrendsFeedItem();
            JSONObject feedItem = feedArray.getJSONObject(i);
            // getString also accepts a numeric count and returns it as text, so TrendsFeedItem
            // receives both fields as strings.
            trendCount = feedItem.getString("count");
            trendLabel = feedItem.getString("_id");

            item.setTrendCount(trendCount);
            item.setTrendLabel(trendLabel);
            target.add(item);
        }
    }
}

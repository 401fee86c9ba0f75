/*
 * Base for lists the server gives in pages of 12, each fetched by an AsyncTask. loadMoreData
 * cancels any running task and starts a new one, which captures the load-more flag. onPreExecute
 * moves the skip offset and shows a bar, and doInBackground fetches and parses one page with the
 * subclass's path, filters and parseItem. onPostExecute appends the page, restores the offset on
 * failure and calls releaseLoading. mItemsList, skip and mLoadMoreFlag are shared between the
 * fragment and its task.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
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
 * A list that the server gives 12 items at a time ({"data": [item]}): a fresh load with the
 * full-screen progress bar, and the next page, when the adapter asks for it, with the footer one.
 * The subclass finds the views in onCreateView and starts the first load with loadMoreData(false).
 */
public abstract class PagedListFragment<T> extends Fragment {

    /**
     * Holds every page loaded so far; here it is cleared only by a fresh load in onPreExecute and
     * extended only in onPostExecute.
     */
    protected final ArrayList<T> mItemsList = new ArrayList<>();
    protected ProgressBar mProgressBar;
    protected ProgressBar mFooterProgressBar;
    protected TextView mNoItemTextLabel;
    private LoadPageTask mLoadPageTask;
    /**
     * Offset of the page being requested, always a multiple of 12 here.
     */
    private int skip = 0;
    /**
     * Set by loadMoreData and read when the task is built and in its onPreExecute; reset to false
     * once a result arrives.
     */
    private boolean mLoadMoreFlag = false;

    /** The path of the list's GET request. */
    protected abstract String path();

    /** Adds the list's own filters to the request of a page. */
    protected abstract void putFilters(Map<String, String> params);

    /**
     * Runs on the background thread for each element of "data". A JSONException fails the whole
     * page, so none of its items are added.
     */
    protected abstract T parseItem(JSONObject item) throws JSONException;

    /** Redraws the list after it was cleared or a page was added. */
    protected abstract void updateList();

    /** Lets the adapter ask for the next page again. */
    protected abstract void releaseLoading();

    /** The text shown when the list is empty. */
    protected abstract String emptyMessage();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a pending result from reaching views of the destroyed layout.
        if (mLoadPageTask != null) {
            mLoadPageTask.cancel(true);
        }
    }

    /**
     * Offset of the latest requested page, e.g. 24 while the third page loads.
     */
    public int getSkipCount() {
        return skip;
    }

    /**
     * isLoadMore true appends the next page; false reloads from the first. A request still in
     * flight is cancelled, so only the newest task's page is used.
     */
    public void loadMoreData(boolean isLoadMore) {
        mLoadMoreFlag = isLoadMore;
        if (mLoadPageTask != null) {
            mLoadPageTask.cancel(true);
        }
        mLoadPageTask = new LoadPageTask();
        mLoadPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadPageTask extends AsyncTask<Void, Void, String> {

        /**
         * These initialisers run when loadMoreData builds the task on the main thread. loadMore
         * keeps the flag even after another task's onPostExecute resets mLoadMoreFlag.
         */
        private final Context context = requireContext().getApplicationContext();
        private final Map<String, String> params = new HashMap<>();
        private final ArrayList<T> page = new ArrayList<>();
        private final boolean loadMore = mLoadMoreFlag;

        @Override
        protected void onPreExecute() {
            mNoItemTextLabel.setVisibility(View.GONE);
            // Example: with one page shown, skip is 0; a load-more raises it to 12 before the
            // request. A fresh load sets it to 0 and empties the list first.
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mItemsList.clear();
                updateList();
                mProgressBar.setVisibility(View.VISIBLE);
            }
            params.put("limit", "12");
            params.put("skip", "" + skip);
            putFilters(params);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Results are "no_internet", "false" for any server or parse failure, and "true" for a
            // parsed page.
            if (!Utility.isInternetConnected(context)) {
                return "no_internet";
            }
            // If the request throws, this response keeps NULL_STATUS_CODE, so the status check
            // below returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequest(path(), params, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    page.add(parseItem(data.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            // A task that finishes after the fragment left its activity changes nothing, not even
            // skip.
            if (!isAdded()) return;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            // Undoes the advance from onPreExecute so the next load-more asks for the same page
            // again: skip 24 after a failure goes back to 12.
            if (loadMore && !result.equals("true")) {
                skip = skip - 12;
            }
            ApplicationLevel app = ApplicationLevel.getInstance();
            if (result.equals("true")) {
                mItemsList.addAll(page);
                updateList();
                // Checked after adding, so the message shows only when the list as a whole is
                // empty, not when a later page is.
                if (mItemsList.isEmpty()) {
                    mNoItemTextLabel.setText(emptyMessage());
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(getActivity(), app.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), app.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // Runs on every outcome, so the adapter may ask for another page after a failure too.
            releaseLoading();
        }
    }
}

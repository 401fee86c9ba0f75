/*
 * Grid of store courses fetched 12 at a time from the organisation's subFilters endpoint. The
 * chosen filters and sort live in mFilters, mSortBy and mSortDir: the filters button sends them to
 * StoreFiltersActivity, and onActivityResult takes back the new values, clears the list and
 * reloads from the first page. loadMoreData runs one LoadCoursesTask at a time, and its
 * onPostExecute hands each page to CourseAdapter and clears CourseAdapter.isLoading. loadMoreData
 * and getSkipCount implement CourseAdapter.OnItemClickListener, alongside onItemClick.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course tab of the "filterview" store theme: the store's courses in pages of 12, with a button
 * that opens StoreFiltersActivity and a line naming the filters and sorting applied.
 */
public class StoreCourseHomeFragment extends Fragment implements CourseAdapter.OnItemClickListener {

    /**
     * Tells this fragment's result apart from others in onActivityResult.
     */
    private static final int FILTERS_REQUEST_CODE = 601;
    /**
     * The default order, restored whenever the filters screen returns no sort.
     */
    private static final String DEFAULT_SORT_BY = "createdDate";
    private static final String DEFAULT_SORT_DIR = "-1";

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar, mFooterProgressBar;
    private TextView mNoItemTextLabel, mFiltersSummary;
    private CourseAdapter mAdapter;
    private LoadCoursesTask mLoadCoursesTask;
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    /**
     * Replaced by the ITEM_TYPE argument in onActivityCreated; sent both as the request's type and
     * to the filters screen.
     */
    private String mType = "courses";
    /**
     * Stays null unless the session requires a country code, and only then is the country
     * parameter sent.
     */
    private String mCountryCode;
    private int skip = 0;
    private boolean mLoadMoreFlag = false;
    /**
     * A JSON object mapping each filter type to an array of checked labels; "{}" means no filters.
     */
    private String mFilters = "{}";
    private String mSortBy = DEFAULT_SORT_BY;
    private String mSortDir = DEFAULT_SORT_DIR;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_course_home_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) v.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) v.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) v.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) v.findViewById(R.id.no_data_text);
        mFiltersSummary = (TextView) v.findViewById(R.id.store_filters_summary);
        Button filtersButton = (Button) v.findViewById(R.id.store_filters_button);
        filtersButton.setText(mApp.getSpString(R.string.store_filter_and_sort, "store_filter_and_sort"));
        // Passes the current filters and sort so the filters screen opens with them selected.
        // QUERY_DATA and ITEM_LEVEL match the empty object and level 1 that the request itself
        // sends.
        filtersButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), StoreFiltersActivity.class);
            intent.putExtra("ITEM_TYPE", mType);
            intent.putExtra("QUERY_DATA", new JSONObject().toString());
            intent.putExtra("ITEM_LEVEL", 1);
            intent.putExtra("FILTERS", mFilters);
            intent.putExtra("SORT_BY", mSortBy);
            intent.putExtra("SORT_DIR", mSortDir);
            startActivityForResult(intent, FILTERS_REQUEST_CODE);
        });
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Must be read before the first load, because the request sends mType.
        if (args != null && args.containsKey("ITEM_TYPE")) {
            mType = args.getString("ITEM_TYPE");
        }
        mPrefs = SessionUtility.getInstance(getActivity());
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        String currencySymbol = mPrefs.getCurrencySymbol();
        // An empty session symbol falls back to the app's currency_symbol string.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mAdapter = new CourseAdapter(getActivity(), mItemsList, currencySymbol, false, this);
        mItemsRecyclerView.setAdapter(mAdapter);
        showFiltersSummary();
        // A list kept in the field while the fragment instance lives is shown again without a new
        // request.
        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or missing data keeps the current filters and list.
        if (requestCode == FILTERS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            mFilters = data.getStringExtra("FILTERS");
            // No sorting chosen restores the default order.
            mSortBy = data.hasExtra("SORT_BY") ? data.getStringExtra("SORT_BY") : DEFAULT_SORT_BY;
            mSortDir = data.hasExtra("SORT_DIR") ? data.getStringExtra("SORT_DIR") : DEFAULT_SORT_DIR;
            showFiltersSummary();
            // A fresh load does not clear the list itself, so it is cleared and the adapter told
            // before reloading.
            mItemsList.clear();
            mAdapter.notifyDataSetChanged();
            loadMoreData(false);
        }
    }

    /**
     * Lists the checked filter values, e.g. "Free, English", or says that none is applied.
     */
    private void showFiltersSummary() {
        StringBuilder summary = new StringBuilder();
        try {
            JSONObject filters = new JSONObject(mFilters);
            JSONArray types = filters.names();
            // names() is null for "{}", so no filters leave the summary empty and the no-filters
            // text is shown. With {"price":["Free"],"language":["English"]}, the summary lists
            // both labels, joined by ", ".
            for (int i = 0; types != null && i < types.length(); i++) {
                JSONArray labels = filters.getJSONArray(types.getString(i));
                for (int j = 0; j < labels.length(); j++) {
                    if (summary.length() > 0)
                        summary.append(", ");
                    summary.append(labels.getString(j));
                }
            }
        } catch (JSONException e) {
            // Labels appended before a parse error stay; if none were, the no-filters text is
            // shown.
            e.printStackTrace();
        }
        if (summary.length() == 0)
            summary.append(mApp.getSpString(R.string.store_no_filters_applied, "store_no_filters_applied"));
        mFiltersSummary.setText(summary.toString());
    }

    @Override
    public void onItemClick(BookEntity item) {
        Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
        // The detail screen is opened by the course's web URL id and product type.
        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        intent.putExtra("ITEM_TYPE", item.getProductType());
        startActivity(intent);
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean isPaginationBtnCLick) {
        // true asks for the next page; false restarts at skip 0. A running request is cancelled
        // first, so only the newest task's result reaches the adapter.
        mLoadMoreFlag = isPaginationBtnCLick;
        if (mLoadCoursesTask != null) {
            mLoadCoursesTask.cancel(true);
        }
        mLoadCoursesTask = new LoadCoursesTask();
        mLoadCoursesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadCoursesTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                // Example: with skip 12, a load-more asks for offset 24.
                skip = skip + 12;
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                // The list is not cleared here; the callers that change the query clear it before
                // calling.
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // Every request carries the full query: paging, the empty queryData, level 1, the
            // sort, the filters JSON, vertical filters off, and apiVersion 6.
            Map<String, String> qsParams = new HashMap<>();
            qsParams.put("type", mType);
            qsParams.put("limit", "12");
            qsParams.put("skip", skip + "");
            qsParams.put("isVerticalFilters", "false");
            qsParams.put("queryData", new JSONObject().toString());
            qsParams.put("categoryLevel", "1");
            qsParams.put("sortBy", mSortBy);
            qsParams.put("sortDir", mSortDir);
            qsParams.put("filters", mFilters);
            qsParams.put("apiVersion", "6");
            if (mCountryCode != null) {
                qsParams.put("country", mCountryCode);
            }
            try {
                // If this throws, response keeps NULL_STATUS_CODE and the method returns null.
                response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/subFilters/v3", qsParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            ArrayList<BookEntity> courses = new ArrayList<>();
            // Only status 200 yields a list, and anything else returns null, which onPostExecute
            // treats as failure. On a parse error the courses parsed before it are still returned.
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray data = new JSONObject(response.getResponse()).getJSONObject("sub-home").getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        courses.add(Utility.parseCourseResponse(mPrefs, data.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return courses;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> result) {
            // getActivity() is checked too, because the Toast below needs it.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            if (result != null) {
                // The empty message checks the adapter's total count after the page is handed
                // over, so it shows only when nothing is listed at all.
                mAdapter.upDateEntries(result);
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(mApp.getSpString(R.string.no_course_found, "no_course_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // Undoes the onPreExecute advance, e.g. 24 back to 12; a failed fresh load stays
                // at 0.
                if (skip > 0) {
                    skip = skip - 12;
                }
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // Cleared on every outcome, through a static field shared by all CourseAdapter
            // instances.
            CourseAdapter.isLoading = false;
        }
    }
}

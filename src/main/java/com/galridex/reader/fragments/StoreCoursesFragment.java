/*
 * Lists store courses in a grid and fetches them in pages of 12 from the organisation's sub-filter
 * endpoint. onActivityCreated reads the item type from the arguments and the country code and
 * currency from SessionUtility, builds CourseAdapter with this fragment as its listener, and
 * starts the first load. loadMoreData cancels any running LoadStoreCourseListTask and starts a new
 * one. That task moves the skip offset in onPreExecute, builds the query and parses the reply in
 * the background, and in onPostExecute hands the page to the adapter and clears the adapter's
 * static loading flag.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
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

public class StoreCoursesFragment extends Fragment implements CourseAdapter.OnItemClickListener {

    private Bundle mArgs;
    private RecyclerView mItemsRecyclerView;
    /**
     * Holds only the latest task; each loadMoreData call cancels it and replaces it.
     */
    public LoadStoreCourseListTask mLoadStoreCourseListTask;
    /**
     * Sent as the type query parameter and also picks which empty-list message is shown.
     */
    public String mType = "courses";
    /**
     * Shared with the adapter; the initial load runs only while this list is empty.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private ProgressBar mProgressBar, mFooterProgressBar;
    private TextView mNoItemTextLabel;
    private CourseAdapter mAdapter;
    private SessionUtility mPrefs;
    /**
     * Paging offset, changed only in onPreExecute on the main thread and read by doInBackground
     * for the skip parameter.
     */
    private int skip = 0;
    /**
     * When empty, an empty JSON object string is sent as queryData instead.
     */
    private String mQueryData = "";
    private int mLevel = 1;
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    /**
     * Stays null unless the session says a country code is required, and null leaves out the
     * country parameter.
     */
    private String mCountryCode;
    private ApplicationLevel mApp;
    /**
     * Set by loadMoreData before the task starts, read in onPreExecute to choose between a fresh
     * load and a next page, and reset in onPostExecute.
     */
    private boolean mLoadMoreFlag = false;


    public StoreCoursesFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken at attach time so onActivityCreated and onPostExecute can fetch localized strings.
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) v.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) v.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) v.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) v.findViewById(R.id.no_data_text);
        // The column count comes from an integer resource, so it can differ between resource
        // configurations.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(mApp.getSpString(R.string.store, "store"));
        }

        mArgs = getArguments();
        if (mArgs != null) {
            if (mArgs.containsKey("ITEM_TYPE")) {
                mType = mArgs.getString("ITEM_TYPE");
            }
        }

        mPrefs = SessionUtility.getInstance(getActivity());

        boolean isCountryCodeRequired = mPrefs.isCountryCodeRequired();
        if (isCountryCodeRequired) {
            mCountryCode = mPrefs.getCountryCode();
        }

        String currencySymb = mPrefs.getCurrencySymbol();
        // An empty currency symbol in the session falls back to the one in the app's string
        // resources.
        if (currencySymb.isEmpty()) {
            currencySymb = getResources().getString(R.string.currency_symbol);
        }
        mAdapter = new CourseAdapter(getActivity(), mItemsList, currencySymb, false, this);
        mItemsRecyclerView.setAdapter(mAdapter);

        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public void onItemClick(BookEntity btEntity) {
        Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
        // The detail screen is opened with the item's web URL id and product type, not with the
        // whole entity.
        intent.putExtra("COURSE_WEB_URL", btEntity.getWebUrlId());
        intent.putExtra("ITEM_TYPE", btEntity.getProductType());
        startActivity(intent);
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean flag) {
        mLoadMoreFlag = flag;
        // cancel(true) may interrupt the running request; AsyncTask then skips onPostExecute for
        // it, so only the newest task updates the UI.
        if (mLoadStoreCourseListTask != null) {
            mLoadStoreCourseListTask.cancel(true);
        }

        mLoadStoreCourseListTask = new LoadStoreCourseListTask();
        // The thread pool executor keeps this load from queuing behind other AsyncTasks on the
        // serial executor.
        mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                // A fresh load sets skip to 0, and each later load-more adds the page size, giving
                // 12, 24, 36 to match limit 12.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> qsParams = new HashMap<String, String>();

            qsParams.put("type", mType);
            qsParams.put("limit", "12");
            qsParams.put("skip", skip + "");
            qsParams.put("isVerticalFilters", "true");

            if (mQueryData.length() > 0) {
                qsParams.put("queryData", mQueryData);
            } else {
                qsParams.put("queryData", new JSONObject().toString());
            }

            qsParams.put("categoryLevel", mLevel + "");

            qsParams.put("apiVersion", "6");

            if (mCountryCode != null) {
                qsParams.put("country", mCountryCode);
            }


            try {
                // If the request throws, serviceResponse keeps NULL_STATUS_CODE, the 200 check
                // fails, and an empty list is returned.
                serviceResponse = ApiClient.doGetRequest(
                        "bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", qsParams);

            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            ArrayList<BookEntity> bookEntityArrayList = new ArrayList<BookEntity>();

            int serviceResponseStatus = serviceResponse.getStatusCode();
            if (serviceResponseStatus == 200) {
                JSONObject jobj;

                try {
                    jobj = new JSONObject(serviceResponse.getResponse());
                    JSONObject jsonObject = jobj.getJSONObject("sub-home");

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        // Each array element becomes one BookEntity, parsed with the session, the
                        // country code and the organisation's GST rate.
                        for (byte i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObjectCourse = jsonArray.getJSONObject(i);
                            BookEntity bookEntity = Utility.parseCourseResponse(mPrefs, jsonObjectCourse, mCountryCode, mPrefs.getOrgGstRate());
                            bookEntityArrayList.add(bookEntity);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Every failure, whether network, status or JSON, returns this list empty rather than
            // null.
            return bookEntityArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> finalResult) {
            // The fragment may have been detached while the request ran, and then views and
            // resources must not be touched.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;

            if (finalResult != null) {
                mAdapter.upDateEntries(finalResult);

                // The empty-list message depends on the adapter's total count after the update,
                // not on the size of this page.
                if (mAdapter.getItemCount() == 0) {
                    if (mType.equalsIgnoreCase("courses")) {
                        mNoItemTextLabel.setText(mApp.getSpString(R.string.no_course_found, "no_course_found"));
                    } else {
                        mNoItemTextLabel.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    }
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG).show();
            }

            // This static flag is shared with CourseAdapter, and it is cleared once a page has
            // arrived so another load can be requested.
            if (CourseAdapter.isLoading) {
                CourseAdapter.isLoading = false;
            }

        }
    }
}

/*
 * Shows a grid of store items of one type and opens the matching detail screen when an item is
 * tapped. The grid is filled in one of two ways: from an item list passed in the arguments, or,
 * for a search, by LoadStoreItemListTask, which fetches results from the organization's subFilters
 * endpoint. The fragment, the task and the click handler all use the same fields: mType,
 * mQueryData, mLevel, mCountryCode and the skip offset. Each task run moves skip forward by 12
 * before it sends the request. The parsed items are then appended through the adapter on the UI
 * thread.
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
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.adapters.StoreEndLevelItemGridViewAdapter2;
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

public class StoreEndLevelItemsFragment extends Fragment implements StoreEndLevelItemGridViewAdapter2.OnItemClickListener{
    private StoreEndLevelItemGridViewAdapter2 mAdapter;
    private RecyclerView mItemGridView;
    private ArrayList<BookEntity> mItemsList;
    /**
     * Compared without regard to case. In the task it picks the course or the product parser, and
     * in onItemClick it picks the detail screen.
     */
    public String mType = "";
    /**
     * Offset sent to the server. It moves in steps of 12, the same as the requested limit, so each
     * task run fetches the next page. For example, a browse list starting at 0 fetches offset 12
     * on its first run.
     */
    private int skip = 0;
    private String mQueryData = "";
    private String mLevel = "";
    private ProgressBar mFooterProgressBar;
    private TextView mNoDataTextView;
    /**
     * The latest page-loading task, kept so a running load can be cancelled before a new search
     * starts and when the view is destroyed.
     */
    public LoadStoreItemListTask mLoadStoreItemListTask;
    private Bundle args;
    private boolean isSearch = false;
    private String mSearchQuery = "";
    Activity parentActivity;
    private ApplicationLevel mApp;
    /**
     * Stays null unless the session requires a country code; the country parameter is sent only
     * when it is set.
     */
    private String mCountryCode;
    private SessionUtility mPrefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the adapter, the task and the
        // offsets survive a rotation while the views are rebuilt.
        this.setRetainInstance(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the paging offset is saved; onCreateView reads it back.
        outState.putInt("skip", skip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_items_grid_view, container, false);
        // With no saved state the offset starts again at 0, even on a retained instance.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }
        mItemGridView = (RecyclerView) v.findViewById(R.id.store_items_list);
        mFooterProgressBar = (ProgressBar) v.findViewById(R.id.store_footer_progress_bar);
        mNoDataTextView = (TextView) v.findViewById(R.id.no_data_text);
        // The column count comes from a resource integer, so it can differ by screen
        // configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list));
        mItemGridView.setLayoutManager(gridLayoutManager);
        // Stored here because onActivityCreated, which runs after this, decides from these
        // arguments how the grid is filled.
        args = this.getArguments();
        return v;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(parentActivity);
        // Read once here, so a later change to the session setting does not affect requests from
        // this fragment.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        // Search mode starts with an empty grid and fetches results itself; the browse branch
        // below only shows the list it was given.
        if (args != null && args.containsKey("IS_SEARCH")) {
            isSearch = true;
            JSONObject params = new JSONObject();
            // An empty JSON object, so the request's queryData is "{}" unless the package-name
            // filter below adds a key.
            mQueryData = params.toString();
            mLevel = "1";
            // onPreExecute adds 12, so the first search page starts at 0
            skip = -12;
            mType = args.getString("ITEM_TYPE");
            mSearchQuery = args.getString("SEARCH_QUERY");
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, new ArrayList<>(), this,this);
            mItemGridView.setAdapter(mAdapter);
            // A retained instance can still hold an earlier task; cancelling it stops its results
            // from being appended to the new search grid.
            if (mLoadStoreItemListTask != null) {
                mLoadStoreItemListTask.cancel(true);
            }
            mLoadStoreItemListTask = new LoadStoreItemListTask();
            // Runs on the thread pool rather than the default serial executor, so it does not wait
            // behind other AsyncTasks.
            mLoadStoreItemListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } else if (args != null && args.containsKey("ITEM_LIST")) {
            // No request is made in this branch; the adapter shows the passed list as it is.
            mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
            mType = args.getString("ITEM_TYPE");
            mQueryData = args.getString("OUERY_DATA");
            mLevel = args.getString("ITEM_LEVEL");
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, mItemsList, this,this);
            mItemGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling means onPostExecute will not run, so no result is applied to views that are
        // being torn down.
        if (mLoadStoreItemListTask != null) {
            mLoadStoreItemListTask.cancel(true);
        }
        super.onDestroyView();
    }

    public class LoadStoreItemListTask extends AsyncTask<String, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the new offset is already in place when
            // doInBackground reads it. For a search, -12 becomes 0; the next run uses 12, then 24.
            skip += 12;
            mFooterProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {
            // Placeholder response: if the request throws, it keeps this status, fails the 200
            // check and yields an empty list.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> reqParams = new HashMap<>();
            try {
                // When the app's package name contains "gate" or "mba", that word is added to the
                // query JSON as filter1; otherwise the query data is sent as it is.
                if(getResources().getString(R.string.packageName).contains("gate")){
                    JSONObject data = new JSONObject(mQueryData);
                    data.put("galridex:resource.galridex:filter1","gate");
                    reqParams.put("queryData", data.toString());
                }else if(getResources().getString(R.string.packageName).contains("mba")){
                    JSONObject data = new JSONObject(mQueryData);
                    data.put("galridex:resource.galridex:filter1","mba");
                    reqParams.put("queryData", data.toString());
                }else {
                    reqParams.put("queryData", mQueryData);
                }
            }catch (Exception ex){
                // If mQueryData cannot be parsed, queryData is left out of the request and the
                // rest of the parameters are still sent.
                ex.printStackTrace();
            }
            // Only search mode sends the user's query text.
            if (isSearch) {
                reqParams.put("searchQuery", mSearchQuery);
            }
            reqParams.put("type", mType);
            reqParams.put("limit", "12");
            reqParams.put("skip", "" + skip);
            reqParams.put("isVerticalFilters", "false");
            reqParams.put("categoryLevel", "" + mLevel);
            reqParams.put("apiVersion", "6");

            // Sent only when a country code was read in onActivityCreated.
            if (mCountryCode != null) {
                reqParams.put("country", mCountryCode);
            }
            try {
                response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/subFilters/v3", reqParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ArrayList<BookEntity> books = new ArrayList<>();
            if (response.getStatusCode() == 200) {
                try {
                    // Expects a "sub-home" object that holds a "data" array; any other shape
                    // throws and is caught below.
                    JSONObject subHome = new JSONObject(response.getResponse()).getJSONObject("sub-home");
                    JSONArray data = subHome.getJSONArray("data");

                    // Courses go through the course parser with the organization's GST rate; every
                    // other type uses the generic product parser with mType.
                    if (mType.equalsIgnoreCase("courses")) {
                        for (byte i = 0; i < data.length(); i++) {
                            books.add(Utility.parseCourseResponse(mPrefs, data.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                        }
                    } else {
                        for (byte i = 0; i < data.length(); i++) {
                            books.add(Utility.parseProductResponse(data.getJSONObject(i), mType, mCountryCode));
                        }
                    }
                } catch (JSONException e) {
                    // Items parsed before the failure stay in the list and are still returned.
                    e.printStackTrace();
                }
            }
            return books;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> bookEntities) {

            // Skips the UI update once the fragment is detached, because the views and context may
            // be gone.
            if (getActivity() != null && isAdded()) {
                mFooterProgressBar.setVisibility(View.GONE);
                if (bookEntities != null) {
                    // An empty page, including one caused by a failed request or a parse error,
                    // shows the no-data text; a non-empty page hides it and appends the items.
                    if (bookEntities.size() > 0) {
                        mNoDataTextView.setVisibility(View.GONE);
                        mAdapter.upDateEntries(bookEntities);
                    } else {
                        mNoDataTextView.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                        mNoDataTextView.setVisibility(View.VISIBLE);
                    }
                } else
                    Toast.makeText(parentActivity,mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"),Toast.LENGTH_LONG).show();
                // Clears the adapter's static loading flag after a page has been handled, whatever
                // the result.
                if (StoreEndLevelItemGridViewAdapter2.isLoading) {
                    StoreEndLevelItemGridViewAdapter2.isLoading = false;
                }
            }
        }
    }

    @Override
    public void onItemClick(BookEntity book) {
        // An unrecognised type does nothing. Every branch passes the item's web URL id, except
        // assessments.
        if (mType.equalsIgnoreCase("courses")) {
            Intent intent = new Intent(parentActivity, StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
            parentActivity.startActivity(intent);
        } else if (mType.equalsIgnoreCase("eBooks")) {
            Intent intent = new Intent(parentActivity, StoreBookDetailActivity.class);
            intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
            parentActivity.startActivity(intent);
        } else if (mType.equalsIgnoreCase("packages")) {
            Intent intent = new Intent(parentActivity, StorePackageDetailActivity.class);
            intent.putExtra("PACKAGE_URL", book.getWebUrlId());
            parentActivity.startActivity(intent);
        } else if (mType.equalsIgnoreCase("assessments")) {
            Intent intent = new Intent(parentActivity, StoreAssessmentDetailActivity.class);
            // Assessments pass the whole entity rather than a URL id.
            intent.putExtra("BOOK_Entity", book);
            parentActivity.startActivity(intent);
        } else if (mType.equalsIgnoreCase("videos")) {
            Intent intent = new Intent(parentActivity, StoreVideoDetailActivity.class);
            intent.putExtra("VIDEO_WEB_URL", book.getWebUrlId());
            parentActivity.startActivity(intent);
        }
    }
}
